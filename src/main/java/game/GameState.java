package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import engine.core.gfx.GfxUtil;
import engine.core.res.SoundPlayer;
import engine.core.ui.Display2;

/**
 * 各界面的逻辑、绘制与按键
 */
public final class GameState {
    /** 一方的牌 */
    public static final class Player {
        /** 手牌，每种牌3位计数：handBits[k / 9] 的第 (k % 9) * 3 位 */
        public long[] handBits = new long[4];
        public byte meldCount;
        /** 副露：类型<<8|牌 */
        public int[] melds = new int[5];
        public boolean concealed;
        public boolean declared;
        public byte seat;
        public byte bonus;
        public byte status;
    }

    /** 存档中的设置与进度 */
    public static final class Config {
        public int streak;
        public boolean skillLocked;
        public long seed;
        public int level;
    }

    static final String STORE = "mahjong";

    public static Config config = new Config();
    public static int gameMode;
    public static byte difficulty;
    public static int stateTicks;
    public static int menuScroll;
    public static int actionCursor;
    public static int profileCursor;
    public static long skillPoints;
    public static boolean remoteTurn;
    public static boolean remoteWin;
    public static boolean pendingSync;
    public static boolean skillActive;
    public static boolean dealSkipped;
    public static boolean scoreSkipped;
    public static boolean[] discardMarks = new boolean[136];
    public static Image[] frames = new Image[3];

    private final GameScreen screen;
    public Player[] players = new Player[4];
    /** 游戏记录：局数、胜、负、流局、赢得筹码 */
    int[] records = new int[5];

    public int hoverIndex;
    public int animTick;
    public Image menuImage;
    public Image actionBar;
    public Image declareImage;
    public Image scoreBar;
    public Image panelImage;
    public Image lowerPanel;
    public Image playerImage;
    public Image[] npcFaces;
    public String[] shareLines;
    public String[] npcNames;
    public boolean quitPrompt;
    public boolean recordsPrompt;
    public boolean searching;
    public boolean popupClosed;
    public boolean fromMenu;
    public boolean stagePopup;
    public boolean confirming;
    public boolean scrolling;
    public int helpScroll;
    public int settingsCursor;
    public int recordsTimer;

    public int startTimer;
    public boolean roundStarted;
    public int actionTimer;
    public int claimTarget;
    public int actionMask;
    public int availableActions;
    public int claimCount;
    public int chowMask;
    public long kongMask;
    public int drawnTimer;
    public int winnerSeat;
    public int loserSeat;
    public int winType;
    public int winValue;
    public int winExtra;
    public int winCount;
    public boolean huShown;
    public int huTimer;
    public boolean huDone;
    public int huFrame;
    public int scoreTimer;
    public int scoreSteps;
    public boolean scoreDone;
    public int scoreLine;
    public boolean scoreShown;
    public int scoreScroll;
    public int listScroll;
    public boolean specialWin;
    public int fanTotal;
    public int fanDisplay;
    public int bonusFan;
    public int[] fanList = new int[81];
    public int fanListSize;
    public int voiceTimer;
    public boolean voiceByPlayer;
    public int voiceTile;
    public int diceTimer;
    public int luckyLevel;
    public int luckyFan;
    public boolean luckUsed;
    public boolean dealDone;
    public int dealStep;
    public int readyTimer;
    public boolean waitingTurn;
    public boolean animating;
    public boolean readyDeclared;
    public boolean busy;

    public boolean skillUsed;
    public int skillTimer;
    public int skillTarget;
    public boolean skillDone;
    public int skillStep;
    public int skillFrame;
    public int peekTimer;
    public boolean exchangeDone;
    public int exchangeTimer;
    public int npcCursor;
    public int npcPage;
    public int npcIndex;
    public boolean npcChosen;
    public boolean guideDone;
    public int guideStep;

    public int mapStage;
    public boolean mapMoving;
    public int mapStep;
    public int stageCursor;
    public int stageScroll;
    public int stageTimer;

    public int lobbyTimer;
    public int lobbyIndex;
    public boolean lobbySearching;
    public int connectTimer;
    public int deviceIndex;
    public int deviceCount;
    public boolean isHost;
    public String localName;
    public String localStake;
    public int localLevel;
    public String remoteName;
    public String remoteStake;
    public int remoteLevel;
    public boolean peerReady;
    public boolean peerInfoReceived;
    public int roundWinnings;
    public int totalWinnings;
    public int shareTimer;

    public GameState(final GameScreen screen) {
        this.screen = screen;
    }

