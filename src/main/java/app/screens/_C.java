/*
 * Page whose commands either return to the owner's main screen, for priority 2, or advance the
 * owner's flow; it never has a next page.
 */
package app.screens;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import app.BaseMidlet;

public class _C extends _Y {
	public _C() {
	}

	public void commandAction(Command c, Displayable next) {
		if (c.getPriority() == 2) {
			BaseMidlet.instance.setScreen(getOwner().getScreen());
		} else {
			getOwner().submitPage();
		}
	}

	public final boolean hasNext() {
		return false;
	}
}
