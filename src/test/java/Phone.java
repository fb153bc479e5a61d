/*
 * Drives one run of the game the way a user would, and reads the game's state by reflection. A
 * test begins with fresh or start, which must finish first because every other method goes through
 * the midlet it sets. After that, press, hold, choose and form send input, while get, number, set
 * and call reach static members of the game's classes as loaded for that run. Every wait polls
 * every 20 ms and fails after about six seconds, naming the scene it is on. stop ends the run, and
 * a later start without fresh keeps the record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The MIDlet in MicroEmulator's headless mode: started from target/classes by the emulator's own
// class loader (so each start is a fresh program), its record stores in files under target/home.
public class Phone {
    /**
     * The keypad keys are the digit characters '2', '8', '4', '6' and '5', not their numeric
     * values; the two softkeys use the negative codes as they stand.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SELECT = -6, BACK = -7;
    static final File HOME = new File(System.getProperty("user.home"));

    /**
     * Set by start to the MIDlet that this run created; its class loader decides which copies of
     * the game's classes type finds.
     */
    MIDlet midlet;
    /**
     * Volatile because the repaint listener writes it on the emulator's thread while paint polls
     * it from the test's thread.
     */
    volatile int[] frame;

    // A new phone with empty record stores; extra lines go into the JAD, "Name:" alone leaves one out
    static Phone fresh(String... jadLines) throws Exception {
        // Removes the .microemulator folder under the home directory before the run, which is what
        // start alone leaves in place.
        deleteAll(new File(HOME, ".microemulator"));
        return start(jadLines);
    }

    static Phone start(String... jadLines) throws Exception {
        File jad = new File("target/test.jad");
        StringBuilder text = new StringBuilder();
        for (String line : jadLines) {
            text.append(line).append('\n');
        }
        for (String line : java.nio.file.Files.readAllLines(new File("src/main/jad/LandOfKings.jad").toPath())) {
            // The key is the text up to and including the first colon, so a caller's "Param-13:"
            // line keeps the JAD's "Param-13: ..." line out; a line with no colon gives an empty
            // key, which indexOf always finds, so that line is dropped.
            if (text.indexOf(line.substring(0, line.indexOf(':') + 1)) < 0) {
                text.append(line).append('\n');
            }
        }
        try (FileWriter out = new FileWriter(jad)) {
            // Lines that are only a key and a colon are removed, so "Param-13:" from a caller
            // leaves that key out of the JAD altogether.
            out.write(text.toString().replaceAll("(?m)^[^ \n]+:\n", ""));
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad.getPath(),
            "--appclasspath", "target/classes", "Application"});
        Phone phone = new Phone();
        // Polls up to 100 times at 50 ms, about five seconds, until the emulator reports a MIDlet
        // other than the one from before this start.
        for (int i = 0; i < 100 && (phone.midlet == null || phone.midlet == before); i++) {
            Thread.sleep(50);
            phone.midlet = MIDletBridge.getCurrentMIDlet();
        }
        // The display component is reached through a private field of the device display, so its
        // repaint listener can copy each painted frame.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
            .addDisplayRepaintListener(image -> {
                // getData() keeps the pixels of the first frame; getRGB reads the frame now painted
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                phone.frame = pixels;
            });
        // The game's currentScreen must be set before any test input, since the later waits read
        // the game's static state.
        phone.waitFor(() -> phone.get("GameCanvas", "currentScreen") != null);
        return phone;
    }

    static void deleteAll(File file) {
        // listFiles is null for a plain or missing file, and children go first because a directory
        // is only deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's class loader gives the classes of this run, with their
        // statics, not the copies on the test's own classpath.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String type, String name) {
        try {
            Field field = type(type).getDeclaredField(name);
            field.setAccessible(true);
            // Only static fields are read; checked exceptions are wrapped as unchecked so get can
            // be used inside a Check or lambda.
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    int number(String type, String name) {
        // Works for any numeric field type, since the value is cast to Number and then truncated
        // to an int.
        return ((Number) get(type, name)).intValue();
    }

    void set(String type, String name, Object value) throws Exception {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    Object call(String type, String name, Object... args) throws Exception {
        for (Method method : type(type).getDeclaredMethods()) {
            // A method is matched by its name and number of arguments only, and it is invoked as a
            // static.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int scene() {
        return number("GameResources", "screen");
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(Check check) throws Exception {
        // 300 tries at 20 ms each give roughly six seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; the scene is " + scene());
    }

    void waitScene(int scene) throws Exception {
        // A scene counts as reached only when no switch to another scene is pending and at least
        // one frame of it has been counted.
        waitFor(() -> scene() == scene && number("GameResources", "nextScreen") < 0 && number("GameResources", "frame") > 0);
        assertEquals(scene, scene());
    }

    // A key pressed and released as the keypad does it; returns once a frame has read it
    void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 0);
        }
    }

    // A key held down for a time, then released
    void hold(int key, int millis) throws Exception {
        // Keys go to the screen only while a Canvas is shown and no scene switch is pending.
        waitFor(() -> number("GameResources", "nextScreen") < 0 && current() instanceof Canvas);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        boolean[] delivered = new boolean[1];
        // The runnable is queued on the display's serial queue after the key events. keyPressed
        // back at 0 shows the game has taken the key, and the extra 30 ms gives the next frame
        // time to act on it.
        Display.getDisplay(midlet).callSerially(() -> delivered[0] = true);
        waitFor(() -> delivered[0] && number("GameResources", "keyPressed") == 0);
        Thread.sleep(30);
    }

    // Counts the pixels of a colour in the next frame that the emulator paints
    int paint(int color) throws Exception {
        // Clearing the frame first makes the wait below accept only a frame that is painted after
        // this call.
        frame = null;
        waitFor(() -> frame != null);
        int count = 0;
        for (int pixel : frame) {
            // The alpha byte is masked off, so only the RGB value is compared with the colour.
            if ((pixel & 0xffffff) == color) {
                count++;
            }
        }
        return count;
    }

    // From the logo to the trial's menu
    void toMenu() throws Exception {
        waitScene(1);
        press(FIRE);
        waitScene(0);
        press(FIRE);
        waitScene(2);
        press(SELECT);
        waitScene(3);
    }

    // Moves down to an item of the menu shown and selects it
    void choose(int item) throws Exception {
        // Steps down at most 12 times, then asserts, so an item that cannot be reached in that
        // many steps fails here rather than firing the wrong item.
        for (int i = 0; i < 12 && number("MainScreen", "menuSel") != item; i++) {
            press(DOWN);
        }
        assertEquals(item, number("MainScreen", "menuSel"));
        press(FIRE);
    }

    // Fills the form on the display and picks its OK (true) or back command, as the phone's softkeys do
    void form(boolean ok, String... values) throws Exception {
        waitFor(() -> current() instanceof Form);
        Form form = (Form) current();
        // Values fill the form's items in order and must be TextFields; items after the last value
        // keep their text.
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        // The command is the game's own OK or back command, passed to commandAction just as a
        // softkey press on the form would pass it.
        Command command = (Command) call("MainScreen", ok ? "getPositiveCommand" : "getNegativeCommand");
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, form);
    }

    String[] items() {
        return (String[]) get("MainScreen", "menuItems");
    }

    String body() {
        return String.join(" ", (String[]) get("MainScreen", "bodyLines"));
    }

    void stop() throws Exception {
        set("Application", "destroyed", true);
        Thread.sleep(300);
    }
}
