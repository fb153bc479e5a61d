/*
 * Sends the game's link to a friend's number through the recommend pages and reads the message
 * that the emulator writes to the outbox file. An empty number keeps the form on screen, and a
 * two-digit number ends on scene 45.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// A friend's number (empty refused, symbols dropped) gets the link by SMS; a failed send shows the error page
public class RecommendTest {
    @Test
    public void theLinkIsSentByMessageAndAFailedSendIsShown() throws Exception {
        File outbox = new File(System.getProperty("sms.outbox"));
        // Deleted first, so the file read later holds only this run's message.
        outbox.delete();
        Phone phone = Phone.fresh();
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(6);
        phone.waitScene(47);
        phone.press(Phone.SELECT);
        phone.waitScene(48);
        phone.form(true, "");
        // A refused number leaves the scene as it was, so there is nothing to wait for but time.
        Thread.sleep(200);
        assertEquals("an empty number is refused", 48, phone.scene());
        phone.form(true, "9161234567");
        phone.waitScene(50);
        assertTrue(phone.body().contains("9161234567"));
        String sent = new String(Files.readAllBytes(outbox.toPath()));
        // The ten digits typed are sent with +7 in front: 9161234567 goes to +79161234567.
        assertTrue(sent, sent.contains("To +79161234567: Land of Kings, a city-building game for your phone: http://lok.example/get"));

        phone.press(Phone.SELECT);
        phone.waitScene(3);
        phone.choose(6);
        phone.waitScene(47);
        phone.press(Phone.SELECT);
        phone.form(true, "12");
        phone.waitScene(45);
        phone.stop();
    }

    @Test
    public void symbolsAreDroppedFromTheNumberAndAMissingLinkIsLeftOut() throws Exception {
        File outbox = new File(System.getProperty("sms.outbox"));
        outbox.delete();
        Phone phone = Phone.fresh("Param-13:");
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(6);
        phone.waitScene(47);
        phone.press(Phone.SELECT);
        // Dashes are dropped, so 916-12--34 becomes +79161234; with Param-13 left out of the JAD,
        // the text ends after its colon and space.
        phone.form(true, "916-12--34");
        phone.waitScene(50);
        assertEquals("To +79161234: Land of Kings, a city-building game for your phone: \n",
            new String(Files.readAllBytes(outbox.toPath())));
        phone.stop();
    }
}
