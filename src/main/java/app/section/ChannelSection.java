package app.section;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.task.Item2;
import app.task.TextUtil;

public final class ChannelSection extends TypedSection
{
	private DelimitedRecord nameHeader, infoHeader;
	private Hashtable entriesByKey;


    /**
     * The enumeration follows Hashtable order, not the order entries were added.
     */
    final public Enumeration entries()
	{
		return entriesByKey.elements();
	}

	public ChannelSection(String name,  String serviceId, Vector entries)
	{
		super();
		if (name != null)
			nameHeader = new DelimitedRecord("N#" + name);
		if (serviceId != null)
			infoHeader = new DelimitedRecord("I#" + serviceId);

        entriesByKey = new Hashtable();

		if (entries != null)
		{
			Item2 item;
			for (int i = 0; i < entries.size(); i++)
			{
				item = (Item2) entries.elementAt(i);
				addElement(RecordFile.toRecord(item));
				entriesByKey.put(item.getKey(), item);
			}
		}
	}

	final public boolean isSummary()
	{
		try
		{
			// True only when the name header has a third field starting with 'S'. A null header or
			// an empty label is caught and gives false.
			if (nameHeader.size() <= 2)
				return false;
			String label = nameHeader.fieldAt(2);
			return label.charAt(0) == 'S';
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	final public void addRecord(DelimitedRecord item)
	{
		// Field 0 must be non-empty, otherwise charAt throws.
		char ch = item.fieldAt(0).charAt(0);
		Item2 entry;

		switch (ch)
		{
		case 'N':
			nameHeader = item;
			break;
		case 'I':
			infoHeader = item;
			break;
		default:
			addElement(item);
            // The key is field 1 and the value field 2; for an 'E' line the value is replaced by
            // TextUtil.reverse of field 2. A duplicate key replaces the earlier Item2, while
            // both records stay in the Vector.
            entry = new Item2(item.fieldAt(1), item.fieldAt(2));
			ch = item.fieldAt(0).charAt(0);
            if (ch == 'E')
			{
                entry.setEncoded(true);
                entry.setValue(TextUtil.reverse(item.fieldAt(2)));
			}
            // A missing field 3 gives "", which getLabel then returns instead of the value.
            entry.setDisplayValue(item.fieldAt(3));
			entriesByKey.put(entry.getKey(), entry);
			break;
		}
	}

	final public Item2 findEntry(String key)
	{
		return (Item2) entriesByKey.get(key);
	}

	final public String getInfoValue()
	{
		return infoHeader.fieldAt(1);
	}

	final public DelimitedRecord getRecord(int index)
	{
		DelimitedRecord item = null;
		switch (index)
		{
		case 0:
			item = nameHeader;
			break;
		case 1:
			item = infoHeader;
			break;
		default:
			// For example, getRecord(2) returns the first entry, elementAt(0).
			item = (DelimitedRecord) elementAt(index - 2); // see count
			break;
		}

		return item;
	}

	final public int getCount()
	{
		return 2 + size();
	}

	public final String toString()
	{
		StringBuffer fileString = new StringBuffer();
		// Both headers must be set here.
		fileString.append(nameHeader.toString());
		fileString.append(infoHeader.toString());

		for (int i = 0; i < size(); i++)
			fileString.append(((DelimitedRecord)elementAt(i)).toString());

		return fileString.toString();
	}
}
