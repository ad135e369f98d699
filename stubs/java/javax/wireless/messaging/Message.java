/*
 * Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.Message, written for this project
 * so the app's SMS code compiles and runs under MicroEmulator. Only what the app and the SMS
 * stand-in connection use: the destination address.
 */
package javax.wireless.messaging;

public interface Message {

	/** The destination, as sms://number. */
	String getAddress();
}
