/*
 * Runs each frame for the popup states: moves a few states on by themselves, then, while
 * popupLines is set, sizes the popup, draws it with its two choices and passes keys to
 * handleSelect. All state lives in static GameScreen fields except the tick counter. enter must
 * run on entering a state so that the counter and the selection start at zero.
 */
package game;

/**
 * 弹出框的输入：showPopup 打开的框逐帧展开、停留、收起
 */
public final class ScreenInput {
    private final GameScreen screen;
    /** 当前状态已过的帧数 */
    private int ticks;

    public ScreenInput(final GameScreen screen) {
        this.screen = screen;
    }

    /** 离开状态时关掉未收起的弹出框 */
    public void reset() {
        GameScreen.popupLines = null;
    }

    /** 进入状态时，两项选择从第一项开始 */
    public void enter() {
        GameScreen.menuSelection = 0;
        ticks = 0;
    }

    /** 每帧推进弹出框，打开时画出内容并处理按键 */
    public void tick() {
        // "Soul Error" 没有自己的按键：过一会儿回到牌局
        if (GameScreen.currentState == 107 && ++ticks > 20) {
            GameScreen.changeState(32);
        }
        // 重置双方之后进入连接画面
        if (GameScreen.currentState == 78) {
            GameScreen.changeState(79);
        }
        // 激活中：等计费的回答
        if (GameScreen.currentState == 121) {
            GameScreen.gameState.updateActivation();
        }
        if (GameScreen.popupLines == null) {
            return;
        }
        boolean twoLines = twoChoices();
        // Two-choice popups get a fixed height of 60. Others grow by 10 per line plus 14, so a
        // three-line popup is 44 high.
        int height = twoLines ? 60 : GameScreen.popupLines.length * 10 + 14;
        // The content is drawn and keys are handled only once updatePopup returns true.
        if (screen.updatePopup(0, height, twoLines)) {
            GameScreen.drawPopup();
            if (twoLines) {
                boolean connect = GameScreen.currentState == 74 || GameScreen.currentState == 75;
                screen.drawTwoLines(connect ? "返回" : "是", connect ? "开始" : "否");
            }
            GameScreen.handleSelect(0, twoLines);
        }
    }

    /** 退出、清除记录和连接的提示有"是/否"两项 */
    private static boolean twoChoices() {
        GameState s = GameScreen.gameState;
        switch (GameScreen.currentState) {
            case 2:
            case 97:
            case 99:
                return s.quitPrompt;
            case 102:
                return s.recordsPrompt;
            case 74:
            case 75:
                return true;
            default:
                return false;
        }
    }
}
