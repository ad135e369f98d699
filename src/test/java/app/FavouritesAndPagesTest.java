/*
 * Favourites, sent items and the page types, through the MIDlet booted in MicroEmulator: taxi runs
 * cover the pages M I S G Y P D T V C, the cinema its O page (pages from /s/o), the help desk its
 * A page (dial).
 */
package app;

import static app.Phone.command;
import static app.Phone.line;
import static app.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.net.AppSettings;
import app.screens.FavListScreen;
import app.screens.FormScreen;
import app.screens.MainMenu;
import app.screens.SentListScreen;
import app.screens.ServiceListScreen;
import app.ui.ItemList;
import store.PersistentStore;

/**
 * Drives the booted MIDlet through favourites, sent items and the service page types, in name
 * order, so each test builds on what the earlier ones left: the first booking's reply feeds the
 * favourite, the saved-reply check and the resend check. Static fields carry that state between
 * tests: shown is the last screen waited for, reply is the first reply form, and booked is its
 * text. The helpers go, says and Page turn each step into three parts: a command by label, a check
 * of what the next form says, and an answer typed, picked or dated into that form's first item of
 * the right kind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesAndPagesTest {

	/**
	 * Fixed instants built by at, which clears the calendar first, so they have no seconds or
	 * milliseconds and the DateField read back in the resend test can equal AT exactly.
	 */
	private static final long AT = at(17, 9, 30), RETDAY = at(20, 12, 0), RETTIME = at(20, 18, 45);
	/**
	 * The screen next returned last; each wait for a new screen skips it, so a form still showing
	 * from the previous step is never taken for the next one.
	 */
	private static Displayable shown;
	private static FormScreen reply;
	private static String booked; // the first booking's reply without its booking number

	@BeforeClass
	public static void servicesOnThePhone() throws Exception {
		MainMenu menu = Phone.boot();
		// The variable is set before the menu command runs, so it is already in place for
		// everything the tests do after boot.
		AppSettings.putVar("STS", "true");
		command(menu, line(28));
		FormScreen done = next(FormScreen.class);
		assertEquals(line(71), done.getTitle());
		command(done, line(5));
	}

	@Test
	public void a_taxiWithReturnTripRunsThePhonesOwnPageTypes() throws Exception {
		// Each go call names the command that leaves the current page and text the next page must
		// show; the trailing notes give the page type each step covers.
		Phone.open(home(line(27), ServiceListScreen.class), "City Taxi");
		go(null, "Book a taxi"); // M
		go("Next", "Pick-up address").type("Station Road"); // I
		go(line(10), "Destination").type("Airport");
		go(line(10), "Passengers").pick("1 to 4"); // S
		// With one to four passengers the minibus question is skipped, so the When page follows
		// Passengers directly.
		go(line(10), "As soon as possible").pick("Later"); // G pax<5 skipped the minibus Y
		go(line(10), "Pick-up day and time").date(AT); // P
		go(line(10), "Book the return trip too");
		go("Yes", "Return day").date(RETDAY); // Y, D
		go(line(10), "Return time").date(RETTIME); // T
		go(line(10), "Send the booking from Station Road to Airport"); // V, C
		command(shown, "Send");
		reply = next(FormScreen.class);
		assertEquals(line(47), reply.getTitle());
		String text = text(reply);
		// Each fragment is looked for in the reply text with whitespace collapsed; the dates use
		// the same patterns as the reply, and the id comes from the JAD property.
		for (String s : Arrays.asList("From Station Road to Airport", "Pick-up: " + fmt(AT, "dd/MM/yyyy HH:mm"),
				"Car: saloon", "Return: " + fmt(RETDAY, "dd/MM/yyyy") + " " + fmt(RETTIME, "HH:mm"),
				"Booked through " + BaseMidlet.instance.getAppProperty("IOTA-APPL-ID"))) {
			assertTrue(text, text.contains(s));
		}
		// The booking number differs on every send, so it is cut out before later tests compare a
		// reply with this one.
		booked = text.replaceAll("Booking number \\d+", "");
	}

	@Test
	public void b_replyFormAddsItselfToFavourites() throws Exception {
		// The saved favourite is titled after the destination and is read back as field 1 of the
		// first record of the favourites index.
		command(reply, line(2));
		assertEquals(line(69), alert());
		assertEquals("Taxi to Airport", PersistentStore.openIndex("FavIndex", 1).getRecord(0).fieldAt(1));
	}

	@Test
	public void c_serviceListBookmarksAServiceOnce() throws Exception {
		ServiceListScreen list = home(line(27), ServiceListScreen.class);
		moveTo(list, "City Taxi");
		command(list, line(2));
		assertEquals(line(69), alert());
		// A second add of the same row must give a different alert from the first, so the service
		// is bookmarked only once; alert() lets each alert close so the next is not cut short.
		command(list, line(2));
		assertEquals(line(97), alert());
	}

	@Test
	public void d_bookmarkRunsTheServicesPagesAndConfirmBackLeavesTheFlow() throws Exception {
		FavListScreen favs = home(line(24), FavListScreen.class);
		// The list holds the bookmark from c and the saved reply from b, in that order.
		assertEquals(Arrays.asList("City Taxi", "Taxi to Airport"), rows(favs));
		Phone.open(favs, "City Taxi");
		go(null, "Book a taxi");
		// The pick-up page now offers the address sent in the first booking as a choice.
		go("Next", "Station Road").pick("Station Road"); // I offers the earlier pick-up
		go(line(10), "Destination").type("Harbour");
		go(line(10), "Passengers").pick("5 to 8");
		go(line(10), "need a minibus"); // G pax<5 does not skip
		go("No", "As soon as possible").pick("As soon as possible");
		go(line(10), "Book the return trip too"); // G when=now skipped P
		go("No", "Send the booking from Station Road to Harbour"); // G ret=no skipped D and T
		// Back on the confirm page leaves the whole flow and returns to the same favourites list
		// object, not a new one.
		command(shown, "Back");
		assertTrue(next(FavListScreen.class) == favs);
	}

	@Test
	public void e_savedReplyIsSentAgainWithoutPages() throws Exception {
		// A saved reply opens straight to the reply form, with no pages, and matches the first
		// booking apart from its number.
		Phone.open(home(line(24), FavListScreen.class), "Taxi to Airport");
		FormScreen again = next(FormScreen.class);
		assertEquals(line(47), again.getTitle());
		assertEquals(booked, text(again).replaceAll("Booking number \\d+", ""));
	}

	@Test
	public void f_resendShowsThePagesFilledWithWhatWasSent() throws Exception {
		SentListScreen sent = home(line(25), SentListScreen.class);
		assertEquals(2, rows(sent).size());
		// The command resends the highlighted entry by replaying its pages, filled with the values
		// that were sent.
		command(sent, line(12));
		go(null, "Book a taxi");
		assertEquals("Station Road", go("Next", "Pick-up address").item(TextField.class).getString());
		assertEquals("Airport", go(line(10), "Destination").item(TextField.class).getString());
		go(line(10), "Passengers");
		ChoiceGroup when = go(line(10), "As soon as possible").item(ChoiceGroup.class);
		assertEquals("Later", when.getString(when.getSelectedIndex()));
		// Equality to the millisecond relies on at having cleared the calendar.
		assertEquals(AT, go(line(10), "Pick-up day and time").item(DateField.class).getDate().getTime());
		go(line(10), "Book the return trip too");
		go("Yes", "Return day");
		go(line(10), "Return time");
		go(line(10), "Send the booking");
		command(shown, "Send");
		assertEquals(booked, text(next(FormScreen.class)).replaceAll("Booking number \\d+", ""));
	}

	@Test
	public void g_cinemaGetsItsShowingsPagesFromTheServer() throws Exception {
		Phone.open(home(line(27), ServiceListScreen.class), "Cinema Tickets");
		go(null, "Which film").pick("Dune");
		// Choice 0 of the day page is today, so the showings title below carries today's date in
		// the app's format.
		go(line(10), "Which day").item(ChoiceGroup.class).setSelectedIndex(0, true); // D: today
		go(line(10), "Showings of Dune on " + fmt(System.currentTimeMillis(), "EEE dd/MM/yyyy")).pick("18:00");
		go(line(10), "How many seats").type("2");
		go(line(10), "Book 2 seats for Dune at 18:00");
		command(shown, "Book");
		String text = text(next(FormScreen.class));
		assertTrue(text, text.contains("2 seats for Dune") && text.contains(" at 18:00"));
	}

	@Test
	public void h_helpDeskDialsThroughThePlatformAndReturnsToTheList() throws Exception {
		// Collects every message MicroEmulator reports, because the request the Call command hands
		// to the platform shows up there, not as a new screen.
		final Vector<String> said = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				said.add(text);
			}
		});
		ServiceListScreen list = home(line(27), ServiceListScreen.class);
		Phone.open(list, "Help Desk");
		go(null, "Call rings +15550100");
		command(shown, "Call"); // Headless logs the URL it is asked to handle and answers false: no exit
		// Polls 100 times at 50 ms, about five seconds, until a message arrives.
		for (int i = 0; i < 100 && said.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(said.toString(), said.toString().contains("tel:+15550100"));
		// The service list must still be current, so handing off the request neither closed the
		// app nor left another screen.
		assertTrue(Phone.current() == list);
	}

	// ---- helpers ----

	/** Back to the main menu, then opens the row of that text and waits for its screen. */
	private static <T> T home(String row, Class<T> type) throws Exception {
		// Back to the main menu first, and wait for it, so the row is looked up on the menu and
		// not on a screen still on its way out.
		BaseMidlet.instance.redisplay();
		Phone.open(Phone.waitFor(MainMenu.class), row);
		return next(type);
	}

	/**
	 * The alert's text, once its own timer has closed it: MicroEmulator's alert timer closes
	 * whatever alert is shown when it runs out, so an alert still open would cut the next one short.
	 */
	private static String alert() throws Exception {
		String text = Phone.alertText();
		// Polls up to five seconds until no alert is current.
		for (int i = 0; i < 100 && Phone.current() instanceof Alert; i++) {
			Thread.sleep(50);
		}
		return text;
	}

	private static <T> T next(Class<T> type) throws Exception {
		// Returns the first screen of that class other than the last one returned, and records it
		// as shown, so successive calls step forward one screen each.
		T t = Phone.waitForOther(type, shown);
		shown = (Displayable) t;
		return t;
	}

	/** Runs the command on the page shown (none: stays) and checks the page then shown says that. */
	private static Page go(String label, String says) throws Exception {
		// A null label is for the first page of a flow, which is already showing without a
		// command.
		if (label != null) {
			command(shown, label);
		}
		Form f = next(Form.class);
		// On failure the message shows everything the form says.
		assertTrue(says(f) + " lacks " + says, says(f).contains(says));
		return new Page(f);
	}

	private static String says(Form f) {
		// Joins the text of each string item, the label of every other item, and every choice a
		// choice group offers, each followed by a bar, so one contains check finds a title, a
		// label or an offered choice.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.size(); i++) {
			Item it = f.get(i);
			sb.append(it instanceof StringItem ? ((StringItem) it).getText() : it.getLabel()).append('|');
			for (int j = 0; it instanceof ChoiceGroup && j < ((ChoiceGroup) it).size(); j++) {
				sb.append(((ChoiceGroup) it).getString(j)).append('|');
			}
		}
		return sb.toString();
	}

	private static final class Page {
		final Form form;

		Page(Form form) {
			this.form = form;
		}

		<T extends Item> T item(Class<T> type) {
			// Returns the first item of the type, in form order.
			for (int i = 0; i < form.size(); i++) {
				if (type.isInstance(form.get(i))) {
					return type.cast(form.get(i));
				}
			}
			throw new AssertionError("no " + type.getSimpleName() + " in " + says(form));
		}

		void type(String text) {
			item(TextField.class).setString(text);
		}

		void pick(String choice) {
			ChoiceGroup c = item(ChoiceGroup.class);
			int i = 0;
			// The scan stops only on an equal string, so the choice must be one the group offers.
			while (!c.getString(i).equals(choice)) {
				i++;
			}
			// The true flag selects the choice; the flows then read the selection.
			c.setSelectedIndex(i, true);
		}

		void date(long millis) {
			item(DateField.class).setDate(new Date(millis));
		}
	}

	private static void moveTo(ItemList list, String text) throws Exception {
		assertTrue(rows(list).contains(text));
		// Presses down until the highlighted row reads the text; the contains check first makes
		// sure such a row exists.
		while (!list.getItemText(list.getSelectedOrMinusOne()).equals(text)) {
			Phone.key(list, Canvas.DOWN);
		}
	}

	private static String text(FormScreen form) throws Exception {
		// Collapses runs of whitespace, including the line breaks Phone.text writes between items,
		// into single spaces, so replies compare as plain sentences.
		return Phone.text(form).replaceAll("\\s+", " ");
	}

	private static long at(int day, int hour, int minute) {
		// Clearing zeroes the fields that are not set, seconds and milliseconds included, before
		// the day and time are set in the default time zone.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2030, Calendar.MAY, day, hour, minute);
		return c.getTimeInMillis();
	}

	private static String fmt(long millis, String pattern) {
		// Formats in the default time zone, as the calendar in at does.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
