/*
 * Parses value update strings into control, field and value triples, and stores them in a
 * two-level map from control name to field name to value. parse only builds the entries. update or
 * updateAll must then be applied to change the stored map, which getRepository hands out directly.
 */
package pl.quaralin.bbmagicmobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ValuesRepository
{
	public ValuesRepository()
	{
		_repository = new HashMap<>();
	}

	public class ValueEntry
	{
		public String control, field, value;
	}

	public enum ParseState
	{
		PARSE_CONTROL,
		PARSE_FIELD,
		PARSE_VALUE,
	}

	public void updateAll(List<ValueEntry> allValueUpdates)
	{
		for (int i = 0; i < allValueUpdates.size(); ++i)
		{
			update(allValueUpdates.get(i));
		}
	}

	/**
	 * Example: c1:f1="a"f2="b",c2:f3="x" gives (c1,f1,a), (c1,f2,b) and (c2,f3,x). After a closing
	 * quote, a comma starts a new control, and anything else starts another field of the same
	 * control.
	 */
	public List<ValueEntry> parse(String values)
	{
		List<ValueEntry> result = new ArrayList<>();

		// Escaped quotes become apostrophes first, so they cannot end a value early.
		values = values.replace("\\\"", "'");

		StringBuilder sbc = new StringBuilder();
		StringBuilder sbf = new StringBuilder();
		StringBuilder sbv = new StringBuilder();

		ParseState state = ParseState.PARSE_CONTROL;

		for (int i = 0; i < values.length(); ++i)
		{
			switch (state)
			{
				case PARSE_CONTROL:
					if (values.charAt(i) == ':') state = ParseState.PARSE_FIELD;
					else sbc.append(values.charAt(i));
					break;
				case PARSE_FIELD:
					// The character after '=' is skipped unread, because it is expected to be the
					// opening quote.
					if (values.charAt(i) == '=') { state = ParseState.PARSE_VALUE; ++i; }
					else sbf.append(values.charAt(i));
					break;
				case PARSE_VALUE:
					if (values.charAt(i) == '"')
					{
						ValueEntry entry = new ValueEntry();
						entry.control = sbc.toString();
						entry.field = sbf.toString();
						entry.value = sbv.toString();
						result.add(entry);

						sbf.setLength(0);
						sbv.setLength(0);

						if (values.length() > i + 1 && values.charAt(i + 1) == ',')
						{
							sbc.setLength(0);
							state = ParseState.PARSE_CONTROL;
							++i; // skip comma
						}
						else
						{
							state = ParseState.PARSE_FIELD;
						}
					}
					else sbv.append(values.charAt(i));
					break;
			}
		}

		return result;
	}

	public void update(ValueEntry entry)
	{
		if (!_repository.containsKey(entry.control))
		{
			_repository.put(entry.control, new HashMap<String, String>());
		}

		// A repeated control and field overwrites the earlier value, so in updateAll the last
		// matching entry in the list wins.
		_repository.get(entry.control).put(entry.field, entry.value);
	}

	public HashMap<String, HashMap<String, String>> getRepository()
	{
		return _repository;
	}

	private HashMap<String, HashMap<String, String>> _repository;

	private HashMap<String, String> getValues(String values)
	{
		HashMap<String, String> myHash = new HashMap<String, String>();

		String[] evaluated = values.split("\"");

		for (int i = 0; i < evaluated.length; i += 2)
		{
			myHash.put(evaluated[i].replace("=", ""), evaluated[i + 1]);
		}

		return myHash;
	}

	public void clear()
	{
		_repository.clear();
	}
}
