/*
 * Downloads a service definition for a service id and registers it locally. execute posts to
 * the given URL, or to the server's /s/sd path when none is given, and parses the body as a
 * RecordFile. It stores the raw text in the persistent store under the service id and adds an
 * id, name and type record to the service list. It then shows a confirmation over the parent
 * screen.
 */
package app.flow;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.net.AppSettings;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.SummarySection;
import store.PersistentStore;
import app.task.Item2;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class SubscribeStep extends FlowStep
{
	/*** Implementation ***/
	private String serviceId;
	private String url;
	
	public SubscribeStep(FlowRunner flow, Displayable parent, String serviceId, String url)
	{
		super(flow, parent);
		this.serviceId = serviceId;
		this.url	= url;
		if(this.url == null)
		{
			this.url = "http://" + HttpClient.getServer() + "/s/sd";
		}
	}

	public final Displayable getScreen()
	{
		return screen;
	}
	
	public final void execute() throws AppException
	{
		client = new HttpClient();
		Vector params = new Vector();
		params.addElement(new Item2("SUID", serviceId));
		flow.showMessage(HelpText.getLine(54));
		/*** Send the request ***/
		HttpResponse response = client.post(url, params, null);
		if(client.isCancelled())
		{
			throw new AppException(80);
		}
		if(response.statusCode != HttpConnection.HTTP_OK)
		{
			throw new AppException(83);
		}
		String text = response.body.toString();
		// If parsing throws, nothing is stored or registered.
		RecordFile model = RecordFile.parse(text);
		flow.showMessage(HelpText.getLine(68));
		/*** Save the response ***/
		PersistentStore.getInstance().put(serviceId, text);
		SummarySection summary = model.getSummary();
		/*** Save the service data ***/
		DelimitedRecord fields = new DelimitedRecord();
		fields.addElement(serviceId);
		fields.addElement(summary.getNameValue());
		fields.addElement(summary.getTypeCode());
		AppSettings.instance.insertService(fields, summary.getNameValue());
		BaseMidlet.instance.showInfo(HelpText.getLine(74), screen);	
	}
}
