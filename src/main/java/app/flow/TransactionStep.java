/*
 * Submits a finished PageFlow as a transaction. execute picks submitSms when the summary's
 * isSms is true: it expands number and text templates, may verify with the server, then
 * sends an SMS. Otherwise sendRequest posts every collected item to the expanded summary URL, may
 * post a second verification request to the server's /x/l path, and maps both status codes to a
 * result form, an error, or handleResponse, which shows the reply and files it in the inbox and
 * sent lists. Both posts share one lazily created HttpClient, so cancel can stop either.
 */
package app.flow;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.net.AppSettings;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.net.SmsSender;
import app.screens.FormScreen;
import app.section.RecordFile;
import app.section.SummarySection;
import app.section.TypedSection;
import app.task.Item2;
import app.task.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class TransactionStep extends FlowStep
{
    /**** Implementation ***/
    private PageFlow state;

    public TransactionStep(PageFlow state, FlowRunner flow, Displayable screen)
    {
        super(flow, screen);
        this.state = state;
    }

    /**
     * A null screen, as startTransaction passes, falls back to the flow's own screen for errors and
     * cancels.
     */
    public final Displayable getScreen()
    {
        if(screen == null)
        {
            return this.state.getScreen();
        }
        return screen;
    }
    
    private void sendRequest() throws AppException
    {
    	/*** Expand url ***/
        String dest = state.getModel().getSummary().getUrl();
        // The summary URL is a template filled from the item table, giving the address of the
        // first post.
        String url = TextUtil.expandTemplate(dest, state.getItemTable(), false);
        Vector headers = new Vector();
        String serviceId = state.getModel().getSummary().getIdValue();
        headers.addElement(new Item2("IOTA-SERVICE-ID", serviceId));
        Vector fields = state.listItems();
        flow.showMessage(HelpText.getLine(57));
        
        /*** Send the request and remember the time it took ***/
        HttpResponse response = null;
        // Whole seconds spent in the first post are later sent as ttl; for example, 2500 ms gives
        // 2, and anything under a second gives 0, so ttl is left out.
        long stTime = System.currentTimeMillis();
        response = getClient().post(url, fields, headers);
        long edTime = System.currentTimeMillis();
        long delta =(edTime - stTime) / 1000L;
        
        if(getClient().isCancelled())
        {
            throw new AppException(80);
        }

        /*** Get the txnId ***/
        HttpResponse reqResult = null;
        String txnId = null;

        /*** Send verification ***/
        if(!state.getModel().hasStandardFlag() && !state.getModel().isZoned() && state.getItem("_") == null)
        {
        	txnId = response.getHeader("IOTA-TXN-ID");
			reqResult = sendTransaction(fields, headers, response.statusCode, txnId, delta);
        }
        else
        {
            reqResult = new HttpResponse();
            reqResult.statusCode = HttpConnection.HTTP_OK;
        }

        /*** Process the response ***/
        flow.showMessage(HelpText.getLine(61));
        String errorText = null;
        switch(response.statusCode)
        {
            case HttpConnection.HTTP_OK:
                if(reqResult.statusCode == HttpConnection.HTTP_OK)
                {
                    handleResponse(response);
                    break;
                }
                /*** Otherwise the verification result decides ***/
            default:
                switch(reqResult.statusCode)
                {
                    case HttpConnection.HTTP_PAYMENT_REQUIRED:
                    case HttpConnection.HTTP_GONE:
                    {
                        FormScreen.showForm(state.getScreen(), HelpText.getLine(38), "P#" +
                            errorText(reqResult.statusCode), HelpText.getLine(5));
                    }
                    break;

                    case HttpConnection.HTTP_ACCEPTED:
                    {
                        FormScreen.showForm(this.state.getScreen(), HelpText.getLine(38),
                            reqResult.body.toString(), HelpText.getLine(5));
                    }
                    break;

                    default:
                    {
                        errorText = errorText(reqResult.statusCode);
                    }
                    break;
                }
                break;
            case HttpConnection.HTTP_PAYMENT_REQUIRED:
            case HttpConnection.HTTP_GONE:
            {
                FormScreen.showForm(this.state.getScreen(), HelpText.getLine(38),
                    "P#" + errorText(response.statusCode), HelpText.getLine(5));
            }
            break;
            case HttpConnection.HTTP_ACCEPTED:
            {
                FormScreen.showForm(this.state.getScreen(), HelpText.getLine(47),
                    response.body.toString(), HelpText.getLine(5));
            }
            break;
        }
        
        /*** Show the error text we got ***/
        if(errorText != null)
        {
            BaseMidlet.instance.showError(errorText, this.getScreen());
        }
        System.gc();
    }
    
    private void handleResponse(HttpResponse response) throws AppException
    {
    	/*** Get the txn id and transform the response ***/
        SummarySection summary = this.state.getModel().getSummary();
        String txnId = response.getHeader("IOTA-TXN-ID");
        if(TextUtil.isEmpty(txnId))
        {
            // Without a transaction-id header, a local id of U plus the current milliseconds is
            // used, so stored entries still get a key.
            txnId = "U" + System.currentTimeMillis();
        }
        buildMessage(summary, response.body.toString(), this.state.getModel().hasStandardFlag());

        /*** Label for the stored messages ***/
        String label = null;

        /*** Add to inbox and sent ***/
        if(this.state.getModel().isNotGlobal())
        {
            try
            {
                // Inbox and sent entries use X and T prefixes on the same txnId and are gated by
                // the STI and STS settings, with sent recording also skipped for standard-flag
                // models; a failure here is shown, but the reply form stays.
                label = TextUtil.expandTemplate(summary.getLabel(), this.state.getItemTable(), true);
                if(AppSettings.instance.getBoolean("STI"))
                {
                    TextUtil.addInboxMessage(response.body.toString(), "X" + txnId,
                        label + "  " + TextUtil.currentDateTime(), "0");
                }
                if(!this.state.getModel().hasStandardFlag() && AppSettings.instance.getBoolean("STS"))
                {
                    TextUtil.recordSent("T" + txnId, label, summary,
                        this.state);
                }
            }
            catch(AppException ex)
            {
                BaseMidlet.instance.showError(ex, null);
            }
        }
    }
    
    private HttpClient getClient()
    {
        // Kept in the inherited client field so FlowStep.cancel reaches whichever post is in
        // progress.
        if(this.client == null)
        {
            this.client = new HttpClient();
        }
        return this.client;
    }

    private static String errorText(int code)
    {
        // Maps a status code to a help-text line id; unlisted codes keep 103, and 410 runs on into
        // the empty default, keeping 104.
        int id = 103;
        switch(code)
        {
            case HttpConnection.HTTP_CLIENT_TIMEOUT:
            {
                id = 106;
            }
            break;
            case 421:
            case 422:
            case HttpConnection.HTTP_PRECON_FAILED:
            {
                id = 107;
            }
            break;
            case HttpConnection.HTTP_PAYMENT_REQUIRED:
            {
                id = 105;
            }
            break;
            case HttpConnection.HTTP_GONE:
            {
                id = 104;
            }
            default:
            {
            }
            break;
        }
        return HelpText.getLine(id);
    }
    
    /**
     * headers is the caller's vector and is appended to in place, so the verification post also
     * carries whatever the caller put there, such as the service id.
     */
    private HttpResponse sendTransaction(Vector items, Vector headers, int status, String txnId, long delta) 
			throws AppException
    {
        /*** Send transaction id along ***/
        if(txnId != null)
        {
            headers.addElement(new Item2("IOTA-TXN-ID", txnId));
		}

		/*** Add header to deliver status ***/
		headers.addElement(new Item2("IOTA-Status", Integer.toString(status)));

		/*** Determine wether to include info about last update ***/
		boolean updateDue = false;
		if(updateDue = isUpdateDue())
		{
			headers.addElement(new Item2("IOTA-Last-Update", AppSettings.instance.getLastUpdate()));
		}

		/*** Add the cost information ***/
		if(this.state.getModel().getSummary().hasCost())
		{
			headers.addElement(new Item2("IOTA-Cost", this.state.getModel().getSummary().getCost()));
		}

		/*** Send the request and parse the response, also add the time consumed calling ***/
		Vector trans = new Vector();
		if(delta > 0)
		{
			trans.addElement(new Item2("ttl", Long.toString(delta)));
		}
		// Only readable items go into the verification body, whereas the first post sent them all.
		for(int i = 0; i < items.size(); i++)
		{
			Item2 item = null;
			if((item = (Item2) items.elementAt(i)).isReadable())
			{
				trans.addElement(item);
			}
		}
		HttpResponse result = getClient().post("http://" + HttpClient.getServer() + "/x/l", trans, headers, true);
		if(updateDue)
		{
			saveUpdateFlags(result.getHeader("IOTA-Require-Update"));
		}

		/*** See wether we have a message ***/
		String message = null;
		// A non-empty message header turns the reply body into an inbox notification, whatever the
		// status.
		if(!TextUtil.isEmpty(message = result.getHeader("iOTA-Message")))
		{
			TextUtil.notifyNewInbox(message, result.body.toString());
		}
		return result;
	}

	private static boolean isUpdateDue()
	{
		long lastCheck = AppSettings.instance.getLong("IOTA-Check-Update");
		if(TextUtil.isExpired(lastCheck, 1))
		{
			return true;
		}
		return false;
	}

	public final void execute() throws Throwable
	{
		if(this.state.getModel().getSummary().isSms())
		{
			submitSms();
			return;
		}
		sendRequest();
	}

	private void submitSms() throws AppException, Throwable
	{
		flow.showMessage(HelpText.getLine(65));
		SummarySection summary = this.state.getModel().getSummary();
		String no = TextUtil.expandTemplate(summary.getUrl(), this.state.getItemTable(), false);
		String body = TextUtil.expandTemplate(summary.getSmsBody(), this.state.getItemTable(), false);

		/*** Send verification ***/
		boolean isSilent = this.state.getModel().hasStandardFlag();
		// Verification runs when the model lacks the standard flag or is zoned.
		if(!isSilent || this.state.getModel().isZoned())
		{
			Vector headers = new Vector();
			headers.addElement(new Item2("IOTA-SERVICE-ID", this.state.getModel().getSummary().getIdValue()));
			Hashtable pool = this.state.getItemTable();
			Item2 tNo = new Item2("_no", no);
			Item2 tBody = new Item2("_body", body);
			// _no and _body go into the shared item table so listItems includes them in the
			// verification post; they are removed only on 200, so after a 202 or an error they
			// remain.
			pool.put(tNo.getKey(), tNo);
			pool.put(tBody.getKey(), tBody);
			HttpResponse response = sendTransaction(this.state.listItems(), headers, HttpConnection.HTTP_OK, null, 0);
			if(response.statusCode == HttpConnection.HTTP_OK)
			{
				pool.remove(tNo.getKey());
				pool.remove(tBody.getKey());
			}
			else
			{
				if(response.statusCode == HttpConnection.HTTP_ACCEPTED)
				{
					FormScreen.showForm(this.state.getScreen(), HelpText.getLine(38), 
						response.body.toString(), HelpText.getLine(5));
					return;
				}
				else
				{
					BaseMidlet.instance.showError(errorText(response.statusCode), this.getScreen());
					return;
				}
			}
		}

		/*** Send sms ***/
		try
		{
			// An AppException from sending shows its own message and any other failure a fixed
			// line; either way, no sent entry is recorded.
			SmsSender.sendSms(no.trim(), body.trim());
			/*** Add an item to sent page ***/
			if(!isSilent)
			{
				if(AppSettings.instance.getBoolean("STS"))
				{
					// No server transaction id exists on this path, so the sent id is TS plus the
					// current milliseconds.
					TextUtil.recordSent("TS" + System.currentTimeMillis(),
						TextUtil.expandTemplate(summary.getLabel(), this.state.getItemTable(), true), summary, 
						this.state);
				}
			}
			BaseMidlet.instance.showAlert(HelpText.getLine(48), HelpText.getLine(49), 
				this.state.getScreen(), AlertType.INFO);
		}
		catch(AppException ex)
		{
			BaseMidlet.instance.showError(ex.getMessage(), this.state.getScreen());
		}
		catch(Throwable ex2)
		{
			BaseMidlet.instance.showError(HelpText.getLine(108), this.state.getScreen());
		}
	}
	
	/**
	 * A non-null require-update header sets the flag to true; the check timestamp is refreshed
	 * either way.
	 */
	private static void saveUpdateFlags(String require) throws AppException
	{
		if(require != null)
		{
			AppSettings.putVar("IOTA-Require-Update", "true");
		}
		AppSettings.putVar("IOTA-Check-Update", Long.toString(
			System.currentTimeMillis()));
	}

	private TypedSection buildMessage(SummarySection summary, String body, boolean isSilent)
	{
		// The form shows the reply with the flow screen as parent; for non-standard-flag models it
		// also gets the label and a RecordFile serialization of the items as targets, then becomes
		// current.
		TypedSection message = new TypedSection();
		FormScreen result = FormScreen.createForm(message, HelpText.getLine(47), 
			body, HelpText.getLine(5));
		result.setParentScreen(this.state.getScreen());
		if(!isSilent)
		{
			String label = TextUtil.expandTemplate(summary.getLabel(), this.state.getItemTable(), true);
			String data = RecordFile.serialize(label, summary.getIdValue(), this.state.elements());
			result.setTargets(label, data);
		}
		BaseMidlet.instance.setScreen(result);
		return message;
	}
}
