/*
 * Runs every game screen: each state has prepare, update, draw and key methods here that read
 * Display2.keyCode, draw through Display2.graphics and move on with GameScreen.changeState. A hand
 * is played between seat 0, the computer or remote opponent, and seat 1, the player. Hand counts
 * live in Player, while the wall, discards and scoring live in GameModel. The turn goes draw,
 * discard, claim check, next draw. Settings, records, chips and story progress persist as one
 * record that save writes and load reads in the same field order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import engine.core.gfx.GfxUtil;
import engine.core.res.SoundPlayer;
import engine.core.ui.Display2;
import engine.core.ui.HttpClient;
import engine.core.ui.TextTable;
import mahjong.GameModel;

/**
 * 各界面的逻辑、绘制与按键
 */
public final class GameState {
    /** 一方的牌 */
    public static final class Player {
        /** 手牌，每种牌3位计数：handBits[k / 9] 的第 (k % 9) * 3 位 */
        public long[] handBits = new long[4];
        /**
         * Number of melds in use; claim and kong append at this index.
         */
        public byte meldCount;
        /** 副露：牌种|类型<<8|暗<<12（见 GameModel） */
        public int[] melds = new int[5];
        /**
         * Cleared by any claimed chow, pung or kong.
         */
        public boolean concealed;
        /**
         * Once set, updatePlay discards each drawn tile by itself, and no claims or kongs are
         * offered to the player.
         */
        public boolean declared;
        /**
         * 0 for the dealer and 2 otherwise. declareWin passes seat << 2 to GameModel.score.
         */
        public byte seat;
        public byte bonus;
        public byte status;
    }

    /** 存档中的设置与进度 */
    public static final class Config {
        /**
         * Consecutive player wins. Any win by the other seat resets it to 0; a drawn hand leaves
         * it unchanged.
         */
        public int streak;
        /**
         * When true, skillOffered refuses skills. Versus sets it; choosing a computer opponent
         * clears it.
         */
        public boolean skillLocked;
        /**
         * Taken from the clock at init and incremented per hand, so each hand shuffles
         * differently. It is not saved.
         */
        public long seed;
        /**
         * Read and written with the save record.
         */
        public int level;
    }

    /**
     * Record store name; the save lives in its record 1.
     */
    static final String STORE = "mahjong";

    /**
     * Shared settings and progress, partly persisted by save.
     */
    public static Config config = new Config();
    /**
     * 0 story, 1 free play, 2 Bluetooth versus, set by the main menu and updateVersus.
     */
    public static int gameMode;
    /**
     * 0 easy, 1 medium, 2 hard, as the 易中难 labels index it. Above 0 the computer may kong and
     * chow.
     */
    public static byte difficulty;
    /**
     * Frame counter shared by several timed states. Only prepareEnding resets it in this class,
     * and prepareRoundStart shows its popup when it reads 0.
     */
    public static int stateTicks;
    /**
     * Scroll offset for the menus; resetMenu zeroes it.
     */
    public static int menuScroll;
    public static int actionCursor;
    public static int profileCursor;
    /**
     * Spent by skills as SKILL_COST lists. Set to 3 when a computer opponent is chosen, and raised
     * by one for each hand the player wins.
     */
    public static long skillPoints;
    public static boolean remoteTurn;
    public static boolean remoteWin;
    public static boolean pendingSync;
    public static boolean skillActive;
    public static boolean dealSkipped;
    public static boolean scoreSkipped;
    /**
     * One flag per discard position. A set flag marks a claimed discard, which drawTable outlines
     * in red.
     */
    public static boolean[] discardMarks = new boolean[136];
    /**
     * Tile images that drawFrame repeats to fill boxes. Slot 0 is made by createFrame.
     */
    public static Image[] frames = new Image[3];

    /**
     * Owner screen, used for session, activation and command calls.
     */
    private final GameScreen screen;
    /** 游戏设置里选的音量，存档留给下次开启声音时用 */
    int soundLevel;
    /**
     * Seats 0..3. Hands only use 0 and 1.
     */
    public Player[] players = new Player[4];
    /** 游戏记录：局数、胜、负、流局、赢得筹码 */
    int[] records = new int[5];

    /**
     * Index into handTiles of the selected tile. -1 means none, and handlers then move it to the
     * newest tile.
     */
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

    /**
     * Timers and flags for the current hand's screens.
     */
    public int startTimer;
    public boolean roundStarted;
    public int actionTimer;
    /**
     * Action finishClaim performs: 0 chow, 1 pung, anything else kong.
     */
    public int claimTarget;
    /**
     * Bit i shows ACTIONS[i] in the action bar. The cursor skips clear bits.
     */
    public int actionMask;
    /**
     * Bit 1 chow, 2 pung, 4 kong and 8 win, as set by offerSelfActions and afterDiscard.
     */
    public int availableActions;
    /**
     * Claims the player made this hand. Skills stop being offered after the first.
     */
    public int claimCount;
    /**
     * Bit i set means the discard can sit i places into a chow, so that chow starts at kind minus
     * i.
     */
    public int chowMask;
    /**
     * One bit per tile kind that can be konged now.
     */
    public long kongMask;
    public int drawnTimer;
    /**
     * Seat that won, or -1. loserSeat is the seat the winning tile came from, equal to winnerSeat
     * for a self-drawn win.
     */
    public int winnerSeat;
    public int loserSeat;
    /**
     * 2 for a win after a kong, 4 for the last tile, 1 for self-drawn, 0 for a discard. The kong
     * case takes precedence.
     */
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
    /**
     * Fan indices shown by drawScore, one per row. Slots cover fans 0..80.
     */
    public int[] fanList = new int[81];
    public int fanListSize;
    public int voiceTimer;
    public boolean voiceByPlayer;
    public int voiceTile;
    public int diceTimer;
    /**
     * Above 2, a lucky fan is in play. It also fixes the settled dice faces.
     */
    public int luckyLevel;
    /**
     * Row in luckyFanTable, which stores 4 entries per row.
     */
    public int luckyFan;
    public boolean luckUsed;
    public boolean dealDone;
    /**
     * How many tiles per hand the deal has revealed, up to 14.
     */
    public int dealStep;
    public int readyTimer;
    public boolean waitingTurn;
    /**
     * Flags for versus flow and ready declaration.
     */
    public boolean animating;
    public boolean readyDeclared;
    public boolean busy;

    /**
     * Skill screen progress for the current use.
     */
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

    /**
     * Story map position and animation.
     */
    public int mapStage;
    public boolean mapMoving;
    public int mapStep;
    public int stageCursor;
    public int stageScroll;
    public int stageTimer;

