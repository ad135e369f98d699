/*
 * Date-and-time page with a "now" keyword; otherwise validate stores the picker's milliseconds as
 * the value and shows the date, a space, then the time.
 */
package app.screens;

import java.util.Date;

import javax.microedition.lcdui.DateField;

import app.HelpText;
import app.task.TextUtil;

public class _P extends TimePage {

	public _P() {
		nowLabel = HelpText.getLine(40);
		nowValue = "now";
		mode = DateField.DATE_TIME;
	}

	public final boolean validate() {
		if (super.validate()) {
			return true;
		}
		if (picker.getDate() != null) {
			Date date = picker.getDate();
			StringBuffer text = new StringBuffer();
			TextUtil.appendDate(date, text, true);
			text.append(' ');
			TextUtil.appendTime(date, text);
			data.setValue(date.getTime() + "");
			data.setDisplayValue(text.toString());
			return true;
		}
		return false;
	}
}
