/*
 * Walks from the logo to the trial's menu 8, checks its items and drawn text, then goes into the
 * full menu 0 and back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Logo, title, the music page, the trial's menu 8; Demo opens menu 0 and back returns
public class StartTest {
    Phone phone;

    /**
     * Runs even when the test fails, so the phone is stopped before the next test starts one.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startsOnTheTrialMenuAndDemoOpensTheWholeMenu() throws Exception {
        phone = Phone.fresh();
        phone.toMenu();
        assertEquals(8, phone.number("MainScreen", "menuId"));
        assertArrayEquals(new String[] {"Demo", "Buy", "Exit"}, (String[]) phone.get("MainScreen", "menuItems"));
        // More than 50 white pixels show that the menu text was painted.
        assertTrue("menu text on the screen", phone.paint(0xffffff) > 50);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.number("MainScreen", "menuId"));
        assertEquals("Play", ((String[]) phone.get("MainScreen", "menuItems"))[0]);
        phone.press(Phone.BACK);
        assertEquals(8, phone.number("MainScreen", "menuId"));
    }
}
