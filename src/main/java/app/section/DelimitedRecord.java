/*
 * Splits one text line on '#' into trimmed string fields held in a Vector, and writes them back
 * with a '#' after each field and a newline at the end. A doubled '##' stays inside its field and
 * marks that field for TextUtil.stripHashMarkers.
 */
package app.section;

import java.util.Vector;

import app.task.TextUtil;

public final class DelimitedRecord extends Vector
{
	// constructor, parsing the given line
	public DelimitedRecord(String record)
	{
		super();
		parseLine(record);
	}

	// constructor
	public DelimitedRecord()
	{
	}

	// parse string containing 'fields'
	private void parseLine(String record)
	{
		int i = 0;
		int k = 0;
		int hashPos;
		boolean doubledRemarked = false;

		while (true)
		{
            // end char search
            hashPos = record.indexOf('#', i);
            // When no '#' is left, or one sits at index 0, the scan ends and the text from k
            // onward becomes the last field.
            if (hashPos <= 0)
                break;

            // doubled # : kept inside the value, the part is marked for unescaping
            if (record.length() > hashPos + 1)
            {
                // Example "a##b#c": the '#' at 1 is doubled, so the search resumes at 3. The '#'
                // at 4 then closes the flagged part "a##b", and "c" is added after the loop.
                if (record.charAt(hashPos + 1) == '#')
                {
                    doubledRemarked = true;
                    i = hashPos + 2;
                    continue;
                }
            }

            // set value
            addPart(record.substring(k, hashPos), doubledRemarked);
			doubledRemarked = false;

			// k start point always +1 because special char is 'itemized'
			k = hashPos + 1;
			i = k;
		}

        addPart(record.substring(k), doubledRemarked);
	}


    private void addPart(String part, boolean composite)
    {
        String value = part.trim();
        // Empty parts are dropped, so a blank field shifts every later field down one index.
        if (value.length() > 0)
        {
            if (composite) value = TextUtil.stripHashMarkers(value);
            addElement(value);
        }
    }

	// output just this record
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
        String part;

		for (int i = 0; i < size(); i++)
		{
			part =  (String) elementAt(i);
			if (part != null)
			{
				sb.append(part);
				// Every field gets a trailing '#', e.g. "P#k#v#\n". On re-parsing, the empty tail
				// after the last '#' is dropped.
				sb.append('#'); // item separator
			}
		}

		sb.append('\n'); // record separator

		return sb.toString();
	}


    final public String fieldAt(int pos)
    {
        try
        {
            // Any exception, such as an index past the end, yields "" rather than failing.
            return elementAt(pos).toString();
        }
        catch(Exception e)
        {
            return "";
        }
    }
}
