/*
 * Stand-in for the phone's SMS, not the phone's own: MicroEmulator opens
 * "sms://" addresses through this class. It sends a text message by printing
 * the number and the text on standard output, and refuses an address with an
 * empty phone number or one that is not digits, as a phone does. It stays out
 * of the MIDlet jar.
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
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (number.length() == 0) {
            throw new IOException("No phone number in " + name);
        }
        for (int i = 0; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i))) {
                throw new IllegalArgumentException("Invalid address " + name);
            }
        }
        return this;
    }

    public Message newMessage(String type) {
        return new Text("sms://+" + number);
    }

    public Message newMessage(String type, String address) {
        return new Text(address);
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public int numberOfSegments(Message message) {
        // Always 1 whatever the text's length, where JSR 120 counts the segments the message
        // needs.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("Receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("Receiving is not supported");
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
