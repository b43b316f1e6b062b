/*
 * Draws the screens before and around play: the logo with a sound choice, a sound prompt, the
 * loading progress bar, a shrinking-block transition and the pause screen. The instance methods
 * dispatch on GameScreen state: enterLoading prepares the current state, paint draws one frame and
 * reads Display2.keyCode, and unload frees what GameScreen.previousState held. Loading proceeds in
 * steps, where each even progress value starts a new LoadThread and runLoader passes loadTarget to
 * canvas.loadStep. The static canvas must be set through the constructor before runLoader is
 * called.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.res.SoundPlayer;
import engine.core.ui.Display2;
import engine.core.ui.LoadThread;

/**
 * 负责开场logo、声音选择、加载进度、过渡效果和暂停界面的绘制
 */
public final class GameScreen2 {
    /** 加载阶段标志，低于-1时不再加载资源 */
    public static int screenState = 0;
    /** 颜色表（未使用） */
    private int[] dotColorsA = { 0x5A0031, 0x230065, 0x1C0020, 0x410050 };
    private int[] dotColorsB = { 0x520034, 0x25005F, 0x230024, 0x410049 };
    /** 开场动画每三帧使用的位掩码 */
    private int[] dotMasks = {
        0x058001, 0x058003, 0x05B013, 0x053033,
        0x053037, 0x05303F, 0x0930FF, 0x0FFFFF
    };
    /** 开场动画的4位取值表 */
    private int dotPalette = 0x3210;
    /** 开场动画帧号 */
    private int introFrame = 0;
    /** 开场动画步骤 */
    private int introStep = 0;
    /** 声音图片 */
    private Image soundImage;
    /** 加载阶段使用的资源播放器 */
    private static SoundPlayer soundPlayer = null;
    /** 已加载 */
    private static boolean loaded = true;
    /** 要读取的资源编号 */
    private static int loadTarget = 0;
    /** 加载进度 */
    private static int loadProgress = 0;
    /** 加载时的辅助线程 */
    private static LoadThread loader;
    /** 显示logo的步骤 */
    private static int logoStep;
    /** logo帧计数 */
    private static int logoTimer;
    /** /tbm/3.png */
    private static Image logoFrameC;
    /** /tbm/4.png */
    private static Image logoFrameD;
    /** /tbm/1.png */
    private static Image logoFrameA;
    /** /tbm/2.png */
    private static Image logoFrameB;
    /** 顶层画布 */
    private static GameScreen canvas;
    /**
     * 构造方法
     * @param canvas 顶层画布
     */
    public GameScreen2(final GameScreen canvas) {
        // Kept static so the static loader and logo methods can reach it; the most recently
        // constructed instance sets it.
        GameScreen2.canvas = canvas;
    }

    /**
     * 进入当前状态时的初始化
     */
    public final void enterLoading() {
        // For state 9, introStep 1 goes straight to the progress bar after two blank frames, from
        // introFrame -2. loadProgress -1 is odd, so the first updateProgress starts no load.
        switch (GameScreen.currentState) {
            // 加载
            case 9:
                introStep = 1;
                introFrame = 0;
                try {
                    soundPlayer = new SoundPlayer("load", 1, 1);
                    soundPlayer.open();
                } catch (Exception e) {
                }
                introFrame = - 2;
                loadProgress = - 1;
                break;
            // 过渡效果
            case 1:
                introStep = 0;
                break;
        }
    }

