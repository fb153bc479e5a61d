/*
 * Checks the menu's news entry across two runs of the MIDlet. On a fresh phone the entry is marked
 * with a leading asterisk, and its page shows text, a picture and a started tune. SELECT hands the
 * link to the emulator's message listener and clears the mark. The second run uses Phone.start,
 * and the view count going from 1 to 2 shows the stored views carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;

// The news item in the menu, its page with text and picture, its link handed to the phone
public class NewsTest {
    @Test
    public void theNewsIsShownItsLinkOpenedAndViewsCounted() throws Exception {
        // A one-element array lets the lambda pass back the text the listener receives.
        String[] handled = new String[1];
        Message.addListener((level, title, text, e) -> handled[0] = text);
        Phone phone = Phone.fresh();
        phone.toMenu();
        phone.press(Phone.FIRE);
        assertEquals("* Cathedral week", phone.items()[5]);
        phone.choose(5);
        phone.waitScene(41);
        assertTrue(phone.body().contains("Raise the Cathedral"));
        assertNotNull("the picture", phone.get("MainScreen", "image"));
        assertEquals("the tune", Player.STARTED, ((Player) phone.get("MainScreen", "newsPlayer")).getState());
        assertTrue(phone.paint(0xffffff) > 100);
        phone.press(Phone.SELECT);
        phone.waitScene(3);
        phone.waitFor(() -> handled[0] != null);
        // The handled text only has to end with the link.
        assertTrue(handled[0], handled[0].endsWith("http://lok.example/news"));
        assertEquals("read news is no longer marked", "Cathedral week", phone.items()[5]);
        assertEquals(1, phone.number("GameData", "newsViews"));
        phone.stop();

        Phone restarted = Phone.start();
        restarted.toMenu();
        restarted.press(Phone.FIRE);
        assertEquals("Cathedral week", restarted.items()[5]);
        restarted.choose(5);
        restarted.waitScene(41);
        assertEquals(2, restarted.number("GameData", "newsViews"));
        restarted.stop();
    }

    @Test
    public void newsWithoutTextShowsItsPicture() throws Exception {
        // With an empty News-Text attribute, the page must be mostly picture: more than 1000
        // pixels of its colour.
        Phone phone = Phone.fresh("News-Text:");
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(5);
        phone.waitScene(41);
        assertTrue("the picture", phone.paint(0x204060) > 1000);
        phone.stop();
    }
}
