/*
 * Keeps small persistent data apart from the game settings. Loading the class reads three counters
 * and two flags from record 1 of its own record store, then takes the news text, title, link,
 * picture and music from application properties and bundled resources. saveState writes the same
 * five values in the same order. getParam feeds trialOver, which compares the registration count
 * to a limit, and buyActivation, which marks the copy as bought once sendSms reports that the
 * message was sent. formatPrice turns an amount in hundredths into a decimal string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The game's own data beside the settings: counters, the purchase, the news and the JAD parameters
public final class GameData {
    public static int smsCounter;
    public static int registrationCount;
    public static int newsViews;
    private static boolean bought;
    private static boolean newsRead;

    public static String newsTitle;
    public static String newsText;
    public static byte[] newsImage;
    public static byte[] newsMusic;
    public static String newsLink;

    static {
        try {
            // Opened without creating; on first run this throws, so the counters stay at 0 and
            // both flags at false.
            RecordStore storage = RecordStore.openRecordStore("Land_of_Kings_data", false);
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(storage.getRecord(1)));
                smsCounter = stream.readInt();
                registrationCount = stream.readInt();
                newsViews = stream.readInt();
                bought = stream.readBoolean();
                newsRead = stream.readBoolean();
            } finally {
                storage.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        newsText = Application.instance.getAppProperty("News-Text");
        if (newsText == null) {
            newsText = "";
        }
        newsLink = Application.instance.getAppProperty("News-Link");
        // readFile gives whatever bytes were read before any failure, so a missing or null name
        // gives an empty array.
        newsImage = readFile(Application.instance.getAppProperty("News-Image"));
        newsMusic = readFile(Application.instance.getAppProperty("News-Music"));
        markTitle();
    }

    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(smsCounter);
            stream.writeInt(registrationCount);
            stream.writeInt(newsViews);
            stream.writeBoolean(bought);
            stream.writeBoolean(newsRead);
            byte[] data = bytes.toByteArray();
            RecordStore storage = RecordStore.openRecordStore("Land_of_Kings_data", true);
            try {
                // Record 1 is overwritten when it exists; otherwise the first added record gets id
                // 1.
                if (storage.getNumRecords() > 0) {
                    storage.setRecord(1, data, 0, data.length);
                } else {
                    storage.addRecord(data, 0, data.length);
                }
            } finally {
                storage.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // Parameter n of the JAD (5 version, 9 log-on entry, 10/11 billing number and text, 12 price, 13 link, 14 trial games)
    public static String getParam(int n) {
        return Application.instance.getAppProperty("Param-" + n);
    }

    private static byte[] readFile(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream stream = Application.instance.getClass().getResourceAsStream(name);
            // Copies one byte at a time until read returns -1.
            for (int b = stream.read(); b >= 0; b = stream.read()) {
                bytes.write(b);
            }
            stream.close();
        } catch (Exception ex) {
        }
        return bytes.toByteArray();
    }

    // An unread news item is marked in the menu
    private static void markTitle() {
        newsTitle = Application.instance.getAppProperty("News-Title");
        if (newsTitle == null) {
            // Without a title property, text 207 is used.
            newsTitle = GameResources.getText(207);
        }
        if (!newsRead) {
            // While unread, the title carries a leading "* ".
            newsTitle = "* " + newsTitle;
        }
    }

    public static void markNewsRead() {
        // Only the in-memory flag changes here; it is stored the next time saveState runs.
        newsRead = true;
        markTitle();
    }

    public static void openLink() {
        try {
            Application.instance.platformRequest(newsLink);
        } catch (Exception ex) {
        }
    }

    // A trial copy that can still be bought
    public static boolean isActivated() {
        // Returns true until the purchase has succeeded, so trialOver applies only before buying.
        return !bought;
    }

    // Without a readable limit the trial allows no game
    public static boolean trialOver() {
        int limit = 0;
        try {
            // A missing or non-numeric parameter keeps the limit at 0.
            limit = Integer.parseInt(getParam(14));
        } catch (Exception ex) {
        }
        // With a limit of 3, an unbought copy is over once registrationCount reaches 4.
        return isActivated() && registrationCount > limit;
    }

    // The purchase is a premium message to the billing short number; it is bought once billing takes it
    public static boolean buyActivation() {
        String number = getParam(10);
        // The number must be present and at most six characters, and bought is set only when the
        // send succeeds.
        if (number == null || number.length() > 6 || !sendSms(number, getParam(11))) {
            return false;
        }
        bought = true;
        saveState();
        return true;
    }

    // "300 RUB" (an amount in hundredths and its currency) reads "3.00 RUB"; other names stay as they are
    public static String formatPrice(String price) {
        int space = price.indexOf(' ');
        try {
            int amount = Integer.parseInt(space < 0 ? price : price.substring(0, space));
            // "1999 X" reads "19.99 X", and "5" reads "0.05"; text that is not a number comes back
            // unchanged.
            return new StringBuffer().append(amount / 100).append('.').append(amount % 100 / 10)
                .append(amount % 10).append(space < 0 ? "" : price.substring(space)).toString();
        } catch (NumberFormatException ex) {
            return price;
        }
    }

    public static boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        try {
            // If open fails, connection stays null, and the close in finally throws, which the
            // inner catch takes.
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Throwable ex) {
            return false;
        } finally {
            try {
                connection.close();
            } catch (Throwable ex) {
            }
        }
    }
}
