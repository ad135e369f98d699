/*
 * Shows text written in a small markup, one record a line: P#text plain, B#text bold, L# a rule
 * and A#label#dest#type[#C] a link (C asks before opening); any other line is shown as plain
 * text. Commands are told apart by priority as PagedScreen does: 2 saves the shown reply as a
 * favourite once setTargets gave one, and any other priority than the link's 1 goes back to the
 * parent screen.
 */
package app.screens;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.TypedSection;
import app.task.TextUtil;
import app.ui.PagedScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class FormScreen extends PagedScreen {

	private Displayable parent = null;
	/** Caption and RecordFile text saved by the favourites command. */
	private String targetLabel = null;
	private String targetData = null;

	public FormScreen( String title ) {
		super( title );
	}

	/**
	 * Adds one item per markup record, in order.
	 */
	public void buildForm( TypedSection section ) {
		for ( int i = 0; i < section.size(); i++ ) {
			DelimitedRecord r = (DelimitedRecord) section.elementAt( i );
			String type = r.fieldAt( 0 );
			// Only a one-letter first field is a markup code, so a plain line such as "Please
			// wait" is not read as P.
			switch ( type.length() == 1 ? type.charAt( 0 ) : '\0' ) {
				case 'P': { addText( r.fieldAt( 1 ) ); break; }
				case 'B': { addBoldText( r.fieldAt( 1 ) ); break; }
				case 'L': { addSpacer(); break; }
				case 'A': {
					addLink( r.fieldAt( 1 ), r.fieldAt( 2 ), r.fieldAt( 3 ).charAt( 0 ),
						"C".equals( r.fieldAt( 4 ) ) );
					break;
				}
				default: {
					// The line as parsed, its fields joined again without the record's
					// trailing "#\n".
					String line = r.toString();
					addText( line.substring( 0, line.length() - 2 ) );
				}
			}
		}
	}

	/**
	 * Remembers where select returns to and lays out the first window.
	 */
	public void loadForm( Displayable parent ) {
		this.parent = parent;
		refreshVisible();
	}

	/**
	 * Loads body into section, builds the form from it with an OK command that goes back, and
	 * lays it out. The caller sets the parent screen and shows it.
	 */
	public static FormScreen createForm( TypedSection section, String title, String body,
		String okLabel ) {
		RecordFile.loadInto( section, body );
		FormScreen form = new FormScreen( title );
		form.buildForm( section );
		form.addCommand( new Command( okLabel, Command.OK, 0 ) );
		form.setCommandListener( form );
		form.loadForm( null );
		return form;
	}

	public static void showForm( Displayable parent, String title, String body,
		String okLabel ) {
		FormScreen form = createForm( new TypedSection(), title, body, okLabel );
		form.setParentScreen( parent );
		BaseMidlet.instance.setScreen( form );
	}

	public void setParentScreen( Displayable parent ) {
		this.parent = parent;
	}

	/**
	 * Adds the command that saves data as a favourite captioned label.
	 */
	public void setTargets( String label, String data ) {
		targetLabel = label;
		targetData = data;
		addCommand( new Command( HelpText.getLine(2), Command.ITEM, 2 ) );
	}

	/**
	 * Saves the targets as a favourite under a new "T" + time key; a caption already saved
	 * gives error 97.
	 */
	public void runCommand() {
		try {
			TextUtil.addFavorite( "T" + System.currentTimeMillis(), targetData, targetLabel, null );
			BaseMidlet.instance.showInfo( HelpText.getLine(69), this );
		} catch ( AppException e ) {
			BaseMidlet.instance.showError( e, this );
		}
	}

	/**
	 * Goes back to the parent screen.
	 */
	public void select() {
		BaseMidlet.instance.setScreen( parent );
	}

} // FormScreen
