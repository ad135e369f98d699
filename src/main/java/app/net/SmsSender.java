/*
 * Sends one text SMS through the phone's Wireless Messaging API (JSR 120). The platform refuses an
 * address it cannot send to, so a failed send reaches the caller as an exception.
 */
package app.net;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

	public static void sendSms(String number, String text) throws IOException {
		MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
		try {
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
		} finally {
			connection.close();
		}
	}
}
