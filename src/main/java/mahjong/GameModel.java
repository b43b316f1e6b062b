/*
 * Holds one round of Mahjong in static state and applies the rules to it: tile and hand encodings,
 * the wall, claims, win shapes, fan scoring and a computer player. newWall fills and shuffles the
 * wall and clears the river, the shown-tile masks and the win results. draw and drawTail then take
 * tiles from opposite ends. discard logs each tile and marks it shown, which score reads for fan
 * 58 and chooseDiscard level 2 reads to count unseen copies. score splits the winning hand every
 * way it can, drops overlapping fans and keeps the best total, using fan points from loadFanTable,
 * so that table must be loaded first.
 */
package mahjong;

import java.util.Random;

/**
 * 麻将规则：牌墙、出牌、吃碰杠、和牌与番种（国标麻将）
 * 牌为 花色<<4|点数：万条筒 0..2 点数 1..9，字牌 3 点数 1..7（东南西北中发白）；
 * 牌种 k = 花色*9+点数-1（0..33）。手牌 hand[花色] 每种牌占3位，记张数。
 * 一组牌（面子）记为 牌种 | 类型<<8 | 暗<<12，类型为 CHOW、PUNG、KONG。
 */
public final class GameModel {
    public static final int CHOW = 1;
    public static final int PUNG = 2;
    public static final int KONG = 3;
    public static final int CONCEALED = 1 << 12;

    /** winFlags：和的是别人打的牌、自摸、海底、杠上开花、抢杠 */
    public static final int WIN_DISCARD = 1;
    public static final int WIN_SELF_DRAWN = 2;
    public static final int WIN_LAST_TILE = 4;
    public static final int WIN_AFTER_KONG = 8;
    public static final int WIN_ROB_KONG = 16;

    /**
     * Holds tile codes, not kinds. Draws take from drawPos upward and kong replacements from
     * tailPos downward, so the wall is empty once the two cross.
     */
    public static byte[] wall = new byte[136];
    /** 已亮出的牌：tileMasks[c] 第 k 位为牌种 k 的第 c 张已打出或亮出 */
    public static long[] tileMasks = new long[4];
    public static int drawPos;
    public static int tailPos;
    public static byte[] discardTiles = new byte[136];
    public static byte[] discardOwners = new byte[136];
    public static int discardCount;
    public static int currentPlayer;
    public static int dealer;
    public static int cursor;
    public static int phase;
    /**
     * -1 until a win is recorded; newWall resets it.
     */
    public static int winner;
    public static int winTile;
    /** 和牌的四组面子与将（七对等特殊和型为 -1） */
    public static int[] winInfo = new int[5];
    /**
     * Bits of WIN_* for the last score call.
     */
    public static int winFlags;
    /**
     * The total fan points of the last score call.
     */
    public static int baseScore;
    /**
     * The count per fan number for the last scored hand, with index 0 unused. score replaces the
     * whole array.
     */
    public static byte[] fanCounts = new byte[81];

    /** 番种名称与番数，编号 1..80 */
    public static String[] fanNames = new String[81];
    public static int[] fanPoints = new int[81];

    /**
     * Shared by newWall and by the level 0 path of chooseDiscard, so seeding through shuffle also
     * fixes the computer's random tiebreaks.
     */
    private static Random random = new Random();

    /** 以 seed 设定之后洗牌所用的随机数；已有的牌墙不变 */
    public static void shuffle(long seed) {
        random = new Random(seed);
    }

