/*
 * Stand-in for the phone's WMA/SMS transport, written for this project. MicroEmulator's Connector
 * turns "sms://..." into new org.microemu.cldc.sms.Connection().openConnection(name, mode,
 * timeouts). Like a phone, it refuses an address that is not a phone number (digits with an
 * optional leading +) with IllegalArgumentException. Each sent text message becomes one line,
 * "SMS to <number>: <text>", on standard output and, when the system property sms.file names a
 * file, appended to that file (UTF-8).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private static final String SCHEME = "sms://";

	private String number;
	private boolean closed = false;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		String address = name.startsWith(SCHEME) ? name.substring(SCHEME.length()) : "";
		if (!address.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("Not a phone number: " + name);
		}
		number = address;
		return this;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Unsupported message type: " + type);
		}
		return new Text(SCHEME + number);
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		if (!(msg instanceof TextMessage)) {
			throw new IllegalArgumentException("Not a text message");
		}
		String text = ((TextMessage) msg).getPayloadText();
		String line = "SMS to " + msg.getAddress().substring(SCHEME.length()) + ": "
				+ (text == null ? "" : text);
		synchronized (Connection.class) {
			System.out.println(line);
			String file = System.getProperty("sms.file");
			if (file != null && file.length() > 0) {
				try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true),
						StandardCharsets.UTF_8)) {
					out.write(line + "\n");
				}
			}
		}
	}

	public void close() {
		closed = true;
	}

	/** The text message this connection hands out. */
	private static final class Text implements TextMessage {

		private final String address;
		private String payload;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String data) {
			payload = data;
		}

		public String getPayloadText() {
			return payload;
		}
	}
}