    /**
     * 更新场景内容
     */
    public final void paint() {
        switch (GameScreen.currentState) {
            // 加载
            case 9: {
                Display2.setBackground(0x000000);
                // Negative introFrame values count blank frames up to 0 before anything is drawn.
                if (introFrame < 0) {
                    Display2.setBackground(0x000000);
                    introFrame ++;
                    break;
                }
                if (introStep == 0 ) {
                    Display2.setBackground(0x000000);
                    if (introFrame < 22) {
                        for (int i = 0; i < 0x04; i ++) {
                            // Each mask serves three frames (introFrame / 3), so frames 0 to 21
                            // use masks 0 to 7. Bit i sets whether slot i plays, bit 4+i gives the
                            // first play argument, and the 2-bit field at 12+2i picks a 4-bit
                            // entry of dotPalette, offset by paletteCount.
                            if ((dotMasks[introFrame / 3] >> i & 0x01) != 0) {
                                soundPlayer.play((dotMasks[introFrame / 3]
                                        >> (0x04 + i) & 0x01),
                                     (byte) (((dotPalette >> ((dotMasks[introFrame / 3]
                                        >> (0x0C + (i << 1)) & 0x03) << 0x02)) & 0x0F) + GameScreen.paletteCount));
                            }
                        }
                    }
                    introFrame++;
                    // Frames 22 to 36 play nothing; after frame 36 the progress bar takes over.
                    if (introFrame > 36) {
                        introFrame = 0;
                        introStep = 1;
                    }
                } else {
                    // 绘制进度条
                    Display2.graphics.setColor(0x092329);
                    Display2.graphics.fillRect(70, 216, 100, 4);
                    Display2.graphics.setColor(0x044B74);
                    Display2.graphics.drawRect(69, 215, 102, 6);
                    Display2.graphics.setColor(0x2EC9C2);
                    // The bar is 100 pixels wide and the value is clamped to 1..100, so the filled
                    // width equals the progress, for example 54 at progress 54.
                    int step = loadProgress > 0 ? loadProgress : 1;
                    if (step > 100) {
                        step = 100;
                    }
                    Display2.graphics.fillRect(70, 216,
                        step * 100 / 100, 5);
                    Display2.graphics.setColor(0x13808D);
                    Display2.graphics.fillRect(70, 219,
                        step * 100 / 100, 2);
                    updateProgress();
                }
                break;
            }
            // 是否开启声音
            case 7: {
                Display2.setBackground(0x000000);
                Graphics g = Display2.graphics;
                // -7 mutes sound, and -6, -5, 53 and 103 set medium volume; either choice changes
                // to state 0, but this frame is still drawn.
                switch (Display2.keyCode) {
                    case -7:
                        // 不开启声音
                        GameScreen.setVolumeLevel(GameStates.VOLUME_MUTE);
                        GameScreen.changeState(0);
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        // 开启声音
                        GameScreen.setVolumeLevel(GameStates.VOLUME_MEDIUM);
                        GameScreen.changeState(0);
                        break;
                    default:
                }
                // The image is read once from the "load" player and kept until unload clears it;
                // if reading throws, soundImage stays null and the next frame tries again.
                if (soundImage == null) {
                    try {
                        SoundPlayer player = new SoundPlayer("load", 1, 1);
                        player.open();
                        soundImage = player.getImage(0);
                        player.close();
                        System.gc();
                    } catch (Exception e) {
                        new StringBuffer().append("err @ create sound pic : ")
                            .append(e.getMessage()).toString();
                    }
                }
                g.drawImage(soundImage, 120, 160,
                    Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString("开启声音？", 120, 160 + 5, Graphics.TOP | Graphics.HCENTER);

                GameScreen.drawLeftText("是", 0xFFFFFF);
                GameScreen.drawRightText("否", 0xFFFFFF);
                break;
            }
            // 过渡效果
            case 1: {
                Display2.setBackground(0xFFFFFF);
                Graphics g = Display2.graphics;
                g.setColor(0);
                boolean finished = true;
                for (int i = 0; i < 9; i ++) {
                    for (int j = 0; j < 11; j ++) {
                        // Each cell of the 9 by 11 grid of 30 by 32 cells gets a block that
                        // shrinks as introStep grows. Adding i + j delays cells further right and
                        // down, so the wipe runs diagonally. At introStep 40, cell (0,0) gets
                        // width -7 and is skipped, while cell (8,10) gets 11 by 13.
                        int width = i + j + 30 - introStep + 3;
                        int height = i + j + 32 - introStep + 3;
                        if (width >= 0 && height >= 0) {
                            if (width > 30) {
                                width = 30;
                            }
                            if (height > 32) {
                                height = 32;
                            }
                            // The block is centred in its cell, since (30 - width) >> 1 is the
                            // left margin.
                            g.fillRect(i * 30 + (30 - width >> 1),
                                j * 32 + (32 - height >> 1), width, height);
                            finished = false;
                        }
                    }
                }
                introStep ++;
                // The last cell, (8,10), drops out on the frame drawn with introStep 52, where its
                // width is 8+10+33-52 = -1.
                if (finished == true) {
                    GameScreen.changeState(0);
                }
                break;
            }
            default:
        }
    }

    /**
     * 卸载某状态下资源
     */
    public final void unload() {
        // Frees resources by the state just left: leaving 9 closes the loading player, and leaving
        // 7 drops the prompt image.
        switch (GameScreen.previousState) {
            // 加载
            case 9: {
                // 释放资源
                soundPlayer.close();
                soundPlayer = null;
                System.gc();
                break;
            }
            // 是否开启声音
            case 7: {
                soundImage = null;
                break;
            }
            default:
        }
    }
    /**
     * 绘制暂停界面
     */
    public static void drawPause() {
        // Covers the whole 240 by 320 area; the text moves up as screenHeight grows, to y = 0 when
        // screenHeight is 320.
        Display2.graphics.setColor(0x000000);
        Display2.graphics.fillRect(0, 0, 240, 320);
        Display2.graphics.setColor(0xFFFFFF);
        Display2.graphics.drawString("游戏暂停中...", 120,
            160 - Display2.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        GameScreen.drawLeftText("继续游戏", 0x0FFFFF);
    }

    /**
     * 开始加载
     * @param target 资源编号
     */
    private static synchronized void startLoad(final int target) {
        // Clearing loaded makes updateProgress wait on the next odd step until stopLoad sets it
        // again; each step gets a new LoadThread.
        loadTarget = target;
        loaded = false;
        loader = new LoadThread();
        new Thread(loader).start();
    }

    /**
     * 停止加载
     */
    public static synchronized void stopLoad() {
        // Setting loaded to true lets updateProgress move past the odd step it is waiting on.
        loaded = true;
        loadTarget = -1;
        loader = null;
    }
    
    /** 
     * 加载当前编号的资源
     */
    public static final synchronized void runLoader() {
    	// 加载阶段
	    if (screenState >= -1) {
	    	// runLoader shares the class lock with startLoad and stopLoad. It calls loadStep only
	    	// while screenState is -1 or higher: drawLogo sets -1 on entering loading and
	    	// updateProgress sets -100 at the end. Any exception from loadStep is dropped.
	    	try {
	    		canvas.loadStep(loadTarget);
	    	} catch (Exception e) {
	    		new StringBuffer().append("loading err in loadByThread!!!")
	    		.append(e.getMessage()).toString();
	    	}
	    }
    }
    
    /**
     * 绘制开场logo画面
     */
    public static void drawLogo() {
    	// Called once per frame with logoStep going 0, 1, 2, 4. Step 0 loads the four images and
    	// step 1 waits for a sound choice. Steps 2 and 4 each show an image for 21 frames, and
    	// then state 9 begins.
    	try {
    		Display2.setBackground(0x000000);
    		switch (logoStep) {
    		case 0:
    			logoFrameA = Image.createImage("/tbm/1.png");
    			logoFrameB = Image.createImage("/tbm/2.png");
    			logoFrameC = Image.createImage("/tbm/3.png");
    			logoFrameD = Image.createImage("/tbm/4.png");
    			logoStep = 1;
    			break;
    		case 1:
    			Display2.graphics.drawImage(logoFrameA, 120, 160, 3);
                Display2.graphics.drawImage(logoFrameB, 120, 320,
                    Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen.drawLeftText("开启声音", 0xFFFFFF);
                GameScreen.drawRightText("关闭声音", 0xFFFFFF);
                
                System.out.println("iKeyPress  =========" + Display2.keyCode);
                switch (Display2.keyCode) {
                case -6:
                case -5:
                case 53:
                	System.out.println("111111111111111");
                    // 开启声音
                    GameScreen.setVolumeLevel(GameStates.VOLUME_MEDIUM);
                    logoStep = 2;
                    break;
                // -7 leaves the volume unchanged and clears keyState before moving on.
                case -7:
                	System.out.println("222222222222222");
                	Display2.keyState = 0;
                    logoStep = 2;
                    break;
                default:
                }
                break;
    		case 2:
    			Display2.graphics.drawImage(logoFrameC, 120, 160, 3);
    			logoTimer++;
    			if (logoTimer > 20) {
    				logoTimer = 0;
    				logoStep = 4;
    			}
    			break;
    		case 4:
    			Display2.setBackground(0xffffff);
    			Display2.graphics.drawImage(logoFrameD, 120, 160, 3);
    			logoTimer++;
    			if (logoTimer > 20) {
    				logoTimer = 0;
    				// Only frames C and D are released here; A and B stay referenced.
    				logoFrameC = null;
    				logoFrameD = null;
    				Display2.setBackground(0x000000);
    				System.gc();
    				GameScreen.changeState(9);
    				// -1 allows runLoader to call loadStep once loading starts.
    				screenState = -1;
    			}
    			break;
    		default:
    			break;
    		}
    	} catch (Exception e) {
    		new StringBuffer().append("Loading Err @ ").append(screenState).toString();
    	}
	}
    
    /**
     * 推进加载进度，偶数进度时启动下一资源的加载
     */
    private static void updateProgress() {
        // 加载阶段
        try {
            // From -1 the value steps 4, 9, 14 and on; each even value starts a load with that
            // number as target, and each odd value waits while loaded is false.
            if (loadProgress % 2 == 0) {
                startLoad(loadProgress);
            } else if (loaded == false) {
                return;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // At 0x78 (120) or more, loading ends: the state changes to 0 and screenState -100 stops
        // further loadStep calls.
        if (loadProgress >= 0x78) {
            GameScreen.changeState(0);
            screenState = -100;
        }
        // Adding 5 flips parity each time, so starting and waiting steps alternate.
        loadProgress += 0x05;
    }
}
