/*
 * Holds the single full-screen canvas that every screen of the program draws on, along with the
 * shared key state and drawing helpers that all screens use. setScreen is the only entry point: it
 * creates the instance on first use, releases the old screen's resources, loads the new screen's
 * resources, and clears the key flags. keyPressed and keyReleased only set static flags and pass
 * the raw key code to baseScreen; code elsewhere polls the flags and clears them with resetKeys.
 * The drawing helpers treat the display as a fixed 128x128 area: clipping is limited to it and the
 * backgrounds cover exactly that size. Most images are vertical strips of equal-height frames, and
 * drawImageRegion shows one frame by shifting the image up behind a clip rectangle.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameScreen 主画面显示
public final class GameScreen extends Canvas implements Runnable {
    public static Vector entries = new Vector(3, 1);
    public static int messageType;
    public static int frameCounter;
    public static String messageSender;
    public static Vector menuItems = new Vector(5, 1);
    public static boolean active;
    public static GameScreen instance;
    /**
     * -1 matches no case in setScreen's release switch, so the first transition releases nothing
     * before the new screen's resources are loaded.
     */
    public static byte screenState = -1;    // 界面状态
    private Thread gameThread;
    public static Image buttonImage;
    public static Image arrowImage;
    public static Image menuFrameImage;
    public static Image menuTextImage;
    public static Image glyphImage;
    public static Image listSelectedImage;
    public static Image cursorImage;
    public static Image avatarSheet;
    public static Image iconImage;
    public static Image tipsPadBackImage;
    public static Image tipsWordImage;
    public static Image tipsButtonImage;
    public static Image picButtonImage;
    public static Image titleImage;
    public static Image backInImage;
    public static Image backOutImage;
    public static Image bannerImage;
    public static Image digitImage;
    public static Font font;
    /**
     * Copied from font in the constructor, so it stays 0 until setScreen has created the instance;
     * every text helper that centres vertically subtracts half of it.
     */
    public static int lineHeight;           // 通用行高

    // 按下的键
    public static boolean leftPressed;
    /**
     * Each pressed flag is set only by keyPressed and stays true across frames until resetKeys
     * clears it, so a short tap is still seen by the next poll.
     */
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean firePressed;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    /**
     * 99999 is the value resetKeys stores when no key is pending.
     */
    public static int lastKeyPressed;

    // 松开的键
    public static boolean leftReleased;
    /**
     * Release flags mark that the matching press has ended; resetKeys(true) uses them to decide
     * which pressed flags it may clear.
     */
    public static boolean rightReleased;
    public static boolean upReleased;
    public static boolean downReleased;
    public static boolean fireReleased;
    public static boolean softLeftReleased;
    public static boolean softRightReleased;
    /**
     * 100000 is the value resetKeys stores when no release is pending; resetKeys(true) compares
     * against it before clearing the raw codes.
     */
    public static int lastKeyReleased;

    private Image panelImage;
    private Image bgImage;
    private Image frameBgImage;
    private Image sideArrowImage;
    private Image versionImage;
    private Image avatarBgImage;
    private Image mobileTypeImage;
    private boolean redrawMain;
    public int selectedIndex = 0;
    public static String statusText;
    public String[] helpTexts = {"\u6b22\u8fce\u5927\u5bb6\u8bbf\u95ee<br>[\u793a\u4f8b\u7ad9\u70b9]WAP\u7f51\u7ad9<br>wap.portal.example"};
    public byte tipIndex = -1;
    private Vector loadingLines = new Vector(8, 1);
    private Image highlightImage;
    private byte loadingProgress;
    public static String account;
    public static String nickName;
    public static String gender;
    public static String userTitle;
    private Image iconSheet;
    private Image dealerImage;
    private Image partSheet;
    private String[] avatarNames;
    private byte avatarPartIndex;
    private byte[][] avatarOptions;
    private byte[] avatarValues;
    private byte avatarColorIndex;
    private byte avatarSelected;
    private boolean avatarDirty;
    public static byte profileType;
    public static String profileText;
    private Vector profileLines = new Vector(5, 5);
    private int scrollOffset;
    private int scrollMax;
    private int scrollStep;
    private byte pageIndex;
    private boolean pageChanged;
    public static byte settingsMode;
    public static int[] setupKeys;
    public static int[] setupValues;
    private int cursorY;
    private int cursorX;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private Image boardImage;
    private Image chipImage;
    private boolean boardDirty;
    private Image headerImage;
    public int helpScroll = 0;
    public int helpItem;
    private int helpCursor = 0;
    private int listOffset;
    public int helpCategory;
    private byte helpChoice;
    private int listTop;
    private int listBottom;
    private int helpTint = 0;
    public static byte infoMode;
    private boolean hasMessage;
    private boolean hasFriendRequest;
    private boolean hasChatTab;
    private boolean hasNotice;
    private Image hallBgImage;
    private Image bigIcon;
    private Image smallIcon;
    private Image titleWord;
    private Image hallWord;
    private Image padImage;
    private Image hallArrowImage;
    public byte hallCursor;
    private String[][] padLabels;
    private boolean hallDirty;
    public static byte hallMode;
    private Image friendsImage;
    private Image friendsHeaderImage;
    private Vector friendKeys;
    private int friendOffset;
    private int friendCount;
    private byte friendCursor;
    private int friendPage = 1;
    private int friendPageCount;
    private int friendTextDelay;
    public static String selectedFriend;
    private boolean redrawFriend;
    private Image friendIcon;
    private Image friendArrowImage;
    public static Vector messageList = new Vector(5, 5);
    private int messageOffset;
    private int messageCount;
    private byte messageCursor;
    private int messagePage;
    private int messagePageCount;
    private boolean redrawMessages;
    private Image mailImage;
    private Image mailIcon;
    private Image mailArrowImage;
    public static Vector inventoryNames = new Vector(10, 5);
    public static Vector inventoryExtras = new Vector(10, 5);
    public static String[] statusLines = new String[3];
    public int sysCursor;
    public int sysScroll;
    public int sysItem;
    private byte sysMode;
    private int sysOffset;
    private int sysCount;
    private int sysDelay;
    public int setupMode = 0;
    private boolean setupDirty;
    private Image setupBgImage;
    private Image setupTitleImage;
    private Image setupIconImage;
    private Image setupButtonImage;
    private Image setupArrowImage;
    private Image[] setupImages;
    private Image setupCursorImage;
    public static int roomCount;
    public static Vector chatLog = new Vector();
    public static Hashtable friendData = new Hashtable();
    public static Hashtable chatHistories = new Hashtable();
    public static Hashtable unreadCounts = new Hashtable();
    public int chatCursor;
    private int chatOffset;
    private int[] chatSteps = {4, 2, 1};
    public int chatScroll;
    private byte chatMode;
    private int chatX;
    private int chatY;
    private int chatWidth;
    private int chatHeight;
    public boolean exitPending;
    private Image chatBgImage;
    private Image chatLabel;
    private Image avatarIcon;
    public static String chatFriendKey;
    private String chatStatusText;
    private String chatTitle;
    private int inputX;
    private int inputY;
    private int inputWidth;
    private int inputHeight;
    private int inputCursor;
    private int inputLength;
    private byte inputMode;
    private Vector inputLines;
    public boolean inputDone;
    private Image roomBgImage;
    private Image roomTitleImage;
    private Image roomIconImage;
    private Image roomArrowImage;
    private Image roomButtonImage;
    private Image roomCursorImage;
    public static int onlineCount;
    public static String[] serverEntries;
    public static String[][] serverRooms;
    public static String[][][] roomTables;
    public static int selectedServer;
    public static byte serverState;
    private byte viewMode;
    private boolean sentInfoMessage;
    private byte roomCursor;
    private boolean needsLayout;
    private boolean roomDirty;
    private byte tableCursor;
    private byte tablePage;
    private byte tableCount;
    private byte seatCursor;
    private byte seatState;
    private String roomTitle;
    private int marqueeX;
    private int marqueeTick;
    private int marqueeWidth;
    private boolean roomReady;
    private boolean seatingShown;
    private boolean tableDirty;
    private static final int[] tabOffsets = {0, 41, 84};
    private static final byte[][] menuLayouts = {{3}, {4, 5}, {16, 5}, {6, 7, 5}, {6, 7, 8, 5}, {6, 7, 8, 9, 5}, {10, 5},
            {0, 1, 2}};
    private static final byte[][] subMenuItems = {{14, 17, 18}, {19, 27, 25, 26}, {20, 22, 23, 24}, {3, 15, 17, 18},
            {16, 5, 17, 18}, {10, 5, 17, 18}};
    private Image cellImage;
    private Image roomWayImage;
    private Image chairBigImage;
    private Image chairSmallImage;
    private Image cellBorderImage;
    private Image menuPadImage;
    private Image menuPadOneImage;
    private Image menuPadBaseImage;
    private Image menuWordImage;
    private Image badgeImage;
    private Image badgeSmallImage;
    private Image selectFrameImage;
    private Image cursorArrowImage;
    private Image blankImage;
    private static Image sharedImage;
    public static boolean seatingOpen;
    public static int mySeat;
    public static int hoverSlot;
    public static int selectedServerRank;
    public static int cardCountA;
    public static int cardCountB;
    public static int roundCount;
    public static String[] playerNames;
    public static short[] playerScores;
    public static int turnIndex;
    public static boolean turnActive;
    public static int bidValue;
    public static int bidSeat;
    public static String gameMessage;
    public static int trumpSuit;
    public static boolean gameOver;
    public static String resultText;
    public static int teamScore;
    public static int opponentScore;
    public static int roundScore;
    public static int totalScore;
    public static int winnerSeat;
    private int animX;
    private int animY;
    private int animFrames;
    private int animTick;
    private byte equipLevel;
    private int animStep;
    public static int selectedCard;
    public static int playedCard;
    private byte lastAction;
    private byte listYOffset;
    private byte pageStart;
    public byte hoverCol;
    private int idleTicks;
    private byte cursorRow;
    private byte cursorCol;
    public byte defaultSubmenuIndex;
    private int blinkTimer;
    public static boolean exitRequested;
    private int scrollX;
    private int scrollWidth;
    private int scrollTick;
    private String scrollText;
    private boolean scrollingDown;
    private Vector listItems = new Vector(3, 1);
    private int listPage;
    private int listTotal;
    private int listTopRow;
    private int listCursor;
    private int listRows;
    private String listData;
    private boolean listReady;
    private boolean listDirty;
    private byte listMode;
    private boolean scrollingUp;
    public static byte emotionKind;
    public static String emotionText;
    private Vector listQueue = new Vector(10, 2);
    public static Vector pendingMessages = new Vector();
    private int emotionIndex;
    private boolean emotionDirty;
    private int emotionX;
    private int emotionY;
    private byte holdCount;
    private int holdFrames;
    private int firstPaint;
    private Image emotionSelectImage;
    private int retryTicks;
    public static byte chatType;
    private boolean needsRedraw;
    private static final int[] tabX = {14, 44, 86};
    private static final int[] tabWidth = {29, 40, 29};
    private static final byte[] menuOptionsFull = {0, 2, 1};
    private static final byte[] menuOptionsShort = {0, 1};
    private Image chatWordImage;
    private Image chatButtonImage;
    private Image chatTabImage;
    private Vector hallChat = new Vector(5, 5);
    private Vector guildChat = new Vector(5, 5);
    private Vector whisperChat = new Vector(5, 5);
    private byte chatTab;
    private byte holdCounter;
    private int hallScroll;
    private int guildScroll;
    private int whisperScroll;
    private int inventorySelected;
    private byte chatKind;
    private boolean hallUnread;
    private boolean guildUnread;
    private boolean whisperUnread;
    private byte inventoryPressState;
    private byte[] inventoryFlags;
    private boolean inventoryDirty;
    /**
     * When set, it receives every raw key code after the static flags have been updated, so it can
     * read either source.
     */
    public static BaseCanvas baseScreen;

    /**
     * Private so that setScreen's lazy creation is the only way to get an instance; it loads the
     * images that several screens share, so they stay loaded across screen changes.
     */
    private GameScreen() {
        arrowImage = loadImage("arrow_2");
        buttonImage = loadImage("button");
        tipsPadBackImage = loadImage("tipsPad_back");
        tipsWordImage = loadImage("tips_word");
        tipsButtonImage = loadImage("tips_button");
        picButtonImage = loadImage("pic_button");
        backInImage = loadImage("back_in");
        backOutImage = loadImage("back_out");
        listSelectedImage = loadImage("list_selected");
        // MIDP face 0, style 0 and size 8 are the system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
        // lineHeight must be read after font is chosen, since every vertically centred text helper
        // depends on it.
        lineHeight = font.getHeight();
        // The layout constants used throughout assume the whole 128x128 area with no title or
        // command bar.
        setFullScreenMode(true);
    }

    /**
     * Switches the active screen and returns the single instance; calling it again with the
     * current screen id skips the release step and may still reload, depending on
     * GameFlow.currentState.
     */
    public static GameScreen setScreen(byte newScreen) {
        // Lazy creation: the constructor's image loads run only on the first call, and no other
        // code creates an instance.
        if (instance == null) {
            instance = new GameScreen();
        }
        // Locking the instance keeps a release and the following load from mixing with other code
        // that holds the same lock, such as drawing done while a screen's images are being
        // swapped.
        synchronized (instance) {
            // Resources are released only on a real change; the switch uses the old screenState,
            // so release always matches what the previous load set up.
            if (screenState != newScreen) {
                // 释放旧界面的资源
                switch (screenState) {
                    case 0:
                        instance.releaseMainImages();
                        break;
                    case 1:
                        instance.releaseLoadingImage();
                        break;
                    case 3:
                        instance.releaseAvatarScreen();
                        break;
                    case 4:
                        instance.clearText();
                        break;
                    case 5:
                        instance.releaseSetupImages();
                        break;
                    case 7:
                        instance.releaseHelpImages();
                        break;
                    case 8:
                        instance.releaseHallImages();
                        break;
                    case 9:
                        instance.releaseInfo();
                        break;
                    case 10:
                        instance.releaseMessageImages();
                        break;
                    case 11:
                        instance.unloadMessageImages();
                        break;
                    case 12:
                        instance.unloadFriendImages();
                        break;
                    case 13:
                        instance.leaveChat();
                        break;
                    case 18:
                        exitCurrentScreen();
                        break;
                    case 19:
                        instance.releaseImages2();
                        break;
                    case 20:
                        instance.releaseImages();
                        break;
                    case 21:
                        instance.clearList();
                        break;
                    case 22:
                        instance.releaseMenuImages();
                        break;
                    case 23:
                        instance.releaseEmotionImages();
                        break;
                    default:
                        break;
                }
                // Asking for collection and yielding right after the release gives the freed
                // images a chance to be reclaimed before the next screen loads its own, which
                // keeps peak memory lower.
                System.gc();
                Thread.yield();
                screenState = newScreen;
            }
            // 载入新界面的资源
            if (GameFlow.currentState != newScreen || newScreen == 4 || newScreen == 1 || newScreen == 21) {
                // screenState already equals newScreen here, so this switches on the screen being
                // entered.
                switch (screenState) {
                    case 0:
                        instance.loadMainImages();
                        break;
                    case 1:
                        instance.loadLoadingScreen();
                        break;
                    case 3:
                        instance.loadAvatarScreen();
                        break;
                    case 4:
                        instance.wrapText();
                        break;
                    case 5:
                        instance.loadSetup();
                        break;
                    case 7:
                        instance.loadHelp();
                        break;
                    case 8:
                        instance.loadHallImages();
                        break;
                    case 9:
                        instance.initInfo();
                        break;
                    case 10:
                        instance.loadSetupScreen();
                        break;
                    case 11:
                        instance.loadMessageScreen();
                        break;
                    case 12:
                        instance.loadFriendScreen();
                        break;
                    case 13:
                        instance.enterChat();
                        break;
                    case 18:
                        enterCurrentScreen();
                        break;
                    case 19:
                        // The static releaseCurrentScreen runs before the instance load, so anything
                        // it drops is gone when loadRoomResources starts.
                        releaseCurrentScreen();
                        instance.loadRoomResources();
                        break;
                    case 20:
                        instance.loadInputScreen();
                        break;
                    case 21:
                        instance.buildRankList();
                        break;
                    case 22:
                        instance.loadMenuImages();
                        break;
                    case 23:
                        instance.loadEmotionImages();
                        break;
                    default:
                        break;
                }
            }
        }
        // A full reset clears all held keys, so a key still down from the old screen does not act
        // on the new one.
        resetKeys(false);
        return instance;
    }

    /**
     * Records the raw code, turns the MIDP game action into one static flag, and then forwards the
     * code.
     */
    public final void keyPressed(int keyCode) {
        GameScreen.lastKeyPressed = keyCode;

        // getGameAction maps the device-specific code to the MIDP constants checked below: UP 1,
        // LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
        int gameAction = this.getGameAction(keyCode);

        switch (gameAction) {
            case 1:
                GameScreen.upPressed = true;
                break;
            case 2:
                GameScreen.leftPressed = true;
                break;
            case 5:
                GameScreen.rightPressed = true;
                break;
            case 6:
                GameScreen.downPressed = true;
                break;
            case 8:
                GameScreen.firePressed = true;
                break;
            default:
                // Keys with no matching game action are tested against the soft-key code lists,
                // left first; any other key sets no flag and only updates lastKeyPressed.
                if (GameScreen.isSoftLeftKey(keyCode)) {
                    GameScreen.softLeftPressed = true;
                } else if (GameScreen.isSoftRightKey(keyCode)) {
                    GameScreen.softRightPressed = true;
                }
                break;
        }
        // The flags are already updated when baseScreen is called, so its handler sees a
        // consistent state.
        if (GameScreen.baseScreen != null) {
            GameScreen.baseScreen.onKeyPressed(keyCode);
        }
    }

    /**
     * Mirrors keyPressed, but sets release flags, which resetKeys(true) then uses to clear the
     * matching pressed flags.
     */
    public final void keyReleased(int keyCode) {
        GameScreen.lastKeyReleased = keyCode;

        int gameAction = this.getGameAction(keyCode);

        switch (gameAction) {
            case 1:
                GameScreen.upReleased = true;
                break;
            case 2:
                GameScreen.leftReleased = true;
                break;
            case 5:
                GameScreen.rightReleased = true;
                break;
            case 6:
                GameScreen.downReleased = true;
                break;
            case 8:
                GameScreen.fireReleased = true;
                break;
            default:
                if (GameScreen.isSoftLeftKey(keyCode)) {
                    GameScreen.softLeftReleased = true;
                } else if (GameScreen.isSoftRightKey(keyCode)) {
                    GameScreen.softRightReleased = true;
                }
                break;
        }
        if (GameScreen.baseScreen != null) {
            GameScreen.baseScreen.onKeyReleased(keyCode);
        }
    }

    // fromThread 为 true 时只清除已松开的键
    public static void resetKeys(boolean fromThread) {
        // With fromThread false, every pair is cleared at once. With fromThread true, only pairs
        // whose release has arrived are cleared: a key pressed and released between two polls
        // stays visible for one poll, and a key still held stays pressed.
        if (!fromThread || GameScreen.leftReleased) {
            GameScreen.leftPressed = false;
            GameScreen.leftReleased = false;
        }
        if (!fromThread || GameScreen.rightReleased) {
            GameScreen.rightPressed = false;
            GameScreen.rightReleased = false;
        }
        if (!fromThread || GameScreen.upReleased) {
            GameScreen.upPressed = false;
            GameScreen.upReleased = false;
        }
        if (!fromThread || GameScreen.downReleased) {
            GameScreen.downPressed = false;
            GameScreen.downReleased = false;
        }
        if (!fromThread || GameScreen.fireReleased) {
            GameScreen.firePressed = false;
            GameScreen.fireReleased = false;
        }
        if (!fromThread || GameScreen.softLeftReleased) {
            GameScreen.softLeftPressed = false;
            GameScreen.softLeftReleased = false;
        }
        if (!fromThread || GameScreen.softRightReleased) {
            GameScreen.softRightPressed = false;
            GameScreen.softRightReleased = false;
        }
        // The raw-code pair is reset in the same way: a per-tick reset clears it only after a
        // release has replaced the 100000 marker.
        if (!fromThread || GameScreen.lastKeyReleased != 100000) {
            GameScreen.lastKeyPressed = 99999;
            GameScreen.lastKeyReleased = 100000;
        }
    }

    /**
     * Matching is done on raw key codes, because soft keys have no MIDP game action and different
     * devices report different codes.
     */
    private static boolean isSoftLeftKey(int keyCode) {
        return keyCode == 49 || keyCode == -6 || keyCode == 6 || keyCode == -21 || keyCode == 21 || keyCode == -20;
    }

    private static boolean isSoftRightKey(int keyCode) {
        return keyCode == 51 || keyCode == -7 || keyCode == 7 || keyCode == -22 || keyCode == 22 || keyCode == -21;
    }

    /**
     * Builds a path at the root of the application's resources: "arrow_2" becomes "/arrow_2.png".
     */
    public static Image loadImage(String filename) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(filename).append(".png").toString());
        } catch (Exception exception) {
            // Any load failure, such as a missing resource or bad data, is printed and turned into
            // null, so callers get null instead of an exception.
            exception.printStackTrace();

            return null;
        }
    }

    /**
     * Renders text into a new 18x18 mutable image, filled with a solid colour first, so it can be
     * drawn later like any other image.
     */
    private static Image createLabelImage(String text) {
        Image image = Image.createImage(18, 18);
        Graphics g = image.getGraphics();

        // Sets the static glyphImage as a side effect; drawGlyphText reads this field, so the
        // character sheet must be loaded before that method is used.
        glyphImage = GameFlow.loadCursorIcon();
        g.setColor(14741744);
        g.fillRect(0, 0, 18, 18);
        GameScreen.drawGlyphText(g, 0, 0, text);

        return image;
    }

    /**
     * tossDirectionV1 and tossDirectionV2 set where the frame is drawn, tossDirectionV3 and
     * tossDirectionV4 set the frame size, and tossDirectionV5 is the frame number; this variant
     * also clips the frame to the 128x128 screen.
     */
    public static void drawImageClamped(Graphics g, Image src, int tossDirectionV1, int tossDirectionV2, int tossDirectionV3, int tossDirectionV4, int tossDirectionV5) {
        drawImageRegion(g, src, tossDirectionV1, tossDirectionV2, tossDirectionV3, tossDirectionV4, tossDirectionV5, true);
    }

    /**
     * Same as drawImageClamped but without limiting the clip to the screen, so the clip rectangle
     * is exactly the frame's box even when it lies partly off-screen.
     */
    public static void drawImageUnclamped(Graphics g, Image src, int tossDirectionV1, int tossDirectionV2, int tossDirectionV3, int tossDirectionV4, int tossDirectionV5) {
        drawImageRegion(g, src, tossDirectionV1, tossDirectionV2, tossDirectionV3, tossDirectionV4, tossDirectionV5, false);
    }

    // 画图片中的第 tossDirectionV5 帧，useClamp 时裁剪区限制在 128x128 屏幕内
    private static void drawImageRegion(Graphics g, Image src, int tossDirectionV1, int tossDirectionV2, int tossDirectionV3, int tossDirectionV4, int tossDirectionV5, boolean useClamp) {
        // The caller's clip is saved here and restored at the end, so frame drawing never changes
        // the clip that later drawing depends on.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clampX = tossDirectionV1;
        int clampY = tossDirectionV2;
        int clampWidth = tossDirectionV3;
        int clampHeight = tossDirectionV4;

        // Clamping trims the clip to the screen edges. For example, x -3 with width 10 becomes x 0
        // with width 7, and x 120 with width 23 keeps x 120 but gets width 15.
        if (useClamp) {
            if (tossDirectionV1 < 0) {
                clampX = 0;
                clampWidth = tossDirectionV3 - (0 - tossDirectionV1);
            } else if (tossDirectionV1 + tossDirectionV3 > 128) {
                clampWidth = tossDirectionV3 - (tossDirectionV1 + tossDirectionV3 - 128);
            }
            if (tossDirectionV2 < 0) {
                clampY = 0;
                clampHeight = tossDirectionV4 - (0 - tossDirectionV2);
            } else if (tossDirectionV2 + tossDirectionV4 > 128) {
                clampHeight = tossDirectionV4 - (tossDirectionV2 + tossDirectionV4 - 128);
            }
        }
        g.setClip(clampX, clampY, clampWidth, clampHeight);
        // Frame n is shown by drawing the whole strip n frame-heights higher. For example, frame 2
        // of a strip with 12-pixel frames at y 114 is drawn from y 90, so the clip 114..125 shows
        // strip rows 24..35. Anchor 0 is top-left.
        g.drawImage(src, tossDirectionV1, tossDirectionV2 - tossDirectionV5 * tossDirectionV4, 0);
        // Restoring the clip here is required because every caller draws more after this call.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * default shares case 0, so any index outside 1..8, negative values included, gets the same
     * colour as index 0.
     */
    public static void setColorByIndex(Graphics g, int index) {
        switch (index) {
            default:
            case 0:
                g.setColor(2894892);
                break;
            case 1:
                g.setColor(16711680);
                break;
            case 2:
                g.setColor(16737945);
                break;
            case 3:
                g.setColor(16737792);
                break;
            case 4:
                g.setColor(10027263);
                break;
            case 5:
                g.setColor(255);
                break;
            case 6:
                g.setColor(3373149);
                break;
            case 7:
                g.setColor(6924587);
                break;
            case 8:
                g.setColor(8947848);
        }
    }

    /**
     * Resets the clip to the whole 128x128 screen after a helper or screen has narrowed it.
     */
    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    public static void drawCenteredText(Graphics g, String text, int x, int y, boolean doGlyph) {
        // y is treated as the vertical centre of one text line. For example, with lineHeight 12
        // and y 64 the text top is at 58.
        int offset = y - GameScreen.lineHeight / 2;

        // doGlyph true uses anchor 17 (HCENTER|TOP), so x is the horizontal centre; otherwise
        // anchor 0 makes x the left edge.
        if (doGlyph) {
            g.drawString(text, x, offset, 17);
            return;
        }
        g.drawString(text, x, offset, 0);
    }

    /**
     * Same vertical centring as drawCenteredText, applied to outlined text; the caller passes the
     * anchor.
     */
    public static void drawOutlinedText(Graphics g, int color, int topLeftColor, int bottomRightColor, String text, int x, int y, int anchor) {
        GameScreen.drawTextWithOutline(g, color, topLeftColor, bottomRightColor, text, x, y - GameScreen.lineHeight / 2, anchor);
    }

    // 描边颜色小于 0 时不画该侧描边
    private static void drawTextWithOutline(Graphics g, int color, int topLeftColor, int bottomRightColor, String text, int x, int y, int anchor) {
        // The outline is three copies moved one pixel left, up and diagonally, plus three moved
        // right, down and diagonally; only negative colours skip a side, so 0 still draws.
        if (topLeftColor >= 0) {
            g.setColor(topLeftColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y - 1, anchor);
        }
        if (bottomRightColor >= 0) {
            g.setColor(bottomRightColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        // The main text is drawn last so it sits on top of both outline layers.
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * srcY is the frame of the 23x12 button strip; srcX 1 puts the button at the bottom-right (x
     * 100), and any other value puts it at the bottom-left (x 5), both at y 114.
     */
    private static void drawButton(Graphics g, int srcY, int srcX) {
        int offset = 5;

        if (srcX == 1) {
            offset = 100;
        }
        drawImageClamped(g, GameScreen.buttonImage, offset, 114, 23, 12, srcY);
    }

    /**
     * Same placement rule as drawButton for the 10x10 picture button: x 116 when srcX is 1,
     * otherwise x 2.
     */
    private static void drawPicButton(Graphics g, int srcY, int srcX) {
        int offset = 2;

        if (srcX == 1) {
            offset = 116;
        }
        drawImageClamped(g, GameScreen.picButtonImage, offset, 114, 10, 10, srcY);
    }

    public static void drawArrow(Graphics g, int x, int y, int srcX, boolean isVertical) {
        drawDirectionImage(g, GameScreen.arrowImage, x, y, srcX, isVertical);
    }

    /**
     * Vertical arrow frames are 10x6 and horizontal ones 11x8, so isVertical must match the strip
     * passed in, or the wrong rows will show.
     */
    private static void drawDirectionImage(Graphics g, Image src, int x, int y, int srcX, boolean isVertical) {
        drawImageClamped(g, src, x, y, isVertical ? 10 : 11, isVertical ? 6 : 8, srcX);
    }

    /**
     * Draws the menu text strip with srcY as the highlighted item, using the fixed menu position
     * set in drawMenuStrip.
     */
    private void drawPanel(Graphics g, int srcY) {
        drawMenuStrip(g, menuTextImage, srcY);
    }

    /**
     * The column is fixed: backgrounds start at x 5, y 95 and labels at x 9, y 97, which stacks
     * items upward from near the bottom.
     */
    private void drawMenuStrip(Graphics g, Image src, int srcY) {
        drawVerticalStrip(g, src, 5, 95, 9, 97, srcY);
    }

    // 从下往上画菜单项，选中项用第 0 帧背景
    private static void drawVerticalStrip(Graphics g, Image src, int backStartY, int backEndY, int imgStartY, int imgEndY, int srcY) {
        // The item count comes from the label strip's height at 12 pixels per frame. For example,
        // a 36-pixel strip gives items 0..2, and a strip shorter than 12 pixels draws nothing.
        int height = src.getHeight();
        int maxSrcY = height / 12 - 1;

        // The loop runs from the last item down to 0, moving 17 pixels up each time. With three
        // items, item 2 sits at y 95/97, item 1 at 78/80 and item 0 at 61/63, so item 0 ends up on
        // top.
        for (int i = maxSrcY; i >= 0; --i) {
            // The selected item gets frame 0 of the 53x16 menuFrameImage and all others get frame
            // 1; a srcY outside the range highlights nothing.
            int sx = i == srcY ? 0 : 1;
            drawImageClamped(g, GameScreen.menuFrameImage, backStartY, backEndY, 53, 16, sx);
            drawImageClamped(g, src, imgStartY, imgEndY, 45, 12, i);
            backEndY -= 17;
            imgEndY -= 17;
        }
    }

    // 小于 \ufa00 的字符取自字库图，大于的取自扩展字库图
    public static void drawGlyphText(Graphics g, int x, int y, String text) {
        // Each character's code is used directly as the frame number in an 18x18 glyph strip, so
        // the strip's frame order must follow the character codes.
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char charCode = chars[i];

            if (charCode < '\ufa00') {
                GameScreen.drawImageUnclamped(g, GameScreen.glyphImage, x, y, 18, 18, charCode);
            } else if (charCode > '\ufa00') {
                GameScreen.drawImageUnclamped(g, GameFlow.wideGlyphs, x, y, 18, 18, charCode - 64001);
            }
        }

    }

    /**
     * Title text at the fixed top-left spot (7, 1), with a black outline on both sides.
     */
    private static void drawTitle(Graphics g, String title) {
        GameScreen.drawTextWithOutline(g, 16774074, 0, 0, title, 7, 1, 0);
    }

    /**
     * Draws each decimal digit as a 4x5 frame of digitImage, 5 pixels apart: 307 takes frames 3, 0
     * and 7 at x, x+5 and x+10. value must be non-negative, since a leading '-' would reach
     * Integer.parseInt and throw.
     */
    public static void drawNumber(Graphics g, int x, int y, int value) {
        String valueString = String.valueOf(value);
        int index = valueString.length();

        for (int i = 0; i < index; ++i) {
            GameScreen.drawImageClamped(g, GameScreen.digitImage, x + 5 * i, y, 4, 5, Integer.parseInt(valueString.substring(i, i + 1)));
        }

    }

    /**
     * Each dialog helper repaints the full background first, so it can be called without clearing
     * the screen; only the frame layout differs between them.
     */
    public static void drawDialogSmall(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 16, 120, 96);
    }

    private static void drawDialogMedium(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 27, 60, 98, 65);
    }

    /**
     * Besides the frames, this layout draws a bordered box using the static sharedImage, so it
     * depends on whatever has loaded that image.
     */
    private static void drawDialogLarge(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.drawFrame(graphics, 3, 3, 105, 15);
        GameScreen.drawFrame(graphics, 109, 2, 16, 16);
        GameScreen.drawBorderedBox(graphics, GameScreen.sharedImage, 16774074, 3, 20, 122, 93);
    }

    private static void drawDialogWide(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 16, 120, 20);
        GameScreen.drawFrame(g, 4, 38, 120, 74);
    }

    private static void drawDialogTall(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 9, 49, 110, 73);
    }

    // 圆角背景，四角用 back_out 图的四帧
    public static void drawBackground(Graphics g) {
        // The first fill leaves a 1-pixel outer border in the darker colour. The four 4x4 corner
        // frames (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) are drawn, and the top
        // strip, the middle band and the bottom strip are filled in the second colour.
        g.setColor(2826240);
        g.fillRect(0, 0, 128, 128);
        GameScreen.drawImageClamped(g, GameScreen.backOutImage, 1, 1, 4, 4, 0);
        g.setColor(8433872);
        g.fillRect(5, 1, 118, 4);
        GameScreen.drawImageClamped(g, GameScreen.backOutImage, 123, 1, 4, 4, 1);
        g.fillRect(1, 5, 126, 118);
        GameScreen.drawImageClamped(g, GameScreen.backOutImage, 1, 123, 4, 4, 2);
        g.fillRect(5, 123, 118, 4);
        GameScreen.drawImageClamped(g, GameScreen.backOutImage, 123, 123, 4, 4, 3);
    }
}
