/*
 * BILLING STAND-IN (not part of the game): the "sms://" protocol for MicroEmulator, which finds a
 * protocol by this class name. The game buys products by SMS; here no message is ever sent:
 * send() refuses with an IOException, so the game shows its own "send failed" page and nothing
 * is bought. Only a test's own call to acceptForTest(true) makes it accept messages.
 * It must stand ahead of microemu-jsr-120 (whose class of this name opens nothing) on the class path.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private static boolean accepting;

	private String address;

	/** For tests only: make send() accept messages instead of refusing them. */
	public static void acceptForTest(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	/**
	 * Real JSR 120 receive blocks until a message arrives; this one throws at once.
	 */
	public Message receive() throws IOException {
		throw new IOException("no messages");
	}

	public void send(Message message) throws IOException {
		if (!accepting) {
			throw new IOException("SMS refused: billing stand-in");
		}
	}

	/**
	 * The listener is ignored here, while JSR 120 registers it.
	 */
	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String payload) {
			this.payload = payload;
		}
	}
}
