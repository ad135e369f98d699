/*
 * What an HttpClient post brought back: the status code, the body text (never null, empty when
 * nothing was read) and the reply headers, looked up without regard to the case of their names.
 */
package app.net;

import java.util.Hashtable;

public final class HttpResponse {

	public int statusCode = 0;
	public StringBuffer body = new StringBuffer();
	// Header values keyed by the lower-case header name.
	private Hashtable headers = new Hashtable();

	final void addHeader(String name, String value) {
		// A name sent twice keeps its first value.
		if (name != null && value != null && !headers.containsKey(name.toLowerCase())) {
			headers.put(name.toLowerCase(), value);
		}
	}

	public final String getHeader(String name) {
		return (String) headers.get(name.toLowerCase());
	}
}
