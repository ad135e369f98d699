/*
 * Splits a string on a fixed delimiter string, producing one trimmed token per call to next, which
 * getToken then returns. next returns true while it produced a token and false once the source is
 * used up. "a,b," yields only "a" and "b", while an empty source yields one empty token.
 */
package app.task;

import java.util.Hashtable;

/*
 * Delimited tokenizing
 */
public final class DelimitedTokenizer {
	
	private String token;
	private boolean finished = false;
	private int position = 0;
	private String delimiter;
	private String source;
	public DelimitedTokenizer(String source, String delimiter) {
		this.source = source;
		this.delimiter = delimiter;
		this.position = 0;
		this.finished = false;
	}
	public final boolean next() {
		if (finished) {
			return false;
		}
		int start = position;
		position = source.indexOf(delimiter, start);
		if (position >= 0) {
			token = source.substring(start, position).trim();
			position += delimiter.length();
			if (position < source.length()) {
				return true;
			}
		} else {
			// no further searching possible
			token = source.substring(start).trim();
		}
		finished = true;
		return true;
	}
	public final String getToken() {
		return token;
	}
	public final Hashtable toHashtable() {
		Hashtable result=new Hashtable();
		while(next()) {
			String key=getToken();
			String value=getToken();
			result.put(key, value);
		}
		return result;
	}
}
