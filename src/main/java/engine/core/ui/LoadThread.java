/*
 * Runs GameScreen2's loader on its own thread and then marks loading as stopped.
 */
package engine.core.ui;

import game.GameScreen2;

/**
 * 加载线程：载入当前编号的资源，完成后通知加载结束
 */
public final class LoadThread implements Runnable {
    public void run() {
        GameScreen2.runLoader();
        GameScreen2.stopLoad();
    }
}
