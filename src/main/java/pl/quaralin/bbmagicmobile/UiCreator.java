/*
 * Turns a JSON description into an Android view tree and adds it to a given layout. draw sets the
 * debug-area flag from the root object, then parse recurses through each element's "ty" and "cs"
 * keys, calling one creator per type and attaching children to layouts. The creators share helpers
 * that copy the name into the view tag and apply text, colour, size, style, font, checked and
 * enabled settings. Buttons, toggles and switches get the listeners passed to the constructor, and
 * a layout's image key is left in selectedWallpaper for the caller.
 */
package pl.quaralin.bbmagicmobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiCreator
{
	private final View.OnClickListener _clickListener;
	private final View.OnTouchListener _touchListener;

	/**
	 * Set by the most recent layout that has an "img" key; null until then, and draw does not
	 * reset it.
	 */
	public String selectedWallpaper = null;

	/**
	 * Read by createLinearLayout, so draw must set it before parse runs.
	 */
	private boolean _showAreas;

	public UiCreator(View.OnClickListener onClickListener, View.OnTouchListener onTouchListener)
	{
		_clickListener = onClickListener;
		_touchListener = onTouchListener;
	}

	/**
	 * Only the presence of "d_sa" on the root object matters, not its value.
	 */
	public void draw(LinearLayout mainLayout, JSONObject uiData)
	{
		_showAreas = false;
		if (uiData.has(TextReceiver.DEBUG_SHOW_AREAS))
		{
			_showAreas = true;
		}
		View parsedLayout = parse(uiData, mainLayout.getContext());
		mainLayout.addView(parsedLayout);
	}

	private View parse(JSONObject jObj, Context context)
	{
		View res = null;

		try
		{
			// An element with no type, an unknown type, bad JSON or a bad colour yields null, and the
			// parent skips it, so one bad child does not stop the rest of the layout.
			if (!jObj.has(TextReceiver.TYPE))
				return null;

			String type = (String)jObj.get(TextReceiver.TYPE);

			// Type names match case-insensitively, so "Button" and "BUTTON" both make a button.
			type = type.toLowerCase();

			if ("lout".equals(type))
			{
				res = createLinearLayout(jObj, context);
			}
			else if ("button".equals(type))
			{
				res = createButton(jObj, context);
			}
			else if ("edittext".equals(type))
			{
				res = createEditText(jObj, context);
			}
			else if ("textview".equals(type))
			{
				res = createTextView(jObj, context);
			}
			else if ("progbar".equals(type))
			{
				res = createProgressBar(jObj, context);
			}
			else if ("togbutton".equals(type))
			{
				// A togbutton with "m" equal to 1 becomes a Switch; any other mode, or none, gives
				// a ToggleButton.
				if (jObj.has(TextReceiver.MODE) && jObj.getInt(TextReceiver.MODE) == 1)
				{
					res = createSwitch(jObj, context);
				}
				else
				{
					res = createToggleButton(jObj,context);
				}
			}
			else if ("spinner".equals(type))
			{
				res = createSpinner(jObj, context);
			}
			else
			{
				Log.e("UiCreator", "Unknown type: " + type);
			}

			if (res == null)
				return null;

			// A missing weight defaults to 1.
			float weight = jObj.has(TextReceiver.WEIGHT) ? jObj.getInt(TextReceiver.WEIGHT) : 1.0f;

			// Every element fills its parent's width, wraps its height and is centred. Because of
			// this, every child carries LinearLayout.LayoutParams, which fixWeights relies on when
			// it casts them.
			LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					weight
			);
			prms.gravity = Gravity.CENTER;
			res.setLayoutParams(prms);

			if ((res instanceof ViewGroup) && jObj.has(TextReceiver.CHILDREN))
			{
				JSONArray arr = (JSONArray)jObj.get(TextReceiver.CHILDREN);

				for (int i = 0; i < arr.length(); ++i)
				{
					JSONObject childObj = arr.getJSONObject(i);
					// Children are built recursively with the same context, and a child that
					// yields null is skipped.
					View child = parse(childObj, context);

					if (child == null) continue;

					((ViewGroup) res).addView(child);
				}

				if (res instanceof LinearLayout)
				{
					// Weights are rescaled only for horizontal layouts, and only after all
					// children are added, since fixWeights needs the full sum.
					if (((LinearLayout)res).getOrientation() == LinearLayout.HORIZONTAL)
					{
						fixWeights((LinearLayout)res);
					}
				}
			}

			return res;
		}
		catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	private void fixWeights(LinearLayout res)
	{
		int count = res.getChildCount();
		float weightSum = 0;

		for (int i = 0; i < count; ++i)
		{
			View view = res.getChildAt(i);
			LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams)view.getLayoutParams();
			weightSum += prms.weight;
		}

		for (int i = 0; i < count; ++i)
		{
			View view = res.getChildAt(i);
			LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams)view.getLayoutParams();
			// Each weight becomes 100 minus its share in percent. Weights 1 and 3 sum to 4 and
			// become 75 and 25, so the larger input ends with the smaller stored weight; a lone
			// child becomes 0.
			prms.weight = 100.0f - (prms.weight * 100) / weightSum;
			view.setLayoutParams(prms);
		}
	}

	private Spinner createSpinner(JSONObject jObj, Context context) throws JSONException
	{
		Spinner res = null;

		if (jObj.has(TextReceiver.MODE))
		{
			// Mode 0 gives a dialog spinner; any other value, or no mode, uses the default Spinner
			// constructor.
			if (jObj.getInt(TextReceiver.MODE) == 0)
			{
				res = new Spinner(context, Spinner.MODE_DIALOG);
			}
			else
			{
				res = new Spinner(context);
			}
		}
		else
		{
			res = new Spinner(context);
		}

		getNameIfExists(jObj, res);

		if (jObj.has(TextReceiver.ITEMS))
		{
			String items = jObj.getString(TextReceiver.ITEMS);
			// Items come as one comma-separated string; "a,b,c" gives three choices, and any
			// spaces are kept.
			String[] itemsArray = items.split(",");

			List<String> choices = Arrays.asList(itemsArray);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, choices);
			res.setAdapter(arrayAdapter);
		}

		// The selection defaults to the first item. It is applied after the adapter is set, so the
		// index refers to the listed items.
		res.setSelection(jObj.has(TextReceiver.INT_VALUE) ? jObj.getInt(TextReceiver.INT_VALUE) : 0);

		if (jObj.has(TextReceiver.BACKGROUND_COLOR))
		{
			res.setBackgroundColor(getColor(jObj.getString(TextReceiver.BACKGROUND_COLOR)));
		}

		if (jObj.has(TextReceiver.PROMPT))
		{
			res.setPrompt(jObj.getString(TextReceiver.PROMPT));
		}
		
		return res;
	}

	private Switch createSwitch(JSONObject jObj, Context context) throws JSONException
	{
		Switch res = new Switch(context);

		if (jObj.has(TextReceiver.TEXT))
		{
			res.setText(jObj.getString(TextReceiver.TEXT));
		}

		if (jObj.has(TextReceiver.TEXT_ON))
		{
			res.setTextOn(jObj.getString(TextReceiver.TEXT_ON));
		}

		if (jObj.has(TextReceiver.TEXT_OFF))
		{
			res.setTextOff(jObj.getString(TextReceiver.TEXT_OFF));
		}

		getCompoundButtonParamsIfExists(context, jObj, res);

		res.setOnClickListener(_clickListener);

		return res;
	}

	private ToggleButton createToggleButton(JSONObject jObj, Context context) throws JSONException
	{
		ToggleButton res = new ToggleButton(context);

		if (jObj.has(TextReceiver.TEXT_ON))
		{
			res.setTextOn(jObj.getString(TextReceiver.TEXT_ON));
		}

		if (jObj.has(TextReceiver.TEXT_OFF))
		{
			res.setTextOff(jObj.getString(TextReceiver.TEXT_OFF));
		}

		if (jObj.has(TextReceiver.INIT_VALUE))
		{
			if (jObj.getInt(TextReceiver.INIT_VALUE) == 1)
			{
				res.setChecked(true);
				// The initial label comes from "ton" or "toff" according to "iv". getString throws
				// when the needed key is absent, so parse drops a toggle button without "toff", or
				// without "ton" when "iv" is 1.
				res.setText(jObj.getString(TextReceiver.TEXT_ON));
			}
			else
			{
				res.setText(jObj.getString(TextReceiver.TEXT_OFF));
			}
		}
		else
		{
			res.setText(jObj.getString(TextReceiver.TEXT_OFF));
		}

		// Runs after the initial state is set, so a "vi" key can override the checked state taken
		// from "iv".
		getCompoundButtonParamsIfExists(context, jObj, res);

		res.setOnClickListener(_clickListener);

		return res;
	}

	private ProgressBar createProgressBar(JSONObject jObj, Context context) throws JSONException
	{
		ProgressBar res = null;

		if (jObj.has(TextReceiver.DETERMINE))
		{
			// Only d equal to 1 gives a horizontal bar showing the progress from "p", which
			// defaults to 0; otherwise the default indeterminate ProgressBar is used.
			if (jObj.getInt(TextReceiver.DETERMINE) == 1)
			{
				res = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				res.setIndeterminate(false);
				res.setProgress(jObj.has(TextReceiver.PROGRESS_INT_VALUE) ? jObj.getInt(TextReceiver.PROGRESS_INT_VALUE) : 0);
			}
			else
			{
				res = new ProgressBar(context);
			}
		}
		else
		{
			res = new ProgressBar(context);
		}

		getNameIfExists(jObj, res);

		return res;
	}

	private TextView createTextView(JSONObject jObj, Context context) throws JSONException
	{
		TextView res = new TextView(context);
		res.setSingleLine(false);
		// With single-line off and a very high line cap, the text wraps across as many lines as it
		// needs.
		res.setMaxLines(999999);
		getNameIfExists(jObj, res);
		getTextViewParamsIfExists(context, jObj, res);
		res.setGravity(Gravity.CENTER_HORIZONTAL);

		return res;
	}

	private EditText createEditText(JSONObject jObj, Context context) throws JSONException
	{
		EditText res = new EditText(context);

		if (jObj.has(TextReceiver.FIELD_TYPE))
		{
			// ft equal to 1 allows signed decimal numbers; any other value keeps the default input
			// type.
			if (jObj.getInt(TextReceiver.FIELD_TYPE) == 1)
			{
				res.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER );
			}
		}

		getNameIfExists(jObj, res);
		getTextViewParamsIfExists(context, jObj, res);
		
		res.setGravity(Gravity.CENTER_HORIZONTAL);

		return res;
	}

	private Button createButton(JSONObject jObj, Context context) throws JSONException
	{
		Button res = new Button(context);
		getNameIfExists(jObj, res);
		getTextViewParamsIfExists(context, jObj, res);

		if (jObj.has(TextReceiver.ENABLED))
		{
			res.setEnabled(jObj.getInt(TextReceiver.ENABLED)==1);
		}

		if (jObj.has(TextReceiver.UP_DOWN_BUTTON))
		{
			// ud equal to 1 uses the touch listener instead of the click listener;
			// formatTouchValue in TextTransmitter writes 1 for a down event and 0 for an up event.
			if (jObj.getInt(TextReceiver.UP_DOWN_BUTTON) == 1)
			{
				res.setOnTouchListener(_touchListener);
			}
			else
			{
				res.setOnClickListener(_clickListener);
			}
		}
		else
		{
			res.setOnClickListener(_clickListener);
		}

		return res;
	}

	private void getCompoundButtonParamsIfExists(Context context, JSONObject jObj, CompoundButton res) throws JSONException
	{
		getNameIfExists(jObj, res);

		if (jObj.has(TextReceiver.INT_VALUE))
		{
			// Only 1 means checked; any other number unchecks the button.
			res.setChecked(jObj.getInt(TextReceiver.INT_VALUE) == 1);
		}

		getTextViewParamsIfExists(context, jObj, res);

		if (jObj.has(TextReceiver.ENABLED))
		{
			res.setEnabled(jObj.getInt(TextReceiver.ENABLED)==1);
		}
	}

	private void getTextViewParamsIfExists(Context context, JSONObject jObj, TextView res) throws JSONException
	{
		if (jObj.has(TextReceiver.TEXT))
		{
			res.setText(jObj.getString(TextReceiver.TEXT));
		}

		if (jObj.has(TextReceiver.TEXT_COLOR))
		{
			res.setTextColor(getColor(jObj.getString(TextReceiver.TEXT_COLOR)));
		}

		if (jObj.has(TextReceiver.BACKGROUND_COLOR))
		{
			res.setBackgroundColor(getColor(jObj.getString(TextReceiver.BACKGROUND_COLOR)));
		}

		if (jObj.has(TextReceiver.TEXT_SIZE))
		{
			// The integer size goes to setTextSize, which Android treats as scaled pixels.
			res.setTextSize(jObj.getInt(TextReceiver.TEXT_SIZE));
		}

		if (jObj.has(TextReceiver.TEXT_STYLE) || jObj.has(TextReceiver.TEXT_FONT))
		{
			int style = Typeface.NORMAL;
			Typeface tf = null;

			if (jObj.has(TextReceiver.TEXT_STYLE))
			{
				String st = jObj.getString(TextReceiver.TEXT_STYLE);

				// Style names must match exactly in lowercase; an unknown name leaves the style
				// normal.
				if ("bold".equals(st))
				{
					style = Typeface.BOLD;
				}
				else if ("italic".equals(st))
				{
					style = Typeface.ITALIC;
				}
				else if ("bolditalic".equals(st))
				{
					style = Typeface.BOLD_ITALIC;
				}
			}

			if (jObj.has(TextReceiver.TEXT_FONT))
			{
				tf = decodeFont(context, jObj.getString(TextReceiver.TEXT_FONT));
			}

			// A null typeface with a style applies that style to the default font, so a style
			// works without a font code.
			res.setTypeface(tf, style);
		}
	}

	private Typeface decodeFont(Context context, String s)
	{
		int font = 0;
		// Font codes are the two-digit strings "01" to "04"; any other code leaves font at 0, and
		// null is returned.
		if ("01".equals(s)) font = R.font.dialtone;
		else if ("02".equals(s)) font = R.font.digit;
		else if ("03".equals(s)) font = R.font.ehsmb;
		else if ("04".equals(s)) font = R.font.grandstander;

		if (font != 0)
		{
			return ResourcesCompat.getFont(context, font);
		}

		return null;
	}

	private void getNameIfExists(JSONObject jObj, View res) throws JSONException
	{
		if (jObj.has(TextReceiver.NAME))
		{
			// The name becomes the view tag, which TextTransmitter uses as the field label in
			// value reports.
			res.setTag(jObj.getString(TextReceiver.NAME));
		}
	}

	private LinearLayout createLinearLayout(JSONObject jObj, Context context) throws JSONException
	{
		int orientation = LinearLayout.VERTICAL;

		if (jObj.has(TextReceiver.ORIENTATION))
		{
			String or = jObj.getString(TextReceiver.ORIENTATION).toLowerCase();
			// Only "h", in either case, makes the layout horizontal; anything else gives a
			// vertical layout.
			orientation = "h".equals(or) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
		}

		LinearLayout ll = new LinearLayout(context);

		if (jObj.has(TextReceiver.BACKGROUND_COLOR))
		{
			ll.setBackgroundColor(getColor(jObj.getString(TextReceiver.BACKGROUND_COLOR)));
		}

		if (jObj.has(TextReceiver.IMAGE_BACKGROUND))
		{
			// Each layout with "img" overwrites this field, so the last such layout parsed wins.
			selectedWallpaper = jObj.getString(TextReceiver.IMAGE_BACKGROUND);
		}

		if (_showAreas)
		{
			Random r = new Random();
			// In debug-area mode each layout gets a random opaque colour, which replaces any "bg"
			// colour set above.
			ll.setBackgroundColor(Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256)));
		}

		ll.setOrientation(orientation);
		
		return ll;
	}

	/**
	 * Expects "r,g,b" decimal; for "255,0,0" the result is opaque red. More than three parts
	 * overflows the array, and a non-number throws NumberFormatException; parse skips the element.
	 */
	private int getColor(String colorString)
	{
		String[] colors = colorString.split(",");
		int []rgb = new int[3];
		// Fewer than three parts leave the rest at 0, so "128" gives rgb(128, 0, 0).
		for (int i = 0; i < colors.length; ++i)
		{
			rgb[i] = Integer.parseInt(colors[i]);
		}

		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}
}
