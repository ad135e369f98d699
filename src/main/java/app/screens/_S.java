/*
 * Choice page: onItem reads a header followed by label/value pairs, and createScreen shows the
 * labels as a single or multiple choice. validate maps the selected labels back to their values.
 * onText restores an earlier answer by matching stored values.
 */
package app.screens;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.flow.FormPage;
import app.section.DelimitedRecord;
import app.task.DelimitedTokenizer;
import app.task.TextUtil;

public class _S extends FormPage {

	private String prompt = null;
	protected Form form = null;
	boolean multiple = false;
	private ChoiceGroup choices = null;
	private String title = null;
	private Hashtable valueMap = null;
	private Vector labels = null;
	private String currentKey = null;

	public _S() {
		labels = new Vector();
		valueMap = new Hashtable();
	}

	public final Displayable createScreen() {
		if (form == null) {
			form = new Form(title);
			choices = new ChoiceGroup(prompt, multiple ? Choice.MULTIPLE
					: Choice.EXCLUSIVE);
			choices.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
			for (int i = 0; i < labels.size(); i++) {
				choices.append((String) labels.elementAt(i), null);
			}
			form.append(choices);
		}
		return form;
	}

	public final void onText(String values) {
		createScreen();
		if (multiple) {
			// Several values arrive comma-separated, e.g. "r,b", and every choice whose value is
			// among them is ticked.
			Hashtable index = new DelimitedTokenizer(values, ",").toHashtable();
			for (int i = 0; i < choices.size(); i++) {
				String label = choices.getString(i);
				if (index.get(valueMap.get(label)) != null) {
					choices.setSelectedIndex(i, true);
				}
			}
		} else {
			for (int i = 0; i < choices.size(); i++) {
				String label = choices.getString(i);
				// A single stored value must equal a choice's value exactly to select it.
				if (((String) valueMap.get(label)).compareTo(values) == 0) {
					choices.setSelectedIndex(i, true);
				}
			}
		}
	}

	public final void onItem(DelimitedRecord record) {
		for (int i = 0; i < record.size(); i++) {
			String s = record.fieldAt(i);
			switch (i) {
			case 0:
				break;
			case 1:
				title = s;
				break;
			case 2:
				prompt = TextUtil.expandTemplate(s, getOwner().getItemTable(), true);
				break;
			case 3:
				data.setKey(s);
				break;
			case 4:
				// Only a leading 'M' allows several selections; anything else makes the choice
				// exclusive.
				multiple = s.charAt(0) == 'M';
				break;
			default:
				// fields after the header come in label/value pairs
				if (i % 2 == 0) {
					// Fields 5, 7 and so on are labels, and 6, 8 and so on are their values. For
					// example, 5=Red, 6=r, 7=Blue, 8=b gives labels Red and Blue and maps Red to r
					// and Blue to b. A repeated label keeps its last value.
					valueMap.put(currentKey, s);
				} else {
					labels.addElement(currentKey = s);
				}
			}
		}
	}

	public final boolean validate() {
		if (multiple) {
			StringBuffer valueBuf = new StringBuffer(), labelBuf = new StringBuffer();
			for (int i = 0; i < choices.size(); i++) {
				if (choices.isSelected(i)) {
					String label = choices.getString(i);
					valueBuf.append((String) valueMap.get(label));
					valueBuf.append(",");
					labelBuf.append(label);
					labelBuf.append(",");
				}
			}
			if (valueBuf.length() > 0) {
				// Drops the trailing comma, so selecting Red and Blue gives the value "r,b" and
				// the display "Red,Blue". With nothing selected, data is left as it was, yet
				// validation still passes.
				valueBuf.setLength(valueBuf.length() - 1);
				labelBuf.setLength(labelBuf.length() - 1);
				data.setValue(valueBuf.toString());
				data.setDisplayValue(labelBuf.toString());
			}
			return true;
		}
		// A page with no options passes without a selection.
		if (labels.size() == 0) {
			return true;
		}
		int i = choices.getSelectedIndex();
		if (i >= 0) {
			String label = choices.getString(i);
			String value = (String) valueMap.get(label);
			data.setValue(value);
			data.setDisplayValue(label);
			return true;
		}
		return false;
	}
}
