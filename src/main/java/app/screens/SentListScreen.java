/*
 * Lists the sent requests kept under "SentIndex" and sends the selected one again. In each index
 * record field 0 is the store key of what was sent and field 1 the caption. Resending runs on a
 * TaskRunner thread, which calls resendItem: the service's pages come back prefilled with the
 * sent values. Commands are told apart by priority: 1 goes back and 2 resends.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.IconLoader;
import app.flow.MappedSync;
import app.net.AppSettings;
import app.section.ChannelSection;
import app.section.DelimitedRecord;
import app.section.RecordIndex;
import app.task.TaskRunner;
import app.task.TextUtil;
import app.ui.ItemList;
import store.PersistentStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 *  This screen shows the sent requests and resends one.
 */
public final class SentListScreen extends ItemList {
    private RecordIndex sent = null;

    public SentListScreen() {
        super( HelpText.getLine(25), false );
        // List positions match index records.
        sent = PersistentStore.openIndex( "SentIndex", 1 );
        for ( int i = 0; i < sent.size(); i++ ) {
            DelimitedRecord item = (DelimitedRecord) sent.elementAt(i);
            addItem( item.fieldAt(1), IconLoader.getServiceIcon( item ) );
        }
        addCommand( new Command( HelpText.getLine(3), Command.BACK, 1 ) );
        addCommand( new Command( HelpText.getLine(12), Command.ITEM, 2 ) );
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

    /* resend on a thread of its own; TaskRunner reports the failures */
    public void select() {
        new TaskRunner( this, 2, this ).start();
    }

    /**
     *  Shows the sent service's pages prefilled with what was sent.
     */
    public void resendItem() throws AppException {
        int x = getSelectedOrMinusOne();
        if ( x >= 0 ) {
            ChannelSection entry = TextUtil.loadEntry( 
                ((DelimitedRecord) sent.elementAt(x)).fieldAt(0) );
            new MappedSync( AppSettings.instance.getService( entry.getInfoValue() ),
                this, entry ).navigate();
        }
    }

} // SentListScreen
