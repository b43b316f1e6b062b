/*
 * MIDlet that on first start creates one Display2, makes it the current screen and runs it on a
 * new thread. Later startApp calls only call showNotify, and pauseApp forwards hideNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.core.ui.Display2;

/**
 * 游戏midlet
 */
public class STA extends MIDlet {

    private static Display2 canvas;
    public static STA instance;

    public void startApp() {
        startGame();
    }
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }
    public void destroyApp(boolean uncond) {
    }

    public final void startGame() {
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        canvas = new Display2();
        Display.getDisplay(this).setCurrent(canvas);
        Thread thr = new Thread(canvas);
        thr.start();
    }

}
