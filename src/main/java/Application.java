/*
 * A MIDlet that runs a game loop on its own thread, calling the canvas's current screen to step,
 * switching scenes and repainting about targetFps times a second. The constructor builds a
 * full-screen canvas, loads resources and switches to scene 1 before startApp is called. startApp
 * starts the loop thread once, and pauseApp and later startApp calls tell the canvas it is hidden
 * or shown. destroyApp sets destroyed, which ends the loop, and the loop then saves settings and
 * calls notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Application extends MIDlet implements Runnable, CommandListener {
   public static Application instance;
   public static GameCanvas canvas;
   public static boolean paused;
   /**
    * Keeps a later startApp call, after a pause, from starting a second loop thread.
    */
   private static boolean started;
   public static boolean destroyed;
   public static int targetFps;

   public Application() {
      instance = this;
      destroyed = false;
      paused = false;
      started = false;
      canvas = new GameCanvas();
      canvas.setFullScreenMode(true);
      GameResources.nextScreen = 1;
      GameResources.init();
      GameCanvas.switchScene();
   }

   public void startApp() {
      if (!started) {
         started = true;
         GameCanvas.isVisible = true;
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(this).start();
      }

      if (GameCanvas.isVisible) {
         canvas.showNotify();
      }
   }

   public void pauseApp() {
      if (GameCanvas.isVisible) {
         canvas.hideNotify();
      }
   }

   public void destroyApp(boolean unconditional) {
      if (GameCanvas.isVisible) {
         GameResources.saveSettings();
      }

      GameProtocol.disconnect();
      destroyed = true;
   }

   public void run() {
      targetFps = 10;
      long lastFrameTime = System.currentTimeMillis();

      while(!destroyed) {
         try {
            ++GameResources.frame;
            // Screen 4 steps even while paused or hidden.
            if (!paused && GameCanvas.isVisible || GameResources.screen == 4) {
               GameCanvas.currentScreen.step();
            }

            // Cleared after each step so that one stored key is not applied again on the next
            // frame.
            GameResources.keyPressed = 0;
            if (GameResources.nextScreen >= 0) {
               GameCanvas.switchScene();
            }

            if (!paused && GameCanvas.isVisible) {
               canvas.repaint();
               canvas.serviceRepaints();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Busy-wait until the frame interval has elapsed (also stops if the clock goes backwards)
         if (!destroyed && targetFps > 0) {
            // At targetFps 10 the wait lasts until 1000 / 10 = 100 ms after lastFrameTime. The
            // targetFps > 0 check keeps this division from dividing by zero.
            while (lastFrameTime <= System.currentTimeMillis() && lastFrameTime + 1000 / targetFps > System.currentTimeMillis()) {
               Thread.yield();
            }
         }

         lastFrameTime = System.currentTimeMillis();
         Thread.yield();

         try {
            // lastFrameTime is set before this sleep, so these 10 ms count toward the next frame's
            // interval.
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

      GameResources.saveSettings();
      this.notifyDestroyed();
   }

   public void commandAction(Command command, Displayable displayable) {
   }
}
