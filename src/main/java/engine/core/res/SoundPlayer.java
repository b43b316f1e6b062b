/*
 * A resource pack read from the classpath directory /name/. Images i.png load on first request and
 * are cached in an array that grows to fit any index. Data entries i.txt are read whole into byte
 * arrays. unload drops the cache by replacing the array. play draws a cached image centred on
 * Display2's current graphics.
 */
package engine.core.res;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import engine.core.ui.Display2;

/**
 * 资源包：资源目录 /名字/ 下的图片 i.png 和数据项 i.txt
 */
public final class SoundPlayer {
    private final String name;
    private Image[] images;
    /** 最近一次 getImage 取出的图片 */
    public Image lastImage;

    /**
     * @param name 包名
     * @param imageCount 包中图片数
     * @param keep 常驻的图片数（目录包无需此值）
     */
    public SoundPlayer(String name, int imageCount, int keep) {
        this.name = name;
        images = new Image[imageCount];
    }

    /** 目录包无需打开，图片在取用时载入 */
    public void open() {
    }

    public void close() {
        unload();
    }

    /** 释放已载入的图片 */
    public void unload() {
        // A new empty array of the same length frees every cached image at once.
        images = new Image[images.length];
        lastImage = null;
    }

    public Image getImage(int i) {
        // Grows the cache to exactly i+1 slots. For example, index 7 on a 3-slot pack yields 8
        // slots, with the first 3 kept.
        if (i >= images.length) {
            Image[] grown = new Image[i + 1];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/" + name + "/" + i + ".png");
            } catch (IOException e) {
                // A missing or unreadable image becomes an unchecked exception naming the path.
                throw new RuntimeException(name + "/" + i + ".png");
            }
        }
        return lastImage = images[i];
    }

    public byte[] readBytes(int i) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name + "/" + i + ".txt");
        if (in == null) {
            throw new IOException(name + "/" + i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Copies the entry in 1 KB chunks until read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** 在屏幕中央画出第 i 张图片，palette 为调色板编号（目录包的图片不换色） */
    public void play(int i, byte palette) {
        // Anchor 3 is HCENTER|VCENTER, so the image's centre lands on 120,160, the middle of the
        // 240x320 screen.
        Display2.graphics.drawImage(getImage(i), 120, 160, 3);
    }
}
