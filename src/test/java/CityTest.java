/*
 * Plays one whole game with key presses and City's helpers, checking each milestone on the way.
 * The milestones are the woodcutter's site, two waves of buildings, the third era, a cart changing
 * target, the last building, and the victory page with its record. City.run drives long stretches
 * of ticks from the pause menu and resumes with FIRE, so every phase returns to the running game.
 * Positions are tiles, and most checks read Game fields rather than the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// A new game played with the keys, from the first site to the complete kingdom
public class CityTest {
    @Test
    public void aKingdomIsBuiltAndCompleted() throws Exception {
        Phone phone = Phone.fresh();
        City city = City.newGame(phone);
        phone.hold(Phone.LEFT, 300);
        assertEquals("a short press moves the cursor one tile", 16, phone.number("Game", "cursorX"));
        city.build(1, 10, 23);
        // staff raises each slot by these amounts rather than setting them, so the later 20 and 10
        // come on top of 10 and 3.
        city.staff(10, 23, 10, 3);
        city.run(250);
        assertEquals("the woodcutter's site is built", 1, city.field(city.unit(city.at(10, 23)), "level"));
        city.staff(10, 23, 20, 10);
        int wood = city.resource(7);
        city.run(100);
        assertTrue("wood is cut", city.resource(7) > wood);

        // Each row is building type, tile x, tile y and the raises for its two slots.
        int[][] sites = {{2, 13, 23, 1, 1}, {3, 16, 23, 2, 1}, {4, 19, 23, 5, 1}, {5, 22, 23, 3, 1}, {6, 25, 23, 3, 1}};
        for (int[] site : sites) {
            city.build(site[0], site[1], site[2]);
            city.staff(site[1], site[2], site[3], site[4]);
        }
        city.run(300);
        // A house's dialog returns state to 0 at once.
        city.staff(13, 23, 0);
        assertEquals("a house's window has no row to choose", 0, phone.number("Game", "state"));
        city.staff(19, 23, 20, 4);
        city.staff(22, 23, 3, 1);
        city.staff(25, 23, 2, 1);
        int[][] more = {{7, 10, 26, 2, 1}, {8, 13, 26, 3, 1}, {8, 16, 26, 3, 1}, {8, 19, 26, 3, 1}, {9, 22, 26, 5, 2}, {10, 25, 26, 5, 2}};
        for (int[] site : more) {
            city.build(site[0], site[1], site[2]);
            city.staff(site[1], site[2], site[3], site[4]);
        }
        city.run(1500);
        assertEquals("twelve finished buildings make the third era", 3, phone.number("Game", "era"));

        // A cart of the mill walks to the farm and back
        Object cart = ((Vector<?>) phone.get("Game", "carts")).get(0);
        // Ticks are driven directly behind the pause menu until the cart's target object changes,
        // at most 1000. FIRE then resumes the game.
        Object first = city.target(cart);
        phone.press(Phone.BACK);
        for (int i = 0; i < 1000 && city.target(cart) == first; i++) {
            phone.call("Game", "advance");
        }
        phone.press(Phone.FIRE);
        assertNotSame(first, city.target(cart));

        city.staff(10, 26, 3, 1);
        for (int x = 13; x <= 19; x += 3) {
            city.staff(x, 26, 2, 1);
        }
        // Three orders go on row 1 of the building at 19, 20. The 13500 ticks that follow must
        // turn them into 3 of resource 2.
        city.order(19, 20, 1, 3);
        city.run(13500);
        assertEquals("knights for gold", 3, city.resource(2));
        assertTrue("stone", city.resource(13) >= 1000);

        city.build(11, 14, 30);
        city.staff(14, 30, 10, 5);
        city.run(700);
        city.staff(22, 26, 3, 1);
        city.staff(25, 26, 3);
        city.order(25, 26, 1, 1);
        city.run(400);
        assertEquals("a soldier from the barracks", 1, city.resource(1));
        for (int id : new int[] {5, 6, 9, 12}) {
            assertTrue("resource " + id, city.resource(id) > 0);
        }
        assertTrue("bread", city.resource(11) > 200);
        city.cursor(14, 30);
        // FIRE then RIGHT on the last site ends the round. The dialog must paint over 50 white
        // pixels. The first pixel of each 176-pixel row must not be the title colour, which would
        // show the title running off the left edge.
        phone.press(Phone.FIRE, Phone.RIGHT);
        phone.waitFor(() -> (Boolean) phone.get("Game", "roundOver"));
        String time = (String) phone.call("Game", "formatTime", phone.get("Game", "ticks"));
        assertTrue(phone.paint(0xffffff) > 50);
        for (int y = 0; y < phone.frame.length; y += 176) {
            assertNotEquals("the dialog's title fits the screen", 0xeecc22, phone.frame[y] & 0xffffff);
        }
        phone.press(Phone.FIRE);
        phone.waitScene(39);
        assertEquals("Victory", phone.get("MainScreen", "title"));
        phone.press(Phone.SELECT);
        phone.waitScene(12);
        // The new record is highlighted at row 0 and shows the time formatted from the finishing
        // ticks.
        assertEquals(0, phone.number("MainScreen", "highlightIdx"));
        assertEquals(time, phone.items()[0]);
        phone.stop();
    }
}
