/*
 * Applies property updates, given as key/value string maps, to a view that is found by tag under a
 * fixed root view. update looks up the target by its tag and passes the map to one handler per
 * matching widget type. Each handler walks every entry and acts only on the keys it knows, so
 * unknown keys are ignored. Values are parsed as they are applied.
 */
package pl.quaralin.bbmagicmobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map.Entry;

public class ElementUpdater {

	public ElementUpdater(View root){
		_root = root;
	}
	public void update(String id, HashMap<String, String> values) {
		// The id is matched against view tags, not resource ids.
		View childView = _root.findViewWithTag(id);
		
		// A tag with no matching view makes the whole update a no-op.
		if (childView != null){
			if (childView instanceof TextView) {
				updateTextView((TextView) childView, values);
			}
			if (childView instanceof ProgressBar) {
				updateProgressBar((ProgressBar) childView, values);
			}
			// CompoundButton extends TextView, so a checkbox or switch gets the text keys first,
			// then "vi".
			if (childView instanceof CompoundButton) {
				updateCompoundButton((CompoundButton) childView, values);
			}
		}
	}

	
	private void updateCompoundButton (CompoundButton button, HashMap<String, String> values) {
		for (Entry<String, String> v : values.entrySet()) {
			if (v.getKey().equals("vi")) {
				// Only "1" checks the button; any other value unchecks it.
				button.setChecked(v.getValue().equals("1"));
			}
		}
	}
	
	private void updateProgressBar (ProgressBar pb, HashMap<String, String> values) {
		for (Entry<String, String> v : values.entrySet()) {
			if (v.getKey().equals("p")) {
				// A non-integer value throws NumberFormatException, which is not caught here.
				pb.setProgress(Integer.parseInt(v.getValue()));
			}
		}
	}
	
	private void updateTextView (TextView tv, HashMap<String, String> values) {
		for (Entry<String, String> v : values.entrySet()) {
			if (v.getKey().equals("te")) {
				// Read before setText, because replacing the text resets the selection.
				int cursor = tv.getSelectionStart();
				
				String text = v.getValue();
				String separator = System.getProperty("line.separator");
				if (separator == null) {
					separator = "\n";
				}
				// Turns the two-character escape backslash-n into a real line break.
				text = text.replace("\\n", separator);
				
				tv.setText(text);
				// Non-editable text views have no editable buffer to keep a cursor in
				Editable editable = tv.getEditableText();
				if (editable != null) {
					// Clamps the old cursor to the new length: cursor 10 on a 4-character text
					// lands at 4.
					Selection.setSelection(editable, Math.min(cursor, text.length()));
				}
			} 
			else if (v.getKey().equals("tc")) {
				int color = getColor(v.getValue());
			    tv.setTextColor(color);
			}
			else if (v.getKey().equals("bg")) {
				int color = getColor(v.getValue());
			    tv.setBackgroundColor(color);
			}
			else if (v.getKey().equals("ts")) {
				tv.setTextSize(Integer.parseInt(v.getValue()));
			}
			else if (v.getKey().equals("tl")) {
				int style = Typeface.NORMAL;
				String str = v.getValue();
				// Any unrecognised style name falls back to NORMAL.
				if ("bold".equals(str)) {
					style = Typeface.BOLD;
				}
				else if ("italic".equals(str)) {
					style = Typeface.ITALIC;
				}
				else if ("bolditalic".equals(str)) {
					style = Typeface.BOLD_ITALIC;
				}
				tv.setTypeface(null, style);
			}
			else if (v.getKey().equals("en")) {
				tv.setEnabled(v.getValue().equals("1"));
			}
			else if (v.getKey().equals("w")) {
				// The value is the LinearLayout weight. The width fills the parent and the height
				// wraps the content.
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Integer.parseInt(v.getValue())));
			}
		}
	}
	
	private int getColor(String color) {
		String[] data = color.split(",");
		// "255,0,0" gives red. Extra parts are ignored, and fewer than three parts give white.
		if (data.length >= 3) {
			return Color.rgb(Integer.valueOf(data[0]), Integer.valueOf(data[1]), Integer.valueOf(data[2]));
		}
		return Color.WHITE;
	}
	
	private final String INPUT_TYPE_TEXT = "0";
	private final String INPUT_TYPE_NUMERIC = "1";
	
	private final View _root;
}