    // --- start, title, menus ---

    public void init() {
        for (int i = 0; i < players.length; i++) {
            players[i] = new Player();
        }
        load();
    }

    public void loadResources() {
        createFrame(0, 30, 30, 0, 50);
    }

    /** 读出存档；没有存档时保持默认值 */
    void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    GameScreen.setProgress(in.readInt());
                    GameScreen.vibrateOn = in.readBoolean();
                    GameScreen.autoPlay = in.readBoolean();
                    config.streak = in.readInt();
                    config.skillLocked = in.readBoolean();
                    config.seed = in.readLong();
                    config.level = in.readInt();
                    winCount = in.readInt();
                    for (int i = 0; i < records.length; i++) {
                        records[i] = in.readInt();
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** 写入存档 */
    void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameScreen.progress);
            out.writeBoolean(GameScreen.vibrateOn);
            out.writeBoolean(GameScreen.autoPlay);
            out.writeInt(config.streak);
            out.writeBoolean(config.skillLocked);
            out.writeLong(config.seed);
            out.writeInt(config.level);
            out.writeInt(winCount);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public void initSplash() {
        animTick = 0;
        try {
            menuImage = GameScreen.ttlRes.getImage(0);
        } catch (Exception e) {
        }
    }

    public void updateSplash() {
        animTick++;
    }

