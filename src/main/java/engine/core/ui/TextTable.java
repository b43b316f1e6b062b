/*
 * Splits UTF-8 bytes into lines addressed by index. The static wrap measures text with Display2's
 * font to break it into lines no wider than a given width.
 */
package engine.core.ui;

/**
 * 文字表：UTF-8 文本，每行一项
 */
public final class TextTable {
    public final int count;
    private final String[] items;

    public TextTable(byte[] data) {
        String s;
        try {
            s = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform encoding if UTF-8 is unsupported.
            s = new String(data);
        }
        // Item count is the newline count plus one, so a trailing newline adds an empty last item.
        // For example, "a\nb\n" gives 3 items.
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        items = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            // Drops a carriage return before the newline, so files with CRLF endings give the same
            // items.
            items[i] = s.substring(start, end > start && s.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
        }
        count = n;
    }

    public String get(int i) {
        return items[i];
    }

    /**
     * 按宽度折行，返回各行长度，第0项为行数；除末行外每行至少 min 个字
     */
    public static byte[] wrap(String s, int width, int min) {
        int length = s.length();
        // Every line but the last holds at least min characters, so length/min + 1 lines plus the
        // count slot always fit.
        byte[] result = new byte[length / min + 2];
        int start = 0;
        int count = min;
        int lines = 0;
        // Grows the line one character at a time and closes it when the next character would
        // overflow. For example, a 10-character string with min 3, where 4 characters fit, gives
        // [3, 4, 4, 2].
        while (length > start + count) {
            if (Display2.font.substringWidth(s, start, count + 1) > width) {
                result[++lines] = (byte) count;
                start += count;
                count = min;
            } else {
                count++;
            }
        }
        result[++lines] = (byte) (length - start);
        result[0] = (byte) lines;
        return result;
    }
}
