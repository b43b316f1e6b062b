// Stand-in for the phone's message service, which this machine lacks: MicroEmulator's Connector
// opens "sms://<number>" through this class, and each message sent is appended to the outbox file
// (system property sms.outbox, default target/sms-outbox.txt) as one line: number, a tab, the text.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.number = name.substring("sms://".length());
        if (c.number.isEmpty()) {
            throw new IOException("no number: " + name);
        }
        return c;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String line = number + "\t" + ((Text) message).text + "\n";
        try (OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "target/sms-outbox.txt"), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
