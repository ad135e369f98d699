/*
 * Runs on a FlowRunner's worker thread, builds a FavouriteFlow for the given entries and starts
 * it; that flow opens its own FlowRunner, so this step only shows a message and hands over.
 */
package app.flow;

import app.HelpText;
import app.section.ChannelSection;
import app.section.RecordFile;

import javax.microedition.lcdui.Displayable;

public final class FavouriteOpenStep extends FlowStep
{
	/*** Implementation ***/
	private ChannelSection favourite;
	private RecordFile model;

	public FavouriteOpenStep(Displayable screen, RecordFile model, ChannelSection favourite, FlowRunner flow)
	{
		super(flow, screen);
		this.model = model;
		this.favourite = favourite;
	}

	public final void execute()
	{
		FavouriteFlow fav = new FavouriteFlow(this.favourite, this.model, this.screen);
		flow.showMessage(HelpText.getLine(59));
		fav.start();
	}
}
