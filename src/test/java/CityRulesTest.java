/*
 * Drives Game, Building and MainScreen through Phone's reflective calls rather than keys. Each
 * test starts from a fresh phone held in its menu, resets the game, places units directly with
 * addUnit and advances the city one call per tick. Tests set the city's stores by writing into
 * stock and read back what the game used or made, so stock must be the game's own resources array.
 * start rebuilds all shared state and stop ends the phone, so no test depends on another's order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The rules the city rests on, run on Game and Building while the MIDlet waits in its menu
public class CityRulesTest {
    Phone phone;
    City city;
    /**
     * Fetched after reset, so it is the array the reset game works on; the save test fetches it
     * again after load.
     */
    int[] stock;

    @Before
    public void start() throws Exception {
        phone = Phone.fresh();
        phone.toMenu();
        city = new City(phone);
        // The game is reset by a direct call, so scene 4 is never entered and the menu keeps
        // running while the tests drive the city.
        phone.call("Game", "reset");
        stock = (int[]) phone.get("Game", "resources");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Tile column x becomes pixels by times 16 and the row is fixed at tile 24, so x 10 places the
     * unit at 160, 384. The staff numbers are copied into the front of carried, and a list longer
     * than carried would throw.
     */
    Object add(int type, int level, int x, int... staff) throws Exception {
        Object unit = phone.call("Game", "addUnit", type, level, x * 16, 24 * 16);
        System.arraycopy(staff, 0, city.array(unit, "carried"), 0, staff.length);
        return unit;
    }

    /**
     * Exactly count ticks pass, with no frames or key handling in between.
     */
    void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            phone.call("Game", "advance");
        }
    }

    @Test
    public void aSiteIsBuiltOnlyWithItsInputs() throws Exception {
        // With 29 of resource 7 the level-0 type 2 site stays at level 0 for 100 ticks. With 30 it
        // reaches level 1 within 60 ticks and uses all 30, so 30 is the exact threshold.
        stock[7] = 29;
        Object house = add(2, 0, 10, 1, 1);
        ticks(100);
        assertEquals(0, city.field(house, "level"));
        stock[7] = 30;
        ticks(60);
        assertEquals(1, city.field(house, "level"));
        assertEquals(0, stock[7]);
    }

    @Test
    public void staffIsTakenFromTheReservesInTurn() throws Exception {
        // Twelve in the reserve against two buildings asking 10 each: the first added gets its
        // full 10, the second only the 2 left. The reserve is not consumed, and the fully staffed
        // building advances faster.
        stock[0] = 12;
        Object first = add(1, 0, 10, 10, 3);
        Object second = add(1, 0, 13, 10, 3);
        ticks(1);
        assertArrayEquals(new int[] {10, 3}, city.array(first, "carried"));
        assertArrayEquals(new int[] {2, 3}, city.array(second, "carried"));
        assertEquals("people are not used up", 12, stock[0]);
        assertTrue(city.array(first, "stageProgress")[0] > city.array(second, "stageProgress")[0]);
    }

    @Test
    public void aLimitedBuildingGoesAtItsLimit() throws Exception {
        Object woodcutter = add(1, 1, 10, 20, 10);
        Field produced = woodcutter.getClass().getDeclaredField("produced");
        produced.setAccessible(true);
        // Setting produced to 499 by reflection leaves the building alive for four ticks. On the
        // fifth it yields one more of resource 7 and leaves the unit list in the same tick.
        produced.set(woodcutter, 499);
        int units = city.count();
        int wood = stock[7];
        ticks(4);
        assertEquals(units, city.count());
        ticks(1);
        assertEquals(units - 1, city.count());
        assertEquals(wood + 1, stock[7]);
    }

    @Test
    public void aSavedCityLoadsBackAsItWas() throws Exception {
        add(5, 1, 10, 3, 1);
        add(4, 1, 13, 20, 4);
        ticks(40);
        // The loop stops on a tick where the first cart is between tiles (x not a multiple of 16),
        // so the save captures a cart in mid-move.
        while (city.field(((Vector<?>) phone.get("Game", "carts")).get(0), "x") % 16 == 0) {
            ticks(1);
        }
        // After saving to slot 2 and noting ticks and stores, 300 more ticks change the state that
        // load must then overwrite.
        phone.call("Game", "save", 2);
        int ticks = phone.number("Game", "ticks");
        int[] saved = stock.clone();
        ticks(300);
        assertTrue((Boolean) phone.call("Game", "load", 2));
        assertEquals(ticks, phone.number("Game", "ticks"));
        assertArrayEquals(saved, (int[]) phone.get("Game", "resources"));
        assertEquals(3, city.count());
        Object mill = city.unit(1);
        assertEquals(5, city.field(mill, "type"));
        assertArrayEquals(new int[] {3, 1}, city.array(mill, "carried"));
        // Each of 40 ticks after load checks that the cart's y is still on a 16-pixel row, so a
        // cart restored in mid-move stays on its line.
        for (int i = 0; i < 40; i++) {
            ticks(1);
            Object cart = ((Vector<?>) phone.get("Game", "carts")).get(0);
            assertEquals("a loaded cart keeps to its row", 0, city.field(cart, "y") % 16);
        }
        // Slot 0 was never written on this fresh phone, so load reports false.
        assertFalse("an empty slot loads nothing", (Boolean) phone.call("Game", "load", 0));
    }

    @Test
    public void cartsThatMeetHeadOnGetPast() throws Exception {
        // Two buildings six tiles apart on one row. Each cart's x and y are set from its first
        // target's targetX and targetY (the field name upper-cased), then it is retargeted at the
        // other end, so the carts start facing each other.
        Object[] ends = {add(1, 0, 10), add(1, 0, 16)};
        Method setTarget = phone.type("Bot").getDeclaredMethod("setTarget", ends[0].getClass());
        setTarget.setAccessible(true);
        Object[] carts = new Object[2];
        for (int i = 0; i < 2; i++) {
            carts[i] = phone.type("Bot").newInstance();
            setTarget.invoke(carts[i], ends[i]);
            for (String name : new String[] {"x", "y"}) {
                Field field = carts[i].getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(carts[i], city.field(carts[i], "target" + name.toUpperCase()));
            }
            setTarget.invoke(carts[i], ends[1 - i]);
            phone.call("Game", "addCart", carts[i]);
        }
        // After 200 ticks, each cart must stand on its targetX; carts that blocked each other
        // would fail here.
        ticks(200);
        for (int i = 0; i < 2; i++) {
            assertEquals("a cart is at its target", city.field(carts[i], "targetX"), city.field(carts[i], "x"));
        }
    }

    @Test
    public void recordsAreKeptFastestFirst() throws Exception {
        // Each time becomes the game's ticks before insertRecord, and places gives the highlighted
        // row. 300 goes first, 100 pushes it to row 0, and 200 lands at row 1. 500 lands at row 3,
        // and then 400 takes row 3 from it. 600 falls outside the five rows and gives -1.
        int[] times = {300, 100, 200, 500, 400, 600};
        int[] places = {0, 0, 1, 3, 3, -1};
        for (int i = 0; i < times.length; i++) {
            phone.set("Game", "ticks", times[i]);
            phone.call("MainScreen", "insertRecord");
            assertEquals(places[i], phone.number("MainScreen", "highlightIdx"));
        }
        // The five kept records are ints stored 4 bytes apart from offset 145, in order 100 to
        // 500.
        for (int i = 0; i < 5; i++) {
            assertEquals((i + 1) * 100, phone.call("GameResources", "readInt", 145 + i * 4));
        }
    }
}
