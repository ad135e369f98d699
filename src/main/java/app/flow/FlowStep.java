/*
 * Base unit of work that a FlowRunner runs on its worker thread: execute does the job, getScreen
 * names where to return, and cancel stops any HttpClient a subclass stored in client.
 */
package app.flow;

import app.HelpText;
import app.net.HttpClient;

import javax.microedition.lcdui.Displayable;

public class FlowStep
{
	/*** Implementation ***/
	protected FlowRunner flow = null;
	protected Displayable screen = null;
	protected HttpClient client = null;
	protected boolean finished = false;
	
	FlowStep(FlowRunner flow, Displayable screen)
	{
		this.flow = flow;
		this.screen = screen;
		finished = false;
	}
	
	public void execute() throws Throwable
	{
	}
	
	public Displayable getScreen()
	{
		return screen;
	}
	
	public final void cancel()
	{
		flow.showMessage(HelpText.getLine(55));
		if(client != null)
		{
			client.cancel();
		}
		finished = true;
	}
}
