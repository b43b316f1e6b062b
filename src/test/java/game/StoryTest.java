/*
 * Plays story stage one from the map, with every hand rigged by hand(). A loss, a win and a second
 * loss end the stage lost, and after a retry two won hands win it. The won stage is saved and
 * moves the map cursor on, but the second opponent unlocks only once stagesWon reaches 2.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.core.ui.Phone;
import mahjong.GameModel;

/**
 * Story mode: the map, a stage's match won and lost, and what a won stage unlocks.
 */
public class StoryTest {
    /** Plays one hand from the deal: the player wins it on the first draw, or discards the drawn tile and the computer wins. */
    static void hand(GameState state, boolean win) throws Exception {
        waitFor(81);
        synchronized (Phone.lock()) {
            // To win, seat 1 gets the hand waiting on 1p or 4p and draws 4p. To lose, seat 0 gets
            // that hand, seat 1 gets a scattered one with no skill points and draws 1z, and the
            // tile after it is the 4p seat 0 needs.
            FreePlayTest.give(state.players[win ? 1 : 0], "123m456m789s23p55z");
            if (!win) {
                FreePlayTest.give(state.players[1], "147m258s369p1234z");
                GameState.skillPoints = 0;
            }
            GameModel.wall[GameModel.drawPos] = GameModel.tile(FreePlayTest.kind(win ? "4p" : "1z"));
            GameModel.wall[GameModel.drawPos + 1] = GameModel.tile(FreePlayTest.kind("4p"));
            // Dealer and turn are both set to seat 1, so seat 1 draws first.
            GameModel.dealer = 1;
            GameModel.currentPlayer = 1;
        }
        FreePlayTest.fromDealToPlay();
        if (!win) {
            waitFor(32);
            Thread.sleep(400);
            press(-5);
        }
        waitFor(win ? 34 : 39);
        if (win) {
            state.actionCursor = 4;
            press(-5);
        }
        waitFor(43);
        Thread.sleep(600);
        // 53 is the character code of '5'.
        press(53);
        waitFor(44);
        press(-5);
        press(-5);
        waitFor(90);
        Thread.sleep(1500);
        press(-5);
    }

    @Test
    public void aStageIsWonByTwoHandsAndUnlocksItsOpponent() throws Exception {
        Phone.toMainMenu();
        GameState state = GameScreen.gameState;
        press(-5);
        waitFor(112);
        Thread.sleep(400);
        press(-5);
        waitFor(91);
        assertEquals("the cursor is on the first stage", 0, state.mapStage);
        press(-4);
        // With no stage won, -4 cannot move the cursor off stage 0.
        assertEquals("no stage past the next one", 0, state.mapStage);
        press(-5);
        waitFor(93);
        waitFor(94);
        press(-5);
        waitFor(96);
        assertTrue(state.storyLines.length > 0);
        press(-5);
        hand(state, false);
        waitFor(97);
        assertEquals(1, state.matchLosses);
        press(-5);
        hand(state, true);
        waitFor(97);
        press(-5);
        hand(state, false);
        waitFor(99);
        assertEquals("a lost stage stays", 0, state.stagesWon);
        press(-5);
        waitFor(96);
        // The retry goes back to state 96 and counts 1 in retryCount.
        assertEquals(1, GameScreen.retryCount);
        press(-5);
        hand(state, true);
        waitFor(97);
        press(-5);
        hand(state, true);
        waitFor(98);
        assertEquals(1, state.stagesWon);
        press(-5);
        waitFor(113);
        press(-5);
        waitFor(91);
        assertEquals(1, state.mapStage);
        state.stagesWon = 0;
        // stagesWon is cleared in memory so that load() has to bring back the saved 1.
        state.load();
        assertEquals("kept in the RecordStore", 1, state.stagesWon);
        assertFalse(state.npcLocked(0));
        assertTrue("the second opponent waits for the second stage", state.npcLocked(1));
        state.stagesWon = 2;
        assertFalse(state.npcLocked(1));
    }
}
