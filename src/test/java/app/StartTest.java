/*
 * The start job and the main menu's own screens, through the MIDlet booted in MicroEmulator.
 */
package app;

import static app.Phone.command;
import static app.Phone.line;
import static app.Phone.rows;
import static app.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.net.AppSettings;
import app.screens.AboutCanvas;
import app.screens.FormScreen;
import app.screens.InboxScreen;
import app.screens.MainMenu;
import app.section.RecordIndex;
import store.PersistentStore;

/**
 * Tests run in name order; a must see the first start, after which the "first" setting is "false".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_firstStartShowsMenuAndFilesBothWelcomeMessages() throws Exception {
		MainMenu menu = Phone.boot();
		// The inbox row's caption carries the unread count, here 2 after the first start.
		assertEquals(Arrays.asList(line(24), line(27), line(23) + " (2)", line(25), line(19)), rows(menu));
		RecordIndex inbox = PersistentStore.openIndex("InboxIndex", 1);
		assertEquals(2, inbox.size());
		// Field 0 of each inbox record is the store key of a message; the two texts are joined so
		// that each help text can be found wherever it was filed.
		String texts = PersistentStore.getInstance().get(inbox.getRecord(0).fieldAt(0))
				+ PersistentStore.getInstance().get(inbox.getRecord(1).fieldAt(0));
		assertTrue(texts.contains(AppSettings.instance.readResource("/help/0")));
		assertTrue(texts.contains(AppSettings.instance.readResource("/help/m")));
		assertEquals("1.0.0", AppSettings.instance.getSetting("Version"));
		// The start job leaves "first" at "false", so a later boot does not repeat the first-start
		// work.
		assertEquals("false", AppSettings.instance.getSetting("first"));
	}

	@Test
	public void b_loadConfigStoresEachPairAsAVariable() throws Exception {
		Phone.boot();
		// Each pair is split at ";" and then at "=" into a name and a value.
		BaseMidlet.loadConfig("a=1;b=2");
		assertEquals("1", AppSettings.instance.getSetting("a"));
		assertEquals("2", AppSettings.instance.getSetting("b"));
	}

	@Test
	public void c_openingAnUnreadMessageLowersTheMenuCount() throws Exception {
		MainMenu menu = Phone.boot();
		Phone.open(menu, line(23) + " (2)");
		InboxScreen inbox = waitFor(InboxScreen.class);
		assertEquals(2, rows(inbox).size());
		Phone.open(inbox, rows(inbox).get(0));
		FormScreen message = waitFor(FormScreen.class);
		assertEquals(line(47), message.getTitle());
		// Opening one of the two unread messages lowers inbox_new from 2 to 1.
		assertEquals(1, AppSettings.instance.getInt("inbox_new"));
		command(message, line(5));
		waitFor(InboxScreen.class);
		command(inbox, line(3));
		waitFor(MainMenu.class);
		// The pause gives the menu time to redraw, so its inbox row shows the new count of 1.
		Thread.sleep(300);
		assertEquals(line(23) + " (1)", rows(menu).get(2));
	}

	@Test
	public void d_aboutAndHelp() throws Exception {
		MainMenu menu = Phone.boot();
		command(menu, line(17));
		Canvas about = waitFor(AboutCanvas.class);
		command(about, line(3));
		waitFor(MainMenu.class);
		command(menu, line(20));
		FormScreen help = waitFor(FormScreen.class);
		assertEquals(line(30), help.getTitle());
		assertTrue(Phone.text(help).startsWith("Welcome \n"));
		command(help, line(5));
		waitFor(MainMenu.class);
	}

	@Test
	public void e_aLinkScrolledOutOfViewLosesItsHighlight() throws Exception {
		// Fifty-five repeated words make one paragraph long enough that a single DOWN moves the
		// view past the first link.
		String text = "P#" + String.join(" ", Collections.nCopies(55, "word")) + "\n";
		FormScreen.showForm(Phone.boot(), "Form", "A#First#first#S\n" + text + "A#Second#second#S\n", line(5));
		FormScreen form = waitFor(FormScreen.class);
		Phone.key(form, Canvas.DOWN); // the window moves on past First to Second
		Vector items = (Vector) Phone.field(form, "items");
		// Item 0 is First, item 1 is the paragraph and item 2 is Second.
		assertEquals(false, Phone.field(items.elementAt(0), "selected"));
		assertEquals(true, Phone.field(items.elementAt(2), "selected"));
	}
}
