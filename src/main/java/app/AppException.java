/*
 * Carries a numeric code that is also an index into the HelpText lines.
 */
package app;

public final class AppException extends Exception {

	public int errorCode;

	public AppException(int errCode) {
		this.errorCode = errCode;
	}

	public final String getErrorText() {
		return HelpText.getLine(this.errorCode);
	}
}
