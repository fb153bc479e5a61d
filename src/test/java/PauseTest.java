/*
 * Checks both ways into the pause menu, the back softkey and a pauseApp call from the emulator.
 * While paused, the tick count must stand still and the menu must be drawn; fire resumes play, and
 * the third item leaves to menu 7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

// The pause menu from the right softkey and when the phone hides the game; resume and leave
public class PauseTest {
    @Test
    public void thePauseMenuHoldsTheCityResumesAndLeaves() throws Exception {
        Phone phone = Phone.fresh();
        City.newGame(phone);
        phone.press(Phone.BACK);
        assertTrue((Boolean) phone.get("Game", "inPauseMenu"));
        int ticks = phone.number("Game", "ticks");
        // While the game runs, ticks grow within 300 ms, so a count that has not moved shows the
        // loop is held.
        Thread.sleep(300);
        assertEquals("the city waits", ticks, phone.number("Game", "ticks"));
        assertTrue(phone.paint(0xffffff) > 30);
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("Game", "inPauseMenu"));
        phone.waitFor(() -> phone.number("Game", "ticks") > ticks);

        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertTrue((Boolean) phone.get("Game", "inPauseMenu"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        int[][] items = (int[][]) phone.get("Game", "pauseItems");
        assertArrayEquals(new int[] {15, 4}, items[2]);
        // Two downs from the first item reach the item whose entry is checked above.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitScene(3);
        assertEquals(7, phone.number("MainScreen", "menuId"));
        phone.stop();
    }
}
