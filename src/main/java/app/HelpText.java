/*
 * Holds the app's text lines, read from /help/a.txt, and serves them by index; error codes, alert
 * titles and screen labels are all indices into this list.
 */
package app;

import app.net.AppSettings;
import app.task.LineReader;

import java.util.Vector;

public final class HelpText {

	private static Vector lines = new Vector(120);

	public static void loadLines() throws AppException {
		String allLines = AppSettings.instance.readResource("/help/a.txt");
		LineReader reader = new LineReader(allLines);
		String line = null;
		while ((line = reader.readLine()) != null) {
			lines.addElement(line);
		}
	}

	public static String getLine(int index) {
		try {
			// An index out of range, or lines not yet loaded, yields an empty string.
			return (String) lines.elementAt(index);
		} catch (Throwable t) {
			return "";
		}
	}
}
