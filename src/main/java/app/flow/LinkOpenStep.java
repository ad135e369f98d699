package app.flow;

import app.BaseMidlet;
import app.HelpText;
import app.net.SmsSender;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class LinkOpenStep extends FlowStep
{
	/*** Implementation ***/
	private String number = null;
	private String text = null;

	private LinkOpenStep(FlowRunner flow, Displayable screen, String number, String text)
	{
		super(flow, screen);
		this.number = number;
		this.text = text;
	}

	public static void open(String link, Displayable screen)
	{
		int sep = -1;
		// indexOf must be above zero, so the number is non-empty; a string without the separator,
		// or starting with it, is ignored and nothing is shown.
		if((sep = link.indexOf("://")) > 0)
		{
			FlowRunner runner = new FlowRunner(HelpText.getLine(56));
			String number = link.substring(0, sep);
			String text = link.substring(sep + 3);
			runner.setStep(new LinkOpenStep(runner, screen, number, text));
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
			SmsSender.sendSms(number, text);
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
