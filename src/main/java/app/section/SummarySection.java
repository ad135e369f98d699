/*
 * A section tagged 'S' whose records are also indexed by their first field. Single-letter codes
 * can then be tested with hasKey and their values read by the getters.
 */
package app.section;

import java.util.Hashtable;

public final class SummarySection extends TypedSection
{
	private Hashtable byCode;
	public SummarySection()
	{
		super('S');
		byCode = new Hashtable();
	}

	public final boolean hasKey(String key)
	{
        return byCode.get(key) != null;
	}

	final public void addRecord(DelimitedRecord item)
	{
		super.addRecord(item);
		// A later record with the same code replaces the earlier one in the table, though both
		// remain in the Vector.
		byCode.put(item.fieldAt(0), item);
	}

	final public boolean hasCost()
	{
		return byCode.get("C") != null;
	}

	final public String getCost()
	{
		// Getters other than getTypeCode need their code present, otherwise the record is null and
		// this throws; hasCost guards this one. A record too short for the field also throws.
		return (String) (((DelimitedRecord)byCode.get("C")).elementAt(1));
	}

	final public String getLabel()
	{
		return (String) (((DelimitedRecord)byCode.get("L")).elementAt(1));
	}

	final public String getNameValue()
	{
		return (String) (((DelimitedRecord)byCode.get("N")).elementAt(1));
	}

	final public String getIdValue()
	{
		return (String) (((DelimitedRecord)byCode.get("I")).elementAt(1));
	}

	final public String getUrl()
	{
		return (String) (((DelimitedRecord)byCode.get("U")).elementAt(1));
	}

	final public String getSmsBody()
	{
		return (String) (((DelimitedRecord)byCode.get("U")).elementAt(2));
	}

	final public String getTypeCode()
	{
		DelimitedRecord record = (DelimitedRecord)byCode.get("T");
        // Without a 'T' record the code defaults to "0", which isSms treats as off.
        if (record == null) return "0";
        return (String) record.elementAt(1);
	}

    public final boolean isSms()
    {
        String code = getTypeCode();
        // Only the first character counts: "1" and "3" enable, so "3x" gives true and "2" false.
        char ch = code.charAt(0);
        switch (ch)
		{
			case '1':
			case '3':
                return true;
        }
        return false;
    }
}
