/*
 * Shows the form for one service, picked by its id, on top of a given menu list, and runs that
 * service's page flow when asked. The constructor builds the form from the service's detail section,
 * adds two commands, lays out the form with the given list as the screen to return to and makes
 * the screen current, all in that order.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.flow.PageFlow;
import app.net.AppSettings;
import app.section.RecordFile;
import app.ui.ItemList;

import javax.microedition.lcdui.Command;

/**
 *  Service screen shows a list bar of menu choices to be executed by
 *  the system.
 */

public final class ServiceScreen extends FormScreen {

	private RecordFile service = null;

	public ServiceScreen( String title, String suid, ItemList parent ) 
        throws AppException {
		super(title);
		// Throws AppException up to the caller if the service cannot be loaded, so no screen is
		// shown.
		service= AppSettings.instance.getService( suid );

		super.buildForm( service.getDetailSection() );
		addCommand( new Command( HelpText.getLine(3), Command.BACK, 0 ) );
		addCommand( new Command( HelpText.getLine(13), Command.ITEM, 2 ) );
		setCommandListener(this);

        super.loadForm( parent );
        BaseMidlet.instance.setScreen (this);
	}

    /**
     * Starts the service's page flow with this screen as the callback to return to.
     */
    public void runCommand() {
        // execute
        PageFlow flow = new PageFlow( service, this);
        flow.navigate();
    }

} // ServiceScreen
