/*
 * Builds outgoing text lines, each beginning with "$" and ending in CRLF: a version line, value
 * reports built from view tags and current states, touch press and release reports, ok/nok
 * replies, and a timestamp with a time zone offset. formatValueSent walks the whole view tree
 * under a root, so one report carries the sender's value followed by the values of the other input
 * views.
 */
package pl.quaralin.bbmagicmobile;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class TextTransmitter
{
	private String MessagePrefix = "$";
	private String MessageSuffix = "\r\n";
	public TextTransmitter()
	{
		
	}
	
	public String formatVersion()
	{
		String OS_VERSION = Build.VERSION.RELEASE;
		int OS_SDK = Build.VERSION.SDK_INT;
		return MessagePrefix + "ver,\"BBMagic.0.3.3\",os\""+OS_VERSION+"/SDK"+OS_SDK+"\"" + MessageSuffix;
	}
	
	/**
	 * The result has the form "$by,<tag>"<value>"" followed by ",<tag>"<value>"" for each other
	 * input view. For example, a checked toggle tagged t1 as sender plus an EditText e1 holding 12
	 * gives "$by,t1"1",e1"12"\r\n".
	 */
	public String formatValueSent(View rootView, View sender)
	{
		ArrayList<View> otherChildren = getAllChildren(rootView);

		StringBuilder sb = new StringBuilder();
		
		sb.append("$by,");
		sb.append(sender.getTag());
		sb.append("\"");
		sb.append(decodeValue(sender));
		sb.append("\"");
		
		for (int i = 0; i < otherChildren.size(); ++i)
		{
			View v = otherChildren.get(i);
			if (v == sender) continue;
			// Plain buttons are left out because decodeValue always reports them as "1"; toggles
			// and switches are Button subclasses and are kept.
			if (v instanceof Button && !(v instanceof ToggleButton) && !(v instanceof Switch)) continue;
			
			String val = decodeValue(v);
			// Views that decodeValue does not handle, and spinners with no selection, give null
			// and are left out.
			if (val == null) continue;
			
			sb.append(",");
			sb.append(v.getTag());
			sb.append("\"");
			sb.append(val);
			sb.append("\"");
		}
		
		sb.append(MessageSuffix);
		
		return sb.toString();
	}
	
	private String decodeValue(View v)
	{
		// ToggleButton and Switch are tested before Button because both extend it; a plain click
		// button always reads as "1".
		if (v instanceof ToggleButton) return ((ToggleButton)v).isChecked() ? "1" : "0";
		else if (v instanceof Switch) return ((Switch)v).isChecked() ? "1" : "0";
		else if (v instanceof Button) return "1";
		else if (v instanceof EditText) return ((EditText)v).getText().toString();
		else if (v instanceof Spinner) return Objects.toString(((Spinner)v).getSelectedItem(), null);
		else return null;
	}
	
	/**
	 * A view that is not a ViewGroup comes back alone. For a ViewGroup, each child adds the group
	 * itself and then the child's own list, walked depth first.
	 */
	private ArrayList<View> getAllChildren(View v)
	{
		if (!(v instanceof ViewGroup))
	    {
	    	ArrayList<View> viewArrayList = new ArrayList<View>();
	    			viewArrayList.add(v);
	    			return viewArrayList;
	    }

	    ArrayList<View> result = new ArrayList<View>();

	    ViewGroup vg = (ViewGroup) v;
	    
	    for (int i = 0; i < vg.getChildCount(); i++) {

	        View child = vg.getChildAt(i);

	        result.add(v);
	        result.addAll(getAllChildren(child));
	    }
	    return result;
	}
	
	public String formatOk()
	{
		return MessagePrefix + "ok" + MessageSuffix;
	}
	
	public String formatError(Exception e)
	{
		return MessagePrefix + "nok" + MessageSuffix;
	}
	
	private String getErrorCodeFromException(Exception e)
	{
		return "0";
	}

	public String formatTouchValue(View sender, MotionEvent e)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("$by,");
		sb.append(sender.getTag());
		sb.append("\"");
		
		// Any other action, such as a move, leaves the quotes empty.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
			sb.append("1");
		else if (e.getActionMasked() == MotionEvent.ACTION_UP)
			sb.append("0");

		sb.append("\"");
		sb.append(MessageSuffix);
		return sb.toString(); 
	}

	public String formatTimestamp()
	{
		Date currDate = new Date();
		// Seconds since the epoch go out in lowercase hex, followed by the uppercase offset from
		// formatTimeZone.
		return "$t," + Long.toHexString(currDate.getTime() / 1000) + "," + formatTimeZone(currDate) + MessageSuffix;
	}
	
    private String formatTimeZone(Date date)
    {
    	// "Z" gives the RFC 822 time zone offset, e.g. -0800
    	
    	String timeZone = new SimpleDateFormat("Z").format(date);
    	// now we need to convert timezone delta to special format:
    	// the sign followed by the delta in minutes written as 4 hex digits
    	
    	String sign = timeZone.substring(0, 1);
    	String hour = timeZone.substring(1, 3);
    	String min = timeZone.substring(3, 5);
    	
    	// For "+0530" this gives 5*60+30 = 330 minutes, which is formatted as "+014A".
    	int delta = Integer.parseInt(hour) * 60 + Integer.parseInt(min);

    	return sign + String.format("%04X", delta);
    }
}
