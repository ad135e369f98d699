/*
 * Runs one FlowStep on a background thread behind a progress canvas with a Cancel command. start
 * shows the canvas and launches the thread; run calls execute and reports any failure over the
 * step's screen, except error 80, which stays silent. setStep must be called before start, and the
 * step sends status text through showMessage.
 */
package app.flow;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.screens.ProgressCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FlowRunner implements CommandListener, Runnable
{
    /*** Implementation ***/
    private Thread worker = null;
    private FlowStep step = null;
    private ProgressCanvas form = null;
    private String fallbackUrl = "";

    public FlowRunner(String label)
    {
        form = new ProgressCanvas(label);
        form.setCommandListener(this);
        form.addCommand(new Command(HelpText.getLine(4), Command.CANCEL, 1));
    }
    
    public final Displayable getScreen()
    {
        return form.asDisplayable();
    }

    public final void setStep(FlowStep step)
    {
        this.step = step;
    }
    
    public final void showMessage(String message)
    {
        form.setMessage(message);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c.getCommandType() == Command.EXIT)
        {
            BaseMidlet.instance.showInfo(fallbackUrl, form.asDisplayable());
            return;
        }
        // Cancel marks the step finished and stops its HTTP client, then interrupts the worker and
        // switches to the step's screen without waiting for the thread to end.
        this.step.cancel();
        try
        {
            worker.interrupt();
        }
        catch(Throwable th)
        {
        }
        worker = null;
        BaseMidlet.instance.setScreen(this.step.getScreen());
    }
    
    public final void start()
    {
        BaseMidlet.instance.setScreen(form.asDisplayable());
        form.startAnimation();
        worker = new Thread(this);
        worker.start();
    }

    public final void run()
    {
        try
        {
            this.step.execute();
        }
        catch(AppException ex)
        {
        	if(ex.errorCode != 80)
        	{
            	BaseMidlet.instance.showError(ex, this.step.getScreen());
            }
        }
        catch(Throwable ex)
        {
            BaseMidlet.instance.showDefaultError(this.step.getScreen());
        }
        // Reached after success and after any caught failure.
        form.setStopped(true);
    }
}
