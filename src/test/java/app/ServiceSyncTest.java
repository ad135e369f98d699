/*
 * Getting services from the directory, updating the service list with the server (ServiceSync)
 * and the main menu's update prompt, through the MIDlet booted in MicroEmulator.
 */
package app;

import static app.Phone.command;
import static app.Phone.line;
import static app.Phone.rows;
import static app.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.flow.FlowRunner;
import app.flow.ServiceSync;
import app.net.AppSettings;
import app.screens.AboutCanvas;
import app.screens.FormScreen;
import app.screens.MainMenu;
import app.screens.ServiceListScreen;
import app.section.DelimitedRecord;
import app.ui.ItemList;
import app.ui.ListItem;
import store.PersistentStore;

/**
 * Tests run in name order and share the store, so later tests build on earlier ones. Test b
 * expects Cinema Tickets, subscribed in a, to count as neither new nor removed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceSyncTest {

	/** The stand-in catalogue's services, in the order of their ids. */
	private static final List<String> NAMES = Arrays.asList("Cinema Tickets", "Help Desk", "Daily Horoscope",
			"Street Parking", "City Taxi", "Text a Note");
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), used in c to set stamps two and
	 * four days back from now.
	 */
	private static final long DAY = 86400000L;

	@Test
	public void a_getServicesSubscribesThroughTheDirectoryLinks() throws Exception {
		MainMenu menu = Phone.boot();
		Phone.open(menu, line(19));
		// The directory form must list every name in NAMES, each followed by a newline, so each
		// name sits at the end of a line of its own.
		FormScreen dir = waitFor(FormScreen.class);
		for (String name : NAMES) {
			assertTrue(Phone.text(dir).contains(name + "\n"));
		}
		// The first press subscribes: after the alert, the definition is found in the store under
		// the id "cinema" with its N# name record.
		Phone.key(dir, Canvas.FIRE); // the first link, Cinema Tickets, is highlighted
		assertEquals(line(74), Phone.alertText());
		assertTrue(PersistentStore.getInstance().get("cinema").contains("N#Cinema Tickets"));
		waitFor(FormScreen.class);
		// The highlighted link is pressed again while Cinema Tickets is already held. The list
		// below still has that one row only, so this press adds no service.
		Phone.key(dir, Canvas.FIRE);
		assertEquals(line(73), Phone.alertText());
		waitFor(FormScreen.class);
		command(dir, line(5));
		ServiceListScreen list = services(waitFor(MainMenu.class));
		assertEquals(Arrays.asList("Cinema Tickets"), rows(list));
		// assertSame needs the very Image object that IconLoader.loadIcon returns for this name,
		// not just an equal picture.
		assertSame(IconLoader.loadIcon("serviceitem.png"), icon(list, 0));
		command(list, line(3));
	}

	@Test
	public void b_updateServicesFetchesNewAndDropsGoneOnes() throws Exception {
		MainMenu menu = Phone.boot();
		// A service that the catalogue lacks is planted both in the service index and in the
		// store, so the update has something to report as removed.
		AppSettings.instance.insertService(new DelimitedRecord("gone#Gone Service#0#"), "Gone Service");
		PersistentStore.getInstance().put("gone", "#S\nN#Gone Service\nI#gone\nU#_gone\nT#0\n#W\n");
		command(menu, line(28));
		FormScreen summary = waitFor(FormScreen.class);
		assertEquals(line(71), summary.getTitle());
		// Cinema Tickets was held already: neither new nor removed
		assertEquals("New Services \n- Help Desk \n- Daily Horoscope \n- Street Parking \n- City Taxi \n"
				+ "- Text a Note \nRemoved \n- Gone Service \n", Phone.text(summary));
		// After removal the store gives the empty string for "gone", not null, and the index no
		// longer knows its tag.
		assertEquals("", PersistentStore.getInstance().get("gone"));
		assertNull(AppSettings.instance.getServiceIndex().getByTag().get("gone"));
		// The fetched taxi definition must carry a URL with the port that Phone.server listens on,
		// so the address in it was filled in for this run.
		assertTrue(PersistentStore.getInstance().get("taxi")
				.contains("U#http://127.0.0.1:" + Phone.server.getPort() + "/svc/taxi"));
		// An update that succeeds leaves a non-empty last-update stamp.
		assertTrue(AppSettings.instance.getLastUpdate().length() > 0);
		command(summary, line(5));
		ServiceListScreen list = services(waitFor(MainMenu.class));
		// All six catalogue services are now listed, in the same order as NAMES.
		assertEquals(NAMES, rows(list));
		// The row's position is taken from NAMES, which matches the list order checked just above;
		// Street Parking must show the SMS icon rather than the plain service one.
		assertSame(IconLoader.loadIcon("smsitem.png"), icon(list, NAMES.indexOf("Street Parking")));
		command(list, line(3));
	}

	@Test
	public void c_requiredUpdatePromptsNowOrLater() throws Exception {
		MainMenu menu = Phone.boot();
		long now = System.currentTimeMillis();
		AppSettings.putVar("IOTA-Check-Update", "" + (now - 2 * DAY)); // so /x/l gets IOTA-Last-Update
		AppSettings.putVar("IOTA-Last-Update", "1"); // older than the catalogue
		// User-No is set four days back; after "later" it is checked to be at least now, so
		// choosing later moves it forward.
		AppSettings.putVar("User-No", "" + (now - 4 * DAY));
		command(menu, line(22)); // tell a friend: an SMS service verified through /x/l
		Form page = waitFor(Form.class);
		((TextField) page.get(0)).setString("+15550111");
		command(page, line(10));
		Alert prompt = alert(line(72)); // over the main menu shown again after the SMS
		assertEquals("true", AppSettings.instance.getSetting("IOTA-Require-Update"));
		command(prompt, line(46)); // later
		waitFor(MainMenu.class);
		// The pause lets any late screen change happen; the menu must still be on top, so "later"
		// brings up neither the prompt again nor an update screen.
		Thread.sleep(500);
		assertTrue(Phone.current() instanceof MainMenu);
		// The stamp is still the "1" set above, so no sync ran.
		assertEquals("1", AppSettings.instance.getLastUpdate());
		assertTrue(AppSettings.instance.getLong("User-No") >= now);

		// three days on, with reminders on again, the menu asks again
		AppSettings.putVar("User-No", "" + (now - 4 * DAY));
		AppSettings.putVar("NoMoreUpdate", "false");
		// Opening About and leaving it returns to the menu, and that return is where the prompt
		// shows again.
		command(menu, line(17));
		command(waitFor(AboutCanvas.class), line(3));
		command(alert(line(72)), line(45)); // now
		FormScreen summary = waitFor(FormScreen.class);
		assertEquals(line(71), summary.getTitle());
		// A length above 1 means the stamp is no longer the one-character "1" set earlier, so this
		// update ran and stored a new stamp.
		assertTrue(AppSettings.instance.getLastUpdate().length() > 1);
		assertEquals("false", AppSettings.instance.getSetting("IOTA-Require-Update"));
		assertEquals("false", AppSettings.instance.getSetting("NoMoreUpdate"));
		command(summary, line(5));
	}

	@Test
	public void d_rejectedUpdateShowsInfoAndResetsUpdateState() throws Exception {
		MainMenu menu = Phone.boot();
		AppSettings.putVar("IOTA-Require-Update", "true");
		AppSettings.putVar("NoMoreUpdate", "true");
		AppSettings.instance.setLastUpdate("garbled"); // no stamp the server gave
		command(menu, line(28));
		// A refused sync ends in an alert instead of the summary form; even so, both update flags
		// are reset to "false".
		assertEquals(line(70), Phone.alertText());
		assertEquals("false", AppSettings.instance.getSetting("IOTA-Require-Update"));
		assertEquals("false", AppSettings.instance.getSetting("NoMoreUpdate"));
		waitFor(MainMenu.class);
	}

	@Test
	public void e_theLastDefinitionIsStoredWithoutItsSeparatorToo() throws Exception {
		Phone.boot();
		Vector<DelimitedRecord> services = new Vector<DelimitedRecord>();
		services.addElement(new DelimitedRecord("n1#One#0#"));
		services.addElement(new DelimitedRecord("n2#Two#0#"));
		// parseNewServices is private, so it is reached by reflection on a ServiceSync built
		// around an empty FlowRunner.
		Method parse = ServiceSync.class.getDeclaredMethod("parseNewServices", String.class, Vector.class);
		parse.setAccessible(true);
		// Two definitions are passed, split by a "##" line; the second one has no "##" after it
		// and must still be stored.
		parse.invoke(new ServiceSync(new FlowRunner("")), "#S\nN#One\n##\n#S\nN#Two\n", services);
		// The second definition is stored under the second record's id "n2", without its trailing
		// newline.
		assertEquals("#S\nN#Two", PersistentStore.getInstance().get("n2"));
	}

	private static ServiceListScreen services(MainMenu menu) throws Exception {
		Phone.open(menu, line(27));
		return waitFor(ServiceListScreen.class);
	}

	private static Image icon(ItemList list, int row) throws Exception {
		// The private items vector of ItemList is read by reflection to reach the ListItem at that
		// row and its image.
		Field items = ItemList.class.getDeclaredField("items");
		items.setAccessible(true);
		return ((ListItem) ((Vector) items.get(list)).elementAt(row)).getImage();
	}

	/** Waits for an alert showing that text. */
	private static Alert alert(String text) throws InterruptedException {
		// 200 tries spaced 50 ms apart give the alert about ten seconds to appear before the test
		// fails.
		for (int i = 0; i < 200; i++) {
			Displayable d = Phone.current();
			if (d instanceof Alert && text.equals(((Alert) d).getString())) {
				return (Alert) d;
			}
			Thread.sleep(50);
		}
		fail("no alert " + text + "; " + Phone.current());
		// fail throws, so this return is never reached; it is only there so the method compiles.
		return null;
	}
}
