package engine.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

import game.GameScreen;
import game.STA;

/**
 * The start as a player goes through it: STA, logo, loading bar, title, main menu.
 */
public class StartTest {
    static Display2 canvas;

    /** Starts the MIDlet once in MicroEmulator's headless device and returns its canvas. */
    static synchronized Display2 start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.STA" });
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                if (STA.instance != null && Display.getDisplay(STA.instance).getCurrent() instanceof Display2) {
                    canvas = (Display2) Display.getDisplay(STA.instance).getCurrent();
                }
            }
        }
        return canvas;
    }

    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 400 && GameScreen.currentState != state; i++) {
            Thread.sleep(25);
        }
        assertEquals(state, GameScreen.currentState);
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    @Test
    public void startsThroughLoadingToTheMainMenu() throws Exception {
        start();
        assertTrue(canvas != null);
        Thread.sleep(500);
        press(-6);
        waitFor(9);
        waitFor(0);
        assertTrue("text tables are read while loading", Display2.texts.count > 30);
        Thread.sleep(500);
        press(-5);
        waitFor(2);
        press(-2);
        assertEquals(1, GameScreen.selectedIndex);
    }
}
