/*
 * Test helper: boots the real MIDlet in MicroEmulator (one boot per JVM; Surefire forks a JVM for
 * each test class) against the home server stand-in started here, and works its screens the way a
 * user does: commands by label, keys by game action.
 */
package app;

import static org.junit.Assert.fail;

import homeserver.HomeServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import app.screens.MainMenu;
import app.ui.ItemList;
import app.ui.LinkItem;
import app.ui.PagedScreen;
import app.ui.TextBlock;

public final class Phone {

	public static HomeServer server;
	public static File smsFile;

	/** Starts the stand-in server and the MIDlet once; returns the main menu. */
	public static synchronized MainMenu boot() throws Exception {
		if (server == null) {
			server = new HomeServer(0, "stubs/catalogue");
			server.start();
			String jad = new String(Files.readAllBytes(new File("src/main/jad/MYiOTA.jad").toPath()),
					StandardCharsets.UTF_8).replaceAll("MSE: .*", "MSE: 127.0.0.1:" + server.getPort());
			File jadFile = File.createTempFile("phone", ".jad");
			Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
			smsFile = File.createTempFile("sms", ".txt");
			System.setProperty("sms.file", smsFile.getPath());
			Headless.main(new String[] { "--propertiesjad", jadFile.getPath(), "--appclassloader", "system",
					"MYiOTA" });
		}
		return waitFor(MainMenu.class);
	}

	public static Displayable current() {
		return BaseMidlet.instance == null ? null : Display.getDisplay(BaseMidlet.instance).getCurrent();
	}

	/**
	 * Waits up to ten seconds for a screen of the given class to be current, then for the event
	 * thread's showNotify of it: the emulator's record stores are not counted per opener, so a
	 * store read there while the test reads one can close the store under the test's read.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		Displayable d = null;
		for (int i = 0; i < 200; i++) {
			d = current();
			if (type.isInstance(d)) {
				CountDownLatch shown = new CountDownLatch(1);
				Display.getDisplay(BaseMidlet.instance).callSerially(shown::countDown);
				shown.await(5, TimeUnit.SECONDS);
				return (T) d;
			}
			Thread.sleep(50);
		}
		fail("expected a " + type.getSimpleName() + " but " + (d == null ? "nothing" : d.getClass().getName())
				+ " is shown" + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
		return null;
	}

	/** Waits for a screen of the given class other than the one given (a screen shown before). */
	@SuppressWarnings("unchecked")
	public static <T> T waitForOther(Class<T> type, Object previous) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (type.isInstance(d) && d != previous) {
				return (T) d;
			}
			Thread.sleep(50);
		}
		fail("no new " + type.getSimpleName() + "; " + current() + " is shown");
		return null;
	}

	/** The text a form screen shows: its text blocks' lines and its links' labels, a line each. */
	public static String text(PagedScreen form) throws Exception {
		StringBuilder sb = new StringBuilder();
		Vector items = (Vector) field(form, "items");
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof LinkItem) {
				sb.append(((LinkItem) item).getLabel()).append('\n');
			} else if (item instanceof TextBlock) {
				for (String line : (String[]) field(item, "lines")) {
					sb.append(line).append(' ');
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** Waits up to five seconds for what a flow's thread does after it showed its last screen. */
	public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
		}
	}

	/** Waits for an alert and returns its text. */
	public static String alertText() throws InterruptedException {
		return waitFor(Alert.class).getString();
	}

	/** Runs the command of that label on the screen, as its listener gets it from the phone. */
	public static void command(Displayable d, String label) throws Exception {
		Vector commands = (Vector) invoke(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) invoke(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getClass().getName());
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, FIRE) on a canvas screen. */
	public static void key(Canvas c, int gameAction) throws Exception {
		invoke(c, "keyPressed", c.getKeyCode(gameAction));
	}

	/** Moves the highlight of a list to the row of that text and presses fire. */
	public static void open(ItemList list, String text) throws Exception {
		int target = rows(list).indexOf(text);
		if (target < 0) {
			fail("no row " + text + " in " + rows(list));
		}
		while (list.getSelectedOrMinusOne() < target) {
			key(list, Canvas.DOWN);
		}
		while (list.getSelectedOrMinusOne() > target) {
			key(list, Canvas.UP);
		}
		key(list, Canvas.FIRE);
	}

	/** The texts of a list's rows. */
	public static java.util.List<String> rows(ItemList list) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		try {
			for (int i = 0;; i++) {
				texts.add(list.getItemText(i));
			}
		} catch (ArrayIndexOutOfBoundsException end) {
			return texts;
		}
	}

	public static String line(int index) {
		return HelpText.getLine(index);
	}

	public static String sms() throws Exception {
		return new String(Files.readAllBytes(smsFile.toPath()), StandardCharsets.UTF_8);
	}

	static Object field(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
