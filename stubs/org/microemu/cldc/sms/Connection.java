// Stand-in for the SMS centre (see the README): sends go to a local outbox file.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * MicroEmulator opens "sms://" through this class; each text sent is appended to a local outbox
 * file as "address TAB text" on one line. The system property sms.outbox names the file (default
 * sms-outbox.txt).
 */
public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.address = name.substring(name.indexOf("://") + 3);
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	/**
	 * Every type gives a TextMessage in this stub, where MessageConnection.newMessage throws
	 * IllegalArgumentException for an unknown type.
	 */
	public Message newMessage(String type, String to) {
		final String[] fields = { to, null };
		return new TextMessage() {
			public String getAddress() {
				return fields[0];
			}

			public void setAddress(String a) {
				fields[0] = a;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return fields[1];
			}

			public void setPayloadText(String text) {
				fields[1] = text;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the outbox receives nothing");
	}

	public void send(Message message) throws IOException {
		TextMessage text = (TextMessage) message;
		Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
		try {
			out.write(text.getAddress() + "\t" + text.getPayloadText() + "\n");
		} finally {
			out.close();
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
