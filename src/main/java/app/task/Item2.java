/*
 * A key/value entry whose flags steer how RecordFile writes it. encoded picks the 'E' tag and a
 * transformed value, readable false drops the entry from serialize, and displayValue, when set,
 * becomes the label.
 */
package app.task;

public final class Item2
{
	private boolean encoded = false;
    public boolean dirty = false;
	private String key = null;
	private boolean readable = true;
	private String value = null;
    private String displayValue = null;
	public int operator = 0;

	public Item2(String k, String v)
	{
		setKey(k);
		setValue(v);
		setEncoded(false);
		setReadable(true);
        dirty = false;
		operator = 0;
	}

    public final void setDisplayValue(String val)
    {
        displayValue = val;
    }

	public final String getLabel()
	{
		 // Only null falls back to the value; an empty display value is returned as is.
		 if (displayValue == null) return value;
		 else return displayValue;
    }

	public final String getEscapedValue()
	{
		// Passes the stored value to TextUtil.urlEncode, whatever the encoded flag says.
		return  TextUtil.urlEncode(value);
	}

	public final void setKey(String k)
	{
		key = k;
	}

	public final String getKey()
	{
		return key;
	}

	public final void setValue(String v)
	{
		value = v;
	}

	public final String getValue()
	{
		return value;
	}

	public final void setEncoded(boolean enc)
	{
		encoded = enc;
	}

	public final boolean isEncoded()
	{
		return encoded;
	}

	public final void setReadable(boolean r)
	{
		readable = r;
	}

	public final boolean isReadable()
	{
		return readable;
	}
}
