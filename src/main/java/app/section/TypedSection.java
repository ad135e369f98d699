/*
 * A Vector of DelimitedRecords tagged by one type character. toString writes a '#' plus type
 * header line followed by each record, the form RecordFile.parse reads back.
 */
package app.section;

import java.util.Vector;

public class TypedSection extends Vector
{
	private char type;

	public TypedSection()
	{
		this('\0');
	}

	public TypedSection(char _type)
	{
		super();
		setType(_type);
	}

	final protected void setType(char _type)
	{
		type = _type;
	}

	final public char getType()
	{
		return type;
	}

	// output this section buffer
	public String toString()
	{
		StringBuffer fileString = new StringBuffer();
		DelimitedRecord item;

		// Type
		if (getType() != '\0')
		{
			fileString.append('#');
			fileString.append(getType());
			fileString.append('\n');
		}

		// delimited records
		for (int i = 0; i < size(); i++)
		{
			item = (DelimitedRecord) elementAt(i);
			if (item != null)
				fileString.append(item.toString());
		}

		return fileString.toString();
	}

	/**
	 * RecordFile.parse and loadInto add records through this method, which SummarySection and
	 * ChannelSection override to index them.
	 */
	public void addRecord(DelimitedRecord item)
	{
		addElement(item);
	}

	public int getCount()
	{
		return size();
	}

	public DelimitedRecord getRecord(int index)
	{
		return (DelimitedRecord) elementAt(index);
	}
}
