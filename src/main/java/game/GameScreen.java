/*
 * Runs the game's screen state machine and its link to a second player. changeState only records a
 * requested state number. updateState later applies it: it runs cleanup for the state being left,
 * then work that repeats on every switch, then setup for the state entered. Each frame, paint
 * draws, updates and reads keys for the current state, mostly by calling into the shared GameState
 * object, which stage 0 of loadStep must create first. Popups open and close over several frames
 * through updatePopup and animatePopup. Game data goes to the peer as comma-separated text
 * prefixed with "my"; sendCommand splits large messages into five acknowledged parts, and
 * showMessage reassembles them for paint to parse.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.app.Engine;
import engine.core.gfx.GfxUtil;
import engine.core.gfx.Palette;
import engine.core.res.SoundPlayer;
import engine.core.ui.Display2;
import engine.core.ui.HttpClient;
import engine.core.ui.ResourceName;
import engine.core.ui.TextTable;
import mahjong.GameModel;

public final class GameScreen implements ScreenListener
{
    /**
     * Input helper built in the constructor for this screen. Almost every state exit calls reset
     * on it, updateState calls enter after the setup of a new state, and paint calls tick once per
     * frame after the state's own work.
     */
    private ScreenInput input;
    /**
     * currentState is the state paint works on. pendingState is the state requested by
     * changeState, or -1 while none is waiting. previousState is the state left by the last
     * switch. currentState starts at -1 from the constructor and the other two from the static
     * block, so the first switch leaves state -1 through the default cleanup.
     */
    public static int currentState;
    private static int pendingState;
    static int previousState;
    /**
     * Both indexes go back to 0 on every applied state switch, before the new state's setup runs.
     */
    public static int selectedIndex;
    public static int cursorIndex;
    /**
     * Bit position picked in the chow mask (8 slots) or the kong mask (48 slots) by the setup of
     * states 36 and 37. State 33 sets it to -2 and state 39 to 0.
     */
    public static int chooseIndex;
    /**
     * Lines of the current popup from showPopup. drawPopup reads its length without a null check,
     * and updatePopup sets it back to null once a close finishes.
     */
    static String[] popupLines;
    /**
     * Split help or about text. It is built on entry to state 4 or 8 and cleared when either is
     * left, so the two screens never show each other's lines.
     */
    public static String[] wrappedLines;
    private Display2 owner;
    static GameState gameState;
    /**
     * Read in stage 0 of loadStep; they stay null if that read fails. luckyFanTable holds four
     * entries per lucky fan, since state 103 reads entry luckyFan << 2: fan 5 reads entry 20.
     */
    public static TextTable luckyFanTable;
    private static TextTable aboutText;
    private static TextTable helpText;
    /**
     * Resource packs opened in stage 0 of loadStep. freeImages and the state cleanups call unload
     * on them, but the objects stay referenced. The exceptions are chipRes, which is set to null
     * after unloading, and mpRes, which ensureSprite creates and releaseSprite clears.
     */
    public static SoundPlayer textRes;
    public static SoundPlayer plyRes;
    public static SoundPlayer mjRes;
    private static SoundPlayer fanRes;
    public static SoundPlayer bakRes;
    public static SoundPlayer doRes;
    public static SoundPlayer hdRes;
    public static SoundPlayer tblRes;
    public static SoundPlayer solRes;
    public static SoundPlayer d2Res;
    public static SoundPlayer mpRes;
    public static SoundPlayer ttlRes;
    public static SoundPlayer chipRes;
    public static SoundPlayer btRes;
    public static ResourceName chooseName;
    /**
     * Thirty-four tile voice names, filled in stage 1 and picked by state 46 from voiceTile. The
     * do sound arrays below hold five names each and are indexed by winType in state 39.
     */
    private static ResourceName[] tileVoiceNames;
    private static ResourceName[] doGreenNames;
    private static ResourceName[] doMarkNames;
    private static ResourceName liujuName;
    private static ResourceName buttonName;
    private static ResourceName chooseNpcName;
    public static ResourceName diceName;
    private static ResourceName huName;
    public static ResourceName titleScoreName;
    public static ResourceName mapName;
    public static ResourceName soulRoundName;
    private static ResourceName tipName;
    public static ResourceName okName;
    public static ResourceName titleName;
    public static ResourceName[] hurryNames;
    /**
     * Set true by changeState and by the static block. When it is false, updateState switches
     * state once without cleanup, setup or input.enter, and then sets it back to true. Nothing in
     * this class sets it false.
     */
    private static boolean transitionReady;
    public static Palette[] palettes;
    /**
     * Four less than the number of palettes built in the static block: 20 palettes give 16.
     */
    public static final int paletteCount;
    /**
     * Scratch list for splitLines. It is created at the start of each call and set back to null
     * before that call returns.
     */
    private static Vector lineBuffer;
    /**
     * Read by closePopup, popupKey and drawTwoLines, which act only in the open phase 2.
     */
    private static byte popupPhase;
    /**
     * Counts updatePopup calls in the open phase. closePopup and popupKey need it above 1, so keys
     * are ignored on the first open frame.
     */
    private static int popupFrames;
    /**
     * Current half height of the popup box without its border. animatePopup moves it by popupStep
     * and clamps it between 0 and height − 2.
     */
    private static int popupHalfHeight;
    /**
     * Choice in a two-option popup: 0 or 1 as toggled by handleSelect, or -1 after a cancel with
     * key -7. The close follow-ups in updatePopup act on 0, or on 1 for states 74 and 75, and
     * every finished close sets it back to 0.
     */
    public static int menuSelection;
    /**
     * Vertical centre of the popup stored by animatePopup; updatePopup always passes 160.
     */
    private static int popupRow;
    /**
     * True once frame slot 2 has been built for the current popup. A finished close clears it, so
     * the next popup builds the frame again.
     */
    private static boolean popupFrameReady;
    private static int popupStep;
    /**
     * Makes buildFanList check the melds of players 0 and 1 only instead of players 0 to 3; it
     * starts true.
     */
    public static boolean twoPlayers;
    public static boolean pendingExit;
    public static boolean vibrateOn;
    public static boolean autoPlay;
    public static int volumeLevel;
    public static boolean connected;
    public static int retryCount;
    /**
     * Peer link, or null when there is no session. clearSession disconnects and clears it, and
     * sendCommand and clearSession do nothing while it is null.
     */
    public static BluetoothSession network;
    /**
     * 0 for no session, 1 when this device hosts and 2 when it joined; entry to state 79 sets it
     * from isHost. State 44 reads the local stake when it is 1 and the peer's stake otherwise, and
     * message 15 makes only the host send command 19.
     */
    public static int networkState;
    /**
     * True when paint may send the next part of a split message. sendCommand sets it to start,
     * paint clears it after each part, and a received command 21 sets it again, so each part waits
     * for the peer's acknowledgement.
     */
    static boolean messageReady;
    /**
     * lastCommand is the last command passed to buildCommand, acknowledgements included. lastReply
     * is the command number of the last message paint parsed.
     */
    public int lastCommand;
    public int lastReply;
    /**
     * True while showMessage gathers the five parts of a message 12, 14 or 15; messageChunks
     * counts the parts received so far.
     */
    static boolean collecting;
    static int messageChunks;
    /**
     * Set when messageText holds a whole message for paint to parse. Paint clears it, and
     * showMessage waits while it is set.
     */
    public static boolean messageComplete;
    /**
     * Received message without its "my" prefix, as fields that each end with a comma.
     */
    private static String messageText;
    /**
     * The five parts of an outgoing split message. The array is allocated once in the static block
     * and refilled by each split send.
     */
    private static String[] messageParts;
    /**
     * partsReady stays true while parts remain to be sent. partIndex is the next part to send and
     * goes back to 0 after the fifth.
     */
    static boolean partsReady;
    static int partIndex;
    /**
     * Notice shown in state 122 and laid out by wrapText on entry to that state.
     */
    private String introText;
    private Image introLogo;
    private Image exitLogo;
    /**
     * Line layout from wrapText for the text of state 120 or 122. Element 0 is the line count, and
     * element i from 1 on is the character count of line i.
     */
    private byte[] introLines;
    /**
     * Dot animation counter for state 121, kept between 0 and 29 by paint.
     */
    private int animFrame;
    /**
     * Scroll offset of the notice in state 122, held between 270 − 18 × lines and 0; at 0 the
     * first line shows at the top.
     */
    private int textOffset;
    public boolean inputLocked;
    /**
     * False while openPortal's platform request runs and true once it has returned or failed.
     */
    private boolean exiting;

    /**
     * Stores the owner display and builds introText, with the number 12 appended between its two
     * halves. currentState becomes -1 here, so no state's cleanup matches on the first switch.
     */
    public GameScreen(final Display2 owner) {
        this.introText = new StringBuffer()
                .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
                .append(12)
                .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
                .toString();
        this.animFrame = 0;
        this.textOffset = 0;
        this.owner = owner;
        GameScreen.currentState = -1;
        this.input = new ScreenInput(this);
    }

    /**
     * Steps are grouped by tens: 0–9 run stage 0, 10–19 stage 1, 20–29 stage 2 and 30–39 stage 3,
     * and any other step does nothing. Each stage runs whole, so calling two steps of the same ten
     * runs that stage twice.
     */
    public final void loadStep(final int step) throws IOException {
        // step / 10 selects the stage. Stage 0 must run first, because stage 3 and the state entries
        // use gameState. Failures while loading the text tables are swallowed and leave them null,
        // which states 4, 8 and 103 then use.
        switch (step / 10) {
            case 0: {
                GameScreen.gameState = new GameState(this);
                GameScreen.gameState.init();
                (Engine.rpRes = new SoundPlayer("rp", 298, 89)).close();
                GfxUtil.prepare();
                GfxUtil.load();
                GameScreen.plyRes = new SoundPlayer("ply", 7, 7);
                GameScreen.mjRes = new SoundPlayer("mj", 31, 31);
                GameScreen.bakRes = new SoundPlayer("bak", 10, 1);
                GameScreen.doRes = new SoundPlayer("do", 38, 38);
                GameScreen.hdRes = new SoundPlayer("hd", 10, 4);
                GameScreen.tblRes = new SoundPlayer("tbl", 1, 1);
                GameScreen.solRes = new SoundPlayer("sol", 10, 10);
                GameScreen.d2Res = new SoundPlayer("d2", 1, 1);
                GameScreen.ttlRes = new SoundPlayer("ttl", 43, 43);
                GameScreen.btRes = new SoundPlayer("bt", 12, 12);
                GameScreen.textRes = new SoundPlayer("txt", 0, 0);
                try {
                    // Entries 25, 1, 26 and 0 of "txt" fill luckyFanTable, aboutText, helpText and
                    // the display texts.
                    GameScreen.luckyFanTable = new TextTable(GameScreen.textRes.readBytes(25));
                    GameScreen.aboutText = new TextTable(GameScreen.textRes.readBytes(1));
                    GameScreen.helpText = new TextTable(GameScreen.textRes.readBytes(26));
                    Display2.loadTexts(GameScreen.textRes.readBytes(0));
                }
                catch (Exception ex2) {}
                // The text pack is closed after these reads, even when one of them failed.
                GameScreen.textRes.close();
                // Exceptions here are not caught, so a failed fan read ends loadStep before fanRes
                // is closed.
                GameModel.loadFanTable((GameScreen.fanRes = new SoundPlayer("fan", 1, 1)).readBytes(0));
                GameScreen.fanRes.close();
                break;
            }
            case 1: {
                // Names are padded to two digits: index 7 gives p_07 and index 12 gives p_12.
                GameScreen.tileVoiceNames = new ResourceName[34];
                for (int i = 0; i < GameScreen.tileVoiceNames.length; ++i) {
                    GameScreen.tileVoiceNames[i] = new ResourceName(new StringBuffer().append("p_").append((i < 10) ? "0" : "").append(i).toString());
                }
                GameScreen.titleName = new ResourceName("title");
                GameScreen.hurryNames = new ResourceName[3];
                // Builds Hurry_01 to Hurry_03.
                for (int j = 0; j < 3; ++j) {
                    GameScreen.hurryNames[j] = new ResourceName(new StringBuffer().append("Hurry_0").append(j + 1).toString());
                }
                // The two string literals differ, so this test is always true and these names are
                // always created. State 39 indexes doMarkNames and doGreenNames by winType, which
                // message 15 limits to 0–4.
                if (!"Nokia".equals("Samsung")) {
                    GameScreen.liujuName = new ResourceName("liuju");
                    GameScreen.doGreenNames = new ResourceName[5];
                    GameScreen.doMarkNames = new ResourceName[5];
                    for (int k = 0; k < GameScreen.doGreenNames.length; ++k) {
                        GameScreen.doGreenNames[k] = new ResourceName(new StringBuffer().append("do_g_").append(k).toString());
                        GameScreen.doMarkNames[k] = new ResourceName(new StringBuffer().append("do_m_").append(k).toString());
                    }
                    GameScreen.diceName = new ResourceName("dice");
                }
                GameScreen.buttonName = new ResourceName("button");
                GameScreen.chooseNpcName = new ResourceName("choose_npc");
                GameScreen.huName = new ResourceName("hu");
                GameScreen.titleScoreName = new ResourceName("title_score");
                GameScreen.mapName = new ResourceName("map");
                GameScreen.soulRoundName = new ResourceName("soul_round");
                GameScreen.tipName = new ResourceName("tip");
                GameScreen.chooseName = new ResourceName("choose");
                GameScreen.okName = new ResourceName("ok");
                break;
            }
            case 2: {
                Display2.loadSounds();
                break;
            }
            case 3: {
                GameScreen.gameState.loadResources();
                break;
            }
        }
    }

    /**
     * Restarts the music that fits the current state through resumeMusic.
     */
    public static void refresh() {
        resumeMusic();
    }

    /**
     * Does nothing while pendingState is negative, so calling it on every frame only switches
     * after a changeState. Otherwise it runs cleanup for the state left, a switch that runs even
     * when the state is unchanged, setup for a changed state, and finally input.enter.
     */
    public final void updateState() {
        if (GameScreen.pendingState < 0) return;
        // previousState is taken before currentState changes, so both switches below can compare
        // the two.
        GameScreen.previousState = GameScreen.currentState;
        GameScreen.currentState = GameScreen.pendingState;
        GameScreen.pendingState = -1;
        // The state still switches on this path, but without cleanup, setup or input.enter.
        if (!GameScreen.transitionReady) {
            GameScreen.transitionReady = true;
            return;
        }
        // gameState is null until stage 0 of loadStep has run. Only this reset checks for that;
        // the cases below use gameState directly.
        if (GameScreen.gameState != null) {
            GameScreen.gameState.hoverIndex = -1;
        }
        GameScreen.selectedIndex = 0;
        GameScreen.cursorIndex = 0;
        GameState.stateTicks = 0;
        // Cleanup for the state being left. Some cases look at currentState to keep what the next
        // state shares: 91 keeps its panels for 93 and 94, 95 keeps its faces, panel and chipRes
        // for 115, 104 keeps chipRes for 95, and 108 keeps shareLines for 110.
        switch (GameScreen.previousState) {
            case 0:
            case 2: {
                GameState.menuScroll = 0;
                GameScreen.gameState.animTick = 0;
                GameScreen.gameState.menuImage = null;
                // Leaving state 0 or 2 unloads the title pack and drops the menu image.
                GameScreen.ttlRes.unload();
                input.reset();
                break;
            }
            case 4:
            case 8: {
                GameScreen.wrappedLines = null;
                input.reset();
                break;
            }
            case 34: {
                GameScreen.gameState.actionBar = null;
                input.reset();
                break;
            }
            case 39: {
                GameScreen.gameState.declareImage = null;
                GameState.skillActive = false;
                GameScreen.doRes.unload();
                input.reset();
                break;
            }
            case 44: {
                GameScreen.gameState.scoreBar = null;
                input.reset();
                break;
            }
            case 64: {
                GameScreen.gameState.panelImage = null;
                input.reset();
                break;
            }
            case 74: {
                // Entry to 74 and 75 turns input off, and leaving them turns it back on; leaving
                // 110 does the same.
                Display2.setInputEnabled(true);
                input.reset();
                break;
            }
            case 75: {
                Display2.setInputEnabled(true);
                GameScreen.gameState.panelImage = null;
                input.reset();
                break;
            }
            case 80: {
                Engine.rpRes.unload();
                input.reset();
                break;
            }
            case 86: {
                GameScreen.gameState.skillFrame = 0;
                GameState.skillActive = false;
                GameScreen.solRes.unload();
                input.reset();
                break;
            }
            case 91: {
                // releaseSprite keeps mpRes when the next state is 91, 93 or 94, so moving between
                // the map states keeps the map pack.
                releaseSprite();
                if (GameScreen.currentState != 93 && GameScreen.currentState != 94) {
                    GameScreen.gameState.lowerPanel = null;
                    GameScreen.gameState.panelImage = null;
                }
                input.reset();
                break;
            }
            case 92: {
                GameState.releaseStage();
                input.reset();
                break;
            }
            case 93:
            case 94: {
                releaseSprite();
                input.reset();
                break;
            }
            case 95: {
                // On the way to 115, input is not reset either, and entry to 95 coming back from
                // 115 returns before its setup.
                if (GameScreen.currentState != 115) {
                    GameScreen.gameState.npcFaces = null;
                    GameScreen.gameState.panelImage = null;
                    // Entry to 95 reads chipRes, so it must be loaded again before that state is
                    // entered next.
                    GameScreen.chipRes.unload();
                    GameScreen.chipRes = null;
                    input.reset();
                    break;
                }
                break;
            }
            case 102: {
                GameScreen.gameState.releaseRecords();
                input.reset();
                break;
            }
            case 104: {
                // 104 hands chipRes on to 95, whose own cleanup unloads it later.
                if (GameScreen.currentState != 95) {
                    GameScreen.chipRes.unload();
                    GameScreen.chipRes = null;
                }
                input.reset();
                break;
            }
            case 108: {
                // Kept for 110, whose popup close leads back to 108.
                if (GameScreen.currentState != 110) {
                    GameScreen.gameState.shareLines = null;
                }
                input.reset();
                break;
            }
            case 110: {
                Display2.setInputEnabled(true);
                input.reset();
                break;
            }
            default: {
                input.reset();
                break;
            }
        }
        final GameScreen gameScreen2 = this;
        // This switch runs even when the state did not change, so re-entering 2, 120, 121, 122 or
        // 123 repeats its work. The logo loads are guarded by null checks.
        switch (GameScreen.currentState) {
            case 2: {
                inputLocked = false;
                exitLogo = null;
                // The logo is loaded once and kept until state 32 is entered; a failed load leaves
                // it null and tries again on the next entry to 2.
                if (introLogo == null) {
                    try {
                        introLogo = Image.createImage("/logo/hotG.png");
                    }
                    catch (Exception ex3) {}
                    break;
                }
                break;
            }
            case 32: {
                introLogo = null;
                break;
            }
            case 120: {
                // Lays out the answer message at 230 px per line; paint for state 120 draws it
                // with the same layout.
                gameScreen2.introLines = wrapText(((HttpClient)null).getMessage(), 230, 6);
                break;
            }
            // Sends the activation request and restarts the dot animation that paint draws while
            // this state lasts.
            case 121: {
                ((HttpClient)null).reset();
                ((HttpClient)null).addParam("sender", "SENDER_ID");
                ((HttpClient)null).addParam("cpId", "CP_ID");
                ((HttpClient)null).addParam("cpServiceId", "CP_SERVICE_ID");
                ((HttpClient)null).addParam("channelId", "CHANNEL_ID");
                ((HttpClient)null).send();
                gameScreen2.animFrame = 0;
                break;
            }
            case 122: {
                // Lays out the fee notice for state 122; paint uses the line count to choose
                // between centring and scrolling.
                gameScreen2.introLines = wrapText(gameScreen2.introText, 230, 6);
                break;
            }
            // Stops music and loads the closing logo once. Paint quits the application as soon as
            // it reaches state 123.
            case 123: {
                Display2.stopMusic();
                if (exitLogo == null) {
                    try {
                        exitLogo = Image.createImage("/logo/last.png");
                    }
                    catch (Exception ex4) {}
                    break;
                }
                break;
            }
            // Stops music and turns input off before openPortal, which ends the application.
            case 125: {
                Display2.stopMusic();
                Display2.setInputEnabled(false);
                openPortal();
                break;
            }
        }
        // Setup below runs only on an actual change, and input.enter is skipped along with it.
        if (GameScreen.previousState == GameScreen.currentState) return;
        switch (GameScreen.currentState) {
            case 0: {
                // Title music starts through a new ResourceName; a failure to play is ignored.
                GameScreen.gameState.initSplash();
                Display2.stopMusic();
                try {
                    Display2.playMusic(new ResourceName("title_score"));
                    break;
                }
                catch (Exception ex5) {
                    break;
                }
            }
            case 2: {
                // Coming back from 64, 92 or 101 leaves the music running as it is; from any other
                // state the title music starts.
                GameScreen.gameState.resetMenu();
                switch (GameScreen.previousState) {
                    case 64:
                    case 92:
                    case 101: {
                        break;
                    }
                    default: {
                        try {
                            Display2.playMusic(GameScreen.titleScoreName);
                            break;
                        }
                        catch (Exception ex6) {
                            break;
                        }
                    }
                }
                break;
            }
            case 4: {
                GameScreen.gameState.helpScroll = 0;
                if (GameScreen.wrappedLines == null) {
                    String string = "";
                    for (int l = 0; l < GameScreen.helpText.count; ++l) {
                        string = new StringBuffer().append(string).append(GameScreen.helpText.get(l)).toString();
                    }
                    // helpText entries are joined and split at '@', 186 px wide; state 8 splits
                    // aboutText at '|'. The cleanup for 4 and 8 clears wrappedLines, so each entry
                    // rebuilds it.
                    GameScreen.wrappedLines = splitLines(string, '@', 186);
                }
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 8: {
                GameState.createFrame(0, 30, 30, 0, 50);
                GameScreen.gameState.helpScroll = 0;
                if (GameScreen.wrappedLines == null) {
                    String string2 = "";
                    for (int n2 = 0; n2 < GameScreen.aboutText.count; ++n2) {
                        string2 = new StringBuffer().append(string2).append(GameScreen.aboutText.get(n2)).toString();
                    }
                    GameScreen.wrappedLines = splitLines(string2, '|', 186);
                    break;
                }
                break;
            }
            // Counts the discards of the current player, whose seat is kept in the low four bits
            // of each discardOwners entry. With no discards the player gets bonus 1, for which
            // buildFanList adds 32 fan and lists entry 3.
            case 10: {
                GameScreen.gameState.setExpression(GameModel.currentPlayer, (byte)0);
                GameScreen.gameState.startTimer = 0;
                try {
                    Display2.playSound(GameScreen.tipName, false);
                }
                catch (Exception ex7) {}
                int z = 0;
                for (int index = 0; index < GameModel.discardCount; ++index) {
                    if ((GameModel.discardOwners[index] & 0xF) == GameModel.currentPlayer) {
                        ++z;
                    }
                }
                if (z == 0) {
                    GameScreen.gameState.players[GameModel.currentPlayer].bonus = 1;
                    break;
                }
                break;
            }
            case 11: {
                GameScreen.gameState.initSettings();
                break;
            }
            case 33: {
                // A new round has not started yet; chooseIndex -2 means no chow or kong slot is
                // picked.
                GameScreen.gameState.roundStarted = false;
                GameScreen.chooseIndex = -2;
                GameModel.phase = 0;
                break;
            }
            case 34: {
                // actionMask bits 0–2 copy the available actions. Bit 3 offers the skill, bit 4 is
                // set when availableActions has bit 3, and bit 5 is always set. With
                // availableActions 5 and no skill, the mask is 37.
                GameScreen.gameState.actionTimer = 0;
                GameScreen.gameState.claimTarget = -1;
                GameScreen.gameState.actionBar = GfxUtil.createGradient(240, 32, 10016506, 6332152, 60, true);
                GameScreen.gameState.actionMask = 0;
                GameScreen.gameState.actionMask |= (GameScreen.gameState.availableActions & 0x7);
                if (!GameState.config.skillLocked) {
                    if (GameScreen.gameState.claimCount < 1 && GameState.skillPoints > 0L) {
                        GameScreen.gameState.actionMask |= 0x8;
                        GameState.remoteTurn = true;
                    }
                }
                if ((GameScreen.gameState.availableActions & 0x8) == 0x8) {
                    GameScreen.gameState.actionMask |= 0x10;
                    GameState.actionCursor = 4;
                }
                else {
                    // The cursor moves with Display2.nextIndex over five slots until it rests on a
                    // set bit, so the mask needs one of bits 0–4 set for this loop to end.
                    while ((1 << GameState.actionCursor & GameScreen.gameState.actionMask) == 0x0) {
                        GameState.actionCursor = Display2.nextIndex(GameState.actionCursor, 5, true);
                    }
                }
                GameScreen.gameState.actionMask |= 0x20;
                GameScreen.gameState.selectAction(GameState.actionCursor);
                try {
                    Display2.playSound(GameScreen.buttonName, false);
                    break;
                }
                catch (Exception ex8) {
                    break;
                }
            }
            case 36: {
                final String s = "\u5207\u6362\u5403\u6cd5";
                // The frame is 19 px wide per character of the label.
                GameState.createFrame(0, s.length() * 19, 20, 0, 50);
                GameScreen.chooseIndex = 0;
                // Moves backwards over eight slots from 0 until it finds a set bit of chowMask, so
                // the mask needs at least one set bit. The kong case below does the same over 48
                // slots with a long mask.
                do {
                    GameScreen.chooseIndex = Display2.prevIndex(GameScreen.chooseIndex, 8, true);
                } while ((GameScreen.gameState.chowMask & 1 << GameScreen.chooseIndex) == 0x0);
                GameScreen.gameState.selectChow(GameScreen.chooseIndex);
                break;
            }
            case 37: {
                final String s2 = "\u5207\u6362\u5403\u6cd5";
                GameState.createFrame(0, s2.length() * 19, 20, 0, 50);
                GameScreen.chooseIndex = 0;
                do {
                    GameScreen.chooseIndex = Display2.prevIndex(GameScreen.chooseIndex, 48, true);
                } while ((GameScreen.gameState.kongMask & 1L << GameScreen.chooseIndex) == 0L);
                GameState.selectKong(GameScreen.chooseIndex);
                break;
            }
            case 38: {
                // A drawn round settles scores at once, and in two-player mode command 16 goes to
                // the peer.
                GameScreen.gameState.drawnTimer = 0;
                try {
                    Display2.playSound(GameScreen.liujuName, false);
                }
                catch (Exception ex9) {}
                GameScreen.gameState.settleScores();
                if (GameState.gameMode == 2) {
                    sendCommand(16);
                    break;
                }
                break;
            }
            case 39: {
                // remoteWin marks a win by seat 1. When the loser is another seat, the last
                // discard is marked as the winning tile, and a win by seat 1 also sets
                // config.streak to -1.
                GameState.createFrame(0, 30, 30, 0, 50);
                if (GameScreen.gameState.winnerSeat == 1) {
                    GameState.remoteWin = true;
                }
                GameScreen.chooseIndex = 0;
                if (GameScreen.gameState.loserSeat != GameScreen.gameState.winnerSeat) {
                    GameState.discardMarks[GameModel.discardCount - 1] = true;
                    if (GameScreen.gameState.winnerSeat == 1) {
                        GameState.config.streak = -1;
                    }
                }
                GameScreen.gameState.setExpression(GameScreen.gameState.winnerSeat, (byte)0);
                if (GameScreen.gameState.winnerSeat != GameScreen.gameState.loserSeat) {
                    GameScreen.gameState.setExpression(GameScreen.gameState.loserSeat, (byte)4);
                }
                if ("Nokia".equals("Samsung")) {
                    try {
                        Display2.playSound(GameScreen.tipName, false);
                    }
                    catch (Exception ex10) {}
                    break;
                }
                // With a peer, the sound depends on the level of the other seat: when seat 0 wins
                // and remoteLevel is below 3, or seat 1 wins and localLevel is below 3, the do_m
                // sound plays; otherwise the do_g sound plays. Both are indexed by winType.
                if (GameState.gameMode == 2) {
                    switch (GameScreen.gameState.winnerSeat) {
                        case 0: {
                            if (GameScreen.gameState.remoteLevel < 3) {
                                try {
                                    Display2.playSound(GameScreen.doMarkNames[GameScreen.gameState.winType], false);
                                    break;
                                }
                                catch (Exception ex11) {
                                    break;
                                }
                            }
                            try {
                                Display2.playSound(GameScreen.doGreenNames[GameScreen.gameState.winType], false);
                                break;
                            }
                            catch (Exception ex12) {
                                break;
                            }
                        }
                        case 1: {
                            if (GameScreen.gameState.localLevel < 3) {
                                try {
                                    Display2.playSound(GameScreen.doMarkNames[GameScreen.gameState.winType], false);
                                    break;
                                }
                                catch (Exception ex13) {
                                    break;
                                }
                            }
                            try {
                                Display2.playSound(GameScreen.doGreenNames[GameScreen.gameState.winType], false);
                                break;
                            }
                            catch (Exception ex14) {
                                break;
                            }
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Without a peer, seat 1 winning while retryCount is below 3 plays the do_m sound;
                // every other case plays do_g.
                if (GameScreen.gameState.winnerSeat == 1 && GameScreen.retryCount < 3) {
                    try {
                        Display2.playSound(GameScreen.doMarkNames[GameScreen.gameState.winType], false);
                    }
                    catch (Exception ex15) {}
                    break;
                }
                try {
                    Display2.playSound(GameScreen.doGreenNames[GameScreen.gameState.winType], false);
                }
                catch (Exception ex16) {}
                break;
            }
            case 43: {
                // The hu popup's close sets popupClosed through updatePopup; winCount counts wins
                // by player 1 in mode 0 only.
                GameState.prepareHu();
                GameScreen.gameState.huShown = false;
                GameScreen.gameState.huTimer = 20;
                GameScreen.gameState.huDone = false;
                showPopup("\u6309|5|\u952e\u7ee7\u7eed");
                GameScreen.gameState.popupClosed = false;
                if (GameState.gameMode == 0) {
                    if (GameModel.winner == 1) {
                        ++GameScreen.gameState.winCount;
                    }
                }
                GameScreen.gameState.huFrame = 0;
                Display2.stopMusic();
                try {
                    Display2.playSound(GameScreen.huName, false);
                    break;
                }
                catch (Exception ex17) {
                    break;
                }
            }
            case 44: {
                GameState.scoreSkipped = false;
                try {
                    Display2.playMusic(GameScreen.titleScoreName);
                }
                catch (Exception ex18) {}
                GameScreen.gameState.prepareScore();
                // The score count-up runs five ticks per scoring step, so 4 steps give a timer of
                // 20.
                GameScreen.gameState.scoreTimer = GameScreen.gameState.scoreSteps * 5;
                GameScreen.gameState.scoreDone = false;
                GameScreen.gameState.scoreLine = 0;
                GameScreen.gameState.scrolling = false;
                GameScreen.gameState.scoreShown = false;
                GameScreen.gameState.scoreScroll = 0;
                GameScreen.gameState.listScroll = 0;
                GameState.stateTicks = 0;
                buildFanList();
                if (GameState.gameMode == 2) {
                    if (GameModel.winner == 1) {
                        // The stake is parsed from stored text: the local stake when networkState
                        // is 1, the peer's otherwise. Stake "2" with fanTotal 24 gives 48, negated
                        // when GameModel.winner is not 1. buildFanList above must run first because
                        // it sets fanTotal. A stake that is not a number throws; state 76 turns an
                        // empty stake into "1".
                        GameScreen.gameState.roundWinnings = Integer.parseInt((GameScreen.networkState == 1) ? GameScreen.gameState.localStake : GameScreen.gameState.remoteStake) * GameScreen.gameState.fanTotal;
                    }
                    else {
                        GameScreen.gameState.roundWinnings = -Integer.parseInt((GameScreen.networkState == 1) ? GameScreen.gameState.localStake : GameScreen.gameState.remoteStake) * GameScreen.gameState.fanTotal;
                    }
                    GameScreen.gameState.totalWinnings += GameScreen.gameState.roundWinnings;
                }
                GameScreen.gameState.settleScores();
                // Frame slot 0 is drawn in white and slot 1 in a second colour for the score
                // screen; scoreBar is dropped again when 44 is left.
                GameState.createFrame(0, 30, 30, 16777215, 40);
                GameState.createFrame(1, 30, 30, 8758180, 50);
                GameScreen.gameState.scoreBar = GfxUtil.createGradient(240, 40, 5879039, 5869311, 60, true);
                break;
            }
            case 46: {
                GameScreen.gameState.voiceTimer = 0;
                if (GameModel.currentPlayer == 1) {
                    GameScreen.gameState.voiceByPlayer = true;
                }
                if (GameScreen.retryCount < 3 && GameModel.currentPlayer == 1) {
                    try {
                        Display2.playSound(null, false);
                        break;
                    }
                    catch (Exception ex19) {
                        break;
                    }
                }
                // voiceTile keeps a suit in its high nibble and a rank from 1 in the low nibble.
                // Voice index = suit × 9 + rank − 1, so tile 0x23 (suit 2, rank 3) plays p_20.
                try {
                    Display2.playSound(GameScreen.tileVoiceNames[(GameScreen.gameState.voiceTile >> 4) * 9 + (GameScreen.gameState.voiceTile & 0xF) - 1], false);
                }
                catch (Exception ex20) {}
                break;
            }
            case 64: {
                // Entering the lobby drops any earlier peer link and clears peer data and
                // winnings. fromMenu records that the lobby was reached from the main menu, and
                // updatePopup clears it when the popup closes.
                if (GameScreen.previousState == 2) {
                    GameScreen.gameState.fromMenu = true;
                }
                showPopup("\u5efa\u8bae\u4f7f\u7528\u540c\u578b\u53f7\u624b\u673a\u5bf9\u6218\uff0c\u4e0d\u540c\u578b\u53f7\u624b\u673a\u4e92\u8054\u6709\u53ef\u80fd\u5931\u8d25\uff01");
                clearSession();
                Display2.setBacklight(false);
                GameScreen.gameState.lobbyTimer = 120;
                GameScreen.gameState.totalWinnings = 0;
                GameScreen.gameState.remoteName = null;
                GameScreen.gameState.remoteStake = null;
                GameScreen.gameState.busy = false;
                GameScreen.pendingExit = true;
                GameScreen.gameState.resetPlayers(true);
                GameScreen.gameState.animTick = 0;
                GameScreen.gameState.panelImage = GfxUtil.createGradient(240, 43, 5878783, 5869567, 50, true);
                GameState.createFrame(0, 30, 30, 0, 50);
                GameScreen.gameState.confirming = false;
                GameScreen.gameState.lobbyIndex = 0;
                GameScreen.gameState.lobbySearching = false;
                break;
            }
            case 65: {
                showPopup("\u60a8\u7684\u624b\u673a\u6ca1\u6709\u6253\u5f00\u84dd\u7259\u8bbe\u5907");
                break;
            }
            // The host and join screens start with no devices found and input off until they are
            // left; isHost decides networkState on entry to 79.
            case 74: {
                Display2.setInputEnabled(false);
                GameScreen.gameState.connectTimer = 0;
                GameScreen.gameState.deviceIndex = 0;
                GameScreen.gameState.searching = false;
                GameScreen.gameState.deviceCount = 0;
                GameScreen.gameState.isHost = true;
                break;
            }
            case 75: {
                Display2.setInputEnabled(false);
                GameScreen.gameState.connectTimer = 0;
                GameScreen.gameState.deviceIndex = 0;
                GameScreen.gameState.searching = false;
                GameScreen.gameState.deviceCount = 0;
                GameScreen.gameState.panelImage = GfxUtil.createGradient(20, 320, 16777214, 16777214, 80, true);
                GameScreen.gameState.isHost = false;
                break;
            }
            case 76: {
                // Empty profile fields get defaults, so message 10 carries both values and state
                // 44 can parse a stake.
                if (GameScreen.gameState.localName == null || GameScreen.gameState.localName.length() == 0) {
                    GameScreen.gameState.localName = "player";
                }
                if (GameScreen.gameState.localStake == null || GameScreen.gameState.localStake.length() == 0) {
                    GameScreen.gameState.localStake = "1";
                }
                GameState.profileCursor = 0;
                GameScreen.gameState.loadProfile();
                break;
            }
            case 78: {
                GameScreen.gameState.resetPlayers(true);
                break;
            }
            case 79: {
                // The role is fixed before connect, so messages parsed later know whether this
                // side hosts.
                GameScreen.networkState = (GameScreen.gameState.isHost ? 1 : 2);
                GameScreen.network.connect();
                break;
            }
            case 80: {
                GameScreen.gameState.diceTimer = 0;
                // With a peer, the lucky values come from message 12, so setup stops here and
                // input.enter is skipped.
                if (GameState.gameMode == 2) {
                    return;
                }
                // With autoPlay on in mode 1, while the luck bonus is unused, the lucky level is
                // drawn from the higher range starting at 3; otherwise it comes from the range
                // starting at 0. State 103 shows a lucky fan only for levels above 2.
                if (GameScreen.autoPlay && !GameScreen.gameState.luckUsed && GameState.gameMode == 1) {
                    GameScreen.gameState.luckyLevel = Display2.random(3, 5);
                }
                else {
                    GameScreen.gameState.luckyLevel = Display2.random(0, 5);
                }
                // Difficulty 0 draws the fan from the full range only for high lucky levels, and
                // difficulty 2 only for low ones. In the other case the fan is drawn from the
                // range starting at 30, and difficulty 1 always uses the range starting at 16.
                switch (GameState.difficulty) {
                    case 0: {
                        if (GameScreen.gameState.luckyLevel > 2) {
                            GameScreen.gameState.luckyFan = Display2.random(0, 40);
                            break;
                        }
                        GameScreen.gameState.luckyFan = Display2.random(30, 40);
                        break;
                    }
                    case 1: {
                        GameScreen.gameState.luckyFan = Display2.random(16, 40);
                        break;
                    }
                    case 2: {
                        if (GameScreen.gameState.luckyLevel <= 2) {
                            GameScreen.gameState.luckyFan = Display2.random(0, 40);
                            break;
                        }
                        GameScreen.gameState.luckyFan = Display2.random(30, 40);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 81: {
                // Every resource pack is unloaded before the deal, and only the player image is
                // fetched back.
                freeImages();
                GameScreen.gameState.playerImage = GameScreen.plyRes.getImage(4);
                GameScreen.gameState.dealDone = false;
                GameScreen.gameState.dealStep = 0;
                GameState.dealSkipped = false;
                break;
            }
            case 82: {
                GameState.createFrame(0, 30, 30, 0, 40);
                break;
            }
            case 84: {
                GameScreen.gameState.claimCount = 0;
                // State 84 resets the claim count and at once queues state 32, which the next
                // updateState applies.
                changeState(32);
                break;
            }
            case 85: {
                GameScreen.gameState.readyTimer = 0;
                break;
            }
            case 86: {
                GameScreen.gameState.skillUsed = false;
                GameScreen.gameState.skillTimer = 0;
                GameScreen.gameState.skillTarget = -1;
                GameScreen.gameState.skillDone = false;
                GameScreen.gameState.skillStep = 0;
                GameScreen.gameState.initSkill();
                break;
            }
            case 87: {
                final String s3 = "\u9009\u62e9\u8981\u6362\u7684\u724c";
                GameState.createFrame(0, s3.length() * 19, 20, 0, 50);
                break;
            }
            case 88: {
                GameScreen.gameState.peekTimer = 0;
                break;
            }
            case 89: {
                GameScreen.gameState.exchangeDone = false;
                GameScreen.gameState.prepareExchange();
                GameScreen.gameState.exchangeTimer = 0;
                break;
            }
            case 90: {
                GameScreen.gameState.huTimer = 20;
                GameScreen.gameState.huShown = false;
                break;
            }
            case 91: {
                freeImages();
                switch (GameScreen.previousState) {
                    case 93:
                    case 94: {
                        break;
                    }
                    default: {
                        ensureSprite();
                        GameScreen.gameState.mapStage = 9;
                        try {
                            Display2.playMusic(GameScreen.mapName);
                            break;
                        }
                        catch (Exception ex21) {
                            break;
                        }
                    }
                }
                GameScreen.gameState.mapMoving = false;
                GameScreen.gameState.mapStep = 0;
                // The panels are built only when missing, matching the cleanup of 91, which keeps
                // them for 93 and 94.
                if (GameScreen.gameState.panelImage == null) {
                    GameScreen.gameState.panelImage = GfxUtil.createGradient(5, 90, 13565951, 16777215, 100, false);
                }
                if (GameScreen.gameState.lowerPanel == null) {
                    GameScreen.gameState.lowerPanel = GfxUtil.createGradient(5, 230, 15858941, 2468086, 100, false);
                }
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 92: {
                GameScreen.gameState.stageCursor = 0;
                GameScreen.gameState.stageScroll = 0;
                GameScreen.gameState.stagePopup = false;
                GameScreen.gameState.confirming = false;
                GameScreen.gameState.scrolling = false;
                GameScreen.gameState.stageTimer = 0;
                GameScreen.gameState.listScroll = 0;
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 93: {
                ensureSprite();
                // Difficulty follows the map stage, three stages per level, capped at 2: stage 4
                // gives 1, stage 7 gives 2 and stage 9 would give 3, clamped to 2.
                GameState.difficulty = (byte)(GameScreen.gameState.mapStage / 3);
                if (GameState.difficulty > 2) {
                    GameState.difficulty = 2;
                }
                GameScreen.gameState.prepareMapMove();
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 94: {
                freeImages();
                ensureSprite();
                GameScreen.gameState.prepareMapInfo();
                break;
            }
            case 95: {
                // Coming back from 115 keeps the chooser exactly as it was and skips input.enter.
                if (GameScreen.previousState == 115) {
                    return;
                }
                GameScreen.gameState.npcCursor = 0;
                GameScreen.gameState.npcPage = 0;
                // Slots 0–9 hold the ten head images from hdRes, each passed to scaleImage with
                // half its width and height; slot 10 holds chip image 2. getImage runs before the
                // lastImage reads because Java evaluates arguments left to right.
                GameScreen.gameState.npcFaces = new Image[11];
                GameScreen.gameState.npcFaces[10] = GameScreen.chipRes.getImage(2);
                for (int n3 = 0; n3 < 10; ++n3) {
                    GameScreen.gameState.npcFaces[n3] = GameScreen.gameState.scaleImage(GameScreen.hdRes.getImage(n3 + 0), GameScreen.hdRes.lastImage.getWidth() / 2, GameScreen.hdRes.lastImage.getHeight() / 2, GameScreen.hdRes.lastImage.getWidth() / 2);
                }
                GameScreen.gameState.npcChosen = false;
                GameScreen.gameState.panelImage = GfxUtil.createGradient(240, 20, 5878783, 5869567, 80, true);
                GameState.createFrame(0, 30, 30, 16777215, 50);
                try {
                    Display2.playMusic(GameScreen.chooseNpcName);
                }
                catch (Exception ex22) {}
                splitNpcName();
                break;
            }
            case 96:
            case 97:
            case 98:
            case 99:
            case 112:
            case 113: {
                // The six information screens share one setup in GameState.
                GameScreen.gameState.prepareInfoScreen();
                break;
            }
            case 100: {
                GameScreen.gameState.prepareEnding();
                break;
            }
            case 101: {
                GameScreen.gameState.resetMenu();
                // Only a return from 102 restarts the title music here.
                switch (GameScreen.previousState) {
                    case 102: {
                        try {
                            Display2.playMusic(GameScreen.titleScoreName);
                            break;
                        }
                        catch (Exception ex23) {
                            break;
                        }
                    }
                }
                break;
            }
            case 102: {
                GameScreen.gameState.recordsTimer = 0;
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 103: {
                // The popup names the lucky fan only for levels above 2; luckyFan 5 reads table
                // entry 20.
                if (GameScreen.gameState.luckyLevel > 2) {
                    showPopup(new StringBuffer().append("\u5f00\u8fd0\u756a\u578b\uff1a|").append(GameScreen.luckyFanTable.get(GameScreen.gameState.luckyFan << 2)).append("|").toString());
                    break;
                }
                showPopup("\u65e0\u5f00\u8fd0\u756a\u578b");
                break;
            }
            case 104: {
                GameScreen.gameState.prepareChips();
                break;
            }
            case 105: {
                // The two guides load text tables 22 and 23 and share the guide fields.
                GameScreen.gameState.loadGuide(22);
                GameScreen.gameState.guideDone = false;
                GameScreen.gameState.guideStep = 0;
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 106: {
                GameScreen.gameState.loadGuide(23);
                GameScreen.gameState.guideDone = false;
                GameScreen.gameState.guideStep = 0;
                GameState.createFrame(0, 30, 30, 0, 50);
                break;
            }
            case 108: {
                // Setup runs only when coming from the lobby. A return from 110 keeps the share
                // lines that the cleanup of 108 left in place.
                if (GameScreen.previousState == 64) {
                    GameScreen.gameState.shareTimer = 0;
                    GameScreen.gameState.loadProfile();
                    GameScreen.gameState.prepareShare();
                    GameState.createFrame(0, 30, 30, 0, 50);
                    GameState.createFrame(1, 30, 30, 16777214, 50);
                    if (GameScreen.gameState.shareLines == null) {
                        final String s4 = "\u7ed9\u4f60\u63a8\u8350\u8fd9\u6b3e\u53f2\u4e0a\u6700\u5f3a\u7684\u8c61\u68cb\u624b\u673a\u6e38\u620f\uff0c\u5bf9\u5f08\u667a\u80fd\u8d85\u9ad8\uff0c\u5185\u7f6e\u4e0a\u5343\u6b8b\u5c40\uff0c\u8fd8\u53ef\u4ee5\u548c\u6211\u84dd\u7259\u5bf9\u6218\uff0c\u4e0b\u8f7d\u5730\u5740\uff1a";
                        GameScreen.gameState.shareLines = splitLines(new StringBuffer().append(s4).append("XXXXXX").toString(), '|', 224);
                        break;
                    }
                    break;
                }
                break;
            }
            case 111: {
                // Both ready flags start false on the versus screen, until the peer's message 10
                // arrives.
                GameScreen.gameState.peerReady = false;
                GameScreen.gameState.peerInfoReceived = false;
                GameScreen.gameState.busy = false;
                break;
            }
            case 115: {
                showPopup("\u8be5\u4eba\u7269\u9700\u5728\u201c\u6545\u4e8b\u6a21\u5f0f\u201d\u89e3\u9501\uff01");
                break;
            }
        }
        // Runs after the new state's setup, so it sees the fields that setup has just set.
        input.enter();
    }

    /**
     * Builds the win's fan total and the fan list for the score screen from GameModel's results.
     * Example: baseScore 8, the dealer wins with a special hand, has never discarded and nobody
     * has melds, and the dealer has bonus 1. fanTotal is then 8 + 168 + 32 = 208, and the list
     * starts with entry 0.
     */
    private static void buildFanList() {
        // A win counts as special through winFlags bit 1 or a count above 0 for fan 44, 46, 56 or
        // 80.
        GameScreen.gameState.specialWin = ((GameModel.winFlags & 0x2) != 0x0 || GameModel.fanCounts[80] > 0 || GameModel.fanCounts[44] > 0 || GameModel.fanCounts[46] > 0 || GameModel.fanCounts[56] > 0);
        GameScreen.gameState.fanTotal = GameModel.baseScore;
        GameScreen.gameState.fanDisplay = GameModel.baseScore;
        int z = 0;
        int n = 0;
        // z counts the winner's discards, and n counts the dealer's discards among the rest, so n
        // stays 0 when the dealer is the winner.
        for (int i = 0; i < GameModel.discardCount; ++i) {
            final int owner;
            if ((owner = GameModel.discardOwners[i] & 0xF) == GameModel.winner) {
                ++z;
            }
            else if (owner == GameModel.dealer) {
                ++n;
            }
        }
        boolean b2 = true;
        // Checks players 1 and 0 when twoPlayers is set, otherwise players 3 down to 0.
        for (int j = (twoPlayers ? 2 : 4) - 1; j >= 0; --j) {
            if (GameScreen.gameState.players[j].meldCount > 0) {
                b2 = false;
                break;
            }
        }
        // The 168 and 158 bonuses need a winner who never discarded and no melds at all; the 158
        // one also needs config.level 0.
        if (z == 0 && b2) {
            if (GameScreen.gameState.specialWin && GameModel.winner == GameModel.dealer) {
                GameScreen.gameState.bonusFan = 0;
                GameScreen.gameState.fanTotal += 168;
                GameScreen.gameState.fanDisplay += 168;
            }
            if (GameScreen.gameState.specialWin && GameModel.winner != GameModel.dealer && GameState.config.level == 0) {
                GameScreen.gameState.bonusFan = 1;
                GameScreen.gameState.fanTotal += 158;
                GameScreen.gameState.fanDisplay += 158;
            }
        }
        // A single discard by the dealer, who is also the losing seat, adds 108. bonusFan 2 then
        // replaces any bonus set above, while fanTotal keeps both amounts.
        if (n == 1 && GameScreen.gameState.loserSeat == GameModel.dealer) {
            GameScreen.gameState.bonusFan = 2;
            GameScreen.gameState.fanTotal += 108;
            GameScreen.gameState.fanDisplay += 108;
        }
        if (GameScreen.gameState.players[GameModel.winner].bonus > 0) {
            GameScreen.gameState.fanTotal += 32;
            GameScreen.gameState.fanDisplay += 32;
        }
        // Slot 0 holds bonusFan when it is 0 or more, otherwise 3 for a player bonus, otherwise
        // -1; all other slots start at -1. bonusFan is not reset here, so a value of 0 or more
        // left from before still fills slot 0.
        for (int k = 0; k < GameScreen.gameState.fanList.length; ++k) {
            if (k == 0) {
                if (GameScreen.gameState.bonusFan >= 0) {
                    GameScreen.gameState.fanList[k] = GameScreen.gameState.bonusFan;
                    continue;
                }
                if (GameScreen.gameState.players[GameModel.winner].bonus > 0) {
                    GameScreen.gameState.fanList[k] = 3;
                    continue;
                }
            }
            GameScreen.gameState.fanList[k] = -1;
        }
        if (GameScreen.gameState.bonusFan >= 0 || GameScreen.gameState.players[GameModel.winner].bonus > 0) {
            GameScreen.gameState.fanListSize = 1;
        }
        else {
            GameScreen.gameState.fanListSize = 0;
        }
        // Every fan from 1 to 80 with a count above 0 is appended in order, so fanList needs room
        // for up to 81 entries with the bonus slot.
        for (int l = 1; l <= 80; ++l) {
            if (GameModel.fanCounts[l] > 0) {
                GameScreen.gameState.fanList[GameScreen.gameState.fanListSize] = l;
                ++GameScreen.gameState.fanListSize;
            }
        }
    }

    /**
     * Only records the request; cleanup and setup happen at the next updateState. A second call
     * before then replaces the first.
     */
    public static void changeState(final int state) {
        GameScreen.transitionReady = true;
        GameScreen.pendingState = state;
    }

    /**
     * Anchor 20 is top-left, so the text starts 6 px from the left edge at y 301, on the soft-key
     * row.
     */
    public static void drawLeftText(final String text, final int color) {
        Display2.graphics.setColor(color);
        Display2.graphics.drawString(text, 6, 301, 20);
    }

    /**
     * Anchor 24 is top-right, so the text ends 6 px from the right edge of the 240 px screen.
     */
    public static void drawRightText(final String text, final int color) {
        Display2.graphics.setColor(color);
        Display2.graphics.drawString(text, 234, 301, 24);
    }

    /**
     * The activation screens first handle their own drawing and keys. Then a pending peer message
     * is sent or parsed, the current state is drawn, updated and keyed through GameState, input
     * ticks, and in two-player mode the turn is synced. Everything after the activation switch
     * sits in one try, so an exception skips the rest of that frame.
     */
    public final void paint(final Graphics graphics) {
        final Graphics graphics2 = graphics;
        final GameScreen gameScreen = this;
        switch (GameScreen.currentState) {
            case 120: {
                // The billing answer's message; the key leads back to the fee notice.
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 240, 320);
                // Text is centred around y 160 at 18 px per line: 4 lines start at 160 − 36 = 124.
                gameScreen.drawPaged(graphics2, ((HttpClient)null).getMessage(), 120, 160 - gameScreen.introLines[0] / 2 * 18, 17);
                drawLeftText("确定", 16777215);
                if (Display2.keyCode == -6 || Display2.keyCode == -5) {
                    changeState(122);
                }
                break;
            }
            case 121: {
                final Graphics graphics3 = graphics2;
                final GameScreen gameScreen2 = gameScreen;
                graphics3.setColor(0);
                graphics3.fillRect(0, 0, 240, 320);
                graphics3.setColor(16777215);
                final int fontHeight = Display2.fontHeight;
                final int n2 = 160 - fontHeight;
                graphics3.drawString("激活中", 120, n2, 17);
                final GameScreen gameScreen3 = gameScreen2;
                // animFrame runs from 0 to 29, and the number of dots is animFrame / 5, so zero to
                // five dots appear 8 px apart from x 103 and then start over.
                ++gameScreen3.animFrame;
                gameScreen2.animFrame %= 30;
                for (int i = 0; i < gameScreen2.animFrame / 5; ++i) {
                    graphics3.fillRect(103 + (i << 3), n2 + fontHeight + 5, 2, 2);
                }
                break;
            }
            case 122: {
                final Graphics graphics4 = graphics2;
                final GameScreen gameScreen4 = gameScreen;
                final byte b = gameScreen4.introLines[0];
                // The notice scrolls when its lines plus one do not fit in 320 px at 18 px per
                // line. 17 lines give 18 × 18 = 324 and scroll, while 16 lines are centred.
                final boolean b2 = (b + 1) * 18 > 320;
                graphics4.setColor(0);
                graphics4.fillRect(0, 0, 240, 320);
                graphics4.setColor(16777215);
                if (!b2) {
                    gameScreen4.drawPaged(graphics4, gameScreen4.introText, 120, 160 - b / 2 * 18, 17);
                }
                else {
                    // The text is clipped to a 270 px band from y 18. The top arrow shows while
                    // the text is scrolled down, and the bottom arrow while more lines remain
                    // below.
                    graphics4.setClip(0, 18, 240, 270);
                    gameScreen4.drawPaged(graphics4, gameScreen4.introText, 120, 18 + gameScreen4.textOffset, 17);
                    graphics4.setClip(0, 0, 240, 320);
                    if (gameScreen4.textOffset < 0) {
                        graphics4.fillTriangle(120, 2, 114, 6, 126, 6);
                    }
                    if (gameScreen4.textOffset > 270 - b * 18) {
                        graphics4.fillTriangle(120, 318, 114, 314, 126, 314);
                    }
                }
                drawLeftText("激活", 16777215);
                drawRightText("退出", 16777215);
                // Key -7 quits, and key -6 turns input off and starts activation; the other keys
                // listed scroll by one 18 px line.
                switch (Display2.keyCode) {
                    case -7: {
                        Display2.quit();
                        break;
                    }
                    case -6: {
                        Display2.setInputEnabled(false);
                        changeState(121);
                        break;
                    }
                    case -2:
                    case 56: {
                        final GameScreen gameScreen5 = gameScreen4;
                        gameScreen5.textOffset -= 18;
                        // The offset stops where the last line reaches the band's bottom: 20 lines
                        // give 270 − 360 = -90.
                        if (gameScreen4.textOffset < 270 - b * 18) {
                            gameScreen4.textOffset = 270 - b * 18;
                            break;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        final GameScreen gameScreen6 = gameScreen4;
                        gameScreen6.textOffset += 18;
                        if (gameScreen4.textOffset > 0) {
                            gameScreen4.textOffset = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 123: {
                Display2.quit();
                break;
            }
            case 124: {
                // Exit confirmation: key -7 returns to the main menu, and -6, -5 or 53 go to 123,
                // which quits.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("确认退出？", 120, 151, 17);
                drawLeftText("是", 16777215);
                drawRightText("否", 16777215);
                switch (Display2.keyCode) {
                    case -7: {
                        changeState(2);
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        changeState(123);
                        break;
                    }
                }
                break;
            }
        }
        try {
            handleMessages: {
                try {
                    // Large messages are sent in five parts, one per frame.
                    if (GameScreen.messageReady && GameScreen.partsReady) {
                        // The first part goes out on the frame after sendCommand. Each later part
                        // waits until a command 21 from the peer sets messageReady again.
                        GameScreen.network.sendText(GameScreen.messageParts[GameScreen.partIndex]);
                        GameScreen.messageReady = false;
                        ++GameScreen.partIndex;
                        if (GameScreen.partIndex >= 5) {
                            GameScreen.partIndex = 0;
                            GameScreen.partsReady = false;
                        }
                    }
                    // pendingSync makes paint reparse messageText every frame until a deferred
                    // message 14 can be applied in state 32.
                    if (GameScreen.messageComplete || GameState.pendingSync) {
                        GameScreen.messageComplete = false;
                        String text = GameScreen.messageText;
                        // Each field ends with a comma, so the comma count is the field count:
                        // "16,0," gives the fields 16 and 0, and text after the last comma is
                        // dropped.
                        int length = 0;
                        for (int i = 0; i < text.length(); ++i) {
                            if (text.charAt(i) == ',') {
                                ++length;
                            }
                        }
                        final String[] parts = new String[length];
                        for (int i = 0; i < length; ++i) {
                            parts[i] = text.substring(0, text.indexOf(","));
                            text = text.substring(text.indexOf(',') + 1);
                        }
                        // Read position into parts, used by message 15 as its fields are taken in
                        // order.
                        int index = 1;
                        final int command = Integer.parseInt(parts[0]);
                        lastReply = command;
                        // Left true for most messages; message 15 can clear it, and messages that
                        // leave through break handleMessages keep whatever busy value they set.
                        boolean keepBusy = true;
                        switch (command) {
                            // Peer profile: name, stake text and level; the versus screen waits
                            // for peerInfoReceived.
                            case 10: {
                                GameScreen.gameState.remoteName = parts[1];
                                GameScreen.gameState.remoteStake = parts[2];
                                GameScreen.gameState.remoteLevel = Integer.parseInt(parts[3]);
                                GameScreen.gameState.peerInfoReceived = true;
                                break;
                            }
                            // The round starts from the peer's deal. Seats are mirrored, so the
                            // peer's dealer 0 becomes local dealer 1, and luckyLevel is stored as
                            // 5 minus the peer's value. The state fields start at index 4.
                            case 12: {
                                GameScreen.gameState.resetRound();
                                GameScreen.gameState.luckyFan = Integer.parseInt(parts[1]);
                                GameScreen.gameState.luckyLevel = 5 - Integer.parseInt(parts[2]);
                                GameModel.currentPlayer = GameModel.dealer = (parseIndex(parts[3], 1) + 1) % 2;
                                restoreState(parts, 4);
                                GameScreen.gameState.startRound();
                                // The wall is shuffled from config.seed after the state is
                                // restored, and drawPos then moves on by one.
                                GameModel.shuffle(GameState.config.seed);
                                GameModel.drawPos++;
                                changeState(81);
                                GameScreen.gameState.busy = true;
                                if (GameModel.dealer == 0) {
                                    GameModel.cursor = -1;
                                }
                                else {
                                    GameScreen.gameState.waitingTurn = false;
                                }
                                GameScreen.gameState.roundStarted = true;
                                break handleMessages;
                            }
                            case 14: {
                                // Applied only during play; in any other state it is deferred
                                // through pendingSync and parsed again on later frames.
                                if (GameScreen.currentState == 32) {
                                    GameScreen.gameState.readyDeclared = (Integer.parseInt(parts[1]) > 0);
                                    restoreState(parts, 2);
                                    GameState.pendingSync = false;
                                    GameScreen.gameState.waitingTurn = false;
                                    break;
                                }
                                GameState.pendingSync = true;
                                GameScreen.gameState.busy = true;
                                break handleMessages;
                            }
                            case 15: {
                                // Fields in order: winType, winValue, winExtra, loserSeat,
                                // winnerSeat, winner, winTile, five winInfo values, winFlags,
                                // baseScore and 81 fan counts. That leaves index at 96, where the
                                // state fields start. Seats are mirrored as in restoreState.
                                GameScreen.gameState.winType = parseIndex(parts[index++], GameScreen.doMarkNames.length - 1);
                                GameScreen.gameState.winValue = Integer.parseInt(parts[index++]);
                                GameScreen.gameState.winExtra = Integer.parseInt(parts[index++]);
                                GameScreen.gameState.loserSeat = (parseIndex(parts[index++], 1) + 1) % 2;
                                GameScreen.gameState.winnerSeat = (parseIndex(parts[index++], 1) + 1) % 2;
                                GameModel.winner = (parseIndex(parts[index++], 1) + 1) % 2;
                                GameModel.winTile = Integer.parseInt(parts[index++]);
                                for (int i = 0; i < 5; ++i) {
                                    GameModel.winInfo[i] = Integer.parseInt(parts[index++]);
                                }
                                GameModel.winFlags = Integer.parseInt(parts[index++]);
                                GameModel.baseScore = Integer.parseInt(parts[index++]);
                                for (int j = 0; j <= 80; ++j) {
                                    GameModel.fanCounts[j] = Byte.parseByte(parts[index++]);
                                }
                                restoreState(parts, index);
                                GameState.remoteTurn = false;
                                changeState(39);
                                // For win types other than 3 and 4 this side answers with command
                                // 16 and clears busy; for 3 and 4 only the host answers, with
                                // command 19.
                                if (GameScreen.gameState.winType != 3 && GameScreen.gameState.winType != 4) {
                                    sendCommand(16);
                                    GameModel.cursor = -1;
                                    keepBusy = false;
                                    break;
                                }
                                if (GameScreen.networkState == 1) {
                                    sendCommand(19);
                                    GameModel.cursor = -1;
                                    keepBusy = false;
                                }
                                break;
                            }
                            case 16: {
                                GameScreen.gameState.waitingTurn = false;
                                break;
                            }
                            // The peer ended the session, so the link is dropped, and in
                            // two-player mode the disconnected screen follows.
                            case 20: {
                                clearSession();
                                if (GameState.gameMode == 2) {
                                    changeState(109);
                                }
                                break;
                            }
                            // Acknowledgement of a part this side sent, which lets the next part
                            // go out.
                            case 21: {
                                GameScreen.messageReady = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (keepBusy) {
                            GameScreen.gameState.busy = true;
                        }
                        else {
                            GameScreen.gameState.busy = false;
                        }
                    }
                }
                catch (Exception ex) {}
            }
            // Each state calls GameState's update, draw and key methods in the order it needs; the
            // order differs between states.
            switch (GameScreen.currentState) {
                case 0: {
                    GameScreen.gameState.drawSplash(Display2.graphics);
                    GameScreen.gameState.updateSplash();
                    GameScreen.gameState.handleSplashKeys();
                    break;
                }
                case 2: {
                    GameScreen.gameState.updateMenu();
                    GameScreen.gameState.drawMenu(Display2.graphics);
                    GameScreen.gameState.handleMenuKeys();
                    break;
                }
                case 4: {
                    GameScreen.gameState.updateHelp();
                    GameScreen.gameState.drawHelp(Display2.graphics);
                    break;
                }
                case 8: {
                    GameScreen.gameState.updateAbout();
                    GameScreen.gameState.handleAboutKeys();
                    break;
                }
                case 10: {
                    GameScreen.gameState.drawReadyChoice(Display2.graphics);
                    GameScreen.gameState.handleReadyChoiceKeys();
                    break;
                }
                case 11: {
                    GameScreen.gameState.drawSettings(Display2.graphics);
                    GameScreen.gameState.handleSettingsKeys();
                    break;
                }
                case 32: {
                    GameScreen.gameState.updatePlay();
                    GameScreen.gameState.drawPlay(Display2.graphics);
                    GameScreen.gameState.handlePlayKeys();
                    break;
                }
                case 33: {
                    GameScreen.gameState.drawTurn(Display2.graphics);
                    GameScreen.gameState.handleTurnKeys();
                    break;
                }
                case 34: {
                    GameScreen.gameState.updateActions();
                    GameScreen.gameState.drawActions(Display2.graphics);
                    GameScreen.gameState.handleActionKeys();
                    break;
                }
                case 35: {
                    GameScreen.gameState.updateClaim();
                    GameScreen.gameState.handleClaimKeys();
                    break;
                }
                case 36: {
                    GameScreen.gameState.updateChow();
                    GameScreen.gameState.drawChow(Display2.graphics);
                    GameScreen.gameState.handleChowKeys();
                    break;
                }
                case 37: {
                    GameScreen.gameState.updateKong();
                    GameScreen.gameState.drawKong(Display2.graphics);
                    GameScreen.gameState.handleKongKeys();
                    break;
                }
                case 38: {
                    GameScreen.gameState.drawDrawnGame(Display2.graphics);
                    GameScreen.gameState.handleDrawnGameKeys();
                    break;
                }
                case 39: {
                    GameScreen.gameState.drawDeclare(Display2.graphics);
                    GameScreen.gameState.handleDeclareKeys();
                    break;
                }
                case 43: {
                    GameScreen.gameState.updateHu();
                    GameScreen.gameState.drawHu(Display2.graphics);
                    GameScreen.gameState.handleHuKeys();
                    break;
                }
                case 44: {
                    GameScreen.gameState.updateScore();
                    GameScreen.gameState.drawScore(Display2.graphics);
                    GameScreen.gameState.handleScoreKeys();
                    break;
                }
                case 46: {
                    GameScreen.gameState.drawVoice(Display2.graphics);
                    GameScreen.gameState.handleVoiceKeys();
                    break;
                }
                case 64: {
                    GameScreen.gameState.updateLobby();
                    GameScreen.gameState.drawLobby(Display2.graphics);
                    GameScreen.gameState.handleLobbyKeys();
                    break;
                }
                case 65: {
                    GameScreen.gameState.updateNoBluetooth();
                    break;
                }
                case 74: {
                    GameScreen.gameState.updateHost();
                    GameScreen.gameState.drawHost(Display2.graphics);
                    GameScreen.gameState.handleConnectKeys();
                    break;
                }
                case 75: {
                    GameScreen.gameState.updateJoin();
                    GameScreen.gameState.drawJoin(Display2.graphics);
                    GameScreen.gameState.handleConnectKeys();
                    break;
                }
                case 76: {
                    GameScreen.gameState.updateProfile();
                    GameScreen.gameState.drawProfile(Display2.graphics);
                    GameScreen.gameState.handleProfileKeys();
                    break;
                }
                case 79: {
                    // The link is driven and drawn only while a role is set; once the session
                    // reports state 1, both roles go on to the versus screen.
                    if (GameScreen.networkState != 0) {
                        GameScreen.network.advanceState();
                        GameScreen.network.paint(graphics);
                        // If network is null after these calls, the frame ends here, before
                        // input.tick and the turn sync.
                        if (GameScreen.network == null) {
                            return;
                        }
                        if (GameScreen.network.getState() == 1) {
                            switch (GameScreen.networkState) {
                                case 1: {
                                    changeState(111);
                                    break;
                                }
                                case 2: {
                                    changeState(111);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 80: {
                    GameScreen.gameState.drawDice(Display2.graphics);
                    GameScreen.gameState.handleDiceKeys();
                    break;
                }
                case 81: {
                    GameScreen.gameState.drawDeal(Display2.graphics);
                    GameScreen.gameState.handleDealKeys();
                    break;
                }
                case 82: {
                    GameState.prepareRoundStart();
                    GameScreen.gameState.drawRoundStart(Display2.graphics);
                    GameScreen.gameState.handleRoundStartKeys();
                    break;
                }
                case 85: {
                    GameScreen.gameState.drawReady(Display2.graphics);
                    GameScreen.gameState.handleReadyKeys();
                    break;
                }
                case 86: {
                    GameScreen.gameState.drawSkill(Display2.graphics);
                    GameScreen.gameState.handleSkillKeys();
                    break;
                }
                case 87: {
                    GameState.prepareSwap();
                    GameScreen.gameState.drawSwap(Display2.graphics);
                    GameScreen.gameState.handleSwapKeys();
                    break;
                }
                case 88: {
                    GameScreen.gameState.drawPeek(Display2.graphics);
                    GameScreen.gameState.handlePeekKeys();
                    break;
                }
                case 89: {
                    GameScreen.gameState.drawExchange(Display2.graphics);
                    GameScreen.gameState.handleExchangeKeys();
                    break;
                }
                case 90: {
                    GameScreen.gameState.drawResult(Display2.graphics);
                    GameScreen.gameState.handleResultKeys();
                    break;
                }
                case 91: {
                    GameScreen.gameState.updateMap();
                    GameScreen.gameState.drawMap(Display2.graphics);
                    GameScreen.gameState.handleMapKeys();
                    break;
                }
                case 92: {
                    GameScreen.gameState.updateStage();
                    GameScreen.gameState.drawStage(Display2.graphics);
                    GameScreen.gameState.handleStageKeys();
                    break;
                }
                case 93: {
                    GameScreen.gameState.updateMapMove();
                    GameScreen.gameState.drawMapMove(Display2.graphics);
                    break;
                }
                case 94: {
                    GameScreen.gameState.updateMapInfo();
                    GameScreen.gameState.drawMapInfo(Display2.graphics);
                    GameScreen.gameState.handleMapInfoKeys();
                    break;
                }
                case 95: {
                    GameScreen.gameState.updateChooseNpc();
                    GameScreen.gameState.drawChooseNpc(Display2.graphics);
                    GameScreen.gameState.handleChooseNpcKeys();
                    break;
                }
                case 96: {
                    GameScreen.gameState.drawStageIntro(Display2.graphics);
                    GameScreen.gameState.handleStageIntroKeys();
                    break;
                }
                case 97: {
                    GameScreen.gameState.updateStageScore();
                    GameScreen.gameState.drawStageScore(Display2.graphics);
                    GameScreen.gameState.handleStageScoreKeys();
                    break;
                }
                case 98: {
                    GameScreen.gameState.drawStageWon(Display2.graphics);
                    GameScreen.gameState.handleStageWonKeys();
                    break;
                }
                case 99: {
                    GameScreen.gameState.updateStageLost();
                    GameScreen.gameState.drawStageLost(Display2.graphics);
                    GameScreen.gameState.handleStageLostKeys();
                    break;
                }
                case 100: {
                    GameState.updateEnding();
                    GameState.drawEnding(Display2.graphics);
                    break;
                }
                case 101: {
                    GameScreen.gameState.updateSubMenu();
                    GameScreen.gameState.renderSubMenu();
                    GameScreen.gameState.handleMenuKeys();
                    break;
                }
                case 102: {
                    GameScreen.gameState.updateRecords();
                    GameScreen.gameState.drawRecords(Display2.graphics);
                    GameScreen.gameState.handleRecordsKeys();
                    break;
                }
                case 103: {
                    GameState.updateLuckyInfo();
                    GameScreen.gameState.drawLuckyInfo(Display2.graphics);
                    break;
                }
                case 104: {
                    GameScreen.gameState.updateChips();
                    GameScreen.gameState.drawChips(Display2.graphics);
                    GameScreen.gameState.handleChipsKeys();
                    break;
                }
                case 105: {
                    GameScreen.gameState.updateGuide();
                    GameScreen.gameState.drawGuide(Display2.graphics);
                    break;
                }
                case 106: {
                    GameScreen.gameState.updateGuide2();
                    GameScreen.gameState.drawGuide(Display2.graphics);
                    break;
                }
                case 107: {
                    Display2.clearScreen(0);
                    GameState.drawText("Soul Error", 120, 160, 17, 16777215);
                    break;
                }
                case 108: {
                    GameScreen.gameState.updateShare();
                    GameScreen.gameState.renderShare();
                    GameScreen.gameState.handleShareKeys();
                    break;
                }
                case 109: {
                    GameState.drawDisconnected();
                    break;
                }
                case 110: {
                    GameScreen.gameState.drawSendShare(Display2.graphics);
                    GameState.handleSendShareKeys();
                    break;
                }
                case 111: {
                    GameScreen.gameState.updateVersus();
                    GameScreen.gameState.drawVersus(Display2.graphics);
                    GameScreen.gameState.handleVersusKeys();
                    break;
                }
                case 112: {
                    GameScreen.gameState.updateOpening();
                    GameScreen.gameState.drawOpening(Display2.graphics);
                    break;
                }
                case 113: {
                    GameScreen.gameState.drawUnlock(Display2.graphics);
                    GameScreen.gameState.handleUnlockKeys();
                    break;
                }
                case 114: {
                    GameState.updateCleared();
                    GameScreen.gameState.drawCleared(Display2.graphics);
                    break;
                }
                case 115: {
                    GameState.updateNpcLocked();
                    GameScreen.gameState.drawNpcLocked(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
            input.tick();
            // In two-player play, turn sync runs in state 32 while waiting for a turn, while
            // animating, or when the current player is not 1. The non-short-circuit | evaluates
            // both flags.
            if (GameState.gameMode == 2) {
                boolean sync = false;
                switch (GameScreen.currentState) {
                    case 32: {
                        if (!(GameScreen.gameState.waitingTurn | GameScreen.gameState.animating) && GameModel.currentPlayer == 1) {
                            break;
                        }
                        sync = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (sync) {
                    GameScreen.gameState.syncTurn();
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Unloads every resource pack except chipRes and mpRes, then asks the runtime for a garbage
     * collection.
     */
    private static void freeImages() {
        Engine.rpRes.unload();
        GameScreen.plyRes.unload();
        GameScreen.mjRes.unload();
        GameScreen.bakRes.unload();
        GameScreen.doRes.unload();
        GameScreen.hdRes.unload();
        GameScreen.tblRes.unload();
        GameScreen.solRes.unload();
        GameScreen.d2Res.unload();
        GameScreen.ttlRes.unload();
        GameScreen.btRes.unload();
        System.gc();
    }

    // Breaks the text at the separator, at newlines and where a line gets wider than the limit.
    static String[] splitLines(final String text, final char separator, final int maxWidth) {
        // The limit maxWidth is in pixels. The separator and newlines end a line and are dropped.
        int i = 0;
        int startIndex = 0;
        int width = 0;
        final int length = text.length();
        if (GameScreen.lineBuffer == null) {
            GameScreen.lineBuffer = new Vector();
        }
        GameScreen.lineBuffer.removeAllElements();
        while (true) {
            // At the end of the text the remaining part becomes the last line, even when empty.
            // "ab@cd" split at '@' gives ab and cd, "ab@" gives ab and an empty line, and "" gives
            // one empty line.
            if (i >= length) {
                GameScreen.lineBuffer.addElement(text.substring(startIndex, i));
                final int size = GameScreen.lineBuffer.size();
                final String[] array = new String[size];
                for (int j = 0; j < size; ++j) {
                    array[j] = (String)GameScreen.lineBuffer.elementAt(j);
                }
                GameScreen.lineBuffer.removeAllElements();
                GameScreen.lineBuffer = null;
                System.gc();
                return array;
            }
            final char ch = text.charAt(i);
            width += Display2.font.charWidth(ch);
            if (ch != separator && ch != '\n') {
                if (width > maxWidth) {
                    // The overflowing character starts the next line and its width carries over. If
                    // the first character alone is wider than maxWidth, an empty line comes first.
                    GameScreen.lineBuffer.addElement(text.substring(startIndex, i));
                    width = Display2.font.charWidth(ch);
                    startIndex = i++;
                    continue;
                }
                ++i;
                continue;
            }
            GameScreen.lineBuffer.addElement(text.substring(startIndex, i));
            width = 0;
            ++i;
            startIndex = i;
        }
    }

    /**
     * Popups split at '@' with 220 px lines, which drawPopup lays out.
     */
    public static void showPopup(final String s) {
        GameScreen.popupLines = splitLines(s, '@', 220);
    }

    public static void drawPopup() {
        // Prompt popups in states 2, 97, 99 and 102 are drawn 40 px higher, and the round start
        // popup in 82 15 px lower.
        int n = 0;
        switch (GameScreen.currentState) {
            case 2: {
                if (GameScreen.gameState.quitPrompt) {
                    n = -40;
                    break;
                }
                break;
            }
            case 82: {
                n = 15;
                break;
            }
            case 97:
            case 99: {
                if (GameScreen.gameState.quitPrompt) {
                    n = -40;
                    break;
                }
                break;
            }
            case 102: {
                if (GameScreen.gameState.recordsPrompt) {
                    n = -40;
                    break;
                }
                break;
            }
        }
        // popupLines must have been set by showPopup; updatePopup sets it to null when the popup
        // closes.
        if (GameScreen.popupLines.length == 1) {
            final int stringWidth = Display2.font.stringWidth(GameScreen.popupLines[0]);
            GameState.drawMarkedText(GameScreen.popupLines[0], (240 - stringWidth) / 2, GameScreen.popupRow - 9 + n, "|", 16777215, 7598164, 20);
        }
        else {
            // Lines are 19 px apart and centred on the row animatePopup stored, 160. Three lines start
            // at 160 − 28 = 132; n moves prompts up by 40.
            final int top = GameScreen.popupRow - 19 * GameScreen.popupLines.length / 2;
            for (int i = 0; i < GameScreen.popupLines.length; ++i) {
                GameState.drawMarkedText(GameScreen.popupLines[i], 10, top + 19 * i + n, "|", 16777215, 7598164, 20);
            }
        }
    }

    /**
     * popupPhase 0 grows the popup box, 2 holds it open, and 1 shrinks it. When shrinking
     * finishes, the current state's follow-up runs and every popup field is reset. height is the
     * target. Returns true only while the popup is open.
     */
    public final boolean updatePopup(final int n, final int height, final boolean b) {
        switch (GameScreen.popupPhase) {
            case 0: {
                // Each phase animates around row 160 with the caller's target height.
                if (animatePopup(160, height, (byte)0)) {
                    GameScreen.popupPhase = 2;
                    break;
                }
                break;
            }
            case 1: {
                if (animatePopup(160, height, (byte)1)) {
                    // Once the box has shrunk fully, the current state's follow-up runs;
                    // menuSelection 0 picks the first option and -1 acts as a cancel.
                    switch (GameScreen.currentState) {
                        case 2: {
                            if (GameScreen.gameState.quitPrompt) {
                                switch (GameScreen.menuSelection) {
                                    case 0: {
                                        changeState(123);
                                        break;
                                    }
                                }
                                GameScreen.gameState.quitPrompt = false;
                            }
                            GameScreen.gameState.searching = false;
                            break;
                        }
                        case 43: {
                            GameScreen.gameState.popupClosed = true;
                            break;
                        }
                        case 64: {
                            if (GameScreen.gameState.fromMenu) {
                                GameScreen.gameState.fromMenu = false;
                            }
                            break;
                        }
                        case 65: {
                            changeState(64);
                            break;
                        }
                        case 74:
                        case 75: {
                            if (GameScreen.menuSelection == 1) {
                                changeState(111);
                                break;
                            }
                            changeState(64);
                            break;
                        }
                        case 82: {
                            changeState(33);
                            break;
                        }
                        case 92: {
                            GameScreen.gameState.stagePopup = false;
                            break;
                        }
                        case 94: {
                            changeState(91);
                            break;
                        }
                        case 97:
                        case 99: {
                            if (GameScreen.gameState.quitPrompt) {
                                switch (GameScreen.menuSelection) {
                                    case 0: {
                                        changeState(2);
                                        break;
                                    }
                                }
                                GameScreen.gameState.quitPrompt = false;
                            }
                            break;
                        }
                        case 102: {
                            switch (GameScreen.menuSelection) {
                                case 0: {
                                    GameScreen.gameState.confirmRecordsPrompt();
                                    break;
                                }
                            }
                            GameScreen.gameState.recordsPrompt = false;
                            break;
                        }
                        case 103: {
                            changeState(32);
                            break;
                        }
                        case 110: {
                            changeState(108);
                            break;
                        }
                        case 115: {
                            changeState(95);
                            break;
                        }
                    }
                    // Every popup field goes back to its start value, so the next popup opens from
                    // phase 0 with no lines.
                    GameScreen.popupPhase = 0;
                    GameScreen.popupHalfHeight = 0;
                    GameScreen.popupFrames = 0;
                    GameScreen.menuSelection = 0;
                    GameScreen.popupFrameReady = false;
                    GameScreen.popupLines = null;
                    break;
                }
                break;
            }
            case 2: {
                animatePopup(160, height, (byte)2);
                // Closing the popup automatically after a while is switched off.
                int autoClose = 0;
                ++GameScreen.popupFrames;
                if (autoClose != 0 && GameScreen.popupFrames > 20) {
                    GameScreen.popupFrames = 0;
                    GameScreen.popupPhase = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the close only once the popup has been open for more than one frame, and returns
     * whether it did.
     */
    public static boolean closePopup() {
        if (GameScreen.popupPhase == 2 && GameScreen.popupFrames > 1) {
            GameScreen.popupPhase = 1;
            return true;
        }
        return false;
    }

    /**
     * Passes the key through only while the popup is open and past its first frame; otherwise it
     * returns -9999, which matches no key case.
     */
    public static int popupKey(final int n) {
        if (GameScreen.popupPhase == 2 && GameScreen.popupFrames > 1) {
            return n;
        }
        return -9999;
    }

    /**
     * Draws two options at y 165 and 185, only while the popup is open, with the arrow beside the
     * selected one. The arrow's y offset centres its 9 px height on a line of font height.
     */
    public final void drawTwoLines(final String s, final String s2) {
        if (GameScreen.popupPhase != 2) {
            return;
        }
        GameState.drawText(s, 90, 165, 20, 16777215);
        GameState.drawText(s2, 90, 185, 20, 16777215);
        switch (GameScreen.menuSelection) {
            case 0: {
                drawArrow(70, 165 + (Display2.fontHeight - 9) / 2, (byte)4, 16777215);
                break;
            }
            case 1: {
                drawArrow(70, 185 + (Display2.fontHeight - 9) / 2, (byte)4, 16777215);
                break;
            }
        }
    }

    /**
     * Key -7 cancels only when b is true, leaving menuSelection -1 if the close starts. The
     * confirm keys close and keep the choice, and the up and down keys toggle the choice between 0
     * and 1.
     */
    public static void handleSelect(final int n, final boolean b) {
        switch (popupKey(Display2.keyCode)) {
            case -7: {
                if (!b) {
                    return;
                }
                if (closePopup()) {
                    GameScreen.menuSelection = -1;
                    break;
                }
                break;
            }
            case -6:
            case -5:
            case 53:
            case 103: {
                closePopup();
                return;
            }
            case -2:
            case 56:
            case 98: {
                GameScreen.menuSelection = Display2.nextIndex(GameScreen.menuSelection, 2, true);
                return;
            }
            case -1:
            case 50:
            case 116: {
                GameScreen.menuSelection = Display2.prevIndex(GameScreen.menuSelection, 2, true);
                return;
            }
        }
    }

    /**
     * Draws a 9 px vertical bar with a right-pointing triangle beside it, starting at y.
     */
    private static void drawArrow(final int x, final int y, final byte direction, final int color) {
        Display2.graphics.setColor(color);
        Display2.graphics.drawLine(70, y, 70, y + 9);
        Display2.graphics.fillTriangle(71, y, 76, y + 4, 71, y + 9);
    }

    /**
     * The frame is drawn at the current size before the size moves, so what is drawn lags one step
     * behind the returned result. The popup frame is built only on the first call for each popup.
     */
    private static boolean animatePopup(final int row, final int height, final byte direction) {
        boolean done = false;
        // The step is a fifth of height, so opening takes about five calls. With height = 60 it steps
        // by 12 and stops at 58 on the fifth call.
        GameScreen.popupStep = height / 5;
        if (!GameScreen.popupFrameReady) {
            GameScreen.popupFrameReady = true;
            GameState.createFrame(2, 30, 30, 0, 80);
        }
        if (GameState.frames[2] != null) {
            // + binds tighter than <<, so the box is (popupHalfHeight + 2) × 2 high and its top is
            // row − 2 − popupHalfHeight. popupHalfHeight 20 draws from 138 to 182, centred on row 160.
            GameState.drawFrame(2, 0, row - 2 - GameScreen.popupHalfHeight, 240, GameScreen.popupHalfHeight + 2 << 1, 10, 16777215);
        }
        if (GameScreen.popupRow != row) {
            GameScreen.popupRow = row;
        }
        if (direction == 0) {
            GameScreen.popupHalfHeight += GameScreen.popupStep;
        }
        else if (direction == 1) {
            GameScreen.popupHalfHeight -= GameScreen.popupStep;
        }
        if (GameScreen.popupHalfHeight >= height - 2 && direction == 0) {
            done = true;
            GameScreen.popupHalfHeight = height - 2;
        }
        else if (GameScreen.popupHalfHeight <= 0 && direction == 1) {
            done = true;
            GameScreen.popupHalfHeight = 0;
        }
        return done;
    }

    /**
     * Title music plays for the menu, score and link states, map music for the map states and the
     * chooser music for 95; any other state keeps the current music. A failed title play falls
     * through to the end and does nothing.
     */
    public static void resumeMusic() {
        switch (GameScreen.currentState) {
            case 0:
            case 2:
            case 11:
            case 44:
            case 64:
            case 74:
            case 75:
            case 76:
            case 79:
            case 101:
            case 104:
            case 111: {
                try {
                    Display2.playMusic(GameScreen.titleScoreName);
                    return;
                }
                catch (Exception ex2) {
                    break;
                }
            }
            case 91:
            case 93:
            case 94: {
                try {
                    Display2.playMusic(GameScreen.mapName);
                    return;
                }
                catch (Exception ex0) {
                    return;
                }
            }
            case 95: {
                try {
                    Display2.playMusic(GameScreen.chooseNpcName);
                    return;
                }
                catch (Exception ex) {
                    return;
                }
            }
            default: {
                break;
            }
        }
    }

    public static void setVolumeLevel(final int level) {
        GameScreen.volumeLevel = level;
        // Levels below 0 become 0 and levels above GameStates.VOLUME_LOUD are capped there.
        if (level < 0) {
            GameScreen.volumeLevel = 0;
        }
        if (GameScreen.volumeLevel > GameStates.VOLUME_LOUD) {
            GameScreen.volumeLevel = GameStates.VOLUME_LOUD;
        }
        // Display2.volume runs from 0 to 80: level 2 of the top level 4 gives 40. GameStates.VOLUME_LOUD
        // must not be 0.
        Display2.volume = 80 * GameScreen.volumeLevel / GameStates.VOLUME_LOUD;
    }

    /**
     * Opens the map pack only when it is missing; a failed open leaves mpRes null.
     */
    private static void ensureSprite() {
        if (GameScreen.mpRes == null) {
            try {
                GameScreen.mpRes = new SoundPlayer("mp", 34, 34);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Keeps the pack while the current state is a map state and otherwise unloads and clears it,
     * so the next ensureSprite opens it again.
     */
    private static void releaseSprite() {
        if (GameScreen.mpRes == null) {
            return;
        }
        switch (GameScreen.currentState) {
            case 91:
            case 93:
            case 94: {
                return;
            }
            default: {
                GameScreen.mpRes.unload();
                GameScreen.mpRes = null;
            }
        }
    }

    /**
     * Draws the width × height region of the image that starts at offsetX, offsetY at screen
     * position x, y, then restores the full-screen clip.
     */
    public static void drawClipped(final Image image, final int x, final int y, final int offsetX, final int offsetY, final int width, final int height) {
        Display2.graphics.setClip(x, y, width, height);
        Display2.graphics.drawImage(image, x - offsetX, y - offsetY, 20);
        Display2.graphics.setClip(0, 0, 240, 320);
    }

    public static int passThrough(final int n) {
        return n;
    }

    public static void splitNpcName() {
        splitLines(GameScreen.gameState.npcNames[GameScreen.gameState.npcIndex], '|', 100);
    }

    /**
     * Draws a status dialog with the message wrapped from y 151 and labels for both soft keys.
     */
    public final void showStatus(final String message, final int leftKey, final int rightKey) {
        GameState.drawDialogBackground();
        drawWrapped(message, 5, 151, 20, 16777215, 0);
        drawLeftButton(leftKey);
        drawRightButton(rightKey);
    }

    /**
     * Codes 1 to 5 each pick one label; any other code draws an empty label. drawRightButton uses
     * the same codes.
     */
    private static void drawLeftButton(final int n) {
        String s = "";
        if (n == 4) {
            s = "返回";
        }
        else if (n == 5) {
            s = "连接";
        }
        else if (n == 1) {
            s = "打开服务";
        }
        else if (n == 2) {
            s = "查找设备";
        }
        else if (n == 3) {
            s = "停止";
        }
        GameState.drawLeftSoftKey(s);
    }

    private static void drawRightButton(final int n) {
        String s = "";
        if (n == 4) {
            s = "返回";
        }
        else if (n == 5) {
            s = "连接";
        }
        else if (n == 1) {
            s = "打开服务";
        }
        else if (n == 2) {
            s = "查找设备";
        }
        else if (n == 3) {
            s = "停止";
        }
        GameState.drawRightSoftKey(s);
    }

    /**
     * Disconnects and drops the link; later sendCommand calls do nothing until a new link is set.
     */
    public static void clearSession() {
        if (GameScreen.network == null) {
            return;
        }
        GameScreen.network.disconnect();
        GameScreen.network = null;
    }

    /**
     * Commands 12, 14 and 15 are cut into five parts for paint to send one per acknowledgement;
     * every other command goes out in one piece at once.
     */
    public final void sendCommand(final int command) {
        if (GameScreen.network == null) {
            return;
        }
        switch (command) {
            case 12:
            case 14:
            case 15: {
                final int length = buildCommand(command).length();
                // The last part also takes the remainder: a 1003-character message gives four
                // 200-character parts and one of 203. Part 0 already starts with "my", the others
                // get it added, and the receiver strips those two characters from each part before
                // joining them.
                final int partLength = length / 5;
                for (int i = 0; i < 5; ++i) {
                    if (i == 0) {
                        GameScreen.messageParts[i] = buildCommand(command).substring(partLength * i, partLength * (i + 1));
                    }
                    else if (i == 4) {
                        GameScreen.messageParts[i] = new StringBuffer().append("my").append(buildCommand(command).substring(partLength * i)).toString();
                    }
                    else {
                        GameScreen.messageParts[i] = new StringBuffer().append("my").append(buildCommand(command).substring(partLength * i, partLength * (i + 1))).toString();
                    }
                }
                GameScreen.partsReady = true;
                GameScreen.messageReady = true;
                break;
            }
            default: {
                GameScreen.network.sendText(buildCommand(command));
                break;
            }
        }
    }

    /**
     * Builds "my" + command + "," + fields + ",". Command 13 gives my13,0, and a command with no
     * case here, such as 16, gives my16,, with one empty field. Command 10 without both name and
     * stake also carries only an empty field.
     */
    private String buildCommand(final int lastCommand) {
        this.lastCommand = lastCommand;
        StringBuffer sb;
        (sb = new StringBuffer()).append(lastCommand);
        sb.append(",");
        switch (lastCommand) {
            case 13:
            case 19: {
                sb.append(0);
                break;
            }
            case 14: {
                sb.append(GameScreen.gameState.readyDeclared ? 1 : 0);
                sb.append(",");
                // appendState ends without a comma, so the comma appended below ends the last
                // field like every other.
                sb = appendState(sb);
                break;
            }
            case 10: {
                if (GameScreen.gameState.localName != null && GameScreen.gameState.localStake != null) {
                    sb.append(GameScreen.gameState.localName);
                    sb.append(",");
                    sb.append(GameScreen.gameState.localStake);
                    sb.append(",");
                    sb.append(GameScreen.gameState.localLevel);
                    break;
                }
                break;
            }
            case 12: {
                sb.append(GameScreen.gameState.luckyFan);
                sb.append(",");
                sb.append(GameScreen.gameState.luckyLevel);
                sb.append(",");
                sb.append(GameModel.dealer);
                sb.append(",");
                sb = appendState(sb);
                break;
            }
            case 15: {
                sb.append(GameScreen.gameState.winType);
                sb.append(",");
                sb.append(GameScreen.gameState.winValue);
                sb.append(",");
                sb.append(GameScreen.gameState.winExtra);
                sb.append(",");
                sb.append(GameScreen.gameState.loserSeat);
                sb.append(",");
                sb.append(GameScreen.gameState.winnerSeat);
                sb.append(",");
                sb.append(GameModel.winner);
                sb.append(",");
                sb.append(GameModel.winTile);
                sb.append(",");
                for (int i = 0; i < 5; ++i) {
                    sb.append(GameModel.winInfo[i]);
                    sb.append(",");
                }
                sb.append(GameModel.winFlags);
                sb.append(",");
                sb.append(GameModel.baseScore);
                sb.append(",");
                for (int j = 0; j <= 80; ++j) {
                    sb.append(GameModel.fanCounts[j]);
                    sb.append(",");
                }
                sb = appendState(sb);
                break;
            }
            case 21: {
                sb.append("0");
                break;
            }
        }
        sb.append(",");
        return new StringBuffer().append("my").append(sb.toString()).toString();
    }

    // Messages 12, 14 and 15 arrive in five parts; each part is acknowledged with command 21.
    public final void showMessage(final String message) {
        // Messages without the "my" prefix are ignored.
        if (!message.substring(0, 2).equals("my")) {
            return;
        }
        // A message that paint has not parsed yet is kept: this receiving thread waits for it.
        while (GameScreen.messageComplete) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {}
        }
        if (!GameScreen.collecting) {
            // Characters 2 and 3 hold the command of a first part; a start of 12, 14 or 15 opens a
            // five-part collection and acknowledges the first part.
            if (message.substring(2, 4).equals("12") || message.substring(2, 4).equals("14") || message.substring(2, 4).equals("15")) {
                GameScreen.collecting = true;
                GameScreen.messageText = message.substring(2);
                GameScreen.messageChunks = 1;
                sendCommand(21);
                return;
            }
        }
        // Each later part is appended without its prefix and acknowledged. After the fifth, the
        // joined text is handed to paint through messageComplete.
        if (GameScreen.collecting) {
            GameScreen.messageText = new StringBuffer().append(GameScreen.messageText).append(message.substring(2)).toString();
            if (++GameScreen.messageChunks >= 5) {
                GameScreen.collecting = false;
                GameScreen.messageChunks = 0;
                GameScreen.messageComplete = true;
            }
            sendCommand(21);
        }
        else {
            // A single-part message replaces messageText, once paint has parsed the previous one.
            GameScreen.messageText = message.substring(2);
            GameScreen.messageComplete = true;
        }
    }

    /**
     * Lists devices in 20 px rows from y 30 under a title bar, highlighting the row at index. Null
     * entries are skipped but keep their row.
     */
    public final void showDeviceList(final String title, final String[] deviceList, final int index, final int leftKey, final int rightKey) {
        GameState.drawDialogBackground();
        GameState.drawOutlinedText(title, 120, 0, 17, 16777215, 0);
        Display2.graphics.setColor(0);
        Display2.graphics.drawLine(0, 20, 240, 20);
        if (deviceList != null && deviceList.length > 0) {
            for (int i = 0; i < deviceList.length; ++i) {
                if (deviceList[i] != null) {
                    if (i == index) {
                        Display2.graphics.setColor(16160809);
                        Display2.graphics.fillRect(0, 30 + i * 20 - 1, 240, 19);
                    }
                    GameState.drawOutlinedText(deviceList[i], 10, 30 + i * 20, 20, 16777215, 0);
                }
            }
        }
        drawLeftButton(leftKey);
        drawRightButton(rightKey);
    }

    /**
     * Draws a 36 px band from y 142 with the hint wrapped inside it.
     */
    public final void showHint(final String hint) {
        Display2.graphics.setColor(7434352);
        Display2.graphics.fillRect(0, 142, 240, 36);
        drawWrapped(hint, 5, 151, 20, 16777215, 0);
    }

    /**
     * A session state of 0 leads to the disconnected screen; other values are ignored.
     */
    public final void showStateChanged(final int state) {
        if (state == 0) {
            changeState(109);
        }
    }

    /**
     * Lets the game go on once a waiting exchange has finished.
     */
    public static void clearBusy() {
        GameScreen.gameState.busy = false;
    }

    /**
     * Writes 446 fields: the current player, 136 wall tiles, 4 tile masks, 15 fields for each of
     * two players, drawPos, tailPos, discardCount, and 136 discard tiles and 136 owners.
     * restoreState reads them back in the same order.
     */
    private static StringBuffer appendState(final StringBuffer sb) {
        sb.append(GameModel.currentPlayer);
        sb.append(",");
        for (int i = 0; i < 136; ++i) {
            sb.append(GameModel.wall[i]);
            sb.append(",");
        }
        for (int j = 0; j < 4; ++j) {
            sb.append(GameModel.tileMasks[j]);
            sb.append(",");
        }
        for (int k = 0; k < 2; ++k) {
            for (int l = 0; l < 4; ++l) {
                sb.append(GameScreen.gameState.players[k].handBits[l]);
                sb.append(",");
            }
            sb.append(GameScreen.gameState.players[k].meldCount);
            sb.append(",");
            for (int n = 0; n < 5; ++n) {
                sb.append(GameScreen.gameState.players[k].melds[n]);
                sb.append(",");
            }
            sb.append(GameScreen.gameState.players[k].concealed ? 1 : 0);
            sb.append(",");
            sb.append(GameScreen.gameState.players[k].declared ? 1 : 0);
            sb.append(",");
            sb.append(GameScreen.gameState.players[k].seat);
            sb.append(",");
            sb.append(GameScreen.gameState.players[k].bonus);
            sb.append(",");
            sb.append(GameScreen.gameState.players[k].status);
            sb.append(",");
        }
        sb.append(GameModel.drawPos);
        sb.append(",");
        sb.append(GameModel.tailPos);
        sb.append(",");
        sb.append(GameModel.discardCount);
        sb.append(",");
        for (int n2 = 0; n2 < 136; ++n2) {
            sb.append(GameModel.discardTiles[n2]);
            sb.append(",");
        }
        for (int n3 = 0; n3 < 136; ++n3) {
            sb.append(GameModel.discardOwners[n3]);
            if (n3 == 135) {
                break;
            }
            sb.append(",");
        }
        return sb;
    }

    // Reads the state written by appendState; seats are swapped to the local point of view.
    private static void restoreState(final String[] array, int n) {
        // The sender's player 0 becomes local player 1 and the other way round; remoteTurn becomes
        // true when it is now seat 1's turn.
        GameState.remoteTurn = ((GameModel.currentPlayer = (parseIndex(array[n++], 1) + 1) % 2) == 1);
        for (int i = 0; i < 136; ++i) {
            GameModel.wall[i] = Byte.parseByte(array[n++]);
        }
        for (int j = 0; j < 4; ++j) {
            GameModel.tileMasks[j] = Long.parseLong(array[n++]);
        }
        for (int k = 0; k < 2; ++k) {
            final int target = (k + 1) % 2;
            for (int l = 0; l < 4; ++l) {
                GameScreen.gameState.players[target].handBits[l] = Long.parseLong(array[n++]);
            }
            // meldCount is limited to the size of the melds array before it is stored.
            GameScreen.gameState.players[target].meldCount = (byte)parseIndex(array[n++], GameScreen.gameState.players[target].melds.length);
            for (int n2 = 0; n2 < 5; ++n2) {
                GameScreen.gameState.players[target].melds[n2] = Integer.parseInt(array[n++]);
            }
            GameScreen.gameState.players[target].concealed = (Integer.parseInt(array[n++]) > 0);
            GameScreen.gameState.players[target].declared = (Integer.parseInt(array[n++]) > 0);
            GameScreen.gameState.players[target].seat = Byte.parseByte(array[n++]);
            GameScreen.gameState.players[target].bonus = Byte.parseByte(array[n++]);
            GameScreen.gameState.players[target].status = Byte.parseByte(array[n++]);
        }
        GameModel.drawPos = Integer.parseInt(array[n++]);
        GameModel.tailPos = Integer.parseInt(array[n++]);
        // Bounded by the owner array length, because state 10 and buildFanList read discardOwners up
        // to discardCount.
        GameModel.discardCount = parseIndex(array[n++], GameModel.discardOwners.length);
        for (int n3 = 0; n3 < 136; ++n3) {
            GameModel.discardTiles[n3] = Byte.parseByte(array[n++]);
        }
        for (int n4 = 0; n4 < 136; ++n4) {
            GameModel.discardOwners[n4] = (byte)((Byte.parseByte(array[n++]) + 1) % 2);
        }
    }

    /**
     * Rejects values outside 0 to max with IllegalArgumentException, and non-numbers fail to
     * parse. In paint either one drops the rest of the message, keeping the fields already stored.
     */
    private static int parseIndex(final String s, final int max) {
        final int value = Integer.parseInt(s);
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(s);
        }
        return value;
    }

    /**
     * Draws wrapped text 20 px per line from y 151 at x 5, using the layout from TextTable.wrap:
     * element 0 is the line count, then one length per line.
     */
    private static void drawWrapped(final String text, final int x, final int y, final int anchor, final int color, final int outline) {
        final byte[] lengths = TextTable.wrap(text, 230, 6);
        int start = 0;
        int top = 151;
        for (int i = 1; i <= lengths[0]; ++i) {
            GameState.drawOutlinedText(text.substring(start, start + lengths[i]), 5, top, 20, color, 0);
            top += 20;
            start += lengths[i];
        }
    }

    /**
     * Line i covers characters from the sum of introLines[1..i] up to that plus introLines[i + 1];
     * the last line runs to the end of the string. Lines are 18 px apart, centred at x 120.
     */
    private void drawPaged(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        graphics.setFont(Display2.font);
        graphics.setColor(16777215);
        int n5 = 0;
        for (int i = 0; i < this.introLines[0]; ++i) {
            if (i == 0) {
                n5 = 0;
            }
            else {
                n5 += this.introLines[i];
            }
            int n6;
            if (i + 1 >= this.introLines[0]) {
                n6 = s.length();
            }
            else {
                n6 = n5 + this.introLines[i + 1];
            }
            if (n6 >= s.length()) {
                n6 = s.length();
            }
            if (n5 < n6) {
                graphics.drawString(s.substring(n5, n6), 120, n2 + 18 * i, 17);
            }
        }
    }

    /**
     * Asks the platform to open the portal and then ends the application; a failed request is
     * ignored, and the application ends either way.
     */
    private void openPortal() {
        this.exiting = false;
        try {
            STA.instance.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
        }
        catch (Exception ex) {}
        this.exiting = true;
        STA.instance.notifyDestroyed();
    }

    // Returns the line lengths; element 0 holds the number of lines.
    private static byte[] wrapText(final String s, final int n, final int n2) {
        // Each line holds at least six characters and grows while the line plus its next character
        // fits in 230 px. substringWidth never reads past the end, because the loop returns once
        // start + count reaches the length.
        final int length = s.length();
        int count = 6;
        int start = 0;
        int lines = 0;
        // As every line but the last takes at least six characters, there are at most length / 6 +
        // 1 lines, which fit after the count in element 0.
        final byte[] result = new byte[length / 6 + 2];
        while (true) {
            if (length <= start + count) {
                result[++lines] = (byte)(length - start);
                result[0] = (byte)lines;
                return result;
            }
            if (Display2.font.substringWidth(s, start, count + 1) > 230) {
                result[++lines] = (byte)count;
                start += count;
                count = 6;
                continue;
            }
            ++count;
        }
    }

    /**
     * The billing answer screen 120 shows first, and its key leads to the fee notice in 122.
     */
    public final void startActivation() {
        changeState(120);
    }

    static {
        // pendingState -1 means no switch is waiting, and transitionReady starts true so the first
        // requested switch runs its cleanup and setup.
        GameScreen.pendingState = -1;
        GameScreen.previousState = -1;
        GameScreen.popupLines = null;
        GameScreen.wrappedLines = null;
        GameScreen.transitionReady = true;
        paletteCount = (GameScreen.palettes = new Palette[] { new Palette(new int[] { 4346969, 6847876, 10597563, 16627968 }, new int[] { 5140777, 7908671, 16627968, 11588745 }), new Palette(new int[] { 7926271 }, new int[] { 6352639 }), new Palette(new int[] { 7926271 }, new int[] { 4839419 }), new Palette(new int[] { 7926271 }, new int[] { 3329016 }), new Palette(new int[] { 7926271 }, new int[] { 1752822 }), new Palette(new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 }, new int[] { 16771313, 13518462, 16700133, 16087469, 16494543, 16214440, 13984145 }), new Palette(new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 }, new int[] { 14680060, 48258, 12451312, 5501637, 9109473, 1834679, 770978 }), new Palette(new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 }, new int[] { 16777183, 12358912, 16578237, 16176452, 16574588, 16698907, 13214222 }), new Palette(new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 }, new int[] { 14680036, 769024, 11665333, 5239625, 9109386, 2752027, 2345240 }), new Palette(new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 }, new int[] { 14677759, 44476, 11661567, 2410714, 7070196, 1830398, 1095879 }), new Palette(16777215), new Palette(new int[] { 10928963 }, new int[] { 4432835 }), new Palette(new int[] { 10928963 }, new int[] { 12805699 }), new Palette(new int[] { 10928963 }, new int[] { 11289539 }), new Palette(new int[] { 16711652, 13744228, 15200666, 15597281, 15656650, 15656650, 14679551, 16711679 }, new int[] { 16514739, 10705670, 14739502, 11533055, 10530919, 15122559, 11533055, 16777215 }), new Palette(new int[] { 16711680, 16744062, 16495484, 16700338 }, new int[] { 5832959, 16740582, 14521586, 15577854 }), new Palette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }), new Palette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }), new Palette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }), new Palette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }) }).length - 4;
        GameScreen.lineBuffer = null;
        GameScreen.twoPlayers = true;
        GameScreen.pendingExit = false;
        GameScreen.vibrateOn = true;
        GameScreen.autoPlay = true;
        GameScreen.volumeLevel = 0;
        GameScreen.connected = false;
        GameScreen.retryCount = 0;
        GameScreen.network = null;
        GameScreen.networkState = 0;
        GameScreen.messageComplete = false;
        GameScreen.messageParts = new String[5];
        Display2.font.stringWidth("\u6b63");
    }
}
