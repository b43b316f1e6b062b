/*
 * Drives one cold start with key presses through the startup states, checks that loading filled
 * the text table and set the logo's volume, then moves the menu cursor to show that a key pressed
 * while the app is paused is dropped rather than replayed once startApp resumes it.
 */
package engine.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameScreen;
import game.STA;

/**
 * The start as a player goes through it: STA, logo, loading bar, title, main menu.
 */
public class StartTest {
    @Test
    public void startsThroughLoadingToTheMainMenu() throws Exception {
        Phone.start();
        Thread.sleep(500);
        Phone.press(-6);
        Phone.waitFor(9);
        Phone.waitFor(0);
        assertTrue("text tables are read while loading", Display2.texts.count > 30);
        assertEquals("sound on at the logo", 40, Display2.volume);
        Thread.sleep(500);
        Phone.press(-5);
        Phone.waitFor(2);
        Phone.press(-2);
        assertEquals(1, GameScreen.selectedIndex);
        STA.instance.pauseApp();
        // This press is made while paused; the index is still 1 after it and only reaches 2 after
        // one more press following the resume, so the paused press was never applied.
        Phone.press(-2);
        assertEquals("paused: keys wait", 1, GameScreen.selectedIndex);
        STA.instance.startApp();
        Phone.press(-2);
        assertEquals("resumed where it was", 2, GameScreen.selectedIndex);
        assertEquals(2, GameScreen.currentState);
    }
}
