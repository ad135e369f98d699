/*
 * Static helpers shared by screens and tasks. They evaluate simple key-operator-value conditions
 * against a PageFlow, with AppSettings as the fallback. They expand $-marked templates through
 * resolveToken and the date formatters, encode and decode text, and wrap text to a Font's width.
 * They also keep message records in the PersistentStore. Each storage method writes the record
 * under its own key first and then prepends a DelimitedRecord line to a named index string
 * (FavIndex, SentIndex, InboxIndex), so the newest entry always comes first in its index.
 */
package app.task;

import app.AppException;
import app.flow.PageFlow;
import app.net.AppSettings;
import app.section.ChannelSection;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.RecordIndex;
import app.section.SummarySection;
import store.PersistentStore;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {

	/*
	 * Parse boolean expressions
	 */

	public static Item2 parseCondition(String condition) {
		// Splits the condition into a key (the text before the first operator character) and a
		// value (the text after it), dropping the operator characters themselves. The last '!',
		// '>' or '<' seen sets the type stored in operator: 0 is equal, 1 not equal, 2 greater and
		// 3 less. '=' leaves the type unchanged, so "mode!=2" gives key "mode", value "2" and type
		// 1. Only the outer string is trimmed, so "a = b" gives key "a " and value " b".
		StringBuffer key = new StringBuffer();
		StringBuffer val = new StringBuffer();
		condition = condition.trim();
		StringBuffer buf = key;
		int type = 0;
		for (int i = 0; i < condition.length(); ++i) {
			switch (condition.charAt(i)) {
			case '=':
				buf = val;
				break;
			case '<':
				type = 3;
				buf = val;
				break;
			case '>':
				type = 2;
				buf = val;
				break;
			case '!':
				type = 1;
				buf = val;
				break;
			default:
				buf.append(condition.charAt(i));
			}
		}
		Item2 item=new Item2(key.toString(),val.toString());
		item.operator=(type);
		return item;
	}
	
	public static boolean matches(String condition, PageFlow session) {
		// The literal "1" always holds. Otherwise the key is looked up in the session first and,
		// when it is absent there, its value is read from AppSettings.
		if(condition.compareTo("1") == 0) {
			return true;
		}
		Item2 item = parseCondition(condition);
		if (item == null) {
			return false;
		}
		Item2 item2 = session.getItem(item.getKey());
		if(item2 == null) {
			item2 = new Item2(item.getKey(), "");
			item2.setValue(AppSettings.instance.getSetting(item.getKey()));
		}
		// Types 0 and 1 compare the strings exactly. Types 2 and 3 use the numeric test, so
		// "count>3" holds only when the stored count parses to an integer above 3.
		switch (item.operator) {
		case 0:
			if (item.getValue().compareTo(item2.getValue()) == 0) {
				return true;
			}
			break;
		case 1:
			if (item.getValue().compareTo(item2.getValue()) != 0) {
				return true;
			}
			break;
		default:
			// '>' and '<' compare numerically
			int itemVal = 0, cval = 0;
			// If the stored value fails to parse, both sides stay 0. If only the condition's value
			// fails, that side counts as 0.
			try {
				itemVal = Integer.parseInt(item2.getValue());
				cval = Integer.parseInt(item.getValue());
			} catch (Throwable e) {
			}
			if (item.operator == 2) {
				if (itemVal > cval) {
					return true;
				}
			} else if (itemVal < cval) {
				return true;
			}
			break;
		}
		return false;
	}
	
	/*
	 * Encode a string for transfer over HTTP
	 */
	public static String urlEncode(String value) {
		// Only these eight characters are escaped, as '%' plus two uppercase hex digits of the
		// character code. For example, ' ' becomes "%20" and '&' becomes "%26". Every other
		// character, non-ASCII included, is copied unchanged.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			switch (c) {
			case '%':
			case ' ':
			case '+':
			case '=':
			case '?':
			case '&':
			case '\r':
			case '\n':
				sb.append('%');
				char firstHex = (char) ((c & 0xf0) >> 4);
				sb.append(hexDigit(firstHex));
				char secondHex = (char) (c & 0x0f);
				sb.append(hexDigit(secondHex));
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Collapse each doubled '#' into a single '#'
	 */
	public static String stripHashMarkers(String value) {
		StringBuffer sb = new StringBuffer();
		// start holds the index of a pending '#', or -1. A '#' directly after a pending one is
		// dropped, so "a##b" gives "a#b" and "###" gives "##". A second '#' further away clears
		// the pending mark and is kept, so "#x#" stays as it is.
		int start = -1;
		for (int i = 0; i < value.length(); ++i) {
			char x = value.charAt(i);
			if (x == '#') {
				if (start == -1) {
					start = i;
				} else if (i - start == 1) {
					// ## -> keep only the first #
					start = -1;
					continue;
				} else {
					// #...# without a closing substitution point, just behave
					// as though we didn't see the opening
					start = -1;
				}
			}
			sb.append(x);
		}
		return sb.toString();
	}

	/**
	 * Formats one calendar field of the given time as at least two digits.
	 * 
	 * @param time
	 * @param type
	 *            Calendar type
	 */

	private static String formatDatePart(long time, int type) {
		// The field value, after the month adjustment, gets one leading zero when it is below 10.
		// So minute 5 gives "05", month index 0 gives "01" and month index 9 gives "10".
		StringBuffer sb = new StringBuffer();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		int x = c.get(type);
		if ((type == Calendar.MONTH ? x + 1 : x) < 10) {
			sb.append("0");
		}
		String result;
		if (type == Calendar.MONTH) {
			result = String.valueOf(x + 1);
		} else {
			result = String.valueOf(x);
		}
		sb.append(result);
		return sb.toString();
	}

	/*
	 * Relies on a completed messageContext to do stuff like value-driven
	 * substitutions
	 */

	public static String expandTemplate(String template, Hashtable messageContext,
			boolean wantLabels) {
		// Scans the template once. A '$' opens a token, which collects characters until one of /
		// space & = , : closes it, another '$' starts a new token, or the template ends. Each
		// closed token goes to resolveToken and the closing character is copied. '.' is not a
		// separator, so "$t.H" keeps its format suffix inside the token.
		StringBuffer sb = new StringBuffer();
		StringBuffer currentToken = new StringBuffer();
		boolean inKeyMarker = false;
		for (int i = 0, max = template.length(); i < max; ++i) {
			char c = template.charAt(i);
			switch (c) {
			case '$':
				// If the token so far is just "$", a second '$' emits one literal "$" and ends
				// token mode, so "$$" produces "$". Otherwise the current token is resolved and
				// the new '$' starts the next token.
				if (inKeyMarker) {
					// two $$ may have been intended to self-escape
					// or may have just been accidental
					// either way, process token as segment, then
					// process $ as new token
					if (currentToken.length() == 1) {
						// just had two consecutive $
						sb.append(currentToken.toString());
						currentToken.setLength(0);
						inKeyMarker = false;
					} else {
						resolveToken(sb, currentToken, messageContext, wantLabels);
						inKeyMarker = true;
						currentToken.setLength(0);
						currentToken.append(c);
					}
				} else {
					inKeyMarker = true;
					currentToken.append(c);
				}
				break;
			case '/':
			case ' ':
			case '&':
			case '=':
			case ',':
			case ':':
				if (inKeyMarker) {
					resolveToken(sb, currentToken, messageContext, wantLabels);
					currentToken.setLength(0);
					sb.append(c);
					inKeyMarker = false;
				} else {
					// Outside a token the buffer is already empty, so only the separator is
					// copied.
					currentToken.setLength(0);
					sb.append(c);
				}
				break;
			default:
				if (inKeyMarker) {
					currentToken.append(c);
				} else {
					sb.append(c);
				}
			}
		}
		// A token that runs to the end of the template is resolved here.
		if (inKeyMarker) {
			resolveToken(sb, currentToken, messageContext, wantLabels);
		}
		return sb.toString();
	}

	public static byte[] toUtf8Bytes(String value) {
		return getBytes(value, "UTF-8");
	}

	private static byte[] getBytes(String value, String charset) {
		try {
			// If the named charset is unsupported, the platform default encoding is used instead.
			return value.getBytes(charset);
		} catch (Exception e) {
			return value.getBytes();
		}
	}
	
	public static String fromUtf8(byte[] data) {
		return decodeBytes(data, "UTF-8");
	}

	public static String decodeBytes(byte[] data, String charset) {
		try {
			// A null or empty charset means UTF-8; an unsupported one falls back to the platform
			// default.
			if(charset == null || charset.length() == 0) {
				charset = "UTF-8";
			}
			return new String(data, charset);
		} catch (Exception e) {
			return new String(data);
		}
	}
	
	/**
	 * Transform code like time.h into a valid string based on the message time.
	 */

	private static void resolveToken(StringBuffer destination, StringBuffer token,
			Hashtable messageContext, boolean wantLabels) {
		// drop $, ( and ) and split off the format suffix after a '.'
		int lastDot = -1;
		String format = "";
		// Walks the token backwards, deleting '$', '(' and ')'. At each '.', the text after it
		// moves into format and is cut off. What remains is the context key, so "$(time).H" looks
		// up "time" with format "H".
		for (int i = token.length() - 1; i >= 0; --i) {
			char s = token.charAt(i);
			switch (s) {
			case '$':
			case '(':
			case ')':
				token.deleteCharAt(i);
				break;
			case '.':
				lastDot = 1;
				format = token.toString().substring(i + 1);
				token.delete(i, token.length());
			}

		}
		String tokenString = token.toString();
		// A null context skips straight to the AppSettings lookup below.
		Item2 item = (messageContext == null ? null : (Item2) messageContext
				.get(tokenString));
		if (item != null) {
			// With a suffix, only its first letter matters. 'D' appends the label. Otherwise the
			// value must be "now", "today" or epoch milliseconds, and M, m, H, d and y pick
			// minute, month (1-based), hour, day or year. Any other letter appends an empty
			// string.
			if (lastDot != -1) {
				try {
					// parse enough of format to determine date/time/full
					// date/short date/fancy stuff
					String result = "";
					if (format.charAt(0) == 'D') {
						// 'D' uses the label as-is
						destination.append(item.getLabel());
						return;
					} else {
						String v = item.getValue();
						long dateVal = 0;
						if (v.compareTo("now") == 0 || v.compareTo("today") == 0) {
							dateVal = System.currentTimeMillis();
						} else {
							dateVal = Long.parseLong(v);
						}
						switch (format.charAt(0))

						{
						case 'M':
							result = formatDatePart(dateVal, Calendar.MINUTE);
							break;
						case 'm':
							result = formatDatePart(dateVal, Calendar.MONTH);
							break;
						case 'H':
							result = formatDatePart(dateVal,Calendar.HOUR_OF_DAY );
							break;
						case 'd':
							result = formatDatePart(dateVal, Calendar.DAY_OF_MONTH);
							break;
						case 'y':
							result = formatDatePart(dateVal, Calendar.YEAR);
							break;
						}
					}
					destination.append(result);
				} catch (Throwable e) {
					// Any failure, such as a non-numeric value or an empty suffix, appends
					// nothing.
					return;
				}
				return;
			} else {
				// Without a suffix, wantLabels chooses between the item's label and its value.
				if (wantLabels) {
					destination.append(item.getLabel());
				} else {
					destination.append(item.getValue());
				}
			}
			return;
		}
		// Keys missing from the context fall back to AppSettings. A null or failing lookup appends
		// nothing, so the token disappears from the output.
		try {
			String x = AppSettings.instance.getSetting(tokenString);
			if (x != null) {
				destination.append(x);
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Maps a nibble to its uppercase hexadecimal digit
	 */
	private static char hexDigit(int nibble) {
		// Any value outside 0 to 15 yields '0'. urlEncode only passes masked nibbles, which are
		// always in that range.
		switch (nibble) {
		case 0:
			return '0';
		case 1:
			return '1';
		case 2:
			return '2';
		case 3:
			return '3';
		case 4:
			return '4';
		case 5:
			return '5';
		case 6:
			return '6';
		case 7:
			return '7';
		case 8:
			return '8';
		case 9:
			return '9';
		case 10:
			return 'A';
		case 11:
			return 'B';
		case 12:
			return 'C';
		case 13:
			return 'D';
		case 14:
			return 'E';
		case 15:
			return 'F';
		}
		return '0';
	}

	public static boolean isEmpty(String s) {
		if (s == null || s.length() == 0) {
			return true;
		}
		return false;
	}

	public static String reverse(String input) {
		StringBuffer sb = new StringBuffer();
		for (int i = input.length() - 1; i >= 0; --i) {
			sb.append(input.charAt(i));
		}
		return sb.toString();
	}

	public static String currentDateTime() {
		// Current time as "dd/MM HH:mm", without the year.
		long time = System.currentTimeMillis();
		Date d = new Date(time);
		return formatDateTime(d, false);
	}

	private static String formatDateTime(Date d, boolean withYear) {
		StringBuffer sb = new StringBuffer();
		appendDate(d, sb, withYear);
		sb.append(' ');
		appendTime(d, sb);
		return sb.toString();
	}

	public static void appendTime(Date d, StringBuffer sb) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// The hour uses the 24-hour clock, and both fields are zero-padded to two digits.
		int x = c.get(Calendar.HOUR_OF_DAY);
		if (x < 10) {
			sb.append("0");
		}
		sb.append(String.valueOf(x));
		sb.append(":");
		x = c.get(Calendar.MINUTE);
		if (x < 10) {
			sb.append("0");
		}
		sb.append(String.valueOf(x));
	}

	public static void appendDate(Date d, StringBuffer sb, boolean withYear) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int x = c.get(Calendar.DAY_OF_MONTH);
		if (x < 10) {
			sb.append("0");
		}
		sb.append(String.valueOf(x));
		sb.append('/');
		// Calendar months start at 0, hence the +1. With the year, the result reads "dd/MM/yyyy",
		// and the year is not padded.
		x = c.get(Calendar.MONTH) + 1;
		if (x < 10) {
			sb.append("0");
		}
		sb.append(String.valueOf(x));
		if(withYear) {
			sb.append('/');
			sb.append(String.valueOf(c.get(Calendar.YEAR)));
		}
	}

	public static String buildPreview(String title, String text) {
		// LineReader already trims and skips blank lines. Lines equal to the title are skipped
		// too, and count includes the title, so at most five further lines follow it.
		LineReader r = new LineReader(text);
		StringBuffer sb = new StringBuffer();
		sb.append(title);
		// get first five lines of row text
		String s = null;
		int count = 1;
		while ((s = r.readLine()) != null) {
			if (s.equals(title)) {
				continue;
			}
			sb.append("\n");
			sb.append(s);
			++count;
			if (count == 6) {
				break;
			}
		}
		return sb.toString();
	}

	public static Vector wrapText(Font font, String text, int canvasWidth) {
		Vector lines = new Vector();
		int start = 0, end = 0, last = -1;
		int max = 0, i = 0;
		char lastVal = ' ';
		// Eight pixels of the width are kept as a margin. end is the running pixel width of the
		// current line, start is its first index, and last is the index of the latest space seen
		// just ahead of the current character, -1 before any. The remainder after the loop is
		// always added, so empty text yields one empty line.
		canvasWidth -= 8;
		String lineText = null;
		for (i = 0, max = text.length(); i < max; ++i) {
			lastVal = text.charAt(i);
			end += font.charWidth(lastVal);
			if (end > canvasWidth) {
				// adding the previous position will exceed w., so close it
				// off
				if (start > last) {
					// no space inside the current line; break before this
					// character
					lineText = text.substring(start, i - 1);
					start = i - 1;
				} else {
					// break at the last space
					lineText = text.substring(start, last);
					start = last + 1;
				}
				lines.addElement(lineText);
				// The carried-over characters from start up to and including i are measured again,
				// so the next line's width starts from them, or from 0 when none remain.
				end = start <= i ? stringWidth(font, text.substring(start, i + 1)) : 0;
			}
			// A space at i + 1 is recorded as the next break point before it is measured.
			if (i < max - 1 && text.charAt(i + 1) == ' ') {
				last = i + 1;
			}
		}
		// add any remaining text
		lines.addElement(text.substring(start));
		return lines;
	}

	private static int stringWidth(Font font, String text) {
		// Sums per-character widths, the same way wrapText accumulates end.
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			width += font.charWidth(text.charAt(i));
		}
		return width;
	}

	public static boolean isExpired(long when, int days) {
		// 86400000 is the number of milliseconds in a day. Expiry needs strictly more than days
		// whole days, so with days = 1 a gap of exactly 86400000 ms is not expired.
		long now = System.currentTimeMillis();
		long diff=now - when;
		if (diff > 86400000L * days) {
			return true;
		}
		return false;
	}
	
	/*
	 * Now add the favorite's key and value in so that we can look it up by
	 * unique id directly
	 */

	public static void addFavorite(String key, String value, String uniqueId,
			String messageSummary) throws AppException {
		// The FavIndex stream is opened only to test uniqueId against its key map. A duplicate
		// raises AppException(97) before anything is written. Otherwise the value is stored under
		// key, and an index entry of key, uniqueId and summary is prepended.
		PersistentStore ps = PersistentStore.getInstance();
		// index whether the message already exists
		RecordIndex existing = PersistentStore.openIndex("FavIndex", 1);
		if (existing.getByKey().get(uniqueId) != null) {
			throw new AppException(97);
		}
		ps.put(key, value);
		appendIndexEntry("FavIndex", newIndexEntry(key, uniqueId,
				messageSummary));
	}

	private static DelimitedRecord newIndexEntry(String key, String uniqueId,
			String messageSummary) {
		// Fields are key, then uniqueId, then the optional third value. When that value is null,
		// the record has only two fields.
		DelimitedRecord r = new DelimitedRecord();
		r.addElement(key);
		r.addElement(uniqueId);
		if (messageSummary != null) {
			r.addElement(messageSummary);
		}
		return r;
	}

	public static void recordSent(String pstoreKey, String title,
			SummarySection entry, PageFlow context) throws AppException {
		// The body serializes the title, the entry's id and the context's elements together. Its
		// index line holds the title, two spaces and the current "dd/MM HH:mm", with the current
		// entry's type code as the third field.
		String value = RecordFile.serialize(title, entry.getIdValue(),
				context.elements());
		PersistentStore ps = PersistentStore.getInstance();
		ps.put(pstoreKey, value);
		appendIndexEntry("SentIndex", newIndexEntry(pstoreKey, title + "  "
				+ currentDateTime(), context.getModel().getSummary().getTypeCode()));
	}

	private static void appendIndexEntry(String indexName,
			DelimitedRecord entry) throws AppException {
		PersistentStore ps = PersistentStore.getInstance();
		// The new entry's text goes in front of the existing index string, which keeps the newest
		// entry first.
		String indexValue = ps.get(indexName);
		String newValue = entry.toString();
		ps.put(indexName, newValue + indexValue);
	}

	public static void addInboxMessage(String value, String uniqueId,
			String extendedName, String isUnread) throws AppException {
		PersistentStore ps = PersistentStore.getInstance();
		// The message is stored under its uniqueId, which also serves as the index key. isUnread
		// becomes the third index field.
		ps.put(uniqueId, value);
		appendIndexEntry("InboxIndex", newIndexEntry(uniqueId, extendedName,
				isUnread));
	}

	public static ChannelSection loadEntry(String entryId) throws AppException {
		// Reads the stored record by id and fills a new, empty ChannelSection from it.
		String raw = PersistentStore.getInstance().get(entryId);
		ChannelSection entry = new ChannelSection(null, null, null);
		RecordFile.loadInto(entry, raw);
		return entry;
	}

	public static void buildServiceIndex(RecordIndex newServices,
			RecordIndex localServices, String serviceIndexList)
			throws AppException {
		// Each line's first field is looked up by tag in localServices first, then in newServices.
		// Matches are kept in line order and unmatched names are dropped. The result replaces
		// ServiceIndex in the store before clearServiceIndex is called.
		LineReader r = new LineReader(serviceIndexList);
		RecordIndex installed = new RecordIndex();
		String entry = null;
		DelimitedRecord line;
		while ((entry = r.readLine()) != null) {
			line = new DelimitedRecord(entry);
			String name = line.fieldAt(0);
			line = (DelimitedRecord)localServices.getByTag().get(name);
			if (line != null) {
				installed.addRecord(line);
				continue;
			}
			line = (DelimitedRecord)newServices.getByTag().get(name);
			if (line != null) {
				installed.addRecord(line);
				continue;
			}
			// was not available for installation; silently drop it
		}
		PersistentStore.getInstance().put("ServiceIndex", installed.toString());
		AppSettings.instance.clearServiceIndex();
	}

	public static void notifyNewInbox(String source, String msg) {
		// The id is "X" plus the current milliseconds, and the unread flag is "1". The inbox_new
		// counter is raised only after the message is stored, because a failure jumps straight to
		// the catch.
		try {
			// just append to the inbox, which will make this item become the
			// first item
			addInboxMessage(msg, "X" + System.currentTimeMillis(), source + "  "
					+ currentDateTime(), "1");
			int n = AppSettings.instance.getInt("inbox_new");
			AppSettings.putVar("inbox_new", Integer.toString(n + 1));
		} catch (Throwable t) {
			// ignored
		}
	}
}
