/*
 * Lists the favourites kept under "FavIndex" and opens the selected one. In each index record
 * field 0 is the store key of the saved entry and field 1 the caption. A saved entry whose name
 * header is flagged S is a bookmarked service and runs that service's page flow; any other is a
 * saved reply and is sent again without showing pages. Commands are told apart by priority: 1
 * goes back and 2 opens.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.IconLoader;
import app.flow.FavouriteOpenStep;
import app.flow.FlowRunner;
import app.flow.PageFlow;
import app.net.AppSettings;
import app.section.ChannelSection;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.RecordIndex;
import app.task.TextUtil;
import app.ui.ItemList;
import store.PersistentStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 *  This screen shows the favourites and opens one.
 */
public final class FavListScreen extends ItemList {
    private RecordIndex favourites = null;

    public FavListScreen() {
        super( HelpText.getLine(24), false );
        // List positions match index records.
        favourites = PersistentStore.openIndex( "FavIndex", 1 );
        for ( int i = 0; i < favourites.size(); i++ ) {
            DelimitedRecord fav = (DelimitedRecord) favourites.elementAt(i);
            addItem( fav.fieldAt(1), IconLoader.getServiceIcon( fav ) );
        }
        addCommand( new Command( HelpText.getLine(3), Command.BACK, 1 ) );
        addCommand( new Command( HelpText.getLine(11), Command.ITEM, 2 ) );
        setCommandListener( this );
        BaseMidlet.instance.setScreen( this );
    }

    /* handle screen command buttons */
    public void commandAction( Command c, Displayable s ) {
        switch ( c.getPriority() ) {
            case 1: { BaseMidlet.instance.redisplay(); break; } /* BACK */
            case 2: { select(); break; } /* ITEM */
        }
    }

    /* open the selected favourite */
    public void select() {
        try {
            int x = getSelectedOrMinusOne();
            if ( x >= 0 ) {
                ChannelSection entry = TextUtil.loadEntry( 
                    ((DelimitedRecord) favourites.elementAt(x)).fieldAt(0) );
                // The info header holds the service id either way.
                RecordFile service = AppSettings.instance.getService( entry.getInfoValue() );
                if ( entry.isSummary() ) {
                    // a bookmarked service: its pages are shown from the start
                    new PageFlow( service, this ).navigate();
                } else {
                    // a saved reply: its entries are sent again without pages
                    FlowRunner runner = new FlowRunner( HelpText.getLine(56) );
                    runner.setStep( new FavouriteOpenStep( this, service, entry, runner ) );
                    runner.start();
                }
            }
        } catch ( AppException e ) {
            BaseMidlet.instance.showError( e, this );
        } catch ( Throwable t ) {
            BaseMidlet.instance.showDefaultError( this );
        }
    }

} // FavListScreen
