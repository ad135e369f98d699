/*
 * Screenless conditional page whose condition is checked against the owner once, when the record
 * is read. getStep reports the step count only when that condition matched.
 */
package app.screens;

import javax.microedition.lcdui.Displayable;

import app.flow.FormPage;
import app.section.DelimitedRecord;
import app.task.TextUtil;

public class _G extends FormPage {

	private boolean matched = false;
	private int skip = 0;

	public _G() {
		matched = false;
	}

	public final boolean isSelectable() {
		return false;
	}

	public final boolean hasNext() {
		return false;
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
				matched = TextUtil.matches(s, getOwner());
				break;
			case 2:
				try {
					// An unparseable count leaves 0, so getStep returns 0 whether or not the
					// condition matched.
					skip = Integer.parseInt(s);
				} catch (Throwable t) {
				}
				break;
			}
		}
	}

	public final int getStep() {
		if (matched) {
			return skip;
		}
		return 0;
	}

	public final Displayable createScreen() {
		return null;
	}
}
