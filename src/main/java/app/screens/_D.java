/*
 * Date-only page whose "today" keyword ticks the checkbox; otherwise validate stores the picker's
 * milliseconds as the value and a formatted date as the display text.
 */
package app.screens;

import java.util.Date;

import javax.microedition.lcdui.DateField;

import app.HelpText;
import app.task.TextUtil;

public class _D extends TimePage {
	public _D() {
		nowLabel = HelpText.getLine(44);
		nowValue = "today";
		mode = DateField.DATE;
	}

	public final boolean validate() {
		if (super.validate()) {
			return true;
		}
		if (picker.getDate() != null) {
			Date date = picker.getDate();
			StringBuffer text = new StringBuffer();
			TextUtil.appendDate(date, text, true);
			data.setValue(date.getTime() + "");
			data.setDisplayValue(text.toString());
			return true;
		}
		return false;
	}
}
