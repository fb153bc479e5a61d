import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

// Plays the city of scene 4 with the keys: the cursor, the build list, a building's dialog
class City {
    final Phone phone;

    City(Phone phone) {
        this.phone = phone;
    }

    // From the trial's menu: Demo, Play, New game
    static City newGame(Phone phone) throws Exception {
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(0);
        phone.choose(0);
        phone.waitScene(4);
        return new City(phone);
    }

    int count() {
        // Read again on every call, because building adds units.
        return Array.getLength(phone.get("Game", "units"));
    }

    Object unit(int i) {
        return Array.get(phone.get("Game", "units"), i);
    }

    int field(Object unit, String name) throws Exception {
        Field field = unit.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Integer) field.get(unit);
    }

    int[] array(Object unit, String name) throws Exception {
        Field field = unit.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(unit);
    }

    Object target(Object cart) throws Exception {
        Field field = cart.getClass().getDeclaredField("target");
        field.setAccessible(true);
        return field.get(cart);
    }

    int resource(int id) {
        return ((int[]) phone.get("Game", "resources"))[id];
    }

    // The building at a tile, found by its foot: -1 for none
    int at(int x, int y) throws Exception {
        for (int i = 0; i < count(); i++) {
            // Positions are in pixels, 16 per tile, and posY is the building's foot, one tile
            // below its top. Tile (10, 23) matches posX 160 and posY 384.
            if (field(unit(i), "posX") == x * 16 && field(unit(i), "posY") == (y + 1) * 16) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves along x, then along y, one press at a time, re-reading the cursor after each. It stops
     * only on the exact tile.
     */
    void cursor(int x, int y) throws Exception {
        while (phone.number("Game", "cursorX") != x) {
            phone.press(phone.number("Game", "cursorX") < x ? Phone.RIGHT : Phone.LEFT);
        }
        while (phone.number("Game", "cursorY") != y) {
            phone.press(phone.number("Game", "cursorY") < y ? Phone.DOWN : Phone.UP);
        }
    }

    void build(int type, int x, int y) throws Exception {
        cursor(x, y);
        phone.press(Phone.FIRE);
        // State 1 is the build list, which FIRE opens on an empty tile.
        assertEquals(1, phone.number("Game", "state"));
        // The list is 0-based and types are 1-based: type 1 sits at selection 0.
        while (phone.number("Game", "buildSel") != type - 1) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // If nothing was built there, at returns -1 and Array.get throws, failing the test.
        assertEquals(type, field(unit(at(x, y)), "type"));
    }

    // Opens the building's dialog, raises the staff of each slot by a number, then orders of a row
    void staff(int x, int y, int... amounts) throws Exception {
        cursor(x, y);
        phone.press(Phone.FIRE);
        // State 4 is a building's dialog.
        assertEquals(4, phone.number("Game", "state"));
        for (int amount : amounts) {
            for (int i = 0; i < amount; i++) {
                phone.press(Phone.RIGHT);
            }
            // DOWN moves to the next slot after each slot's amount.
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    // Opens a building's dialog, moves to a row and raises its orders
    void order(int x, int y, int row, int count) throws Exception {
        cursor(x, y);
        phone.press(Phone.FIRE);
        while (phone.number("Game", "selection") != row) {
            phone.press(Phone.DOWN);
        }
        for (int i = 0; i < count; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
    }

    // Runs the city many ticks at once, behind the pause menu that holds the game's own ticks
    void run(int ticks) throws Exception {
        phone.press(Phone.BACK);
        assertTrue((Boolean) phone.get("Game", "inPauseMenu"));
        // Stops early once the round is over, so extra ticks do not run past the end.
        for (int i = 0; i < ticks && !(Boolean) phone.get("Game", "roundOver"); i++) {
            phone.call("Game", "advance");
        }
        // FIRE leaves the pause menu.
        phone.press(Phone.FIRE);
    }
}
