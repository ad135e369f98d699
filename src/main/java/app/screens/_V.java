/*
 * Screenless page that sets a variable: onItem reads a key and an expanded value, and an 'S' flag
 * in field 3 writes them to AppSettings at once. A page with that flag then reports no next page,
 * and going back past it gives the variable its earlier value again.
 */
package app.screens;

import javax.microedition.lcdui.Displayable;

import app.flow.FormPage;
import app.net.AppSettings;
import app.section.DelimitedRecord;
import app.task.TextUtil;

public class _V extends FormPage {

	private boolean saveOnExit = false;
	private String previous = null;

	public _V() {
	}

	public final boolean isSelectable() {
		try {
			// The flow asks while going back, so with the flag set the variable gets back the
			// value it held before this page wrote it.
			if (saveOnExit) {
				AppSettings.putVar(data.getKey(), previous);
			}
		} catch (Throwable t) {
		}
		return false;
	}

	public final boolean hasNext() {
		if (saveOnExit) {
			return false;
		}
		return true;
	}

	public final boolean isReady() {
		return false;
	}

	public final void onText(String text) {
	}

	public final boolean validate() {
		return true;
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 1:
				data.setKey(s);
				break;
			case 2:
				try {
					data.setValue(TextUtil.expandTemplate(s, getOwner()
							.getItemTable(), false));
				} catch (Throwable t) {
				}
				break;
			case 3:
				if (s.charAt(0) == 'S') {
					saveOnExit = true;
					previous = AppSettings.instance.getSetting(data.getKey());
					try {
						AppSettings.putVar(data.getKey(), data.getValue());
					} catch (Throwable t) {
					}
				}
				break;
			}
		}
	}

	public final Displayable createScreen() {
		return null;
	}
}
