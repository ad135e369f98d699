/*
 * Keeps records in order, as its Vector base does, and also puts each one into two hash tables.
 * byKey is keyed by the element at keyIndex and byTag by field 0, so lookupField finds a record
 * without scanning.
 */
package app.section;

import java.util.Hashtable;

public final class RecordIndex extends TypedSection
{
	Hashtable byKey, byTag;
	int keyIndex;

    public RecordIndex()
	{
        keyIndex = 0;
		byKey = new Hashtable();
		byTag = new Hashtable();
	}

    public RecordIndex(int _keyField)
    {
        keyIndex = _keyField;
		byKey = new Hashtable();
		byTag = new Hashtable();
    }

	final public void addElement(Object _item)
	{
        DelimitedRecord item = (DelimitedRecord)_item;
        // Hashtable rejects a null key and elementAt throws past the end, so each record needs an
        // element at keyIndex. A duplicate key replaces the earlier table entry, but both records
        // stay in the Vector.
        byKey.put(item.elementAt(keyIndex), item);
        byTag.put(item.fieldAt(0), item);
		super.addElement(_item);
	}

	final public void insertElementAt(Object _item, int where)
	{
        DelimitedRecord item = (DelimitedRecord)_item;
        byKey.put(item.elementAt(keyIndex), item);
        byTag.put(item.fieldAt(0), item);
		super.insertElementAt(_item, where);
	}

	final public String lookupField(String key, int fieldIndex)
	{
		String ret = null;
		try
		{
			// A missing key leaves dr null and the exception is swallowed, so null means no
			// record. An out-of-range fieldIndex gives "" from fieldAt instead.
			DelimitedRecord dr = (DelimitedRecord)byKey.get(key);
			ret = dr.fieldAt(fieldIndex);
		}
		catch(Throwable e)
		{
		}
		return ret;
	}

    final public Hashtable getByKey()
    {
        return byKey;
    }

    final public Hashtable getByTag()
    {
        return byTag;
    }
}
