/*
 * Checks GameModel's static rule functions on hands built from strings, after loading the fan
 * table from the /fan/0.txt resource once for the class. A hand is four longs of per-kind counts
 * filled through GameModel.add. score() runs a full scoring, and the tests then read fanCounts and
 * baseScore, which the model keeps in static fields between calls. Other tests cover claim offers,
 * a seeded wall that yields every kind four times, and the computer's choice of discard.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules on hands made for them: winning forms, fans with their exclusions, claims, the wall and the computer player.
 */
public class GameModelTest {
    @BeforeClass
    public static void fanTable() throws Exception {
        // The whole resource is read byte by byte into memory because loadFanTable takes a byte
        // array.
        InputStream in = GameModelTest.class.getResourceAsStream("/fan/0.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        GameModel.loadFanTable(out.toByteArray());
    }

    /** "123m456s789p11z": m, s, p are the three suits, z the honours (1..4 winds, 5..7 dragons). */
    static long[] hand(String s) {
        // Digits are buffered until their suit letter, so "23p" adds kinds 19 and 20; the array
        // starts empty and may end with any number of tiles.
        long[] h = new long[4];
        StringBuffer ranks = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) {
                ranks.append(ch);
            } else {
                int suit = "mspz".indexOf(ch);
                for (int j = 0; j < ranks.length(); j++) {
                    GameModel.add(h, suit * 9 + ranks.charAt(j) - '1', 1);
                }
                ranks.setLength(0);
            }
        }
        return h;
    }

    static byte tile(String s) {
        return GameModel.tile("mspz".indexOf(s.charAt(1)) * 9 + s.charAt(0) - '1');
    }

    static int score(String concealed, String win, int flags) {
        // tileMasks is reset before each scoring; the hand is scored with an empty meld array and
        // a meld count of 0.
        GameModel.tileMasks = new long[4];
        return GameModel.score(hand(concealed), new int[5], 0, tile(win), flags, 0);
    }

    @Test
    public void winningFormsAndNearMisses() {
        assertTrue(GameModel.canWin(hand("123m456m789s234p55z"), 0));
        assertTrue("seven pairs", GameModel.canWin(hand("1133m2277s4499p55z"), 0));
        assertTrue("thirteen orphans", GameModel.canWin(hand("19m19s19p12345677z"), 0));
        assertTrue("knitted honours", GameModel.canWin(hand("147m258s369p12345z"), 0));
        assertTrue("knitted straight with a set and a pair", GameModel.canWin(hand("147m258s369p22255z"), 0));
        assertTrue("with one meld exposed", GameModel.canWin(hand("456m789s234p55z"), 1));
        assertFalse(GameModel.canWin(hand("123m456m789s235p55z"), 0));
        assertFalse("six pairs and two odd tiles", GameModel.canWin(hand("1133m2277s4499p56z"), 0));
        assertFalse("orphans lacking red dragon", GameModel.canWin(hand("119m19s19p1234667z"), 0));
        // waits sets one bit per kind that completes the hand: 45p waits on 3p (kind 20) and 6p
        // (kind 23).
        assertEquals("waits on 3 and 6", (1L << 20) | (1L << 23), GameModel.waits(hand("123m456m789s45p55z"), 0));
    }

    @Test
    public void fansAndTheirExclusions() {
        score("111222m333s555p77z", "5p", GameModel.WIN_DISCARD);
        assertEquals("all pungs", 1, GameModel.fanCounts[48]);
        // Won on the 5p discard, the 555p pung does not count as concealed, which leaves three:
        // 111m, 222m and 777z.
        assertEquals("three concealed pungs: the one won on a discard is not", 1, GameModel.fanCounts[33]);
        score("111222m333s555p77z", "7z", GameModel.WIN_SELF_DRAWN);
        assertEquals("four concealed pungs", 1, GameModel.fanCounts[12]);
        assertEquals("four concealed pungs leave out all pungs", 0, GameModel.fanCounts[48]);
        score("123456m789m11122z", "2z", GameModel.WIN_DISCARD);
        assertEquals("half flush", 1, GameModel.fanCounts[49]);
        assertEquals("pure straight", 1, GameModel.fanCounts[28]);
        assertEquals("pure straight leaves out the short straight", 0, GameModel.fanCounts[71]);
        // 1 | PUNG << 8 is an exposed pung of kind 1, 2m, so all tiles are in one suit.
        int[] melds = { 1 | GameModel.PUNG << 8 };
        int total = GameModel.score(hand("123456m789m33m"), melds, 1, tile("3m"), GameModel.WIN_SELF_DRAWN, 0);
        assertEquals("full flush", 1, GameModel.fanCounts[22]);
        assertEquals("full flush leaves out no honours", 0, GameModel.fanCounts[76]);
        assertEquals("self-drawn", 1, GameModel.fanCounts[80]);
        assertEquals("a pung shown: not fully concealed", 0, GameModel.fanCounts[56]);
        // baseScore equals the total that score() returned, which is the sum of count times points
        // over fans 1 to 80.
        assertEquals(total, GameModel.baseScore);
        int sum = 0;
        for (int i = 1; i <= 80; i++) {
            sum += GameModel.fanCounts[i] * GameModel.fanPoints[i];
        }
        assertEquals(sum, total);
        score("123456m789m22233m", "3m", GameModel.WIN_SELF_DRAWN);
        assertEquals("fully concealed", 1, GameModel.fanCounts[56]);
        assertEquals("fully concealed leaves out self-drawn", 0, GameModel.fanCounts[80]);
        score("1133m2277s4499p55z", "5z", GameModel.WIN_DISCARD);
        assertEquals("seven pairs", 1, GameModel.fanCounts[19]);
        assertEquals("seven pairs leaves out concealed hand", 0, GameModel.fanCounts[62]);
        score("19m19s19p12345677z", "7z", GameModel.WIN_DISCARD);
        assertEquals("thirteen orphans", 1, GameModel.fanCounts[7]);
        assertEquals(88, GameModel.baseScore);
        score("234m345s45667888p", "8p", GameModel.WIN_DISCARD);
        assertEquals("all simples", 1, GameModel.fanCounts[68]);
        assertEquals("all simples leaves out no honours", 0, GameModel.fanCounts[76]);
    }

    @Test
    public void chowPungAndKongOffers() {
        // 3455m with 2m allows only 2-3-4 with the 2 low (bit 1); with 6m, 4-5-6 puts the 6 high
        // (bit 4).
        long[] h = hand("3455m67s");
        assertEquals("2m: low end only", 1, GameModel.chowOptions(h, tile("2m")));
        assertEquals("6m: 456 with 6 high, 4-6 no", 4, GameModel.chowOptions(h, tile("6m")) & 4);
        assertEquals("honours are never chowed", 0, GameModel.chowOptions(hand("11z22z"), tile("3z")));
        assertTrue(GameModel.canPung(h, tile("5m")));
        assertFalse(GameModel.canKong(h, tile("5m")));
        assertTrue(GameModel.canKong(hand("555m"), tile("5m")));
        // 8 | PUNG << 8 is an exposed pung of 9m; one more 9m in hand allows an added kong, and
        // four 1m a concealed kong.
        int[] melds = { 8 | GameModel.PUNG << 8 };
        long kongs = GameModel.kongOptions(hand("1111m9m"), melds, 1);
        // kongOptions sets bit k for each kind k: 1m is bit 0 and 9m is bit 8.
        assertEquals("concealed kong of 1m and added kong of 9m", 1L | 1L << 8, kongs);
    }

    @Test
    public void theWallRunsOut() {
        GameModel.shuffle(7);
        GameModel.newWall();
        int[] seen = new int[34];
        int n = 0;
        // Every third draw comes from the tail; a negative result ends the loop, which must come
        // after 136 tiles, four of each of 34 kinds.
        for (int t; (t = n % 3 == 0 ? GameModel.drawTail() : GameModel.draw()) >= 0;) {
            seen[GameModel.kind(t)]++;
            n++;
        }
        assertEquals(136, n);
        assertTrue(GameModel.wallEmpty());
        for (int k = 0; k < 34; k++) {
            assertEquals(4, seen[k]);
        }
        byte[] first = new byte[136];
        System.arraycopy(GameModel.wall, 0, first, 0, 136);
        // A second shuffle(7) after the wall is built leaves the slot sampled at index 5
        // unchanged.
        GameModel.shuffle(7);
        assertEquals("shuffle leaves the wall as it is", first[5], GameModel.wall[5]);
    }

    @Test
    public void theComputerDiscardsWhatItHoldsAndKeepsAReadyHand() {
        GameModel.shuffle(3);
        for (int round = 0; round < 20; round++) {
            GameModel.newWall();
            long[] h = new long[4];
            // Deals 14 tiles from a new wall; at each level (round % 3 gives 0, 1 or 2) the chosen
            // kind must be one the hand holds.
            for (int i = 0; i < 14; i++) {
                GameModel.add(h, GameModel.kind(GameModel.draw()), 1);
            }
            int k = GameModel.chooseDiscard(h, 0, round % 3);
            assertTrue(GameModel.count(h, k) > 0);
        }
        // 123m456m789s45p55z is ready (shanten 0) and waits on 3p or 6p, so the extra 9m, kind 8,
        // is the tile to throw.
        long[] ready = hand("123m456m789s45p55z9m");
        int k = GameModel.chooseDiscard(ready, 0, 2);
        assertEquals("throws the loose 9m", 8, k);
        assertEquals(0, GameModel.shanten(hand("123m456m789s45p55z"), 0));
    }
}
