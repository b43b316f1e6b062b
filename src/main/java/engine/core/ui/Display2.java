/*
 * Game canvas and main loop. run calls frame about every 60 ms. Each frame takes the pending key,
 * advances GameScreen's state, draws into an off-screen 240x320 image through the static graphics,
 * and requests a repaint that copies the image to the screen. Static fields give the rest of the
 * game the current graphics, key, volume and text table. Sounds are WAV players cached by name and
 * reused; the looping music player is the one stopMusic stops.
 */
package engine.core.ui;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.GameScreen;
import game.GameScreen2;
import game.STA;

/**
 * 游戏画布与主循环：每帧先推进状态，再绘制
 */
public class Display2 extends Canvas implements Runnable {
    /** 当前帧的画笔（离屏缓冲） */
    public static Graphics graphics;
    /** 本帧按下的键，只保留一帧 */
    public static int keyCode;
    /** 按住未放的键 */
    public static int keyState;
    /**
     * Shared font that every frame sets on the buffer's graphics.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    /**
     * Current screen height, starting at the 320-pixel buffer height.
     */
    public static int screenHeight = 320;
    /** 音量 0..80 */
    public static int volume;
    /** 显示文字表（文字包第0项） */
    public static TextTable texts;

    /**
     * Set by the constructor so the static quit can stop the loop.
     */
    private static Display2 instance;
    private static final Random rnd = new Random();
    /**
     * When false, frame passes 0 as keyCode, so presses made meanwhile are dropped.
     */
    private static boolean inputEnabled = true;
    private static Player music;
    /**
     * Maps sound names to prefetched players, so each sound is built once.
     */
    private static final Hashtable players = new Hashtable();

    /**
     * Off-screen frame drawn every tick. paint only copies it, so the screen never shows a
     * half-drawn frame.
     */
    private final Image buffer = Image.createImage(240, 320);
    private final GameScreen screen;
    private final GameScreen2 screen2;
    /**
     * Cleared by quit, which ends run after the current frame.
     */
    private boolean running = true;
    private boolean paused;
    /**
     * Written by keyPressed and cleared by the next frame, so one press is seen in one frame only.
     */
    private int pendingKey;

    public Display2() {
        instance = this;
        setFullScreenMode(true);
        graphics = buffer.getGraphics();
        screen = new GameScreen(this);
        screen2 = new GameScreen2(screen);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            // Aims for 60 ms per frame. A frame that took 55 ms or more still sleeps 5 ms.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** 一帧：状态切换、按键、绘制到缓冲，再显示 */
    final synchronized void frame() {
        // Latches the pending key for this frame, or 0 while input is disabled.
        keyCode = inputEnabled ? pendingKey : 0;
        pendingKey = 0;
        // A fresh Graphics each frame starts with default clip and colour, whatever the previous
        // frame left set.
        graphics = buffer.getGraphics();
        graphics.setFont(font);
        if (paused) {
            GameScreen2.drawPause();
            // While paused, only key -6 or -5 resumes, through showNotify.
            if (keyCode == -6 || keyCode == -5) {
                showNotify();
            }
        } else {
            // Captures the state before updateState. If it changed during this frame, screen2
            // unloads and starts loading for the new state.
            int state = GameScreen.currentState;
            screen.updateState();
            if (state != GameScreen.currentState) {
                screen2.unload();
                screen2.enterLoading();
            }
            // States -1, 1, 7 and 9 are drawn by GameScreen2; all others by GameScreen.
            switch (GameScreen.currentState) {
                case -1:
                    GameScreen2.drawLogo();
                    break;
                case 1:
                case 7:
                case 9:
                    screen2.paint();
                    break;
                default:
                    screen.paint(graphics);
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        pendingKey = code;
        // keyState keeps the key until release, unlike the one-frame keyCode.
        keyState = code;
    }

    protected void keyReleased(int code) {
        keyState = 0;
    }

    public void hideNotify() {
        // Negative states are not paused, and pausing stops the music.
        if (!paused && GameScreen.currentState >= 0) {
            paused = true;
            stopMusic();
        }
    }

    public void showNotify() {
        if (paused) {
            paused = false;
            // Resuming asks GameScreen to refresh after the pause.
            GameScreen.refresh();
        }
    }

    public static void setBackground(int color) {
        clearScreen(color);
    }

    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /** lo 到 hi-1 之间的随机数 */
    public static int random(int lo, int hi) {
        // hi must be greater than lo. For example, random(1, 7) yields 1..6.
        return lo + rnd.nextInt(hi - lo);
    }

    public static int nextIndex(int i, int n, boolean wrap) {
        // With wrap, index 4 of 5 goes to 0; without wrap it stays at 4.
        return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
    }

    public static int prevIndex(int i, int n, boolean wrap) {
        // With wrap, index 0 goes to n-1; without wrap it stays at 0.
        return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
    }

    public static void playMusic(ResourceName name) throws Exception {
        stopMusic();
        // Stops the old music first, so only one music player runs. At volume 0 music becomes
        // null.
        music = play(name, true);
    }

    public static void playSound(ResourceName name, boolean loop) throws Exception {
        play(name, loop);
    }

    private static Player play(ResourceName name, boolean loop) throws Exception {
        // Volume 0 plays nothing and returns null.
        if (volume == 0) {
            return null;
        }
        Player p = player(name);
        // Rewinds the cached player so a replay starts from the beginning. A loop count of -1
        // repeats until stopped.
        p.stop();
        p.setMediaTime(0);
        p.setLoopCount(loop ? -1 : 1);
        // Not every player offers a volume control (MicroEmulator's does not).
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
        p.start();
        return p;
    }

    private static Player player(ResourceName name) throws Exception {
        // Players are keyed by the name string, so two ResourceName objects with equal names share
        // one player.
        Player p = (Player) players.get(name.name);
        if (p == null) {
            InputStream in = name.getClass().getResourceAsStream("/snd/" + name.name + ".wav");
            p = Manager.createPlayer(in, "audio/x-wav");
            // Prefetching when the player is first created makes later starts of that sound
            // quicker.
            p.prefetch();
            players.put(name.name, p);
        }
        return p;
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    /** 预先载入所有声音 */
    public static void loadSounds() {
        // Failures are swallowed so one bad sound does not stop the rest. The next play of that
        // sound tries to create its player again.
        for (int i = 0; i < ResourceName.all.size(); i++) {
            try {
                player((ResourceName) ResourceName.all.elementAt(i));
            } catch (Exception e) {
            }
        }
    }

    public static void loadTexts(byte[] data) {
        texts = new TextTable(data);
    }

    public static void setBacklight(boolean on) {
        // Integer.MAX_VALUE asks for the backlight for as long as the platform allows; 0 stops the
        // flashing.
        Display.getDisplay(STA.instance).flashBacklight(on ? Integer.MAX_VALUE : 0);
    }

    public static void quit() {
        // Ends run's loop before the MIDlet is destroyed.
        instance.running = false;
        stopMusic();
        STA.instance.destroyApp(true);
        STA.instance.notifyDestroyed();
    }
}
