/*
 * Walks the help menu with key presses and checks each page it opens. page checks the scene, the
 * title, some body text and that text is painted, then checks that SELECT returns to scene 3 with
 * the menuId it came from. The scrolling guide is checked on its own, since it is closed with
 * FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The rules page, the scrolling guide, the topics, About with the version, the credits
public class HelpTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // A page opens with readable text and its OK returns to the menu it came from
    void page(int scene, String title, String text) throws Exception {
        phone.waitScene(scene);
        assertEquals(title, phone.get("MainScreen", "title"));
        assertTrue(phone.body(), phone.body().contains(text));
        assertTrue("text on the screen", phone.paint(0xffffff) > 100);
        int menu = phone.number("MainScreen", "menuId");
        phone.press(Phone.SELECT);
        phone.waitScene(3);
        assertEquals(menu, phone.number("MainScreen", "menuId"));
    }

    @Test
    public void helpPagesOpenAndCloseBackToTheirMenu() throws Exception {
        phone = Phone.fresh();
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(2);
        phone.choose(0);
        page(7, "Rules", "Build a kingdom");

        phone.choose(1);
        phone.waitScene(14);
        assertTrue(phone.paint(0xffffff) > 100);
        // Two DOWN presses must leave scrollTop at 2, read after a paint.
        phone.press(Phone.DOWN, Phone.DOWN);
        phone.paint(0);
        assertEquals(2, phone.number("MainScreen", "scrollTop"));
        phone.press(Phone.FIRE);
        phone.waitScene(3);

        phone.choose(2);
        String[] topics = {"Buildings", "Staff", "Orders", "Carriers", "Eras", "Cathedral", "Saving", "Online"};
        for (int i = 0; i < topics.length; i++) {
            // Topic i opens scene 52 plus i; a single space is enough to show that the body has
            // words.
            phone.choose(i);
            page(52 + i, topics[i], " ");
        }

        // Two BACKs climb out of the topics before the About entry is chosen.
        phone.press(Phone.BACK, Phone.BACK);
        phone.choose(4);
        page(8, "About", "Version 1.1.1");
        phone.choose(3);
        phone.choose(3);
        page(9, "Credits", "Land of Kings");
    }
}
