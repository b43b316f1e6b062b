/*
 * Plays a free-play hand with key presses on a rigged hand and wall, then calls GameState's rule
 * methods directly to check claim offers, choosing a chow, the ready-hand bonus and settling
 * scores. Direct changes to the shared game state are made inside synchronized blocks on
 * Phone.lock(). The helpers give() and kind() turn short tile strings into the hand bit arrays and
 * tile kinds that GameModel takes. The key-driven tests end back at state 2, the menu state that
 * the next @Before starts from.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import engine.core.ui.Phone;
import mahjong.GameModel;

/**
 * Free play against the computer: a hand driven with keys, then the claim and settling rules GameState adds.
 */
public class FreePlayTest {
    GameState state;

    @Before
    public void toMenu() throws Exception {
        Phone.toMainMenu();
        state = GameScreen.gameState;
    }

    /** Gives a seat the tiles of a hand string such as "123m456s789p11z". */
    static void give(GameState.Player p, String hand) {
        // The hand is rebuilt from empty with no melds. Each digit scans ahead to the letter that
        // ends its run, so in "23p" both 2 and 3 take suit p; kind = suit*9 + rank-1, so 4p is 2*9
        // + 3 = 21.
        p.handBits = new long[4];
        p.meldCount = 0;
        for (int i = 0, suit; i < hand.length(); i++) {
            if (Character.isDigit(hand.charAt(i))) {
                int j = i;
                while (Character.isDigit(hand.charAt(j))) {
                    j++;
                }
                suit = "mspz".indexOf(hand.charAt(j));
                GameModel.add(p.handBits, suit * 9 + hand.charAt(i) - '1', 1);
            }
        }
    }

    /**
     * Kind index of a two-character tile: "4p" is 2*9 + 4 - 1 = 21 and "5z" is 3*9 + 5 - 1 = 31.
     */
    static int kind(String t) {
        return "mspz".indexOf(t.charAt(1)) * 9 + t.charAt(0) - '1';
    }

    /** From the deal through round start, first turn, dice and lucky fan to play. */
    static void fromDealToPlay() throws Exception {
        waitFor(82);
        press(-5);
        waitFor(33);
        waitFor(80);
        Thread.sleep(1500);
        press(-5);
        // Depending on the deal, the press can land in any of four states; only 103 needs one more
        // press before play.
        int next = GameScreen.currentState;
        assertTrue(next == 103 || next == 84 || next == 32 || next == 34);
        if (next == 103) {
            press(-5);
        }
    }

    @Test
    public void oneHandFromTheDiceToTheScore() throws Exception {
        MenuTest.pick(1);
        waitFor(104);
        press(-5);
        waitFor(95);
        press(-5);
        waitFor(105);
        Thread.sleep(400);
        press(-5);
        waitFor(81);
        synchronized (Phone.lock()) {
            // Seat 1's 13 tiles wait on 1p or 4p because of the 23p; placing 4p at drawPos makes
            // that draw complete the hand.
            give(state.players[1], "123m456m789s23p55z");
            GameModel.wall[GameModel.drawPos] = GameModel.tile(kind("4p"));
        }
        fromDealToPlay();
        waitFor(34);
        // availableActions is read as bits: 1 chow, 2 pung, 4 kong and 8 win, as the asserted
        // values 3 and 6 below also show.
        assertEquals("win offered on the drawn tile", 8, state.availableActions & 8);
        press(-5);
        waitFor(39);
        assertEquals(1, GameModel.winner);
        assertEquals("self-drawn", GameModel.WIN_SELF_DRAWN, GameModel.winFlags & GameModel.WIN_SELF_DRAWN);
        waitFor(43);
        Thread.sleep(600);
        // 53 is the character code of '5'.
        press(53);
        waitFor(44);
        assertTrue(state.fanListSize > 0);
        int chips = state.chips;
        press(-5);
        press(-5);
        waitFor(90);
        // The chip count stays the same in free play, while roundPoints takes the hand's score.
        assertEquals(chips, state.chips);
        assertTrue(state.roundPoints > 8);
        Thread.sleep(1500);
        press(-7);
        waitFor(2);
    }

