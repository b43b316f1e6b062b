package engine.core.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import game.GameScreen;
import game.STA;

/**
 * The game run in MicroEmulator's headless device, with keys sent to its canvas as a player presses them.
 */
public final class Phone {
    static Display2 canvas;

    /** Starts the MIDlet once in this JVM (RecordStore in memory) and waits for its canvas. */
    public static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.STA" });
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            if (STA.instance != null && Display.getDisplay(STA.instance).getCurrent() instanceof Display2) {
                canvas = (Display2) Display.getDisplay(STA.instance).getCurrent();
            }
        }
    }

    /** Starts the MIDlet and goes through the logo (sound off), loading and title to the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        if (GameScreen.currentState < 0) {
            Thread.sleep(500);
            press(-7);
            waitFor(0);
            Thread.sleep(500);
        }
        if (GameScreen.currentState == 0) {
            press(-5);
        }
        waitFor(2);
    }

    /** Held by the game while it runs a frame: a test holding it changes the game between frames. */
    public static Object lock() {
        return canvas;
    }

    public static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 400 && GameScreen.currentState != state; i++) {
            Thread.sleep(25);
        }
        synchronized (canvas) { // the state is set before its entry runs: let that frame end
            assertEquals(state, GameScreen.currentState);
        }
    }

    /** Presses and releases a key, then lets a few frames run. */
    public static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }
}
