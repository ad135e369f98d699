/*
 * A thread that performs one screen action, chosen by kind, and reports any failure against the
 * given display. Each constructor sets only the target its kind needs. Kind 1 uses the
 * ServiceListScreen, 2 the SentListScreen, 3 the shared AppSettings, and any other kind the
 * ScrollCanvas.
 */
package app.task;

import app.AppException;
import app.BaseMidlet;
import app.net.AppSettings;
import app.screens.SentListScreen;
import app.screens.ServiceListScreen;
import app.ui.ScrollCanvas;

import javax.microedition.lcdui.Displayable;

public final class TaskRunner extends Thread
{
	int kind;
	Displayable display;
	ScrollCanvas canvas;
	ServiceListScreen serviceList;
	SentListScreen sentList;

	public TaskRunner(Displayable _container, int _kind)
	{
		kind = _kind;
		display = _container;
	}

	public TaskRunner(Displayable _container, int _kind, ServiceListScreen _serviceList)
	{
		kind = _kind;
		serviceList = _serviceList;
		display = _container;
	}

	public TaskRunner(Displayable _container, int _kind, SentListScreen _sentList)
	{
		kind = _kind;
		sentList = _sentList;
		display = _container;
	}

	public TaskRunner(Displayable _container, ScrollCanvas _canvas, int _kind)
	{
		display = _container;
		kind = _kind;
		canvas = _canvas;
	}

	public final void run()
	{
		try
		{
			switch (kind)
			{
			case 1:
				serviceList.addToFavourites();
				break;
			case 2:
				sentList.resendItem();
				break;
			case 3:
				AppSettings.instance.finishTask();
				break;
			default:
				// A kind that does not match the constructor used leaves its target null, and the
				// exception reaches the generic handler below.
				canvas.select();
			}
		}
		catch (AppException ae)
		{
			// AppException is caught before Exception so that its own message is shown rather than
			// the default one.
			BaseMidlet.instance.showError(ae, display);
		}
		catch (Exception e)
		{
			BaseMidlet.instance.showDefaultError(display);
		}
	}
}
