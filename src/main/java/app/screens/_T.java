/*
 * Time-only page with a "now" keyword; otherwise validate stores the picker's milliseconds as the
 * value and only the formatted time as the display text.
 */
package app.screens;

import java.util.Date;

import javax.microedition.lcdui.DateField;

import app.HelpText;
import app.task.TextUtil;

public class _T extends TimePage {

	public _T() {
		nowLabel = HelpText.getLine(40);
		nowValue = "now";
		mode = DateField.TIME;
	}

	public final boolean validate() {
		if (super.validate()) {
			return true;
		}
		if (picker.getDate() != null) {
			Date date = picker.getDate();
			StringBuffer text = new StringBuffer();
			TextUtil.appendTime(date, text);
			data.setValue(date.getTime() + "");
			data.setDisplayValue(text.toString());
			return true;
		}
		return false;
	}
}
