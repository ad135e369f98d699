package app.flow;

import app.BaseMidlet;
import app.HelpText;
import app.net.SmsSender;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class LinkOpenStep extends FlowStep
{
	/*** Implementation ***/
	private String scheme = null;
	private String address = null;

	private LinkOpenStep(FlowRunner flow, Displayable screen, String scheme, String address)
	{
		super(flow, screen);
		this.scheme = scheme;
		this.address = address;
	}

	public static void open(String curi, Displayable result)
	{
		int sep = -1;
		// indexOf must be above zero, so the scheme is non-empty; a string without the separator,
		// or starting with it, is ignored and nothing is shown.
		if((sep = curi.indexOf("://")) > 0)
		{
			FlowRunner runner = new FlowRunner(HelpText.getLine(56));
			String scheme = curi.substring(0, sep);
			String address = curi.substring(sep + 3);
			runner.setStep(new LinkOpenStep(runner, result, scheme, address));
			runner.start();
		}
	}

	public final Displayable getScreen()
	{
		return screen;
	}

	public final void execute() throws Throwable
	{
		flow.showMessage(HelpText.getLine(65));
		try
		{
			SmsSender.sendSms(scheme, address);
			BaseMidlet.instance.showAlert(HelpText.getLine(48), HelpText.getLine(49), 
				screen, AlertType.INFO);
		}
		catch(Throwable th)
		{
			BaseMidlet.instance.showAlert(HelpText.getLine(38), HelpText.getLine(108),
				screen, AlertType.INFO);
		}
	}
}
