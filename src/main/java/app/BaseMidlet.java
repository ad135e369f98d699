/*
 * Runs the application life cycle and gives screens shared helpers for alerts, confirmations, page
 * creation and subscription flows. startApp loads help text, the persistent store and settings,
 * then builds and shows the main menu. The static instance field lets pages reach the running
 * MIDlet. The display field is set only in startApp, so any helper that shows something needs
 * startApp to have run first.
 */
package app;

import app.screens.MainMenu;
import app.screens.SplashCanvas;
import app.screens.WaitCanvas;
import app.flow.FlowRunner;
import app.flow.FormPage;
import app.flow.SubscribeStep;
import app.net.AppSettings;
import store.PersistentStore;
import app.task.DelimitedTokenizer;
import app.task.Item2;
import app.task.TextUtil;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BaseMidlet extends MIDlet {

	public static BaseMidlet instance = null;
	private boolean paused = false;
	private Display display;
	private Displayable current = null;

	/**
	 * Splits the text on semicolons; each token that TextUtil.parseCondition turns into a
	 * key/value pair is stored with AppSettings.putVar, and other tokens are skipped. Any error
	 * ends parsing silently, keeping the pairs already stored.
	 */
	public static void loadConfig(String data) {
		try {
			DelimitedTokenizer cond = new DelimitedTokenizer(data, ";");
			while (cond.next()) {
				Item2 s;
				if ((s = TextUtil.parseCondition(cond.getToken())) == null) {
					continue;
				}
				AppSettings.putVar(s.getKey(), s.getValue());
			}
		} catch (Throwable t) {
		}
	}

	public BaseMidlet() {
		instance = this;
		AppSettings.instance = new AppSettings();
	}

	public final void showAlert(String title, String text, final Displayable next,
			AlertType type) {
		final Alert alert = new Alert(title, text, null, type);
		// The alert closes after 2000 ms; with a next screen the display then moves there,
		// otherwise it returns to the screen shown before the alert. It is shown in turn after
		// any screen change still pending, such as the wait screen, which would cover it.
		alert.setTimeout(2000);
		display.callSerially(new Runnable() {
			public void run() {
				if (next != null) {
					display.setCurrent(alert, next);
				} else {
					display.setCurrent(alert);
				}
			}
		});
	}

	public void destroyApp(boolean arg0) {
	}

	public final void showError(String text, Displayable next) {
		showAlert(HelpText.getLine(38), text, next, AlertType.ERROR);
	}

	public final void showError(AppException ae, Displayable next) {
		showAlert(HelpText.getLine(38), ae.getErrorText(), next, AlertType.ERROR);
	}

	public final void showDefaultError(Displayable next) {
		showAlert(HelpText.getLine(38), HelpText.getLine(100), next,
				AlertType.ERROR);
	}

	public final Displayable getCurrent() {
		return current;
	}

	public final void initMenu() {
		MainMenu menu = new MainMenu();
		menu.populate();
		current = menu;
	}

	public final void showInfo(String text, Displayable next) {
		showAlert(HelpText.getLine(52), text, next, AlertType.INFO);
	}

	public final void launchUrl(String url, boolean exit)
			throws ConnectionNotFoundException {
		// platformRequest returns true when the MIDlet must exit before the request can run;
		// passing exit as true forces that exit either way.
		if (platformRequest(url) || exit) {
			notifyDestroyed();
		}
	}

	public final void redisplay() {
		setScreen(getCurrent());
	}

	public final void confirm(String title, String text, CommandListener cl) {
		Alert dialog = new Alert(title, text, null, AlertType.CONFIRMATION);
		// The dialog stays up until the listener acts on one of the two commands, which differ by
		// type, SCREEN or BACK.
		dialog.setTimeout(Alert.FOREVER);
		dialog.addCommand(new Command(HelpText.getLine(45), Command.SCREEN, 0));
		dialog.addCommand(new Command(HelpText.getLine(46), Command.BACK, 0));

		dialog.setCommandListener(cl);
		setScreen(dialog);
	}

	public void pauseApp() {
		paused = true;
	}

	public final void setScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	// page classes are looked up by their code as app.screens._<code>
	public static FormPage createPage(String id) throws Exception {
		return (FormPage) Class.forName("app.screens._" + id).newInstance();
	}

	public static void addOkCancel(Displayable dm, String okLabel,
			String cancelLabel) {
		// Both commands share the EXIT type, so listeners can tell them apart only by priority: 1
		// for OK and 2 for cancel, the value _C.commandAction checks.
		dm.addCommand(new Command(okLabel, Command.EXIT, 1));
		dm.addCommand(new Command(cancelLabel, Command.EXIT, 2));
	}

	public void startApp() {
		try {
			instance = this;
			// Once pauseApp sets paused, later startApp calls skip this whole block, and the flag
			// is not cleared.
			if (!paused) {
				// The display comes first, so a failure below can still be shown. Help lines load
				// next because the splash text and every error message come from them.
				display = Display.getDisplay(this);
				HelpText.loadLines();
				Display.getDisplay(this).setCurrent(
						new SplashCanvas(HelpText.getLine(67), false));
				PersistentStore.getInstance().load();
				initMenu();
				checkUpdate();
				paused = false;
				// An empty "first" setting marks a first start; a failing firstRun is ignored so
				// that the menu still appears.
				if (TextUtil.isEmpty(AppSettings.instance.getSetting("first"))) {
					try {
						firstRun();
					} catch (AppException e) {
					}
				}
				redisplay();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			showError(HelpText.getLine(101), null);
		}
	}

	private void checkUpdate() {
		String info;
		if (AppSettings.instance.getLong("IOTA-Check-Update") == 0) {
			long bStamp = System.currentTimeMillis();
			try {
				AppSettings.putVar("IOTA-Check-Update", bStamp + "");
				AppSettings.putVar("User-No", bStamp + "");
			} catch (AppException e) {
			}
		}
		// When the stored Version differs from the application property, the new version and the
		// IOTA-APPL-ID and MSE properties are copied into settings.
		if (AppSettings.instance.getSetting("Version").compareTo(info = this
				.getAppProperty("Version")) != 0) {
			try {
				AppSettings.putVar("Version", info);
				AppSettings.putVar("IOTA-APPL-ID", this
						.getAppProperty("IOTA-APPL-ID"));
				AppSettings.putVar("MSE", this.getAppProperty("MSE"));
			} catch (Throwable t) {
			}
		}
	}

	public static void firstRun() throws AppException {
		String inboxData = AppSettings.instance.readResource("/help/0");
		AppSettings.instance.removeAllServices();
		TextUtil.notifyNewInbox(HelpText.getLine(30), inboxData);
		inboxData = AppSettings.instance.readResource("/help/m");
		TextUtil.notifyNewInbox(HelpText.getLine(110), inboxData);
		// This is set last, so if any earlier step throws, the first-run work repeats on the next
		// start.
		AppSettings.putVar("first", "false");
	}

	public final void openPage(String id, String option) {
		Displayable next = display.getCurrent();
		try {
			if (AppSettings.instance.getServiceIndex().getByTag().get(id) != null) {
				instance.showInfo(HelpText.getLine(73), next);
			} else {
				FlowRunner flow = new FlowRunner(HelpText.getLine(56));
				flow.setStep(new SubscribeStep(flow, next, id, option));
				flow.start();
			}
		} catch (Throwable t) {
		}
	}

	public final void showWait() {
		WaitCanvas prompt = new WaitCanvas();
		display.setCurrent(prompt);
	}
}
