/*
 * Base page for picking a date or time. Subclasses set nowLabel, nowValue and mode in their
 * constructors, and onItem reads the title, prompt and key from a record. createScreen builds a
 * form once, with a checkbox meaning "now" and a DateField. validate here handles only the
 * checkbox; subclasses fall back to the picker.
 */
package app.screens;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.HelpText;
import app.flow.FormPage;
import app.section.DelimitedRecord;
import app.task.TextUtil;

public class TimePage extends FormPage {

	protected DateField picker = null;
	private String prompt = null;
	protected Form form = null;
	private ChoiceGroup choice = null;
	/**
	 * Field initialisers run before subclass constructors, which then override these defaults;
	 * HelpText must already be loaded, or the label comes out empty.
	 */
	protected String nowLabel = HelpText.getLine(40);
	protected String nowValue = "now";
	private String title = null;
	protected int mode = DateField.DATE_TIME;

	public TimePage() {
	}

	public final Displayable createScreen() {
		if (form == null) {
			form = new Form(title);
			String label = prompt + "\n\n" + HelpText.getLine(43) + nowLabel
					+ HelpText.getLine(41);
			choice = new ChoiceGroup(label, Choice.MULTIPLE);
			choice.setFitPolicy(Choice.TEXT_WRAP_ON);
			choice.append(nowLabel, null);
			form.append(choice);
			picker = new DateField(null, mode);
			// In TIME mode the picker starts blank; the other modes preset it to the current
			// moment.
			if (mode != DateField.TIME) {
				Date date = new Date(System.currentTimeMillis());
				picker.setDate(date);
			}
			form.append(picker);
		}
		return form;
	}

	public final void onText(String text) {
		createScreen();
		// A stored value equal to nowValue ticks the checkbox; anything else must be milliseconds,
		// or parseLong throws.
		if (text.compareTo(nowValue) == 0) {
			choice.setSelectedIndex(0, true);
		} else {
			picker.setDate(new Date(Long.parseLong(text)));
		}
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 1:
				title = s;
				break;
			case 2:
				prompt = TextUtil.expandTemplate(s, getOwner().getItemTable(), true);
				break;
			case 3:
				data.setKey(s);
				break;
			default:
				break;
			}
		}
	}

	public boolean validate() {
		if (choice.isSelected(0)) {
			data.setValue(nowValue);
			data.setDisplayValue(nowLabel);
			return true;
		}
		return false;
	}
}
