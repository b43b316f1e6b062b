/*
 * Holds a colour substitution table as parallel from and to arrays. The single-colour form leaves
 * from null and keeps one target colour.
 */
package engine.core.gfx;

/**
 * 换色表：from[i] 换成 to[i]；单色表把所有颜色换成同一种
 */
public final class Palette {
    final int[] from;
    final int[] to;

    public Palette(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public Palette(int color) {
        this(null, new int[] { color });
    }
}