    public void drawSplash(final Graphics g) {
        drawBackdrop(g);
        drawOutlinedText(text(0), 120, 100, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        if (animTick / 8 % 2 == 0) {
            drawText(text(1), 120, 240, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    public void handleSplashKeys() {
        if (Display2.keyCode != 0 && animTick > 5) {
            GameScreen.changeState(2);
        }
    }

    /** 主菜单各项进入的状态；-1 为退出提示 */
    static final int[] MENU_TARGETS = { 91, 104, 64, 11, 4, 8, 101, -1 };
    /** 子菜单：记录、更多游戏、返回 */
    static final int[] SUB_MENU_TARGETS = { 102, 125, 2 };

    public void resetMenu() {
        quitPrompt = false;
        menuScroll = 0;
        if (menuImage == null) {
            initSplash();
        }
    }

    public void updateMenu() {
        animTick++;
    }

    public void updateSubMenu() {
        animTick++;
    }

    public void drawMenu(final Graphics g) {
        drawBackdrop(g);
        drawOutlinedText(text(0), 120, 20, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        drawMenuItems(g, 2, MENU_TARGETS.length);
        drawLeftSoftKey("确定");
        drawRightSoftKey("退出");
    }

    public void renderSubMenu() {
        Graphics g = Display2.graphics;
        drawBackdrop(g);
        drawOutlinedText(text(8), 120, 20, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        drawMenuItems(g, 10, SUB_MENU_TARGETS.length);
        drawLeftSoftKey("确定");
        drawRightSoftKey("返回");
    }

    private void drawMenuItems(final Graphics g, final int firstText, final int count) {
        int top = 160 - count * 28 / 2 + 20;
        for (int i = 0; i < count; i++) {
            int y = top + i * 28;
            if (i == GameScreen.selectedIndex) {
                g.setColor(0xF69829);
                g.fillRoundRect(50, y - 3, 140, Display2.fontHeight + 6, 10, 10);
            }
            drawOutlinedText(text(firstText + i), 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x303030);
        }
    }

    /** 主菜单与子菜单共用的按键 */
    public void handleMenuKeys() {
        if (GameScreen.wrappedText != null) {
            return;
        }
        boolean sub = GameScreen.currentState == 101;
        int count = sub ? SUB_MENU_TARGETS.length : MENU_TARGETS.length;
        switch (Display2.keyCode) {
            case -1:
            case 50:
                GameScreen.selectedIndex = Display2.prevIndex(GameScreen.selectedIndex, count, true);
                break;
            case -2:
            case 56:
                GameScreen.selectedIndex = Display2.nextIndex(GameScreen.selectedIndex, count, true);
                break;
            case -5:
            case -6:
            case 53: {
                int target = (sub ? SUB_MENU_TARGETS : MENU_TARGETS)[GameScreen.selectedIndex];
                if (target < 0) {
                    quitPrompt = true;
                    GameScreen.showPopup(text(15));
                } else {
                    if (target == 104) {
                        gameMode = 1;
                    } else if (target == 91) {
                        gameMode = 0;
                    } else if (target == 64) {
                        gameMode = 2;
                    }
                    GameScreen.changeState(target);
                }
                break;
            }
            case -7:
                GameScreen.changeState(sub ? 2 : 124);
                break;
        }
    }

    /** 显示文字表的第 i 项 */
    static String text(final int i) {
        return Display2.texts == null ? "" : Display2.texts.get(i);
    }

    private void drawBackdrop(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        if (menuImage != null) {
            g.drawImage(menuImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // --- help, about, settings, records ---

    public void updateHelp() {
        scrollText();
    }

    public void drawHelp(final Graphics g) {
        drawTextPage(g, text(6));
    }

    public void updateAbout() {
        drawTextPage(Display2.graphics, text(7));
    }

    public void handleAboutKeys() {
        scrollText();
    }

    /** 上下滚动 wrappedLines，右软键回到主菜单 */
    private void scrollText() {
        int page = 230 / 20;
        int max = GameScreen.wrappedLines.length - page;
        switch (Display2.keyCode) {
            case -1:
            case 50:
                if (helpScroll > 0) {
                    helpScroll--;
                }
                break;
            case -2:
            case 56:
                if (helpScroll < max) {
                    helpScroll++;
                }
                break;
            case -7:
                GameScreen.changeState(2);
                break;
        }
    }

    private void drawTextPage(final Graphics g, final String title) {
        Display2.setBackground(0x1B5E3B);
        drawOutlinedText(title, 120, 10, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        drawFrame(0, 20, 40, 200, 240, 10, 0xFFFFFF);
        String[] lines = GameScreen.wrappedLines;
        for (int i = helpScroll; lines != null && i < lines.length && i < helpScroll + 230 / 20; i++) {
            drawText(lines[i], 27, 45 + (i - helpScroll) * 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        }
        if (helpScroll > 0) {
            g.fillTriangle(120, 32, 114, 38, 126, 38);
        }
        if (lines != null && helpScroll + 230 / 20 < lines.length) {
            g.fillTriangle(120, 290, 114, 284, 126, 284);
        }
        drawRightSoftKey("返回");
    }

    public void initSettings() {
        settingsCursor = 0;
        createFrame(0, 30, 30, 0, 50);
    }

    /** 音量的三档 */
    static final int[] LEVELS = { GameStates.STATE_A, GameStates.STATE_B, GameStates.STATE_C };

    public void drawSettings(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        drawOutlinedText(text(5), 120, 10, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        String[] values = {
            text(GameScreen.progress == GameStates.STATE_A ? 22 : GameScreen.progress == GameStates.STATE_B ? 23 : 24),
            text(GameScreen.vibrateOn ? 20 : 21), text(GameScreen.autoPlay ? 20 : 21) };
        for (int i = 0; i < values.length; i++) {
            int y = 80 + i * 40;
            drawFrame(0, 20, y - 5, 200, Display2.fontHeight + 10, 10, i == settingsCursor ? 0xF69829 : 0xFFFFFF);
            drawText(text(25 + i), 30, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText("< " + values[i] + " >", 210, y, Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        drawRightSoftKey("返回");
    }

    public void handleSettingsKeys() {
        switch (Display2.keyCode) {
            case -1:
            case 50:
                settingsCursor = Display2.prevIndex(settingsCursor, 3, true);
                break;
            case -2:
            case 56:
                settingsCursor = Display2.nextIndex(settingsCursor, 3, true);
                break;
            case -3:
            case -4:
            case -5:
            case 52:
            case 53:
            case 54:
                if (settingsCursor == 0) {
                    int level = 0;
                    while (LEVELS[level] != GameScreen.progress && level < LEVELS.length - 1) {
                        level++;
                    }
                    level = Display2.keyCode == -3 || Display2.keyCode == 52
                        ? Display2.prevIndex(level, LEVELS.length, true) : Display2.nextIndex(level, LEVELS.length, true);
                    GameScreen.setProgress(LEVELS[level]);
                    try {
                        Display2.playMusic(GameScreen.titleScoreName);
                    } catch (Exception e) {
                    }
                } else if (settingsCursor == 1) {
                    GameScreen.vibrateOn = !GameScreen.vibrateOn;
                } else {
                    GameScreen.autoPlay = !GameScreen.autoPlay;
                }
                save();
                break;
            case -7:
                GameScreen.changeState(2);
                break;
        }
    }

    public void updateRecords() {
        recordsTimer++;
    }

    public void drawRecords(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        drawOutlinedText(text(10), 120, 10, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        int[] values = { records[0], records[1], records[2], records[3], records[4], winCount, config.streak };
        for (int i = 0; i < values.length; i++) {
            drawText(text(28 + i), 40, 60 + i * 28, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText(String.valueOf(values[i]), 200, 60 + i * 28, Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        drawLeftSoftKey("清除");
        drawRightSoftKey("返回");
    }

    public void handleRecordsKeys() {
        if (GameScreen.wrappedText != null) {
            return;
        }
        switch (Display2.keyCode) {
            case -6:
                recordsPrompt = true;
                GameScreen.showPopup(text(35));
                break;
            case -7:
                GameScreen.changeState(101);
                break;
        }
    }

    /** 清除游戏记录 */
    public void confirmRecordsPrompt() {
        for (int i = 0; i < records.length; i++) {
            records[i] = 0;
        }
        winCount = 0;
        config.streak = 0;
        save();
    }

    public void releaseRecords() {
        recordsPrompt = false;
    }

    // --- drawing helpers ---

    public static void drawText(final String s, final int x, final int y, final int anchor, final int color) {
        Display2.graphics.setColor(color);
        Display2.graphics.drawString(s, x, y, anchor);
    }

    public static void drawOutlinedText(final String s, final int x, final int y, final int anchor, final int color,
        final int outline) {
        Graphics g = Display2.graphics;
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** 文字中以 mark 隔开的部分用 markColor 画出 */
    public static void drawMarkedText(final String s, int x, final int y, final String mark, final int color,
        final int markColor, final int anchor) {
        boolean marked = false;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(mark, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end);
            drawOutlinedText(part, x, y, anchor, marked ? markColor : color, 0);
            x += Display2.font.stringWidth(part);
            marked = !marked;
            start = end + mark.length();
        }
    }

    /** 建立第 idx 个半透明底框 */
    public static void createFrame(final int idx, final int w, final int h, final int color, final int alpha) {
        frames[idx] = GfxUtil.createGradient(w, h, color, color, alpha, true);
    }

    /** 用第 idx 个底框铺满区域，再画圆角边 */
    public static void drawFrame(final int idx, final int x, final int y, final int w, final int h, final int arc,
        final int border) {
        Graphics g = Display2.graphics;
        Image tile = frames[idx];
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tile.getHeight()) {
            for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
    }

    public static void drawDialogBackground() {
        Display2.setBackground(0x1B3E5E);
        Display2.graphics.setColor(0x2A5A86);
        Display2.graphics.fillRect(0, 0, 240, 20);
    }

    public static void drawLeftSoftKey(final String s) {
        GameScreen.drawLeftText(s, 0xFFFFFF);
    }

    public static void drawRightSoftKey(final String s) {
        GameScreen.drawRightText(s, 0xFFFFFF);
    }

    // --- free play: dice, deal, play, claims, end of a hand ---

    public void resetPlayers(final boolean all) {
    }

    public void resetRound() {
    }

    public void startRound() {
    }

    public void settleScores() {
    }

    public void setExpression(final int seat, final byte expression) {
    }

    public void drawDice(final Graphics g) {
    }

    public void handleDiceKeys() {
    }

    public static void updateLuckyInfo() {
    }

    public void drawLuckyInfo(final Graphics g) {
    }

    public void drawDeal(final Graphics g) {
    }

    public void handleDealKeys() {
    }

    public static void prepareRoundStart() {
    }

    public void drawRoundStart(final Graphics g) {
    }

    public void handleRoundStartKeys() {
    }

    public void drawTurn(final Graphics g) {
    }

    public void handleTurnKeys() {
    }

    public void updatePlay() {
    }

    public void drawPlay(final Graphics g) {
    }

    public void handlePlayKeys() {
    }

    public void drawVoice(final Graphics g) {
    }

    public void handleVoiceKeys() {
    }

    public void updateActions() {
    }

    public void drawActions(final Graphics g) {
    }

    public void handleActionKeys() {
    }

    public void selectAction(final int i) {
    }

    public void updateClaim() {
    }

    public void handleClaimKeys() {
    }

    public void updateChow() {
    }

    public void drawChow(final Graphics g) {
    }

    public void handleChowKeys() {
    }

    public void selectChow(final int i) {
    }

    public void updateKong() {
    }

    public void drawKong(final Graphics g) {
    }

    public void handleKongKeys() {
    }

    public static void selectKong(final int i) {
    }

    public void drawStart(final Graphics g) {
    }

    public void handleStartKeys() {
    }

    public void drawReady(final Graphics g) {
    }

    public void handleReadyKeys() {
    }

    public void drawDrawnGame(final Graphics g) {
    }

    public void handleDrawnGameKeys() {
    }

    public void drawDeclare(final Graphics g) {
    }

    public void handleDeclareKeys() {
    }

    public static void prepareHu() {
    }

    public void updateHu() {
    }

    public void drawHu(final Graphics g) {
    }

    public void handleHuKeys() {
    }

    public void prepareScore() {
    }

    public void updateScore() {
    }

    public void drawScore(final Graphics g) {
    }

    public void handleScoreKeys() {
    }

    public void drawResult(final Graphics g) {
    }

    public void handleResultKeys() {
    }

    // --- free play: chips, opponents, skills, guides ---

    public void prepareChips() {
    }

    public void updateChips() {
    }

    public void drawChips(final Graphics g) {
    }

    public void handleChipsKeys() {
    }

    public Image scaleImage(final Image image, final int w, final int h, final int frameWidth) {
        return image;
    }

    public void updateChooseNpc() {
    }

    public void drawChooseNpc(final Graphics g) {
    }

    public void handleChooseNpcKeys() {
    }

    public static void updateScreen115() {
    }

    public void drawScreen115(final Graphics g) {
    }

    public void initSkill() {
    }

    public void drawSkill(final Graphics g) {
    }

    public void handleSkillKeys() {
    }

    public static void prepareSwap() {
    }

    public void drawSwap(final Graphics g) {
    }

    public void handleSwapKeys() {
    }

    public void drawPeek(final Graphics g) {
    }

    public void handlePeekKeys() {
    }

    public void prepareExchange() {
    }

    public void drawExchange(final Graphics g) {
    }

    public void handleExchangeKeys() {
    }

    public void loadGuide(final int entry) {
    }

    public void updateGuide() {
    }

    public void updateGuide2() {
    }

    public void drawGuide(final Graphics g) {
    }

    // --- story ---

    public void updateMap() {
    }

    public void drawMap(final Graphics g) {
    }

    public void handleMapKeys() {
    }

    public void prepareMapMove() {
    }

    public void updateMapMove() {
    }

    public void drawMapMove(final Graphics g) {
    }

    public void prepareMapInfo() {
    }

    public void updateMapInfo() {
    }

    public void drawMapInfo(final Graphics g) {
    }

    public void handleMapInfoKeys() {
    }

    public void updateStage() {
    }

    public void drawStage(final Graphics g) {
    }

    public void handleStageKeys() {
    }

    public static void releaseStage() {
    }

    public void prepareInfoScreen() {
    }

    public void drawScreen96(final Graphics g) {
    }

    public void handleScreen96Keys() {
    }

    public void updateScreen97() {
    }

    public void drawScreen97(final Graphics g) {
    }

    public void handleScreen97Keys() {
    }

    public void drawScreen98(final Graphics g) {
    }

    public void handleScreen98Keys() {
    }

    public void updateScreen99() {
    }

    public void drawScreen99(final Graphics g) {
    }

    public void handleScreen99Keys() {
    }

    public void prepareScreen100() {
    }

    public static void updateScreen100() {
    }

    public static void drawScreen100(final Graphics g) {
    }

    public void updateScreen112() {
    }

    public void drawScreen112(final Graphics g) {
    }

    public void drawScreen113(final Graphics g) {
    }

    public void handleScreen113Keys() {
    }

    public static void updateScreen114() {
    }

    public void drawScreen114(final Graphics g) {
    }

    // --- Bluetooth versus and sharing ---

    public void updateLobby() {
    }

    public void drawLobby(final Graphics g) {
    }

    public void handleLobbyKeys() {
    }

    public void updateNoBluetooth() {
    }

    public void updateHost() {
    }

    public void drawHost(final Graphics g) {
    }

    public void updateJoin() {
    }

    public void drawJoin(final Graphics g) {
    }

    public void handleConnectKeys() {
    }

    public void loadProfile() {
    }

    public void updateProfile() {
    }

    public void drawProfile(final Graphics g) {
    }

    public void handleProfileKeys() {
    }

    public void updateVersus() {
    }

    public void drawVersus(final Graphics g) {
    }

    public void handleVersusKeys() {
    }

    public void syncTurn() {
    }

    public static void drawDisconnected() {
    }

    public void prepareShare() {
    }

    public void updateShare() {
    }

    public void renderShare() {
    }

    public void handleShareKeys() {
    }

    public void drawSendShare(final Graphics g) {
    }

    public static void handleSendShareKeys() {
    }
}
