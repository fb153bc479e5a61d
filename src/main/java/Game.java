/*
 * Runs the city screen and the saved-city screen from static state shared across calls: the
 * building array units, the cart Vector carts, the 17-entry stock and a small state machine. Each
 * frame, step reads one key and routes it to the pause menu or the current state (0 cursor, 1
 * build list, 3 save slots, 4 building dialog). It then moves the view after the cursor and calls
 * advance, which runs every building and cart for one tick. render draws ground, buildings, carts,
 * cursor, HUD and the current dialog. save and load write and read one field order to record-store
 * slots, and processInput serves the load screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The game screen (scene 4): the city on its map, and the saved cities of scene 10
public final class Game extends GameResources {
    /**
     * Pixel size of one map tile; the square map is 40 tiles, so 640 pixels a side, and tile
     * coordinates run from 0 to 39.
     */
    public static final int TILE = 16;
    public static final int MAP_SIZE = 40 * TILE;
    /**
     * openSlots pads the store so that slot i is always record i + 1.
     */
    private static final int SLOTS = 3;

    // Per building type: picture width and height above the foot, footprint depth
    public static final int[] unitWidths = {48, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48};
    /**
     * Used by render to place the build preview: its top sits this many pixels above the bottom of
     * the cursor tile.
     */
    public static final int[] unitAnchors = {48, 32, 24, 32, 24, 32, 32, 32, 24, 32, 32, 48};
    public static final int[] unitHeights = {32, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 32};

    /**
     * Replaced by a new array on every add or remove, so indices shift; removeUnit corrects
     * selectedUnit for this.
     */
    public static Building[] units = new Building[0];
    public static Vector carts = new Vector();
    /**
     * advance copies the stock into reserves at the start of each tick; a positive entry 16 ends
     * the round.
     */
    public static int[] resources = new int[17];
    public static int[] reserves = new int[17];
    public static int era;
    public static int ticks;
    /**
     * 0 moves the cursor, 1 shows the build list, 3 the save slots, 4 the selected building's
     * dialog.
     */
    public static int state;
    public static int selectedUnit;
    public static int selection;
    public static int viewX;
    public static int viewY;
    public static int viewHeight;
    public static int saveSlot;
    public static boolean inPauseMenu;
    public static boolean online;
    public static boolean inNetGame;
    public static boolean roundOver;

    static int cursorX;
    static int cursorY;
    private static int buildSel;
    private static int pauseSel;
    private static int[][] pauseItems;
    private static String[] slotNames;
    private static String chatText;
    private static int chatUntil;
    private static int pressedAt;

    // A new city: the castle in the middle of the map and the first stock
    public static void reset() {
        era = 0;
        ticks = 0;
        state = 0;
        inPauseMenu = false;
        roundOver = false;
        resources = new int[17];
        reserves = new int[17];
        // Five of the 17 entries get a starting amount; the rest start at zero.
        resources[0] = 80;
        resources[3] = 24;
        resources[7] = 300;
        resources[8] = 10;
        resources[11] = 200;
        units = new Building[0];
        carts = new Vector();
        // The castle is type 0 at level 1, with its left edge on tile column 18 and its foot on
        // the top edge of tile row 21.
        addUnit(0, 1, 18 * TILE, 21 * TILE);
        cursorX = 17;
        cursorY = 22;
        // A round counts as networked only with an open connection and a nonzero game id.
        online = GameProtocol.connection != null && GameProtocol.gameId != 0L;
        inNetGame = online;
        chatText = null;
        // Each player sends PLAY once a game: here the one who joined from the list and has not accepted
        if (online && GameProtocol.connection.played != GameProtocol.gameId) {
            GameProtocol.connection.sendPayload(GameProtocol.gameId, new byte[] {GameProtocol.ACTION_PLAY});
        }
    }

    public void tick() {
        if (GameData.trialOver()) {
            nextScreen = 51;
            return;
        }
        // The frame rate doubles with each step of setting 2: 0 gives 10 frames a second, 1 gives
        // 20.
        Application.targetFps = 10 << saveData[2];
        updateCommands();
    }

    /**
     * Copies the array one longer and returns the new building, which always takes the last index.
     */
    static Building addUnit(int type, int newLevel, int x, int y) {
        Building[] list = new Building[units.length + 1];
        System.arraycopy(units, 0, list, 0, units.length);
        list[units.length] = new Building();
        units = list;
        list[units.length - 1].reset(type, newLevel, x, y);
        return list[units.length - 1];
    }

    /**
     * The building's cart is dropped first, and other buildings that point to it lose their
     * target. An open dialog closes when its own building goes; if a lower index goes, the
     * selection moves down one, so 5 becomes 4 after index 2 is removed.
     */
    static void removeUnit(int i) {
        Building gone = units[i];
        if (gone.cart != null) {
            removeCart(gone.cart);
        }
        Building[] list = new Building[units.length - 1];
        System.arraycopy(units, 0, list, 0, i);
        System.arraycopy(units, i + 1, list, i, list.length - i);
        units = list;
        for (int j = 0; j < units.length; j++) {
            if (units[j].target == gone) {
                units[j].target = null;
            }
        }
        if (state == 4 && selectedUnit == i) {
            state = 0;
        } else if (state == 4 && selectedUnit > i) {
            selectedUnit--;
        }
    }

    public static void addCart(Bot bot) {
        carts.addElement(bot);
    }

    public static void removeCart(Bot bot) {
        carts.removeElement(bot);
    }

    // One tick of the city: staff is taken from the reserves, every building works, carts walk
    static void advance() {
        // reserves keeps the stock as it stood before any building worked this tick.
        System.arraycopy(resources, 0, reserves, 0, resources.length);
        int built = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].advance()) {
                // The index steps back so the building that moved into slot i is not skipped.
                removeUnit(i--);
            } else if (units[i].level > 0 && units[i].type > 0) {
                built++;
            }
        }
        // Carts walk after every building has worked in the same tick.
        for (int i = 0; i < carts.size(); i++) {
            ((Bot) carts.elementAt(i)).move();
        }
        ticks++;
        // The era rises with every four finished buildings; the castle takes up the new era's work
        if (Math.min(3, built / 4) > era) {
            era = Math.min(3, built / 4);
            for (int i = 0; i < units.length; i++) {
                if (units[i].type == 0) {
                    // The castle is reset in place at level 1 under the new era.
                    units[i].reset(0, 1, units[i].posX, units[i].posY);
                }
            }
        }
        // roundOver makes this run once. A nonzero entry 16 records the result, saves settings and
        // vibrates unless setting 3 is nonzero.
        if (resources[16] > 0 && !roundOver) {
            roundOver = true;
            MainScreen.insertRecord();
            saveSettings();
            if (saveData[3] == 0) {
                Display.getDisplay(Application.instance).vibrate(500);
            }
            if (inNetGame) {
                // inNetGame is cleared after the win report, so a later leave does not also report
                // a loss.
                GameProtocol.connection.sendPayload(GameProtocol.gameId, new byte[] {GameProtocol.ACTION_CONFIRM});
                GameProtocol.reportWin();
                inNetGame = false;
            }
            updateCommands();
        }
    }

    // The building whose footprint holds the middle of a map tile, or -1
    static int unitAt(int tileX, int tileY) {
        // The tile's middle is tested, so a footprint edge on the tile border cannot count for two
        // tiles; tile (3, 5) tests pixel (56, 88).
        int x = tileX * TILE + TILE / 2;
        int y = tileY * TILE + TILE / 2;
        for (int i = 0; i < units.length; i++) {
            if (Bot.covers(units[i], x, y, 0)) {
                return i;
            }
        }
        return -1;
    }

    // A building of a type fits with its foot on the cursor's row when each of its tiles is free ground
    static boolean fits(int type) {
        // A 48-pixel-wide building covers 3 columns and a 32-pixel-deep one covers 2 rows, cursorY
        // - 1 and cursorY. With null as the cart to skip, a cart on any tile also blocks.
        for (int x = cursorX; x < cursorX + unitWidths[type] / TILE; x++) {
            for (int y = cursorY + 1 - unitHeights[type] / TILE; y <= cursorY; y++) {
                if (Bot.canMove(x * TILE + TILE / 2, y * TILE + TILE / 2, 0, null) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static int slotCount(Building b) {
        int count = 0;
        // Slots are listed at type * 4 + level * 2, at most two, ending at the first negative
        // entry; type 3 at level 1 starts at index 14.
        while (count < 2 && Building.resourceSlots[(b.type << 2) + (b.level << 1) + count] >= 0) {
            count++;
        }
        return count;
    }

    // The rows of a building's dialog: its staff slots, then the recipes that take orders
    private static boolean isRow(Building b, int row) {
        int slots = slotCount(b);
        if (row < slots) {
            return true;
        }
        // Recipes are listed at type * 2 + level; a recipe whose first value is 1 gives no
        // selectable row.
        int[][] list = Building.recipes[(b.type << 1) + b.level];
        return row - slots < list.length && list[row - slots][0] != 1;
    }

    private static void changeRow(Building b, int change) {
        int slots = slotCount(b);
        if (selection < slots) {
            // Staff carried to a slot stays between 0 and that slot's cost.
            int cost = Building.costs[(b.type << 2) + (b.level << 1) + selection];
            b.carried[selection] = Math.max(0, Math.min(cost, b.carried[selection] + change));
        } else if (b.level > 0 && b.stageCharges[selection - slots] >= 0) {
            // Orders stay between 0 and 99 and change only at level 1 or higher; a negative entry
            // is left as it is.
            b.stageCharges[selection - slots] = Math.max(0, Math.min(99, b.stageCharges[selection - slots] + change));
        }
    }

    public void step() {
        int key = keyPressed;
        if (roundOver) {
            // After the round ends, only FIRE is taken, and it leaves to screen 39.
            if (key == Canvas.FIRE) {
                nextScreen = 39;
            }
            return;
        }
        if (inPauseMenu) {
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // Adding the length before the -1 keeps the modulo from going negative.
                pauseSel = (pauseSel + pauseItems.length + (key == Canvas.UP ? -1 : 1)) % pauseItems.length;
            } else if (key == Canvas.FIRE) {
                runAction(pauseItems[pauseSel][1]);
            } else if (key == -7) {
                runAction(1);
            }
        } else if (state == 0) {
            // A press moves the cursor one tile; a held arrow goes on after half a second
            if (key != 0) {
                pressedAt = frame;
            }
            // A held arrow repeats once it has been down for more than half a second of frames; at
            // 10 frames a second, that means more than 5 frames.
            int move = key != 0 ? key : frame - pressedAt > Application.targetFps / 2 ? heldKey : 0;
            if (move == Canvas.LEFT && cursorX > 0) {
                cursorX--;
            } else if (move == Canvas.RIGHT && cursorX < MAP_SIZE / TILE - 1) {
                cursorX++;
            } else if (move == Canvas.UP && cursorY > 0) {
                cursorY--;
            } else if (move == Canvas.DOWN && cursorY < MAP_SIZE / TILE - 1) {
                cursorY++;
            } else if (key == Canvas.FIRE && unitAt(cursorX, cursorY) >= 0) {
                selectedUnit = unitAt(cursorX, cursorY);
                selection = 0;
                state = 4;
            } else if (key == Canvas.FIRE) {
                state = 1;
            } else if (key == -7) {
                openPauseMenu();
            }
        } else if (state == 1) {
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // The list holds 11 entries, and entry k builds type k + 1, so the castle is never
                // offered.
                buildSel = (buildSel + 11 + (key == Canvas.UP ? -1 : 1)) % 11;
            } else if (key == Canvas.FIRE && fits(buildSel + 1)) {
                // The foot lies on the bottom edge of the cursor tile. The new building starts at
                // level 0, which advance does not count as finished.
                addUnit(buildSel + 1, 0, cursorX * TILE, (cursorY + 1) * TILE);
                state = 0;
            } else if (key == -7) {
                state = 0;
            }
        } else if (state == 3) {
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // Adding SLOTS - 1 steps back one slot without going negative.
                saveSlot = (saveSlot + (key == Canvas.UP ? SLOTS - 1 : 1)) % SLOTS;
            } else if (key == Canvas.FIRE) {
                save(saveSlot);
                state = 0;
            } else if (key == -7) {
                state = 0;
            }
        } else if (state == 4) {
            Building b = units[selectedUnit];
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // Steps at most one full round of rows and skips the rows isRow rejects; if none
                // qualifies, the selection ends where it began.
                int rows = slotCount(b) + Building.recipes[(b.type << 1) + b.level].length;
                for (int i = 0; i < rows; i++) {
                    selection = (selection + rows + (key == Canvas.UP ? -1 : 1)) % rows;
                    if (isRow(b, selection)) {
                        break;
                    }
                }
            } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                changeRow(b, key == Canvas.LEFT ? -1 : 1);
            } else if (key == Canvas.FIRE || key == -7) {
                state = 0;
            }
        }
        updateCommands();
        // The view follows the cursor
        viewX = Math.max(0, Math.min(MAP_SIZE - screenWidth, cursorX * TILE + TILE / 2 - screenWidth / 2));
        viewY = Math.max(0, Math.min(MAP_SIZE - viewHeight, cursorY * TILE + TILE / 2 - viewHeight / 2));
        // The pause menu stops the city only outside a network game.
        if (!inPauseMenu || inNetGame) {
            advance();
        }
    }

    // Game's own commands: 1 resume, 2 save, 3 chat, 4 leave, 7 the next save slot
    public static boolean runAction(int action) {
        // Each handled action refreshes the command labels; unknown actions return false so the
        // caller can handle them.
        switch (action) {
            case 1:
                inPauseMenu = false;
                break;
            case 2:
                inPauseMenu = false;
                state = 3;
                // Starting at -1 lets runAction(7) move the selection to slot 0 and refresh the
                // labels.
                saveSlot = -1;
                loadSlots();
                runAction(7);
                break;
            case 3:
                MainScreen.showForm();
                break;
            case 4:
                if (inNetGame) {
                    GameProtocol.reportLoss();
                    GameProtocol.connection.sendPayload(GameProtocol.gameId, new byte[] {GameProtocol.ACTION_LEAVE});
                    GameProtocol.connection.leaveGame(GameProtocol.gameId);
                    GameProtocol.gameId = 0L;
                    inNetGame = false;
                }
                // online is set only by reset and load, so it still picks screen 38 after a
                // network round has ended.
                nextScreen = online ? 38 : 3;
                break;
            case 7:
                saveSlot = (saveSlot + 1) % SLOTS;
                setLabelsById(2, 0);
                break;
            default:
                return false;
        }
        updateCommands();
        return true;
    }

    public static void openPauseMenu() {
        if (roundOver) {
            return;
        }
        inPauseMenu = true;
        pauseSel = 0;
        // Each item pairs a text id with an action; in a network game, chat (3) takes the place of
        // save (2).
        pauseItems = inNetGame ? new int[][] {{7, 1}, {12, 3}, {15, 4}} : new int[][] {{7, 1}, {8, 2}, {15, 4}};
        updateCommands();
    }

    public static void updateCommands() {
        // Labels change only while screen 4 is shown.
        if (screen != 4) {
            return;
        }
        if (roundOver) {
            setLabelsById(3, -1);
        } else if (inPauseMenu || state != 0) {
            setLabelsById(2, 0);
        } else {
            setLabelsById(2, 4);
        }
    }

    // A chat message of the other player
    public static void receiveChat(DataInputStream stream) throws IOException {
        // Only messages whose first byte is 1 are shown, and each stays for 100 ticks.
        if (stream.read() == 1) {
            chatText = new StringBuffer().append(GameProtocol.opponentName).append(": ").append(stream.readUTF()).toString();
            chatUntil = ticks + 100;
        }
    }

    public static String formatTime(int time) {
        // Takes tenths of a second and gives m:ss, so 1234 reads "2:03".
        int seconds = time / 10;
        return new StringBuffer().append(seconds / 60).append(':').append(seconds % 60 / 10).append(seconds % 10).toString();
    }

    public static int tileFrame(int x, int y) {
        // Picks a ground picture from the coordinates. For (1, 1): 31 ^ 17 = 14, and render's % 11
        // gives picture 167.
        return ((x * 31) ^ (y * 17)) % 41;
    }

    // A dialog with a list of items, the selected one framed
    public static void drawList(Graphics g, String title, String[] items, int selected) {
        int itemHeight = getGlyphHeight(1) + 4;
        // At least one row is shown, and no more than fit or exist. top centres the selection
        // within bounds, so 10 items, 4 visible and selection 9 give top 6.
        int visible = Math.min(items.length, Math.max(1, (listHeight - 2) / itemHeight));
        int top = Math.max(0, Math.min(selected - visible / 2, items.length - visible));
        int width = screenWidth * 2 / 3;
        for (int i = 0; i < items.length; i++) {
            // The width starts at two thirds of the screen, grows to the widest text plus 16 and
            // is capped at the screen minus 16.
            width = Math.min(screenWidth - 16, Math.max(width, getTextWidth(items[i], 1) + 16));
        }
        int height = visible * itemHeight + 2;
        int x = (screenWidth - width) / 2;
        int y = getCenteredY(height);
        drawDialog(g, x, y, width, height, title);
        if (visible < items.length) {
            drawScrollbar(g, x + width, y, height, top, visible, items.length);
        }
        for (int i = top; i < top + visible; i++) {
            int rowY = y + 1 + (i - top) * itemHeight;
            if (i == selected) {
                drawFrame(g, x + 1, rowY, width - 2, itemHeight);
            }
            g.setColor(i == selected ? 0xffffff : 0xffe784);
            drawText(g, items[i], screenWidth / 2, rowY + 2, Graphics.TOP | Graphics.HCENTER, 1);
        }
    }

    public void render(Graphics g) {
        viewHeight = screenHeight;
        g.setClip(0, 0, screenWidth, viewHeight);
        for (int y = viewY / TILE; y * TILE < viewY + viewHeight; y++) {
            for (int x = viewX / TILE; x * TILE < viewX + screenWidth; x++) {
                drawImage(g, 164 + tileFrame(x, y) % 11, x * TILE - viewX, y * TILE - viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Buildings from the back of the map to the front
        Building[] sorted = new Building[units.length];
        for (int i = 0; i < units.length; i++) {
            int j = i;
            for (; j > 0 && sorted[j - 1].posY > units[i].posY; j--) {
                sorted[j] = sorted[j - 1];
            }
            sorted[j] = units[i];
        }
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].paint(g);
        }
        for (int i = 0; i < carts.size(); i++) {
            Bot bot = (Bot) carts.elementAt(i);
            // Cart pictures start at frame block 48; frame() adds 16 for each direction and cycles
            // 16 walking steps.
            drawImage(g, Building.frameStarts[48] + bot.frame(), bot.x - viewX, bot.y - viewY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        int cx = cursorX * TILE - viewX;
        int cy = cursorY * TILE - viewY;
        if (state == 1) {
            // The preview is tinted with palette 2 when the building fits and 1 when it does not,
            // and the palette resets afterwards.
            paletteMode = fits(buildSel + 1) ? 2 : 1;
            Building.paintIcon(g, cx, cy + TILE - unitAnchors[buildSel + 1], buildSel + 1, 0, Building.iconData[buildSel + 1][0] - 1);
            paletteMode = 0;
        }
        drawDottedFrame(g, cx, cy, TILE, TILE, false);
        drawHorizontalGauge(g, 0, viewHeight - 4, screenWidth - 6, viewX, screenWidth, MAP_SIZE);
        drawVerticalGauge(g, screenWidth - 4, 0, viewHeight - 6, viewY, viewHeight, MAP_SIZE);
        // The stock, the era and the round's time
        int hud = getGlyphHeight(0) + 2;
        g.setColor(0x200800);
        g.fillRect(0, 0, screenWidth, hud);
        drawBevelLine(g, 0, hud, screenWidth);
        // Four of the stock entries are shown, 34 pixels apart, each as an icon and then its
        // number.
        int[] shown = {0, 3, 7, 13};
        for (int i = 0; i < shown.length; i++) {
            drawImage(g, 147 + shown[i], 1 + i * 34, 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            drawText(g, "" + resources[shown[i]], 15 + i * 34, 1, Graphics.TOP | Graphics.LEFT, 0);
        }
        // The era is shown counting from 1.
        drawText(g, MainScreen.replaceIntTag(getText(59), "<num>", era + 1) + "  " + formatTime(ticks), screenWidth - 2, hud + 3, Graphics.TOP | Graphics.RIGHT, 0);
        if (chatText != null && chatUntil > ticks) {
            drawText(g, chatText, 2, viewHeight - 8, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        // Everything below the map view is cleared before the dialogs are drawn.
        g.setClip(0, 0, screenWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, viewHeight, screenWidth, canvasHeight - viewHeight);
        if (roundOver) {
            drawList(g, getText(82), new String[] {formatTime(ticks)}, 0);
        } else if (inPauseMenu) {
            String[] items = new String[pauseItems.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = getText(pauseItems[i][0]);
            }
            drawList(g, getText(4), items, pauseSel);
        } else if (state == 1) {
            String[] names = new String[11];
            for (int i = 0; i < 11; i++) {
                names[i] = getText(106 + i);
            }
            drawList(g, getText(5), names, buildSel);
        } else if (state == 3) {
            drawSaveSlots(g);
        } else if (state == 4) {
            units[selectedUnit].paintDetail(g);
        }
    }

    private static RecordStore openSlots() throws Exception {
        // The store is created on first use.
        RecordStore store = RecordStore.openRecordStore("Land_of_Kings_save", true);
        while (store.getNumRecords() < SLOTS) {
            // Empty records make every slot readable; an empty slot fails in readInt and keeps the
            // empty-slot text 30.
            store.addRecord(null, 0, 0);
        }
        return store;
    }

    // The saved cities: each slot's era and time, or empty
    public static void loadSlots() {
        slotNames = new String[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            slotNames[i] = getText(30);
            try {
                RecordStore store = openSlots();
                byte[] data = store.getRecord(i + 1);
                store.closeRecordStore();
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                int time = stream.readInt();
                // Only the time and era are read; that is enough for the label.
                slotNames[i] = MainScreen.replaceIntTag(getText(59), "<num>", stream.readByte() + 1) + "  " + formatTime(time);
            } catch (Exception ex) {
            }
        }
    }

    public static void drawSaveSlots(Graphics g) {
        // The title is text 8 during play and text 16 on the load screen.
        drawList(g, getText(screen == 4 ? 8 : 16), slotNames, saveSlot);
    }

    // Scene 10: choose a saved city and play it on
    public static void processInput() {
        if (keyPressed == Canvas.UP) {
            saveSlot = (saveSlot + SLOTS - 1) % SLOTS;
        } else if (keyPressed == Canvas.DOWN) {
            // runAction(7) moves down one slot and wraps; its label refresh has no effect off
            // screen 4.
            runAction(7);
        } else if (keyPressed == Canvas.FIRE && load(saveSlot)) {
            nextScreen = 4;
        } else if (keyPressed == -7) {
            nextScreen = 3;
        }
    }

    static void save(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // Writes ticks, era, the cursor, all 17 stock values, then the building count and each
            // building's own record; load reads this exact order.
            stream.writeInt(ticks);
            stream.writeByte(era);
            stream.writeShort(cursorX);
            stream.writeShort(cursorY);
            for (int i = 0; i < resources.length; i++) {
                stream.writeInt(resources[i]);
            }
            stream.writeShort(units.length);
            for (int i = 0; i < units.length; i++) {
                units[i].save(stream);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = openSlots();
            try {
                store.setRecord(slot + 1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    static boolean load(int slot) {
        try {
            RecordStore store = openSlots();
            byte[] data = store.getRecord(slot + 1);
            store.closeRecordStore();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // Play state and carts are cleared before reading; carts are not stored, so a loaded
            // city starts without them.
            state = 0;
            inPauseMenu = false;
            roundOver = false;
            online = false;
            inNetGame = false;
            chatText = null;
            carts = new Vector();
            ticks = stream.readInt();
            era = stream.readByte();
            cursorX = stream.readShort();
            cursorY = stream.readShort();
            for (int i = 0; i < resources.length; i++) {
                resources[i] = stream.readInt();
            }
            // The stored count sizes the new array, and each building reads its own record in
            // turn.
            units = new Building[stream.readShort()];
            for (int i = 0; i < units.length; i++) {
                units[i] = new Building();
                units[i].load(stream);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