    /** 番表：每行 "编号,名称,番数" */
    public static void loadFanTable(byte[] data) {
        String s;
        try {
            // Falls back to the platform charset only if UTF-8 is reported unsupported.
            s = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            s = new String(data);
        }
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            // Trimming lets CRLF line endings work. The name is everything between the first and
            // last comma, so it may itself contain commas. A non-numeric field throws
            // NumberFormatException, and an id outside 0..80 throws on the array store.
            String line = s.substring(start, end).trim();
            start = end + 1;
            int a = line.indexOf(',');
            int b = line.lastIndexOf(',');
            if (a > 0 && b > a) {
                int id = Integer.parseInt(line.substring(0, a));
                fanNames[id] = line.substring(a + 1, b);
                fanPoints[id] = Integer.parseInt(line.substring(b + 1));
            }
        }
    }

    // --- tiles and hands ---

    public static int kind(int tile) {
        // Example: tile 0x35 (suit 3, rank 5) gives 3*9+5-1 = 31.
        return (tile >> 4) * 9 + (tile & 0xF) - 1;
    }

    public static byte tile(int kind) {
        // The inverse of kind: kind 31 gives suit 31/9 = 3 and rank 31%9+1 = 5, so tile 0x35.
        return (byte) ((kind / 9) << 4 | (kind % 9 + 1));
    }

    public static int count(long[] hand, int k) {
        // Each suit's long packs nine 3-bit counts. For example, kind 13 reads hand[1] at bits
        // 12..14.
        return (int) (hand[k / 9] >> (k % 9 * 3) & 7);
    }

    public static void add(long[] hand, int k, int n) {
        // n may be negative to remove tiles. Callers must keep each count within 0..7, because the
        // addition carries or borrows across the packed 3-bit fields.
        hand[k / 9] += (long) n << (k % 9 * 3);
    }

    public static int total(long[] hand) {
        int n = 0;
        for (int k = 0; k < 34; k++) {
            n += count(hand, k);
        }
        return n;
    }

    static int[] counts(long[] hand) {
        int[] c = new int[34];
        for (int k = 0; k < 34; k++) {
            c[k] = count(hand, k);
        }
        return c;
    }

    static boolean honour(int k) {
        return k >= 27;
    }

    /**
     * Ranks 1 and 9 of the three numbered suits, so kinds 8 and 9 are terminals and 27 is not.
     */
    static boolean terminal(int k) {
        return k < 27 && (k % 9 == 0 || k % 9 == 8);
    }

    // --- the wall ---

    /** 排好136张牌并洗乱，清空牌河 */
    public static void newWall() {
        for (int i = 0; i < 136; i++) {
            // i/4 gives each of the 34 kinds exactly four copies, in kind order before the
            // shuffle.
            wall[i] = tile(i / 4);
        }
        // Fisher–Yates: each position swaps with a random position at or below it, working
        // downward.
        for (int i = 135; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte t = wall[i];
            wall[i] = wall[j];
            wall[j] = t;
        }
        drawPos = 0;
        tailPos = 135;
        discardCount = 0;
        for (int i = 0; i < 4; i++) {
            tileMasks[i] = 0;
        }
        winner = -1;
        winFlags = 0;
        baseScore = 0;
    }

    public static boolean wallEmpty() {
        return drawPos > tailPos;
    }

    /** 从牌墙前端摸牌，牌墙摸完时为 -1 */
    public static int draw() {
        // Returns a tile code, not a kind. Codes are non-negative, so -1 cannot clash with a real
        // tile.
        return wallEmpty() ? -1 : wall[drawPos++];
    }

    /** 杠后从牌墙尾部补牌 */
    public static int drawTail() {
        return wallEmpty() ? -1 : wall[tailPos--];
    }

    /** 记下一张亮出的牌 */
    public static void show(int k) {
        // Sets the lowest clear copy plane for kind k, so each call raises shown(k) by one. Plane
        // 3 takes the fourth copy.
        int c = 0;
        while (c < 3 && (tileMasks[c] >> k & 1) != 0) {
            c++;
        }
        tileMasks[c] |= 1L << k;
    }

    /** 已亮出的张数 */
    public static int shown(int k) {
        // Counts the set bits for k across all four planes, giving 0..4.
        int n = 0;
        for (int c = 0; c < 4; c++) {
            n += (int) (tileMasks[c] >> k & 1);
        }
        return n;
    }

    public static void discard(int seat, int tile) {
        // Appends to the river in discard order with its seat, then marks the tile shown for
        // shown() and chooseDiscard.
        discardTiles[discardCount] = (byte) tile;
        discardOwners[discardCount++] = (byte) seat;
        show(kind(tile));
    }

    // --- claims ---

    /** 可吃的方式：第0位该牌在顺子最小处，第1位在中间，第2位在最大处 */
    public static int chowOptions(long[] hand, int tile) {
        int k = kind(tile);
        if (honour(k)) {
            return 0;
        }
        int r = k % 9;
        int mask = 0;
        // For each offset i the run starts at kind k-i. The rank test keeps the run inside one
        // suit, and the count tests skip the claimed tile itself. Example: claiming rank 5 with
        // ranks 3 and 4 in hand sets only bit 2.
        for (int i = 0; i < 3; i++) {
            int low = k - i;
            if (r - i >= 0 && r - i + 2 <= 8 && (i == 0 || count(hand, low) > 0)
                && (i == 1 || count(hand, low + 1) > 0) && (i == 2 || count(hand, low + 2) > 0)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    public static boolean canPung(long[] hand, int tile) {
        return count(hand, kind(tile)) >= 2;
    }

    public static boolean canKong(long[] hand, int tile) {
        // Claiming a discard for a kong needs the other three copies in the concealed hand.
        return count(hand, kind(tile)) == 3;
    }

    /** 自己的杠：手中四张的暗杠，或摸到已碰之牌的加杠；第 k 位为牌种 k */
    public static long kongOptions(long[] hand, int[] melds, int meldCount) {
        long mask = 0;
        for (int k = 0; k < 34; k++) {
            // Concealed kong: all four copies held. A kind can also be set again by the second
            // loop.
            if (count(hand, k) == 4) {
                mask |= 1L << k;
            }
        }
        // Added kong: a PUNG meld whose kind still has a copy in the concealed hand.
        for (int i = 0; i < meldCount; i++) {
            int k = melds[i] & 0xFF;
            if ((melds[i] >> 8 & 0xF) == PUNG && count(hand, k) > 0) {
                mask |= 1L << k;
            }
        }
        return mask;
    }

    // --- winning hands ---

    /** 手牌（含和张）能否和牌 */
    public static boolean canWin(long[] hand, int meldCount) {
        int[] c = counts(hand);
        // The concealed counts must total 3*(4-meldCount)+2 for the standard shape to match. The
        // knitted straight with sets is tried with up to one meld.
        if (standard(c, 4 - meldCount, true) || knittedSets(c, meldCount) >= 0) {
            return true;
        }
        // Seven pairs, thirteen orphans and knitted singles apply only to a hand with no melds.
        return meldCount == 0 && (sevenPairs(c) || orphans(c) || knitted(c) >= 0);
    }

    /** 听哪些牌：第 k 位为和牌张 */
    public static long waits(long[] hand, int meldCount) {
        long mask = 0;
        for (int k = 0; k < 34; k++) {
            // Skips kinds already held four times. Each trial adds a tile, tests it and removes
            // it, so hand is changed during the call but restored on return. An empty mask means
            // the hand is not waiting on anything.
            if (count(hand, k) < 4) {
                add(hand, k, 1);
                if (canWin(hand, meldCount)) {
                    mask |= 1L << k;
                }
                add(hand, k, -1);
            }
        }
        return mask;
    }

    /** 能否分成 sets 组面子加（needPair 时）一对将 */
    static boolean standard(int[] c, int sets, boolean needPair) {
        // Always starts from the lowest remaining kind. Any chow using that kind must begin at it,
        // so trying the pair, a pung or a chow from there covers every split. c is changed while
        // it runs but restored on each branch.
        int k = 0;
        while (k < 34 && c[k] == 0) {
            k++;
        }
        if (k == 34) {
            // Succeeds only when every tile is used, all sets are made and the pair, if needed, is
            // taken. Example: 1,1,1,2,3 with one set and a pair takes 1-1 as the pair, then 1-2-3
            // as a chow.
            return sets == 0 && !needPair;
        }
        if (needPair && c[k] >= 2) {
            c[k] -= 2;
            boolean ok = standard(c, sets, false);
            c[k] += 2;
            if (ok) {
                return true;
            }
        }
        if (sets == 0) {
            return false;
        }
        if (c[k] >= 3) {
            c[k] -= 3;
            boolean ok = standard(c, sets - 1, needPair);
            c[k] += 3;
            if (ok) {
                return true;
            }
        }
        // k%9 <= 6 keeps k+1 and k+2 in the same suit. The method returns directly because this is
        // the last option.
        if (!honour(k) && k % 9 <= 6 && c[k + 1] > 0 && c[k + 2] > 0) {
            c[k]--;
            c[k + 1]--;
            c[k + 2]--;
            boolean ok = standard(c, sets - 1, needPair);
            c[k]++;
            c[k + 1]++;
            c[k + 2]++;
            return ok;
        }
        return false;
    }

    static boolean sevenPairs(int[] c) {
        // A four-of-a-kind counts as two pairs, and any single or triple fails, so only 14 tiles
        // in pair units can reach 7.
        int pairs = 0;
        for (int k = 0; k < 34; k++) {
            if (c[k] == 2) {
                pairs++;
            } else if (c[k] == 4) {
                pairs += 2;
            } else if (c[k] != 0) {
                return false;
            }
        }
        return pairs == 7;
    }

    static boolean orphans(int[] c) {
        int pair = 0;
        // Needs each of the 13 terminal and honour kinds at least once, no other kind, no kind
        // more than twice, and exactly one pair.
        for (int k = 0; k < 34; k++) {
            boolean yao = honour(k) || terminal(k);
            if (yao && c[k] == 0 || !yao && c[k] > 0 || c[k] > 2) {
                return false;
            }
            pair += c[k] == 2 ? 1 : 0;
        }
        return pair == 1;
    }

    /** 组合龙的六种排法：花色 s 取点数 KNIT[p][s]、+3、+6 */
    private static final int[][] KNIT = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };

    static boolean inKnit(int p, int k) {
        // Arrangement p gives suit s the ranks whose index mod 3 equals KNIT[p][s]. For p=0 these
        // are ranks 1,4,7 in suit 0, ranks 2,5,8 in suit 1 and ranks 3,6,9 in suit 2. Example: p=0
        // with kind 12 (suit 1, index 3) gives 3%3 = 0, not 1, so the kind is outside.
        return k < 27 && k % 9 % 3 == KNIT[p][k / 9];
    }

    /** 全不靠：14张互不相同的单张，数牌取自一种组合龙；返回组合龙的排法或 -1 */
    static int knitted(int[] c) {
        for (int p = 0; p < 6; p++) {
            int n = 0;
            for (int k = 0; k < 34; k++) {
                // Rejects any kind held twice and any numbered single outside arrangement p, while
                // honour singles pass. n reaches 14 only with 14 distinct singles.
                if (c[k] > 1 || c[k] == 1 && k < 27 && !inKnit(p, k)) {
                    n = -1;
                    break;
                }
                n += c[k];
            }
            if (n == 14) {
                return p;
            }
        }
        return -1;
    }

    /** 组合龙加一组面子和将；返回排法或 -1 */
    static int knittedSets(int[] c, int meldCount) {
        // The nine knitted tiles leave room for only one more set and the pair, so two or more
        // melds can never fit.
        if (meldCount > 1) {
            return -1;
        }
        for (int p = 0; p < 6; p++) {
            boolean all = true;
            for (int k = 0; k < 27; k++) {
                all &= !inKnit(p, k) || c[k] > 0;
            }
            if (all) {
                // Removes one copy of each knitted tile, tests the rest for 1-meldCount sets plus
                // a pair, then restores the counts before returning.
                for (int k = 0; k < 27; k++) {
                    c[k] -= inKnit(p, k) ? 1 : 0;
                }
                boolean ok = standard(c, 1 - meldCount, true);
                for (int k = 0; k < 27; k++) {
                    c[k] += inKnit(p, k) ? 1 : 0;
                }
                if (ok) {
                    return p;
                }
            }
        }
        return -1;
    }

    // --- fans ---

    /**
     * 算番：hand 为和牌后的暗手（含和张），melds 为副露，flags 为 WIN_*，winds 为 门风<<2|圈风。
     * 填好 fanCounts、baseScore、winInfo、winFlags、winTile，返回总番数。
     */
    public static int score(long[] hand, int[] melds, int meldCount, int tile, int flags, int winds) {
        // Reads the shown-tile masks and fanPoints, so if loadFanTable has not run, every total is
        // zero.
        winTile = tile;
        winFlags = flags;
        int[] c = counts(hand);
        int win = kind(tile);
        // Takes the winning tile out of a copy of the hand to find what the hand was waiting on.
        // The caller's hand is not changed.
        long[] before = new long[] { hand[0], hand[1], hand[2], hand[3] };
        add(before, win, -1);
        long waitMask = waits(before, meldCount);
        // x & (x-1) clears the lowest set bit, so this is true when the mask has at most one bit,
        // meaning a single wait.
        boolean singleWait = (waitMask & (waitMask - 1)) == 0;
        byte[] best = new byte[81];
        int bestScore = -1;
        int[] bestSets = new int[5];
        int[] sets = new int[5];
        for (int i = 0; i < meldCount; i++) {
            sets[i] = melds[i];
        }
        // 每种拆法算一次，取番数最多的
        int[][] found = new int[64][];
        // Up to 64 decompositions are kept, and any beyond that are dropped.
        int n = decompose(c, meldCount, sets, found);
        for (int i = 0; i < n; i++) {
            byte[] f = new byte[81];
            int s = fans(f, found[i], meldCount, c, win, flags, winds, singleWait);
            if (s > bestScore) {
                bestScore = s;
                best = f;
                bestSets = found[i];
            }
        }
        // Special shapes count only for a fully concealed hand and replace the standard result
        // only when they score strictly more. specialFans returns -1 when no special shape
        // applies.
        if (meldCount == 0) {
            byte[] f = new byte[81];
            int s = specialFans(f, c, win, flags, winds);
            if (s > bestScore) {
                bestScore = s;
                best = f;
                bestSets = new int[] { -1, -1, -1, -1, -1 };
            }
        }
        // For a knitted straight with sets, fan 35 is added to the whole-hand fans, with no
        // per-set fans. winInfo is all -1, as for the other special shapes.
        int p = knittedSets(c, meldCount);
        if (p >= 0) {
            byte[] f = new byte[81];
            f[35] = 1;
            commonFans(f, c, meldCount, melds, win, flags, winds);
            exclusions(f);
            int s = total(f);
            if (s > bestScore) {
                bestScore = s;
                best = f;
                bestSets = new int[] { -1, -1, -1, -1, -1 };
            }
        }
        fanCounts = best;
        // If nothing scored, fan 43 is recorded on its own, and baseScore becomes its point value.
        if (total(best) == 0) {
            fanCounts[43] = 1;
        }
        System.arraycopy(bestSets, 0, winInfo, 0, 5);
        return baseScore = total(fanCounts);
    }

    static int total(byte[] f) {
        int s = 0;
        // Index 0 is skipped. Each fan counts times its points, so a fan set twice scores double.
        for (int i = 1; i <= 80; i++) {
            s += f[i] * fanPoints[i];
        }
        return s;
    }

    /** 把暗手拆成面子和将（sets 前 at 组为副露），每种拆法写入 found；返回拆法总数 */
    private static int decompose(int[] c, int at, int[] sets, int[][] found) {
        int n = 0;
        // Tries every kind with at least two copies as the pair, splits the rest into sets, and
        // stores the pair kind in slot 4 of each result. Results past found.length, or past 16 per
        // pair, are dropped.
        for (int j = 0; j < 34; j++) {
            if (c[j] >= 2) {
                c[j] -= 2;
                int[][] part = new int[16][];
                int m = setsOnly(c, at, 4 - at, sets, part, 0);
                c[j] += 2;
                for (int i = 0; i < m && n < found.length; i++) {
                    part[i][4] = j;
                    found[n++] = part[i];
                }
            }
        }
        return n;
    }

    /** 全部拆成面子（不含将） */
    private static int setsOnly(int[] c, int at, int left, int[] sets, int[][] found, int n) {
        // Like standard, but records every split. sets is a shared work array overwritten at index
        // at, and each complete split is copied into a new 5-slot row. Example: 1,1,1,2,2,2,3,3,3
        // gives two splits, three pungs or three chows.
        int k = 0;
        while (k < 34 && c[k] == 0) {
            k++;
        }
        if (k == 34) {
            if (left == 0 && n < found.length) {
                int[] r = new int[5];
                System.arraycopy(sets, 0, r, 0, 4);
                found[n++] = r;
            }
            return n;
        }
        if (left == 0) {
            return n;
        }
        if (c[k] >= 3) {
            c[k] -= 3;
            // Sets split from the concealed hand carry CONCEALED, so fans treats them as hidden.
            sets[at] = k | PUNG << 8 | CONCEALED;
            n = setsOnly(c, at + 1, left - 1, sets, found, n);
            c[k] += 3;
        }
        if (!honour(k) && k % 9 <= 6 && c[k + 1] > 0 && c[k + 2] > 0) {
            c[k]--;
            c[k + 1]--;
            c[k + 2]--;
            sets[at] = k | CHOW << 8 | CONCEALED;
            n = setsOnly(c, at + 1, left - 1, sets, found, n);
            c[k]++;
            c[k + 1]++;
            c[k + 2]++;
        }
        return n;
    }

    /** 四组面子加将的番 */
    private static int fans(byte[] f, int[] s, int meldCount, int[] c, int win, int flags, int winds,
        boolean singleWait) {
        int pair = s[4];
        int[] kinds = new int[4];
        int[] types = new int[4];
        boolean[] hidden = new boolean[4];
        int pungs = 0;
        int chows = 0;
        int kongs = 0;
        int hiddenKongs = 0;
        int hiddenPungs = 0;
        // Any win without the self-drawn flag counts as on a discard, including robbing a kong.
        boolean discardWin = (flags & WIN_SELF_DRAWN) == 0;
        for (int i = 0; i < 4; i++) {
            kinds[i] = s[i] & 0xFF;
            types[i] = s[i] >> 8 & 0xF;
            hidden[i] = (s[i] & CONCEALED) != 0;
            if (types[i] == CHOW) {
                chows++;
                continue;
            }
            pungs++;
            if (types[i] == KONG) {
                kongs++;
                hiddenKongs += hidden[i] ? 1 : 0;
            }
            // 和别人打的牌成刻，不算暗刻（该牌也能放进暗手的顺子时除外）
            if (hidden[i] && !(discardWin && i >= meldCount && kinds[i] == win && types[i] == PUNG
                && !inHiddenChow(s, meldCount, win))) {
                hiddenPungs++;
            }
        }
        int winds4 = 0;
        int dragons = 0;
        for (int i = 0; i < 4; i++) {
            // Wind kinds 27..30 and dragon kinds 31..33 are counted only for pungs and kongs.
            if (types[i] != CHOW && kinds[i] >= 27) {
                if (kinds[i] <= 30) {
                    winds4++;
                } else {
                    dragons++;
                }
            }
        }
        boolean pairWind = pair >= 27 && pair <= 30;
        boolean pairDragon = pair >= 31;
        // Four wind sets give fan 1, three plus a wind pair give fan 9, and three alone give fan
        // 38. Only one of these is set.
        if (winds4 == 4) {
            f[1] = 1;
        } else if (winds4 == 3 && pairWind) {
            f[9] = 1;
        } else if (winds4 == 3) {
            f[38] = 1;
        }
        if (dragons == 3) {
            f[2] = 1;
        } else if (dragons == 2 && pairDragon) {
            f[10] = 1;
        } else if (dragons == 2) {
            f[54] = 1;
        } else if (dragons == 1) {
            f[59] = 1;
        }
        // Fans follow the kong count. Two kongs with exactly one concealed set both fan 67 and fan
        // 74.
        if (kongs == 4) {
            f[5] = 1;
        } else if (kongs == 3) {
            f[17] = 1;
        } else if (kongs == 2) {
            if (hiddenKongs == 2) {
                f[53] = 1;
            } else if (hiddenKongs == 0) {
                f[57] = 1;
            } else {
                f[67] = 1;
                f[74] = 1;
            }
        } else if (kongs == 1) {
            f[hiddenKongs == 1 ? 67 : 74] = 1;
        }
        if (hiddenPungs == 4) {
            f[12] = 1;
        } else if (hiddenPungs == 3) {
            f[33] = 1;
        } else if (hiddenPungs == 2 && f[53] == 0) {
            f[66] = 1;
        }
        // Fan 48 for four pungs or kongs, unless fan 1 or fan 12 is set.
        if (pungs == 4 && f[1] == 0 && f[12] == 0) {
            f[48] = 1;
        }
        // 一色的顺子与刻子组合
        sequenceFans(f, kinds, types, pair);
        pungFans(f, kinds, types);
        // Four chows with a numbered pair give fan 63.
        if (chows == 4 && pair < 27) {
            f[63] = 1;
        }
        // 幺九刻：风刻中圈风、门风另算
        int seatWind = 27 + (winds >> 2);
        // winds holds the seat wind in bits 2-3 and the round wind in bits 0-1, each added to kind
        // 27. Example: winds 6 gives seat kind 28 and round kind 29.
        int roundWind = 27 + (winds & 3);
        for (int i = 0; i < 4; i++) {
            if (types[i] != CHOW) {
                if (kinds[i] == roundWind && f[1] == 0) {
                    f[60] = 1;
                }
                if (kinds[i] == seatWind && f[1] == 0) {
                    f[61] = 1;
                }
                // Fan 73 counts each terminal or wind pung not already covered. Dragon sets, round
                // and seat wind sets, and every wind set under fans 1, 9 or 38 are excluded.
                boolean counted = kinds[i] >= 31 || (kinds[i] == roundWind || kinds[i] == seatWind)
                    || (kinds[i] >= 27 && (f[1] + f[9] + f[38]) > 0);
                if ((terminal(kinds[i]) || kinds[i] >= 27) && !counted) {
                    f[73]++;
                }
            }
        }
        // 全带幺、全带五、断幺等看每一组
        boolean allYao = yao(pair);
        // allYao needs a terminal or honour in the pair and in every set, so chows must start at
        // rank 1 or 7. allFive needs a rank 5 in every group.
        boolean allFive = pair < 27 && pair % 9 == 4;
        for (int i = 0; i < 4; i++) {
            int k = kinds[i];
            if (types[i] == CHOW) {
                allYao &= k % 9 == 0 || k % 9 == 6;
                allFive &= k % 9 >= 2 && k % 9 <= 4;
            } else {
                allYao &= yao(k);
                allFive &= k < 27 && k % 9 == 4;
            }
        }
        if (allFive) {
            f[31] = 1;
        }
        // 四归一：同一种牌四张都在手里却未开杠
        for (int k = 0; k < 34; k++) {
            // used adds the copies inside melds (chows covering k, pungs of k) to the concealed
            // count. Four in total without a kong of that kind adds one fan 64 per kind.
            int used = c[k];
            for (int i = 0; i < meldCount; i++) {
                if ((types[i] == CHOW && k >= kinds[i] && k <= kinds[i] + 2) || (types[i] == PUNG && k == kinds[i])) {
                    used++;
                }
            }
            if (used == 4 && !isKong(kinds, types, k)) {
                f[64]++;
            }
        }
        // 边张、坎张、单钓将：只听这一张时才算
        if (singleWait) {
            // Edge means a 1-2-3 chow won on the 3 or a 7-8-9 chow won on the 7, and closed means
            // a chow won on its middle tile. Only concealed sets from meldCount on are checked.
            boolean edge = false;
            boolean closed = false;
            for (int i = meldCount; i < 4; i++) {
                if (types[i] == CHOW) {
                    int k = kinds[i];
                    edge |= (k % 9 == 0 && win == k + 2) || (k % 9 == 6 && win == k);
                    closed |= win == k + 1;
                }
            }
            // A single wait on the pair takes priority, then closed, then edge, so at most one of
            // fans 77..79 is set.
            if (win == pair && pungs + chows == 4) {
                f[79] = 1;
            } else if (closed) {
                f[78] = 1;
            } else if (edge) {
                f[77] = 1;
            }
        }
        commonFans(f, c, meldCount, s, win, flags, winds);
        // Fan 55 is checked after commonFans because fans 8, 18 and 11, which block it, are set
        // there.
        if (allYao && f[8] == 0 && f[18] == 0 && f[11] == 0) {
            f[55] = 1;
        }
        // exclusions runs last so that fans set by any step can be removed.
        exclusions(f);
        return total(f);
    }

    static boolean yao(int k) {
        return k >= 27 || terminal(k);
    }

    private static boolean isKong(int[] kinds, int[] types, int k) {
        for (int i = 0; i < 4; i++) {
            if (types[i] == KONG && kinds[i] == k) {
                return true;
            }
        }
        return false;
    }

    private static boolean inHiddenChow(int[] s, int meldCount, int win) {
        for (int i = meldCount; i < 4; i++) {
            int k = s[i] & 0xFF;
            if ((s[i] >> 8 & 0xF) == CHOW && win >= k && win <= k + 2) {
                return true;
            }
        }
        return false;
    }

    /** 顺子的组合：一色/三色的同顺、步高、清龙、花龙、老少副等 */
    private static void sequenceFans(byte[] f, int[] kinds, int[] types, int pair) {
        // Collects chow start kinds in set order. Four identical chows set fan 14 and end the
        // search.
        int[] ch = new int[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if (types[i] == CHOW) {
                ch[n++] = kinds[i];
            }
        }
        if (n == 4 && ch[0] == ch[1] && ch[1] == ch[2] && ch[2] == ch[3]) {
            f[14] = 1;
            return;
        }
        // 一色双龙会、三色双龙会
        if (n == 4 && pair < 27) {
            int[] sorted = sort(ch, n);
            int suit = pair / 9;
            if (pair % 9 == 4 && sorted[0] / 9 == suit && sorted[3] / 9 == suit && sorted[0] == sorted[1]
                && sorted[2] == sorted[3] && sorted[0] % 9 == 0 && sorted[2] % 9 == 6) {
                f[13] = 1;
                return;
            }
            if (pair % 9 == 4 && oldYoung(sorted[0], sorted[1], sorted[2], sorted[3], suit)) {
                f[29] = 1;
                return;
            }
        }
        boolean[] used = new boolean[4];
        // 三组以上的组合
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                for (int c = b + 1; c < n; c++) {
                    int x = ch[a];
                    int y = ch[b];
                    int z = ch[c];
                    int[] t = sort(new int[] { x, y, z }, 3);
                    boolean sameSuit = t[0] / 9 == t[2] / 9;
                    int fan = 0;
                    // Triples in one suit: identical (fan 23), starts at ranks 1,4,7 (fan 28), or
                    // steps of 1 or 2 (fan 30, or fan 16 when all four chows step). Triples across
                    // three suits: same rank (fan 41), ranks 1,4,7 (fan 39), or consecutive ranks
                    // (fan 50).
                    if (sameSuit && t[0] == t[2]) {
                        fan = 23;
                    } else if (sameSuit && t[0] % 9 == 0 && t[1] % 9 == 3 && t[2] % 9 == 6) {
                        fan = 28;
                    } else if (sameSuit && (t[1] - t[0] == 1 && t[2] - t[1] == 1 || t[1] - t[0] == 2 && t[2] - t[1] == 2)) {
                        fan = n == 4 && stepOfFour(ch) ? 16 : 30;
                    } else if (x / 9 != y / 9 && y / 9 != z / 9 && x / 9 != z / 9) {
                        int[] r = sort(new int[] { x % 9, y % 9, z % 9 }, 3);
                        if (r[0] == r[2]) {
                            fan = 41;
                        } else if (r[0] == 0 && r[1] == 3 && r[2] == 6) {
                            fan = 39;
                        } else if (r[1] - r[0] == 1 && r[2] - r[1] == 1) {
                            fan = 50;
                        }
                    }
                    if (fan > 0 && f[fan] == 0 && !used[a] && !used[b] && !used[c]) {
                        f[fan] = 1;
                        used[a] = used[b] = used[c] = true;
                    }
                }
            }
        }
        // 两组之间的组合，每组顺子只与一组配对
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                // A pair of chows is skipped only when both are already used, so fans 69..72 can
                // be counted more than once.
                if (used[a] && used[b]) {
                    continue;
                }
                int x = ch[a];
                int y = ch[b];
                int fan = 0;
                // Fan 69 is for identical chows, fan 70 for the same rank in two suits, fan 71 for
                // the same suit three apart, and fan 72 for 1-2-3 with 7-8-9 in one suit.
                if (x == y) {
                    fan = 69;
                } else if (x / 9 != y / 9 && x % 9 == y % 9) {
                    fan = 70;
                } else if (x / 9 == y / 9 && (x - y == 3 || y - x == 3)) {
                    fan = 71;
                } else if (x / 9 == y / 9 && (x % 9 + y % 9 == 6) && (x % 9 == 0 || y % 9 == 0)) {
                    fan = 72;
                }
                if (fan > 0) {
                    f[fan]++;
                    used[a] = used[b] = true;
                }
            }
        }
    }

    private static boolean stepOfFour(int[] ch) {
        // Sorting makes t[0] and t[3] the extremes, so one suit test covers all four chows, which
        // need equal steps of 1 or 2.
        int[] t = sort(ch, 4);
        int d = t[1] - t[0];
        return t[3] / 9 == t[0] / 9 && (d == 1 || d == 2) && t[2] - t[1] == d && t[3] - t[2] == d;
    }

    private static boolean oldYoung(int a, int b, int c, int d, int pairSuit) {
        int[] t = { a, b, c, d };
        // Counts the suits, other than the pair's suit, that hold both a 1-2-3 chow (start s*9)
        // and a 7-8-9 chow (start s*9+6). Both other suits must qualify.
        int found = 0;
        for (int s = 0; s < 3; s++) {
            if (s == pairSuit) {
                continue;
            }
            boolean low = false;
            boolean high = false;
            for (int i = 0; i < 4; i++) {
                low |= t[i] == s * 9;
                high |= t[i] == s * 9 + 6;
            }
            found += low && high ? 1 : 0;
        }
        return found == 2;
    }

    private static int[] sort(int[] a, int n) {
        // An insertion sort of the first n entries into a new array, leaving the input unchanged.
        int[] r = new int[n];
        System.arraycopy(a, 0, r, 0, n);
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && r[j - 1] > r[j]; j--) {
                int t = r[j];
                r[j] = r[j - 1];
                r[j - 1] = t;
            }
        }
        return r;
    }

    /** 刻子的组合：节高、同刻 */
    private static void pungFans(byte[] f, int[] kinds, int[] types) {
        int[] p = new int[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // Only numbered pungs and kongs count. Four consecutive ranks in one suit give fan 15,
            // otherwise any three consecutive give fan 24.
            if (types[i] != CHOW && kinds[i] < 27) {
                p[n++] = kinds[i];
            }
        }
        int[] t = sort(p, n);
        if (n == 4 && t[3] / 9 == t[0] / 9 && t[1] - t[0] == 1 && t[2] - t[1] == 1 && t[3] - t[2] == 1) {
            f[15] = 1;
            return;
        }
        for (int a = 0; a + 2 < n; a++) {
            if (t[a + 2] / 9 == t[a] / 9 && t[a + 1] - t[a] == 1 && t[a + 2] - t[a + 1] == 1) {
                f[24] = 1;
            }
        }
        for (int a = 0; a < n; a++) {
            // same counts the other numbered pungs of this rank in other suits. 2 means three
            // suits (fan 32), and 1 means two suits (fan 65) unless fan 32 is already set.
            int same = 0;
            for (int b = 0; b < n; b++) {
                same += p[b] % 9 == p[a] % 9 && p[b] / 9 != p[a] / 9 ? 1 : 0;
            }
            if (same == 2) {
                f[32] = 1;
            } else if (same == 1 && f[32] == 0) {
                f[65] = 1;
            }
        }
    }

    /** 与拆法无关、看整手牌的番 */
    private static int commonFans(byte[] f, int[] c, int meldCount, int[] melds, int win, int flags, int winds) {
        // Rebuilds whole-hand kind counts by adding meld tiles to the concealed counts, with three
        // copies per pung or kong meld. exposed is true if any meld lacks CONCEALED.
        int[] all = new int[34];
        System.arraycopy(c, 0, all, 0, 34);
        boolean exposed = false;
        for (int i = 0; i < meldCount; i++) {
            int k = melds[i] & 0xFF;
            int type = melds[i] >> 8 & 0xF;
            exposed |= (melds[i] & CONCEALED) == 0;
            if (type == CHOW) {
                all[k]++;
                all[k + 1]++;
                all[k + 2]++;
            } else {
                all[k] += 3;
            }
        }
        int suits = 0;
        boolean honours = false;
        boolean simples = true;
        boolean terminalsOnly = true;
        // green allows only kind 32 and suit 1 ranks 2,3,4,6,8. reversible allows only kind 33,
        // suit 2 ranks 1-5,8,9, and suit 1 ranks 2,4,5,6,8,9.
        boolean green = true;
        boolean reversible = true;
        // lo and hi track the smallest and largest rank index, 0..8, over numbered tiles.
        int lo = 9;
        int hi = -1;
        for (int k = 0; k < 34; k++) {
            if (all[k] == 0) {
                continue;
            }
            if (k >= 27) {
                honours = true;
                simples = false;
                reversible &= k == 33;
                green &= k == 32;
            } else {
                suits |= 1 << (k / 9);
                simples &= !terminal(k);
                terminalsOnly &= terminal(k);
                lo = Math.min(lo, k % 9);
                hi = Math.max(hi, k % 9);
                green &= k / 9 == 1 && (k % 9 == 1 || k % 9 == 2 || k % 9 == 3 || k % 9 == 5 || k % 9 == 7);
                int r = k % 9;
                reversible &= k / 9 == 2 && (r == 0 || r == 1 || r == 2 || r == 3 || r == 4 || r == 7 || r == 8)
                    || k / 9 == 1 && (r == 1 || r == 3 || r == 4 || r == 5 || r == 7 || r == 8);
            }
        }
        int suitCount = Integer.bitCount(suits);
        if (green) {
            f[3] = 1;
        }
        if (reversible) {
            f[40] = 1;
        }
        // One numbered suit with no honours gives fan 22, plus fan 4 when the hand is concealed
        // and nineGates matches. One suit with honours gives fan 49.
        if (suitCount == 1 && !honours) {
            f[22] = 1;
            if (meldCount == 0 && nineGates(c, win)) {
                f[4] = 1;
            }
        } else if (suitCount == 1) {
            f[49] = 1;
        }
        if (suitCount == 0) {
            f[11] = 1;
        }
        // Terminals only gives fan 8, and terminals with honours give fan 18.
        if (!honours && suitCount > 0 && terminalsOnly) {
            f[8] = 1;
        } else if (honours && suitCount > 0 && terminalsOnly) {
            f[18] = 1;
        }
        if (simples) {
            f[68] = 1;
        }
        if (!honours) {
            f[76] = 1;
            // Rank bands are checked in this order: ranks 7-9 (fan 25), 4-6 (fan 26), 1-3 (fan
            // 27), 6-9 (fan 36), 1-4 (fan 37). Fan 76 is set for any hand without honours.
            if (lo >= 6) {
                f[25] = 1;
            } else if (lo >= 3 && hi <= 5) {
                f[26] = 1;
            } else if (hi <= 2) {
                f[27] = 1;
            } else if (lo >= 5) {
                f[36] = 1;
            } else if (hi <= 3) {
                f[37] = 1;
            }
        }
        if (suitCount == 2) {
            f[75] = 1;
        }
        // 全双刻：全是 2468 的刻子和将
        boolean even = !honours;
        for (int k = 0; k < 27 && even; k++) {
            // k%9%2 == 1 means ranks 2,4,6,8. Fan 21 also needs fan 48, which only the caller's
            // earlier steps can set.
            even = all[k] == 0 || (k % 9 % 2 == 1);
        }
        if (even && f[48] > 0) {
            f[21] = 1;
        }
        boolean winds4 = false;
        boolean dragons3 = false;
        for (int k = 27; k <= 30; k++) {
            winds4 |= all[k] > 0;
        }
        for (int k = 31; k <= 33; k++) {
            dragons3 |= all[k] > 0;
        }
        // Fan 51 needs all three suits plus at least one wind and one dragon.
        if (suitCount == 3 && winds4 && dragons3) {
            f[51] = 1;
        }
        // A hand with no exposed melds gets fan 56 when self-drawn and fan 62 otherwise.
        if (meldCount == 0 || !exposed) {
            if ((flags & WIN_SELF_DRAWN) != 0) {
                f[56] = 1;
            } else {
                f[62] = 1;
            }
        }
        if (meldCount == 4 && exposed && (flags & WIN_SELF_DRAWN) == 0) {
            f[52] = 1;
        }
        if ((flags & WIN_SELF_DRAWN) != 0) {
            f[80] = 1;
        }
        if ((flags & WIN_LAST_TILE) != 0) {
            // Winning on the last tile gives fan 44 when self-drawn and fan 45 on a discard.
            f[(flags & WIN_SELF_DRAWN) != 0 ? 44 : 45] = 1;
        }
        if ((flags & WIN_AFTER_KONG) != 0) {
            f[46] = 1;
        }
        if ((flags & WIN_ROB_KONG) != 0) {
            // Robbing a kong gives fan 47. Otherwise fan 58 applies when the other three copies
            // are shown and only the winning copy is held.
            f[47] = 1;
        } else if (shown(win) == 3 && c[win] == 1) {
            f[58] = 1;
        }
        return total(f);
    }

    private static boolean nineGates(int[] c, int win) {
        // Removes the winning tile and checks that its suit holds exactly 3,1,1,1,1,1,1,1,3. c is
        // restored before the method returns.
        int suit = win / 9;
        c[win]--;
        boolean ok = true;
        for (int r = 0; r < 9; r++) {
            ok &= c[suit * 9 + r] == (r == 0 || r == 8 ? 3 : 1);
        }
        c[win]++;
        return ok;
    }

    /** 七对、十三幺、全不靠等特殊和型的番 */
    private static int specialFans(byte[] f, int[] c, int win, int flags, int winds) {
        // Tries thirteen orphans, then seven pairs, then knitted singles.
        if (orphans(c)) {
            f[7] = 1;
        } else if (sevenPairs(c)) {
            boolean run = false;
            // Seven consecutive pairs must start at rank 1-3 so that k+6 stays in the suit. They
            // give fan 6, and other seven pairs give fan 19.
            for (int k = 0; k < 27 && !run; k++) {
                if (k % 9 <= 2) {
                    run = true;
                    for (int i = 0; i < 7; i++) {
                        run &= c[k + i] == 2;
                    }
                }
            }
            f[run ? 6 : 19] = 1;
            // In seven pairs, four copies of the winning kind add fan 64.
            if (c[win] == 4) {
                f[64] = 1;
            }
        } else if (knitted(c) >= 0) {
            boolean all = true;
            for (int k = 27; k < 34; k++) {
                all &= c[k] == 1;
            }
            // Fan 20 needs all seven honours, otherwise fan 34. Fan 35 is added when a full
            // knitted straight is present.
            f[all ? 20 : 34] = 1;
            if (knittedSets(c, 0) >= 0 || knittedStraight(c)) {
                f[35] = 1;
            }
        } else {
            return -1;
        }
        commonFans(f, c, 0, new int[0], win, flags, winds);
        exclusions(f);
        return total(f);
    }

    private static boolean knittedStraight(int[] c) {
        for (int p = 0; p < 6; p++) {
            boolean all = true;
            for (int k = 0; k < 27; k++) {
                // True when some arrangement p has all nine of its numbered kinds present.
                all &= !inKnit(p, k) || c[k] > 0;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** 不重复计番：大番已包含的小番去掉 */
    private static final int[][] EXCLUDES = {
        { 1, 9, 38, 48, 60, 61, 73 }, { 2, 10, 54, 59 }, { 3, 49 }, { 4, 22, 62, 56, 76, 73 },
        { 5, 17, 57, 53, 74, 67, 79, 48 }, { 6, 19, 22, 62, 56, 76, 79 }, { 7, 51, 62, 56, 79, 18 },
        { 8, 18, 48, 55, 73, 76, 65 }, { 9, 38, 73 }, { 10, 54, 59 }, { 11, 48, 18, 55, 73 },
        { 12, 62, 48, 33, 66, 56 }, { 13, 19, 22, 63, 69, 72, 76 }, { 14, 23, 24, 69, 64, 19 },
        { 15, 23, 24, 48 }, { 16, 30, 71, 72 }, { 17, 57, 74 }, { 18, 48, 73, 55 }, { 19, 62, 56, 79 },
        { 20, 51, 62, 56, 34, 79 }, { 21, 48, 68, 76 }, { 22, 76, 75 }, { 23, 24, 69 }, { 24, 23 },
        { 25, 36, 76 }, { 26, 68, 76 }, { 27, 37, 76 }, { 28, 71, 72 }, { 29, 70, 72, 76, 63 },
        { 31, 68, 76 }, { 32, 65 }, { 33, 66 }, { 34, 51, 62, 56, 79 }, { 36, 76 }, { 37, 76 }, { 40, 75 },
        { 41, 70 }, { 44, 80 }, { 46, 80 }, { 47, 58 }, { 52, 79 }, { 53, 67, 66 }, { 54, 59 }, { 56, 80 },
        { 57, 74 }, { 63, 76 }, { 68, 76 } };

    static void exclusions(byte[] f) {
        // Each row lists a fan and then the fans it clears. Rows run in order, so a fan cleared by
        // an earlier row no longer clears its own list.
        for (int i = 0; i < EXCLUDES.length; i++) {
            if (f[EXCLUDES[i][0]] > 0) {
                for (int j = 1; j < EXCLUDES[i].length; j++) {
                    f[EXCLUDES[i][j]] = 0;
                }
            }
        }
    }

    // --- the computer player ---

    /** 向听数：还差几张能听牌（-1 为已和） */
    public static int shanten(long[] hand, int meldCount) {
        int[] c = counts(hand);
        // search scores 2 per set, 1 per partial and 1 for the pair, and each meld removes 2 from
        // 8. Example: a complete concealed hand scores 9, giving -1.
        int best = 8 - 2 * meldCount - search(c, 0, 4 - meldCount, 0, 0, false, 0);
        if (meldCount == 0) {
            int pairs = 0;
            int kinds = 0;
            int yao = 0;
            boolean yaoPair = false;
            for (int k = 0; k < 34; k++) {
                pairs += c[k] >= 2 ? 1 : 0;
                kinds += c[k] > 0 ? 1 : 0;
                if (yao(k) && c[k] > 0) {
                    yao++;
                    yaoPair |= c[k] >= 2;
                }
            }
            // Seven pairs needs 6 minus the pair count, plus the distinct kinds still missing from
            // seven. Thirteen orphans needs 13 minus the distinct terminal and honour kinds, one
            // less when one of them is paired.
            best = Math.min(best, 6 - pairs + Math.max(0, 7 - kinds));
            best = Math.min(best, 13 - yao - (yaoPair ? 1 : 0));
        }
        return best;
    }

    /** 面子、搭子、将能减少的向听数：2*面子 + 搭子 + 将，取各种拆法中最大的 */
    private static int search(int[] c, int k, int left, int full, int partial, boolean pair, int best) {
        // Works depth-first on the lowest remaining kind, trying a pung, a chow, a pair as eyes or
        // as a partial, two-tile runs, or dropping the kind as isolated. c is restored after each
        // branch.
        while (k < 34 && c[k] == 0) {
            k++;
        }
        if (k == 34) {
            // Partials count only up to the sets still missing. Example: left 4, full 3 and
            // partial 2 counts one partial.
            int p = Math.min(partial, left - full);
            int v = 2 * full + p + (pair ? 1 : 0);
            return Math.max(best, v);
        }
        if (full < left && c[k] >= 3) {
            c[k] -= 3;
            best = search(c, k, left, full + 1, partial, pair, best);
            c[k] += 3;
        }
        if (full < left && k < 27 && k % 9 <= 6 && c[k + 1] > 0 && c[k + 2] > 0) {
            c[k]--;
            c[k + 1]--;
            c[k + 2]--;
            best = search(c, k, left, full + 1, partial, pair, best);
            c[k]++;
            c[k + 1]++;
            c[k + 2]++;
        }
        if (c[k] >= 2) {
            c[k] -= 2;
            if (!pair) {
                best = search(c, k, left, full, partial, true, best);
            }
            best = search(c, k, left, full, partial + 1, pair, best);
            c[k] += 2;
        }
        if (k < 27 && k % 9 <= 7 && c[k + 1] > 0) {
            c[k]--;
            c[k + 1]--;
            best = search(c, k, left, full, partial + 1, pair, best);
            c[k]++;
            c[k + 1]++;
        }
        if (k < 27 && k % 9 <= 6 && c[k + 2] > 0) {
            c[k]--;
            c[k + 2]--;
            best = search(c, k, left, full, partial + 1, pair, best);
            c[k]++;
            c[k + 2]++;
        }
        // Drops the rest of kind k so the search moves on to k+1.
        int n = c[k];
        c[k] = 0;
        best = search(c, k + 1, left, full, partial, pair, best);
        c[k] = n;
        return best;
    }

    /**
     * 电脑选一张要打的牌（牌种）。level 0 只看向听数；1 再看能进张的种数；2 再按未亮出的张数算进张。
     */
    public static int chooseDiscard(long[] hand, int meldCount, int level) {
        // Removes one copy of each held kind in turn and scores the result. The lowest shanten
        // wins, and ties go to higher acceptance. Returns -1 only for an empty hand.
        int best = -1;
        int bestShanten = 99;
        int bestAccept = -1;
        for (int k = 0; k < 34; k++) {
            if (count(hand, k) == 0) {
                continue;
            }
            add(hand, k, -1);
            int s = shanten(hand, meldCount);
            int accept = 0;
            // Acceptance is worked out only when this discard could tie or beat the best so far.
            // Level 1 counts improving kinds, level 2 weights each by unseen copies, and level 0
            // uses a random 0..7 tiebreak.
            if (level > 0 && s <= bestShanten) {
                for (int j = 0; j < 34; j++) {
                    if (count(hand, j) < 4 && j != k) {
                        add(hand, j, 1);
                        if (shanten(hand, meldCount) < s) {
                            // The count includes the trial copy, so +1 gives the unseen copies.
                            // Example: shown 1 and held 1 before the trial give 4-1-2+1 = 2.
                            accept += level == 2 ? 4 - shown(j) - count(hand, j) + 1 : 1;
                        }
                        add(hand, j, -1);
                    }
                }
            } else if (s <= bestShanten) {
                accept = random.nextInt(8);
            }
            add(hand, k, 1);
            if (s < bestShanten || s == bestShanten && accept > bestAccept) {
                best = k;
                bestShanten = s;
                bestAccept = accept;
            }
        }
        return best;
    }

    /** 电脑是否碰这张牌：碰后能打出一张使向听数减少 */
    public static boolean wantsPung(long[] hand, int meldCount, int tile) {
        // Needs two copies of the tile's kind in hand. Removes them, adds a meld, lets level 0
        // choose a discard and compares shanten, then restores hand. The random tiebreak only
        // picks among discards with equal shanten.
        int k = kind(tile);
        int before = shanten(hand, meldCount);
        add(hand, k, -2);
        int discardKind = chooseDiscard(hand, meldCount + 1, 0);
        add(hand, discardKind, -1);
        int after = shanten(hand, meldCount + 1);
        add(hand, discardKind, 1);
        add(hand, k, 2);
        return after < before;
    }
}
