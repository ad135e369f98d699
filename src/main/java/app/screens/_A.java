/*
 * Action page with no screen: onItem reads an action type and a target, and onEnter either dials
 * the target or opens it as a link.
 */
package app.screens;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

import app.BaseMidlet;
import app.HelpText;
import app.flow.FormPage;
import app.flow.LinkOpenStep;
import app.section.DelimitedRecord;
import app.task.TextUtil;

public class _A extends FormPage {

	protected int actionType;
	protected String target;

	public _A() {
	}

	public final boolean isSelectable() {
		return false;
	}

	public final boolean hasNext() {
		return false;
	}

	public final boolean isReady() {
		return true;
	}

	public final void onText(String text) {
	}

	public final boolean validate() {
		return true;
	}

	public final boolean isModal() {
		return true;
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 1:
				try {
					actionType = Integer.parseInt(s);
				} catch (Throwable t) {
					// An unparseable type falls back to 1, which dials; a missing field leaves 0,
					// so onEnter does nothing.
					actionType = 1;
				}
				break;
			case 2:
				try {
					target = TextUtil.expandTemplate(s, getOwner().getItemTable(),
							false);
				} catch (Throwable t) {
				}
				break;
			}
		}
	}

	public final void onEnter() {
		switch (actionType) {
		case 1:
			try {
				// exit is false, so the app keeps running unless the platform requires it to exit
				// first.
				BaseMidlet.instance.launchUrl("tel:" + target, false);
			} catch (ConnectionNotFoundException cnf) {
				BaseMidlet.instance.showError(HelpText.getLine(79),
						this.getOwner().getScreen());
			}
			break;
		case 2:
			LinkOpenStep.open(target, this.getOwner().getScreen());
		}
	}

	public final Displayable createScreen() {
		return null;
	}
}
