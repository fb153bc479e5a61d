// Stand-in for the phone's messaging and for billing: MicroEmulator opens "sms://number" through
// this class. A message to a phone number is delivered to the file named by the system property
// sms.outbox (default sms-outbox.txt) and to the console. A message to a short number (six digits
// or fewer) is a purchase through billing, which answers unpaid unless a test has called setPaid.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean paid;
    private String number;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String value) {
                text = value;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        if (number.matches("[0-9]{1,6}")) {
            if (!paid) {
                throw new IOException("billing: " + number + " not paid");
            }
            System.out.println("Billing " + number + " charged for: " + text);
            return;
        }
        if (!number.matches("\\+?[0-9]{7,15}")) {
            throw new IOException("no such number: " + number);
        }
        try (FileWriter outbox = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true)) {
            outbox.write("To " + number + ": " + text + "\n");
        }
        System.out.println("SMS to " + number + ": " + text);
    }

    public void close() {
    }
}
