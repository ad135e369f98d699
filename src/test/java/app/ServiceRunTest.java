/*
 * Running a service: Services -> Open or Details -> Run, the pages in turn,
 * the posts to the service and to /x/l, and what each reply does, through the MIDlet booted in
 * MicroEmulator against the home server stand-in. The services come from one Update services.
 */
package app;

import static app.Phone.command;
import static app.Phone.line;
import static app.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.net.AppSettings;
import app.screens.FormScreen;
import app.screens.MainMenu;
import app.screens.ProgressCanvas;
import app.screens.ServiceListScreen;
import app.screens.ServiceScreen;
import app.section.DelimitedRecord;
import app.ui.ItemList;
import store.PersistentStore;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceRunTest {

	@BeforeClass
	public static void subscribe() throws Exception {
		command(Phone.boot(), line(28));
		command(waitFor(FormScreen.class), line(5));
	}

	@Before
	public void toMenu() throws Exception {
		// Each test starts from a shown main menu, whatever screen the previous one ended on.
		BaseMidlet.instance.redisplay();
		waitFor(MainMenu.class);
	}

	@Test
	public void a_openRunsThePagesPostsAndFilesTheReply() throws Exception {
		AppSettings.putVar("STI", "true");
		AppSettings.putVar("STS", "true");
		// Taken before the run: a reply seen as a form is filed read, so the inbox row must show
		// the same count afterwards.
		int unread = AppSettings.instance.getInt("inbox_new");
		ItemList list = bookTaxi(services(), "Main Street 1", "Station", false);
		FormScreen reply = waitFor(FormScreen.class);
		assertEquals(line(47), reply.getTitle());
		String text = Phone.text(reply);
		assertTrue(text, text.contains("From Main Street 1 to Station") && text.contains("Booked through"));
		// Replaces the whole text with the digits after the booking label; (?s) lets .* cross line
		// breaks.
		String txn = text.replaceAll("(?s).*Booking number (\\d+).*", "$1");
		// The latest verification post must name the service and carry the same transaction
		// number.
		Map<String, String> logged = lastLog();
		assertEquals("taxi", logged.get("service"));
		assertEquals(txn, logged.get("txn"));
		// filed by the flow's thread once the reply is shown, inbox first, then sent
		Phone.await(() -> PersistentStore.getInstance().get("SentIndex").startsWith("T" + txn + "#"));
		DelimitedRecord inbox = PersistentStore.openIndex("InboxIndex", 1).getRecord(0);
		assertEquals("X" + txn, inbox.fieldAt(0));
		assertTrue(inbox.fieldAt(1).startsWith("Taxi to Station  "));
		assertEquals("0", inbox.fieldAt(2)); // seen as the reply form: filed read
		assertTrue(PersistentStore.getInstance().get("X" + txn).contains("B#Taxi booked"));
		DelimitedRecord sent = PersistentStore.openIndex("SentIndex", 1).getRecord(0);
		assertEquals("T" + txn, sent.fieldAt(0));
		assertTrue(sent.fieldAt(1).startsWith("Taxi to Station  "));
		command(reply, line(5));
		assertSame(list, waitFor(ServiceListScreen.class));
		command(list, line(3));
		MainMenu menu = waitFor(MainMenu.class);
		// A short pause before the inbox row, index 2, is read, so the count shown there has been
		// set.
		Thread.sleep(300);
		assertEquals(line(23) + " (" + unread + ")", Phone.rows(menu).get(2));
	}

	@Test
	public void b_detailsThenRunOfAPaidServiceShowsThePaymentErrorForm() throws Exception {
		// Taken before the run: a payment failure must not file an inbox message.
		int inbox = PersistentStore.openIndex("InboxIndex", 1).size();
		ItemList list = services();
		highlight(list, "Daily Horoscope");
		// highlight only moves the selection; the details command then acts on that row.
		command(list, line(14));
		ServiceScreen details = waitFor(ServiceScreen.class);
		assertEquals("Daily Horoscope", details.getTitle());
		assertTrue(Phone.text(details).contains("Your stars for any day, 0.50 EUR a reading"));
		command(details, line(13));
		// Picks choice 2 on the first page and moves on, then runs the same command on the page
		// that follows.
		command(next(waitFor(Form.class), 2, line(10)), line(10));
		FormScreen error = Phone.waitForOther(FormScreen.class, details);
		assertEquals(line(38), error.getTitle());
		// A single one-line text block: the status line plus the space and newline Phone.text
		// adds.
		assertEquals(line(105) + " \n", Phone.text(error));
		assertEquals("402", lastLog().get("reply"));
		assertEquals(inbox, PersistentStore.openIndex("InboxIndex", 1).size());
		command(error, line(5));
		// Closing the error form returns to the same details screen object.
		assertSame(details, waitFor(ServiceScreen.class));
	}

	@Test
	public void c_refusedAndFailedBookingsShowTheReplyOrAnErrorAndTheServerMessage() throws Exception {
		int unread = AppSettings.instance.getInt("inbox_new");
		ItemList list = bookTaxi(services(), "Market", "market", false); // same address: 202
		FormScreen reply = waitFor(FormScreen.class);
		assertEquals(line(47), reply.getTitle());
		// A refused booking still shows a reply form, but it is filed unread, with flag 1, so the
		// unread count goes up by one.
		assertTrue(Phone.text(reply).startsWith("Same address \n"));
		assertEquals(unread + 1, AppSettings.instance.getInt("inbox_new"));
		DelimitedRecord message = PersistentStore.openIndex("InboxIndex", 1).getRecord(0);
		assertTrue(message.fieldAt(1).startsWith("City Taxi failed  "));
		assertEquals("1", message.fieldAt(2));
		command(reply, line(5));
		waitFor(ServiceListScreen.class);
		// With eight passengers the failure shows as an alert instead of a form, still files an
		// unread message holding the status, and leaves the list shown again.
		bookTaxi(list, "Market", "Station", true); // 8 passengers now: 503
		assertEquals(line(103), Phone.alertText());
		assertEquals(unread + 2, AppSettings.instance.getInt("inbox_new"));
		assertTrue(PersistentStore.getInstance().get(PersistentStore.openIndex("InboxIndex", 1).getRecord(0)
				.fieldAt(0)).contains("answered status 503"));
		assertSame(list, waitFor(ServiceListScreen.class));
	}

	@Test
	public void d_cancelWhileTheRequestRunsReturnsQuietly() throws Exception {
		// The number of verification posts before the run; a cancelled request must add none.
		int logged = log().size();
		ItemList list = services();
		final Semaphore arrived = new Semaphore(0);
		final CountDownLatch release = new CountDownLatch(1);
		// Reaches the private HttpServer in the home server and puts a handler in front of the
		// horoscope path; each request there signals arrival and waits for release before the
		// usual handler answers it.
		HttpServer http = (HttpServer) field(Phone.server, "server");
		// The horoscope's request is held at the stand-in until the user has cancelled.
		http.createContext("/svc/horoscope", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				arrived.release();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// answer now
				}
				Phone.server.handle(ex);
			}
		});
		try {
			highlight(list, "Daily Horoscope");
			command(list, line(11));
			command(next(waitFor(Form.class), 0, line(10)), line(10));
			ProgressCanvas progress = waitFor(ProgressCanvas.class);
			// Waiting here makes the cancel hit a request already in flight, not one still unsent.
			assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
			command(progress, line(4));
			// Released after the cancel, so the reply arrives for a progress screen that has
			// stopped.
			release.countDown();
			assertSame(list, waitFor(ServiceListScreen.class));
			// Polls the canvas's private stopped flag, then waits a little longer, so any late
			// error screen or post would have shown by the checks.
			for (int i = 0; i < 200 && !(Boolean) field(progress, "stopped"); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(300);
			assertSame("no error after a cancel", list, Phone.current());
			assertEquals("no /x/l after a cancelled request", logged, log().size());
		} finally {
			// Runs even when a check fails, so the handler never holds requests from later tests.
			release.countDown();
			http.removeContext("/svc/horoscope");
		}
	}

	/** Main menu -> Services. */
	private static ItemList services() throws Exception {
		Phone.open(waitFor(MainMenu.class), line(27));
		return waitFor(ServiceListScreen.class);
	}

	/**
	 * Open City Taxi and its pages: from, to (Back there returns to from), passengers
	 * 1-4 or 8 (with the minibus), at once, no return trip; then Send.
	 */
	private static ItemList bookTaxi(ItemList list, String from, String to, boolean eight) throws Exception {
		Phone.open(list, "City Taxi");
		// The first page is shown as the flow opens, so no answer is given; Next moves on.
		Form fromPage = next(waitFor(Form.class), null, "Next");
		Form toPage = next(fromPage, from, line(10));
		// Back from the destination page must return the same pick-up page object.
		assertSame(fromPage, next(toPage, null, line(3)));
		// Forward again from that page, then the destination is typed.
		Form page = next(next(fromPage, null, line(10)), to, line(10));
		// Passengers: choice 1 for eight, else 0; eight brings the minibus question, answered Yes.
		page = next(page, eight ? 1 : 0, line(10));
		if (eight) {
			page = next(page, null, "Yes");
		}
		// Choice 0 on the timing page, then No to the return trip leads to the confirm page.
		page = next(next(page, 0, line(10)), null, "No");
		assertEquals("Send the booking from " + from + " to " + to, ((StringItem) page.get(0)).getText());
		command(page, "Send");
		return list;
	}

	/** Puts text or a choice index into the page's first item, runs the command, returns the next page. */
	private static Form next(Form page, Object answer, String label) throws Exception {
		// A String is typed into a TextField, an Integer selects that choice index, and null
		// leaves the page as it is; the page's first item must be of the matching kind.
		if (answer instanceof String) {
			((TextField) page.get(0)).setString((String) answer);
		} else if (answer != null) {
			((ChoiceGroup) page.get(0)).setSelectedIndex((Integer) answer, true);
		}
		command(page, label);
		// Waits for a Form other than this page, so a page that is still showing is not returned.
		return Phone.waitForOther(Form.class, page);
	}

	private static void highlight(ItemList list, String row) throws Exception {
		// Moves the selection with up and down keys but does not fire.
		int target = Phone.rows(list).indexOf(row);
		assertTrue(row, target >= 0);
		while (list.getSelectedOrMinusOne() < target) {
			Phone.key(list, Canvas.DOWN);
		}
		while (list.getSelectedOrMinusOne() > target) {
			Phone.key(list, Canvas.UP);
		}
	}

	/** What the stand-in logged at /x/l: the app's verification posts. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> log() throws Exception {
		return (List<Map<String, String>>) field(Phone.server, "log");
	}

	private static Map<String, String> lastLog() throws Exception {
		// The latest logged post; with an empty log, get(-1) throws.
		return log().get(log().size() - 1);
	}

	private static Object field(Object target, String name) throws Exception {
		// Looks only in the object's own class, unlike Phone.field, which also searches
		// superclasses.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
