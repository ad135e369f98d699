/*
 * Shows a form with a title and a template-expanded body and turns the user's command choice into
 * a "yes" or "no" page value before asking the owning flow to submit the page. onItem fills the
 * title, body, key, label and caption from record fields, and createScreen builds the form once
 * from whatever has been loaded by then. The page can always go back and always validates.
 */
package app.screens;

import app.flow.FormPage;
import app.section.DelimitedRecord;
import app.task.TextUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 *  Message form is a message with Yes/No commands.
 */

public class _Y extends FormPage implements CommandListener {

	protected String body = null;
	protected Form form = null;
	protected String formTitle = null;

	/* this page is not selectable */
	public final boolean isSelectable() {
		return false;
	}

	public void commandAction( Command c, Displayable s ) { 
		// Any command with priority 2 answers "no"; every other priority answers "yes". The page
		// is then submitted at once, so the value is already set when the owner acts on it.
		data.setValue( c.getPriority() == 2 ? "no" : "yes" );
		super.getOwner().submitPage();
	}

	public final Displayable createScreen() {
		if ( form == null ) {
			// The form is built only once; changes to title or body after the first call do not
			// reach the screen.
			form = new Form( formTitle );
			form.append( body );
			form.setCommandListener(this);
		}
		return form;
	}

	public final boolean canGoBack() {
		return true;
	}
	
	/* store the given text as the page value */
	public final void onText( String s) {
		data.setValue(s);
	}

	/* when a key item is processed */
	public final void onItem( DelimitedRecord item ) {

		for( int i=0; i<item.size(); i++ ) {
			String value= item.fieldAt(i);
			switch( i ) {
				case 1: 
					formTitle= value; break;
				case 2: 
					// Placeholders in the body are filled from the owning flow's item table.
					body= TextUtil.expandTemplate( value, super.getOwner().getItemTable(), true );
					break;
				case 3:
					data.setKey(value); break;
				case 4:
                    // Fields 4 and 5 go into the inherited label and caption fields.
                    label= value;
                    break;
				case 5:
                    caption= value;
                    break;
			};
		}
	}

	/* return the form-with-validation flag */
	public final boolean validate() { return true; }

}
