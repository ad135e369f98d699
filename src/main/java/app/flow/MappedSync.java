/*
 * Pages through a record file and, before each page is drawn, prefills the current record's text
 * from the channel section entry whose key matches the record's key, then lets PageFlow show the
 * page.
 */
package app.flow;

import app.section.ChannelSection;
import app.section.RecordFile;
import app.task.Item2;

import javax.microedition.lcdui.Displayable;

/**
 * A page flow that fills the current record with the value of a matching mapped entry.
 *
 */
public final class MappedSync extends PageFlow
{
	/**
	 * Reference to get mapped entries by keys.
	 */
	private ChannelSection mapper = null;

	/**
	 * Forwards the model to the super constructor, then keeps the entry.
	 * On next records showPage will find matching entry for current record and forward value to it.
	 * @param model
	 * @param parent
	 * @param entry
	 */
	public MappedSync ( RecordFile model, Displayable parent, ChannelSection entry )
	{
		super ( model, parent );
		mapper = entry;
	}

	@Override
	public final
	void showPage ()
	{
		// The prefill happens only while a next record exists, and a record with no matching
		// mapped entry keeps its own text.
		if ( super.current.hasNext() )
		{
			final Item2 data = super.current.getData ();
			final Item2 matchEntry = mapper.findEntry ( data.getKey() );
			if ( matchEntry != null )
			{
				super.current.onText ( matchEntry.getValue() );
			}
		}
		super.showPage();
	}
}
