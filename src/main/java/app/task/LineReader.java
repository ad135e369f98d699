/*
 * Returns the trimmed lines of a string one at a time, split on '\n'. Blank lines are skipped by
 * recursing, and null is returned once the text is used up. Trimming also removes a trailing '\r'.
 */
package app.task;

/*
 * To read lines as flagged by \n
 */
public final class LineReader {
	
	boolean finished = false;
	private int lineEnd = 0;
	private int offset = 0;
	private String text;
	
	public LineReader(String text) {
		this.text = text;
		this.lineEnd = 0;
		this.offset = 0;
		this.finished = false;
	}
	
	public final String readLine() {
		if (this.finished) {
			return null;
		}
		this.lineEnd = this.text.indexOf("\n", this.offset);
		if (this.lineEnd < 0) {
			this.finished = true;
			String text = this.text.substring(this.offset).trim();
			if (text.length() > 0) {
				return text;
			}
			return null;
		}
		String result = this.text.substring(this.offset, this.lineEnd).trim();
		// offset moves past the newline, so the next call starts on the following line.
		this.offset = this.lineEnd + 1;
		if (result.length() == 0) {
			return readLine();
		}
		return result;
	}
}
