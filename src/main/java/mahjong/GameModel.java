package mahjong;

import java.util.Random;

/**
 * 麻将规则：牌墙、出牌、吃碰杠、和牌与番种（国标麻将）
 * 牌为 花色<<4|点数：万条筒 0..2 点数 1..9，字牌 3 点数 1..7（东南西北中发白）
 */
public final class GameModel {
    public static byte[] wall = new byte[136];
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
    public static int winner;
    public static int winTile;
    public static int[] winInfo = new int[5];
    public static int winFlags;
    public static int baseScore;
    public static byte[] fanCounts = new byte[81];

    /** 番种名称与番数，编号 1..80 */
    public static String[] fanNames = new String[81];
    public static int[] fanPoints = new int[81];

    private static Random random = new Random();

    /** 以 seed 设定之后洗牌所用的随机数；已有的牌墙不变 */
    public static void shuffle(long seed) {
        random = new Random(seed);
    }

    /** 番表：每行 "编号,名称,番数" */
    public static void loadFanTable(byte[] data) {
        String s;
        try {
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
}
