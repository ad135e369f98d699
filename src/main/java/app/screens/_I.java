/*
 * Text entry page: onItem configures the title, prompt, key, input constraints, flags, length and
 * a preset value. createScreen builds a form once, holding a TextField and, when AppSettings has
 * suggestions for the key, a choice list with one suggestion per line. validate takes typed text
 * first, then a chosen suggestion.
 */
package app.screens;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import app.HelpText;
import app.flow.FormPage;
import app.net.AppSettings;
import app.section.DelimitedRecord;
import app.task.LineReader;
import app.task.TextUtil;

public class _I extends FormPage {

	private String prompt = null;
	protected Form form = null;
	private ChoiceGroup choices = null;
	private TextField input = null;
	private int maxLength = 50;
	private String title = null;
	private boolean showSuggestions = true;
	private int inputMode = TextField.ANY;

	public _I() {
		showSuggestions = true;
		data.dirty = true;
	}

	public final Displayable createScreen() {
		if (form == null) {
			form = new Form(title);
			// The preset value must fit within maxLength, or the TextField constructor throws
			// IllegalArgumentException.
			input = new TextField(prompt, data.getValue(), maxLength,
					inputMode);
			input.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			form.append(input);
			String list = null;
			if (showSuggestions
					&& (list = AppSettings.getSuggestions(data.getKey())) != null) {
				// A blank suggestion list adds no choice group, so validate then depends on typed
				// text alone.
				if (list.trim().length() > 0) {
					choices = new ChoiceGroup(HelpText.getLine(42),
							Choice.EXCLUSIVE);
					choices.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
					LineReader tokens = new LineReader(list);
					String listItem = null;
					while ((listItem = tokens.readLine()) != null) {
						choices.append(listItem, null);
					}
					form.append(choices);
				}
			}
		}
		return form;
	}

	public final void onText(String text) {
		createScreen();
		input.setString(text);
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 1:
				title = s;
				break;
			case 2:
				prompt = TextUtil.expandTemplate(s, getOwner().getItemTable(),
						true);
				break;
			case 3:
				data.setKey(s);
				break;
			case 4:
				// T, N, M and P select non-predictive text, numeric, phone number and password
				// input; any other letter allows any text.
				switch (s.charAt(0)) {
				case 'T':
					inputMode = TextField.NON_PREDICTIVE;
					break;
				case 'N':
					inputMode = TextField.NUMERIC;
					break;
				case 'M':
					inputMode = TextField.PHONENUMBER;
					break;
				case 'P':
					inputMode = TextField.PASSWORD;
					break;
				default:
					inputMode = TextField.ANY;
				}
				break;
			case 5:
				// S calls setReadable(false), E calls setEncoded(true) and U turns suggestions
				// off; other letters change nothing.
				switch (s.charAt(0)) {
				case 'S':
					data.setReadable(false);
					break;
				case 'E':
					data.setEncoded(true);
					break;
				case 'U':
					showSuggestions = false;
					break;
				}
				break;
			case 6:
				try {
					// An unparseable length keeps the default of 50.
					maxLength = Integer.parseInt(s);
				} catch (Exception e) {
					break;
				}
				break;
			case 7:
				data.setValue(s.trim());
				// onText builds the form, so the form uses the settings from fields 1 to 6, which
				// the index-ordered loop has already applied.
				onText(data.getValue());
				break;
			}
		}
	}

	public final boolean validate() {
		if (input.getString() != null && input.getString().length() > 0) {
			data.setValue(input.getString());
			return true;
		}
		if (choices != null && choices.getSelectedIndex() >= 0) {
			data.setValue(choices.getString(choices.getSelectedIndex()));
			return true;
		}
		return false;
	}
}
