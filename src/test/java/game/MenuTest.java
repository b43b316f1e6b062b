/*
 * Drives the main menu with key presses: about and help with scrolling, clearing records behind
 * two confirmations, reading kept sound and vibrate settings back, and the quit prompt. Methods
 * run in name order, so quitPromptAndExit, which leaves the menu for good, runs last. The first
 * @Before starts the phone and saves a GameState with loud sound before the logo is answered, so
 * keptSettingsAreReadAgain can show how that kept level meets the choice made at the logo.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.ui.Phone;

/**
 * The main menu and the screens it opens, driven with keys; quitting comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Before
    public void toMenu() throws Exception {
        // A null STA.instance means no start yet in this JVM, so the kept settings are saved once,
        // before the first start is answered.
        if (STA.instance == null) {
            Phone.start();
            // what an earlier start kept, before this start's logo is answered (关闭声音)
            GameState earlier = new GameState(null);
            earlier.soundLevel = GameStates.VOLUME_LOUD;
            earlier.save();
        }
        Phone.toMainMenu();
    }

    /** Moves the main menu's cursor to item i and picks it. */
    static void pick(int i) throws InterruptedException {
        // Relies on key -2 stepping the cursor through every menu item until it reaches i.
        while (GameScreen.selectedIndex != i) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void aboutAndHelpShowTheirTextAndScroll() throws Exception {
        pick(4);
        waitFor(4);
        assertTrue(GameScreen.wrappedLines.length > 12);
        press(-2);
        assertEquals(1, GameScreen.gameState.helpScroll);
        press(-1);
        press(-1);
        assertEquals("no scrolling above the top", 0, GameScreen.gameState.helpScroll);
        press(-7);
        waitFor(2);
        pick(5);
        waitFor(8);
        assertTrue(GameScreen.wrappedLines[0].length() > 0);
        press(-7);
        waitFor(2);
    }

    @Test
    public void clearingRecordsAsksFirst() throws Exception {
        GameState state = GameScreen.gameState;
        state.records[0] = 3;
        state.winCount = 2;
        pick(6);
        waitFor(101);
        press(-5);
        waitFor(102);
        // -6 brings up the question, -2 moves to "no" and -5 answers; the second round answers
        // without moving, and that clears the records.
        press(-6);
        Thread.sleep(300);
        press(-2);
        press(-5);
        Thread.sleep(400);
        assertEquals("'no' keeps the records", 3, state.records[0]);
        press(-6);
        Thread.sleep(300);
        press(-5);
        Thread.sleep(400);
        assertEquals(0, state.records[0]);
        assertEquals(0, state.winCount);
        state.records[0] = 9;
        // records[0] is set to 9 in memory, so getting 0 back from load() shows that the clearing
        // was saved.
        state.load();
        assertEquals("the cleared records are kept", 0, state.records[0]);
        press(-7);
        waitFor(101);
        press(-7);
        waitFor(2);
    }

    @Test
    public void keptSettingsAreReadAgain() throws Exception {
        pick(3);
        waitFor(11);
        // The choice made at the logo overrides the loud level saved in @Before, so the volume
        // starts at 0.
        assertEquals("关闭声音 at the logo stands over the kept level", 0, GameScreen.volumeLevel);
        boolean vibrate = GameScreen.vibrateOn;
        press(-5);
        press(-5);
        assertEquals(GameStates.VOLUME_LOUD, GameScreen.volumeLevel);
        press(-2);
        press(-5);
        assertEquals(!vibrate, GameScreen.vibrateOn);
        // Memory values are changed so that load() has to restore what the settings screen saved:
        // vibrate flipped and the volume loud.
        GameScreen.vibrateOn = vibrate;
        GameScreen.setVolumeLevel(GameStates.VOLUME_MEDIUM);
        GameScreen.gameState.load();
        assertEquals(!vibrate, GameScreen.vibrateOn);
        assertEquals("开启声音 plays at the level chosen in the settings", GameStates.VOLUME_LOUD, GameScreen.volumeLevel);
        press(-7);
        waitFor(2);
    }

    @Test
    public void quitPromptAndExit() throws Exception {
        // -7 from the menu opens state 124 and -7 again returns; item 7's prompt is answered "no"
        // first, then "yes" ends in state 123.
        press(-7);
        waitFor(124);
        press(-7);
        waitFor(2);
        pick(7);
        Thread.sleep(300);
        press(-2);
        press(-5);
        Thread.sleep(400);
        assertFalse("'no' stays in the menu", GameScreen.gameState.quitPrompt);
        waitFor(2);
        press(-5);
        Thread.sleep(300);
        press(-5);
        waitFor(123);
    }
}
