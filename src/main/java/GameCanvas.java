/*
 * Full-screen canvas that switches scenes, draws the active scene with softkey labels beneath it,
 * and turns device key events into the shared key state in GameResources. switchScene consumes a
 * pending GameResources.nextScreen. It resets key and frame state, then either ends the
 * application for screen 13 or builds a Game (screen 4) or a MainScreen and ticks it once. paint
 * measures the layout on its first usable frame, and key presses are ignored while a switch is
 * pending. The visibility callbacks pause and resume the application and its music.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas {
    public static GameResources currentScreen;
    public static boolean isVisible;

    public static void switchScene() {
        GameResources.heldKey = 0;
        GameResources.keyPressed = 0;
        GameResources.frame = 0;
        // Screen 13 stops the music and flags the application as destroyed instead of building a
        // scene, so screen keeps its old value.
        if (GameResources.nextScreen == 13) {
            GameResources.stopMusic();
            Application.destroyed = true;
            return;
        }
        // Image stamps are cleared only when a previous scene exists, so nothing is cleared on the
        // first switch.
        if (currentScreen != null) {
            GameResources.clearImageStamps();
        }
        GameResources.screen = GameResources.nextScreen;
        // Resetting to -1 re-enables keyPressed, which ignores input while nextScreen is 0 or
        // more.
        GameResources.nextScreen = -1;
        if (GameResources.screen == 4) currentScreen = new Game();
        else currentScreen = new MainScreen();
        currentScreen.tick();
    }

    public final void paint(final Graphics graphics) {
        try {
            // The layout is measured once, on the first paint after frame exceeds 1. A bottom
            // strip one pixel taller than glyph height 0 is reserved for the softkey labels, so a
            // 320-pixel canvas with 14-pixel glyphs gives screenHeight 305.
            if (GameResources.canvasHeight == 0) {
                if (GameResources.frame <= 1) {
                    return;
                }
                GameResources.screenWidth = this.getWidth();
                GameResources.canvasHeight = this. getHeight();
                GameResources.screenHeight = GameResources.canvasHeight - (GameResources.getGlyphHeight(0) + 1);
                GameResources.listHeight = GameResources.screenHeight - GameResources.textHeight - 8;
            }
            graphics.setClip(0, 0, GameResources.screenWidth, GameResources.canvasHeight);
            graphics.setColor(0);
            if (currentScreen != null) {
                currentScreen.render(graphics);
            }
            graphics.setClip(0, 0, GameResources.screenWidth, this.getHeight());
            if (GameResources.softkeyLabels != null && GameResources.softkeyLabels[0] != null) {
                // 0xFFFFFF draws the softkey labels in white.
                graphics.setColor(16777215);
                GameResources.drawText(graphics, GameResources.softkeyLabels[0], 1, GameResources.canvasHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            if (GameResources.softkeyLabels != null && GameResources.softkeyLabels[1] != null) {
                 graphics.setColor(16777215);
                GameResources.drawText(graphics, GameResources.softkeyLabels[1], GameResources.screenWidth - 1, GameResources.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
        } catch (Exception ignored) {}
    }

    public final void keyPressed(final int n) {
        if (GameResources.nextScreen >= 0) {
            return;
        }
        GameResources.heldKey = mapKeyCode(n);
        // keyPressed latches the key until a scene switch zeroes it, while heldKey is cleared on
        // release.
        GameResources.keyPressed = GameResources.heldKey;
    }

    private int mapKeyCode(final int keyCode) {
        int n = 0;
        try {
            n = this.getGameAction(keyCode);
        } catch (Exception ignored) {}
        // Digit, star and pound codes override the game action. Then 2, 8, 4, 6, 5 and -6 are
        // remapped to directions and FIRE, so KEY_NUM1 keeps its raw code while KEY_NUM8 becomes
        // DOWN.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR) n = keyCode;

        if (keyCode == KEY_NUM2) n = UP;
        if (keyCode == KEY_NUM8) n = DOWN;
        if (keyCode == KEY_NUM4) n = LEFT;
        if (keyCode == KEY_NUM6) n = RIGHT;
        if (keyCode == KEY_NUM5 || keyCode == -6) n = FIRE;
        if (keyCode != 0 && (keyCode == -7 || keyCode == -8 || keyCode == 0)) n = -7;
        // Any code still unmapped falls back to the raw key code.
        if (n == 0) n = keyCode;
        return n;
    }

    public final void keyReleased(final int n) {
        GameResources.heldKey = 0;
    }

    public final void showNotify() {
        Application.paused = false;
        // Music resumes only when saveData[1] is nonzero and the screen is 3 or higher.
        if (GameResources.saveData[1] != 0 && GameResources.screen >= 3) {
            GameResources.playSettingsMusic();
        }
    }

    public final void hideNotify() {
        Application.paused = true;
        GameResources.stopMusic();
        GameResources.heldKey = 0;
        // On screen 4 losing visibility also opens the game's pause menu.
        if (GameResources.screen == 4) {
            Game.openPauseMenu();
        }
    }

    public final void sizeChanged(final int n, final int n2) {
        GameResources.heldKey = 0;
    }
}
