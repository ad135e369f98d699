package app.section;

import java.util.Enumeration;
import java.util.Hashtable;

import app.task.Item2;
import app.task.LineReader;
import app.task.TextUtil;

public final class RecordFile
{
	private TypedSection[] sections;

	public RecordFile()
	{
        // Slot 0 holds the summary, 1 the 'D' section and 2 the 'W' section; a slot stays null
        // when its header never appears.
        sections = new TypedSection[3];
	}

	// parsing direct from string buffer
	public static RecordFile parse(String buffer)
	{
        LineReader lines = new LineReader(buffer);
		String line, trimmed;
		char ch;
		TypedSection section = null;
		RecordFile file = new RecordFile();

        while ((line = lines.readLine()) != null)
		{
			trimmed = line.trim();
			// Lines under two characters are skipped, which also guarantees that charAt(1) exists
			// for a header line.
			if (trimmed.length() < 2)
				continue;
			ch = trimmed.charAt(0);
			// An unknown tag gives a null section, so its records are dropped until the next known
			// header. Records before any header are dropped too.
			if (ch == '#')
				section = file.createSection(trimmed.charAt(1));
			else if (section != null)
				section.addRecord(new DelimitedRecord(trimmed));
		}

		return file;
	}

	public static void indexEntries(Hashtable index, ChannelSection entry)
	{
		Enumeration entries = entry.entries();
		Item2 item;
		while (entries.hasMoreElements())
		{
			item = (Item2) entries.nextElement();
			index.put(item.getKey(), item);
		}
	}

	public static String serialize(String name, String info, Enumeration items)
	{
		StringBuffer sb = new StringBuffer();
		sb.append('N');
		sb.append('#');
		sb.append(name);
		sb.append('\n');
		sb.append('I');
		sb.append('#');
		sb.append(info);
		sb.append('\n');

		Item2 item;
		String itemValue;
		while (items.hasMoreElements())
		{
			item = (Item2) items.nextElement();
			// Unreadable items are left out of the output entirely.
			if (! item.isReadable())
				continue;
			itemValue = item.getValue();
			// Encoded values are written through TextUtil.reverse and tagged 'E', others 'P'. For
			// example, key k, value v and display value L give "P#k#v#L".
			if (item.isEncoded())
			{
				sb.append('E');
				itemValue = TextUtil.reverse(item.getValue());
			}
			else
				sb.append('P');
			sb.append('#');
			sb.append(item.getKey());
			sb.append('#');
			sb.append(itemValue);
			sb.append('#');
			sb.append(item.getLabel());
			sb.append("\n");
		}

		return sb.toString();
	}

    public static void loadInto(TypedSection section, String buffer)
	{
		DelimitedRecord record = null;
		String line;
        LineReader rd = new LineReader(buffer);
        
        while ((line = rd.readLine()) != null)
		{
			line = line.trim();
			if (line.length() > 1)
			{
				record = new DelimitedRecord(line);
                section.addRecord(record);
			}
		}
	}

	public static DelimitedRecord toRecord(Item2 item)
	{
		return new DelimitedRecord(encodeEntry(item));
	}

	/**
	 * Builds the same line as serialize does for one item, but without the newline and without the
	 * readable check.
	 */
	private static String encodeEntry(Item2 item)
	{
		StringBuffer sb = new StringBuffer();
		String itemValue;

		if (item.isEncoded())
		{
			sb.append('E');
		}
		else
			sb.append('P');
		sb.append('#');
		sb.append(item.getKey());
		sb.append('#');
		itemValue = item.getValue();
		if (item.isEncoded())
			itemValue = TextUtil.reverse(itemValue);
		sb.append(itemValue);
		sb.append('#');
		sb.append(item.getLabel());
		return sb.toString();
	}

	// create the section for the given tag
	private TypedSection createSection(char tag)
	{
		TypedSection result = null;

		switch (tag)
		{
		case 'D':
			// A repeated header replaces the slot with a fresh, empty section.
			result = new TypedSection(tag);
			sections[1] = result;
			break;
		case 'W':
			result = new TypedSection(tag);
			sections[2] = result;
			break;
		case 'S':
			result = new SummarySection();
			sections[0] = result;
		}

		return result;
	}

	public final  TypedSection getDetailSection()
	{
		return sections[1];
	}

	public final SummarySection getSummary()
	{
		return (SummarySection) sections[0];
	}

	public final TypedSection getPageSection()
	{
		return sections[2];
	}

	/**
	 * Precondition for the three flag checks: an 'S' section was parsed, since getSummary returns
	 * null otherwise.
	 */
	public final boolean hasStandardFlag()
	{
		SummarySection summary = getSummary();
		return summary.hasKey("S");
	}

	public final boolean isNotGlobal()
	{
		SummarySection summary = getSummary();
		return ! summary.hasKey("G");
	}

	public final boolean isZoned()
	{
		SummarySection summary = getSummary();
		return summary.hasKey("Z");
	}
}
