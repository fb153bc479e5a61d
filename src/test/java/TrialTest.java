/*
 * Plays three trial games, sees the fourth refused, and tries a purchase that the emulator's SMS
 * billing leaves unpaid. It also checks a paid purchase that lasts across a restart, JAD settings
 * that let neither the trial nor the purchase pass, and the price formatting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The trial's limit, the purchase that billing answers unpaid, and a purchase paid by the test
public class TrialTest {
    /**
     * Waits only until the scene leaves the menu, since the fourth game goes to scene 51 rather
     * than 4.
     */
    void newGame(Phone phone) throws Exception {
        phone.choose(0);
        phone.waitFor(() -> phone.number("GameResources", "nextScreen") < 0 && phone.scene() != 3);
    }

    @Test
    public void theTrialStopsAtItsLimitAndTheUnpaidPurchaseFails() throws Exception {
        Phone phone = Phone.fresh();
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(0);
        for (int game = 1; game <= 3; game++) {
            newGame(phone);
            assertEquals(4, phone.scene());
            // Back opens the pause menu, and up and fire pick the item that leads back to scene 3.
            phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
            phone.waitScene(3);
        }
        newGame(phone);
        phone.waitScene(51);
        assertTrue(phone.body().contains("demo"));
        phone.press(Phone.SELECT, Phone.BACK, Phone.BACK);
        assertEquals(8, phone.number("MainScreen", "menuId"));
        phone.choose(1);
        phone.waitScene(42);
        assertTrue(phone.body().contains("3.00 RUB"));
        phone.press(Phone.SELECT);
        phone.waitScene(45);
        assertTrue((Boolean) phone.call("GameData", "isActivated"));
        phone.stop();
    }

    @Test
    public void aPaidPurchaseUnlocksTheGameForGood() throws Exception {
        // A static switch in the emulator's SMS connection; it is set back after stop, so later
        // purchases go unpaid.
        org.microemu.cldc.sms.Connection.setPaid(true);
        Phone phone = Phone.fresh();
        phone.toMenu();
        phone.choose(1);
        phone.waitScene(42);
        phone.press(Phone.SELECT);
        phone.waitScene(46);
        assertEquals(0, phone.number("MainScreen", "menuId"));
        phone.stop();
        org.microemu.cldc.sms.Connection.setPaid(false);

        // start keeps the stores, so the bought state comes back and the menu opens at 0 instead
        // of the trial's 8.
        Phone restarted = Phone.start();
        restarted.toMenu();
        assertEquals(0, restarted.number("MainScreen", "menuId"));
        assertEquals("Exit", restarted.items()[restarted.items().length - 1]);
        assertEquals(false, restarted.call("GameData", "trialOver"));
        restarted.stop();
    }

    @Test
    public void noSettingPassesTheTrialOrThePurchase() throws Exception {
        org.microemu.cldc.sms.Connection.setPaid(true);
        // These lines replace the JAD's own Param-14 and Param-10 through the key matching in
        // Phone.start.
        Phone phone = Phone.fresh("Param-14: none", "Param-10: +79161234567");
        phone.toMenu();
        phone.choose(1);
        phone.press(Phone.SELECT);
        phone.waitScene(45);
        org.microemu.cldc.sms.Connection.setPaid(false);
        phone.press(Phone.SELECT);
        phone.waitScene(3);
        phone.choose(0);
        phone.choose(0);
        phone.choose(0);
        phone.waitScene(51);
        phone.stop();
    }

    @Test
    public void pricesInHundredthsAreFormatted() throws Exception {
        Phone phone = Phone.fresh();
        // Each pair is an input and its expected text: an amount in hundredths gains a decimal
        // point, so 1999 USD gives 19.99 USD and 5 gives 0.05, while free stays as it is.
        String[][] prices = {{"300 RUB", "3.00 RUB"}, {"1999 USD", "19.99 USD"}, {"5", "0.05"}, {"free", "free"}};
        for (String[] price : prices) {
            assertEquals(price[1], phone.call("GameData", "formatPrice", price[0]));
        }
        phone.stop();
    }
}