    @Test
    public void discardsOfferClaimsAndTheComputerClaimsToo() throws Exception {
        synchronized (Phone.lock()) {
            // Setting the mode and calling resetRound and newWall starts a fresh round without
            // going through the menus.
            GameState.gameMode = 1;
            state.resetRound();
            GameModel.newWall();
            give(state.players[1], "3455m11z");
            GameModel.discard(0, GameModel.tile(kind("5m")));
            state.afterDiscard();
            // chowMask bits mark where the claimed tile sits in the run: 1 low, 2 middle, 4 high.
            // With 3455m and a discarded 5m only 3-4-5 exists, with the 5 high, so the mask is 4.
            assertEquals("chow and pung, no kong or win", 3, state.availableActions);
            assertEquals("only 345, the 5 at its high end", 4, state.chowMask);
            give(state.players[1], "555m11z");
            GameModel.discard(0, GameModel.tile(kind("5m")));
            state.afterDiscard();
            // Three 5m plus the discarded 5m give pung (2) and kong (4), so 6; no chow is offered
            // because the hand has no 4m or 6m.
            assertEquals("pung and kong", 6, state.availableActions);
            give(state.players[0], "123m456m789s23p55z");
            // Seat 0 now waits on 4p and seat 1 discards it, so afterDiscard lets the computer
            // take the win and records seat 1 as the loser.
            GameModel.discard(1, GameModel.tile(kind("4p")));
            state.afterDiscard();
            assertEquals("the computer wins on the player's discard", 0, GameModel.winner);
            assertEquals(1, state.loserSeat);
            state.resetRound();
            state.startRound();
            // Moving drawPos past tailPos leaves nothing to draw; the test then expects the screen
            // to reach state 38.
            GameModel.drawPos = GameModel.tailPos + 1;
            GameModel.currentPlayer = 0;
            state.updatePlay();
        }
        waitFor(38);
        press(-7);
        waitFor(2);
    }

    @Test
    public void choosingAmongChows() throws Exception {
        synchronized (Phone.lock()) {
            GameState.gameMode = 1;
            GameState.skillPoints = 0;
            state.resetRound();
            GameModel.newWall();
            // 3456m with a discarded 5m allows 3-4-5 (5 high) and 4-5-6 (5 middle); chowLow is the
            // kind of the run's lowest tile, 2 for 3m or 3 for 4m.
            give(state.players[1], "3456m11z");
            GameModel.currentPlayer = 0;
            GameModel.discard(0, GameModel.tile(kind("5m")));
            state.afterDiscard();
        }
        waitFor(34);
        press(-5);
        waitFor(36);
        int first = state.chowLow;
        press(-4);
        assertTrue("the other chow", state.chowLow != first && (state.chowLow == 2 || state.chowLow == 3));
        press(-5);
        waitFor(32);
        // A meld is stored as its low kind, with the meld type shifted into bits 8 and up.
        assertEquals(state.chowLow | GameModel.CHOW << 8, state.players[1].melds[0]);
        // Six tiles plus the claimed 5m make 7; the three shown in the meld leave 4.
        assertEquals("six tiles and the 5m, less the three shown", 4, GameModel.total(state.players[1].handBits));
        synchronized (Phone.lock()) {
            GameScreen.changeState(2);
        }
        waitFor(2);
    }

    @Test
    public void aReadyHandDeclaredBeforeTheFirstDiscardGetsTheBonus() throws Exception {
        synchronized (Phone.lock()) {
            GameState.gameMode = 1;
            state.resetRound();
            GameModel.newWall();
            // Fourteen tiles: discarding 9p leaves 123m456m789s23p55z, which waits on 1p or 4p;
            // the cursor is placed on 9p.
            give(state.players[1], "123m456m789s239p55z");
            GameModel.currentPlayer = 1;
            GameModel.phase = 1;
            GameModel.cursor = GameModel.tile(kind("9p"));
            GameScreen.changeState(32);
        }
        waitFor(32);
        press(-6);
        waitFor(10);
        press(-5);
        waitFor(85);
        press(-5);
        waitFor(46);
        assertTrue(state.players[1].declared);
        // A bonus of 1 marks a declaration made before seat 1 had discarded anything.
        assertEquals("declared before any discard of its own", 1, state.players[1].bonus);
        assertEquals("the only tile that leaves the hand ready", GameModel.tile(kind("9p")), GameModel.discardTiles[0]);
        synchronized (Phone.lock()) {
            GameScreen.changeState(2);
        }
        waitFor(2);
    }

    @Test
    public void settlingWinsDrawsAndTheLuckyBonus() {
        synchronized (Phone.lock()) {
            int chips = state.chips;
            int[] records = (int[]) state.records.clone();
            // With winner -1 the hand counts as a draw, so records[3] goes up by one and no chips
            // move.
            GameModel.winner = -1;
            state.settleScores();
            assertEquals(records[3] + 1, state.records[3]);
            assertEquals(chips, state.chips);
            state.luckyLevel = 0;
            GameModel.winner = 0;
            state.fanTotal = 10;
            state.settleScores();
            // Winner 0 with fanTotal 10 leaves the player 18 chips down, and the dealer stays seat
            // 0.
            assertEquals(chips - 18, state.chips);
            assertEquals(0, GameModel.dealer);
            // fanCounts[80] is the self-drawn fan, and luckyFan 39 names it; at luckyLevel 4 the
            // assertions expect this win by seat 1 to pay 19, one more than the 18 lost above,
            // with the dealer moving to seat 1.
            state.luckyLevel = 4;
            state.luckyFan = 39;
            GameModel.fanCounts = new byte[81];
            GameModel.fanCounts[80] = 1;
            GameModel.winner = 1;
            state.settleScores();
            assertEquals("self-drawn is lucky fan 39, worth one more", chips - 18 + 19, state.chips);
            assertEquals(1, GameModel.dealer);
            assertEquals(records[1] + 1, state.records[1]);
        }
    }
}
