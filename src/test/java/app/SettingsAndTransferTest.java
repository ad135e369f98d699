/*
 * Settings, feedback, report, and the inbox and service list upload/download, through
 * the MIDlet booted in MicroEmulator against the home server stand-in.
 */
package app;

import static app.Phone.command;
import static app.Phone.line;
import static app.Phone.rows;
import static app.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.net.AppSettings;
import app.screens.FormScreen;
import app.screens.InboxScreen;
import app.screens.MainMenu;
import app.screens.ServiceListScreen;
import app.section.DelimitedRecord;
import app.section.RecordIndex;
import store.PersistentStore;

/**
 * Tests run in name order and share one store and one app instance, so each test starts from
 * whatever the previous test left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsAndTransferTest {

	/**
	 * The same store that the app reads and writes, so the tests can inspect and wipe its records
	 * directly.
	 */
	private static final PersistentStore STORE = PersistentStore.getInstance();

	/** A test that failed half-way leaves its screen up; the next starts from the main menu. */
	@Before
	public void fromMainMenu() {
		// Before the first boot BaseMidlet.instance is null and there is nothing to redisplay.
		if (BaseMidlet.instance != null && !(Phone.current() instanceof MainMenu)) {
			BaseMidlet.instance.redisplay();
		}
	}

	@Test
	public void a_inboxDownloadFailsBeforeUploadThenBringsUploadedMessagesBack() throws Exception {
		MainMenu menu = Phone.boot();
		InboxScreen inbox = openInbox(menu);
		// A download before anything was uploaded shows a different alert from the successful
		// download expected later.
		command(inbox, line(6));
		assertEquals(line(83), Phone.alertText());
		waitFor(InboxScreen.class);
		List<String> captions = rows(inbox);
		List<String> bodies = new ArrayList<String>();
		// Each InboxIndex record holds, in field 0, the store key of one message body.
		RecordIndex index = PersistentStore.openIndex("InboxIndex", 1);
		for (int i = 0; i < index.size(); i++) {
			// The bodies are kept trimmed and are later compared with the raw store values, so the
			// download must restore them without surrounding whitespace.
			bodies.add(STORE.get(key(index, i)).trim());
		}
		// Exactly two messages must be in the inbox at this point.
		assertEquals(2, bodies.size());
		// Upload the inbox; the success text is the same one that the later download expects.
		command(inbox, line(7));
		assertEquals(line(86), Phone.alertText());
		waitFor(InboxScreen.class);
		// The bodies are removed first and then the index itself, so the inbox can come back only
		// from the server.
		for (int i = 0; i < index.size(); i++) {
			STORE.remove(key(index, i));
		}
		STORE.remove("InboxIndex");
		command(inbox, line(3));
		// The inbox is reopened from the menu, so its list is rebuilt from the emptied store.
		inbox = openInbox(waitFor(MainMenu.class));
		assertEquals(0, rows(inbox).size());
		command(inbox, line(6));
		assertEquals(line(86), Phone.alertText());
		inbox = openInbox(waitFor(MainMenu.class));
		// After the download the captions come back in the same order, and each body matches the
		// one saved at the same index position.
		assertEquals(captions, rows(inbox));
		index = PersistentStore.openIndex("InboxIndex", 1);
		for (int i = 0; i < index.size(); i++) {
			assertEquals(bodies.get(i), STORE.get(key(index, i)));
		}
		command(inbox, line(3));
		waitFor(MainMenu.class);
	}

	@Test
	public void b_servicesDownloadBringsBackTheIndexTheServerLastSaw() throws Exception {
		MainMenu menu = Phone.boot();
		Phone.open(menu, line(19));
		FormScreen directory = waitFor(FormScreen.class);
		// Only Cinema Tickets is subscribed before the update, and at the end the download is
		// expected to bring back just that service, not all six.
		Phone.key(directory, Canvas.FIRE); // the first link: Cinema Tickets
		assertEquals(line(74), Phone.alertText());
		waitFor(FormScreen.class);
		command(directory, line(5));
		command(waitFor(MainMenu.class), line(28));
		// The directory form is also a FormScreen, so this waits for a different one than that
		// form.
		FormScreen summary = Phone.waitForOther(FormScreen.class, directory);
		assertEquals(line(71), summary.getTitle());
		command(summary, line(5));
		waitFor(MainMenu.class);
		// The update leaves all six catalogue services in the index.
		assertEquals(6, AppSettings.instance.getServiceIndex().size());
		RecordIndex services = AppSettings.instance.getServiceIndex();
		for (int i = 0; i < services.size(); i++) {
			// Each service record, the index key and the in-memory index are all cleared, so the
			// list below opens empty.
			STORE.remove(key(services, i));
		}
		STORE.remove("ServiceIndex");
		AppSettings.instance.clearServiceIndex();
		Phone.open(menu, line(27));
		ServiceListScreen list = waitFor(ServiceListScreen.class);
		assertEquals(0, rows(list).size());
		// Download the service list; the alert is the same success text as for the inbox.
		command(list, line(6));
		assertEquals(line(86), Phone.alertText());
		Phone.open(waitFor(MainMenu.class), line(27));
		list = waitFor(ServiceListScreen.class);
		assertEquals(Arrays.asList("Cinema Tickets"), rows(list));
		// The file is read relative to the working directory. The stored definition must equal
		// this file, trimmed, with $MSE replaced by the MSE setting.
		String catalogue = new String(Files.readAllBytes(new File("stubs/catalogue/cinema").toPath()), "UTF-8");
		assertEquals(catalogue.replace("$MSE", AppSettings.instance.getSetting("MSE")).trim(), STORE.get("cinema"));
		command(list, line(3));
		waitFor(MainMenu.class);
	}

	@Test
	public void c_settingsDecideWhetherAServiceReplyIsFiledInInboxAndSent() throws Exception {
		// Choice 1 on all three pages turns both storing settings off and sets PromptForUpdate to
		// "0"; choice 0 in the second run turns them back on.
		settings(1);
		assertEquals("false", AppSettings.instance.getSetting("STI"));
		assertEquals("false", AppSettings.instance.getSetting("STS"));
		assertEquals("0", AppSettings.instance.getSetting("PromptForUpdate"));
		// The counts are taken before booking, so each later booking can be checked against them.
		int inbox = count("InboxIndex"), sent = count("SentIndex");
		bookCinema();
		// With both storing settings "false", the reply is filed neither in the inbox nor in Sent.
		assertEquals(inbox, count("InboxIndex"));
		assertEquals(sent, count("SentIndex"));
		settings(0);
		assertEquals("true", AppSettings.instance.getSetting("STI"));
		assertEquals("true", AppSettings.instance.getSetting("STS"));
		assertEquals("1", AppSettings.instance.getSetting("PromptForUpdate"));
		bookCinema();
		Phone.await(() -> count("SentIndex") > sent); // filed by the flow's thread after the reply
		// By the time Sent has grown, the inbox must already hold the new reply.
		assertEquals(inbox + 1, count("InboxIndex"));
		assertEquals(sent + 1, count("SentIndex"));
		// a choice left by going back out of the pages is not kept
		command(Phone.boot(), line(18));
		Form first = waitFor(Form.class);
		((ChoiceGroup) first.get(0)).setSelectedIndex(1, true);
		command(first, line(10));
		command(Phone.waitForOther(Form.class, first), line(3));
		command(first, line(3));
		assertEquals("true", AppSettings.instance.getSetting("STI"));
	}

	@Test
	public void d_feedbackReplyShowsWhatWasTyped() throws Exception {
		command(Phone.boot(), line(21));
		String reply = submitText(waitFor(Form.class), "Lovely");
		// The reply text is passed as the message, so a failing check shows what the server
		// answered.
		assertTrue(reply, reply.contains("You wrote: Lovely"));
	}

	@Test
	public void e_reportReplyNamesTheServiceAndShowsWhatWasTyped() throws Exception {
		Phone.open(Phone.boot(), line(27));
		ServiceListScreen list = waitFor(ServiceListScreen.class);
		// When the list opens, its selected row is Cinema Tickets, and the report is made about
		// that service.
		assertEquals("Cinema Tickets", rows(list).get(list.getSelectedOrMinusOne()));
		command(list, line(16));
		Form intro = waitFor(Form.class);
		// The intro page takes no input; going on leads to the text page.
		command(intro, line(10));
		String reply = submitText(Phone.waitForOther(Form.class, intro), "Broken");
		assertTrue(reply, reply.contains("About Cinema Tickets (cinema), a catalogue service"));
		assertTrue(reply, reply.contains("You wrote: Broken"));
	}

	/** Types text into the page's field, goes on, and returns the reply form's text. */
	private static String submitText(Form page, String text) throws Exception {
		((TextField) page.get(0)).setString(text);
		command(page, line(10));
		FormScreen reply = waitFor(FormScreen.class);
		assertEquals(line(47), reply.getTitle());
		// Runs of whitespace become single spaces, so checks with contains do not depend on where
		// lines break.
		String shown = Phone.text(reply).replaceAll("\\s+", " ");
		command(reply, line(5));
		return shown;
	}

	/** Runs the settings pages, picking the choice at that position on each. */
	private static void settings(int choice) throws Exception {
		command(Phone.boot(), line(18));
		Displayable previous = null;
		// Each of the three pages has to be a different Form from the one before, so the form just
		// left cannot be taken for the next page.
		for (int i = 0; i < 3; i++) {
			Form page = Phone.waitForOther(Form.class, previous);
			((ChoiceGroup) page.get(0)).setSelectedIndex(choice, true);
			command(page, line(10));
			previous = page;
		}
		waitFor(MainMenu.class);
	}

	/** Books two seats for the first film today, at the first showing; waits for the reply. */
	private static void bookCinema() throws Exception {
		Phone.open(Phone.boot(), line(27));
		ServiceListScreen list = waitFor(ServiceListScreen.class);
		Phone.open(list, "Cinema Tickets");
		Form page = waitFor(Form.class);
		for (int i = 0; i < 3; i++) { // film, day, showing
			command(page, line(10));
			page = Phone.waitForOther(Form.class, page);
		}
		((TextField) page.get(0)).setString("2");
		command(page, line(10));
		// The last page is confirmed with its own "Book" command instead of the usual go-on
		// command.
		command(Phone.waitForOther(Form.class, page), "Book");
		FormScreen reply = waitFor(FormScreen.class);
		// Only a successful booking reply begins with "Tickets booked".
		assertTrue(Phone.text(reply).startsWith("Tickets booked"));
		command(reply, line(5));
		command(waitFor(ServiceListScreen.class), line(3));
		waitFor(MainMenu.class);
	}

	private static InboxScreen openInbox(MainMenu menu) throws Exception {
		// The inbox is found by its place as the third menu row, because its caption changes with
		// the unread count.
		Phone.open(menu, rows(menu).get(2));
		return waitFor(InboxScreen.class);
	}

	private static String key(RecordIndex index, int i) {
		// Field 0 of an index record is the store key of the item it lists.
		return ((DelimitedRecord) index.elementAt(i)).fieldAt(0);
	}

	private static int count(String index) {
		// The index is opened again on each call, so the count reflects the store at that moment.
		return PersistentStore.openIndex(index, 1).size();
	}
}
