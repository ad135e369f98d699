/*
 * Runs the application's main menu: five list items opening favourites, services, inbox, sent
 * items and a settings directory page, plus commands told apart by their priority. Each time the
 * menu is shown it may ask the user to update, and it refreshes the inbox item with the unread
 * count from "inbox_new". Most actions either open another screen or call fetchPage, which reads a
 * resource, parses it as a RecordFile and starts a PageFlow on it with a callback screen. populate
 * must run before the menu is shown, because showNotify reads item index 2.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.IconLoader;
import app.net.AppSettings;
import app.section.RecordFile;
import app.flow.FlowRunner;
import app.flow.PageFlow;
import app.flow.ServiceSync;
import app.task.TaskRunner;
import app.task.TextUtil;
import app.ui.ItemList;
import app.ui.ListItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 *  This is the main menu.
 */
public final class MainMenu extends ItemList {

    public MainMenu() {
        super( BaseMidlet.instance.getAppProperty( "MIDlet-Name" ), false );
        // Sets the inherited hasLinks flag for this list.
        hasLinks = true;
    }
    
    /**
     *  This method is called when the main menu is about to be displayed.
     *  If the current version is not current, and older version has expired,
     *  then the user is prompted to update.
     */
    protected void showNotify() {
        super.showNotify();
        AppSettings settings = AppSettings.instance;
        // prompt for the update when prompting is enabled, an update is
        // required and the user has not turned further reminders off.
        if ( settings.getSetting( "PromptForUpdate" ).compareTo( "0" ) != 0 &&
             settings.getBoolean("IOTA-Require-Update" ) ) {
            if ( !settings.getBoolean("NoMoreUpdate") ) {
                long user = settings.getLong( "User-No" );
                // A non-zero User-No sets NoMoreUpdate before the expiry check, so the alert can
                // still appear on this call.
                if ( user != 0L ) {
                    try { AppSettings.putVar( "NoMoreUpdate", "true" ); }
                    catch ( Throwable e ) {}
                }
                // User-No is the time stored when the user last chose to update; it is passed with
                // 3 to decide whether the prompt is due.
                if ( TextUtil.isExpired( user, 3 ) ) {
                    showUpdateAlert( HelpText.getLine( 72 ) );
                }
            }
        }
        int newCount= settings.getInt( "inbox_new" );
        ListItem item= (ListItem)items.elementAt(2);
        if ( item.getCount() != newCount ) {
            item.setCount( newCount );
            String title= HelpText.getLine( 23 );
            if ( newCount > 0 ) {
                title= title + ' ' + "(" + newCount + ")";
            }
            item.setText( title );
        }
    }
    
    /**
     *  Show dialog asking the user to upgrade to latest version if the current
     *  version is too old.
     */
    private void showUpdateAlert( String alertText ) {
        BaseMidlet.instance.confirm(
            HelpText.getLine( 37 ), 
            alertText, 
            new CommandListener() {
            public void commandAction( Command c, Displayable s ) {
                if ( !c.getLabel().equals( HelpText.getLine( 46 ) ) ) {
                    try { AppSettings.putVar( "NoMoreUpdate", "true" ); }
                    catch ( Throwable e ) {}
                    updateServices();
                } else {
                    // note last updated time
                    try { 
                        // The current time in milliseconds is stored as User-No for the later
                        // expiry check.
                        AppSettings.putVar( 
                            "User-No", "" + System.currentTimeMillis() ); }
                    catch ( AppException e) {}
                    BaseMidlet.instance.redisplay();
                }
            }
        } );

    }

