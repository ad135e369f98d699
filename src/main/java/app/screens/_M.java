/*
 * Read-only message page: onItem takes a title, a body expanded with the owner's variables, and
 * the inherited label and caption. createScreen shows the body once in a form; the page always
 * validates and never has a next page.
 */
package app.screens;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.flow.FormPage;
import app.section.DelimitedRecord;
import app.task.TextUtil;

public class _M extends FormPage {

	private String body = null;
	protected Form form = null;
	private String title = null;

	public _M() {
	}

	public final boolean isSelectable() {
		return false;
	}

	public final Displayable createScreen() {
		if (form == null) {
			form = new Form(title);
			form.append(body);
		}
		return form;
	}

	public final void onText(String text) {
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 1:
				title = s;
				break;
			case 2:
				body = TextUtil.expandTemplate(s, getOwner().getItemTable(), true);
				break;
			case 3:
				label = s;
				break;
			case 4:
				caption = s;
				break;
			}
		}
	}

	public final boolean hasNext() {
		return false;
	}

	public final boolean validate() {
		return true;
	}
}
