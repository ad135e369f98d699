/*
 * Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.TextMessage, written for this
 * project: a message whose payload is text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);

	String getPayloadText();
}
