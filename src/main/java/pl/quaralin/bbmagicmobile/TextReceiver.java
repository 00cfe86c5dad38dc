/*
 * Collects text that arrives in pieces and pulls complete messages out of it: a brace-balanced
 * JSON block for the UI, and toast, timestamp and set lines that start with a "$" prefix and end
 * in CRLF. receiveText appends each piece to one buffer and calls tryParse. tryParse extracts each
 * kind in a fixed order, keeps the latest message of each kind in a map keyed by DataType, and
 * puts leftover text back for the next call. The key constants name the fields of the UI JSON that
 * UiCreator reads.
 */
package pl.quaralin.bbmagicmobile;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TextReceiver
{
	private StringBuilder _buffer;
	/**
	 * Holds at most one message per DataType; a newer message of the same kind replaces the older
	 * one, and clear leaves this map untouched.
	 */
	private Map<DataType, String> _data;
	
	public boolean hasData() { return _data.size() > 0; }
	public Map<DataType, String> getData() { return _data; }
	
	public TextReceiver()
	{
		_buffer = new StringBuilder();
		_data = new HashMap<>();
	}
	
	private String SetPrefix = "$set";
	private String ToastPrefix = "$tst";
	private String TimestampPrefix = "$t";
	private String SetSuffix = "\r\n";
	private String ToastSuffix = "\r\n";
	private String TimestampSuffix = "\r\n";
	
	public final static String TYPE = "ty";
	public final static String TEXT = "te";
	/**
	 * PROMPT and PROGRESS_INT_VALUE share the key "p"; UiCreator reads it as a spinner prompt or
	 * as progress, depending on the element type.
	 */
	public static final String PROMPT = "p";
	public final static String WEIGHT = "w";
	public final static String NAME = "n";
	public final static String CHILDREN = "cs";
	public final static String ORIENTATION = "or";
	public final static String BACKGROUND_COLOR = "bg";
	public final static String ENABLED = "en";
	public final static String INIT_VALUE = "iv";
	public final static String TEXT_ON = "ton";
	public final static String TEXT_OFF = "toff";
	public final static String FIELD_TYPE = "ft";
	public final static String TEXT_COLOR = "tc";
	public final static String TEXT_SIZE = "ts";
	public final static String TEXT_STYLE = "tl";
	public static final String TEXT_FONT = "tf";
	public static final String ITEMS = "is";
	public static final String INT_VALUE = "vi";
	public static final String MODE = "m";
	public static final String UP_DOWN_BUTTON = "ud";
	public static final String DETERMINE = "d";
	public static final String PROGRESS_INT_VALUE = "p";
	public static final String IMAGE_BACKGROUND = "img";
	public static final String DEBUG_SHOW_AREAS = "d_sa";
	
	/**
	 * Returns true if this call found at least one message. Throws when a brace-balanced block is
	 * not valid JSON, after keeping the text around that block for the next call.
	 */
	public boolean receiveText(String text) throws Exception
	{
		_buffer.append(text);
		return tryParse();
	}
	
	/**
	 * The buffer is emptied first; any text left after extraction, such as the start of the next
	 * message, is put back unless it is only whitespace.
	 */
	private boolean tryParse() throws Exception
	{
		boolean result = false;
		
		StringContainer s = new StringContainer(_buffer.toString());
		_buffer.delete(0, _buffer.length());
		
		// try and parse ui, timestamp (set time), toast and set (change value)
		
		String uiData = checkIfLooksLikeUI(s);
		if (uiData != null)
		{
			_data.put(DataType.DATA_UI, uiData);
			// Every occurrence of the same block text is removed, so an identical repeat in the
			// same chunk is taken as one message.
			s.Data = s.Data.replace(uiData, "");
			result = true;
		}
		
		// Toasts are taken out before timestamps are searched, because "$t" also begins "$tst" and
		// would otherwise match a toast.
		String toastData = checkIfLooksLikeToast(s);
		if (toastData != null)
		{
			_data.put(DataType.DATA_TOAST, toastData);
			// Toast and timestamp values keep their prefix and drop the CRLF. The CRLF stays in
			// s.Data, and if only whitespace remains, nothing is put back.
			s.Data = s.Data.replace(toastData, "");
			result = true;
		}

		String tsData = checkIfLooksLikeTimestamp(s);
		if (tsData != null)
		{
			_data.put(DataType.DATA_TIMESTAMP, tsData);
			s.Data = s.Data.replace(tsData, "");
			result = true;
		}

		String setData = checkIfLooksLikeSet(s);
		if (setData != null)
		{
			_data.put(DataType.DATA_SET, setData);
			// Removes the prefix and its separator too, so they are not taken for a new message.
			int setStart = s.Data.indexOf(SetPrefix);
			// For "$set,abc\r\n", setStart is 0 and the cut runs to 0+4+1+3 = 8, which leaves only
			// "\r\n".
			s.Data = s.Data.substring(0, setStart) + s.Data.substring(setStart + SetPrefix.length() + 1 + setData.length());
			result = true;
		}

		// The unparsed text goes back in front of anything already in the buffer, so the next piece
		// of input is appended after it.
		if (s.Data.trim().length() > 0)
		{
			String containerData = _buffer.toString();
			_buffer.delete(0, _buffer.length());
			_buffer.append(s.Data);
			_buffer.append(containerData);
		}
			
		return result;
	}

	private String checkIfLooksLikeToast(StringContainer s)
	{
		int pos = s.Data.indexOf(ToastPrefix);
		
		if (pos < 0) return null;
		
		String res = s.Data.substring(pos);
		
		pos = res.indexOf(ToastSuffix);
		if (pos < 0)
			return null;
		
		// For "$tst hello\r\n" the result is "$tst hello"; without the suffix the message is still
		// incomplete and null is returned.
		return res.substring(0, pos);
	}
	
	private String checkIfLooksLikeTimestamp(StringContainer s)
	{
		int pos = s.Data.indexOf(TimestampPrefix);
		
		if (pos < 0) return null;
		
		String res = s.Data.substring(pos);
		
		pos = res.indexOf(TimestampSuffix);
		if (pos < 0)
			return null;
		
		return res.substring(0, pos);
	}
	
	private String checkIfLooksLikeSet(StringContainer s)
	{
		int pos = s.Data.indexOf(SetPrefix);
		
		if (pos < 0)
			return null;
		
		String res = s.Data.substring(pos);
		
		pos = res.indexOf(SetSuffix);
		if (pos < 0)
			return null;
		
		res = res.substring(0, pos);
		// Skips the prefix and the one character after it, so "$set,abc\r\n" gives "abc"; that
		// character is not checked.
		res = res.substring(SetPrefix.length() + 1);
		
		return res;
	}
	
	private String checkIfLooksLikeUI(StringContainer s) throws Exception
	{
		int start = -1;
		int level = 0;
		int end = -1;
		
		for (int i = 0; i < s.Data.length(); ++i)
		{
			if (s.Data.charAt(i) == '{')
			{
				if (start < 0) start = i;
				level++;
			}
			else if (s.Data.charAt(i) == '}')
			{
				// For "x{a{b}c}y" the depth goes 1, then 2, back to 1 at the first '}', and the
				// second '}' at depth 1 ends the block, giving "{a{b}c}".
				if (level == 1) { end = i; break; }
				else if (level > 0) --level;
			}
		}
		
		// With no '{', or no closing brace yet, the block is still arriving, so nothing is taken
		// and the text stays buffered.
		if (start < 0 || end < 0) return null;
		
		String res = s.Data.substring(start, end + 1);
		
		try
		{
			// Parsed only to validate; the block is returned as text.
			new JSONObject(res);
		}
		catch (JSONException ex)
		{
			Log.d("TextReceiver", "Discarding invalid JSON from inbox buffer");
			// Only the bad block is dropped; the rest goes back to the buffer.
			s.Data = s.Data.replace(res, "");
			// tryParse has already emptied the buffer, so this leaves just the text around the bad
			// block. The throw skips the toast, timestamp and set checks for this call.
			_buffer.append(s.Data);
			throw new Exception("Error parsing JSON!");			
		}
		
		return res;
	}
	
	public void clear()
	{
		_buffer.delete(0, _buffer.length());
	}
}
