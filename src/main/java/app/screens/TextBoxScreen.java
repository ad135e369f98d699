/*
 * Builds a free-text entry screen whose title, ticker, input mode, size and starting text all come
 * from the positional fields of a DelimitedRecord passed to onItem. createScreen builds the
 * TextBox once and caches it, so anything set after that has no effect on the screen. onText and
 * validate move text between the page's data object and the box. validate needs the box to exist,
 * so createScreen or onText must run first.
 */
package app.screens;

import app.flow.FormPage;
import app.section.DelimitedRecord;
import app.task.TextUtil;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 *  The TextBox is another item-entry screen for user input.
 */
public class TextBoxScreen extends FormPage {

    /**
     * Ticker text after template expansion from record field 2; null means the box gets no ticker.
     */
    private String tickerText = null;
    /**
     * Character limit handed to the TextBox constructor; it stays 256 when field 6 is absent or
     * does not parse as an integer.
     */
    private int maxSize = 256;
    private TextBox textBox = null;
    private String title = null;
    private int inputMode = TextField.ANY;
    
    /**
     *  Create the text box, with a ticker when a ticker text is set.
     */
    public final Displayable createScreen() {
        if ( textBox == null ) {
            // The box starts empty; field 7 fills it later through onText.
            textBox = new TextBox ( title, "", maxSize, inputMode );
            // A ticker is only added when the trimmed text has at least two characters, so a
            // one-character value is ignored the same as null.
            if ( tickerText != null && tickerText.trim().length() > 1 ) {
                textBox.setTicker( new Ticker( tickerText ) );
            }
        }
        return textBox;
    }
    
    /**
     *  Put the given text into the text box.
     */
    public final void onText( String s) {
        // Ensures the box exists before setString, which would otherwise fail on a null textBox.
        createScreen();
        textBox.setString( s );
    }

    /* when a key item is processed */
    public final void onItem( DelimitedRecord item ) {

        /** 
         *  Load the bundle item fields. These fields will determine
         *  what data will have to be submitted and how the submitted
         *  data will be processed.
         */  

        for( int i=0; i<item.size(); i++ ) {
            // Field 0 is read but never used; fields are taken by position, 1 through 7.
            String value= item.fieldAt(i);
            switch( i ) {
                case 1:
                    title= value;
                    break;
                case 2:
                    // Placeholders in the ticker value are filled from the owning flow's item
                    // table before the text is kept.
                    tickerText= TextUtil.expandTemplate( value, super.getOwner().getItemTable(), true );
                    break;
                case 3:
                    data.setKey(value); break;
                case 4: 
                    // Only the first character picks the mode, for example "Numbers" gives
                    // NUMERIC; any unmatched letter falls back to ANY.
                    switch( value.charAt(0) ) {
                        case 'N': inputMode= TextField.NUMERIC; break;
                        case 'P': inputMode= TextField.PASSWORD; break;
                        case 'T': inputMode= TextField.NON_PREDICTIVE; break;
                        default: inputMode= TextField.ANY;
                    }
                        break;
                case 5:
                    switch( value.charAt(0) ) {
                        case 'E': data.setEncoded(true); break;
                        case 'S': data.setReadable(false); break;
                    }
                    break;
                case 6: 
                    try { maxSize= Integer.parseInt(value); }
                    catch( Exception e ) {}
                    break;
                // Field 7 comes last in the loop, so title, mode and size from fields 1 to 6 are
                // already set when onText builds the box here.
                case 7: data.setValue(value.trim());
                    onText(data.getValue());
                    break;
            };
        }
    }
    
    /* store the entered text; false when nothing was entered */
    public final boolean validate() {
        // An empty entry returns false and leaves the stored value as it was.
        if ( textBox.getString() != null && textBox.getString().length() > 0 ) {
            data.setValue( textBox.getString() );
            return true;
       }
       return false;
    }
}
