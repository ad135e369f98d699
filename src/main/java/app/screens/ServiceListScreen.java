/*
 * Lists all services from the app's service index and lets the user open, describe, report on,
 * refresh or bookmark one. Each list caption is the service record's field 1, and the selected
 * caption is looked up again in the index to get field 0, the service id, used to load the service
 * or set variables. Commands are told apart by priority, and every action reports failures on this
 * screen rather than throwing. The constructor builds the list, adds commands and makes the screen
 * current.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.IconLoader;
import app.net.AppSettings;
import app.section.ChannelSection;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.flow.PageFlow;
import app.task.TaskRunner;
import app.task.TextUtil;
import app.ui.ItemList;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 *  This is the services menu.
 */
public final class ServiceListScreen extends ItemList {

    public ServiceListScreen() throws AppException {
        super( HelpText.getLine(27), false );
        loadServices();
    }

    /**
     *  Handle button
     */
    public void commandAction( Command c, Displayable s ) { 
        try {
            // Priorities 1 to 6 map to back, open, task run, details, download and report; other
            // priorities do nothing.
            switch ( c.getPriority() ) {
                case 1: { // EXIT
                    onBack();
                    break;
                }
                case 2: { this.select(); break; } /* ITEM */
                case 3: {
                    // The wait screen is shown before the task runner starts with this screen.
                    BaseMidlet.instance.showWait();
					(new TaskRunner( this.asDisplayable(),
						1, this )).start();
                    break;
                }
                case 4: { showService(); break; }
                case 5: {
                    // The download is started on the current index first, and the cached index is
                    // cleared afterwards so the next read of it does not use the old copy.
                    AppSettings.instance.startDownload( 
                        this, AppSettings.instance.getServiceIndex(), "ServiceIndex" );
                    AppSettings.instance.clearServiceIndex();
                    break;
                }
                case 6: {
                    int x = getSelectedOrMinusOne();
                    if ( x >= 0 ) {
                        String caption = 
                            getItemText ( x );
                        // SUID and NAME are set before the report page flow is started.
                        AppSettings.putVar (
                            "SUID", 
                            AppSettings.instance.getServiceIndex().lookupField( caption, 0 ) );
                        AppSettings.putVar( "NAME", caption );
						MainMenu.fetchPage( "/settings/set.report", this );
                    }
                    break;
                }
            }
        } catch ( Throwable t ) { BaseMidlet.instance.showDefaultError(this); }
    }

    /* load an index of all services */
    private void loadServices() throws AppException {
        // Items are added in index order, so list positions match index records.
        Enumeration e = AppSettings.instance.getServiceIndex().elements();

        while ( e.hasMoreElements() ) {
            DelimitedRecord service = (DelimitedRecord) e.nextElement();
            // The icon for each item is chosen from the whole service record.
            this.addItem ( service.fieldAt(1),
                IconLoader.getServiceIcon( service ) );
        }

        // create commands
        addCommands ();
        setCommandListener( this );
        // flip screen
        BaseMidlet.instance.setScreen(this);
    }

    /* add service list UI buttons */
    private void addCommands () {
        super.addCommand ( new Command( HelpText.getLine(3), Command.BACK, 1 ));
        super.addCommand ( new Command( HelpText.getLine(11), Command.ITEM, 2 ));
        super.addCommand ( new Command( HelpText.getLine(2), Command.ITEM, 3 ));
        super.addCommand ( new Command( HelpText.getLine(14), Command.ITEM, 4 ));
        super.addCommand ( new Command( HelpText.getLine(6), Command.ITEM, 5 ));
        super.addCommand ( new Command( HelpText.getLine(16), Command.ITEM, 6 ));
    }
    
    public void addToFavourites() {
        try {
            int x = getSelectedOrMinusOne();
            if ( x >= 0 ) {
                // The caption is what identifies the service; its field 0 id is found by matching
                // it in the index.
                String label= getItemText(x);
                String suid= 
                    AppSettings.instance.getServiceIndex().lookupField(label,0);
                // The store key is "T" followed by the current time in milliseconds, so each
                // bookmark gets a new key.
                String key = "T" + System.currentTimeMillis();
                // The name is the caption followed by "#S", for example "News#S", which marks a
                // bookmarked service.
                String name= label+ '#'+ 'S';
                ChannelSection bookmark= new ChannelSection( name, suid, null );
                // Field 2 of the same index record is passed with the favourite.
                TextUtil.addFavorite( key, bookmark.toString(), label,
                    AppSettings.instance.getServiceIndex().lookupField(label,2));
                // A confirmation message is shown over this screen after the favourite is added.
                BaseMidlet.instance.showInfo( 
                    HelpText.getLine( 69 ), this );
                
            }
        } catch ( AppException e ) {
            BaseMidlet.instance.showError( e, this );
        } catch ( Throwable t ) {
            BaseMidlet.instance.showDefaultError( this);
        }
    }

    /**
     *  Show details about the service.
     */
    private void showService() {
        try {
            int x = super.getSelectedOrMinusOne();
            if ( x >= 0 ) {
                String label = getItemText( x );
                // The ServiceScreen constructor shows itself, so nothing is done with the returned
                // object; this list is passed as its parent.
                new ServiceScreen( 
                    label, 
                    AppSettings.instance.getServiceIndex().lookupField(label,0), 
                    this );
            }
        } catch ( AppException e ) {
            BaseMidlet.instance.showError( e, this );
        }                
    }


    /* handle menu button */
    public void select() {
        try {
            int x= super.getSelectedOrMinusOne();
            if ( x >= 0 ) {
                String label= getItemText(x);
                String suid= 
                    AppSettings.instance.getServiceIndex().lookupField(label,0);
                // The whole service is loaded by id and its page flow starts with this list as
                // callback.
                RecordFile page= AppSettings.instance.getService( suid );
                PageFlow flow= new PageFlow( page, this );
                flow.navigate();
            }
        } catch ( AppException e ) {
            BaseMidlet.instance.showError( e, this );
        } catch ( Throwable t ) {
            // Errors other than AppException show the default error instead of a specific message.
            BaseMidlet.instance.showDefaultError( this);
        }
    }

} // ServiceListScreen
