/*
 * Changes all three settings of menu 1, leaves through the exit question, then starts again
 * without clearing the stores. It finds the same settings and a drawn screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The settings of menu 1 change and are kept across Exit and a new start
public class SettingsTest {
    @Test
    public void settingsAreKeptAcrossExitAndRestart() throws Exception {
        Phone phone = Phone.fresh();
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(3);
        assertEquals(1, phone.number("MainScreen", "menuId"));
        assertArrayEquals(new String[] {"Music: random", "Speed: normal", "Vibration: on", "Credits"}, phone.items());
        // Music steps from random to track 1, and playingTrack becomes 0 for it.
        phone.choose(0);
        assertEquals("Music: track 1", phone.items()[0]);
        assertEquals("track 1 plays", 0, phone.number("GameResources", "playingTrack"));
        // Three more steps reach off, which sets playingTrack to -1 and clears the player.
        for (int i = 0; i < 3; i++) {
            phone.choose(0);
        }
        assertEquals("Music: off", phone.items()[0]);
        assertEquals(-1, phone.number("GameResources", "playingTrack"));
        assertNull(phone.get("GameResources", "player"));
        // Two steps take music from off back to track 1, and one step each turns speed to fast and
        // vibration off.
        phone.choose(0);
        phone.choose(0);
        phone.choose(1);
        phone.choose(2);
        assertArrayEquals(new String[] {"Music: track 1", "Speed: fast", "Vibration: off", "Credits"}, phone.items());

        // Back to the trial's root, to the exit question: "No" returns to the menu, "Exit" ends the MIDlet
        phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        assertEquals(2, phone.number("MainScreen", "menuId"));
        phone.choose(1);
        assertEquals(0, phone.number("MainScreen", "menuId"));
        phone.press(Phone.BACK, Phone.BACK);
        phone.choose(0);
        // A final copy for the lambda, since phone is given a new value below.
        Phone exited = phone;
        phone.waitFor(() -> (Boolean) exited.get("Application", "destroyed"));

        // start, not fresh, so the record stores from the first run are kept.
        phone = Phone.start();
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(3);
        assertArrayEquals(new String[] {"Music: track 1", "Speed: fast", "Vibration: off", "Credits"}, phone.items());
        assertTrue(phone.paint(0xffffff) > 30);
        phone.stop();
    }
}
