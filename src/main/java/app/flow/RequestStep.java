/*
 * Posts page parameters to an endpoint and turns the reply into pages. A 202 reply is shown as a
 * form; otherwise the first body line becomes a page handed to the requesting page's onResult, and
 * the remaining lines become that page's entries. The requesting page must be an _O page for the
 * final casts to succeed. getScreen steps the owning flow back one page.
 */
package app.flow;

import app.AppException;
import app.HelpText;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.screens.FormScreen;
import app.screens._O;
import app.section.DelimitedRecord;
import app.task.Item2;
import app.task.LineReader;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class RequestStep extends FlowStep
{
	/*** Implementation ***/
	private FormPage page = null;
	private Vector params = null;
	private String serviceId = null;
	private String endpoint = null;

	public RequestStep(String endpoint, Vector params, FormPage page, FlowRunner flow, String serviceId)
	{
		super(flow, null);
		this.endpoint = endpoint;
		this.params = params;
		this.page = page;
		this.serviceId = serviceId;
	}

	public final void execute() throws AppException
	{
		Vector headers = new Vector();
		headers.addElement(new Item2("IOTA-SERVICE-ID", serviceId));
		client = new HttpClient();
		flow.showMessage(HelpText.getLine(57));
		HttpResponse result = client.post(endpoint, params, headers);
		// A cancel through FlowStep.cancel shows up here; error 80 is thrown, and FlowRunner.run
		// ends quietly without an error screen.
		if(client.isCancelled())
		{
			throw new AppException(80);
		}

		/*** Process the response ***/
		flow.showMessage(HelpText.getLine(61));
		if(result.statusCode == HttpConnection.HTTP_ACCEPTED)
		{
			FormScreen.showForm(page.getOwner().previousScreen(), HelpText.getLine(38), result.body.toString(),
				HelpText.getLine(5));
			return;
		}

		/*** The body is a list of new items to display ***/
		String body = result.body.toString().trim();
		LineReader reader = new LineReader(body);
		// An empty body yields no first line, so error 83 is raised instead of building a page.
		String first = reader.readLine();
		if(first == null)
		{
			throw new AppException(83);
		}

		/*** Create group page ***/
		FormPage groupPage = page.getOwner().createPage(new DelimitedRecord(first));
		if(groupPage == null)
		{
			throw new AppException(83);
		}
		page.onResult(groupPage);

		/*** Create the other pages ***/
		String line = null;
		Vector entries = new Vector();
		while((line = reader.readLine()) != null)
		{
			entries.addElement(new DelimitedRecord(line));
		}
		((_O) page).setEntries(entries);
		((_O) page).loadItems();
	}

	public final Displayable getScreen()
	{
		return page.getOwner().previousScreen();
	}
}