	/**
	 *  Handle the menu commands.
	 */
    public void commandAction( Command c, Displayable s ) {
        try {
            // Command priorities act as ids; priority 8, or any priority without a case, falls to
            // the default page.
            switch ( c.getPriority() ) {
				case 1: { // EXIT
                    BaseMidlet.instance.notifyDestroyed(); break;
                }
                case 6: {
                    // The wait screen is shown before the task runner starts with this menu as its
                    // displayable.
                    BaseMidlet.instance.showWait();
					(new TaskRunner( this.asDisplayable(),
						this, 0 )).start();
                    break;
                }
                case 7: { 
					fetchPage( "/settings/set.txt", this );
					break;
				}
                case 9: { updateServices(); break; }
                case 10: {
					fetchPage( "/settings/set.feedback", this );
					break;
				}
                case 11: { // HELP
                    // The help text is read from a resource and shown over whatever screen is
                    // current.
                    String text = AppSettings.instance.readResource( "/help/0" );
                    FormScreen.showForm( 
                        BaseMidlet.instance.getCurrent(), 
                        HelpText.getLine(30),
                        text, 
                        HelpText.getLine(5) );
                    break;
                }
                case 12: { // ABOUT
                    AboutCanvas about = new AboutCanvas( 
                        HelpText.getLine( 17 ) );
                    about.addCommand( 
                        new Command( HelpText.getLine( 3 ),
                            Command.BACK, 1 ) );
                    // set screen listener
                    about.setCommandListener( new CommandListener() {
                        // quit to previous screen
                        public void commandAction( Command c, Displayable s ) {
                            // Back on the about screen returns to the previous display.
                            BaseMidlet.instance.redisplay();
                        }
                    } );
                    BaseMidlet.instance.setScreen(about);
                    break;
                }
                default: {
					fetchPage( "/service/iotadev_IOTAsendfriend_0001", this );
                }
            }
        } catch ( AppException e ) {
            // AppException shows its own error, while any other exception shows the default error.
            BaseMidlet.instance.showError( e, this );
        } catch ( Exception e ) {
            BaseMidlet.instance.showDefaultError(this);
        }
    }

    /**
     *  Back on the main menu quits the application.
     */
    public void onBack() { BaseMidlet.instance.notifyDestroyed(); }

    /* create menu items */
    public void populate() {
        // Set screen title from the MIDlet-Name property.
        setTitle( BaseMidlet.instance.getAppProperty( "MIDlet-Name" ) );

        // Create the menu items and commands.
        addItem( HelpText.getLine(24), 
                 IconLoader.loadIcon( "my.png" ) );
        addItem( HelpText.getLine(27), 
                 IconLoader.loadIcon( "service.png" ) );
        addItem( HelpText.getLine(23), 
                 IconLoader.loadIcon( "inbox.png" ) );
        addItem( HelpText.getLine(25), 
                 IconLoader.loadIcon( "sent.png" ) );
        addItem( HelpText.getLine(19), 
                 IconLoader.loadIcon( "update.png" ) );

        addCommand( new Command( HelpText.getLine( 9 ),
                    Command.BACK, 1 ) );
        addCommand( new Command( HelpText.getLine( 11 ),
                    Command.ITEM, 6 ) );
        addCommand( new Command( HelpText.getLine( 18 ),
                    Command.ITEM, 7 ) );
        addCommand( new Command( HelpText.getLine( 22 ),
                    Command.ITEM, 8 ));
        addCommand( new Command( HelpText.getLine( 28 ),
                    Command.ITEM, 9 ));
        addCommand( new Command( HelpText.getLine( 21 ),
                    Command.ITEM, 10 ));
        addCommand( new Command( HelpText.getLine( 20 ),
                    Command.ITEM, 11 ));
        addCommand( new Command( HelpText.getLine( 17 ),
                    Command.ITEM, 12 ));

        // set screen listener
        setCommandListener( this );
    }

    /**
     *  If the user clicked an item in the menu, take according action.
     */
    public void select() throws AppException {
        int x = super.getSelectedOrMinusOne();
        if ( x >= 0 ) {
            // Positions match the addItem order in populate; position 4, the last item, falls to
            // the default page.
            switch ( x ) {
                case 0: { new FavListScreen(); break; }
                case 1: { new ServiceListScreen(); break; }
                case 2: { new InboxScreen(); break; }
                case 3: { new SentListScreen(); break; }
                default: { fetchPage( "/settings/set.dir", this ); }
            };
        }
    }

    private static void updateServices() {
        FlowRunner flowRunner =
            new FlowRunner( HelpText.getLine(66) );
        // The step must be set before start so the runner has a ServiceSync to run.
        flowRunner.setStep( new ServiceSync(flowRunner) );
        flowRunner.start();
    }
    
    public static void fetchPage (String uri, Displayable callback) throws AppException {
        // Throws AppException from reading or parsing, which the callers report as an error on
        // screen.
        String data = AppSettings.instance.readResource( uri );
        RecordFile page = RecordFile.parse( data );
        PageFlow flow = new PageFlow( page, callback );
        flow.navigate();
    }
}
