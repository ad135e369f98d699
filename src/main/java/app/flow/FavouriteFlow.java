/*
 * Replays a saved favourite without showing pages: start resets the index, passes the item table
 * and favourite to RecordFile.indexEntries, adds a marker item set to 1, and runs a
 * TransactionStep directly over the given screen.
 */
package app.flow;

import app.HelpText;
import app.section.ChannelSection;
import app.section.RecordFile;
import app.task.Item2;

import javax.microedition.lcdui.Displayable;

public final class FavouriteFlow extends PageFlow
{
	/*** Implementation ***/
	private ChannelSection favourite;

	public FavouriteFlow(ChannelSection favourite, RecordFile model, Displayable screen)
	{
		super(model, screen);
		this.favourite = favourite;
	}

	public final void start()
	{
		index = 0;
		RecordFile.indexEntries(this.items, favourite);
		/*** Add the special item ***/
		Item2 fav = new Item2("iota_fav", "1");
		items.put(fav.getKey(), fav);
		FlowRunner runner = new FlowRunner(HelpText.getLine(56));
		runner.setStep(new TransactionStep(this, runner, screen));
		runner.start();
	}
}
