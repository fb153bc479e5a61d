/*
 * Wins a round, opens the records and finds that round's time highlighted there. It then restarts
 * without clearing the record stores and finds the same time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The time of a won game is in the records, highlighted, and still there after a restart
public class RecordsTest {
    @Test
    public void aWonGamesTimeIsRecordedAndKept() throws Exception {
        Phone phone = Phone.fresh();
        City city = City.newGame(phone);
        ((int[]) phone.get("Game", "resources"))[13] = 1000;
        city.build(11, 14, 30);
        city.staff(14, 30, 10, 5);
        city.run(700);
        phone.press(Phone.FIRE, Phone.RIGHT);
        phone.waitFor(() -> (Boolean) phone.get("Game", "roundOver"));
        // Formatted by the game's own formatTime, so the text compares equal to the list entry.
        String time = (String) phone.call("Game", "formatTime", phone.get("Game", "ticks"));
        phone.press(Phone.FIRE);
        phone.waitScene(39);
        phone.press(Phone.SELECT);
        phone.waitScene(12);
        assertEquals(0, phone.number("MainScreen", "highlightIdx"));
        assertEquals(time, phone.items()[0]);
        phone.stop();

        Phone restarted = Phone.start();
        restarted.toMenu();
        restarted.press(Phone.FIRE);
        restarted.choose(1);
        restarted.waitScene(12);
        // After the restart the time is still listed but no longer highlighted.
        assertEquals(-1, restarted.number("MainScreen", "highlightIdx"));
        assertEquals(time, restarted.items()[0]);
        restarted.stop();
    }
}
