/*
 * The SMS jobs: Tell a friend, an SMS service from the catalogue, an A page's SMS link, and
 * the verification post to /x/l that may stop a send.
 */
package app;

import static app.Phone.command;
import static app.Phone.line;
import static app.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.net.AppSettings;
import app.screens.FormScreen;
import app.screens.MainMenu;
import app.screens.SentListScreen;
import app.screens.ServiceListScreen;
import store.PersistentStore;

/**
 * Tests run in name order. In b, the second parking send is refused as "Already sent" because of
 * the first send that b itself makes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

	/**
	 * The invite has to appear word for word in the sent SMS and as the logged _body.
	 */
	private static final String INVITE = "Hi, I use the Mobile services app on my phone for tickets, taxis and more"
			+ " - get it too";

	@Test
	public void a_tellAFriendVerifiesSendsAndFilesItInSent() throws Exception {
		MainMenu menu = Phone.boot();
		// With STS "true" the invite is filed in Sent; b sets it to "false" and checks that
		// nothing is filed.
		AppSettings.putVar("STS", "true");
		// Phone.sms() gives every message sent so far, so each check compares it against the
		// earlier text plus the expected new line.
		String before = Phone.sms();
		command(menu, line(22));
		enter(waitFor(Form.class), "+15550100");
		assertSent(before, "SMS to +15550100: " + INVITE);
		// The server log's last entry records the service id, the number and the text verified for
		// this send.
		Map<String, String> logged = lastLogged();
		assertEquals("iotadev_IOTAsendfriend_0001", logged.get("service"));
		assertEquals("+15550100", logged.get("_no"));
		assertEquals(INVITE, logged.get("_body"));
		Phone.open(waitFor(MainMenu.class), line(25));
		SentListScreen sent = waitFor(SentListScreen.class);
		assertTrue(Phone.rows(sent).get(0).startsWith("Invite to +15550100  "));
		command(sent, line(3));
		waitFor(MainMenu.class);
	}

	@Test
	public void b_catalogueSmsServiceSendsOnceAndTheServersAnswerStopsARepeat() throws Exception {
		AppSettings.putVar("STS", "false");
		int sent = PersistentStore.openIndex("SentIndex", 1).size();
		ServiceListScreen services = services();
		String before = Phone.sms();
		parking(services);
		assertSent(before, "SMS to +15550123: PARK B AB123");
		// With STS "false" the Sent index keeps its earlier size.
		assertEquals(sent, PersistentStore.openIndex("SentIndex", 1).size());
		before = Phone.sms();
		// The same zone and plate again: this time the verification answers "Already sent", a
		// reply form shows, and no SMS goes out.
		parking(waitFor(ServiceListScreen.class));
		FormScreen form = waitFor(FormScreen.class);
		assertEquals(line(38), form.getTitle());
		assertTrue(Phone.text(form).contains("Already sent"));
		assertEquals(before, Phone.sms());
		command(form, line(5));
		command(waitFor(ServiceListScreen.class), line(3));
		waitFor(MainMenu.class);
	}

	@Test
	public void c_numberRefusedByTheServerShowsItsErrorAndSendsNothing() throws Exception {
		MainMenu menu = Phone.boot();
		String before = Phone.sms();
		command(menu, line(22));
		// The space in "555 0100" makes the server refuse the number; the alert shows the refusal
		// text, and the log records reply 412.
		enter(waitFor(Form.class), "555 0100");
		Alert alert = waitFor(Alert.class);
		assertEquals(line(38), alert.getTitle());
		assertEquals(line(107), alert.getString());
		assertEquals("412", lastLogged().get("reply"));
		assertEquals(before, Phone.sms());
	}

	@Test
	public void d_noteLinkSendsItsSmsAndAFailedSendShowsLine108() throws Exception {
		ServiceListScreen services = services();
		String before = Phone.sms();
		note(services, "+15550199", "Meet at 8");
		assertSent(before, "SMS to +15550199: Meet at 8");
		waitFor(ServiceListScreen.class);
		// "555-0199" makes the send fail: an alert shows, and the SMS text still holds only the
		// first note.
		note(services, "555-0199", "Meet at 8");
		Alert failed = waitFor(Alert.class);
		assertEquals(line(38), failed.getTitle());
		assertEquals(line(108), failed.getString());
		assertEquals(before + "SMS to +15550199: Meet at 8\n", Phone.sms());
	}

	/** Text a Note: the A page's link sends the note to the number, through LinkOpenStep. */
	private static void note(ServiceListScreen services, String to, String text) throws Exception {
		Phone.open(services, "Text a Note");
		Form number = waitFor(Form.class);
		enter(number, to);
		enter(Phone.waitForOther(Form.class, number), text);
	}

	/** The Services list, after getting the catalogue onto the phone with Update services. */
	private static ServiceListScreen services() throws Exception {
		MainMenu menu = Phone.boot();
		// Update only runs when the index is empty, so these helpers work both after other test
		// classes and on their own.
		if (AppSettings.instance.getServiceIndex().size() == 0) {
			command(menu, line(28));
			FormScreen done = waitFor(FormScreen.class);
			assertEquals(line(71), done.getTitle());
			command(done, line(5));
			waitFor(MainMenu.class);
		}
		Phone.open(menu, line(27));
		return waitFor(ServiceListScreen.class);
	}

	/** Street Parking, zone B, plate AB123. */
	private static void parking(ServiceListScreen services) throws Exception {
		Phone.open(services, "Street Parking");
		Form zone = waitFor(Form.class);
		((ChoiceGroup) zone.get(0)).setSelectedIndex(1, true);
		command(zone, line(10));
		enter(Phone.waitForOther(Form.class, zone), "AB123");
	}

	private static void enter(Form page, String text) throws Exception {
		((TextField) page.get(0)).setString(text);
		command(page, line(10));
	}

	/** The "sent" alert shows, and the SMS stand-in got exactly one more message: that one. */
	private static void assertSent(String before, String sms) throws Exception {
		Alert alert = waitFor(Alert.class);
		assertEquals(line(48), alert.getTitle());
		assertEquals(line(49), alert.getString());
		assertEquals(before + sms + "\n", Phone.sms());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> lastLogged() throws Exception {
		// The server's private log list is read by reflection to check what it recorded for the
		// last request.
		java.lang.reflect.Field f = Phone.server.getClass().getDeclaredField("log");
		f.setAccessible(true);
		List<Map<String, String>> log = (List<Map<String, String>>) f.get(Phone.server);
		// Takes the newest entry; an empty log throws here instead of giving a result.
		return log.get(log.size() - 1);
	}
}
