/*
 * Saves a city with one staffed building from the pause menu, returns to the main menu and loads
 * the first slot. It then checks the unit count, the building's carried goods and progress, the
 * stock and the tick count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A city saved from the pause menu is listed in scene 10 and loads back as it was
public class SaveLoadTest {
    @Test
    public void aSavedCityLoadsBack() throws Exception {
        Phone phone = Phone.fresh();
        City city = City.newGame(phone);
        city.build(1, 15, 23);
        city.staff(15, 23, 10, 3);
        // Back opens the pause menu, and down and fire pick its second item.
        phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
        assertEquals(3, phone.number("Game", "state"));
        phone.press(Phone.FIRE);
        phone.press(Phone.BACK);
        int ticks = phone.number("Game", "ticks");
        // Cloned, so later changes by the game to the shared array leave the saved-time copy as it
        // was.
        int[] stock = ((int[]) phone.get("Game", "resources")).clone();
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitScene(3);

        phone.choose(1);
        phone.waitScene(10);
        assertTrue(phone.paint(0xffffff) > 30);
        // The slot's name is the era and the formatted time of the save, joined by two spaces.
        assertEquals("Era 1  " + phone.call("Game", "formatTime", ticks), ((String[]) phone.get("Game", "slotNames"))[0]);
        phone.press(Phone.FIRE);
        phone.waitScene(4);
        assertEquals(2, city.count());
        Object woodcutter = city.unit(city.at(15, 23));
        assertArrayEquals(new int[] {10, 3}, city.array(woodcutter, "carried"));
        assertTrue(city.array(woodcutter, "stageProgress")[0] > 0);
        assertArrayEquals(stock, (int[]) phone.get("Game", "resources"));
        // At least, not equal, since the loaded game may tick before this read.
        assertTrue(phone.number("Game", "ticks") >= ticks);
        phone.stop();
    }
}
