/*
 * Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.MessageConnection, written for
 * this project: what Connector.open("sms://number") returns. Only the members the app calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	/** A new message of the given type, addressed to this connection's number. */
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
