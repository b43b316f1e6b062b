/*
 * Plays free play against an opponent picked with -4, rigs seat 1's hand and the next two wall
 * tiles, and uses a skill that puts the drawn tile back and brings in the one behind it, at the
 * cost of one of three points. It then shows that a refused skill target keeps the point. Backing
 * out of the skill list during a claim offer returns to the same offer, and passing lets the
 * player draw.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.core.ui.Phone;
import mahjong.GameModel;

/**
 * Free play's skills, the locked opponent and the guides, driven with keys.
 */
public class SkillTest {
    @Test
    public void opponentsSkillsAndGuides() throws Exception {
        Phone.toMainMenu();
        GameState state = GameScreen.gameState;
        MenuTest.pick(1);
        waitFor(104);
        press(-5);
        waitFor(95);
        press(-4);
        press(-5);
        waitFor(115);
        waitFor(95);
        press(-3);
        press(-5);
        waitFor(105);
        Thread.sleep(400);
        press(-5);
        waitFor(81);
        synchronized (Phone.lock()) {
            // Thirteen orphans short only of its pair: the drawn 5m does not help, but swapping it
            // for the 1m behind it gives two 1m and completes the hand, which canWin checks below.
            FreePlayTest.give(state.players[1], "19m19s19p1234567z");
            GameModel.wall[GameModel.drawPos] = GameModel.tile(FreePlayTest.kind("5m"));
            GameModel.wall[GameModel.drawPos + 1] = GameModel.tile(FreePlayTest.kind("1m"));
        }
        FreePlayTest.fromDealToPlay();
        waitFor(34);
        assertEquals("only the skill and pass", 0x28, state.actionMask);
        press(-5);
        waitFor(106);
        Thread.sleep(400);
        press(-5);
        waitFor(86);
        press(-5);
        waitFor(87);
        press(-5);
        waitFor(32);
        assertEquals("three points at the start, one spent", 2, GameState.skillPoints);
        assertEquals("the 5m drawn went to the wall, its next tile came in", 0,
            GameModel.count(state.players[1].handBits, FreePlayTest.kind("5m")));
        assertEquals(2, GameModel.count(state.players[1].handBits, FreePlayTest.kind("1m")));
        assertTrue(GameModel.canWin(state.players[1].handBits, 0));
        synchronized (Phone.lock()) {
            GameState.skillPoints = 1;
            // With one point and skillTarget 2, the chosen skill is refused: state 107 shows, play
            // returns to 32, and the point is kept.
            state.skillTarget = 2;
            GameScreen.changeState(86);
        }
        waitFor(86);
        press(-2);
        press(-2);
        press(-5);
        waitFor(107);
        waitFor(32);
        assertEquals("refused: the point is kept", 1, GameState.skillPoints);
        assertEquals(3, state.guidesSeen);
        synchronized (Phone.lock()) {
            FreePlayTest.give(state.players[1], "3455m11z");
            GameModel.currentPlayer = 0;
            GameModel.discard(0, GameModel.tile(FreePlayTest.kind("5m")));
            // Phase 2 with seat 0's 5m on the table makes afterDiscard offer seat 1 chow and pung,
            // 3.
            GameModel.phase = 2;
            state.afterDiscard();
        }
        waitFor(34);
        // Cursor entry 3 is the one whose press opens the skill list, state 86.
        while (GameState.actionCursor != 3) {
            press(-4);
        }
        press(-5);
        waitFor(86);
        press(-7);
        waitFor(34);
        assertEquals("back from the skill list, the same discard is offered again", 3, state.availableActions);
        press(-7);
        waitFor(34);
        // After passing, the turn goes to seat 1 in phase 1, and state 34 offers the skill again
        // on that draw.
        assertEquals("passed: the player drew, and the skill is offered again", 1, GameModel.phase);
        assertEquals(1, GameModel.currentPlayer);
    }
}