    /**
     * Lobby and Bluetooth versus state. Names and stakes are exchanged with the peer.
     */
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
        // Creates all four Player objects. Later code only resets them in place, so init must run
        // before any hand.
        for (int i = 0; i < players.length; i++) {
            players[i] = new Player();
        }
        // A fresh seed from the clock. It is not part of the save, so each launch shuffles
        // differently.
        config.seed = System.currentTimeMillis();
        localName = "player";
        localStake = "1";
        // Runs last, so saved non-empty name and stake replace these defaults.
        load();
    }

    /** 对手的名字：显示文字表第36项起 */
    public void loadResources() {
        // Ten names from text entries 36..45, one per opponent and story stage.
        npcNames = new String[10];
        for (int i = 0; i < 10; i++) {
            npcNames[i] = text(36 + i);
        }
        // Frame 0 is a 30x30 black tile at 50% opacity.
        createFrame(0, 30, 30, 0, 50);
    }

    /** 读出存档；没有存档时保持默认值。开场关闭了声音就不开，开启时用存下的音量 */
    void load() {
        // Reads fields in exactly the order save writes them; a change to one must be mirrored in
        // the other. A record shorter than expected throws midway, leaving the fields read so far
        // set and the rest unchanged.
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    // Record 1 is the only record, the one save adds to an empty store.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    soundLevel = in.readInt();
                    // Applies the saved level only when sound is currently on and the saved level
                    // is not 0.
                    if (GameScreen.volumeLevel > 0 && soundLevel > 0) {
                        GameScreen.setVolumeLevel(soundLevel);
                    }
                    GameScreen.vibrateOn = in.readBoolean();
                    GameScreen.autoPlay = in.readBoolean();
                    config.streak = in.readInt();
                    config.skillLocked = in.readBoolean();
                    config.level = in.readInt();
                    winCount = in.readInt();
                    for (int i = 0; i < records.length; i++) {
                        records[i] = in.readInt();
                    }
                    chips = in.readInt();
                    stagesWon = in.readInt();
                    guidesSeen = in.readInt();
                    activated = in.readBoolean();
                    String name = in.readUTF();
                    String stake = in.readUTF();
                    // Empty stored strings keep the current name and stake.
                    localName = name.length() > 0 ? name : localName;
                    localStake = stake.length() > 0 ? stake : localStake;
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** 写入存档 */
    void save() {
        // Writes the same field order that load reads. An empty store gets the record added;
        // otherwise record 1 is replaced. Failures are ignored, so a failed save leaves the old
        // record.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(soundLevel);
            out.writeBoolean(GameScreen.vibrateOn);
            out.writeBoolean(GameScreen.autoPlay);
            out.writeInt(config.streak);
            out.writeBoolean(config.skillLocked);
            out.writeInt(config.level);
            out.writeInt(winCount);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            out.writeInt(chips);
            out.writeInt(stagesWon);
            out.writeInt(guidesSeen);
            out.writeBoolean(activated);
            // writeUTF cannot take null, so a missing name or stake is stored empty, and load then
            // keeps its default.
            out.writeUTF(localName == null ? "" : localName);
            out.writeUTF(localStake == null ? "" : localStake);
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
            // Title image 0. If loading throws, menuImage stays null and drawBackdrop paints only
            // the plain colour.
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
        // Blinks the prompt: shown for 8 frames, hidden for 8.
        if (animTick / 8 % 2 == 0) {
            drawText(text(1), 120, 240, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    public void handleSplashKeys() {
        // A key counts only once animTick passes 5, that is from the sixth update on.
        if (Display2.keyCode != 0 && animTick > 5) {
            GameScreen.changeState(2);
        }
    }

    /** 主菜单各项进入的状态；-1 为退出提示 */
    static final int[] MENU_TARGETS = { 112, 104, 64, 11, 4, 8, 101, -1 };
    /** 子菜单：记录、更多游戏、返回 */
    static final int[] SUB_MENU_TARGETS = { 102, 125, 2 };

    public void resetMenu() {
        quitPrompt = false;
        menuScroll = 0;
        // Loads the title image if it was never loaded, so drawBackdrop has it.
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
        // Centres count rows of 28 px and moves them down 20 px. For example, 8 items start at 160
        // - 112 + 20 = 68.
        int top = 160 - count * 28 / 2 + 20;
        for (int i = 0; i < count; i++) {
            int y = top + i * 28;
            // The selected row gets an orange rounded bar behind its text.
            if (i == GameScreen.selectedIndex) {
                g.setColor(0xF69829);
                g.fillRoundRect(50, y - 3, 140, Display2.fontHeight + 6, 10, 10);
            }
            drawOutlinedText(text(firstText + i), 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x303030);
        }
    }

    /** 主菜单与子菜单共用的按键 */
    public void handleMenuKeys() {
        // While a popup is shown, the menus ignore keys.
        if (GameScreen.popupLines != null) {
            return;
        }
        // State 101 is the sub-menu; both menus share this handler and GameScreen.selectedIndex.
        boolean sub = GameScreen.currentState == 101;
        int count = sub ? SUB_MENU_TARGETS.length : MENU_TARGETS.length;
        GameScreen.selectedIndex = upDown(GameScreen.selectedIndex, count);
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53: {
                int target = (sub ? SUB_MENU_TARGETS : MENU_TARGETS)[GameScreen.selectedIndex];
                // A negative target, used only by the last main-menu item, opens the quit popup
                // instead of changing state.
                if (target < 0) {
                    quitPrompt = true;
                    GameScreen.showPopup(text(15));
                } else {
                    // Targets 112, 104 and 64 also set gameMode to 0, 1 and 2, which later screens
                    // read.
                    if (target == 104) {
                        gameMode = 1;
                    } else if (target == 112) {
                        gameMode = 0;
                    } else if (target == 64) {
                        gameMode = 2;
                    }
                    GameScreen.changeState(target);
                }
                break;
            }
            case -7:
                // -7 returns from the sub-menu to state 2; on the main menu it goes to state 124.
                GameScreen.changeState(sub ? 2 : 124);
                break;
        }
    }

    /** 上下键在 n 项中移动（循环），其他键不变 */
    static int upDown(final int i, final int n) {
        // -1 or '2' moves up and -2 or '8' moves down, wrapping. For example, up from 0 of 8 goes
        // to 7.
        switch (Display2.keyCode) {
            case -1:
            case 50:
                return Display2.prevIndex(i, n, true);
            case -2:
            case 56:
                return Display2.nextIndex(i, n, true);
            default:
                return i;
        }
    }

    /** 显示文字表的第 i 项 */
    static String text(final int i) {
        // Until texts are loaded, every lookup yields an empty string.
        return Display2.texts == null ? "" : Display2.texts.get(i);
    }

    private void drawBackdrop(final Graphics g) {
        // Fills the screen green, then centres the title image on it when one is loaded.
        Display2.setBackground(0x1B5E3B);
        if (menuImage != null) {
            g.drawImage(menuImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // --- help, about, settings, records ---

    public void updateHelp() {
        // Help and about share scrolling through GameScreen.wrappedLines and helpScroll.
        scrollText();
    }

    public void drawHelp(final Graphics g) {
        drawTextPage(g, text(6));
    }

    public void updateAbout() {
        // About draws in its update step with the shared page layout.
        drawTextPage(Display2.graphics, text(7));
    }

    public void handleAboutKeys() {
        scrollText();
    }

    /** 上下滚动 wrappedLines，右软键回到主菜单 */
    private void scrollText() {
        // A page is 230/20 = 11 lines. When all lines fit, max is negative, so scrolling down is
        // refused.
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
        // Shows up to 11 lines from helpScroll, 20 px apart, starting at y 45.
        for (int i = helpScroll; lines != null && i < lines.length && i < helpScroll + 230 / 20; i++) {
            drawText(lines[i], 27, 45 + (i - helpScroll) * 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        }
        // Arrows mark more text above or below the page.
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
        // Rebuilds frame 0 as the same 30x30 half-transparent black tile used by the settings
        // boxes.
        createFrame(0, 30, 30, 0, 50);
    }

    /** 音量的三档 */
    static final int[] LEVELS = { GameStates.VOLUME_MUTE, GameStates.VOLUME_MEDIUM, GameStates.VOLUME_LOUD };

    public void drawSettings(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        drawOutlinedText(text(5), 120, 10, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        // Texts 22..24 name the volume level; 20 or 21 give on or off for vibration and auto play.
        // Row labels come from texts 25..27.
        String[] values = {
            text(GameScreen.volumeLevel == GameStates.VOLUME_MUTE ? 22 : GameScreen.volumeLevel == GameStates.VOLUME_MEDIUM ? 23 : 24),
            text(GameScreen.vibrateOn ? 20 : 21), text(GameScreen.autoPlay ? 20 : 21) };
        for (int i = 0; i < values.length; i++) {
            int y = 80 + i * 40;
            // The focused row gets an orange border.
            drawFrame(0, 20, y - 5, 200, Display2.fontHeight + 10, 10, i == settingsCursor ? 0xF69829 : 0xFFFFFF);
            drawText(text(25 + i), 30, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText("< " + values[i] + " >", 210, y, Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        drawRightSoftKey("返回");
    }

    public void handleSettingsKeys() {
        settingsCursor = upDown(settingsCursor, 3);
        switch (Display2.keyCode) {
            case -3:
            case -4:
            case -5:
            case 52:
            case 53:
            case 54:
                // Left, right, fire, '4', '5' and '6' all change the focused option. For volume,
                // only left or '4' steps back; the others step forward.
                if (settingsCursor == 0) {
                    int level = 0;
                    // Finds the current level's slot. An unlisted level stops on the last slot, so
                    // the next step wraps to the first.
                    while (LEVELS[level] != GameScreen.volumeLevel && level < LEVELS.length - 1) {
                        level++;
                    }
                    level = Display2.keyCode == -3 || Display2.keyCode == 52
                        ? Display2.prevIndex(level, LEVELS.length, true) : Display2.nextIndex(level, LEVELS.length, true);
                    // Also kept in soundLevel so save stores it.
                    soundLevel = LEVELS[level];
                    GameScreen.setVolumeLevel(soundLevel);
                    try {
                        // Restarts the title music after the change; failures are ignored.
                        Display2.playMusic(GameScreen.titleScoreName);
                    } catch (Exception e) {
                    }
                } else if (settingsCursor == 1) {
                    GameScreen.vibrateOn = !GameScreen.vibrateOn;
                } else {
                    GameScreen.autoPlay = !GameScreen.autoPlay;
                }
                // Every change is saved immediately.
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
        // Five game records, then winCount and the streak, labelled by texts 28..34.
        int[] values = { records[0], records[1], records[2], records[3], records[4], winCount, config.streak };
        for (int i = 0; i < values.length; i++) {
            drawText(text(28 + i), 40, 60 + i * 28, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText(String.valueOf(values[i]), 200, 60 + i * 28, Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        drawLeftSoftKey("清除");
        drawRightSoftKey("返回");
    }

    public void handleRecordsKeys() {
        if (GameScreen.popupLines != null) {
            return;
        }
        switch (Display2.keyCode) {
            // -6 opens the clear prompt. The records change only in confirmRecordsPrompt.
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
        // Clears the five records, winCount and the streak. Chips, story progress and settings
        // stay.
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
        // The outline is the text drawn one pixel off in four directions in the outline colour,
        // with the main colour drawn on top.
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
        // Colour alternates at each mark, starting plain. For example, 'a|b|c' with mark '|' draws
        // a plain, b marked and c plain.
        boolean marked = false;
        int start = 0;
        // The <= lets a trailing mark produce a final empty part. The loop ends once start passes
        // the end.
        while (start <= s.length()) {
            int end = s.indexOf(mark, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end);
            drawOutlinedText(part, x, y, anchor, marked ? markColor : color, 0);
            // x advances by each part's width, so with a left anchor the parts sit side by side.
            x += Display2.font.stringWidth(part);
            marked = !marked;
            start = end + mark.length();
        }
    }

    /** 建立第 idx 个半透明底框 */
    public static void createFrame(final int idx, final int w, final int h, final int color, final int alpha) {
        // A vertical gradient from a colour to itself is a flat tile of that colour at the given
        // opacity, 0..100.
        frames[idx] = GfxUtil.createGradient(w, h, color, color, alpha, true);
    }

    /** 用第 idx 个底框铺满区域，再画圆角边 */
    public static void drawFrame(final int idx, final int x, final int y, final int w, final int h, final int arc,
        final int border) {
        Graphics g = Display2.graphics;
        Image tile = frames[idx];
        // The clip trims the last row and column of tiles to the box. It is then reset to the full
        // 240x320 screen.
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tile.getHeight()) {
            for (int tx = x; tx < x + w; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(border);
        // w-1 and h-1 keep the border inside the filled area.
        g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
    }

    public static void drawDialogBackground() {
        // Dialog screens use a blue background with a lighter 20-pixel title strip.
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

    static final Font SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Indexed by suit 0..2 in drawTile.
     */
    static final String SUITS = "万条筒";
    /**
     * Indexed by rank-1 for honour tiles, suit 3.
     */
    static final String HONOURS = "东南西北中发白";
    /** 特殊加番 bonusFan 0..3 的名称与番数 */
    static final String[] BONUS_NAMES = { "天和", "地和", "人和", "起手报听" };
    /**
     * Fan values parallel to BONUS_NAMES, shown by drawScore when its first row is a bonus.
     */
    static final int[] BONUS_POINTS = { 168, 158, 108, 32 };

    /** 玩家的筹码 */
    int chips = 1000;
    /** 本局输赢的筹码 */
    int roundPoints;
    /** 电脑或自动出牌的等待帧数 */
    int aiTimer;
    /** 吃牌时顺子最小的牌种，杠的牌种 */
    int chowLow;
    /**
     * Kind drawn for the player's own kong in the kong chooser.
     */
    int kongKind;
    /** 刚开过杠，下一张是补牌 */
    boolean afterKong;
    /** 报听时选定要打出的牌 */
    int readyTile;
    /** 双方的表情 */
    byte[] expressions = new byte[2];
    /** 和牌者的手牌（显示用） */
    static int[] huTiles = new int[14];
    /**
     * Number of valid entries in huTiles, capped at 14.
     */
    static int huCount;

    public void resetPlayers(final boolean all) {
        // With all false, only seats 0 and 1 are reset.
        for (int i = 0; i < (all ? players.length : 2); i++) {
            Player p = players[i];
            p.handBits = new long[4];
            p.meldCount = 0;
            p.melds = new int[5];
            p.concealed = true;
            p.declared = false;
            // Reads GameModel.dealer, so set the dealer before resetting. Seat 0 marks the dealer.
            p.seat = (byte) (i == GameModel.dealer ? 0 : 2);
            p.bonus = 0;
            p.status = 0;
        }
    }

    /** 清空上一局 */
    public void resetRound() {
        // Clears the two playing seats and the per-hand state. A bonusFan of -1 means drawScore
        // shows no bonus row.
        resetPlayers(false);
        discardMarks = new boolean[136];
        readyDeclared = false;
        winnerSeat = -1;
        loserSeat = -1;
        bonusFan = -1;
        GameModel.winner = -1;
        GameModel.discardCount = 0;
        GameModel.cursor = -1;
        GameModel.fanCounts = new byte[81];
        afterKong = false;
    }

    /** 洗牌发牌：各13张，由庄家先摸 */
    void newHand() {
        resetRound();
        // seed++ gives each hand its own shuffle.
        GameModel.shuffle(config.seed++);
        GameModel.newWall();
        // 26 draws alternate seats: even draws go to seat 0 and odd draws to seat 1, 13 tiles
        // each.
        for (int i = 0; i < 26; i++) {
            GameModel.add(players[i % 2].handBits, GameModel.kind(GameModel.draw()), 1);
        }
        // The dealer moves first. Phase 0 makes updatePlay draw a 14th tile for the dealer.
        GameModel.currentPlayer = GameModel.dealer;
        startRound();
    }

    /** 一局开始时的显示与轮次状态（手牌已发好） */
    public void startRound() {
        claimCount = 0;
        // seenDiscards restarts at 0, so netPlay considers discards from the first.
        seenDiscards = 0;
        hoverIndex = -1;
        aiTimer = 0;
        waitingTurn = false;
        animating = false;
        // Phase 0 is before the current seat draws, 1 after drawing, 2 after a discard that awaits
        // claims.
        GameModel.phase = 0;
        GameModel.winner = -1;
    }

    void drawFor(final int seat) {
        // After a kong, the replacement comes from drawTail instead of draw.
        int tile = afterKong ? GameModel.drawTail() : GameModel.draw();
        GameModel.add(players[seat].handBits, GameModel.kind(tile), 1);
        // cursor holds the drawn tile, so handTiles can show it last and declareWin can use it for
        // a self-drawn win.
        GameModel.cursor = tile;
        GameModel.phase = 1;
    }

    public void setExpression(final int seat, final byte expression) {
        expressions[seat] = expression;
    }

    // dice and lucky fan

    public void drawDice(final Graphics g) {
        drawTable(g);
        // Counted in draw, so the roll lasts 20 drawn frames.
        diceTimer++;
        drawFrame(0, 40, 100, 160, 110, 10, 0xFFFFFF);
        drawText("掷骰子", 120, 106, Graphics.TOP | Graphics.HCENTER, 0xFFE060);
        for (int i = 0; i < 2; i++) {
            // For 20 frames the faces are random. They then settle from luckyLevel; for example,
            // level 3 shows 4 and 1.
            int face = diceTimer < 20 ? Display2.random(1, 7) : (luckyLevel + i * 3) % 6 + 1;
            g.setColor(0xFFFFFF);
            g.fillRoundRect(75 + i * 55, 130, 36, 36, 8, 8);
            // Faces 1 and 4 are drawn red.
            drawText(String.valueOf(face), 93 + i * 55, 138, Graphics.TOP | Graphics.HCENTER, face == 1 || face == 4 ? 0xD02020 : 0);
        }
        if (diceTimer >= 20) {
            drawText(luckyLevel > 2 ? "开运：" + luckyName() : "无开运番型", 120, 178, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
            drawLeftSoftKey("继续");
        }
    }

    public void handleDiceKeys() {
        if (diceTimer >= 20 && (Display2.keyCode == -5 || Display2.keyCode == -6 || Display2.keyCode == 53)) {
            // With auto play the lucky fan is marked used at once. Next is state 103 with a lucky
            // fan, 84 without.
            if (luckyLevel > 2 && GameScreen.autoPlay) {
                luckUsed = true;
            }
            GameScreen.changeState(luckyLevel > 2 ? 103 : 84);
        }
    }

    /** 开运番型：文字表每个占4项，名称、番种编号、说明、奖励番数 */
    static String luckyName() {
        // luckyFan << 2 is the row start; for example, row 5 reads entry 20 for the name.
        return GameScreen.luckyFanTable.get(GameScreen.gameState.luckyFan << 2);
    }

    /** 和牌含开运番型时的奖励番数 */
    int luckyBonus() {
        if (luckyLevel <= 2 || GameScreen.luckyFanTable == null) {
            return 0;
        }
        // Entry +1 is a fan index into GameModel.fanCounts. Entry +3, the reward, counts only if
        // that fan was scored. For example, row 2 reads entries 9 and 11.
        int fan = Integer.parseInt(GameScreen.luckyFanTable.get((luckyFan << 2) + 1));
        return GameModel.fanCounts[fan] > 0 ? Integer.parseInt(GameScreen.luckyFanTable.get((luckyFan << 2) + 3)) : 0;
    }

    /** 开运番型的提示框过一会儿自动关上 */
    public static void updateLuckyInfo() {
        // Closes the popup once the counter passes 60.
        if (++stateTicks > 60) {
            GameScreen.closePopup();
        }
    }

    public void drawLuckyInfo(final Graphics g) {
        drawTable(g);
        if (luckyLevel > 2) {
            // Entry +2 of the row is the description.
            drawText(GameScreen.luckyFanTable.get((luckyFan << 2) + 2), 120, 220, Graphics.TOP | Graphics.HCENTER, 0xFFE060);
        }
    }

    // deal and round start

    public void drawDeal(final Graphics g) {
        // Reveals one more tile every second frame, up to 14. drawTable shows dealStep tiles per
        // hand while in state 81.
        if (animTick++ % 2 == 0 && dealStep < 14) {
            dealStep++;
        }
        drawTable(g);
        drawText("发牌", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
    }

    public void handleDealKeys() {
        if (Display2.keyCode == -5 || Display2.keyCode == 53) {
            // Fire or '5' skips the deal animation.
            dealSkipped = true;
        }
        if (dealStep >= 14 || dealSkipped) {
            dealDone = true;
            // Setting dealStep to 14 makes the deal screen show full hands when it is left.
            dealStep = 14;
            GameScreen.changeState(82);
        }
    }

    /** 第一帧打开"第几局"的提示框 */
    public static void prepareRoundStart() {
        if (stateTicks++ == 0) {
            GameState s = GameScreen.gameState;
            // records[0] counts finished hands, so adding 1 gives the current one; for example,
            // after one hand it shows 2.
            GameScreen.showPopup("第|" + (s.records[0] + 1) + "|局  庄家：" + (GameModel.dealer == 1 ? "你" : s.opponentName()));
        }
    }

    public void drawRoundStart(final Graphics g) {
        drawTable(g);
    }

    /** 提示框过一会儿自动关上 */
    public void handleRoundStartKeys() {
        // Closes the popup once the counter passes 40.
        if (stateTicks > 40) {
            GameScreen.closePopup();
        }
    }

    public void drawTurn(final Graphics g) {
        drawTable(g);
        // Counted in draw, together with handleTurnKeys.
        stateTicks++;
        drawOutlinedText((GameModel.dealer == 1 ? "你" : opponentName()) + "先出牌", 120, 150,
            Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
    }

    public void handleTurnKeys() {
        // Leaves for state 80 after 21 frames or on fire or '5'.
        if (stateTicks > 20 || Display2.keyCode == -5 || Display2.keyCode == 53) {
            GameScreen.changeState(80);
        }
    }

    String opponentName() {
        // Versus uses the remote name; otherwise the chosen computer's name. Fallback names cover
        // data that is not yet loaded.
        return gameMode == 2 ? (remoteName == null ? "对手" : remoteName) : npcNames == null ? "电脑" : npcNames[npcIndex];
    }

    // play

    /** 摸牌与电脑的回合 */
    public void updatePlay() {
        animTick++;
        // In versus, netPlay first takes in the opponent's discard.
        if (gameMode == 2) {
            netPlay();
        }
        // Nothing happens after a win. In versus this side only acts on its own turn, before a
        // discard, and while not waiting.
        if (GameModel.winner >= 0 || gameMode == 2 && (waitingTurn || GameModel.phase >= 2 || GameModel.currentPlayer != 1)) {
            return;
        }
        if (GameModel.phase == 2) {
            // 从吃碰的提示里用过技能回来：那张打出的牌再问一次
            afterDiscard();
            return;
        }
        int seat = GameModel.currentPlayer;
        if (GameModel.phase == 0) {
            // An empty wall ends the hand as drawn, state 38, before anyone draws.
            if (GameModel.wallEmpty()) {
                GameScreen.changeState(38);
                return;
            }
            drawFor(seat);
            aiTimer = 0;
            // After the player draws, a self-drawn win, kong or skill may be offered.
            if (seat == 1) {
                offerSelfActions();
            }
            return;
        }
        // The computer, or a ready player, acts on the ninth frame after drawing. An undeclared
        // player acts through handlePlayKeys instead.
        if (GameModel.phase == 1 && ++aiTimer > 8) {
            if (seat == 0) {
                computerTurn();
            } else if (players[1].declared) {
                // A ready hand discards the tile just drawn.
                discard(1, GameModel.cursor);
            }
        }
    }

    /** 玩家摸牌后可自摸和或杠 */
    void offerSelfActions() {
        Player p = players[1];
        availableActions = 0;
        // Bit 8 offers a self-drawn win. Bit 4 offers a kong, which needs a wall tile left for the
        // replacement.
        if (GameModel.canWin(p.handBits, p.meldCount)) {
            availableActions |= 8;
        }
        // A ready player may not kong.
        kongMask = p.declared ? 0 : GameModel.kongOptions(p.handBits, p.melds, p.meldCount);
        if (kongMask != 0 && !GameModel.wallEmpty()) {
            availableActions |= 4;
        }
        // Opens the action bar when an action is available, or when a skill can be used by an
        // undeclared player.
        if (availableActions != 0 || skillOffered() && !p.declared) {
            GameScreen.changeState(34);
        }
    }

    void computerTurn() {
        Player p = players[0];
        // Priority: win, then kong when not on the easiest difficulty, then GameModel's chosen
        // discard for this difficulty.
        if (GameModel.canWin(p.handBits, p.meldCount)) {
            declareWin(0, 0);
            return;
        }
        long kongs = GameModel.kongOptions(p.handBits, p.melds, p.meldCount);
        if (kongs != 0 && difficulty > 0 && !GameModel.wallEmpty()) {
            int k = 0;
            // Takes the lowest kind whose bit is set. For example, mask 0b1000 gives kind 3.
            while ((kongs >> k & 1) == 0) {
                k++;
            }
            kong(0, k);
            return;
        }
        discard(0, GameModel.tile(GameModel.chooseDiscard(p.handBits, p.meldCount, difficulty)));
    }

    void discard(final int seat, final int tile) {
        // Removes one tile of the kind from the hand and logs the tile in GameModel's discards.
        // State 46 shows the discard before claims are checked.
        GameModel.add(players[seat].handBits, GameModel.kind(tile), -1);
        GameModel.discard(seat, tile);
        GameModel.cursor = -1;
        GameModel.phase = 2;
        // A discard ends any kong sequence, so the next draw comes from the front of the wall.
        afterKong = false;
        voiceTile = tile;
        hoverIndex = -1;
        GameScreen.changeState(46);
    }

    /** 打出的牌对家能否吃碰杠和；都不要就轮到对家摸牌 */
    void afterDiscard() {
        // The low 4 bits of the owner entry give the seat that discarded.
        int owner = GameModel.discardOwners[GameModel.discardCount - 1] & 0xF;
        // In versus the other device judges claims on its own discards, so a player's discard just
        // passes the turn.
        if (gameMode == 2 && owner == 1) {
            passTurn();
            return;
        }
        int tile = GameModel.discardTiles[GameModel.discardCount - 1];
        int k = GameModel.kind(tile);
        int other = 1 - owner;
        Player p = players[other];
        // Adds the tile only to test for a win, then removes it, leaving the hand as it was.
        GameModel.add(p.handBits, k, 1);
        boolean win = GameModel.canWin(p.handBits, p.meldCount);
        GameModel.add(p.handBits, k, -1);
        if (other == 1) {
            availableActions = win ? 8 : 0;
            chowMask = 0;
            // Claims other than a win need an undeclared hand with fewer than 4 melds.
            if (!p.declared && p.meldCount < 4) {
                chowMask = GameModel.chowOptions(p.handBits, tile);
                availableActions |= (chowMask != 0 ? 1 : 0) | (GameModel.canPung(p.handBits, tile) ? 2 : 0);
                if (GameModel.canKong(p.handBits, tile) && !GameModel.wallEmpty()) {
                    availableActions |= 4;
                    // From a discard, only the discarded kind can be konged.
                    kongMask = 1L << k;
                }
            }
            if (availableActions != 0) {
                GameScreen.changeState(34);
                return;
            }
        } else if (win) {
            declareWin(0, 1);
            return;
        } else if (p.meldCount < 4 && GameModel.canPung(p.handBits, tile)
            && GameModel.wantsPung(p.handBits, p.meldCount, tile)) {
            claim(0, GameModel.PUNG, k);
            return;
        } else if (difficulty > 0 && p.meldCount < 4) {
            int options = GameModel.chowOptions(p.handBits, tile);
            for (int i = 0; i < 3; i++) {
                // Bit i means the discard sits i places into the chow, so the chow starts at k -
                // i.
                if ((options >> i & 1) != 0 && chowHelps(p, k - i, k)) {
                    claim(0, GameModel.CHOW, k - i);
                    return;
                }
            }
        }
        // Nobody claims, so the other seat draws next.
        nextTurn(other);
    }

    /** 吃了这组后向听数是否减少 */
    static boolean chowHelps(final Player p, final int low, final int k) {
        // Simulates the chow on the real hand counts, then undoes every change in reverse order
        // before returning. Adds the discard, removes the three chow tiles, drops GameModel's
        // choice of discard, and compares shanten with one more meld.
        int before = GameModel.shanten(p.handBits, p.meldCount);
        GameModel.add(p.handBits, k, 1);
        for (int i = 0; i < 3; i++) {
            GameModel.add(p.handBits, low + i, -1);
        }
        // Picks a discard at difficulty 0, so shanten is measured for the hand kept after the
        // chow.
        int d = GameModel.chooseDiscard(p.handBits, p.meldCount + 1, 0);
        GameModel.add(p.handBits, d, -1);
        int after = GameModel.shanten(p.handBits, p.meldCount + 1);
        GameModel.add(p.handBits, d, 1);
        for (int i = 0; i < 3; i++) {
            GameModel.add(p.handBits, low + i, 1);
        }
        GameModel.add(p.handBits, k, -1);
        return after < before;
    }

    void nextTurn(final int seat) {
        GameModel.currentPlayer = seat;
        GameModel.phase = 0;
        // Phase 0 makes updatePlay draw for that seat.
        GameScreen.changeState(32);
    }

    /** 吃、碰或明杠对家刚打出的牌（kind 为吃时顺子最小的牌种） */
    void claim(final int seat, final int type, final int kind) {
        Player p = players[seat];
        // taken is the discarded kind. It joins the hand, and then the meld's tiles leave it.
        int taken = GameModel.kind(GameModel.discardTiles[GameModel.discardCount - 1]);
        // Marks the claimed discard so drawTable outlines it.
        discardMarks[GameModel.discardCount - 1] = true;
        GameModel.add(p.handBits, taken, 1);
        int size = type == GameModel.KONG ? 4 : 3;
        for (int i = 0; i < size; i++) {
            int k = type == GameModel.CHOW ? kind + i : kind;
            GameModel.add(p.handBits, k, -1);
            // Every meld tile except the claimed one goes to GameModel.show. For pung and kong,
            // only the first copy counts as the claimed one.
            if (k != taken || i > 0 && type != GameModel.CHOW) {
                GameModel.show(k);
            }
        }
        // Meld encoding: kind in the low byte, type from bit 8. A chow stores its lowest kind.
        p.melds[p.meldCount++] = kind | type << 8;
        p.concealed = false;
        if (seat == 1) {
            // Player claims are counted, so skillOffered stops after the first.
            claimCount++;
        }
        GameModel.currentPlayer = seat;
        GameModel.cursor = -1;
        // The claimer must discard next: phase 1 with no fresh draw, except a kong, which draws a
        // replacement.
        GameModel.phase = 1;
        aiTimer = 0;
        if (type == GameModel.KONG) {
            afterKong = true;
            drawFor(seat);
        }
        GameScreen.changeState(32);
        // After the player's kong replacement, a win or a further kong is checked again.
        if (type == GameModel.KONG && seat == 1) {
            offerSelfActions();
        }
    }

    /** 自己摸牌后的暗杠或加杠，再补一张 */
    void kong(final int seat, final int k) {
        Player p = players[seat];
        boolean added = false;
        for (int i = 0; i < p.meldCount; i++) {
            // An existing pung of kind k becomes an added kong, which takes one tile from the
            // hand.
            if ((p.melds[i] & 0xFF) == k && (p.melds[i] >> 8 & 0xF) == GameModel.PUNG) {
                p.melds[i] = k | GameModel.KONG << 8;
                GameModel.add(p.handBits, k, -1);
                GameModel.show(k);
                added = true;
            }
        }
        if (!added) {
            // Without such a pung, all four tiles leave the hand and a concealed kong is appended.
            GameModel.add(p.handBits, k, -4);
            p.melds[p.meldCount++] = k | GameModel.KONG << 8 | GameModel.CONCEALED;
        }
        afterKong = true;
        aiTimer = 0;
        drawFor(seat);
        GameScreen.changeState(32);
        if (seat == 1) {
            offerSelfActions();
        }
    }

    /** 和牌：算番，进入和牌宣告 */
    void declareWin(final int seat, final int from) {
        Player p = players[seat];
        boolean self = seat == from;
        // A self-drawn win uses the drawn tile in cursor. Otherwise the last discard is added to
        // the winner's hand for scoring.
        int tile = self ? GameModel.cursor : GameModel.discardTiles[GameModel.discardCount - 1];
        if (!self) {
            GameModel.add(p.handBits, GameModel.kind(tile), 1);
        }
        int flags = (self ? GameModel.WIN_SELF_DRAWN : GameModel.WIN_DISCARD)
            | (GameModel.wallEmpty() ? GameModel.WIN_LAST_TILE : 0) | (self && afterKong ? GameModel.WIN_AFTER_KONG : 0);
        GameModel.winner = seat;
        winnerSeat = seat;
        loserSeat = from;
        winType = (flags & GameModel.WIN_AFTER_KONG) != 0 ? 2 : (flags & GameModel.WIN_LAST_TILE) != 0 ? 4 : self ? 1 : 0;
        // seat << 2 passes 0 for the dealer and 8 otherwise.
        GameModel.score(p.handBits, p.melds, p.meldCount, tile, flags, p.seat << 2);
        GameScreen.changeState(39);
        if (gameMode == 2) {
            // In versus, the win is sent as command 15.
            screen.sendCommand(15);
        }
    }

    /** 玩家能否报听：打出某张后听牌 */
    boolean canDeclare() {
        Player p = players[1];
        // Only on the player's own turn, after drawing, and before declaring.
        if (p.declared || GameModel.currentPlayer != 1 || GameModel.phase != 1) {
            return false;
        }
        // Tries all 34 kinds; readyAfter skips kinds not in hand.
        for (int k = 0; k < 34; k++) {
            if (readyAfter(k)) {
                return true;
            }
        }
        return false;
    }

    /** 打出牌种 k 后是否听牌 */
    boolean readyAfter(final int k) {
        Player p = players[1];
        if (GameModel.count(p.handBits, k) == 0) {
            return false;
        }
        // Removes one tile, asks for winning kinds, and then restores the hand.
        GameModel.add(p.handBits, k, -1);
        long w = GameModel.waits(p.handBits, p.meldCount);
        GameModel.add(p.handBits, k, 1);
        return w != 0;
    }

    /** 玩家手牌按牌种排好，刚摸的牌放在最后 */
    int[] handTiles() {
        // The drawn kind goes last only while the player holds a fresh draw: phase 1 with cursor
        // set.
        return tilesOf(players[1], GameModel.currentPlayer == 1 && GameModel.phase == 1 && GameModel.cursor >= 0
            ? GameModel.kind(GameModel.cursor) : -1);
    }

    /** 一方的暗手按牌种排好，drawn 这一种的一张放在最后 */
    static int[] tilesOf(final Player p, final int drawn) {
        int[] tiles = new int[GameModel.total(p.handBits)];
        int i = 0;
        for (int k = 0; k < 34; k++) {
            // One copy of the drawn kind is held back from its sorted run and appended. For
            // example, a hand of 1,1,3 with 1 drawn gives 1,3,1.
            for (int c = GameModel.count(p.handBits, k) - (k == drawn ? 1 : 0); c > 0; c--) {
                tiles[i++] = k;
            }
        }
        if (drawn >= 0) {
            tiles[i] = drawn;
        }
        return tiles;
    }

    public void drawPlay(final Graphics g) {
        drawTable(g);
        if (GameModel.currentPlayer == 1 && GameModel.phase == 1 && !players[1].declared) {
            // The soft key label is empty when no ready declaration is possible.
            drawLeftSoftKey(canDeclare() ? "听牌" : "");
            drawText("出牌", 120, 301, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    /** 左右选牌，确定出牌，左软键报听 */
    public void handlePlayKeys() {
        // Ignored during the opponent's turn, while ready, and in versus while busy.
        if (gameMode == 2 && busy || GameModel.currentPlayer != 1 || GameModel.phase != 1 || players[1].declared) {
            return;
        }
        int[] tiles = handTiles();
        // An out-of-range hover snaps to the newest tile, for example after the hand shrank.
        if (hoverIndex < 0 || hoverIndex >= tiles.length) {
            hoverIndex = tiles.length - 1;
        }
        switch (Display2.keyCode) {
            case -3:
            case 52:
                hoverIndex = Display2.prevIndex(hoverIndex, tiles.length, true);
                break;
            case -4:
            case 54:
                hoverIndex = Display2.nextIndex(hoverIndex, tiles.length, true);
                break;
            case -5:
            case 53:
                // tiles holds kinds; GameModel.tile converts the kind before discarding.
                discard(1, GameModel.tile(tiles[hoverIndex]));
                break;
            case -6:
                // Ready declaration opens state 10 only when some discard leaves a ready hand.
                if (canDeclare()) {
                    GameScreen.changeState(10);
                }
                break;
        }
    }

    public void drawVoice(final Graphics g) {
        drawTable(g);
        // Counted in draw; handleVoiceKeys waits on it.
        voiceTimer++;
        drawFrame(0, 80, 120, 80, 60, 10, 0xFFFFFF);
        drawTile(g, voiceTile, 106, 125, 28, 40);
        drawText((GameModel.discardOwners[GameModel.discardCount - 1] & 0xF) == 1 ? "你" : opponentName(), 120, 166,
            Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
    }

    public void handleVoiceKeys() {
        // After 11 frames, or on fire or '5', the discard is offered for claims.
        if (voiceTimer > 10 || Display2.keyCode == -5 || Display2.keyCode == 53) {
            voiceByPlayer = false;
            afterDiscard();
        }
    }

    // claims

    static final String[] ACTIONS = { "吃", "碰", "杠", "技", "和", "过" };

    public void updateActions() {
        actionTimer++;
    }

    public void drawActions(final Graphics g) {
        drawTable(g);
        g.drawImage(actionBar, 0, 210, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 6; i++) {
            // Only actions with their bit set are drawn, each 40 px apart.
            if ((actionMask >> i & 1) != 0) {
                int x = 2 + i * 40;
                if (i == actionCursor) {
                    g.setColor(0xF69829);
                    g.fillRoundRect(x - 2, 214, 36, 24, 8, 8);
                }
                drawOutlinedText(ACTIONS[i], x + 16, 218, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
            }
        }
    }

    public void handleActionKeys() {
        switch (Display2.keyCode) {
            case -3:
            case 52:
                // Steps until a set bit, so actionMask needs at least one set bit.
                do {
                    actionCursor = Display2.prevIndex(actionCursor, 6, true);
                } while ((actionMask >> actionCursor & 1) == 0);
                selectAction(actionCursor);
                break;
            case -4:
            case 54:
                do {
                    actionCursor = Display2.nextIndex(actionCursor, 6, true);
                } while ((actionMask >> actionCursor & 1) == 0);
                selectAction(actionCursor);
                break;
            case -5:
            case 53:
                act(actionCursor);
                break;
            case -7:
                // -7 acts as pass, index 5.
                act(5);
                break;
        }
    }

    public void selectAction(final int i) {
        actionCursor = i;
        // Moving the cursor also picks the claim that finishClaim performs.
        claimTarget = i;
    }

    /** 执行选中的动作 */
    void act(final int action) {
        // Restarts the claim delay, so finishClaim runs again after the earlier -1000 guard.
        actionTimer = 0;
        switch (action) {
            case 0:
                // One chow option goes straight to state 35 with it chosen; more than one opens
                // the chooser, state 36.
                GameScreen.changeState(Integer.bitCount(chowMask) > 1 ? 36 : 35);
                if (Integer.bitCount(chowMask) == 1) {
                    selectChow(Integer.numberOfTrailingZeros(chowMask));
                }
                break;
            case 1:
                GameScreen.changeState(35);
                break;
            case 2:
                // Likewise one kong option goes to state 35, and several open the chooser, state
                // 37.
                GameScreen.changeState(Long.bitCount(kongMask) > 1 ? 37 : 35);
                if (Long.bitCount(kongMask) == 1) {
                    selectKong(Long.numberOfTrailingZeros(kongMask));
                }
                break;
            case 3:
                // The skill guide, bit 1 of guidesSeen, shows first if unseen; the skill screen,
                // state 86, follows either way.
                GameScreen.changeState((guidesSeen & 2) == 0 ? 106 : 86);
                guideNext = 86;
                break;
            case 4:
                // In phase 2 the win takes seat 0's discard; otherwise it is self-drawn.
                declareWin(1, GameModel.phase == 2 ? 0 : 1);
                break;
            default:
                // Passing a discard lets the player draw; passing one's own actions returns to
                // play.
                if (GameModel.phase == 2) {
                    nextTurn(1);
                } else {
                    GameScreen.changeState(32);
                }
        }
    }

    /** 稍停一下再把选定的吃、碰、杠做完 */
    public void updateClaim() {
        drawTable(Display2.graphics);
        drawOutlinedText(ACTIONS[claimTarget], 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        // Performs the claim after 7 frames unless a key already did.
        if (++actionTimer > 6) {
            finishClaim();
        }
    }

    public void handleClaimKeys() {
        if (Display2.keyCode == -5 || Display2.keyCode == 53) {
            finishClaim();
        }
    }

    private void finishClaim() {
        // A negative timer means this claim is done, so a second call does nothing.
        if (actionTimer < 0) {
            return;
        }
        // Setting the timer far negative keeps it negative for many frames.
        actionTimer = -1000;
        int k = GameModel.kind(GameModel.discardTiles[GameModel.discardCount - 1]);
        switch (claimTarget) {
            case 0:
                claim(1, GameModel.CHOW, chowLow);
                break;
            case 1:
                claim(1, GameModel.PUNG, k);
                break;
            default:
                // In phase 2 a kong claims the discard. On the player's own turn it is an added or
                // concealed kong of kongKind.
                if (GameModel.phase == 2) {
                    claim(1, GameModel.KONG, k);
                } else {
                    kong(1, kongKind);
                }
        }
    }

    public void updateChow() {
        drawTable(Display2.graphics);
    }

    public void drawChow(final Graphics g) {
        drawFrame(0, 40, 200, 160, 56, 10, 0xFFFFFF);
        drawText("切换吃法", 120, 204, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        for (int i = 0; i < 3; i++) {
            // Shows the three tiles of the chosen chow, starting at chowLow.
            drawTile(g, GameModel.tile(chowLow + i), 94 + i * 18, 224, 17, 26);
        }
    }

    public void handleChowKeys() {
        if (nextChoice(chowMask, 3)) {
            selectChow(GameScreen.chooseIndex);
        }
    }

    /** 左右换到 mask 中的下一个选项（返回 true），确定去执行，右软键回到动作栏 */
    private static boolean nextChoice(final long mask, final int n) {
        switch (Display2.keyCode) {
            case -3:
            case -4:
            case 52:
            case 54:
                do {
                    // Left and right both step forward through the set bits of mask; mask needs
                    // one set bit.
                    GameScreen.chooseIndex = Display2.nextIndex(GameScreen.chooseIndex, n, true);
                } while ((mask >> GameScreen.chooseIndex & 1) == 0);
                return true;
            case -5:
            case 53:
                // Fire or '5' goes to state 35 to perform the choice; -7 returns to the action
                // bar.
                GameScreen.changeState(35);
                break;
            case -7:
                GameScreen.changeState(34);
                break;
        }
        return false;
    }

    /** 吃法 i：刚打出的牌在顺子中的位置 */
    public void selectChow(final int i) {
        // i is the discard's place in the chow. For example, discard kind 5 with i 2 gives a chow
        // from 3.
        chowLow = GameModel.kind(GameModel.discardTiles[GameModel.discardCount - 1]) - i;
        claimTarget = 0;
    }

    public void updateKong() {
        drawTable(Display2.graphics);
    }

    public void drawKong(final Graphics g) {
        drawFrame(0, 40, 200, 160, 56, 10, 0xFFFFFF);
        drawText("选择杠牌", 120, 204, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawTile(g, GameModel.tile(kongKind), 111, 224, 17, 26);
    }

    public void handleKongKeys() {
        if (nextChoice(kongMask, 48)) {
            selectKong(GameScreen.chooseIndex);
        }
    }

    public static void selectKong(final int i) {
        // Also makes claimTarget 2, so finishClaim performs a kong.
        GameScreen.gameState.kongKind = i;
        GameScreen.gameState.claimTarget = 2;
    }

    // ready hand

    public void drawReadyChoice(final Graphics g) {
        drawTable(g);
        drawFrame(0, 30, 120, 180, 50, 10, 0xFFFFFF);
        drawText("报听：选一张打出", 120, 126, Graphics.TOP | Graphics.HCENTER, 0xFFE060);
        drawText("打出后听牌，之后自动摸打", 120, 146, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawLeftSoftKey("报听");
        drawRightSoftKey("取消");
    }

    public void handleReadyChoiceKeys() {
        int[] tiles = handTiles();
        // Keeps hover on a tile whose discard leaves a ready hand, searching from the newest.
        // canDeclare has shown such a tile exists.
        if (hoverIndex < 0 || !readyAfter(tiles[hoverIndex])) {
            hoverIndex = tiles.length - 1;
            while (!readyAfter(tiles[hoverIndex])) {
                hoverIndex--;
            }
        }
        switch (Display2.keyCode) {
            case -3:
            case 52:
                do {
                    // Left and right skip tiles that would not leave a ready hand.
                    hoverIndex = Display2.prevIndex(hoverIndex, tiles.length, true);
                } while (!readyAfter(tiles[hoverIndex]));
                break;
            case -4:
            case 54:
                do {
                    hoverIndex = Display2.nextIndex(hoverIndex, tiles.length, true);
                } while (!readyAfter(tiles[hoverIndex]));
                break;
            case -5:
            case -6:
            case 53:
                readyTile = GameModel.tile(tiles[hoverIndex]);
                // The ready flags are set now; the chosen tile is discarded from state 85.
                players[1].declared = true;
                readyDeclared = true;
                GameScreen.changeState(85);
                break;
            case -7:
                // Cancelling clears the player's bonus and returns to play.
                players[1].bonus = 0;
                GameScreen.changeState(32);
                break;
        }
    }

    public void drawReady(final Graphics g) {
        drawTable(g);
        readyTimer++;
        drawFrame(0, 30, 110, 180, 70, 10, 0xFFFFFF);
        drawOutlinedText("听牌！", 120, 114, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        Player p = players[1];
        // Computes the waits as if readyTile were gone, then restores the hand.
        GameModel.add(p.handBits, GameModel.kind(readyTile), -1);
        long waits = GameModel.waits(p.handBits, p.meldCount);
        GameModel.add(p.handBits, GameModel.kind(readyTile), 1);
        // Centres the wait tiles at 18 px each. For example, 3 waits start at x 93.
        int x = 120 - Long.bitCount(waits) * 9;
        for (int k = 0; k < 34; k++) {
            if ((waits >> k & 1) != 0) {
                drawTile(g, GameModel.tile(k), x, 140, 17, 26);
                x += 18;
            }
        }
    }

    public void handleReadyKeys() {
        if (readyTimer > 25 || Display2.keyCode == -5 || Display2.keyCode == 53) {
            // Discards the chosen tile after 26 frames, or on fire or '5'.
            discard(1, readyTile);
        }
    }

    // end of a hand

    public void drawDrawnGame(final Graphics g) {
        drawTable(g);
        drawnTimer++;
        drawFrame(0, 50, 120, 140, 50, 10, 0xFFFFFF);
        drawOutlinedText("流局", 120, 128, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        // A versus guest gets no next-hand label, because only the host starts hands.
        drawLeftSoftKey(gameMode == 2 && !isHost ? "" : "下一局");
        drawRightSoftKey("返回");
    }

    public void handleDrawnGameKeys() {
        handleNextHandKeys();
    }

    /** 左软键或确定开下一局，右软键回菜单；故事模式看本关输赢 */
    void handleNextHandKeys() {
        // In story mode any key moves on through storyNext.
        if (gameMode == 0 && Display2.keyCode != 0) {
            storyNext();
            return;
        }
        if (gameMode == 2) {
            if (Display2.keyCode == -7) {
                leaveVersus();
            } else if (isHost && (Display2.keyCode == -5 || Display2.keyCode == -6)) {
                startNetHand();
            }
            return;
        }
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // Free play deals at once and shows the deal, state 81.
                newHand();
                GameScreen.changeState(81);
                break;
            case -7:
                GameScreen.changeState(2);
                break;
        }
    }

    public void drawDeclare(final Graphics g) {
        drawTable(g);
        stateTicks++;
        drawFrame(0, 50, 110, 140, 60, 10, 0xFFFFFF);
        // winnerSeat equal to loserSeat marks a self-drawn win.
        drawOutlinedText((winnerSeat == 1 ? "你" : opponentName()) + (winnerSeat == loserSeat ? " 自摸" : " 和了"), 120, 118,
            Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        drawTile(g, GameModel.winTile, 111, 140, 17, 26);
    }

    public void handleDeclareKeys() {
        // Goes to state 43 after 26 frames, or on fire or '5'.
        if (stateTicks > 25 || Display2.keyCode == -5 || Display2.keyCode == 53) {
            GameScreen.changeState(43);
        }
    }

    /** 排好和牌者的手牌供显示 */
    public static void prepareHu() {
        Player p = GameScreen.gameState.players[GameModel.winner];
        huCount = 0;
        for (int k = 0; k < 34; k++) {
            // Copies the winner's concealed tiles sorted by kind, at most 14.
            for (int c = GameModel.count(p.handBits, k); c > 0 && huCount < 14; c--) {
                huTiles[huCount++] = k;
            }
        }
    }

    public void updateHu() {
        huFrame++;
        // huShown is set once huTimer has counted down to 0; handleResultKeys waits for it.
        if (huTimer > 0) {
            huTimer--;
        } else {
            huShown = true;
        }
    }

    public void drawHu(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        Player p = players[GameModel.winner];
        drawOutlinedText(GameModel.winner == 1 ? "你和牌了！" : opponentName() + "和牌", 120, 40,
            Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        // Centres 16 px per tile, counting each meld as 3. For example, 2 melds and 8 tiles start
        // at 120 - 14*8 = 8.
        int x = 120 - (huCount + p.meldCount * 3) * 8;
        for (int i = 0; i < p.meldCount; i++) {
            x = drawMeld(g, p.melds[i], x, 200) + 4;
        }
        for (int i = 0; i < huCount; i++) {
            drawTile(g, GameModel.tile(huTiles[i]), x + i * 16, 200, 16, 26);
        }
    }

    public void handleHuKeys() {
        if (popupClosed) {
            // Continues to state 44 once the popup has been closed.
            huDone = true;
            GameScreen.changeState(44);
        }
    }

    /** 番种的行数 */
    public void prepareScore() {
        scoreSteps = 1;
        // One row for each scored fan 1..80, plus one more.
        for (int i = 1; i <= 80; i++) {
            scoreSteps += GameModel.fanCounts[i] > 0 ? 1 : 0;
        }
    }

    public void updateScore() {
        if (scoreTimer > 0 && !scoreSkipped) {
            scoreTimer--;
        }
        // Reveals one row per 5 frames of the countdown. With scoreSteps 4, a timer of 20 shows 0
        // rows and a timer of 0 shows all 4. Skipping shows them all at once.
        scoreLine = scoreSkipped ? scoreSteps + 1 : scoreSteps - scoreTimer / 5;
        scoreDone = scoreLine >= scoreSteps;
    }

    public void drawScore(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        g.drawImage(scoreBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText("番种", 120, 10, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        // rows is capped by both fanListSize and the revealed line count.
        int rows = Math.min(fanListSize, Math.max(0, scoreLine));
        for (int i = scoreScroll; i < rows && i < scoreScroll + 10; i++) {
            int f = fanList[i];
            // Row 0 is a special bonus when bonusFan is set or the winner has a bonus; its value
            // indexes BONUS_NAMES.
            boolean bonus = i == 0 && (bonusFan >= 0 || players[GameModel.winner].bonus > 0);
            String name = bonus ? BONUS_NAMES[f] : GameModel.fanNames[f];
            // Normal rows score their count times the points for that fan.
            int points = bonus ? BONUS_POINTS[f] : GameModel.fanCounts[f] * GameModel.fanPoints[f];
            int y = 48 + (i - scoreScroll) * 20;
            drawText(name + (bonus || GameModel.fanCounts[f] < 2 ? "" : " x" + GameModel.fanCounts[f]), 30, y,
                Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText(points + "番", 210, y, Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        if (scoreDone) {
            // The total adds the lucky bonus to fanTotal.
            int lucky = luckyBonus();
            if (lucky > 0) {
                drawText("开运 " + luckyName() + " +" + lucky + "番", 120, 252, Graphics.TOP | Graphics.HCENTER, 0xFFE060);
            }
            drawOutlinedText("合计 " + (fanTotal + lucky) + " 番", 120, 272, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
            drawLeftSoftKey("继续");
        }
    }

    public void handleScoreKeys() {
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // The first press reveals all rows; a press after that continues to state 90.
                if (!scoreDone) {
                    scoreSkipped = true;
                } else {
                    GameScreen.changeState(90);
                }
                break;
            case -1:
            case 50:
                if (scoreScroll > 0) {
                    scoreScroll--;
                }
                break;
            case -2:
            case 56:
                if (scoreScroll + 10 < fanListSize) {
                    scoreScroll++;
                }
                break;
        }
    }

    /** 记下这局的结果与筹码（和牌时按番数加8，含开运奖励） */
    public void settleScores() {
        records[0]++;
        roundPoints = 0;
        if (GameModel.winner < 0) {
            records[3]++;
        } else {
            // A win is worth fanTotal + 8 + the lucky bonus. For example, 12 fan with no bonus
            // gives 20, negated when the player did not win.
            roundPoints = fanTotal + 8 + luckyBonus();
            if (GameModel.winner != 1) {
                roundPoints = -roundPoints;
            }
            records[GameModel.winner == 1 ? 1 : 2]++;
            // Losses count toward the story stage; wins give a skill point.
            matchLosses += GameModel.winner == 1 ? 0 : 1;
            skillPoints += GameModel.winner == 1 ? 1 : 0;
            config.streak = GameModel.winner == 1 ? Math.max(config.streak, 0) + 1 : 0;
            // Versus keeps its own winnings; chips and records[4] change only outside versus.
            if (gameMode != 2) {
                chips += roundPoints;
                records[4] += roundPoints;
            }
            // The winner deals next; a drawn hand keeps the dealer.
            GameModel.dealer = GameModel.winner;
        }
        save();
    }

    public void drawResult(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        // Runs updateHu from draw, so the result keys unlock when huTimer runs out.
        updateHu();
        String title = GameModel.winner < 0 ? "流局" : GameModel.winner == 1 ? "胜" : "负";
        drawOutlinedText(title, 120, 60, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        drawText("本局筹码 " + (roundPoints > 0 ? "+" : "") + (gameMode == 2 ? roundWinnings : roundPoints), 120, 120,
            Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawText((gameMode == 2 ? "累计 " + totalWinnings : "现有筹码 " + chips), 120, 150,
            Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawLeftSoftKey(gameMode == 2 && !isHost ? "" : "下一局");
        drawRightSoftKey("返回");
    }

    public void handleResultKeys() {
        if (huShown) {
            handleNextHandKeys();
        }
    }

    // the table

    /** 牌桌：对手（上）、双方牌河、玩家手牌（下） */
    void drawTable(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        g.setFont(SMALL);
        Player op = players[0];
        Player me = players[1];
        // While dealing, state 81, only dealStep tiles per hand are shown.
        int shownTiles = GameScreen.currentState == 81 ? dealStep : 14;
        drawText(opponentName() + (expressions[0] == 4 ? " (>_<)" : " (^_^)"), 4, 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        // Tiles left in the wall: tailPos - drawPos + 1, never below 0.
        drawText("余" + Math.max(0, GameModel.tailPos - GameModel.drawPos + 1), 236, 2, Graphics.TOP | Graphics.RIGHT,
            0xFFE060);
        int[] hidden = tilesOf(op, -1);
        int n = Math.min(hidden.length, shownTiles);
        // The opponent's tiles show face up during the peek, state 88, or after it has won, except
        // while dealing.
        boolean peek = GameScreen.currentState == 88 || GameModel.winner == 0 && GameScreen.currentState != 81;
        int x = 4;
        for (int i = 0; i < op.meldCount; i++) {
            x = drawMeld(g, op.melds[i], x, 20) + 3;
        }
        for (int i = 0; i < n; i++) {
            if (peek) {
                drawTile(g, GameModel.tile(hidden[i]), x + i * 15, 20, 15, 22);
            } else {
                g.setColor(0x3060A0);
                g.fillRoundRect(x + i * 15, 20, 14, 22, 4, 4);
            }
        }
        for (int i = 0; i < GameModel.discardCount; i++) {
            int owner = GameModel.discardOwners[i] & 0xF;
            int row = 0;
            int col = 0;
            // col counts the earlier discards by the same owner. 16 fit per row, rows are 21 px
            // apart, and the opponent's start at y 46, the player's at 136. For example, the 20th
            // own discard is at row 1, column 3.
            for (int j = 0; j < i; j++) {
                col += (GameModel.discardOwners[j] & 0xF) == owner ? 1 : 0;
            }
            row = col / 16;
            col %= 16;
            int y = owner == 0 ? 46 + row * 21 : 136 + row * 21;
            drawTile(g, GameModel.discardTiles[i], 8 + col * 14, y, 14, 20);
            if (discardMarks[i]) {
                g.setColor(0xD02020);
                g.drawRect(8 + col * 14, y, 13, 19);
            }
        }
        x = 4;
        for (int i = 0; i < me.meldCount; i++) {
            x = drawMeld(g, me.melds[i], x, 232) + 3;
        }
        int[] tiles = handTiles();
        int count = Math.min(tiles.length, shownTiles);
        int st = GameScreen.currentState;
        boolean choosing = st == 32 || st == 10 || st == 87 || st == 89;
        for (int i = 0; i < count; i++) {
            // Sets the newest tile 4 px apart while a drawn tile is held.
            int tx = 4 + i * 16 + (i == count - 1 && GameModel.cursor >= 0 && GameModel.currentPlayer == 1 ? 4 : 0);
            // In states where a tile is chosen, the hovered tile rises 8 px.
            int ty = 264 - (choosing && i == hoverIndex ? 8 : 0);
            drawTile(g, GameModel.tile(tiles[i]), tx, ty, 16, 30);
        }
        if (me.declared) {
            drawText("听", 236, 240, Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        // Restores the normal font after the small table font.
        g.setFont(Display2.font);
    }

    /** 画一组副露，返回右边界 */
    static int drawMeld(final Graphics g, final int meld, int x, final int y) {
        int k = meld & 0xFF;
        int type = meld >> 8 & 0xF;
        // Draws 4 tiles for a kong and 3 otherwise; a chow counts up from its stored kind.
        for (int i = 0; i < (type == GameModel.KONG ? 4 : 3); i++) {
            drawTile(g, GameModel.tile(type == GameModel.CHOW ? k + i : k), x, y, 14, 22);
            x += 14;
        }
        return x;
    }

    /** 一张牌：数字在上、花色在下；字牌一个字。万红、条绿、筒蓝 */
    static void drawTile(final Graphics g, final int tile, final int x, final int y, final int w, final int h) {
        // The suit is tile >> 4 and the rank is the low 4 bits. For example, 0x25 is suit 2, rank
        // 5; suit 3 is an honour, with rank 1..7 indexing HONOURS.
        int suit = tile >> 4;
        int rank = tile & 0xF;
        g.setColor(0xFFFFF0);
        g.fillRoundRect(x, y, w - 1, h - 1, 4, 4);
        g.setColor(0x808080);
        g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
        Font f = g.getFont();
        g.setFont(SMALL);
        if (suit == 3) {
            // Honour rank 5 is drawn red, 6 green, the rest dark.
            g.setColor(rank == 5 ? 0xD02020 : rank == 6 ? 0x108030 : 0x202020);
            g.drawString(HONOURS.substring(rank - 1, rank), x + w / 2, y + (h - SMALL.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(suit == 0 ? 0xD02020 : suit == 1 ? 0x108030 : 0x2040C0);
            g.drawString(String.valueOf(rank), x + w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            // The suit character is drawn only on tiles at least 26 px high.
            if (h >= 26) {
                g.drawString(SUITS.substring(suit, suit + 1), x + w / 2, y + h - SMALL.getHeight() - 1,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setFont(f);
    }

    // --- free play: chips, opponents, skills, guides ---

    /** 故事模式中赢过的关数（按顺序赢下） */
    int stagesWon;

    /** 新的自由对战：载入筹码图 */
    public void prepareChips() {
        // A new pack each time, so its images load again on first use.
        GameScreen.chipRes = new SoundPlayer("chip", 3, 3);
        luckUsed = false;
        animTick = 0;
    }

    public void updateChips() {
        animTick++;
    }

    public void drawChips(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        g.drawImage(GameScreen.chipRes.getImage(0), 120, 120, Graphics.VCENTER | Graphics.HCENTER);
        drawOutlinedText(text(3), 120, 20, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        drawOutlinedText("你的筹码：" + chips, 120, 180, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        drawText("每局按番数加8计筹码", 120, 210, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawLeftSoftKey("选择对手");
        drawRightSoftKey("返回");
    }

    public void handleChipsKeys() {
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                GameScreen.changeState(95);
                break;
            case -7:
                GameScreen.changeState(2);
                break;
        }
    }

    /** 把图缩放成 w x h，结果取左边 frameWidth 宽 */
    public Image scaleImage(final Image image, final int w, final int h, final int frameWidth) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[frameWidth * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < frameWidth; x++) {
                // Nearest-neighbour sampling: output x,y takes source column x*sw/w and row
                // y*sh/h. Only the first frameWidth columns are built.
                dst[y * frameWidth + x] = src[y * sh / h * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(dst, frameWidth, h, true);
    }

    /** 对手 i 在故事模式赢下第 i 关后解锁；第一个对手一开始就可选 */
    boolean npcLocked(final int i) {
        // Opponent i is open once stagesWon is above i. For example, with 3 stages won, opponents
        // 0..2 are open and 3 is locked.
        return i > 0 && stagesWon <= i;
    }

    public void updateChooseNpc() {
        animTick++;
        npcPage = npcCursor / 5;
    }

    public void drawChooseNpc(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText("选择对手", 120, 2, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        for (int i = 0; i < 10; i++) {
            // Two rows of five, 48 px apart and 110 px between rows. npcFaces[10] is drawn over
            // locked faces.
            int x = 24 + i % 5 * 48;
            int y = 60 + i / 5 * 110;
            if (i == npcCursor) {
                g.setColor(0xF69829);
                g.fillRoundRect(x - 24, y - 4, 48, 100, 8, 8);
            }
            g.drawImage(npcFaces[i], x, y, Graphics.TOP | Graphics.HCENTER);
            drawText(npcNames[i], x, y + 60, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
            if (npcLocked(i)) {
                g.drawImage(npcFaces[10], x, y + 20, Graphics.TOP | Graphics.HCENTER);
                drawText("未解锁", x, y + 76, Graphics.TOP | Graphics.HCENTER, 0xFF8080);
            }
        }
        // Difficulty is cursor*3/10: opponents 0..3 easy, 4..6 medium, 7..9 hard.
        drawText("难度：" + "易中难".charAt(npcCursor * 3 / 10), 120, 270, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawLeftSoftKey("确定");
        drawRightSoftKey("返回");
    }

    public void handleChooseNpcKeys() {
        if (GameScreen.popupLines != null) {
            return;
        }
        switch (Display2.keyCode) {
            case -3:
            case 52:
                npcCursor = Display2.prevIndex(npcCursor, 10, true);
                break;
            case -4:
            case 54:
                npcCursor = Display2.nextIndex(npcCursor, 10, true);
                break;
            case -1:
            case -2:
            case 50:
            case 56:
                // Up or down jumps between the rows, for example 2 to 7 and back.
                npcCursor = (npcCursor + 5) % 10;
                break;
            case -5:
            case -6:
            case 53:
                if (npcLocked(npcCursor)) {
                    // A locked pick only shows state 115.
                    GameScreen.changeState(115);
                    break;
                }
                npcIndex = npcCursor;
                npcChosen = true;
                difficulty = (byte) (npcIndex * 3 / 10);
                GameModel.dealer = 1;
                // Each free-play match starts with the player as dealer, 3 skill points and skills
                // unlocked.
                skillPoints = 3;
                config.skillLocked = false;
                newHand();
                GameScreen.changeState(81);
                // The free-play guide, bit 0 of guidesSeen, shows before the first hand if unseen.
                if ((guidesSeen & 1) == 0) {
                    showGuide(22, 81);
                }
                break;
            case -7:
                GameScreen.changeState(104);
                break;
        }
    }

    /** 未解锁提示过一会儿自动关上 */
    public static void updateNpcLocked() {
        // Closes the popup once the counter passes 50.
        if (++stateTicks > 50) {
            GameScreen.closePopup();
        }
    }

    public void drawNpcLocked(final Graphics g) {
        drawChooseNpc(g);
    }

    /** 三种技能：换牌、偷看、交换；所需技能点 */
    static final String[] SKILLS = { "换牌", "偷看", "交换" };
    /**
     * Help lines parallel to SKILLS.
     */
    static final String[] SKILL_HELP = { "用一张手牌换牌墙的下一张", "看对手的手牌", "用一张手牌换对手的一张" };
    /**
     * Skill point costs parallel to SKILLS.
     */
    static final int[] SKILL_COST = { 1, 1, 2 };
    /** 交换技能换来的对手的牌种 */
    int exchangeKind;
    /** 已看过的引导：第0位自由对战，第1位技能 */
    int guidesSeen;
    /**
     * Lines of the current guide; drawGuide sizes its box from them.
     */
    String[] guideLines;
    /** 引导结束后进入的状态 */
    int guideNext;

    /** 摸牌后可以用技能：没被锁、本局没吃碰过、还有技能点 */
    boolean skillOffered() {
        // Skills need an unlocked config, no claim this hand and at least one point.
        return !config.skillLocked && claimCount < 1 && skillPoints > 0;
    }

    public void initSkill() {
        skillActive = true;
        try {
            // Sound failures are ignored.
            Display2.playSound(GameScreen.soulRoundName, false);
        } catch (Exception e) {
        }
    }

    public void drawSkill(final Graphics g) {
        drawTable(g);
        skillStep++;
        drawFrame(0, 20, 70, 200, 150, 10, 0xFFFFFF);
        drawOutlinedText("技能点：" + skillPoints, 120, 76, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        for (int i = 0; i < 3; i++) {
            int y = 104 + i * 36;
            if (i == skillTarget) {
                g.setColor(0xF69829);
                g.fillRoundRect(26, y - 2, 188, 34, 8, 8);
            }
            drawText(SKILLS[i] + "（" + SKILL_COST[i] + "点）", 32, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText(SKILL_HELP[i], 32, y + 16, Graphics.TOP | Graphics.LEFT, 0xE0E0E0);
        }
        drawLeftSoftKey("使用");
        drawRightSoftKey("返回");
    }

    public void handleSkillKeys() {
        // A negative target is put back on the first skill.
        if (skillTarget < 0) {
            skillTarget = 0;
        }
        skillTarget = upDown(skillTarget, 3);
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // Refuses with state 107 when points are short, or when a swap has no wall tile to
                // take.
                if (skillPoints < SKILL_COST[skillTarget] || skillTarget == 0 && GameModel.wallEmpty()) {
                    GameScreen.changeState(107);
                    break;
                }
                skillPoints -= SKILL_COST[skillTarget];
                skillUsed = true;
                skillDone = false;
                // The skill screens are states 87, 88 and 89, in SKILLS order.
                GameScreen.changeState(87 + skillTarget);
                break;
            case -7:
                GameScreen.changeState(32);
                break;
        }
    }

    /** 换牌和交换时先选中一张手牌 */
    public static void prepareSwap() {
        GameState s = GameScreen.gameState;
        // Starts on the newest tile when nothing is selected.
        if (s.hoverIndex < 0) {
            s.hoverIndex = s.handTiles().length - 1;
        }
    }

    public void drawSwap(final Graphics g) {
        drawTable(g);
        drawFrame(0, 20, 150, 200, 40, 10, 0xFFFFFF);
        drawText("选择要换的牌", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
    }

    /** 左右选牌，确定后与牌墙的下一张对换 */
    public void handleSwapKeys() {
        int k = chooseTile();
        if (k >= 0) {
            // Swaps the chosen kind with the tile at the wall's draw position. The player takes
            // that tile, and the wall gets a tile of the chosen kind.
            int drawn = GameModel.kind(GameModel.wall[GameModel.drawPos]);
            GameModel.wall[GameModel.drawPos] = GameModel.tile(k);
            GameModel.add(players[1].handBits, k, -1);
            GameModel.add(players[1].handBits, drawn, 1);
            // cursor moves to the taken tile so it sorts last, as a fresh draw does.
            GameModel.cursor = GameModel.tile(drawn);
            GameScreen.changeState(32);
        }
    }

    /** 左右移动选牌，确定时返回选中的牌种，否则 -1；右软键放弃 */
    int chooseTile() {
        int[] tiles = handTiles();
        switch (Display2.keyCode) {
            case -3:
            case 52:
                hoverIndex = Display2.prevIndex(hoverIndex, tiles.length, true);
                break;
            case -4:
            case 54:
                hoverIndex = Display2.nextIndex(hoverIndex, tiles.length, true);
                break;
            case -5:
            case 53:
                // Returns a kind, not an index; the caller adjusts the hand counts.
                return tiles[hoverIndex];
            case -7:
                GameScreen.changeState(32);
                break;
        }
        return -1;
    }

    public void drawPeek(final Graphics g) {
        drawTable(g);
        peekTimer++;
        drawText("偷看", 120, 50, Graphics.TOP | Graphics.HCENTER, 0xFFE060);
    }

    public void handlePeekKeys() {
        // Leaves after 61 frames, or on fire or '5'.
        if (peekTimer > 60 || Display2.keyCode == -5 || Display2.keyCode == 53) {
            GameScreen.changeState(32);
        }
    }

    /** 随机挑对手的一张牌 */
    public void prepareExchange() {
        int[] tiles = tilesOf(players[0], -1);
        // A random index into the opponent's sorted tiles, so each kind's chance follows how many
        // of it the opponent holds.
        exchangeKind = tiles[Display2.random(0, tiles.length)];
        hoverIndex = handTiles().length - 1;
    }

    public void drawExchange(final Graphics g) {
        drawTable(g);
        drawFrame(0, 20, 150, 200, 40, 10, 0xFFFFFF);
        drawText(exchangeDone ? "换来了" : "选择给对手的牌", 100, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        if (exchangeDone) {
            drawTile(g, GameModel.tile(exchangeKind), 160, 154, 16, 30);
            exchangeTimer++;
        }
    }

    public void handleExchangeKeys() {
        if (exchangeDone) {
            if (exchangeTimer > 25) {
                GameScreen.changeState(32);
            }
            return;
        }
        int k = chooseTile();
        if (k >= 0) {
            // Trades one tile each way by kind counts.
            GameModel.add(players[1].handBits, k, -1);
            GameModel.add(players[0].handBits, k, 1);
            GameModel.add(players[0].handBits, exchangeKind, -1);
            GameModel.add(players[1].handBits, exchangeKind, 1);
            // If the drawn tile's kind was given away, the received kind becomes the fresh draw.
            if (GameModel.cursor >= 0 && GameModel.count(players[1].handBits, GameModel.kind(GameModel.cursor)) == 0) {
                GameModel.cursor = GameModel.tile(exchangeKind);
            }
            exchangeDone = true;
        }
    }

    /** 第一次遇到时先显示引导（文字包第 entry 项），看完进入 next */
    void showGuide(final int entry, final int next) {
        guideNext = next;
        // Entry 22 shows through state 105 and any other entry through 106; afterwards the guide
        // goes to next.
        GameScreen.changeState(entry == 22 ? 105 : 106);
    }


    public void loadGuide(final int entry) {
        try {
            SoundPlayer txt = new SoundPlayer("txt", 0, 0);
            guideLines = GameScreen.splitLines(new String(txt.readBytes(entry), "UTF-8"), '@', 190);
            txt.close();
        } catch (Exception e) {
            guideLines = new String[0];
        }
        // Marks the guide seen, bit 0 for entry 22 and bit 1 otherwise, and saves, so it shows
        // once even if loading failed.
        guidesSeen |= entry == 22 ? 1 : 2;
        save();
    }

    public void updateGuide() {
        guideStep++;
        // Keys count only after the first 5 frames of the guide.
        if (guideStep > 5 && (Display2.keyCode == -5 || Display2.keyCode == -6 || Display2.keyCode == 53)) {
            guideDone = true;
            GameScreen.changeState(guideNext);
        }
    }

    public void updateGuide2() {
        updateGuide();
    }

    public void drawGuide(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        // The box grows 20 px per guide line.
        drawFrame(0, 15, 60, 210, 40 + guideLines.length * 20, 10, 0xFFFFFF);
        for (int i = 0; i < guideLines.length; i++) {
            drawText(guideLines[i], 25, 75 + i * 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        }
        drawLeftSoftKey("知道了");
    }

    // --- story ---

    /** 试玩的关数 */
    static final int TRIAL_STAGES = 3;
    /** 已激活完整版（只在计费回答已付费时写入） */
    boolean activated;
    /** 等待激活的关 */
    int pendingStage;

    /** 激活请求有了回答：已付费则记下并回到地图（该关已开放），否则显示回答的消息 */
    void updateActivation() {
        // Polled each frame until the billing thread sets answered; clearing it uses up the
        // result.
        if (!HttpClient.answered) {
            return;
        }
        HttpClient.answered = false;
        Display2.setInputEnabled(true);
        if (HttpClient.paid) {
            activated = true;
            save();
            // When paid, the activation is saved and the map, state 91, returns; otherwise state
            // 120 shows the reply.
            GameScreen.changeState(91);
        } else {
            GameScreen.changeState(120);
        }
    }

    /** 故事文字（文字包第27项）：0 开场，1 结局，2 输了，3..12 各关开场，13..22 各关赢后 */
    TextTable story;
    /** 当前故事画面的文字行 */
    String[] storyLines;
    /** 本关开始时的 winCount，与本关输的局数 */
    int stageBase;
    /**
     * Losses in the current stage; storyNext fails the stage at 2.
     */
    int matchLosses;
    /** 地图移动的起点 */
    int mapFrom;

    /** 地图上第 i 关的位置 */
    static int stageX(final int i) {
        // Five stages per row, 40 px apart.
        return 40 + (i % 5) * 40;
    }

    static int stageY(final int i) {
        // Rows are 110 px apart, and odd stages sit 30 px lower. For example, stage 7 is at
        // 120,230.
        return 90 + (i / 5) * 110 + (i % 2) * 30;
    }

    public void updateMap() {
        animTick++;
        // Keeps the marker on an open stage: stagesWon, at most 9.
        if (mapStage > Math.min(stagesWon, 9)) {
            mapStage = Math.min(stagesWon, 9);
        }
    }

    public void drawMap(final Graphics g) {
        Display2.setBackground(0x2468F6);
        // Repeats the panel images every 5 px across the width.
        for (int x = 0; x < 240; x += 5) {
            g.drawImage(panelImage, x, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(lowerPanel, x, 90, Graphics.TOP | Graphics.LEFT);
        }
        drawOutlinedText(text(2), 120, 4, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0x602000);
        g.setColor(0x806040);
        for (int i = 0; i < 9; i++) {
            g.drawLine(stageX(i), stageY(i), stageX(i + 1), stageY(i + 1));
        }
        for (int i = 0; i < 10; i++) {
            // Won stages are green, the next open stage orange, and the rest grey.
            int color = i < stagesWon ? 0x30B030 : i == stagesWon ? 0xF69829 : 0x909090;
            g.setColor(color);
            g.fillArc(stageX(i) - 12, stageY(i) - 12, 24, 24, 0, 360);
            drawText(String.valueOf(i + 1), stageX(i), stageY(i) - 8, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
            drawText(i < stagesWon ? "胜" : npcNames[i], stageX(i), stageY(i) + 14, Graphics.TOP | Graphics.HCENTER,
                0x303030);
        }
        if (!mapMoving) {
            drawMarker(g, stageX(mapStage), stageY(mapStage));
        }
        if (GameScreen.currentState == 91) {
            drawLeftSoftKey("关卡");
            drawRightSoftKey("返回");
        }
    }

    /** 玩家在地图上的标记 */
    private void drawMarker(final Graphics g, final int x, final int y) {
        g.setColor(0xD02020);
        // The marker bobs by 2 px every 4 frames.
        g.fillTriangle(x, y - 14, x - 7, y - 28 - animTick % 8 / 4 * 2, x + 7, y - 28 - animTick % 8 / 4 * 2);
    }

    /** 左右选关（赢过的和下一关），确定前往 */
    public void handleMapKeys() {
        // Stages 0 to stagesWon are reachable, at most 10, without wrapping.
        int open = Math.min(stagesWon, 9) + 1;
        switch (Display2.keyCode) {
            case -3:
            case 52:
                mapStage = Display2.prevIndex(mapStage, open, false);
                break;
            case -4:
            case 54:
                mapStage = Display2.nextIndex(mapStage, open, false);
                break;
            case -5:
            case 53:
                openStage(mapStage);
                break;
            case -6:
                GameScreen.changeState(92);
                break;
            case -7:
                GameScreen.changeState(2);
                break;
        }
    }

    /** 前往第 i 关；前三关之后要先激活完整版 */
    void openStage(final int i) {
        // From the fourth stage on, a copy that is not activated starts activation and remembers
        // the stage.
        if (i >= TRIAL_STAGES && !activated) {
            pendingStage = i;
            screen.startActivation();
            return;
        }
        // Remembers the start point for the marker's move.
        mapFrom = mapStage;
        mapStage = i;
        GameScreen.changeState(93);
    }

    public void prepareMapMove() {
        mapMoving = true;
        mapStep = 0;
    }

    public void updateMapMove() {
        animTick++;
        // Ends after 10 steps and opens the stage's info, state 94.
        if (++mapStep > 10) {
            mapMoving = false;
            GameScreen.changeState(94);
        }
    }

    public void drawMapMove(final Graphics g) {
        drawMap(g);
        // Linear path: halfway, at step 5, between x 40 and 120 is 80.
        drawMarker(g, stageX(mapFrom) + (stageX(mapStage) - stageX(mapFrom)) * mapStep / 10,
            stageY(mapFrom) + (stageY(mapStage) - stageY(mapFrom)) * mapStep / 10);
    }

    /** 赢过的关只提示，不再打 */
    public void prepareMapInfo() {
        // Only a won stage gets the popup; others show the challenge box.
        if (mapStage < stagesWon) {
            GameScreen.showPopup("第" + (mapStage + 1) + "关已胜：" + npcNames[mapStage]);
        }
    }

    public void updateMapInfo() {
        animTick++;
    }

    public void drawMapInfo(final Graphics g) {
        drawMap(g);
        if (mapStage >= stagesWon) {
            drawFrame(0, 30, 100, 180, 110, 10, 0xFFFFFF);
            drawOutlinedText("第" + (mapStage + 1) + "关", 120, 106, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
            drawText("对手：" + npcNames[mapStage], 40, 130, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText("难度：" + "易中难".charAt(difficulty), 40, 150, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText("先赢两局过关", 40, 170, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawLeftSoftKey("挑战");
        }
    }

    public void handleMapInfoKeys() {
        if (GameScreen.popupLines != null) {
            return;
        }
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                GameScreen.changeState(96);
                break;
            case -7:
                GameScreen.changeState(91);
                break;
        }
    }

    public void updateStage() {
        stageTimer++;
    }

    public void drawStage(final Graphics g) {
        Display2.setBackground(0x1B5E3B);
        drawOutlinedText("关卡", 120, 4, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        // Lists all 10 stages from stageScroll.
        for (int i = stageScroll; i < 10 && i < stageScroll + 10; i++) {
            int y = 30 + (i - stageScroll) * 26;
            if (i == stageCursor) {
                g.setColor(0xF69829);
                g.fillRoundRect(20, y - 2, 200, 24, 8, 8);
            }
            drawText("第" + (i + 1) + "关  " + npcNames[i], 30, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText(i < stagesWon ? "已胜" : i == stagesWon ? "挑战" : "未开放", 210, y, Graphics.TOP | Graphics.RIGHT,
                0xFFE060);
        }
        drawLeftSoftKey("前往");
        drawRightSoftKey("返回");
    }

    public void handleStageKeys() {
        if (stagePopup) {
            return;
        }
        stageCursor = upDown(stageCursor, 10);
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // A stage beyond the next unwon one only shows a popup.
                if (stageCursor > stagesWon) {
                    stagePopup = true;
                    GameScreen.showPopup("先赢下第" + stagesWon + "关");
                } else {
                    openStage(stageCursor);
                }
                break;
            case -7:
                GameScreen.changeState(91);
                break;
        }
    }

    public static void releaseStage() {
        GameScreen.gameState.stagePopup = false;
    }

    /** 载入当前故事画面的文字 */
    public void prepareInfoScreen() {
        // Loads story entry 27 once. If that fails, storyLines stays as it was.
        if (story == null) {
            try {
                SoundPlayer txt = new SoundPlayer("txt", 0, 0);
                story = new TextTable(txt.readBytes(27));
                txt.close();
            } catch (Exception e) {
                return;
            }
        }
        int line;
        // Line by state: 112 opening, 96 stage intro at 3 + stage, 98 stage won at 13 + stage, 99
        // lost. State 113 and the others build their own lines.
        switch (GameScreen.currentState) {
            case 112:
                line = 0;
                break;
            case 96:
                line = 3 + mapStage;
                break;
            case 98:
                line = 13 + mapStage;
                break;
            case 99:
                line = 2;
                break;
            case 113:
                storyLines = new String[] { "解锁新对手：" + npcNames[mapStage], "可在自由对战中选择" };
                return;
            default:
                // The score line compares wins since stageBase with matchLosses.
                storyLines = new String[] { "比分  你 " + (winCount - stageBase) + " : " + matchLosses + " " + npcNames[mapStage] };
                return;
        }
        storyLines = GameScreen.splitLines(story.get(line), '@', 200);
    }

    /** 故事画面：对手的头像和文字 */
    private void drawStory(final Graphics g, final boolean face) {
        Display2.setBackground(0x1B3E5E);
        if (face) {
            g.drawImage(GameScreen.hdRes.getImage(mapStage), 120, 20, Graphics.TOP | Graphics.HCENTER);
        }
        // The box grows 20 px per story line.
        drawFrame(0, 15, 140, 210, 30 + storyLines.length * 20, 10, 0xFFFFFF);
        for (int i = 0; i < storyLines.length; i++) {
            drawText(storyLines[i], 25, 150 + i * 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        }
    }

    /** 开始本关的第一局或下一局 */
    void storyHand() {
        // The player deals every story hand.
        GameModel.dealer = 1;
        newHand();
        GameScreen.changeState(81);
    }

    /** 一局结束后：先赢两局过关，先输两局失败，否则继续 */
    void storyNext() {
        // Two wins in the stage clear it, state 98. Two losses fail it, state 99. Otherwise state
        // 97 comes between hands.
        if (winCount - stageBase >= 2) {
            // max keeps progress when an earlier stage is replayed.
            stagesWon = Math.max(stagesWon, mapStage + 1);
            GameScreen.retryCount = 0;
            save();
            GameScreen.changeState(98);
        } else if (matchLosses >= 2) {
            GameScreen.changeState(99);
        } else {
            GameScreen.changeState(97);
        }
    }

    public void drawStageIntro(final Graphics g) {
        drawStory(g, true);
        drawLeftSoftKey("开始");
        drawRightSoftKey("返回");
    }

    /** 本关开场：确定开始第一局 */
    public void handleStageIntroKeys() {
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // Resets the stage tally before the first hand.
                stageBase = winCount;
                matchLosses = 0;
                storyHand();
                break;
            case -7:
                GameScreen.changeState(91);
                break;
        }
    }

    public void updateStageScore() {
        animTick++;
    }

    public void drawStageScore(final Graphics g) {
        drawStory(g, true);
        drawLeftSoftKey("下一局");
        drawRightSoftKey("退出");
    }

    /** 局间：继续下一局，或问是否退出 */
    public void handleStageScoreKeys() {
        if (GameScreen.popupLines != null) {
            return;
        }
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // On the lost screen, state 99, fire retries the stage from its intro.
                if (GameScreen.currentState == 99) {
                    GameScreen.retryCount++;
                    GameScreen.changeState(96);
                } else {
                    storyHand();
                }
                break;
            case -7:
                quitPrompt = true;
                GameScreen.showPopup(text(15));
                break;
        }
    }

    public void drawStageWon(final Graphics g) {
        drawStory(g, true);
        drawLeftSoftKey("继续");
    }

    public void handleStageWonKeys() {
        if (Display2.keyCode == -5 || Display2.keyCode == -6 || Display2.keyCode == 53) {
            GameScreen.changeState(113);
        }
    }

    public void updateStageLost() {
        animTick++;
    }

    public void drawStageLost(final Graphics g) {
        drawStory(g, false);
        drawLeftSoftKey("再来");
        drawRightSoftKey("退出");
    }

    public void handleStageLostKeys() {
        handleStageScoreKeys();
    }

    public void prepareEnding() {
        storyLines = GameScreen.splitLines(story.get(1), '@', 200);
        stateTicks = 0;
    }

    /** 结局文字显示一会儿后进入通关画面 */
    public static void updateEnding() {
        // Moves to the cleared screen after 81 frames, or on -5.
        if (++stateTicks > 80 || Display2.keyCode == -5) {
            GameScreen.changeState(114);
        }
    }

    public static void drawEnding(final Graphics g) {
        GameScreen.gameState.drawStory(g, false);
    }

    /** 开场文字：按键或过一会儿进入地图 */
    public void updateOpening() {
        // Moves to the map after 101 frames, or on fire or '5' after the first 5.
        if (++stateTicks > 100 || stateTicks > 5 && (Display2.keyCode == -5 || Display2.keyCode == 53)) {
            GameScreen.changeState(91);
        }
    }

    public void drawOpening(final Graphics g) {
        drawStory(g, false);
    }

    public void drawUnlock(final Graphics g) {
        drawStory(g, true);
        drawLeftSoftKey("继续");
    }

    /** 解锁提示之后：最后一关打完看结局，否则回地图 */
    public void handleUnlockKeys() {
        if (Display2.keyCode == -5 || Display2.keyCode == -6 || Display2.keyCode == 53) {
            // After the last stage, index 9, the ending follows.
            GameScreen.changeState(mapStage == 9 ? 100 : 91);
        }
    }

    /** 通关画面过一会儿回到主菜单 */
    public static void updateCleared() {
        // Returns to the main menu after 61 frames.
        if (++stateTicks > 60) {
            GameScreen.changeState(2);
        }
    }

    public void drawCleared(final Graphics g) {
        Display2.setBackground(0);
        drawOutlinedText("全部通关", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
    }

    // --- Bluetooth versus and sharing ---

    static final String[] LOBBY = { "建立游戏", "加入游戏", "个人资料", "推荐给好友", "返回" };
    /**
     * States for each LOBBY entry, in order.
     */
    static final int[] LOBBY_TARGETS = { 74, 75, 76, 108, 2 };
    /** 要分享给的手机号码 */
    StringBuffer shareNumber = new StringBuffer();
    /** 短信发送结果：0 发送中，1 成功，-1 失败 */
    int shareResult;

    public void updateLobby() {
        animTick++;
        if (lobbyTimer > 0) {
            lobbyTimer--;
        }
        // Host and join wait one frame through lobbySearching, then go to their state, or to 65
        // when Bluetooth is off.
        if (lobbySearching) {
            lobbySearching = false;
            GameScreen.changeState(bluetoothOn() ? LOBBY_TARGETS[lobbyIndex] : 65);
        }
    }

    /** 本机的蓝牙是否可用 */
    static boolean bluetoothOn() {
        try {
            // Any Throwable counts as Bluetooth off.
            return LocalDevice.getLocalDevice() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public void drawLobby(final Graphics g) {
        Display2.setBackground(0x1B3E5E);
        g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(text(4), 120, 12, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        for (int i = 0; i < LOBBY.length; i++) {
            int y = 70 + i * 34;
            if (i == lobbyIndex) {
                g.setColor(0xF69829);
                g.fillRoundRect(50, y - 4, 140, Display2.fontHeight + 8, 10, 10);
            }
            drawOutlinedText(LOBBY[i], 120, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        }
        drawText((localName == null ? "player" : localName) + "  赌注 " + (localStake == null ? "1" : localStake), 120,
            250, Graphics.TOP | Graphics.HCENTER, 0xE0E0E0);
        drawLeftSoftKey("确定");
        drawRightSoftKey("返回");
    }

    public void handleLobbyKeys() {
        if (GameScreen.popupLines != null) {
            return;
        }
        lobbyIndex = upDown(lobbyIndex, LOBBY.length);
        switch (Display2.keyCode) {
            case -5:
            case -6:
            case 53:
                // The first two items, host and join, need the Bluetooth check; the others go
                // straight to their state.
                if (lobbyIndex < 2) {
                    lobbySearching = true;
                } else {
                    GameScreen.changeState(LOBBY_TARGETS[lobbyIndex]);
                }
                break;
            case -7:
                GameScreen.changeState(2);
                break;
        }
    }

    public void updateNoBluetooth() {
        drawDialogBackground();
        drawOutlinedText(text(4), 120, 2, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
    }

    public void updateHost() {
        updateConnect();
    }

    public void updateJoin() {
        updateConnect();
    }

    /** 开场之后打开输入，问是否开始 */
    private void updateConnect() {
        // At frame 12, input returns and the popup opens. This happens once, since the counter
        // keeps rising.
        if (++connectTimer == 12) {
            Display2.setInputEnabled(true);
            searching = true;
            GameScreen.showPopup(isHost ? "建立游戏，等待对手加入" : "搜索附近的手机，加入游戏");
        }
    }

    public void drawHost(final Graphics g) {
        drawConnect(g, "建立游戏");
    }

    public void drawJoin(final Graphics g) {
        drawConnect(g, "加入游戏");
        g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawConnect(final Graphics g, final String title) {
        drawDialogBackground();
        drawText(localName + "  赌注 " + localStake, 120, 250, Graphics.TOP | Graphics.HCENTER, 0xE0E0E0);
        drawFrame(0, 20, 60, 200, 60, 10, 0xFFFFFF);
        StringBuffer dots = new StringBuffer(title);
        // Adds 0..3 dots, one more every 3 frames over a 12-frame cycle.
        for (int i = 0; i < connectTimer % 12 / 3; i++) {
            dots.append('.');
        }
        drawOutlinedText(dots.toString(), 120, 80, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
    }

    public void handleConnectKeys() {
        if (GameScreen.popupLines == null && Display2.keyCode == -7) {
            GameScreen.changeState(64);
        }
    }

    /** 个人资料：名字、赌注 */
    public void loadProfile() {
        // Reloads the saved name and stake, discarding unsaved edits.
        load();
    }

    public void updateProfile() {
        animTick++;
    }

    public void drawProfile(final Graphics g) {
        Display2.setBackground(0x1B3E5E);
        drawOutlinedText(LOBBY[2], 120, 12, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        String[] labels = { "名字", "赌注" };
        String[] values = { localName, localStake };
        for (int i = 0; i < 2; i++) {
            int y = 80 + i * 50;
            drawFrame(0, 20, y - 5, 200, Display2.fontHeight + 10, 10, i == profileCursor ? 0xF69829 : 0xFFFFFF);
            drawText(labels[i], 30, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawText(values[i] + (i == profileCursor && animTick / 6 % 2 == 0 ? "_" : ""), 210, y,
                Graphics.TOP | Graphics.RIGHT, 0xFFE060);
        }
        drawText("用数字键输入", 120, 200, Graphics.TOP | Graphics.HCENTER, 0xE0E0E0);
        drawLeftSoftKey("保存");
        drawRightSoftKey("删除");
    }

    /** 数字键输入，上下换栏，右软键删一个字（空时返回），左软键保存 */
    public void handleProfileKeys() {
        int key = Display2.keyCode;
        String value = profileCursor == 0 ? localName : localStake;
        // Digit keys 48..57 append '0'..'9'. Names hold up to 8 digits and stakes up to 4.
        if (key >= 48 && key <= 57 && value.length() < (profileCursor == 0 ? 8 : 4)) {
            value = value + (char) key;
        }
        switch (key) {
            case -1:
            case -2:
                // Up or down switches field and drops any digit typed in this frame.
                profileCursor = 1 - profileCursor;
                return;
            case -7:
                // -7 deletes the last character. On an empty field it falls through and leaves
                // without saving.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                    break;
                }
                // 空栏上再按右软键：不保存就返回
            case -5:
            case -6:
                // 空着的名字、赌注取进入资料画面时的默认值
                localName = localName.length() == 0 ? "player" : localName;
                localStake = localStake.length() == 0 ? "1" : localStake;
                if (key != -7) {
                    save();
                }
                GameScreen.changeState(64);
                return;
        }
        // Stores the edited value back; reached for digits and deletion.
        if (profileCursor == 0) {
            localName = value;
        } else {
            localStake = value;
        }
    }

    /** 对战准备：没连接时先建会话去连接；连上后互换名字和赌注，由建立游戏的一方开局 */
    public void updateVersus() {
        if (GameScreen.network == null) {
            // With no session yet, creates one, -1 for the host and -2 for the guest, and goes to
            // state 78. Later frames run the exchange.
            GameScreen.network = new BluetoothSession(isHost ? -1 : -2, screen, 0);
            GameScreen.changeState(78);
            return;
        }
        gameMode = 2;
        // Story progress is shared as the level, and skills are locked in versus.
        localLevel = stagesWon;
        config.skillLocked = true;
        // 建立游戏的一方每20帧发一次命令10，直到收到对方的；加入的一方收到一次回一次。
        // 这样开局后加入的一方不再发命令10，冲不掉命令12各部分的回答21
        if (isHost) {
            peerReady = peerInfoReceived;
            if (!peerReady && stateTicks++ % 20 == 0) {
                screen.sendCommand(10);
            }
        } else if (peerInfoReceived) {
            peerInfoReceived = false;
            peerReady = true;
            screen.sendCommand(10);
        }
    }

    public void drawVersus(final Graphics g) {
        Display2.setBackground(0x1B3E5E);
        drawOutlinedText("对战", 120, 12, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        drawText("你：" + localName + "  赌注 " + localStake, 120, 80, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        drawText(peerReady ? "对手：" + remoteName + "  赌注 " + remoteStake : "等待对手…", 120, 120,
            Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        if (isHost && peerReady) {
            drawLeftSoftKey("开始");
        } else if (peerReady) {
            drawText("等待对方开局", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xE0E0E0);
        }
        drawRightSoftKey("离开");
    }

    public void handleVersusKeys() {
        if ((Display2.keyCode == -6 || Display2.keyCode == -5) && isHost && peerReady) {
            // The host deals first in versus.
            GameModel.dealer = 1;
            startNetHand();
        } else if (Display2.keyCode == -7) {
            leaveVersus();
        }
    }

    /** 建立游戏的一方洗牌发牌、掷开运，用命令12发给对方 */
    void startNetHand() {
        newHand();
        // The host rolls a lucky level 0..4 and a lucky fan 0..39 before sending command 12.
        luckyLevel = Display2.random(0, 5);
        luckyFan = Display2.random(0, 40);
        // Waits unless this side deals.
        waitingTurn = GameModel.dealer != 1;
        screen.sendCommand(12);
        GameScreen.changeState(81);
    }

    /** 离开对战：告诉对方（命令20），断开 */
    void leaveVersus() {
        screen.sendCommand(20);
        // Drops the session after command 20 is sent.
        GameScreen.clearSession();
        GameScreen.changeState(64);
    }

    /** 已看过的对方打出的牌数 */
    int seenDiscards;

    /** 对战中自己的回合：先看对方刚打的牌，再摸牌 */
    void netPlay() {
        if (waitingTurn || GameModel.currentPlayer != 1 || GameModel.winner >= 0) {
            return;
        }
        // Clears the busy flag on entering this side's turn.
        GameScreen.clearBusy();
        int last = GameModel.discardCount - 1;
        // A new opponent discard, owner 0, past seenDiscards is shown once and offered for claims.
        if (last >= seenDiscards && (GameModel.discardOwners[last] & 0xF) == 0) {
            seenDiscards = last + 1;
            GameModel.phase = 2;
            voiceTile = GameModel.discardTiles[last];
            GameScreen.changeState(46);
        } else if (GameModel.phase >= 2) {
            // Otherwise a leftover phase of 2 or more goes back to drawing.
            GameModel.phase = 0;
        }
    }

    /** 等对方的回合：对方摸完牌墙而流局时也流局 */
    public void syncTurn() {
        animTick++;
        // When the wall is empty on the opponent's turn, this side also ends the hand as drawn,
        // state 38.
        if (!waitingTurn && GameModel.currentPlayer == 0 && GameModel.wallEmpty()) {
            GameScreen.changeState(38);
        }
    }

    /** 自己打完牌后把局面交给对方（命令14） */
    void passTurn() {
        // Hands the turn to seat 0 and waits until it comes back.
        GameModel.currentPlayer = 0;
        waitingTurn = true;
        screen.sendCommand(14);
        GameScreen.changeState(32);
    }

    /** 对方已离开 */
    public static void drawDisconnected() {
        drawDialogBackground();
        drawOutlinedText("对方已离开对战", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        drawLeftSoftKey("返回");
        // Keys are checked inside the draw call here.
        if (Display2.keyCode == -6 || Display2.keyCode == -5) {
            GameScreen.changeState(64);
        }
    }

    public void prepareShare() {
        // Starts every visit with an empty number.
        shareNumber.setLength(0);
    }

    public void updateShare() {
        shareTimer++;
    }

    public void renderShare() {
        Graphics g = Display2.graphics;
        Display2.setBackground(0x1B3E5E);
        drawOutlinedText(LOBBY[3], 120, 8, Graphics.TOP | Graphics.HCENTER, 0xFFE060, 0);
        drawFrame(0, 8, 34, 224, 20 + shareLines.length * 20, 10, 0xFFFFFF);
        for (int i = 0; i < shareLines.length; i++) {
            drawText(shareLines[i], 14, 44 + i * 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        }
        drawText("对方号码：", 14, 210, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        drawFrame(1, 14, 232, 212, Display2.fontHeight + 8, 6, 0xF69829);
        g.setColor(0);
        // The cursor blinks every 6 frames.
        g.drawString(shareNumber.toString() + (shareTimer / 6 % 2 == 0 ? "|" : ""), 20, 236, Graphics.TOP | Graphics.LEFT);
        drawLeftSoftKey("发送");
        drawRightSoftKey(shareNumber.length() > 0 ? "清除" : "返回");
    }

    /** 数字键输入号码，左软键发送，右软键清除（空时返回大厅） */
    public void handleShareKeys() {
        if (GameScreen.popupLines != null) {
            return;
        }
        int key = Display2.keyCode;
        // Takes up to 15 digits.
        if (key >= 48 && key <= 57 && shareNumber.length() < 15) {
            shareNumber.append((char) key);
        }
        switch (key) {
            case -7:
                // -7 on an empty number leaves for the lobby; otherwise it clears the number.
                if (shareNumber.length() == 0) {
                    GameScreen.changeState(64);
                }
                shareNumber.setLength(0);
                break;
            case -6:
                // Numbers shorter than 5 digits are refused with a popup.
                if (shareNumber.length() < 5) {
                    GameScreen.showPopup("请输入正确的手机号码");
                    break;
                }
                sendShare();
                break;
        }
    }

    /** 另起线程用短信（WMA）发出推荐，发送时关掉输入 */
    void sendShare() {
        final String number = shareNumber.toString();
        final StringBuffer text = new StringBuffer();
        // Joins the share lines into one message without separators.
        for (int i = 0; i < shareLines.length; i++) {
            text.append(shareLines[i]);
        }
        shareResult = 0;
        // Input stays off until handleSendShareKeys sees a result.
        Display2.setInputEnabled(false);
        GameScreen.changeState(110);
        new Thread(new Runnable() {
            public void run() {
                try {
                    MessageConnection c = (MessageConnection) Connector.open("sms://" + number);
                    TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
                    m.setPayloadText(text.toString());
                    c.send(m);
                    c.close();
                    // Written on this thread and polled by the UI thread.
                    shareResult = 1;
                } catch (Throwable e) {
                    shareResult = -1;
                }
            }
        }).start();
    }

    public void drawSendShare(final Graphics g) {
        renderShare();
        drawFrame(0, 40, 130, 160, 40, 10, 0xFFFFFF);
        if (shareResult == 0) {
            drawText("正在发送…", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    /** 发完后打开输入，弹出结果；关上后回到分享 */
    public static void handleSendShareKeys() {
        GameState s = GameScreen.gameState;
        // Once a result is in and no popup shows, input returns and the result popup opens.
        // Resetting to 0 makes this happen only once.
        if (s.shareResult != 0 && GameScreen.popupLines == null) {
            Display2.setInputEnabled(true);
            GameScreen.showPopup(s.shareResult > 0 ? "推荐短信已发送" : "短信发送失败");
            s.shareResult = 0;
        }
    }
}
