/*
 * Lists stored inbox messages with read or unread icons and opens one as a form when selected. The
 * message index is loaded from the persistent store under "InboxIndex"; in each record field 0 is
 * the store key of the body, field 1 the caption and field 2 the status, where a leading '1' means
 * unread. Opening an unread message marks it read, saves the whole index back, swaps its icon and
 * lowers the "inbox_new" counter kept in the app settings. Commands are told apart by priority: 6
 * opens, 7 downloads, 8 uploads and 1 goes back.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.IconLoader;
import app.net.AppSettings;
import app.section.DelimitedRecord;
import app.section.RecordIndex;
import store.PersistentStore;
import app.task.TextUtil;
import app.ui.ItemList;
import app.ui.ListItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 *  This screen shows the inbox messages and allows the user to read one.
 */
public final class InboxScreen extends ItemList {
	private RecordIndex inbox = null;
    /**
     * Set when an item's icon changes, so the list is repainted the next time it is shown.
     */
    private boolean dirty = false;
    
    protected void showNotify() {
        if ( dirty ) { dirty= false; super.repaint(); }
        super.showNotify();
    }

	/**
	 *  Open inbox and show messages.
	 */
	public InboxScreen() throws AppException {
		super( HelpText.getLine(23), false );
		buildList();
	}

	/* handle screen command buttons */
	public void commandAction( Command c, Displayable s ) {
		try {
			switch ( c.getPriority() ) {
				case 6: { select(); break; }
				case 7: {
					// Download and upload both work on the same inbox index and store name used by
					// buildList.
					AppSettings.instance.startDownload( this, inbox, "InboxIndex" );
					break;
				}
				case 8: { 
					AppSettings.instance.startUpload( this, inbox, "InboxIndex" );
					break;
				}
				case 1: { 
                    BaseMidlet.instance.redisplay(); 
                    break;
				} /* BACK */
			}
		} catch ( Exception e ) {
			// Any failure in a command shows the default error over this screen.
			BaseMidlet.instance.showDefaultError( this );
		}
	}
	
	/**
	 *  Add buttons.
	 */
	private void addMenuCommands() {		
		addCommand( new Command( HelpText.getLine(3), Command.BACK, 1 ) );
		addCommand( new Command( HelpText.getLine(11), Command.ITEM, 6 ) );
		addCommand( new Command( HelpText.getLine(6), Command.ITEM, 7 ) );	
		addCommand( new Command( HelpText.getLine(7), Command.ITEM, 8 ) );	

	}

	/**
	 *  Show message.
	 */
	public void select() {
		try {
			int x= super.getSelectedOrMinusOne();
			
			if ( x >= 0 ) {
                DelimitedRecord elem;
                if ( isUnread(elem= (DelimitedRecord)inbox.elementAt( x )) ) {
                    dirty= true;
                    // Field 2 becomes "0", so isUnread and buildList will both treat the message
                    // as read from now on.
                    elem.setElementAt("0", 2); // mark as read
                    try { 
						// A failed save is ignored; the message still shows as read for this
						// session.
						PersistentStore.getInstance().put( 
							"InboxIndex", inbox.toString() ); 
					} catch( Throwable t ) {}
                   
                    // change item graphic
                    ListItem li= (ListItem)items.elementAt(x); 
                    li.setImage( IconLoader.loadIcon( "inboxitem.png" ) );
                    
                    // Runs only for messages that were unread, so reopening a read message does
                    // not lower the counter again.
                    decrementUnread(1);
                }
				String body= 
					PersistentStore.getInstance().get( elem.fieldAt(0) );
				FormScreen.showForm( 
					this, HelpText.getLine(47),
					body, HelpText.getLine(5) );
			}
		} catch( AppException e ) { 
			BaseMidlet.instance.showError( e, this ); 
		}
	}

	/**
	 *  Show the menu.
	 */
	private void buildList() throws AppException {
		Image iconRead = IconLoader.loadIcon( "inboxitem.png" );
		Image iconUnread = IconLoader.loadIcon( "inboxitem2.png" );
		
		// make list
		DelimitedRecord elem = null;
		Image img;
		String status;
		
        // Fills the inbox field that select, download and upload all use, so buildList must run
        // before any of them.
        inbox= PersistentStore.openIndex( "InboxIndex", 1 );
		for( int i=0; i<inbox.size(); i++ ) {
			img= iconRead;
			elem= (DelimitedRecord)inbox.elementAt(i);
            
            // show the unread icon if the user has not yet read the message
            status= elem.fieldAt(2);
            // A missing or empty status counts as read, matching isUnread.
            if ( status != null && status.length() > 0 && status.charAt(0) == '1' ) {
                img = iconUnread;
            }
            addItem( elem.fieldAt(1), img );
		}

		// message menu
		addMenuCommands();  

		// set screen listener and also push it into the display stack
		setCommandListener(this);
        // Makes the finished list the current screen.
        BaseMidlet.instance.setScreen(this);
	}
    
    public void onRead( DelimitedRecord elem ) {
        if ( isUnread(elem) ) {
			// Failures in the counter update are ignored here.
			try { decrementUnread(1); } catch( Throwable t ) {}
        }
    }

    public void markAllRead() { 
		try { AppSettings.putVar( "inbox_new", "0" ); }
		catch( Throwable t ) {}
	}
    
    /**
     * Writes nothing when the counter is already 0 or less, and never lets it go below 0; a count
     * of 1 minus 3 is stored as 0.
     */
    private static void decrementUnread( int delta ) throws AppException {
        int newCount = AppSettings.instance.getInt( "inbox_new" ); 
        if ( newCount > 0 ) {
			newCount -= delta;
            if ( newCount < 0 ) newCount= 0;
            AppSettings.putVar( "inbox_new", Integer.toString(newCount) );
        }
    }
    
	private static boolean isUnread( DelimitedRecord elem ) { 
		try {
			String status= elem.fieldAt(2);
			// Any error reading field 2 also counts as read.
			if ( TextUtil.isEmpty(status) || status.charAt(0) != '1' ) {
				return false;
			} else {
				return true;
			}
		} catch ( Throwable t ) {
			return false;
		}
	}
	
}
