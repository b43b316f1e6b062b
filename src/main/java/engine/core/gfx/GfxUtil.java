/*
 * Builds translucent gradient images in one shared ARGB buffer. prepare allocates the buffer and
 * load fills the alpha table, and both must run before createGradient. Each call overwrites the
 * buffer from the first pixel and then builds the image from it.
 */
package engine.core.gfx;

import javax.microedition.lcdui.Image;

/**
 * 图形工具：渐变图
 */
public final class GfxUtil {
    private static int[] pixels;
    /** 百分比到 alpha 字节 */
    private static int[] alphas;

    /** 分配像素缓冲 */
    public static void prepare() {
        pixels = new int[240 * 320];
    }

    /** 建立透明度表 */
    public static void load() {
        alphas = new int[101];
        for (int i = 0; i <= 100; i++) {
            // Maps a percentage to an alpha byte in the top 8 bits. For example, 50 gives 127 <<
            // 24 and 100 gives 255 << 24.
            alphas[i] = (i * 255 / 100) << 24;
        }
    }

    /**
     * 从 from 渐变到 to 的半透明图
     * @param alpha 不透明度 0..100
     * @param vertical true 时自上而下渐变，否则自左而右
     */
    public static Image createGradient(int w, int h, int from, int to, int alpha, boolean vertical) {
        int steps = vertical ? h : w;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = vertical ? y : x;
                int c = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    int a = from >> shift & 0xFF;
                    int b = to >> shift & 0xFF;
                    // Blends each colour channel linearly along the gradient. With steps 5 and p
                    // 2, a from channel of 0 and a to channel of 200 gives 0 + 200*2/4 = 100. A
                    // span of one pixel divides by 1, so it shows only the start colour.
                    c |= (a + (b - a) * p / (steps > 1 ? steps - 1 : 1)) << shift;
                }
                pixels[y * w + x] = alphas[alpha] | c;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
