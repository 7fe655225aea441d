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
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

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
    public static Image goldImage;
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
    public int messageOffset;
    public int messageCount;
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
    private byte roomRow;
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
    public static int requestedSeat;
    public static int gameIconIndex;
    public static int unreadChatCount;
    public static int unreadMessageCount;
    public static int unreadKind;
    public static String[] seatCells;
    public static short[] tableStates;
    public static int seatsPerTable;
    public static boolean showSeatDirections;
    public static int tableCount;
    public static int teamCount;
    public static String currentRoomName;
    public static int roomMaxLevel;
    public static boolean itemsEnabled;
    public static String gameName;
    public static int gameId;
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
    public static boolean awaitingSeatReply;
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


	public static void drawFrame(Graphics graphics, int x, int y, int width,
			int height) {
		// Uses frameCornerImage frames 0 to 3 as the corners and one fill colour for everything
		// else.
		drawBorderedBox(graphics, backInImage, 0xe0f0f0, x, y, width, height);
	}

	private static void drawBorderedBox(Graphics graphics, Image image,
			int color, int x, int y, int width, int height) {
		// Corners are 4 px square; for x 10 and width 100 the top strip runs from 14 for 92 px and
		// the right corners start at 106, so the box covers exactly x to x + width.
		int cornerSize = 4;
		// 左上角
		drawImageClamped(graphics, image, x + 0, y + 0, cornerSize, cornerSize,
				0);

		// 上边框 (填充颜色)
		graphics.setColor(color);
		// Top and bottom strips sit between the corners; the middle band spans the full width and
		// the height minus both corner rows.
		graphics.fillRect(x + 0 + cornerSize, y + 0, width - cornerSize * 2,
				cornerSize);

		// 右上角
		drawImageClamped(graphics, image, x + 0 + cornerSize + width
				- cornerSize * 2, y + 0, cornerSize, cornerSize, 1);

		// 中间部分
		graphics.fillRect(x + 0, y + 0 + cornerSize, width, height - cornerSize
				* 2);

		// 左下角
		drawImageClamped(graphics, image, x + 0, y + 0 + cornerSize + height
				- cornerSize * 2, cornerSize, cornerSize, 2);

		// 下边框
		graphics.fillRect(x + 0 + cornerSize, y + 0 + cornerSize + height
				- cornerSize * 2, width - cornerSize * 2, cornerSize);

		// 右下角
		drawImageClamped(graphics, image, x + 0 + cornerSize + width
				- cornerSize * 2, y + 0 + cornerSize + height - cornerSize * 2,
				cornerSize, cornerSize, 3);
	}

	// 释放当前游戏画面
	private static void releaseCurrentScreen() {
		// Only these two game types get release called; any other screen is just dropped.
		if (baseScreen != null && baseScreen instanceof DoudizhuGame) {
			((DoudizhuGame) baseScreen).release();
		}
		if (baseScreen != null && baseScreen instanceof GameScreen2) {
			((GameScreen2) baseScreen).release();
		}
		baseScreen = null;
	}

	/**
	 * Replaces the contents of lines with the wrapped text: no prefix, no emotion conversion, no
	 * indent.
	 */
	public static void addWrappedLines(String text, Vector lines, int maxWidth) {
		wrapLines(text, lines, maxWidth, false, -1, false, false);
	}

	/**
	 * 按宽度把文字拆成多行，"<br>" 强制换行，返回新增的行数
	 */
	public static int wrapLines(String text, Vector lines, int maxWidth,
			boolean insertAtFront, int prefixChar, boolean convertEmotionTags,
			boolean indentFirstLine) {
		// Tags become single emotion characters first so that each one is measured as one 13 px
		// icon.
		if (convertEmotionTags) {
			text = replaceEmotionTags(text);
		}
		int lineCount = 0;
		// In replace mode the list is cleared; in front-insert mode existing lines stay and the
		// new ones go above them, in their own order.
		if (!insertAtFront) {
			lines.removeAllElements();
		}
		Vector paragraphs = new Vector(5, 1);
		// Splits on every <br>; "a<br><br>b" gives "a", "" and "b", and the empty paragraph adds
		// no line because its character loop never runs.
		if (text.indexOf("<br>") != -1) {
			int start = 0;
			int brIndex;
			for (; (brIndex = text.indexOf("<br>", start)) != -1; start = brIndex + 4) {
				paragraphs.addElement(text.substring(start, brIndex));
			}
			paragraphs.addElement(text.substring(start));
		} else {
			paragraphs.addElement(text);
		}
		StringBuffer buffer = new StringBuffer();
		int size = paragraphs.size();
		int insertIndex = 0;
		for (int p = 0; p < size; p++) {
			char[] chars = ((String) paragraphs.elementAt(p)).toCharArray();
			int length = chars.length;
			int lineWidth = 0;
			// Only the first paragraph's first line starts 18 px in; the indent is counted as
			// width, not added as characters.
			if (p == 0 && indentFirstLine) {
				lineWidth = 18;
			}
			for (int i = 0; i < length; i++) {
				char c = chars[i];
				// 表情字符按图标宽度计算
				if (c >= '\ufde8' && c <= '\ufdfc') {
					lineWidth += 13;
				} else {
					lineWidth += font.charWidth(c);
				}
				// Over the limit: emit the buffer without the current character, reset the width
				// and step i back so that character starts the next line. With maxWidth 110 and 12
				// px characters, nine fit (108) and the tenth makes 120 and moves down.
				if (lineWidth > maxWidth) {
					if (insertAtFront) {
						// A prefixChar of 0 or more is put in front of every emitted line; -1
						// means no prefix.
						lines.insertElementAt(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString(), insertIndex);
						insertIndex++;
						lineCount++;
					} else {
						lines.addElement(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString());
						lineCount++;
					}
					buffer.delete(0, buffer.length());
					lineWidth = 0;
					i--;
				} else {
					buffer.append(chars[i]);
				}
				// Emits what is left after the last character; after an overflow on that character
				// i is one lower here, so the leftover is emitted on the next pass instead.
				if (i == length - 1 && lineWidth != 0) {
					if (insertAtFront) {
						lines.insertElementAt(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString(), insertIndex);
						insertIndex++;
						lineCount++;
					} else {
						lines.addElement(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString());
						lineCount++;
					}
					buffer.delete(0, buffer.length());
				}
			}
		}
		// Counts only the lines this call added, not the size of the list.
		return lineCount;
	}

	// 把 "<0>" 到 "<19>" 的表情标记换成 65000 起的表情字符
	private static String replaceEmotionTags(String text) {
		// Tags <0> to <9> are three characters long and <10> to <19> four, hence the two substring
		// offsets; "<1>" cannot match inside "<10>" because it needs ">" right after the digit.
		for (int n = 0; n < 20; n++) {
			String tag = new StringBuffer().append("<").append(n).append(">").toString();
			int tagIndex;
			while ((tagIndex = text.indexOf(tag)) != -1) {
				if (n < 10) {
					text = new StringBuffer().append(text.substring(0, tagIndex)).append((char) (65000 + n))
							.append(text.substring(tagIndex + 3)).toString();
					continue;
				}
				text = new StringBuffer().append(text.substring(0, tagIndex)).append((char) (65000 + n))
						.append(text.substring(tagIndex + 4)).toString();
			}
		}
		return text;
	}

	/**
	 * Called when the canvas is shown: these screens paint only when flagged, so every flag is
	 * raised and the active game is asked to redraw.
	 */
	public final void showNotify() {
		redrawMain = true; // 标志：主界面可以重画

		avatarDirty = true;
		pageChanged = true;
		boardDirty = true; // 标志：好友界面可以重画

		hasMessage = true;
		hallDirty = true; // 标志：游戏大厅可以重绘

		redrawFriend = true;
		redrawMessages = true;

		setupDirty = true; // 标志：可以重新画背包界面

		exitPending = true;

		inputDone = true;

		seatingShown = true;
		tableDirty = true;
		scrollingUp = true;
		emotionDirty = true;

		needsRedraw = true;
		inventoryDirty = true;

		if (baseScreen != null) {
			baseScreen.requestRedraw();
		}

		// Starts the frame loop only if no thread is registered; hideNotify clears this so that
		// showing again starts a fresh thread.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void hideNotify() {
		// '\022' is 18, so while a game screen is active the loop keeps running even after the
		// canvas is hidden.
		if ((this.gameThread != null) && (screenState != '\022')) {
			this.gameThread = null;
		}
	}

	/**
	 * 开启 & 停止线程 控制画面刷新频率
	 */
	public final void run() {
		Thread thread = Thread.currentThread();
		// Ends once hideNotify clears gameThread or a newer thread replaces it.
		while (thread == gameThread) {
			try {
				long startTime = System.currentTimeMillis();
				tickActiveScreen();
				processMessages();
				runStateUpdate();
				repaint(); // 画面刷新频率
				// serviceRepaints waits until paint has run, so the frame is drawn before its time
				// is measured.
				serviceRepaints();
				long currentTime = System.currentTimeMillis();
				long elapsedTime = currentTime - startTime;
				// Pads each frame to 100 ms, about ten frames a second; a frame that ran longer
				// starts the next one at once.
				if (elapsedTime < 100L) {
					Thread.sleep(100L - elapsedTime);
				}
			} catch (Exception localException) {
				// An exception ends only this frame; the loop carries on.
				localException.printStackTrace();
			}
		}
	}

	private static void tickActiveScreen() {
		if ((baseScreen != null) && (baseScreen instanceof DoudizhuGame)) {
			DoudizhuGame game = (DoudizhuGame) baseScreen;
			// The timer advances only in phase 1 with gameState 2 or 3.
			if ((game.phase == 1) && (game.gameState != 0)
					&& ((game.gameState == 2) || (game.gameState == 3))) {
				game.tickTimer();
			}
		}
	}

	private void processMessages() {
		// Takes the next message only when no prompt is open.
		if ((!active) && (entries.size() > 0)) {
			String message = (String) entries.elementAt(0);
			GameScreen.messageType = message.charAt(0);
			GameScreen.frameCounter = message.charAt(1);
			// Type 3 messages are dropped unless messageType2 is 4 or 5; they are still removed
			// from the queue below.
			if ((GameScreen.messageType == 3) && (GameScreen.frameCounter != 4)
					&& (GameScreen.frameCounter != 5)) { // 类型为3且不是好友请求的消息不显示
			} else {
				String content = message.substring(2);
				if ((GameScreen.frameCounter == 4)
						|| (GameScreen.frameCounter == 5)) {
					// For types 4 and 5 the text begins with the sender, ended by character 65532;
					// only the rest is shown.
					int separatorIndex = content.indexOf(65532);
					messageSender = content.substring(0, separatorIndex);
					content = content.substring(separatorIndex + 1);
				}
				// 110 px fits inside the 116 px white body of the prompt.
				GameScreen.addWrappedLines(content, menuItems, 110);
				active = true;
			}
			entries.removeElementAt(0);
		} else if ((active)
				&& ((messageType == 0)
						|| ((messageType == 1) && (GameFlow.currentState != 18))
						|| ((messageType == 2) && (GameFlow.currentState == 19))
						|| (frameCounter == 4) || (GameScreen.frameCounter == 5))) {
			// Select, fire or cancel closes the prompt; showNotify then makes every screen repaint
			// over the area the prompt covered.
			if (softLeftPressed || firePressed || softRightPressed) {
				active = false;
				showNotify();
				if (GameScreen.frameCounter == 5) {
					if (firePressed || softLeftPressed) {
						// For type 5, messageSender holds the request kind in char 0, the name up
						// to character 65531 and the id after it.
						int separatorIndex = messageSender
								.indexOf(65531);
						char requestType = messageSender.charAt(0);
						String friendName = messageSender.substring(1,
								separatorIndex);
						String friendId = messageSender
								.substring(separatorIndex + 1);
						FriendInfo.userId = 10;
						// Kind 0 sends an add request unless canAddFriend holds, kind 1 opens
						// dialog 15 with the code and id, kind 2 reports a refusal.
						if (requestType == 0) {
							if (!GameFlow.canAddFriend(FriendInfo.userId)) {
								GameFlow.sendCommand("28520" + friendName);
								GameFlow.showDialog((byte) 1, "...正在添加好友...", null);
							}
						} else if (requestType == 1) {
							GameFlow.showDialog((byte) 15, friendName, ""
									+ (char) FriendInfo.userId + '\001' + friendId);
						} else if (requestType == 2) {
							GameFlow.showAlert("" + (char) 1 + (char) 0
									+ "添加失败！该玩家拒绝添加好友！");
						}
					}
				} else if (GameScreen.frameCounter == 4) {
					if (firePressed || softLeftPressed) {
						// Type 4 replies with char 0 to accept or char 1 to refuse, followed by
						// the sender.
						GameFlow.sendCommand("28610" + (char) 0 + messageSender);
					} else if (softRightPressed) {
						GameFlow.sendCommand("28610" + (char) 1 + messageSender);
					}
				} else if (GameScreen.frameCounter == 100) {
					if (firePressed || softLeftPressed) {
						// Deletes the friend at friendIndex plus friendOffset in friendKeys, so
						// their sum must be a valid index.
						GameFlow.sendCommand("28530"
								+ (String) chatLog.elementAt(chatScroll
										+ chatCursor));
						GameFlow.showDialog((byte) 1, "...正在删除好友...", null);
					}
				} else if (GameScreen.frameCounter == 101) {
					if (firePressed || softLeftPressed) {
						GameFlow.exitToLobby();
					}
				} else if (GameScreen.frameCounter == 102) {
					if (firePressed || softLeftPressed) {
						GameFlow.sendCommand("20060");
						GameFlow.showDialog((byte) 1, "...正在返回游戏大厅...", null);
					}
				} else if (GameScreen.frameCounter == 103) {
					if (firePressed || softLeftPressed) {
						GameFlow.showDialog((byte) 12, null, null);
					} else if (softRightPressed) {
						GameFlow.showDialog((byte) 17, null, null);
					}
				} else if (GameScreen.frameCounter == 104) {
					if ((firePressed || softLeftPressed)
							&& (baseScreen == null)) {
						GameFlow.sendCommand("20200");
						GameFlow.showDialog(listMode, null, null);
					}
				}
			}
			// Runs after every frame an open prompt is handled, whether or not a key closed it,
			// and before runStateUpdate in the same frame.
			resetKeys(false);
		}
	}

	private void runStateUpdate() {
		// Holds the same lock as paint, so a state's update and its drawing never interleave;
		// instance must be set before the thread starts.
		synchronized (instance) {
			// States 2, 6 and 14 to 17 have no handler and do nothing here.
			switch (screenState) {
			case 0:
				handleMainInput();
				break;
			case 1:
				updateLoadingProgress();
				break;

			case 3:
				updateAvatarSelect();
				break;
			case 4:
				dispatchAction();
				break;
			case 5:
				updateSetupInput();
				break;

			case 7:
				updateHelp();
				break;
			case 8:
				handleHallKeys();
				break;
			case 9:
				updateInfo();
				break;
			case 10:
				handleMessageInput();
				break;
			case 11:
				handleInventoryInput();
				break;
			case 12:
				updateMainMenu();
				break;
			case 13:
				updateChat();
				break;

			case 18:
				updateCurrentScreen();
				break;
			case 19:
				handleInput();
				break;
			case 20:
				update();
				break;
			case 21:
				updateRankings();
				break;
			case 22:
				updateMenu();
				break;

			case 23:
				updateEmotionSelection();
				break;
			}
		}
	}

	/**
	 * 游戏界面绘制
	 */
	public final void paint(Graphics graphics) {
		synchronized (instance) {
			graphics.setFont(font);
			setFullClip(graphics);
			switch (screenState) {
			case 0:
				drawMainScreen(graphics);
				break;
			case 1:
				drawLoadingScreen(graphics);
				break;

			case 3:
				drawAvatarSelect(graphics);
				break;
			case 4:
				drawTextPage(graphics);
				break;
			case 5:
				drawSetup(graphics);
				break;

			case 7:
				paintHelpList(graphics);
				break;
			case 8:
				paintHall(graphics);
				break;
			case 9:
				paintInfo(graphics);
				break;
			case 10:
				paintMessages(graphics);
				break;
			case 11:
				paintInventory(graphics);
				break;
			case 12:
				paintFriends(graphics);
				break;
			case 13:
				paintChat(graphics);
				break;

			case 18:
				paintCurrentScreen(graphics);
				break;
			case 19:
				paintScene(graphics);
				break;
			case 20:
				paintRoomList(graphics);
				break;
			case 21:
				paintRankings(graphics);
				break;
			case 22:
				paintMenu(graphics);
				break;
			case 23:
				paintEmotionPicker(graphics);
				break;
			}
			// Drawn after every state so the prompt always sits on top.
			drawMenuList(graphics); // 提示框绘制
		}
	}

	/**
	 * Uses the same test as processMessages, so a prompt is drawn exactly when keys can close it.
	 */
	private static void drawMenuList(Graphics graphics) {
		if ((active)
				&& ((messageType == 0)
						|| ((messageType == 1) && (GameFlow.currentState != 18))
						|| ((messageType == 2) && (GameFlow.currentState == 19))
						|| (frameCounter == 4) || (frameCounter == 5))) {
			int menuHeight = lineHeight * menuItems.size();
			// Centres the box near y 64: three 14 px lines give menuHeight 42 and menuY 64 - 21 -
			// 16 = 27; a 14 px header starts at menuY + 4, the white body at menuY + 18, a 10 px
			// footer follows it and the bottom cap is at menuY + 28 + menuHeight.
			int menuY = 64 - menuHeight / 2 - 4 - 12;
			drawImageClamped(graphics, tipsPadBackImage, 6, menuY, 116,
					4, 0);
			graphics.setColor(7634100);
			graphics.fillRect(7, menuY + 4, 116, 14);
			graphics.fillRect(7, 14 + menuHeight
					+ menuY + 4, 116, 10);
			drawImageClamped(graphics, tipsPadBackImage, 6, menuHeight + 24 + menuY + 4, 116, 4, 1);
			graphics.setColor(16777215);
			graphics.fillRect(7, 14 + menuY + 4, 116, menuHeight);
			graphics.setColor(0);
			graphics.drawLine(122, 4 + menuY, 122, 4 + menuY
					+ menuHeight + 14 + 10);
			graphics.drawLine(6, 4 + menuY, 6, 4 + menuY
					+ menuHeight + 14 + 10);
			graphics.drawImage(tipsWordImage, 14, 4
					+ menuY, 0);
			// The left arrow shows only on two-choice prompts; the right arrow is always drawn.
			if ((frameCounter == 4) || (frameCounter == 5)
					|| (frameCounter == 100) || (frameCounter == 101)
					|| (frameCounter == 102) || (frameCounter == 103)
					|| (frameCounter == 104)) { // 左右箭头
				drawImageClamped(graphics, tipsButtonImage, 12,
						(menuY + 14 + menuHeight + 4)
								+ 1, 10, 10, 0);
			}
			drawImageClamped(graphics, tipsButtonImage, 107,
					(menuY + 14 + menuHeight + 4) + 1,
					10, 10, 1);
			int itemCount = menuItems.size();
			for (int i = 0; i < itemCount; i++) {
				graphics.drawString(((String) menuItems.elementAt(i)), 9,
						menuY + 14 + 4
								+ lineHeight * i, 0);
			}
		}
	}

	private static void drawDecoratedText(Graphics graphics, String text,
			int x, int y) {
		// The first char picks the colour; the rest are drawn one at a time so characters 65000 to
		// 65020 become 13 px icons, frame c - 65000 of emotionIcon.
		setColorByIndex(graphics, text.charAt(0));
		text = text.substring(1);
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c;
			if (((c = text.charAt(i)) >= 65000) && (c <= 65020)) {
				drawImageClamped(graphics, bannerImage, x, y, 13, 13, c - 65000);
				x += 13;
			} else {
				int width = font.charWidth(c);
				graphics.drawChar(c, x, y, 0);
				x += width;
			}
		}
	}

	private void loadMainImages() {
		panelImage = loadImage("main_word");
		bgImage = loadImage("main_bg");
		frameBgImage = loadImage("main_icon");

		sideArrowImage = loadImage("main_logo");

		versionImage = loadImage("main_version");
		avatarBgImage = loadImage("main_game_name");

		mobileTypeImage = loadImage("main_mobile_type");
		// Set so the new images are painted on the next frame.
		redrawMain = true;
	}

	/**
	 * After this, drawMainScreen must not run with redrawMain set until loadMainImages has loaded
	 * these again.
	 */
	public final void releaseMainImages() {
		panelImage = null;
		bgImage = null;
		frameBgImage = null;

		sideArrowImage = null;

		versionImage = null;
		avatarBgImage = null;
		mobileTypeImage = null;
	}

	private void handleMainInput() {
		// Up and down wrap over six items, 0 to 5; only one key is handled per frame, up first.
		if (upPressed) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 5;
			}
			redrawMain = true;
		} else if (downPressed) {
			selectedIndex += 1;
			if (selectedIndex > 5) {
				selectedIndex = 0;
			}
			redrawMain = true;
		} else if (firePressed || softLeftPressed) {
			// Items 0 and 1 prepare the connection and open their dialog only when GameFlow is not
			// busy.
			if ((selectedIndex == 0) || (selectedIndex == 1)) {
				GameFlow.prepareConnection();
				if (!GameFlow.isBusy()) {
					if (selectedIndex == 0) {
						GameFlow.showDialog((byte) 6, null, null);
					} else if (selectedIndex == 1) {
						GameFlow.showDialog((byte) 2, null, null);
					}
				}
			} else if (selectedIndex == 2) {
				GameFlow.showDialog((byte) 5, 0 + "", GameFlow.currentNick);
			} else if (selectedIndex == 3) {
				GameFlow.showDialog((byte) 7, 0 + "", null);
			} else if (selectedIndex == 4) {
				GameFlow.showDialog((byte) 4, 1 + "", "<示例游戏II><br>"
						+ "开发&运营公司：<br>示例软件有限公司<br>"
						+ "官方网站：<br>wap.game.example<br>www.game.example<br>"
						+ "客服热线：<br>000-00000000<br>" + "客服短信号码：<br>00000000000<br>"
						+ "客服工作时间：<br>周一至周日 9：30-18：00<br>"
						+ "开发团队简介：<br>[程序]<br>甲，乙<br>"
						+ "[策划]<br>丙<br>[美工]<br>丁，戊，己，庚");
			} else if (selectedIndex == 5) {
				GameFlow.exitToLobby();
			}
		}
		resetKeys(false);
	}

	private void drawMainScreen(Graphics graphics) {
		// Draws only when flagged and otherwise keeps the last frame, so any change to this screen
		// must set redrawMain.
		if (redrawMain) {
			redrawMain = false;
			graphics.setColor(0xfff3ba);
			graphics.fillRect(0, 0, 128, 128);

			graphics.drawImage(sideArrowImage, 2, 1, 0);

			graphics.drawImage(bgImage, 18, 69, 0);

			drawArrow(graphics, 59, 61, 0, true);
			drawArrow(graphics, 59, 95, 1, true);
			// 按当前菜单项绘制图标和文字
			drawImageClamped(graphics, frameBgImage, 22, 73, 31, 19, selectedIndex);
			drawImageClamped(graphics, panelImage, 56, 71, 47, 20, selectedIndex);
			graphics.drawImage(avatarBgImage, 2, 106, 0);
			graphics.drawImage(mobileTypeImage, 2, 120, 0);
			// Anchor 24 is RIGHT | TOP, so the version image ends at x 126.
			graphics.drawImage(versionImage, 126, 120, 24);
		}
	}

	private void loadLoadingScreen() {
		highlightImage = loadImage("loading_10gamer");
		loadingProgress = 0;
		// tipIndex starts at -1, so the first load shows tip 0 and later loads cycle through
		// helpTexts.
		tipIndex++;
		if (tipIndex > helpTexts.length - 1) {
			tipIndex = 0;
		}
		addWrappedLines(helpTexts[tipIndex], loadingLines, 106);
	}

	private void releaseLoadingImage() {
		highlightImage = null;
	}

	private void updateLoadingProgress() {
		// The bar grows 4 px a frame, 0 to 104, and starts over once it reaches 108.
		loadingProgress += 4;
		if (loadingProgress >= 108) {
			loadingProgress = 0;
		}
		resetKeys(false);
	}

	private void drawLoadingScreen(Graphics graphics) {
		drawDialogTall(graphics);
		graphics.drawImage(highlightImage, 18, 6, 0);

		drawTextWithOutline(graphics, 16777215, 0, 0, statusText, 64, 22, 17);

		graphics.setColor(16777215);
		// '\r' is 13, so the outline is 109 px wide; the fill starts 1 px inside and is at most
		// 104 px.
		graphics.drawRect(9, 39, '\r' + 96, 5);
		graphics.setColor(16277536);
		graphics.fillRect(9 + 1, 40, loadingProgress, 4);
		graphics.setColor(0);
		// One line is centred at y 51; more lines stack lineHeight apart from there, with anchor
		// 17 being HCENTER | TOP.
		if (loadingLines.size() == 1) {
			graphics.drawString((String) loadingLines.elementAt(0), 64,
					51, 17);
		} else {
			int size = loadingLines.size();
			int y = 51;
			for (int i = 0; i < size; i++) {
				graphics.drawString((String) loadingLines.elementAt(i), 64, y,
						17);
				y += lineHeight;
			}
		}
	}

	private void loadAvatarScreen() {
		iconSheet = loadImage("avatar_arrow");
		dealerImage = loadImage("avatar_back");
		partSheet = loadImage("avatar_show");

		avatarNames = new String[3];
		avatarNames[0] = "嘴巴";
		avatarNames[1] = "眼睛";
		avatarNames[2] = "发型";

		avatarValues = new byte[6];

		avatarPartIndex = 0;
		avatarColorIndex = 0;
		avatarSelected = -1;

		// gender must be set before this runs; any value other than the male one takes base value
		// 10 and the second option set.
		if (gender.equals("男")) { // 根据性别设置不同选项
			avatarValues[0] = 0; // 男性头像
			// Three rows of three values each; the other set uses the same layout offset by 10.
			avatarOptions = new byte[][] { { 4, 5, 6 }, { 1, 2, 3 },
					{ 7, 8, 9 } };
		} else {
			avatarValues[0] = 10; // 女性头像
			avatarOptions = new byte[][] { { 14, 15, 16 }, { 11, 12, 13 },
					{ 17, 18, 19 } };
		}
		avatarValues[4] = -1;
		avatarValues[5] = -1;
		avatarDirty = true;
	}

	private void releaseAvatarScreen() {
		iconSheet = null;
		dealerImage = null;
		partSheet = null;
		avatarValues = null;
		avatarOptions = null;
		avatarNames = null;
		// Also clears the account, nickname and gender strings, so loadAvatarScreen cannot run
		// again until gender is set anew.
		account = null;
		nickName = null;
		gender = null;
		userTitle = null;
	}


	/**
	 * 头像选择
	 */
	private void updateAvatarSelect() {
		if (avatarSelected != -1) {
			avatarColorIndex++;
			if (avatarColorIndex > 1) {
				avatarColorIndex = 0;
				avatarSelected = -1;
			}
		} else if (upPressed) {
			avatarPartIndex--; // 上键
			if (avatarPartIndex < 0) {
				avatarPartIndex = 2;
			}
			avatarSelected = 2;
			avatarDirty = true;
		} else if (downPressed) {
			avatarPartIndex++; // 下键
			if (avatarPartIndex > 2) {
				avatarPartIndex = 0;
			}
			avatarSelected = 3;
			avatarDirty = true;
		} else if (leftPressed) { // 左键上一个
			byte value;
			if ((value = avatarValues[avatarPartIndex + 1]) > 0) {
				avatarValues[avatarPartIndex + 1]--;
			} else {
				avatarValues[avatarPartIndex + 1] = (byte) (avatarOptions[avatarPartIndex].length - 1);
			}
			avatarSelected = 1;
			avatarDirty = true;
		} else if (rightPressed) { // 右键下一个
			byte value;
			if ((value = avatarValues[avatarPartIndex + 1]) < avatarOptions[avatarPartIndex].length - 1) {
				avatarValues[avatarPartIndex + 1]++;
			} else {
				avatarValues[avatarPartIndex + 1] = 0;
			}
			avatarSelected = 0;
			avatarDirty = true;
		} else if (softRightPressed) {
			GameFlow.showDialog((byte) 2, null, null);
		} else if (firePressed || softLeftPressed) {
			GameFlow.userId = account;
			GameFlow.password = userTitle;
			GameFlow.userNickname = nickName;
			GameFlow.gender = gender;
			int genderCode = 0;
			if (gender.equals("\u7537")) {
				genderCode = 1;
			} else if (gender.equals("\u5973")) {
				genderCode = 2;
			}
			String code = "";
			for (int i = 0; i < 6; i++) {
				if (i > 0 && i < 4) {
					code = (new StringBuffer()).append(code)
							.append((char) avatarOptions[i - 1][avatarValues[i]])
							.toString();
				} else if (avatarValues[i] >= 0) {
					code = (new StringBuffer()).append(code)
							.append((char) avatarValues[i]).toString();
				} else {
					code = (new StringBuffer()).append(code).append('\uFA00')
							.toString();
				}
			}
			GameFlow.sendCommand((new StringBuffer()).append("11000s\u03f2\u03e9")
					.append((char) GameFlow.getDeviceWidth()).append((char) GameFlow.getDeviceHeight())
					.append('\uFFFE').append(account).append('\uFFFE')
					.append(nickName).append('\uFFFE').append(userTitle)
					.append('\uFFFE').append(DeviceInfo.model).append('\uFFFE')
					.append((char) genderCode).append(code).toString());
			GameFlow.showDialog((byte) 1, "...\u65B0\u73A9\u5BB6\u6CE8\u518C\u4E2D...",
					null);
		}
		resetKeys(false);
	}

	private void drawAvatarSelect(Graphics graphics) {
		if (avatarDirty) {
			avatarDirty = false;
			graphics.setColor(2826240);
			graphics.fillRect(0, 0, 128, 128);
			graphics.drawImage(dealerImage, 1, 1, 0);
			drawTitle(graphics, "\u9009\u62E9\u5934\u50CF");
			drawTextWithOutline(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append("\u7528\u6237\u540D\uFF1A ")
							.append(account).toString(), 10, 20, 0);
			drawTextWithOutline(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append("\u6635\u79F0\uFF1A ")
							.append(nickName).toString(), 10, 20 + lineHeight,
					0);
			drawTextWithOutline(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append("\u6027\u522B\uFF1A ")
							.append(gender).toString(), 10, 20 + lineHeight * 2,
					0);
			drawButton(graphics, 1, 0);
			drawButton(graphics, 2, 1);
			drawImageClamped(graphics, partSheet, 29, 81, 25, 22,
					avatarValues[0]);
			for (int i = 0; i < 3; i++) {
				byte value;
				if ((value = avatarOptions[i][avatarValues[i + 1]]) >= 0) {
					drawImageClamped(graphics, partSheet, 29, 81, 25, 22,
							value);
				}
			}
			drawOutlinedText(graphics, 8266499, 0xffffff, 0xffffff,
					avatarNames[avatarPartIndex], 97, 83, 17);
			drawOutlinedText(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append(String.valueOf(avatarValues[avatarPartIndex + 1] + 1))
							.append(" / ")
							.append(avatarOptions[avatarPartIndex].length)
							.toString(), 97, 101, 17);
		}
		for (int i = 0; i < 4; i++) {
			int frame;
			if (i == avatarSelected) {
				frame = i + 4;
			} else {
				frame = i;
			}
			switch (i) {
			case 0: // right 
				drawImageClamped(graphics, iconSheet, 56, 88, 8, 8, frame);
				break;
			case 1: // left 
				drawImageClamped(graphics, iconSheet, 19, 88, 8, 8, frame);
				break;
			case 2: // up  
				drawImageClamped(graphics, iconSheet, 38, 71, 8, 8, frame);
				break;
			case 3:// down
				drawImageClamped(graphics, iconSheet, 38, 105, 8, 8, frame);
				break;
			default:
				break;
			}
		}
	}

	private void wrapText() {
		if (profileText.indexOf("<c=") == 0) {
			scrollOffset = Integer.parseInt(profileText.substring(3, 4));
			profileText = profileText.substring(5);
		} else {
			scrollOffset = 0;
		}
		addWrappedLines(profileText, profileLines, 116);
		scrollMax = 92 / lineHeight;
		pageChanged = true;
	}

	private void clearText() {
		scrollStep = 0;
		profileText = null;
		profileLines.removeAllElements();
	}

	private void dispatchAction() {
		if (upPressed || downPressed) {
			if (upPressed) {
				if (pageIndex == 0 || pageIndex == 4) {
					scrollStep--;
					if (scrollStep < 0) {
						scrollStep = 0;
					}
					pageChanged = true;
				}
			} else if (downPressed
					&& (pageIndex == 0 || pageIndex == 4)) {
				int size;
				if ((size = profileLines.size()) > scrollMax
						&& scrollStep < size - scrollMax) {
					scrollStep++;
				}
				pageChanged = true;
			}
			pageIndex++;
			if (pageIndex > 4) {
				pageIndex = 4;
			}
		}
		switch (profileType) {
		case 0: // 玩家须知
			if (firePressed || softLeftPressed) {
				GameFlow.showDialog((byte) 0, null, null);
			}
			break;
		case 1: // 关于我们
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 0, null, null);
			}
			break;
		case 2: // 退出游戏
			if (firePressed || softRightPressed) {
				GameFlow.exitToLobby();
			}
			break;
		case 3:
			if (firePressed || softLeftPressed) {
				GameFlow.continueStartup();
			}
			break;
		case 4:
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 6, null, null);
			}
			break;
		case 5:
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 2, null, null);
			}
			break;
		case 6: // 注册成功
			if (firePressed || softLeftPressed) {
				if (!GameFlow.optionalUpdate && !GameFlow.hasNotice) {
					GameFlow.continueLogin();
				} else {
					GameFlow.showDialog((byte) 4, String.valueOf(14), GameFlow.noticeText);
				}
			}
			break;
		case 7: // 公告
			if (firePressed || softLeftPressed) {
				if (selectedIndex == 0) {
					GameFlow.showDialog((byte) 6, null, null);
				} else if (selectedIndex == 1) {
					GameFlow.showDialog((byte) 2, null, null);
				}
			}
			break;
		case 8: // 游戏帮助
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 7, String.valueOf(infoMode), null);
			}
			break;
		case 9:
			if (firePressed || softRightPressed) {
				GameFlow.showDialog(GameFlow.returnScreen, null, null);
			}
			break;
		case 10: // 系统消息
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 10, null, null);
			}
			break;
		case 11: // 我的宝物
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 11, null, null);
			}
			break;
		case 12: // 添加好友
			if (firePressed || softLeftPressed) {
				if (FriendInfo.status == 0) { // 添加好友
					if (!GameFlow.canAddFriend(FriendInfo.userId)) {
						GameFlow.sendCommand((new StringBuffer()).append("28520")
								.append(FriendInfo.account).toString());
						GameFlow.showDialog((byte) 1, "...\u6B63\u5728\u6DFB\u52A0\u597D\u53CB...",
								null);
					}
				} else if (FriendInfo.status == 2) {
					GameFlow.showNotice(
							(byte) 15,
							"\u6DFB\u52A0\u5931\u8D25\uFF01\u8BE5\u73A9\u5BB6\u62D2\u7EDD\u6DFB\u52A0\u597D\u53CB\uFF01");
				} else {
					GameFlow.showDialog((byte) 15, null, null);
				}
			} else if (softRightPressed) {
				GameFlow.showDialog((byte) 15, null, String.valueOf('\f')
						+ '\u0003');
			}
			break;
		case 13: // 黑板报
			if (firePressed || softRightPressed) {
				GameFlow.showDialog((byte) 19, null, null);
			}
			break;
		case 14:
			if (firePressed || softLeftPressed) {
				try {
					GameFlow.midlet.platformRequest(GameFlow.downloadUrl);
				} catch (ConnectionNotFoundException ex) {
					((Throwable) (ex)).printStackTrace();
				}
				GameFlow.exitToLobby();
			} else if (softRightPressed) {
				if (GameFlow.optionalUpdate) {
					GameFlow.continueLogin();
				}
			}
			break;
		default:
			break;
		}
		if (upReleased || downReleased) {
			pageIndex = 0;
		}
		if (upPressed || downPressed) {
			resetKeys(true);
		} else {
			resetKeys(false);
		}
	}

	private void drawTextPage(Graphics graphics) {
		if (pageChanged) {
			pageChanged = false;
			drawBackground(graphics);
			switch (profileType) {
			case 0: // 玩家须知
				drawTitle(graphics, "\u73A9\u5BB6\u987B\u77E5");
				break;
			case 1: // 关于我们
				drawTitle(graphics, "\u5173\u4E8E\u6211\u4EEC");
				break;
			case 2: // 退出游戏
				drawTitle(graphics, "\u9000\u51FA\u6E38\u620F");
				break;
			case 6: // 注册成功
				drawTitle(graphics, "\u6CE8\u518C\u6210\u529F");
				break;
			case 7: // 公告
				drawTitle(graphics, "\u516C\u544A");
				break;
			case 8: // 游戏帮助
				drawTitle(graphics, "\u6E38\u620F\u5E2E\u52A9");
				break;
			case 10: // 系统消息
				drawTitle(graphics, "\u7CFB\u7EDF\u4FE1\u606F");
				break;
			case 11: // 我的宝物
				drawTitle(graphics, "\u6211\u7684\u5B9D\u7269");
				break;
			case 13: // 黑板报
				drawTitle(graphics, "\u9ED1\u677F\u62A5");
				break;
			default:
				drawTitle(graphics, "\u63D0\u793A");
				break;
			}
			if (profileType == 0 || profileType == 3 || profileType == 6
					|| profileType == 7) {
				drawButton(graphics, 1, 0);
			}
			if (profileType == 1 || profileType == 4 || profileType == 5
					|| profileType == 8 || profileType == 9 || profileType == 10
					|| profileType == 11 || profileType == 13) {
				drawButton(graphics, 2, 1);
			}
			if (profileType == 2) {
				drawButton(graphics, 0, 1);
			}
			if (profileType == 12 || profileType == 14) {
				drawButton(graphics, 4, 0);
			}
			if (profileType == 12 || profileType == 14 && GameFlow.optionalUpdate) {
				drawButton(graphics, 5, 1);
			}
			graphics.setClip(6, 18, 116, 92);
			setColorByIndex(graphics, scrollOffset);
			int y = 18;
			int size;
			int end = size = profileLines.size();
			int more = 0;
			if (size - scrollStep > scrollMax) {
				end = scrollStep + scrollMax;
				more = 1;
			}
			for (int i = scrollStep; i < end; i++) {
				graphics.drawString((String) profileLines.elementAt(i), 6, y, 0);
				y += lineHeight;
			}
			setFullClip(graphics);
			if (scrollStep > 0) {
				drawArrow(graphics, 60, 12, 0, true);
			}
			if (more != 0) {
				drawArrow(graphics, 60, 110, 1, true);
			}
		}
	}

	private void loadSetup() {
		switch (settingsMode) {
		case 0:
			panelY = 0;
			break;
		case 1:
			menuFrameImage = loadImage("menu");
			menuTextImage = loadImage("advance_menu");
			break;
		default:
			break;
		}
		chipImage = loadImage("setup_select_icon");
		boardImage = loadImage("setup_select_bg");
		setupValues = new int[setupKeys.length];
		for (int i = 0; i < setupValues.length; i++) {
			setupValues[i] = GameFlow.getSetting(setupKeys[i]);
		}
		cursorY = 0;
		if (setupKeys.length < 2) {
			cursorX = setupKeys.length;
		} else {
			cursorX = 2;
		}
		panelX = 0;
		boardDirty = true;
	}

	private void releaseSetupImages() {
		menuFrameImage = null;
		menuTextImage = null;
		chipImage = null;
		boardImage = null;
	}

	private void updateSetupInput() {
		if (panelY == 1) {
			if (upPressed) { // 上键
				panelWidth--;
				if (panelWidth < 0) {
					panelWidth = 1;
				}
			} else if (downPressed) { // 下键
				panelWidth++;
				if (panelWidth >= 2) {
					panelWidth = 0;
				}
			} else if (firePressed || softLeftPressed || softRightPressed) {
				panelY = 0;
				if (firePressed || softLeftPressed) {
					if (panelWidth == 0) {
						saveSetup();
					} else {
						GameFlow.showDialog((byte) 16, null, String.valueOf('\u0005'));
					}
				}
			}
		} else if (upPressed) { // 相应上键
			panelX--;
			if (panelX < 0) {
				if (cursorY > 0) {
					cursorY -= 2;
					cursorX = cursorY + 2;
					panelX = 1;
				} else {
					panelX = 0;
				}
			}
		} else if (downPressed) {
			panelX++;
			if (panelX >= cursorX - cursorY && cursorX == setupKeys.length) {
				panelX--;
			} else if (panelX > 1 && cursorX < setupKeys.length) {
				cursorY += 2;
				cursorX += 2;
				if (cursorX > setupKeys.length) {
					cursorX = setupKeys.length;
				}
				panelX = 0;
			}
		} else if (leftPressed) { // 相应左键
			int index = panelX + cursorY;
			setupValues[index]--;
			if (setupValues[index] < 0) {
				setupValues[index] = 0;
			}
		} else if (rightPressed) {
			int index = panelX + cursorY;
			setupValues[index]++;
			if (setupValues[index] >= GameFlow.settingOptions[setupKeys[index]].length) {
				setupValues[index] = GameFlow.settingOptions[setupKeys[index]].length - 1;
			}
		} else if (firePressed || softLeftPressed) {
			if (settingsMode == 1 && softLeftPressed) {
				panelY = 1;
			} else if (settingsMode == 0) {
				GameFlow.applySettings(setupKeys, setupValues);
				GameFlow.saveSettings();
				setupKeys = null;
				setupValues = null;
				GameFlow.showDialog((byte) 0, null, null);
			} else {
				saveSetup();
			}
		} else if (softRightPressed) {
			if (settingsMode == 0) {
				GameFlow.showDialog((byte) 0, null, null);
			} else {
				GameFlow.showDialog((byte) 8, null, null);
			}
		}
		if (lastKeyPressed != 99999) {
			boardDirty = true;
		}
		resetKeys(false);
	}

	private void drawSetup(Graphics graphics) {
		if (boardDirty) {
			boardDirty = false;
			drawBackground(graphics);
			drawTitle(graphics, "\u6E38\u620F\u8BBE\u7F6E");
			if (settingsMode == 0) {
				drawButton(graphics, 1, 0);
			} else {
				drawButton(graphics, 3, 0);
			}
			drawButton(graphics, 2, 1);
			int row = 0;
			int count = 0;
			Object placeholder = null;
			for (int i = cursorY; i < cursorX; i++) {
				int bgFrame;
				if (panelX == row) {
					bgFrame = 0;
					graphics.setColor(0);
				} else {
					bgFrame = 1;
					graphics.setColor(2826240);
				}
				drawImageClamped(graphics, boardImage, 8, 21 + row * 45, 112,
						37, bgFrame);
				String label;
				if (GameFlow.settingValueLabels[setupKeys[i]] != null) {
					label = (new StringBuffer())
							.append(GameFlow.settingNames[setupKeys[i]])
							.append(GameFlow.settingValueLabels[setupKeys[i]][setupValues[i]])
							.toString();
				} else {
					label = GameFlow.settingNames[setupKeys[i]];
				}
				graphics.drawString(label, 11, 23 + row * 45, 0);
				int length = GameFlow.settingOptions[setupKeys[i]].length;
				for (int j = 0; j < length; j++) {
					int optFrame;
					if (j == setupValues[i]) {
						optFrame = 0;
					} else {
						optFrame = 1;
					}
					int optX = 19 + j * 34;
					int optY = 42 + row * 45;
					if (length == 2 && j == 1) {
						optX += 34;
					}
					drawImageClamped(graphics, chipImage, optX, optY, 10, 12,
							optFrame);
					graphics.drawString(GameFlow.settingOptions[setupKeys[i]][j], optX
							+ 10 + 2, optY, 0);
				}
				row++;
			}
			if (cursorY > 0) {
				drawArrow(graphics, 60, 12, 0, true);
			}
			if (cursorX < setupKeys.length) {
				drawArrow(graphics, 60, 110, 1, true);
			}
			if (panelY == 1) {
				drawPanel(graphics, panelWidth);
			}
		}
	}

	private static void saveSetup() {
		GameFlow.sendCommand((new StringBuffer()).append("28600")
				.append((char) setupValues[0])
				.append((char) setupValues[1])
				.append((char) setupValues[4]).toString());
		GameFlow.showDialog((byte) 1, "...\u6B63\u5728\u4FEE\u6539\u6E38\u620F\u8BBE\u7F6E...", null); // 正在修改游戏设置
	}

	private void loadHelp() {
		menuFrameImage = loadImage("menu");
		menuTextImage = loadImage("help_menu_word");
		headerImage = loadImage("help_icon");
		helpChoice = 0;
		listBottom = 0;
		listTop = 1;
		hasMessage = true;
	}

	private void releaseHelpImages() {
		menuFrameImage = null;
		menuTextImage = null;
		headerImage = null;
	}

	/**
	 * 帮助
	 */
	private void updateHelp() {
		if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed) {
			hasMessage = true;
		}
		switch (helpCursor) {
		case 0:
			if (firePressed) {
				if (helpScroll == 0) {
					GameFlow.showDialog((byte) 4, String.valueOf(8),
							(new StringBuffer())
									.append(GameFlow.helpQuestions[helpItem + helpCategory])
									.append("<br>")
									.append(GameFlow.helpAnswers[helpItem + helpCategory])
									.toString()); // 提示栏显示
				} else if (helpScroll == 1) {
					GameFlow.sendCommand((new StringBuffer()).append("09310")
							.append(GameFlow.onlineHelpIds[helpItem + helpCategory])
							.toString());
					GameFlow.showDialog((byte) 1,
							"...\u6B63\u5728\u8BF7\u6C42\u5728\u7EBF\u5E2E\u52A9\u4FE1\u606F...",
							null); // 正在请求在线帮助信息
				} else {
					try {
						if (helpItem + helpCategory == 0) {
							GameFlow.midlet.platformRequest("tel:01234567890"); // 客服
						} else if (helpItem + helpCategory == 1) {
							GameFlow.midlet.platformRequest("http://wap.example");
						}
					} catch (ConnectionNotFoundException ex) {
						((Throwable) (ex)).printStackTrace();
					}
				}
			} else if (softLeftPressed) {
				helpTint = 13421772;
				helpCursor = 1;
			} else if (softRightPressed) {
				if (infoMode == 0) {
					GameFlow.showDialog((byte) 0, null, null);
				} else if (infoMode == 1) {
					GameFlow.showDialog((byte) 8, null, null);
				}
			} else if (upPressed) { // 上键
				if (helpChoice == 0 || helpChoice == 4) {
					helpItem--;
					if (helpItem < 0) {
						helpItem = 0;
						helpCategory--;
						if (helpCategory < 0) {
							helpCategory = 0;
						}
					}
				}
			} else if (downPressed && (helpChoice == 0 || helpChoice == 4)) {
				helpItem++; // 下键
				int visible = 5;
				int length;
				if ((length = GameFlow.helpTitles[helpScroll].length) < 5) {
					visible = length;
				}
				if (helpItem >= visible) {
					helpItem = visible - 1;
					if (length > 5 && helpCategory < length - 5) {
						helpCategory++;
					}
				}
			}
			if (upPressed || downPressed) {
				listTop = 1;
				listBottom = 0;
				helpChoice++;
				if (helpChoice > 4) {
					helpChoice = 4;
				}
			}
			if (upReleased || downReleased) {
				helpChoice = 0;
			}
			if (upPressed || downPressed) {
				resetKeys(true);
			} else {
				resetKeys(false);
			}
			break;
		case 1:
			if (upPressed) { // 上键
				listOffset--;
				if (listOffset < 0) {
					listOffset = 2;
				}
			} else if (downPressed) { // 下键
				listOffset++;
				if (listOffset >= 3) {
					listOffset = 0;
				}
			} else if (firePressed || softLeftPressed || softRightPressed) {
				helpCursor = 0;
				helpTint = 0;
				if (firePressed || softLeftPressed) {
					if (listOffset == 0) {
						helpScroll = 0; // 常见问题
					} else if (listOffset == 1) {
						if (GameFlow.onlineHelpList == null) {
							if (!GameFlow.isBusy()) {
								GameFlow.prepareConnection(); // 主菜单的帮助还没有连接
								GameFlow.sendCommand("09300");
								GameFlow.showDialog(
										(byte) 1,
										"...\u6B63\u5728\u8BF7\u6C42\u5728\u7EBF\u5E2E\u52A9\u5217\u8868...",
										null); // 正在请求在线帮助列表...
							}
						} else {
							helpScroll = 1; // 在线帮助
						}
					} else {
						helpScroll = 2; // 联系我们
					}
					helpCategory = 0;
					listTop = 1;
					listBottom = 0;
					helpChoice = 0;
					helpItem = 0;
				}
			}
			resetKeys(false);
			break;
		default:
			break;
		}
	}

    /**
     * Draws the topics of helpScroll in rows 18 pixels apart starting at y 19, with text clipped
     * to a 95-pixel box.
     */
    private void paintHelpList(Graphics g){
        String[] topics = GameFlow.helpTitles[helpScroll];
        int count = topics.length;
        if (hasMessage){
            hasMessage = false;
            drawDialogSmall(g);
            drawTitle(g, "游戏帮助");
            drawButton(g, 3, 0);
            drawButton(g, 2, 1);
            if (count > 0){
                g.setColor(helpTint);
                int end = count;
                boolean hasMore = false;
                // Worked example with 8 topics: at helpCategory 2, six remain, so end is 7 and the
                // down arrow shows; at helpCategory 3, five remain, so end is 8 and no arrow shows.
                if (count - helpCategory > 5){
                    end = helpCategory + 5;
                    hasMore = true;
                }
                int row = 0;
                for (int index = helpCategory; index < end; index++){
                    String topic = topics[index];
                    // The highlighted row is skipped here because it is drawn separately below on
                    // every call.
                    if (row != helpItem){
                        drawImageClamped(g, headerImage, 8, 20+row*18, 15, 15, helpScroll);
                        g.setClip(25, 19+row*18, 95, 17);
                        drawCenteredText(g, topic, 25, 27+row*18, false);
                        setFullClip(g);
                    }
                    row++;
                }
                if (helpCategory > 0) drawArrow(g, 60, 12, 0, true);
                if (hasMore) drawArrow(g, 60, 110, 1, true);
            }
        }
        // The count check keeps an empty category from indexing topics.
        if (count > 0){
            String topic = topics[helpCategory+helpItem];
            listBottom++;
            // scroll the selected line sideways when it is wider than the list
            if (listBottom > 5){
                // Pulling the counter back keeps it just above the threshold, so each later paint
                // shifts the text again.
                listBottom--;
                int width = font.stringWidth(topic);
                if (width > 95){
                    listTop -= 4;
                    // The slide stops one step past the overflow. Example: a width of 120 gives a
                    // limit of 29, so listTop goes -4, -8 … -28; -32 exceeds the limit and is
                    // undone, leaving it at -28.
                    if (-listTop > width - 95 + 4) listTop += 4;
                }
            }
            // The frame is drawn before the icon and clipped text so the highlighted row is
            // repainted on top of it on each call.
            g.drawImage(listSelectedImage, 6, 19+helpItem*18, 0);
            drawImageClamped(g, headerImage, 8, 20+helpItem*18, 15, 15, helpScroll);
            g.setClip(25, 19+helpItem*18, 95, 17);
            g.setColor(helpTint);
            drawCenteredText(g, topic, 25+listTop, 27+helpItem*18, false);
            setFullClip(g);
        }
        // A panel state of 1 overlays drawPanel for listOffset on top of the list.
        if (helpCursor == 1){
            drawPanel(g, listOffset);
        }
    }
    /**
     * Loads the hub images, pre-wraps the six GameFlow.helpTopicTitles entries, and requests a
     * full redraw.
     */
    private void loadHallImages(){
        hallBgImage = loadImage("mz_icon_bg");
        bigIcon = loadImage("mz_icon_big");
        smallIcon = loadImage("mz_icon_small");
        titleWord = loadImage("mz_word");
        hallWord = loadImage("my_zone_hall_word");
        padImage = loadImage("mz_pad");
        hallArrowImage = loadImage("arrow_5");
        padLabels = new String[6][];
        Vector lines = new Vector(5,1);
        for(int index = 0; index < 6; index++) {
            addWrappedLines(GameFlow.helpTopicTitles[index], lines, 106);
            padLabels[index] = new String[lines.size()];
            lines.copyInto(padLabels[index]);
            // The Vector is reused for every entry, so it must be emptied or later entries would
            // include earlier lines.
            lines.removeAllElements();
        }
        hallDirty = true;
    }
    /**
     * Only images are dropped; padLabels stays built.
     */
    private void releaseHallImages()
    {
        hallBgImage = null;
        bigIcon = null;
        smallIcon = null;
        titleWord = null;
        hallWord = null;
        padImage = null;
        hallArrowImage = null;
    }
    /**
     * Only one key action runs per call, because of the else-if chain, and resetKeys clears the
     * flags afterwards.
     */
    private void handleHallKeys(){
        if (leftPressed){
            hallCursor--;
            // Wrap-around example: moving back from entry 0 selects entry 5.
            if(hallCursor < 0) hallCursor = 5;
            hallDirty = true;
        } else if (rightPressed){
            hallCursor++;
            if(hallCursor > 5) hallCursor = 0;
            hallDirty = true;
        } else if(softRightPressed){
            // Back consumes one pending flag per press, in the order hasNotice,
            // hasFriendRequest, hasChatTab. Only when none is set does it enter the game and open
            // screen 1.
            if(hasNotice){
                hasNotice = false;
                GameFlow.showDialog((byte)20,null,null);
            }else if(hasFriendRequest){
                hasFriendRequest = false;
                GameFlow.showDialog((byte)19,null,null);
            }else if(hasChatTab){
                hasChatTab = false;
                GameFlow.showDialog((byte)22,null,null);
            }else{
                GameFlow.sendCommand("20060");
                GameFlow.showDialog((byte)1,"...正在进入游戏大厅...",null);
            }
        }else if(firePressed || softLeftPressed){
            if(hallCursor == 0){
                GameFlow.showDialog((byte)9,String.valueOf(0),null);
            }else if(hallCursor == 1){
                GameFlow.showDialog((byte)12,null,null);
            }else if(hallCursor == 2){
                GiftInfo.target = null;
                GameFlow.showDialog((byte)11,null,null);
            }else if(hallCursor == 3){
                GameFlow.showDialog((byte)10,null,null);
            }else if(hallCursor == 4){
                GameFlow.showDialog((byte)5,String.valueOf(1),GameFlow.currentNick);
            }else if(hallCursor == 5){
                GameFlow.showDialog((byte)7,String.valueOf(1),null);
            }
        }
        resetKeys(false);
    }
    /**
     * Draws nothing unless hallDirty is set, so the key handler must set it after any
     * change.
     */
    private void paintHall(Graphics g){
        if (hallDirty){
            hallDirty = false;
            drawBackground(g);
            g.drawImage(padImage, 7, 4, 0);
            g.drawImage(hallBgImage, 1, 65, 0);
            // The back button replaces the hall word image while any flag that the back key would
            // consume is still set.
            if(hasFriendRequest || hasChatTab || hasNotice){
                drawButton(g,2,1);
            }else{
                g.drawImage(hallWord, 79, 114, 0);
            }
            drawButton(g,1,0);

            // the three icons after the selected one, wrapping around
            int icon = hallCursor + 1;
            if (icon > 5) icon = 0;
            // Example: with hallCursor at 4 the three slots show icons 5, 0 and 1, each slot 25
            // pixels right of the previous one.
            for (int slot = 0; slot < 3; slot++){
                drawImageClamped(g, smallIcon, 47 + slot*25, 84, 19, 16, icon);
                icon++;
                if (icon > 5) icon = 0;
            }

            drawImageClamped(g, bigIcon, 12, 79, 29, 26, hallCursor);
            drawImageClamped(g, hallArrowImage, 3, 87, 6, 10, 0);
            drawImageClamped(g, hallArrowImage, 118, 87, 6, 10, 1);
            drawImageClamped(g, titleWord, 10, 7, 45, 12, hallCursor);
            g.setColor(0);
            // Description lines start at y 22 and are spaced by lineHeight.
            for (int line = 0; line < padLabels[hallCursor].length; line++){
                g.drawString(padLabels[hallCursor][line], 10, 22 + line*lineHeight, 0);
            }
        }
    }
    /**
     * The avatar is chosen by hallMode before friendKeys is created. buildInfoLines must run last
     * because it fills that Vector.
     */
    private void initInfo(){
        friendsHeaderImage = loadImage("player_info_menu");
        if (hallMode == 0){
            friendsImage = createLabelImage(new StringBuffer().append(GameFlow.avatarPrefix)
                    .append((char) GameFlow.avatarCode).toString());
        }else if(hallMode == 1){
            // chatScroll + chatCursor must be a valid index into chatLog, and its key must
            // be present in friendData.
            String key = (String)chatLog.elementAt(chatScroll + chatCursor);
            friendsImage = createLabelImage(getField((String)friendData.get(key), (byte)8));
        }else{
            friendsImage = createLabelImage(extractField(currentSlotData(), 15));
        }
        // Scroll, hold and slide state are reset so a reopened profile starts at its first line.
        friendCursor = 0;
        friendPageCount = 0;
        friendKeys = new Vector(5,3);
        friendCount = 0;
        friendPage = 1;
        friendOffset = 0;
        buildInfoLines();
    }
    /**
     * friendKeys is null after this call, so buildInfoLines and paintInfo must not run again until
     * initInfo has been called.
     */
    private void releaseInfo(){
        friendsHeaderImage = null;
        friendsImage = null;
        friendKeys.removeAllElements();
        friendKeys = null;
    }
    /**
     * Rebuilds every line for the current hallMode, sets friendTextDelay, and requests a full repaint;
     * it can be called again to refresh an open profile.
     */
    public final void buildInfoLines(){
        friendKeys.removeAllElements();
        if (hallMode == 0){
            friendTextDelay = GameFlow.userIcon;
            friendKeys.addElement("---基本信息---");
            friendKeys.addElement("用户名：" + GameFlow.userId);
            friendKeys.addElement("昵称：" + GameFlow.userNickname);
            friendKeys.addElement("身份：" + GameFlow.idCard);
            friendKeys.addElement("性别：" + GameFlow.gender);
            friendKeys.addElement("俱乐部：" + GameFlow.guildName);
            friendKeys.addElement("上次游戏所得水晶数：" + GameFlow.lastCrystals);
            friendKeys.addElement("总水晶：" + GameFlow.totalCrystals);
            friendKeys.addElement("总在线时长：" + GameFlow.totalOnlineMinutes + "分钟");
            friendKeys.addElement("签名：" + (GameFlow.signature.equals("") ? "无" : GameFlow.signature));
            if(gameName != null){
                friendKeys.addElement("---" + gameName + "---");
                friendKeys.addElement("游戏积分：" + GameFlow.gamePoints + "分");
                friendKeys.addElement("称号：" + GameFlow.formatScore(GameFlow.gamePoints));
                friendKeys.addElement("总局数：" + GameFlow.totalRounds + "局");
                friendKeys.addElement("胜利局数：" + GameFlow.winRounds + "局");
                String winRate;
                String breakRate;
                // The zero check avoids dividing by zero. Otherwise rates are truncated integers:
                // 7 wins out of 9 rounds gives 700 / 9 = 77.
                if(GameFlow.totalRounds == 0){
                    winRate = "0";
                    breakRate = "0";
                }else{
                    winRate = "" + (GameFlow.winRounds * 100 / GameFlow.totalRounds);
                    breakRate = "" + (GameFlow.breakRounds * 100 / GameFlow.totalRounds);
                }
                friendKeys.addElement("胜率：" + winRate + "%");
                friendKeys.addElement("断线率：" + breakRate + "%");
            }
            friendKeys.addElement("---扩展信息---");
            friendKeys.addElement("年龄：" + GameFlow.age);
            friendKeys.addElement("生肖：" + GameFlow.zodiacName(GameFlow.zodiac));
            friendKeys.addElement("星座：" + GameFlow.starSignName(GameFlow.starSign));
            friendKeys.addElement("血型：" + GameFlow.bloodTypeName(GameFlow.bloodType));
            friendKeys.addElement("职业：" + GameFlow.occupation);
            friendKeys.addElement("手机号：" + GameFlow.phoneNumber);
            friendKeys.addElement("地区：" + GameFlow.region);
            friendKeys.addElement("爱好：" + GameFlow.hobby);
        }else if(hallMode == 1){
            String key = (String)chatLog.elementAt(chatScroll + chatCursor);
            String data = (String)friendData.get(key);
            // Integer.parseInt throws NumberFormatException if field 3 is not a number.
            friendTextDelay = Integer.parseInt(getField(data, (byte)3));
            friendKeys.addElement("---基本信息---");
            friendKeys.addElement("昵称：" + getField(data, (byte)6));
            // The location line appears only when field 0 is "1" or "3"; an empty location field
            // is shown as the hall text.
            if(getField(data, (byte)0).equals("1") || getField(data, (byte)0).equals("3")){
                friendKeys.addElement("所在位置："
                        + (getField(data, (byte)5).equals("") ? "游戏大厅" : getField(data, (byte)5)));
            }
            friendKeys.addElement("身份：" + getField(data, (byte)11));
            friendKeys.addElement("性别：" + getField(data, (byte)9));
            friendKeys.addElement("俱乐部：" + getField(data, (byte)7));
            friendKeys.addElement("总在线时长：" + getField(data, (byte)4) + "分钟");
            friendKeys.addElement("签名：" + (getField(data, (byte)10).equals("") ? "无" : getField(data, (byte)10)));
            // The extended section is added only when field 12 equals "0".
            if(getField(data, (byte)12).equals("0")){
                friendKeys.addElement("---扩展信息---");
                friendKeys.addElement("年龄：" + getField(data, (byte)13));
                friendKeys.addElement("生肖：" + getField(data, (byte)14));
                friendKeys.addElement("星座：" + getField(data, (byte)15));
                friendKeys.addElement("血型：" + getField(data, (byte)16));
                friendKeys.addElement("职业：" + getField(data, (byte)17));
                friendKeys.addElement("手机号：" + getField(data, (byte)18));
                friendKeys.addElement("地区：" + getField(data, (byte)19));
                friendKeys.addElement("爱好：" + getField(data, (byte)20));
            }
        }else {
            // Here the win and break rates are printed as stored in the record rather than
            // computed.
            String data = currentSlotData();
            friendTextDelay = Integer.parseInt(extractField(data, 16));
            friendKeys.addElement("---基本信息---");
            friendKeys.addElement("昵称：" + extractField(data, 11));
            friendKeys.addElement("网络：" + extractField(data, 9));
            friendKeys.addElement("身份：" + extractField(data, 13));
            friendKeys.addElement("性别：" + extractField(data, 14));
            friendKeys.addElement("俱乐部：" + (extractField(data, 12).equals("") ? "无" : extractField(data, 12)));
            friendKeys.addElement("总在线时长：" + extractField(data, 8) + "分钟");
            friendKeys.addElement("签名：" + (extractField(data, 17).equals("") ? "无" : extractField(data, 17)));
            friendKeys.addElement("---" + gameName + "---");
            friendKeys.addElement("游戏积分：" + extractField(data, 7) + "分");
            friendKeys.addElement("称号：" + GameFlow.formatScore(Integer.parseInt(extractField(data, 7))));
            friendKeys.addElement("总局数：" + extractField(data, 3) + "局");
            friendKeys.addElement("胜利局数：" + extractField(data, 4) + "局");
            friendKeys.addElement("胜率：" + extractField(data, 5) + "%");
            friendKeys.addElement("断线率：" + extractField(data, 6) + "%");
        }
        redrawFriend = true;
    }
    private void updateInfo(){
        // A full repaint is requested when lastKeyPressed or lastKeyReleased differ from the values
        // tested here, or when a vertical key is down.
        if(lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed){
            redrawFriend = true;
        }
        // Select or fire acts only in mode 0, where it opens screen 25; in other modes these keys
        // do nothing.
        if(!softLeftPressed && !firePressed){
            if(softRightPressed){
                if(hallMode == 0){
                    // In mode 0, a set listDirty sends one back press to screen 19 and is
                    // cleared. A later press goes to screen 8.
                    if(listDirty){
                        listDirty = false;
                        GameFlow.showDialog((byte)19,null,null);
                    }else{
                        GameFlow.showDialog((byte)8,null,null);
                    }
                }else if(hallMode == 1){
                    GameFlow.showDialog((byte)12,null,null);
                }else{
                    GameFlow.showDialog((byte)19,null,null);
                }
            }else if(upPressed){
                if(friendCursor == 0 || friendCursor == 4){
                    friendOffset--;
                    // Moving up from the top row scrolls the window instead, stopping at friendCount
                    // 0.
                    if(friendOffset < 0){
                        friendOffset = 0;
                        friendCount--;
                        if(friendCount < 0) friendCount = 0;
                    }
                }
            }else if(downPressed && (friendCursor == 0 || friendCursor == 4)){
                friendOffset++;
                // At most four rows are visible. Example: with 10 lines, pressing down on row 3
                // keeps friendOffset at 3 and raises friendCount, up to 6.
                int visible = 4;
                int size = friendKeys.size();
                if(size < 4) visible = size;
                if(friendOffset >= visible){
                    friendOffset = visible - 1;
                    if(size > 4 && friendCount < size - 4) friendCount++;
                }
            }
        }else if(hallMode == 0){
            GameFlow.showDialog((byte)25,null,null);
        }
        // A vertical move restarts the sideways slide, so the newly highlighted line first appears
        // unshifted.
        if(upPressed || downPressed){
            friendPage = 1;
            friendPageCount = 0;
            friendCursor++;
            if(friendCursor > 4) friendCursor = 4;
        }
        // Releasing the key resets friendCursor, so the next press moves immediately.
        if(upReleased || downReleased) friendCursor = 0;
        // The resetKeys argument depends on whether a vertical key is still down.
        if(!upPressed && !downPressed){
            resetKeys(false);
            return;
        }
        resetKeys(true);
    }
    /**
     * Shows up to four info lines in rows 18 pixels apart from y 39, with text clipped to 112
     * pixels beside the avatar.
     */
    private void paintInfo(Graphics g){
        if (redrawFriend){
            redrawFriend = false;
            drawDialogSmall(g);
            if(hallMode == 0){
                drawTitle(g, "个人信息");
            }else{
                drawTitle(g, "玩家资料");
            }
            if(hallMode == 0){
                // The banner image is drawn only on the local player's own profile.
                g.drawImage(friendsHeaderImage, 5, 114, 0);
            }
            drawButton(g,2,1);
            g.drawImage(friendsImage, 10, 19, 0);
            setColorByIndex(g,friendTextDelay);
            int size = friendKeys.size();
            int end = size;
            boolean hasMore = false;
            if(size - friendCount > 4){
                end = friendCount + 4;
                hasMore = true;
            }
            int row = 0;
            for(int index = friendCount; index < end; index++){
                String line = (String)friendKeys.elementAt(index);
                if(row != friendOffset){
                    g.setClip(8, 39 + row * 18, 112, 17);
                    drawCenteredText(g, line, 8, 47 + row * 18, false);
                    setFullClip(g);
                }
                row++;
            }
            if(friendCount > 0){
                drawArrow(g, 60, 32, 0, true);
            }
            if(hasMore){
                drawArrow(g, 60, 111, 1, true);
            }
        }
        // friendKeys must not be empty, since friendCount + friendOffset is read unguarded.
        String selected = (String)friendKeys.elementAt(friendCount + friendOffset);
        friendPageCount++;
        // scroll the selected line sideways when it is wider than the list
        if(friendPageCount > 5){
            friendPageCount--;
            int width = font.stringWidth(selected);
            if(width > 112){
                friendPage -= 4;
                // Example: a width of 140 gives a limit of 32. friendPage goes 1, -3 … -31; -35
                // exceeds the limit and is undone, so the text stops at -31.
                if(-friendPage > width - 112 + 4)
                    friendPage += 4;
            }
        }
        g.drawImage(listSelectedImage, 6, 39 + friendOffset * 18, 0);
        g.setClip(8, 39 + friendOffset * 18, 112, 17);
        setColorByIndex(g, friendTextDelay);
        drawCenteredText(g, selected, 8 + friendPage, 47 + friendOffset * 18, false);
        setFullClip(g);
    }
    /**
     * The static goldImage and cursorImage are reassigned here along with two instance images,
     * after which reset is called.
     */
    private void loadSetupScreen(){
        goldImage = loadImage("player_online");
        cursorImage = loadImage("msg_speaker");
        friendIcon = loadImage("sys_info_menu");
        friendArrowImage = loadImage("person_msg");
        reset();
    }
    /**
     * Also nulls the static goldImage and cursorImage, so any other user of them must reload
     * first.
     */
    private void releaseMessageImages(){
        goldImage = null;
        cursorImage = null;
        friendIcon = null;
        friendArrowImage = null;
    }

    // 在线状态
    // 我的好友图片
    private Image friendWordImage1;
    private Image friendWordImage2;
    private Image friendWordImage3;

    // 信息菜单按键解析
    private void handleMessageInput()
    {
        if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed)
        {
            redrawMessages = true;
        }
        if (firePressed || softLeftPressed)
        {
            messagePage = 1;
            // 信息列表大于0个信息
            if (messageList.size() > 0)
            {
                // 获取选中信息
                String message = (String) messageList.elementAt(messageCount + messageOffset);
                // 已读标记(0=未读)
                char markChar = message.charAt(0);
                // 信息类型
                char reason = message.charAt(4);
                // 提取id
                int friendId = GameFlow.charsToInt(message.charAt(1), message.charAt(2));
                // 信息内容
                String hintInfo1 = message.substring(5);
                // 类型4/5的信息去掉分隔符之前的部分
                String hintInfo = reason == '\u0004' || reason == '\u0005'? hintInfo1.substring(hintInfo1.indexOf('\uFFFC') + 1): hintInfo1;
                if (markChar == '\0')
                {
                    // 将该信息已读
                    messageList.setElementAt(String.valueOf('\u0001').concat(message.substring(1)), messageCount + messageOffset);
                    if (reason != '\n')
                    {
                        unreadMessageCount--;
                        if (unreadChatCount > 0)
                        {
                            unreadKind = 0;
                        }
                    }
                    if (friendId != 0)
                    {
                        GameFlow.sendCommand(new StringBuffer().append("20700").append(GameFlow.formatId(friendId)).toString());
                    }
                }
                if (reason != '\u0004' && reason != '\u0005' || markChar != 0)
                {
                	GameFlow.showDialog((byte) 4, String.valueOf(10), hintInfo);
                } else {
                	entries.addElement(message.substring(3));
                }
            }
        } else if (softRightPressed)
        {
            if (listDirty)
            {
                listDirty = false;
                GameFlow.showDialog((byte) 19, null, null);
            } else
            {
                GameFlow.showDialog((byte) 8, null, null);
            }
        } else if (upPressed)
        {
            // 上箭头
            if (messageCursor == 0 || messageCursor == 4)
            {
                messageOffset--;
                if (messageOffset < 0)
                {
                    messageOffset = 0;
                    messageCount--;
                    if (messageCount < 0)
                    {
                        messageCount = 0;
                    }
                }
            }
        } else if (downPressed)
        {
            if (messageCursor == 0 || messageCursor == 4)
            {
                messageOffset++;
                int listRows = 5;
                // 信息数量
                int totalStates = messageList.size();
                if (totalStates < 5)
                {
                    listRows = totalStates;
                }
                if (messageOffset >= listRows)
                {
                    messageOffset = listRows - 1;
                    if (totalStates > 5 && messageCount < totalStates - 5)
                    {
                        messageCount++;
                    }
                }
            }
        }
        if (upPressed || downPressed)
        {
            // 文字重绘偏移
            messagePage = 1;
            messagePageCount = 0;
            messageCursor++;
            if (messageCursor > 4)
            {
                messageCursor = 4;
            }
        }
        // 按键释放状态还原
        if (upReleased || downReleased)
        {
            messageCursor = 0;
        }
        if (upPressed || downPressed)
        {
            resetKeys(true);
        } else
        {
            resetKeys(false);
        }
    }

    // 信息列表界面绘制
    private void paintMessages(Graphics graphics)
    {
        if (redrawMessages)
        {
            redrawMessages = false;
            drawBackground(graphics);
            drawTitle(graphics, "\u7cfb\u7edf\u4fe1\u606f");
            graphics.drawImage(friendIcon, 5, 114, 0);
            drawButton(graphics, 2, 1);
            if (messageList.size() > 0)
            {
                int totalStates3 = messageList.size();
                int listRows2 = totalStates3;
                boolean hasMore2 = false;
                if (listRows2 - messageCount > 5)
                {
                    listRows2 = messageCount + 5;
                    hasMore2 = true;
                }
                int count2 = 0;
                for (int index = messageCount; index < listRows2; index++)
                {
                    String text = (String) messageList.elementAt(index);
                    char type2 = text.charAt(4);
                    String hintInfo2 = text.substring(5);
                    if (type2 == 4 || type2 == 5)
                    {
                        hintInfo2 = hintInfo2.substring(hintInfo2.indexOf(65532) + 1);
                    }
                    if (count2 != messageOffset)
                    {
                        if (type2 == 4 || type2 == 5)
                        {
                            drawImageClamped(graphics, goldImage, 12, 22 + count2 * 18, 8, 10, 1);
                        } else if (type2 == '\n')
                        {
                            graphics.drawImage(friendArrowImage, 8, 22 + count2 * 18 - 1, 0);
                        } else
                        {
                            drawImageClamped(graphics, cursorImage, 9, 22 + count2 * 18, 13, 11, 1);
                        }
                        graphics.setClip(24, 19 + count2 * 18, 95, 17);
                        if (text.charAt(0) == '\0')
                        {
                            graphics.setColor(0xcc0000);
                        } else
                        {
                            graphics.setColor(0x666666);
                        }
                        drawCenteredText(graphics, hintInfo2, 1 + 24, 1 + (26 + count2 * 18), false);
                        setFullClip(graphics);
                    }
                    count2++;
                }
                if (messageCount > 0)
                {
                    drawArrow(graphics, 60, 12, 0, true);
                }
                if (hasMore2)
                {
                    drawArrow(graphics, 60, 110, 1, true);
                }
            }
        }
        if (messageList.size() > 0)
        {
            String selectedText = (String) messageList.elementAt(messageCount + messageOffset);
            char selectedType = selectedText.charAt(4);
            String hintInfo3 = selectedText.substring(5);
            if (selectedType == 4 || selectedType == 5)
            {
                hintInfo3 = hintInfo3.substring(hintInfo3.indexOf(65532) + 1);
            }
            // 延时后，文字过长时水平滚动
            messagePageCount++;
            if (messagePageCount > 5)
            {
                messagePageCount--;
                int textWidth2 = font.stringWidth(hintInfo3);
                if (textWidth2 > 95)
                {
                    messagePage -= 4;
                    if (-messagePage > textWidth2 - 95 + 4)
                    {
                        messagePage += 4;
                    }
                }
            }
            graphics.drawImage(listSelectedImage, 6, 19 + messageOffset * 18, 0);
            if (selectedType == 4 || selectedType == 5)
            {
                drawImageClamped(graphics, goldImage, 12, 22 + messageOffset * 18, 8, 10, 1);
            } else if (selectedType == '\n')
            {
                graphics.drawImage(friendArrowImage, 8, 22 + messageOffset * 18 - 1, 0);
            } else
            {
                drawImageClamped(graphics, cursorImage, 9, 22 + messageOffset * 18, 13, 11, 1);
            }
            graphics.setClip(24, 19 + messageOffset * 18, 95, 17);
            if (selectedText.charAt(0) == '\0')
            {
                graphics.setColor(0xcc0000);
            } else
            {
                graphics.setColor(0x666666);
            }
            drawCenteredText(graphics, hintInfo3, 1 + (24 + messagePage), 1 + (26 + messageOffset * 18), false);
            setFullClip(graphics);
        }
    }

    // 重置信息列表
    public final void reset()
    {
        messageCursor = 0;
        messagePageCount = 0;
        messagePage = 1;
        redrawMessages = true;
    }

    // 预加载我的宝物所需图片
    private void loadMessageScreen()
    {
        menuFrameImage = loadImage("menu");
        setupBgImage = loadImage("my_box_icon");
        setupTitleImage = loadImage("my_box_menu_1");
        setupIconImage = loadImage("my_box_menu_2");
        sysOffset = 1;
        sysMode = 0;
        sysCount = 0;
        setupDirty = true;
    }

    // 卸载我的宝物图片
    private void unloadMessageImages()
    {
        menuFrameImage = null;
        setupBgImage = null;
        setupTitleImage = null;
        setupIconImage = null;
    }

    // 我的宝物按键解析
    private void handleInventoryInput()
    {
        if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed)
        {
            setupDirty = true;
        }
        switch (sysDelay)
        {
        	case 1:
	            if (upPressed)
	            {
	                sysScroll--;
	                if (sysScroll < 0)
	                {
	                	// 已装备3个选项, 未装备4个选项
	                    int optCount = 3;
	                    if (setupMode != 0)
	                    {
	                        optCount = 4;
	                    }
	                    sysScroll = optCount - 1;
	                }
	            } else if (downPressed)
	            {
	            	// 已装备3个选项, 未装备4个选项
	                int optCount = 3;
	                if (setupMode != 0)
	                {
	                    optCount = 4;
	                }
	                sysScroll++;
	                if (sysScroll >= optCount)
	                {
	                    sysScroll = 0;
	                }
	            } else if (softLeftPressed || firePressed || softRightPressed)
	            {
	            	// 关闭操作菜单，返回列表选择
	                sysDelay = 0;
	                if (softLeftPressed || firePressed)
	                {
	                    sysOffset = 1;
	                    sysCount = 0;
	                    sysMode = 0;
	                    // 未装备物品
	                    if (setupMode != 0)
	                    {
	                        if (inventoryNames.size() > 0)
	                        {
	                            String item = (String) inventoryNames.elementAt(sysItem + sysCursor);
	                            // 可装备标记
	                            char itemType = item.charAt(0);
	                            // 宝物Id
	                            int itemId = GameFlow.charsToInt(item.charAt(1), item.charAt(2));
	                            // 宝物名称
	                            String itemName = item.substring(3);
	                            if (sysScroll == 0)
	                            {
	                                GameFlow.sendCommand(new StringBuffer().append("28590").append(GameFlow.formatId(itemId)).toString());
	                                GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
	                            } else if (sysScroll == 1)
	                            {
	                            	// 1=可装备
	                                if (itemType != '\u0001')
	                                {
	                                    GameFlow.showNotice((byte) 11, "\u8be5\u5b9d\u7269\u4e0d\u80fd\u88c5\u5907\uff0c\u8bf7\u9009\u62e9\u53ef\u4ee5\u88c5\u5907\u7684\u5b9d\u7269\uff01");
	                                } else
	                                {
	                                    GameFlow.sendCommand(new StringBuffer().append("28570").append(GameFlow.formatId(itemId)).toString());
	                                    GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u88c5\u5907\u7269\u54c1...", null);
	                                }
	                            } else if (sysScroll == 2)
	                            {
	                            	// 赠送
	                                GiftInfo.itemId = itemId;
	                                GiftInfo.itemName = itemName;
	                                GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('g').append("\u662f\u5426\u4ece\u597d\u53cb\u5217\u8868\u4e2d\u9009\u53d6\u53d7\u8d60\u4eba\uff1f").toString());
	                            } else if (sysScroll == 3)
	                            {
	                            	// 丢弃
	                                GameFlow.sendCommand(new StringBuffer().append("28585").append(GameFlow.formatId(itemId)).toString());
	                                GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u4e22\u5f03\u7269\u54c1...", null);
	                            }
	                        }
	                    } else
	                    {
	                    	// 已装备物品
	                        if (sysScroll == 0 || sysScroll == 1)
	                        {
	                            String item = statusLines[sysItem + sysCursor];
	                            if (item == null)
	                            {
	                                GameFlow.showNotice((byte) 11, "\u672a\u88c5\u5907\u7269\u54c1\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01");
	                            } else
	                            {
	                                int itemId = GameFlow.charsToInt(item.charAt(1), item.charAt(2));
	                                if (sysScroll == 0)
	                                {
	                                    GameFlow.sendCommand(new StringBuffer().append("28590").append(GameFlow.formatId(itemId)).toString());
	                                    GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
	                                } else
	                                {
	                                    GameFlow.sendCommand(new StringBuffer().append("28580").append(GameFlow.formatId(itemId)).toString());
	                                    GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u5378\u4e0b\u7269\u54c1...", null);
	                                }
	                            }
	                        } else
	                        {
	                            GameFlow.sendCommand(new StringBuffer().append("28595").append(GameFlow.playerId).toString());
	                            GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u8fdb\u5165\u5b9d\u7269\u7bb1...", null);
	                        }
	                    }
	                }
	            }
	            resetKeys(false);
	            break;
        	case 0:
        		// 正在选择列表选项
                if (softLeftPressed || firePressed)
                {
                    if (GiftInfo.target != null)
                    {
                        if (inventoryNames.size() > 0)
                        {
                            String selectedItem = (String) inventoryNames.elementAt(sysItem + sysCursor);
                            // 宝物Id
                            int itemId2 = GameFlow.charsToInt(selectedItem.charAt(1), selectedItem.charAt(2));
                            // 宝物名称;
                            String itemName2 = selectedItem.substring(3);
                            GiftInfo.itemId = itemId2;
                            GiftInfo.itemName = itemName2;
                            GameFlow.showDialog((byte) 17, null, null);
                        }
                    } else
                    {
                        if (firePressed)
                        {
                            if (setupMode == 0 || inventoryNames.size() > 0)
                            {
                                String equipName;
                                if (setupMode == 0)
                                {
                                    equipName = statusLines[sysItem + sysCursor];
                                } else
                                {
                                    equipName = (String) inventoryNames.elementAt(sysItem + sysCursor);
                                }
                                if (equipName == null)
                                {
                                    GameFlow.showNotice((byte) 11, "\u672a\u88c5\u5907\u7269\u54c1\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01");
                                } else
                                {
                                    int itemId = GameFlow.charsToInt(equipName.charAt(1), equipName.charAt(2));
                                    GameFlow.sendCommand(new StringBuffer().append("28590").append(GameFlow.formatId(itemId)).toString());
                                    GameFlow.showDialog((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
                                }
                            }
                        } else
                        {
                            sysDelay = 1;
                        }
                    }
                } else if (softRightPressed)
                {
                    if (GiftInfo.target != null)
                    {
                        GiftInfo.target = null;
                        GiftInfo.targetName = null;
                        GiftInfo.itemName = null;
                        GameFlow.showDialog((byte) 12, null, null);
                    } else if (setupMode != 0)
                    {
                        setupMode = 0;
                        sysCursor = 0;
                        sysScroll = 0;
                        sysItem = 0;
                        sysOffset = 1;
                        sysCount = 0;
                        sysMode = 0;
                    } else
                    {
                        inventoryExtras.removeAllElements();
                        inventoryNames.removeAllElements();
                        GameFlow.showDialog((byte) 8, null, null);
                    }
                } else if (upPressed)
                {
                    if (sysMode == 0 || sysMode == 4)
                    {
                        sysCursor--;
                        if (sysCursor < 0)
                        {
                            sysCursor = 0;
                            sysItem--;
                            if (sysItem < 0)
                            {
                                sysItem = 0;
                            }
                        }
                    }
                } else if (downPressed)
                {
                    if (sysMode == 0 || sysMode == 4)
                    {
                        sysCursor++;
                        int listRows = 5;
                        int totalStates2 = inventoryNames.size();
                        if (setupMode == 0)
                        {
                            totalStates2 = statusLines.length;
                        }
                        if (totalStates2 < 5)
                        {
                            listRows = totalStates2;
                        }
                        if (sysCursor >= listRows)
                        {
                            sysCursor = listRows - 1;
                            if (totalStates2 > listRows && sysItem < totalStates2 - listRows)
                            {
                                sysItem++;
                            }
                        }
                    }
                }
                if (upPressed || downPressed)
                {
                    sysOffset = 1;
                    sysCount = 0;
                    sysMode++;
                    if (sysMode > 4)
                    {
                        sysMode = 4;
                    }
                }
                if (upReleased || downReleased)
                {
                    sysMode = 0;
                }
                if (upPressed || downPressed)
                {
                    resetKeys(true);
                } else
                {
                    resetKeys(false);
                }
                break;
        }
    }

    // 绘制我的宝物界面
    private void paintInventory(Graphics graphics)
    {
        if (setupDirty)
        {
            setupDirty = false;
            drawBackground(graphics);
            if (setupMode == 0)
            {
                drawTitle(graphics, "\u6211\u7684\u5b9d\u7269-\u5df2\u88c5\u5907\u7269\u54c1");
            } else
            {
                drawTitle(graphics, "\u6211\u7684\u5b9d\u7269-\u672a\u88c5\u5907\u7269\u54c1");
            }
            if (GiftInfo.target != null)
            {
                drawButton(graphics, 1, 0);
            } else
            {
                drawButton(graphics, 3, 0);
            }
            drawButton(graphics, 2, 1);
            graphics.setColor(0);
            int totalStates = statusLines.length;
            if (setupMode != 0)
            {
                totalStates = inventoryNames.size();
            }
            if (totalStates > 0)
            {
                int listRows = totalStates;
                boolean hasMore2 = false;
                if (listRows - sysItem > 5)
                {
                    listRows = sysItem + 5;
                    hasMore2 = true;
                }
                int count2 = 0;
                for (int index = sysItem; index < listRows; index++)
                {
                    String itemInfo;
                    if (setupMode == 0)
                    {
                        itemInfo = statusLines[index];
                    } else
                    {
                        itemInfo = ((String) inventoryNames.elementAt(index)).concat(" X ").concat((String) inventoryExtras.elementAt(index));
                    }
                    char itemType;
                    if (itemInfo == null)
                    {
                        itemInfo = "\u672a\u88c5\u5907";
                        itemType = '\u0001';
                    } else
                    {
                        itemType = itemInfo.charAt(0);
                    }
                    if (count2 != sysCursor)
                    {
                        drawImageClamped(graphics, setupBgImage, 8, 20 + count2 * 18, 15, 15, itemType);
                        graphics.setClip(25, 19 + count2 * 18, 95, 17);
                        if (itemInfo.equals("\u672a\u88c5\u5907"))
                        {
                            itemInfo = "\u672a\u88c5\u5907";
                        } else
                        {
                            itemInfo = itemInfo.substring(3);
                        }
                        drawCenteredText(graphics, itemInfo, 25, 27 + count2 * 18, false);
                        setFullClip(graphics);
                    }
                    count2++;
                }
                if (sysItem > 0)
                {
                    drawArrow(graphics, 60, 12, 0, true);
                }
                if (hasMore2)
                {
                    drawArrow(graphics, 60, 110, 1, true);
                }
            }
        }
        int totalStates = statusLines.length;
        if (setupMode != 0)
        {
            totalStates = inventoryNames.size();
        }
        if (totalStates > 0)
        {
            String textToDraw;
            if (setupMode != 0)
            {
                textToDraw = ((String) inventoryNames.elementAt(sysItem + sysCursor)).concat(" X ").concat((String) inventoryExtras.elementAt(sysItem + sysCursor));
            } else
            {
                textToDraw = statusLines[sysItem + sysCursor];
            }
            char itemType;
            if (textToDraw == null)
            {
                textToDraw = "\u672a\u88c5\u5907";
                itemType = '\u0001';
            } else
            {
                itemType = textToDraw.charAt(0);
            }
            sysCount++;
            if (sysCount > 5)
            {
                sysCount--;
                int textWidth = font.stringWidth(textToDraw);
                if (textWidth > 95)
                {
                    sysOffset -= 4;
                    if (-sysOffset > textWidth - 95 + 4)
                    {
                        sysOffset += 4;
                    }
                }
            }
            graphics.drawImage(listSelectedImage, 6, 19 + sysCursor * 18, 0);
            drawImageClamped(graphics, setupBgImage, 8, 20 + sysCursor * 18, 15, 15, itemType);
            graphics.setClip(25, 19 + sysCursor * 18, 95, 17);
            graphics.setColor(0);
            if (textToDraw.equals("\u672a\u88c5\u5907"))
            {
                textToDraw = "\u672a\u88c5\u5907";
            } else
            {
                textToDraw = textToDraw.substring(3);
            }
            drawCenteredText(graphics, textToDraw, 25 + sysOffset, 27 + sysCursor * 18, false);
            setFullClip(graphics);
        }
        if (sysDelay == 1)
        {
            if (setupMode == 0)
            {
                drawMenuStrip(graphics, setupTitleImage, sysScroll);
            } else
            {
                drawMenuStrip(graphics, setupIconImage, sysScroll);
            }
        }
    }

    // 预加载我的好友所需图片
    private void loadFriendScreen()
    {
        goldImage = loadImage("player_online");
        menuFrameImage = loadImage("menu");
        avatarSheet = GameFlow.loadAvatarSheet();
        setupButtonImage = loadImage("menu_friends");
        setupArrowImage = loadImage("menu_word_friends_first");
        friendWordImage1 = loadImage("menu_word_friends_1");
        friendWordImage2 = loadImage("menu_word_friends_2");
        friendWordImage3 = loadImage("menu_word_friends_3");
        setupImages = new Image[3];
        setupImages[0] = friendWordImage1;
        setupImages[1] = friendWordImage2;
        setupImages[2] = friendWordImage3;
        setupCursorImage = loadImage("stranger");
        chatMode = 0;
        chatY = 0;
        chatX = 1;
        exitPending = true;
    }

    // 卸载好友栏图片
    private void unloadFriendImages()
    {
        goldImage = null;
        menuFrameImage = null;
        avatarSheet = null;
        setupButtonImage = null;
        setupArrowImage = null;
        friendWordImage1 = null;
        friendWordImage2 = null;
        friendWordImage3 = null;
        GameFlow.releaseArray(setupImages);
        setupImages = null;
        setupCursorImage = null;
    }
    

	/**
	 * 处理好友列表界面的按键
	 */
	private void updateMainMenu() {
		// 标记好友列表需要重绘
		if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed
				|| downPressed) {
			this.exitPending = true;
        }
		
		switch (chatWidth) {
		case 0:
			if (!firePressed && !softLeftPressed) {
				if (softRightPressed) { 
					if (GiftInfo.itemName != null) {
						GiftInfo.itemName = null;
						GameFlow.sendCommand(new StringBuffer().append("28595")
								.append(GameFlow.playerId).toString()); 
						GameFlow.showDialog((byte) 1, "...正在进入宝物箱...", null);
					} else if (listDirty) {
						this.listDirty = false;
						GameFlow.showDialog((byte) 19, null, null);
					} else {
						GameFlow.showDialog((byte) 8, null, null);
					}
				} else if (upPressed) {
					if (this.chatMode == 0 || this.chatMode == 4) {
						this.chatCursor--;
						if (this.chatCursor < 0) {
							this.chatCursor = 0;
							this.chatScroll--;
							if (this.chatScroll < 0)
								this.chatScroll = 0;
						}
					}
				} else if (downPressed && (this.chatMode == 0 || this.chatMode == 4)) {
					this.chatCursor++;
					int maxStep = 5;
					int totalFriends;
					if ((totalFriends = chatLog.size()) < maxStep)
						maxStep = totalFriends;
					if (this.chatCursor >= maxStep) {
						this.chatCursor = maxStep - 1;
						if (totalFriends > maxStep && this.chatScroll < totalFriends - maxStep)
							this.chatScroll++;
					}
				}
			} else if (GiftInfo.itemName != null) {
				// 选择当前好友作为目标
				String key;
				if (chatLog.size() > 0 && !isStrangerBlocked(key = (String) chatLog
						.elementAt(this.chatScroll + this.chatCursor), true)) {
					String infoStr = (String) friendData.get(key);
					String name = getField(infoStr, (byte) 6);
					GiftInfo.target = key;
					GiftInfo.targetName = name;
					GameFlow.showDialog((byte) 17, null, null);
				}
			} else if (softLeftPressed) {
				this.chatWidth = 1;
			} else if (firePressed && chatLog.size() > 0) {
				openChat((String) chatLog.elementAt(this.chatScroll + this.chatCursor));
			}
			// 上下切换：重置名字滚动
			if (upPressed || downPressed) {
				this.chatX = 1;
				this.chatY = 0;
				this.chatMode++;
				if (this.chatMode > 4)
					this.chatMode = 4;
			}

			// 松开按键时重置连按计数
			if (upReleased || downReleased)
				this.chatMode = 0;
			if (!upPressed && !downPressed) {
				resetKeys(false);
				return;
			}
			resetKeys(true);
			return;

		case 1:
			// 操作菜单：三组按钮
			if (leftPressed) {
				this.chatHeight--;
				if (this.chatHeight < 0)
					this.chatHeight = 2; 
				this.chatOffset = 0;
			} else if (rightPressed) {
				this.chatHeight++;
				if (this.chatHeight > 2)
					this.chatHeight = 0; 
				this.chatOffset = 0;
			} else if (upPressed) {
				this.chatOffset--;
				if (this.chatOffset < 0)
					this.chatOffset = chatSteps[this.chatHeight] - 1;
			} else if (downPressed) {
				this.chatOffset++;
				if (this.chatOffset > chatSteps[this.chatHeight] - 1)
					this.chatOffset = 0;
			} else if (firePressed || softLeftPressed) {
				this.chatWidth = 0; // 关闭操作菜单
				if (chatLog.size() > 0 || this.chatHeight == 2) {
					String selectedKey = chatLog.size() > 0
							? (String) chatLog.elementAt(this.chatScroll + this.chatCursor)
							: null;
					switch (this.chatHeight) {
					case 0:
						switch (this.chatOffset) {
						case 0: // open chat with selected
							openChat((String) chatLog.elementAt(this.chatScroll
									+ this.chatCursor));
							break;
						case 1: // profile
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							
							String profileInfo = (String) friendData
									.get(selectedKey);
							if (getField(profileInfo, (byte) 12).equals("2")) {
								this.selectedFriend = selectedKey;
								GameFlow.sendCommand(new StringBuffer().append("28640")
										.append(this.selectedFriend).toString());
								GameFlow.showDialog((byte) 1, "...请求好友扩展信息...", null);
							} else {
								GameFlow.showDialog((byte) 9, String.valueOf(1), null);
							}
							break;
						case 2: // track friend
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							GameFlow.sendCommand(new StringBuffer()
									.append("28540")
									.append((String) chatLog
											.elementAt(this.chatScroll
													+ this.chatCursor))
									.toString());
							GameFlow.showDialog((byte) 1, "...正在追踪好友...", null);
							break;
						case 3: // remove friend
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							String key = (String) chatLog
									.elementAt(this.chatScroll
											+ this.chatCursor);
							String infoRemove = (String) friendData.get(key);
							String msg = new StringBuffer()
									.append(String.valueOf('\u0001'))
									.append('d').append("您是否确认将 [")
									.append(getField(infoRemove, (byte) 6))
									.append("] 从好友列表中删除？")
									.toString();
							GameFlow.showAlert(msg);
							break;
						}
						break;
					case 1:
						if (isStrangerBlocked(selectedKey, true)) {
							break;
						}
						String otherInfo = (String) friendData
								.get(selectedKey);
						String name = getField(otherInfo, (byte) 6);
						switch (this.chatOffset) {
						case 0:
							GiftInfo.target = selectedKey;
							GiftInfo.targetName = name;
							GameFlow.sendCommand(new StringBuffer().append("28595")
									.append(GameFlow.playerId).toString());
							GameFlow.showDialog((byte) 1, "...正在进入宝物箱...", null);
							break;
						case 1:
							GameFlow.showDialog((byte) 16, selectedKey, String.valueOf('\f').concat(name));
							break;
						}
						break;
					case 2:
						GameFlow.showDialog((byte) 15, null,
								new StringBuffer().append(String.valueOf('\f')).append('\u0003').toString());
						break;
					}
				}
			} else if (softRightPressed) {
				this.chatWidth = 0; // 关闭操作菜单
			}
			resetKeys(false);
			break;
		}
	}
	
	/**
	 * 检查是否是"陌生人"
	 * @param key 好友key
	 * @param showError 是否显示错误提示
	 * @return 如果是陌生人返回true
	 */
	private static boolean isStrangerBlocked(String key, boolean showError) {
		if (key.equals("#stranger@")) {
			if (showError) {
				GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001'))
						.append('\0').append("不能对陌生人进行该操作！").toString());
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 绘制好友列表和操作菜单
	 */
	private void paintFriends(Graphics g) {
		if (this.exitPending) {
			this.exitPending = false;
			drawDialogSmall(g);
			drawTitle(g, "我的好友");
			if (GiftInfo.itemName != null) {
				drawButton(g, 1, 0);
			} else {
				drawButton(g, 3, 0);
			}
			drawButton(g, 2, 1);
			
			if (chatLog.size() > 0) {
				int totalFriends;
				int displayEnd;
				int displayRow = 0;
				displayEnd = totalFriends = chatLog.size();
				int hasMore = 0;
				
				if (totalFriends - this.chatScroll > 5) {
					displayEnd = this.chatScroll + 5;
					hasMore = 1;
				}

				for (int idx = this.chatScroll; idx < displayEnd; idx++) {
					String key = (String) chatLog.elementAt(idx);
					String infoStr = (String) friendData.get(key);
					String unreadStr = (String) unreadCounts.get(key);
					int onlineStatus = Integer.parseInt(getField(infoStr,(byte) 0));
					int rankId = Integer.parseInt(getField(infoStr, (byte) 1));
					int avatarId = Integer.parseInt(getField(infoStr, (byte) 2));
					int combatPower = Integer.parseInt(getField(infoStr, (byte) 3));
					String tag = getField(infoStr, (byte) 10);
					String name = getField(infoStr, (byte) 6);
					
					// 非选中行
					if (displayRow != chatCursor) {
						if (key.equals("#stranger@")) {
							g.drawImage(setupCursorImage, 9, 19 + displayRow * 18 + 1, 0);
						} else if (rankId == 0 && (onlineStatus == 1 || onlineStatus == 3)) {
							drawImageClamped(g, goldImage, 12, 22 + displayRow * 18, 8, 10, 1);
						} else if (onlineStatus != 0 && onlineStatus != 2) {
							drawImageClamped(g, avatarSheet, 8, 19 + displayRow * 18, 17, 16, 2 * avatarId);
						} else {
							drawImageClamped(g, goldImage, 12, 22 + displayRow * 18, 8, 10, 0);
						}

						g.setClip(27, 19 + displayRow * 18, 95, 17);
						String displayName1 = name;
						if (!unreadStr.equals("0"))
							displayName1 = "["
									.concat(unreadStr).concat("]").concat(displayName1);
						if (!tag.equals(""))
							displayName1 = displayName1
									.concat(" (").concat(tag).concat(")");
						setColorByIndex(g, combatPower);
						drawCenteredText(g, displayName1, 28, 27 + displayRow * 18, false);
						setFullClip(g);
					}
					displayRow++;
				}
				
				// 显示滚动箭头
				if (this.chatScroll > 0) {
					// 上箭头
					drawArrow(g, 60, 12, 0, true);
				}

				if (hasMore != 0) {
					// 下箭头
					drawArrow(g, 60, 110, 1, true);
				}
			}
		}

		// 绘制当前选中的好友
		if (chatLog.size() > 0) {
			String key = (String) chatLog
					.elementAt(this.chatScroll + this.chatCursor);
			String infoStr = (String) friendData.get(key);
			String unreadStr = (String) unreadCounts.get(key);
			int onlineStatus = Integer
					.parseInt(getField(infoStr, (byte) 0));
			int rankId = Integer.parseInt(getField(infoStr, (byte) 1));
			int avatarId = Integer.parseInt(getField(infoStr, (byte) 2));
			int combatPower = Integer.parseInt(getField(infoStr, (byte) 3));
			String tag = getField(infoStr, (byte) 10);
			String name = getField(infoStr, (byte) 6);
			String fullName = name;
			if (!unreadStr.equals("0"))
				fullName = "["
						.concat(unreadStr).concat("]").concat(fullName);
			if (!tag.equals(""))
				fullName = fullName
						.concat(" (").concat(tag).concat(")");

			// 名字过长时向左滚动
			this.chatY++;
			if (this.chatY > 5) {
				this.chatY--;
				int nameWidth;
				if ((nameWidth = font.stringWidth(fullName)) > 95) {
					this.chatX -= 4;
					if (-this.chatX > nameWidth - 95 + 4)
						this.chatX += 4;
				}
			}

			g.drawImage(listSelectedImage, 6, 19 + this.chatCursor * 18, 0);
			if (key.equals("#stranger@")) {
				g.drawImage(setupCursorImage, 9, 19 + this.chatCursor * 18 + 1, 0);
			} else if (rankId == 0 && (onlineStatus == 1 || onlineStatus == 3)) {        
				drawImageClamped(g, goldImage, 12, 22 + this.chatCursor * 18, 8, 10, 1);
			} else if (onlineStatus != 0 && onlineStatus != 2) {
				drawImageClamped(g, avatarSheet, 8, 19 + this.chatCursor * 18, 17, 16, 2 * avatarId);
			} else {
				drawImageClamped(g, goldImage, 12, 22 + this.chatCursor * 18, 8, 10, 0);
			}

			g.setClip(27, 19 + this.chatCursor * 18, 95, 17);
			setColorByIndex(g, combatPower);
			drawCenteredText(g, fullName, 28 + this.chatX, 27 + this.chatCursor * 18, false);
			setFullClip(g);
		}
		
		// 绘制操作菜单
		if (this.chatWidth == 1) {
			for (int i = 0; i < 3; i++) {
				g.drawImage(setupButtonImage, 5 + i * 39, 95, 0);
				drawImageUnclamped(g, setupArrowImage, 9 + (i * 39) - 7, 97, 45, 12, i);
			}
			int offsetX = 0;
			if (this.chatHeight == 1) {
				offsetX = 38;
			} else if (this.chatHeight == 2) {
				offsetX = 63;
			}
			drawVerticalStrip(g, setupImages[this.chatHeight], 5 + offsetX, 78, 9 + offsetX, 80, this.chatOffset);
		}
	}

	/**
	 * 打开聊天界面
	 */
	private void openChat(String friendKey) {
		String infoStr = (String) friendData.get(friendKey);
		this.chatFriendKey = friendKey;
		this.chatTitle = new StringBuffer().append("与[")
				.append(getField(infoStr, (byte) 6)).append("]聊天").toString();
		this.chatStatusText = getField(infoStr, (byte) 8);
		this.inputHeight = Integer.parseInt(getField(infoStr, (byte) 3));
		this.inputLength = 0;
		unreadChatCount -= Integer.parseInt((String) unreadCounts.get(friendKey));
		if (unreadMessageCount > 0) {
			unreadKind = 1;
		}
		unreadCounts.put(friendKey, "0");
		GameFlow.showDialog((byte) 13, null, null);
	}

	/**
	 * 提取好友数据字段
	 */
	public static String getField(String input, byte fieldType) {
		String text = null;
		switch (fieldType) {
		case 0:
			 text = String.valueOf((int)input.charAt(0));
			break;
		case 1:
			text = String.valueOf((int)input.charAt(1));
			break;
		case 2:
			 text = String.valueOf((int)input.charAt(2));
			break;
		case 3:
			int i = input.indexOf(65531);
			text = String.valueOf((int)input.charAt(i + 1));
			break;
		case 4:
			int i2 = input.indexOf(65531);
			char cc = input.charAt(i2 + 2);
			char cc2 = input.charAt(i2 + 3);
			text = String.valueOf(GameFlow.charsToInt(cc, cc2));
			break;
		case 5:
			text = input.substring(3, input.indexOf(65531));
			break;
		case 6:
			int i3 = input.indexOf(65531);
			text = input.substring(i3 + 1 + 3, input.indexOf(65531, i3 + 1));
			break;
		case 7:
			int i4 = input.indexOf(65531, input.indexOf(65531) + 1);
			text = input.substring(i4 + 1, input.indexOf(65531, i4 + 1));
			break;
		case 8:
			int i5 = input.lastIndexOf(65531, input.lastIndexOf(65531) - 1);
			text = input.substring(input.lastIndexOf(65531, i5 - 1) + 1, i5);
			break;
		case 9:
			int i6 = input.lastIndexOf(65531);
			text = input.substring(input.lastIndexOf(65531, i6 - 1) + 1, i6);
			break;
		case 10:
			text = input.substring(input.lastIndexOf(65531) + 1, input.indexOf(65530));
			break;
		case 11:
			int i7 = input.indexOf(65531, input.indexOf(65531, input.indexOf(65531) + 1) + 1);
			text = input.substring(i7 + 1, input.indexOf(65531, i7 + 1));
			break;
		case 12:
			text = String.valueOf((int)input.charAt(input.indexOf(65530) + 1));
			break;
		case 13:
			text = String.valueOf((int)input.charAt(input.indexOf(65530) + 2));
			break;
		case 14:
			text = GameFlow.zodiacName(input.charAt(input.indexOf(65530) + 3));
			break;
		case 15:
			text = GameFlow.starSignName(input.charAt(input.indexOf(65530) + 4));
			break;
		case 16:
			text = GameFlow.bloodTypeName(input.charAt(input.indexOf(65530) + 5));
			break;
		case 17:
			int i8 = input.indexOf(65530);
			text = input.substring(i8 + 6, input.indexOf(65530, i8 + 1));
			break;
		case 18:
			int i9 = input.lastIndexOf(65530, input.lastIndexOf(65530) - 1);
			text = input.substring(input.lastIndexOf(65530, i9 - 1) + 1, i9);
			break;
		case 19:
			int i10 = input.lastIndexOf(65530);
			text = input.substring(input.lastIndexOf(65530, i10 - 1) + 1, i10);
			break;
		case 20:
			text = input.substring(input.lastIndexOf(65530) + 1);
			break;
		}
		return text;
	}

	/**
	 * 更新好友信息
	 */
	public final void updateFriendEntry(String info) {
		int firstSeparatorIndex = info.indexOf(65531);
		String key = info.substring(0, firstSeparatorIndex);

		// 新的信息
		String dataPart = info.substring(firstSeparatorIndex + 1);
		char newMainStatus = dataPart.charAt(0);

		// 旧的信息
		String oldData = (String) friendData.get(key);
		char oldMainStatus = oldData.charAt(0);

		// 用新数据替换旧数据中第一个分隔符之前的部分
		String restOfOldData = oldData
				.substring(oldData.indexOf(65531));
		String updatedInfo = dataPart.concat(restOfOldData);
		friendData.put(key, updatedInfo);

		// 状态从 0/2 变为 1/3 时移到列表顶部，反之移到末尾
		if ((oldMainStatus == 0 || oldMainStatus == 2)
				&& (newMainStatus == 1 || newMainStatus == 3)) {
			chatLog.removeElement(key);
			chatLog.insertElementAt(key, 0);
		} else if ((oldMainStatus == 1 || oldMainStatus == 3)
				&& (newMainStatus == 0 || newMainStatus == 2)) {
			chatLog.removeElement(key);
			chatLog.addElement(key);
		}
		this.exitPending = true;
		resetTextScroll();
	}

	/**
	 * 重置文本滚动状态
	 */
	public final void resetTextScroll() {
		this.chatX = 1;
		this.chatY = 0;
	}

	/**
	 * 进入聊天界面
	 */
	private void enterChat() {
		this.chatBgImage = loadImage("arrow_3");
		this.bannerImage = loadImage("emotion");
		this.chatLabel = loadImage("menu_word_friends_chat");
		this.avatarIcon = createLabelImage(this.chatStatusText);
		this.inputX = 30;
		this.inputY = font.stringWidth(this.chatTitle);
		this.inputWidth = 0;
		this.inputCursor = 4;
		this.inputLines = (Vector) chatHistories.get(this.chatFriendKey);
		this.inputDone = true;
	}

	/**
	 * 离开聊天界面
	 */
	private void leaveChat() {
		this.chatBgImage = null;
		this.bannerImage = null;
		this.chatLabel = null;
		this.avatarIcon = null;
	}

	/**
	 * 更新聊天界面
	 */
	private void updateChat() {
		// 标题过长时来回滚动
		this.inputWidth++;
		if (this.inputWidth == 0)
			this.inputX = 30;
		else if (this.inputWidth > 10) {
			this.inputWidth--;
			if (this.inputY > 88) {
				this.inputX -= 4;
				if (-this.inputX + 30 > this.inputY - 88)
					this.inputWidth = -10;
			}
		}

		if (!upPressed && !downPressed) {
			if (softLeftPressed || firePressed) {
				if (!isStrangerBlocked(chatFriendKey, false)) { 
					GameFlow.showDialog((byte) 14, chatFriendKey, chatTitle);
				}
			} else if (softRightPressed) {
				this.chatFriendKey = null;
				GameFlow.showDialog((byte) 12, null, null);
			}
		} else {
			// 上下滚动
			if (upPressed) {
				if (this.inputMode == 0 || this.inputMode == 2) {
					this.inputLength--;
					if (this.inputLength < 0)
						this.inputLength = 0;
					this.inputDone = true;
				}
			} else if (downPressed && (this.inputMode == 0 || this.inputMode == 2)) {
				int msgCount;
				if ((msgCount = this.inputLines.size()) > this.inputCursor && this.inputLength < msgCount - this.inputCursor)
					this.inputLength++;
				this.inputDone = true;
			}

			this.inputMode++;
			if (this.inputMode > 2)
				this.inputMode = 2;
		}
		
		// 松开按键时重置连按计数
		if (upReleased || downReleased)
			this.inputMode = 0;

		if (!upPressed && !downPressed) {
			resetKeys(false);
		} else {
			resetKeys(true);
		}
	}

	/**
	 * 绘制聊天界面
	 */
	private void paintChat(Graphics g) {
		if (this.inputDone) {
			this.inputDone = false;
			drawBackground(g);
			drawTitle(g, "好友聊天");
			
			if (!isStrangerBlocked(chatFriendKey, false)) {
				g.drawImage(this.chatLabel, 5, 114, 0);
			}
			drawButton(g, 2, 1);

			g.drawImage(this.avatarIcon, 9, 17, 0);
			
			g.setClip(6, 40, 116, 70);
			int yPos = 40;
			int chatCount;
			int chatMax = chatCount = this.inputLines.size();
			int hasMore = 0;

			if (chatCount - this.inputLength > this.inputCursor) {
				chatMax = this.inputLength + this.inputCursor;
				hasMore = 1;
			}

			for (int i = this.inputLength; i < chatMax; i++) {
				drawDecoratedText(g, (String) this.inputLines.elementAt(i), 6, yPos);
				yPos += 13;
			}
			setFullClip(g);

			// 显示滚动箭头
			if (this.inputLength > 0) {
				drawDirectionImage(g, this.chatBgImage, 60, 34, 0, false);
			}

			if (hasMore != 0) {
				drawDirectionImage(g, this.chatBgImage, 60, 110, 1, false);
			}

		}

		g.setClip(30, 17, 88, 18);
		g.setColor(14741744);
		g.fillRect(30, 17, 88, 18);
		setColorByIndex(g, this.inputHeight);
		drawCenteredText(g, this.chatTitle, this.inputX, 26, false);
		setFullClip(g);
	}


    private void loadInputScreen() {
        avatarSheet = GameFlow.loadAvatarSheet();
        roomBgImage = loadImage("hall_renshu");
        roomTitleImage = loadImage("hall_room_icon");
        roomIconImage = loadImage("hall_server_status");
        roomArrowImage = loadImage("hall_server_icon");
        roomButtonImage = loadImage("arrow_4");
        roomCursorImage = loadImage("hall_select");
        viewMode = 0;
        sentInfoMessage = false;
        roomCursor = 0;
        tableCursor = 0;
        needsLayout = false;
        roomDirty = false;
        tablePage = 0;
        roomRow = 0;
        seatCursor = 0;
        seatState = 0;
        roomReady = false;
        setScrollText(new StringBuffer().append("总在线人数：").append(onlineCount).append("").toString());
        seatingShown = true;
        tableDirty = true;
        pendingMessages.removeAllElements();
    }

    private void releaseImages() {
        avatarSheet = null;
        roomBgImage = null;
        roomTitleImage = null;
        roomIconImage = null;
        roomArrowImage = null;
        roomButtonImage = null;
        roomCursorImage = null;
        roomTitle = null;
    }

    private void update() {
        updateScroll();
        if (lastKeyPressed != 99999 && !roomReady) {
            roomReady = true;
            setScrollText("");
        }

        if (lastKeyPressed == 42) {
            hasNotice = true;
            GameFlow.showDialog((byte) 8, null, null);
        }

        if (viewMode == 0) {
            if (sentInfoMessage) {
                if (roomDirty && roomCursor == 0) {
                    serverState = (byte) (serverState - 1);
                    if (serverState < 0) {
                        serverState = (byte) (serverEntries.length - 1);
                    }
                    tableCursor = (byte) (tableCursor - 18);
                }

                roomCursor = (byte) (roomCursor + 1);
                if (roomCursor > 4) {
                    roomCursor = 0;
                    sentInfoMessage = false;
                    seatingShown = true;
                } else if (roomCursor > 3) {
                    tableCursor = 0;
                    if (needsLayout) {
                        serverState = (byte) (serverState + 1);
                        if (serverState > serverEntries.length - 1) {
                            serverState = 0;
                        }
                    }
                    needsLayout = false;
                    roomDirty = false;
                } else if (needsLayout) {
                    tableCursor = (byte) (tableCursor - 6);
                } else if (roomDirty) {
                    tableCursor = (byte) (tableCursor + 6);
                }

                tableDirty = true;
            } else if (upPressed) {
                tablePage = 0;
                roomRow = 0;
                seatCursor = 0;
                seatState = 0;
                roomDirty = true;
                sentInfoMessage = true;
            } else if (downPressed) {
                tablePage = 0;
                roomRow = 0;
                seatCursor = 0;
                seatState = 0;
                needsLayout = true;
                sentInfoMessage = true;
            } else if (leftPressed) {
                roomRow = (byte) (roomRow - 1);
                if (roomRow < 0) {
                    roomRow = 0;
                    if (tablePage > 0) {
                        tablePage = (byte) (tablePage - 1);
                        if (tablePage < 0) {
                            tablePage = 0;
                        }
                    }
                }
                seatCursor = 0;
                seatState = 0;
                tableDirty = true;
                seatingShown = true;
                leftPressed = false;
            } else if (rightPressed) {
                roomRow = (byte) (roomRow + 1);
                int rowMax = serverRooms[getPreviewIndex()].length;
                if (rowMax > 3) {
                    rowMax = 3;
                }
                if (roomRow > rowMax - 1) {
                    roomRow = (byte) (rowMax - 1);
                    if (tablePage + 3 <= serverRooms[getPreviewIndex()].length - 1) {
                        tablePage = (byte) (tablePage + 1);
                    }
                }
                seatCursor = 0;
                seatState = 0;
                tableDirty = true;
                seatingShown = true;
                rightPressed = false;
            } else if (firePressed || softLeftPressed) {
                viewMode = 1;
                tableDirty = true;
                seatingShown = true;
                firePressed = false;
                softLeftPressed = false;
                String roomInfo = serverRooms[getPreviewIndex()][tablePage + roomRow];
                String roomLine = new StringBuffer().append("").append(getStatusField(roomInfo, 2)).append("] ").toString();
                String seatLine = "";
                setScrollText(new StringBuffer().append(roomLine).append(seatLine).toString());
            } else if (softRightPressed) {
                GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('e').append("您是否要退出游戏？").toString());
                softRightPressed = false;
            }

            resetKeys(true);
            return;
        }

        if (viewMode == 1) {
            if (leftPressed) {
                seatState = (byte) (seatState - 1);
                if (seatState < 0) {
                    seatState = 0;
                    if (seatCursor > 0) {
                        seatCursor = (byte) (seatCursor - 1);
                        if (seatCursor < 0) {
                            seatCursor = 0;
                        }
                    }
                }
                tableDirty = true;
                seatingShown = true;
            } else if (rightPressed) {
                seatState = (byte) (seatState + 1);
                int colMax = roomTables[getPreviewIndex()][tablePage + roomRow].length;
                if (colMax > 3) {
                    colMax = 3;
                }
                if (seatState > colMax - 1) {
                    seatState = (byte) (colMax - 1);
                    if (seatCursor + 3 <= roomTables[getPreviewIndex()][tablePage + roomRow].length - 1) {
                        seatCursor = (byte) (seatCursor + 1);
                    }
                }
                tableDirty = true;
                seatingShown = true;
            } else if (firePressed || softLeftPressed) {
                String roomInfoStr = roomTables[getPreviewIndex()][tablePage + roomRow][seatCursor + seatState];
                String roomName = getRoomField(roomInfoStr, 11);
                int seatCount = Integer.parseInt(getRoomField(roomInfoStr, 3));
                int seatMax = Integer.parseInt(getRoomField(roomInfoStr, 4));
                int roomState = Integer.parseInt(getRoomField(roomInfoStr, 6));
                int minLevel = Integer.parseInt(getRoomField(roomInfoStr, 7));
                int maxLevel = Integer.parseInt(getRoomField(roomInfoStr, 8));
                selectedServer = Integer.parseInt(getRoomField(roomInfoStr, 0));
                int privateFlag = Integer.parseInt(getRoomField(roomInfoStr, 5));

                if (roomState == 2) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("该房间维护中，暂时不能进入，请选择其他的房间！").toString());
                } else if (GameFlow.playerLevel < minLevel) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("").toString());
                } else if (seatCount >= seatMax && GameFlow.playerLevel < 20) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("该房间人数已达到上限，请选择其他的房间！").toString());
                } else {
                    String serverNode = serverEntries[getPreviewIndex()];
                    gameName = getSeatField(serverNode, 3);
                    gameId = Integer.parseInt(getSeatField(serverNode, 0));
                    GameFlow.seatIndex = Integer.parseInt(getSeatField(serverNode, 1));
                    gameIconIndex = GameFlow.seatIndex;
                    currentRoomName = roomName;
                    roomMaxLevel = maxLevel;
                    itemsEnabled = privateFlag == 0;
                    GameFlow.sendCommand(new StringBuffer().append("20080").append((char) selectedServer).toString());
                    GameFlow.showDialog((byte) 1, new StringBuffer().append("...").append(roomName).append("...").toString(), null);
                }
            } else if (softRightPressed || upPressed) {
                viewMode = 0;
                tableDirty = true;
                seatingShown = true;
                setScrollText("");
            }

            resetKeys(false);
        }
    }

    private void paintRoomList(Graphics graphics) {
        if (seatingShown) {
            seatingShown = false;

            drawDialogMedium(graphics);

            int serverDisplayIndex = serverState + 2;
            if (sentInfoMessage && roomDirty) {
                serverDisplayIndex++;
            }
            if (serverDisplayIndex > serverEntries.length - 1) {
                serverDisplayIndex = serverState + 2 - serverEntries.length;
                if (sentInfoMessage && roomDirty) {
                    serverDisplayIndex++;
                }
            }

            String serverLabel = getSeatField(serverEntries[serverDisplayIndex], 3)
                    .concat("[")
                    .concat(getSeatField(serverEntries[serverDisplayIndex], 2))
                    .concat("");
            int serverHeight = Integer.parseInt(getSeatField(serverEntries[serverDisplayIndex], 1));
            if (serverHeight == GameFlow.seatIndex) {
                drawTextWithOutline(graphics, 13238794, 16777215, 16777215, serverLabel, 27, 2, 0);
            } else {
                drawTextWithOutline(graphics, 16777215, 3880874, 3880874, serverLabel, 27, 2, 0);
            }

            graphics.setColor(14741744);
            graphics.fillRect(1, 38, 126, 20);

            if (viewMode == 0) {
                int rowSeat = tablePage;
                int rowCount = serverRooms[serverDisplayIndex].length;
                if (rowCount > 3) {
                    rowCount = 3;
                }

                for (int col = 0; col < rowCount; col++) {
                    int state = Integer.parseInt(getStatusField(serverRooms[serverDisplayIndex][rowSeat], 1));
                    int imgIdx = 0;
                    if (state == 2) {
                        imgIdx = 1;
                    }
                    drawImageClamped(graphics, roomArrowImage, 38 + col * 29, 39, 18, 18, imgIdx);
                    if (col == roomRow) {
                        drawImageClamped(graphics, roomCursorImage, 38 + col * 29 - 3, 35, 25, 25, 0);
                    }
                    rowSeat++;
                }

                if (tablePage > 0) {
                    drawImageClamped(graphics, roomButtonImage, 27, 43, 7, 10, 0);
                }
                if (tablePage + 3 <= serverRooms[serverDisplayIndex].length - 1 && serverRooms[serverDisplayIndex].length - 1 >= 3) {
                    drawImageClamped(graphics, roomButtonImage, 118, 43, 7, 10, 1);
                }
            } else if (viewMode == 1) {
                int colSeat = seatCursor;
                int colCount = roomTables[serverDisplayIndex][tablePage + roomRow].length;
                if (colCount > 3) {
                    colCount = 3;
                }

                for (int col = 0; col < colCount; col++) {
                    int roomFrame = Integer.parseInt(getRoomField(roomTables[serverDisplayIndex][tablePage + roomRow][colSeat], 6));
                    int iconFrame = Integer.parseInt(getRoomField(roomTables[serverDisplayIndex][tablePage + roomRow][colSeat], 5));
                    int imgIdx = 0;
                    if (iconFrame == 0) {
                        imgIdx = 3;
                    }
                    drawImageClamped(graphics, roomTitleImage, 37 + col * 29, 39, 20, 17, imgIdx + roomFrame);
                    if (col == seatState) {
                        drawImageClamped(graphics, roomCursorImage, 37 + col * 29 - 3, 35, 25, 25, 1);
                    }
                    colSeat++;
                }

                if (seatCursor > 0) {
                    drawImageClamped(graphics, roomButtonImage, 27, 43, 7, 10, 0);
                }
                if (seatCursor + 3 <= roomTables[serverDisplayIndex][tablePage + roomRow].length - 1 && roomTables[serverDisplayIndex][tablePage + roomRow].length - 1 >= 3) {
                    drawImageClamped(graphics, roomButtonImage, 118, 43, 7, 10, 1);
                }
            }

            paintRoomInfo(graphics);
            drawPicButton(graphics, 1, 1);
        }

        if (tableDirty) {
            tableDirty = false;
            graphics.setColor(14741744);
            graphics.fillRect(5, 0, 19, 128);
            graphics.setColor(0);
            graphics.drawRect(5, 0, 19, 0);
            graphics.drawRect(5, 127, 19, 0);
            graphics.setColor(11984092);
            graphics.drawRect(5, 38, 18, 18);
            graphics.setColor(9423305);
            graphics.drawRect(6, 39, 16, 16);
            graphics.setColor(8433872);
            graphics.fillRect(7, 40, 15, 15);

            int y = 1;
            int seatValue = serverState;
            int listCount = serverEntries.length;
            if (listCount > 6) {
                listCount = 6;
            }

            for (int i = 0; i < listCount; i++) {
                int iconIndex = Integer.parseInt(getSeatField(serverEntries[seatValue], 1));
                int icon;
                if (i == 2 && !sentInfoMessage) {
                    icon = iconIndex * 2;
                } else {
                    icon = iconIndex * 2 + 1;
                }
                drawImageClamped(graphics, avatarSheet, 6, y + tableCursor, 17, 16, icon);
                seatValue++;
                if (seatValue > serverEntries.length - 1) {
                    seatValue = 0;
                }
                y += 19;
            }

            drawPicButton(graphics, 2, 0);
        }

        graphics.setColor(14741744);
        graphics.fillRect(28, 19, 96, 16);
        graphics.setColor(0);
        graphics.drawRect(27, 18, 97, 17);
        graphics.setClip(28, 19, 96, 16);
        drawCenteredText(graphics, roomTitle, marqueeX + 1, 27, false);
        setFullClip(graphics);
    }

    public static void releaseLists() {
        if (serverEntries != null) {
            GameFlow.releaseArray(serverEntries);
            serverEntries = null;
            for (int i = 0; i < serverRooms.length; i++) {
                GameFlow.releaseArray(serverRooms[i]);
                serverRooms[i] = null;
            }
            serverRooms = (String[][]) null;
            for (int i = 0; i < roomTables.length; i++) {
                for (int j = 0; j < roomTables[i].length; j++) {
                    GameFlow.releaseArray(roomTables[i][j]);
                    roomTables[i][j] = null;
                }
                roomTables[i] = (String[][]) null;
            }
            roomTables = (String[][][]) null;
        }
    }

    private void paintRoomInfo(Graphics graphics) {
        int rowHeight = lineHeight;
        graphics.setColor(0);

        if (viewMode == 0) {
            String roomInfo = serverRooms[getPreviewIndex()][tablePage + roomRow];
            String roomName = "".concat(getStatusField(roomInfo, 2)).concat("]");
            String seatLabel = "".concat(getStatusField(roomInfo, 0)).concat("");
            int roomState = Integer.parseInt(getStatusField(roomInfo, 1));

            graphics.drawString(roomName, 29, 62, 0);
            graphics.drawImage(roomBgImage, 29, 62 + rowHeight, 0);
            graphics.drawString(seatLabel, 47, 62 + rowHeight, 0);
            drawImageClamped(graphics, roomIconImage, 29, 62 + rowHeight * 2, 15, 15, roomState);

            String statusText = "";
            switch (roomState) {
                case 0:
                    statusText = statusText.concat("");
                    break;
                case 1:
                    statusText = statusText.concat("");
                    break;
                case 2:
                    statusText = statusText.concat("");
                    break;
            }
            graphics.drawString(statusText, 46, 62 + rowHeight * 2, 0);
        } else {
            String roomInfoStr = roomTables[getPreviewIndex()][tablePage + roomRow][seatCursor + seatState];
            String roomName = getRoomField(roomInfoStr, 11);
            String seatCount = getRoomField(roomInfoStr, 3);
            String seatMax = getRoomField(roomInfoStr, 4);
            int roomState = Integer.parseInt(getRoomField(roomInfoStr, 6));
            String statusText = null;
            switch (roomState) {
                case 0:
                    statusText = "";
                    break;
                case 1:
                    statusText = "";
                    break;
                case 2:
                    statusText = "";
                    break;
            }

            String serverNode = serverEntries[getPreviewIndex()];
            int serverPort = Integer.parseInt(getSeatField(serverNode, 0));
            String hostName = getRoomField(roomInfoStr, 1);
            int isPrivate = Integer.parseInt(getRoomField(roomInfoStr, 2));
            String infoLine = "".concat(hostName);
            if (isPrivate == 0) {
                infoLine = infoLine.concat("");
            } else {
                infoLine = infoLine.concat("");
            }

            graphics.drawString(roomName, 29, 62, 0);
            if (serverPort != 99) {
                String hallName = "".concat(getRoomField(roomInfoStr, 9)).concat("");
                int hallWidth = font.stringWidth(hallName);
                int maxLevel = Integer.parseInt(getRoomField(roomInfoStr, 10));
                graphics.drawString(hallName, 29, 62 + rowHeight, 0);
                if (maxLevel != 0) {
                    graphics.setColor(39270);
                    graphics.drawString("", 29 + hallWidth, 62 + rowHeight, 0);
                }
            }
            graphics.setColor(0);
            graphics.drawImage(roomBgImage, 29, 62 + rowHeight * (serverPort == 99 ? 1 : 2), 0);
            graphics.drawString(seatCount.concat("/").concat(seatMax).concat(statusText), 47, 62 + rowHeight * (serverPort == 99 ? 1 : 2), 0);
            graphics.drawString(infoLine, 29, 62 + rowHeight * (serverPort == 99 ? 2 : 3), 0);
        }
    }

    private void updateScroll() {
        marqueeWidth++;
        if (marqueeWidth == 0) {
            marqueeX = 27;
            return;
        }

        if (marqueeWidth > 10) {
            marqueeWidth--;
            if (marqueeTick > 98) {
                marqueeX -= 4;
                if (-marqueeX + 27 > marqueeTick - 98) {
                    marqueeWidth = -10;
                }
            }
        }
    }

    private void setScrollText(String text) {
        roomTitle = text;
        marqueeX = 27;
        marqueeTick = font.stringWidth(roomTitle);
        marqueeWidth = 0;
    }

    private static int getPreviewIndex() {
        int index = serverState;
        for (int i = 0; i < 2; i++) {
            index++;
            if (index > serverEntries.length - 1) {
                index = 0;
            }
        }
        return index;
    }

    // Room records pack numeric fields as single chars; the name starts at index 11.
    private static String getRoomField(String roomInfo, int i) {
        String value = null;
        switch (i) {
            case 0:
                value = String.valueOf((int) roomInfo.charAt(0));
                break;
            case 1:
                value = String.valueOf((int) roomInfo.charAt(1));
                break;
            case 2:
                value = String.valueOf((int) roomInfo.charAt(2));
                break;
            case 3:
                value = String.valueOf((int) roomInfo.charAt(3));
                break;
            case 4:
                value = String.valueOf((int) roomInfo.charAt(4));
                break;
            case 5:
                value = String.valueOf((int) roomInfo.charAt(5));
                break;
            case 6:
                value = String.valueOf((int) roomInfo.charAt(6));
                break;
            case 7:
                value = String.valueOf((int) roomInfo.charAt(7));
                break;
            case 8:
                value = String.valueOf((int) roomInfo.charAt(8));
                break;
            case 9:
                value = String.valueOf((int) roomInfo.charAt(9));
                break;
            case 10:
                value = String.valueOf((int) roomInfo.charAt(10));
                break;
            case 11:
                value = roomInfo.substring(11);
                break;
        }
        return value;
    }

    private static String getStatusField(String statusInfo, int i) {
        String value = null;
        switch (i) {
            case 0:
                value = String.valueOf((int) statusInfo.charAt(1));
                break;
            case 1:
                value = String.valueOf((int) statusInfo.charAt(3));
                break;
            case 2:
                value = statusInfo.substring(4);
                break;
        }
        return value;
    }

    private static String getSeatField(String seatInfo, int i) {
        String value = null;
        switch (i) {
            case 0:
                value = String.valueOf((int) seatInfo.charAt(0));
                break;
            case 1:
                value = String.valueOf((int) seatInfo.charAt(1));
                break;
            case 2:
                value = String.valueOf((int) seatInfo.charAt(2));
                break;
            case 3:
                value = seatInfo.substring(4);
                break;
        }
        return value;
    }

    private void loadRoomResources() {
        int currentLevel = roomMaxLevel;
        if (currentLevel == 10) {
            GameFlow.showDialog((byte) 22, null, null);
            return;
        }

        if (glyphImage == null) {
            glyphImage = GameFlow.loadCursorIcon();
        }

        cursorImage = loadImage("msg_speaker");
        avatarSheet = GameFlow.loadAvatarSheet();
        iconImage = loadImage("waiting");
        cellImage = loadImage("room_table_num");
        roomWayImage = loadImage("room_way");
        chairBigImage = loadImage("room_chair_big");
        chairSmallImage = loadImage("room_chair_small");
        cellBorderImage = loadImage("room_mail");
        menuPadImage = loadImage("room_menu_pad");
        menuPadOneImage = loadImage("room_menu_pad_one");
        menuPadBaseImage = loadImage("room_menu_pad_base");
        menuWordImage = loadImage("room_menu_word");
        badgeImage = loadImage("room_num");
        badgeSmallImage = loadImage("room_ready");
        selectFrameImage = loadImage("room_table_line");
        cursorArrowImage = loadImage("room_arrow");
        blankImage = loadImage("");
        sharedImage = loadImage("room_back_in");
        scrollingUp = true;
        hasFriendRequest = true;
        listReady = false;
        listData = null;
        listItems.removeAllElements();
    }


   private void releaseImages2() {
      cursorImage = null;
      avatarSheet = null;
      iconImage = null;
      cellImage = null;
      roomWayImage = null;
      chairBigImage = null;
      chairSmallImage = null;
      cellBorderImage = null;
      menuPadImage = null;
      menuPadOneImage = null;
      menuPadBaseImage = null;
      menuWordImage = null;
      badgeImage = null;
      badgeSmallImage = null;
      selectFrameImage = null;
      cursorArrowImage = null;
      blankImage = null;
      sharedImage = null;
   }

   private void handleInput() {
      // Check for message
      updateMarquee();

      blinkTick();

      scrollTitle();
      if (awaitingSeatReply) {
         return;
      }

      if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed) {
         scrollingUp = true;
      }

      if (lastKeyPressed == 48) {
         listDirty = true;
         if (unreadKind == 0 && unreadChatCount > 0) {
            GameFlow.showDialog((byte)12, null, null);
         } else if (unreadKind == 1 && unreadMessageCount > 0) {
            GameFlow.showDialog((byte)10, null, null);
         }
      } else if (lastKeyPressed == 55) {
         GameFlow.showDialog((byte)22, null, null);
      } else if (lastKeyPressed == 57) {
         listDirty = true;
         GameFlow.showDialog((byte)9, String.valueOf(0), null);
      } else if (lastKeyPressed == 42) {
         enterDiskMenu((byte)8);
      }

      switch(lastAction) {
      case 0:
         if (upPressed) {
            if (equipLevel == 0 || equipLevel == 4) {
               --animTick;
               if (animTick < 0) {
                  if (animFrames == 0) {
                     animTick = 0;
                  } else {
                     animTick = 2;
                  }

                  animFrames -= 3;
                  if (animFrames < 0) {
                     animFrames = 0;
                  }
               }
            }
         } else if (downPressed) {
            if (equipLevel == 0 || equipLevel == 4) {
               ++animTick;
               if (animTick > 2) {
                  if (animFrames == tableCount - 3) {
                     animTick = 2;
                  } else {
                     animTick = 0;
                  }

                  animFrames += 3;
                  if (animFrames + 3 >= tableCount) {
                     animFrames = tableCount - 3;
                  }
               }
            }
         } else if (firePressed) {
            sitDown();
         } else if (softLeftPressed) {
            listYOffset = 0;
            lastAction = 2;
         } else if (softRightPressed) {
            GameFlow.showAlert("\u0001f\u60a8\u662f\u5426\u8981\u8fd4\u56de\u6e38\u620f\u5927\u5385\uff1f");
         }

         if (upPressed || downPressed) {
            ++equipLevel;
            if (equipLevel > 4) {
               equipLevel = 4;
            }
         }

         if (upReleased || downReleased) {
            equipLevel = 0;
         }

         if (upPressed || downPressed) {
            resetKeys(true);
            break;
         }

         resetKeys(false);
         break;
      case 1:
         if (leftPressed) {
            --animStep;
            if (animStep < 0) {
               animStep = 0;
            }

            updateMenus();
            updatePlayerInfo();
            scrollX = 7;
            scrollWidth = 0;
            idleTicks = 0;
         } else if (rightPressed) {
            ++animStep;
            if (animStep > seatsPerTable - 1) {
               animStep = seatsPerTable - 1;
            }

            updateMenus();
            updatePlayerInfo();
            scrollX = 7;
            scrollWidth = 0;
            idleTicks = 0;
         } else if (!upPressed && !downPressed) {
            if (firePressed) {
               switch(menuLayouts[pageStart][idleTicks]) {
               case 0:
                  if (currentSlotData().equals("0")) {
                     GameFlow.showAlert("\u0001\u0000\u5f53\u524d\u5ea7\u4f4d\u6ca1\u6709\u73a9\u5bb6\uff01\u4e0d\u80fd\u53d1\u9001\u79c1\u804a\u4fe1\u606f\uff01");
                  } else {
                     String nickname = extractField(currentSlotData(), 11);
                     GameFlow.showDialog((byte)24, String.valueOf('\u0013').concat(String.valueOf('\u0002')), nickname);
                  }
                  break;
               case 1:
                  GameFlow.showDialog((byte)9, String.valueOf(2), null);
                  break;
               case 2:
                  String cell = currentSlotData();
                  int friendSetting;
                  if ((friendSetting = Integer.parseInt(extractField(cell, 19))) == 2) {
                     GameFlow.showAlert("\u0001\u0000\u6dfb\u52a0\u5931\u8d25\uff01\u8be5\u73a9\u5bb6\u62d2\u7edd\u6dfb\u52a0\u597d\u53cb\uff01");
                  } else {
                     GameFlow.showDialog((byte)15, extractField(cell, 10), new StringBuffer().append('\u0013').append((char)(friendSetting == 0 ? 0 : 1)).append(extractField(cell, 11)).toString());
                  }
                  break;
               case 3:
                  this.requestSeat();
                  break;
               case 4:
                  updateSeatState();
                  break;
               case 5:
                  requestRefresh();
                  break;
               case 6:
                  awaitingSeatReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + gameId) + '\u0001');
                  break;
               case 7:
                  awaitingSeatReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + gameId) + '\u0002');
                  break;
               case 8:
                  awaitingSeatReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + gameId) + '\u0003');
                  break;
               case 9:
                  awaitingSeatReply = true;
                  GameFlow.sendCommand(String.valueOf(20300 + gameId) + '\u0004');
                  break;
               case 10:
                  this.requestLeave();
                  break;
               case 16:
                  sendSitCommand(false);
                  break;
               default:
               }
            } else if (softLeftPressed) {
               listYOffset = 1;
               lastAction = 2;
            } else if (softRightPressed) {
               this.standUp();
            }
         } else {
            int length = menuLayouts[pageStart].length;
            if (upPressed) {
               --idleTicks;
               if (idleTicks < 0) {
                  idleTicks = length - 1;
               }
            } else if (downPressed) {
               ++idleTicks;
               if (idleTicks > length - 1) {
                  idleTicks = 0;
               }
            }
         }

         resetKeys(false);
         break;
      case 2:
         if (softRightPressed) {
            lastAction = listYOffset;
         } else if (firePressed || softLeftPressed) {
            switch(subMenuItems[cursorCol][blinkTimer]) {
            case 3:
               requestSeat();
               break;
            case 5:
               requestRefresh();
               break;
            case 10:
               requestLeave();
               break;
            case 14:
               sitDown();
               break;
            case 15:
               standUp();
               break;
            case 16:
               this.sendSitCommand(true);
               break;
            case 17:
               lastAction = listYOffset;
               GameFlow.showDialog((byte)22, null, null);
               break;
            case 18:
               GameFlow.sendCommand("20060");
               GameFlow.showDialog((byte)1, "...\u6b63\u5728\u8fd4\u56de\u6e38\u620f\u5927\u5385...", null);
               break;
            case 19:
               lastAction = listYOffset;
               enterDiskMenu((byte)8);
               break;
            case 20:
               lastAction = listYOffset;
               GameFlow.showDialog((byte)21, String.valueOf(0), null);
               break;
            case 22:
               lastAction = listYOffset;
               StringBuffer buffer = new StringBuffer();

               for(int i = 0; i < helpTexts.length; ++i) {
                  buffer.append(helpTexts[i]);
                  buffer.append("<br> <br>");
               }

               GameFlow.showDialog((byte)4, String.valueOf(13), buffer.toString());
               break;
            case 23:
               lastAction = listYOffset;
               GameFlow.sendCommand(new StringBuffer().append("20600").append((char)gameId).toString());
               GameFlow.showDialog((byte)1, "...\u6b63\u5728\u8bbe\u4e3a\u9ed8\u8ba4\u623f\u95f4...", null);
               break;
            case 24:
               lastAction = listYOffset;
               GameFlow.showAlert("\u0001e\u60a8\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f");
               break;
            case 25:
               lastAction = listYOffset;
               enterDiskMenu((byte)11);
               break;
            case 26:
               lastAction = listYOffset;
               enterDiskMenu((byte)10);
               break;
            case 27:
               lastAction = listYOffset;
               enterDiskMenu((byte)12);
               break;
            default:
            }

            blinkTimer = 0;
         } else if (leftPressed) {
            --cursorRow;
            if (cursorRow < 0) {
               cursorRow = 2;
            }

            blinkTimer = 0;
            updateMenus();
         } else if (rightPressed) {
            ++cursorRow;
            if (cursorRow > 2) {
               cursorRow = 0;
            }

            blinkTimer = 0;
            updateMenus();
         } else if (upPressed) {
            --blinkTimer;
            if (blinkTimer < 0) {
               blinkTimer = subMenuItems[cursorCol].length - 1;
            }
         } else if (downPressed) {
            ++blinkTimer;
            if (blinkTimer > subMenuItems[cursorCol].length - 1) {
               blinkTimer = 0;
            }
         }

         resetKeys(false);
         break;
      default:
      }

   }

   private void paintScene(Graphics gc) {
      if (scrollingUp) {
         gc.setColor(2826240);
         gc.fillRect(0, 0, 128, 128);
         drawDialogLarge(gc);
         drawPicButton(gc, 0, 0);
         drawPicButton(gc, 1, 1);

         if (!listReady) {
            drawOutlinedText(gc, 16777215, 0, 0, currentRoomName, 64, 120, 17);
         }

         paintPlayerList(gc);
         paintTabs(gc);
      }

      drawClock(gc);
      drawStatusLine(gc);
      drawStatusIcon(gc);
      paintMarquee(gc);

      scrollingUp = false;
   }

   private void paintMarquee(Graphics gc) {
      if (listReady) {
         gc.setColor(0);
         gc.drawRect(16, 113, 95, 13);
         if (listCursor == 0) {
            gc.setColor(14021116);
         } else {
            gc.setColor(16764159);
         }

         gc.fillRect(17, 114, 94, 12);
         setColorByIndex(gc, listRows);
         gc.setClip(17, 113, 94, 14);
         drawCenteredText(gc, listData, listPage + 1, 120, false);
         setFullClip(gc);
      }

   }

   private void paintTabs(Graphics gc) {
      if (lastAction == 2) {
         gc.drawImage(menuPadBaseImage, 4, 94, 0);
         for(int i = 0; i < 3; ++i) {
            drawImageClamped(gc, menuWordImage, tabOffsets[i], 97, 45, 12, 11 + i);
         }

         drawOptionMenu(gc, 4 + 33 * cursorRow, 94 - subMenuItems[cursorCol].length * 17 + 2, subMenuItems[cursorCol], blinkTimer, false, false);
      }

   }

   private void paintPlayerList(Graphics gc) {
      synchronized(GameFlow.dataLock) {
         if (tableCount > 0) {
            int lastRow = tableCount;
            if (tableCount - animFrames > 3) {
               lastRow = animFrames + 3;
            }

            int line = 0;
            for (int row = animFrames; row < lastRow; row++) {
               if (line == animTick && (lastAction == 0 || lastAction == 2 && listYOffset != 1)) {
                  gc.setColor(16745472);
                  gc.drawRect(4, 24 + line * 29, 119, 27);
                  gc.drawRect(5, 25 + line * 29, 117, 25);
               }

               gc.drawImage(selectFrameImage, 6, 26 + line * 29, 0);
               drawNumber2(gc, 8, 26 + line * 29 + 1, row + 1);
               drawImageClamped(gc, avatarSheet, 9, 26 + line * 29 + 8, 17, 16, tableStates[row]);

               // the selected column is drawn last so its enlarged frame stays on top
               int selectedCol = -1;
               int col = -1;
               for (int step = 0; step < 4; step++) {
                  if (step == 3 && selectedCol != -1) {
                     col = selectedCol;
                  } else if (step == animStep && step < 3) {
                     col = step + 1;
                     selectedCol = step;
                  } else {
                     col++;
                  }

                  if (col < seatsPerTable) {
                     String cell;
                     if ((cell = seatCells[row * seatsPerTable + col]).equals("0")) {
                        if (lastAction != 0 && lastAction != 2 && animStep == col && animTick + animFrames == row) {
                           drawImageClamped(gc, chairBigImage, 30 + col * 23 - 3, 26 + line * 29 + 1 - 3, 28, 28, 0);
                        } else {
                           drawImageClamped(gc, chairSmallImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, 0);
                        }

                        if (showSeatDirections) {
                           drawImageClamped(gc, roomWayImage, 30 + col * 23 + 2, 26 + line * 29 + 1 + 2, 18, 18, col);
                        }
                     } else {
                        String label = extractField(cell, 15);
                        int score = Integer.parseInt(extractField(cell, 7));
                        int avatarFrame = Integer.parseInt(extractField(cell, 18));
                        int state = Integer.parseInt(extractField(cell, 2));
                        if (lastAction != 0 && lastAction != 2 && animStep == col && animTick + animFrames == row) {
                           drawImageClamped(gc, chairBigImage, 30 + col * 23 - 3, 26 + line * 29 + 1 - 3, 28, 28, avatarFrame);
                        } else {
                           drawImageClamped(gc, chairSmallImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, avatarFrame);
                        }

                        drawGlyphText(gc, 30 + col * 23 + 2, 26 + line * 29 + 1 + 2, label);
                        drawLevelBar(gc, 30 + col * 23 + 5, 26 + line * 29 + 1 - 5, score);
                        if (state == 2 && tableStates[row] % 2 != 0) {
                           gc.drawImage(badgeSmallImage, 30 + col * 23 + 12, 26 + line * 29 + 1 - 4, 0);
                        }
                     }
                  } else {
                     drawImageClamped(gc, chairSmallImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, 5);
                  }

                  if (row * seatsPerTable + col == mySeat && col < seatsPerTable) {
                     gc.drawImage(blankImage, 30 + col * 23 + 1, 26 + line * 29 + 1 + 1, 0);
                  }

                  if (awaitingSeatReply && (row * seatsPerTable + col == mySeat || row * seatsPerTable + col == requestedSeat) && col < seatsPerTable) {
                     gc.drawImage(iconImage, 30 + col * 23 + 5, 26 + line * 29 + 1 + 1, 0);
                  }
               }

               line++;
            }

            // menu
            if (lastAction == 1) {
               drawOptionMenu(gc, 30 + animStep * 23 - 3 + (animStep < 2 ? 28 : -54),
                     26 + animTick * 29 + 1 - 3 - (animTick >= 2 && menuLayouts[pageStart].length != 1 ? menuLayouts[pageStart].length * 17 - 28 : 0),
                     menuLayouts[pageStart], idleTicks, true, animTick < 2);
            }

            // cursor
            if (lastAction == 1 || lastAction == 2 && listYOffset == 1) {
               gc.drawImage(cursorArrowImage, 30 + animStep * 23 - 5, 26 + animTick * 29 + 1 - 5, 0);
            }
         }
      }

   }

   private void drawOptionMenu(Graphics gc, int x, int y, byte[] items, int selected, boolean attached, boolean upperHalf) {
      if (attached && upperHalf && items.length > 2) {
         y -= 2 * (items.length - 1);
      }

      int textX = x + 4;
      int textY = y + 2 + 1;


      for(int i = items.length - 1; i >= 0; --i) {
         if (attached) {
            if (items.length == 1) {
               // 单独选一项 dialog框
               gc.drawImage(menuPadOneImage, x, y + 17 * i + 2 * (items.length - 1 - i), 0);
            } else {
               // 普通框
               if (i == items.length - 1) {
                  drawImageClamped(gc, menuPadImage, x, y + 17 * i + 2 * (items.length - 1 - i), 54, 17, selected == i ? 1 : 3);
               } else {
                  //普通空白
                  drawImageClamped(gc, menuPadImage, x, y + 17 * i + 2 * (items.length - 1 - i), 54, 17, selected == i ? 0 : 2);
               }
            }
         } else {
            drawImageClamped(gc, menuPadImage, x, y + 17 * i + 2 * (items.length - 1 - i), 54, 17, selected == i ? 0 : 2);
         }

		 // 文字
         drawImageClamped(gc, screenState == 19 ? menuWordImage : chatButtonImage, textX, textY + 17 * i + (i == 0 ? 1 : 0) + (i == items.length - 1 ? -1 : 0) + 2 * (items.length - 1 - i), 45, 12, items[i]);
      }

   }

   private void updatePlayerInfo() {
      String cell;
      if ((cell = currentSlotData()).equals("0")) {
         scrollingDown = false;
         scrollText = null;
      } else {
         scrollingDown = true;
         if (extractField(cell, 10).equals(GameFlow.userId)) {
            scrollTick = GameFlow.userIcon;
            scrollText = extractField(cell, 12).concat(GameFlow.userNickname).concat("\uff0c ").concat(extractField(cell, 14)).concat("\uff0c ").concat(String.valueOf(GameFlow.gamePoints)).concat("\u5206").concat(" ".concat(GameFlow.signature));
         } else {
            scrollTick = Integer.parseInt(extractField(cell, 16));
            scrollText = extractField(cell, 12).concat(extractField(cell, 11)).concat("\uff0c ").concat(extractField(cell, 14)).concat("\uff0c ").concat(extractField(cell, 7)).concat("\u5206").concat(" ".concat(extractField(cell, 17)));
         }
      }

   }

   private void updateMenus() {
      String cell;
      if ((cell = currentSlotData()).equals("0")) {
         idleTicks = 0;
         pageStart = 0;
      } else if (extractField(cell, 10).equals(GameFlow.userId)) {
         pageStart = hoverCol;
      } else {
         pageStart = 7;
      }

      if (cursorRow == 0) {
         cursorCol = defaultSubmenuIndex;
      } else if (cursorRow == 1) {
         cursorCol = 1;
      } else if (cursorRow == 2) {
         cursorCol = 2;
      }

   }

   private String currentSlotData() {
      int slotIndex = currentSlotIndex();
      return seatCells[slotIndex];
   }

   private int currentSlotIndex() {
      return (animFrames + animTick) * seatsPerTable + animStep;
   }

   public final void addMessage(String message) {
      listItems.addElement(message);
   }

   private void updateMarquee() {
      if (!listReady && listItems.size() > 0) {
         listData = (String)listItems.firstElement();
         listItems.removeElementAt(0);
         listCursor = listData.charAt(0);
         listRows = listData.charAt(2);
         int separator = listData.indexOf('\uffff');
         listData = listData.substring(separator + 1);
         listTopRow = font.stringWidth(listData);
         listTotal = 0;
         listPage = 112;
         listReady = true;
         scrollingUp = true;
      } else if (listReady) {
         ++listTotal;
         if (listTotal >= 3) {
            listTotal = 0;
            listPage -= 40;
            if (-(listPage - 16) > listTopRow) {
               listReady = false;
               listData = null;
               if (listItems.size() == 0) {
                  scrollingUp = true;
               }
            }
         }
      }

   }


    private void blinkTick()
    {
        if (unreadChatCount > 0 || unreadMessageCount > 0)
        {
            animY++;

            if (animY > 2)
            {
                animY = 0;
                animX = animX == 0 ? 1 : 0;
            }
        }
    }

    private void scrollTitle()
    {
        if (scrollingDown && lastAction != 0)
        {
            scrollWidth++;

            if (scrollWidth == 0)
            {
                scrollX = 7;
            }
            else if (scrollWidth > 10)
            {
                scrollWidth--;

                int textWidth;

                if ((textWidth = font.stringWidth(scrollText)) > 97)
                {
                    scrollX -= 4;

                    if (-scrollX + 7 > textWidth - 97)
                    {
                        scrollWidth = -10;
                    }
                }
            }
        }
    }

    private void drawStatusIcon(Graphics graphics)
    {
        if (animY == 0 || scrollingUp)
        {
            graphics.setColor(14021116);
            graphics.fillRect(111, 5, 13, 11);

            if (unreadKind == 0 && unreadChatCount > 0)
            {
                drawImageClamped(graphics, cellBorderImage, 111, 5, 13, 9, animX);
            }
            else if (unreadKind == 1 && unreadMessageCount > 0)
            {
                drawImageClamped(graphics, cursorImage, 111, 5, 13, 11, animX);
            }
        }
    }

    private void drawClock(Graphics graphics)
    {
        if (!scrollingDown || lastAction == 0)
        {
            Calendar now;
            int hour = (now = Calendar.getInstance()).get(11);
            int minute = now.get(12);
            graphics.setClip(7, 3, 97, 15);
            graphics.setColor(14021116);
            graphics.fillRect(7, 3, 97, 15);
            drawOutlinedText(graphics, 16777215, 0, 0, "" + hour + " : " + minute, 55, 10, 17);
            setFullClip(graphics);
        }
    }

    private void drawStatusLine(Graphics graphics)
    {
        if (scrollingDown && lastAction != 0)
        {
            graphics.setClip(7, 3, 97, 15);
            graphics.setColor(14021116);
            graphics.fillRect(7, 3, 97, 15);
            setColorByIndex(graphics, scrollTick);
            drawCenteredText(graphics, scrollText, scrollX, 10, false);
            setFullClip(graphics);
        }
    }

    private void drawNumber2(Graphics graphics, int x, int y, int number)
    {
        graphics.drawImage(badgeImage, x, y, 0);

        if (number >= 10)
        {
            drawImageClamped(graphics, cellImage, x + 11, y, 5, 7, number / 10);
            drawImageClamped(graphics, cellImage, x + 11 + 5, y, 5, 7, number % 10);
        }
        else
        {
            drawImageClamped(graphics, cellImage, x + 11, y, 5, 7, number);
        }
    }

    public static void drawLevelBar(Graphics graphics, int x, int y, int level)
    {
        int levelValue;
        int colorIndex = (levelValue = GameFlow.levelForScore(level)) / 3;
        level = levelValue % 3 + 1;

        if (levelValue >= 30)
        {
            level = 3;
        }

        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, 10, 4);
        graphics.setColor(12893);
        graphics.fillRect(x + 1, y, 10, 1);
        graphics.fillRect(x, y + 1, 1, 4);
        graphics.fillRect(x + 1, y + 5, 10, 1);
        graphics.fillRect(x + 11, y + 1, 1, 4);

        switch (colorIndex)
        {
            case 0:
                graphics.setColor(9803157);
                break;

            case 1:
                graphics.setColor(11075328);
                break;

            case 2:
                graphics.setColor(2935298);
                break;

            case 3:
                graphics.setColor(170334);
                break;

            case 4:
                graphics.setColor(49663);
                break;

            case 5:
                graphics.setColor(26367);
                break;

            case 6:
                graphics.setColor(6357188);
                break;

            case 7:
                graphics.setColor(14811594);
                break;

            case 8:
                graphics.setColor(13631745);
                break;

            case 9:
                graphics.setColor(16734720);
                break;

            case 10:
                graphics.setColor(0);
                break;

            default:
                graphics.setColor(0);
        }

        x += 2;
        y += 2;

        for (int i = 0; i < level; i++)
        {
            graphics.fillRect(x, y, 2, 2);
            x += 3;
        }
    }

    public static void updateRowFlags()
    {
        String cell = null;
        int row;
        int col;

        for (row = tableCount - 1; row >= 0; row--)
        {
            for (col = seatsPerTable - 1; col >= 0; col--)
            {
                if (!(cell = seatCells[row * seatsPerTable + col]).equals("0") && Integer.parseInt(extractField(cell, 2)) == 3)
                {
                    tableStates[row] = (short)(gameIconIndex * 2);
                    break;
                }

                if (col == 0)
                {
                    tableStates[row] = (short)(gameIconIndex * 2 + 1);
                }
            }
        }
    }

    private void updateSeatIndex()
    {
        int rowStart = (animFrames + animTick) * seatsPerTable;
        int rowEnd = rowStart + seatsPerTable;

        if (mySeat >= rowStart && mySeat < rowEnd)
        {
            animStep = mySeat - rowStart;
        }
        else
        {
            int column = 0;

            for (int slot = rowStart; slot < rowEnd; slot++)
            {
                if (seatCells[slot].equals("0"))
                {
                    animStep = column;
                    break;
                }

                column++;
            }
        }
    }

    // Fields are packed as chars up front; the text fields after them are separated by '\uFFFE'.
    public static String extractField(String fields, int index)
    {
        String result = null;
        int first;
        int second;
        int third;
        int last;
        int secondLast;

        switch (index)
        {
            case 0:
                result = String.valueOf((int)fields.charAt(0));
                break;

            case 1:
                result = String.valueOf((int)fields.charAt(1));
                break;

            case 2:
                result = String.valueOf((int)fields.charAt(2));
                break;

            case 3:
                result = String.valueOf(GameFlow.charsToInt(fields.charAt(3), fields.charAt(4)));
                break;

            case 4:
                result = String.valueOf(GameFlow.charsToInt(fields.charAt(5), fields.charAt(6)));
                break;

            case 5:
                result = String.valueOf((int)fields.charAt(7));
                break;

            case 6:
                result = String.valueOf((int)fields.charAt(8));
                break;

            case 7:
                result = String.valueOf(GameFlow.charsToInt(fields.charAt(9), fields.charAt(10)));
                break;

            case 8:
                result = String.valueOf(GameFlow.charsToInt(fields.charAt(11), fields.charAt(12)));
                break;

            case 9:
                result = fields.charAt(13) == 0 ? "" : "";
                break;

            case 10:
                first = fields.indexOf(65534);
                result = fields.substring(first + 1, fields.indexOf(65534, first + 1));
                break;

            case 11:
                first = fields.indexOf(65534);
                second = fields.indexOf(65534, first + 1);
                result = fields.substring(second + 1, fields.indexOf(65534, second + 1));
                break;

            case 12:
                first = fields.indexOf(65534);
                second = fields.indexOf(65534, first + 1);
                third = fields.indexOf(65534, second + 1);
                result = fields.substring(third + 1, fields.indexOf(65534, third + 1));
                break;

            case 13:
                last = fields.lastIndexOf(65534);
                secondLast = fields.lastIndexOf(65534, last - 1);
                int thirdLast = fields.lastIndexOf(65534, secondLast - 1);
                result = fields.substring(fields.lastIndexOf(65534, thirdLast - 1) + 1, thirdLast);
                break;

            case 14:
                last = fields.lastIndexOf(65534);
                secondLast = fields.lastIndexOf(65534, last - 1);
                result = fields.substring(fields.lastIndexOf(65534, secondLast - 1) + 1, secondLast);
                break;

            case 15:
                last = fields.lastIndexOf(65534);
                secondLast = fields.lastIndexOf(65534, last - 1);
                result = fields.substring(secondLast + 1, last) + fields.charAt(1);
                break;

            case 16:
                result = String.valueOf((int)fields.charAt(fields.lastIndexOf(65534) + 1));
                break;

            case 17:
                result = fields.substring(fields.lastIndexOf(65534) + 2);
                break;

            case 18:
                result = String.valueOf((int)fields.charAt(14));
                break;

            case 19:
                result = String.valueOf((int)fields.charAt(15));
                break;

            default:
                break;
        }

        return result;
    }

    public final void applyMessage(String message, int action)
    {
        if (seatCells == null && GameFlow.currentState == 18)
        {
            char seat;
            int seatRow = (seat = message.charAt(0)) / seatsPerTable;
            int myRow = mySeat / seatsPerTable;
            int column = seat - myRow * seatsPerTable;

            if (seatRow == myRow)
            {
                String data = message.substring(1);

                switch (action)
                {
                    case -1:
                        baseScreen.updateSeat(column, data, 2);
                        break;

                    case 0:
                        baseScreen.updateSeat(column, data, 0);
                        break;

                    case 2:
                        baseScreen.updateSeat(column, data, 2);
                        break;

                    case 3:
                        if (mySeat == seat)
                        {
                            GameFlow.sendCommand("");
                            GameFlow.showDialog((byte)1, "", null);
                            GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "\u7cfb\u7edf\u63d0\u793a\uff1a\u7531\u4e8e\u60a8\u5750\u4e0b\u540e\u957f\u65f6\u95f4\u6ca1\u6709\u5f00\u59cb\u6e38\u620f\uff0c\u81ea\u52a8\u79bb\u5f00\u5ea7\u4f4d\uff01");
                        }
                        else
                        {
                            baseScreen.updateSeat(column, data, 2);
                        }

                        break;

                    case 4:
                        baseScreen.updateSeat(column, data, 4);
                        break;

                    case 5:
                        baseScreen.updateSeat(column, data, 5);
                }

                return;
            }
        }
        else if (seatCells != null)
        {
            synchronized (GameFlow.dataLock)
            {
                char seat = message.charAt(0);
                String data = message.substring(1);
                seatCells[seat] = data;

                switch (action)
                {
                    case 0:
                        if (requestedSeat == seat && extractField(data, 10).equals(GameFlow.userId))
                        {
                            idleTicks = 0;
                            mySeat = requestedSeat;
                            awaitingSeatReply = false;

                            if (teamCount == 0)
                            {
                                hoverCol = 2;
                                defaultSubmenuIndex = 4;
                            }
                            else
                            {
                                hoverCol = 1;
                                defaultSubmenuIndex = 4;
                            }
                        }

                        break;

                    case 1:
                        if (requestedSeat == seat)
                        {
                            GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "\u5bf9\u4e0d\u8d77\uff0c\u8be5\u5ea7\u4f4d\u5df2\u7ecf\u88ab\u5176\u4ed6\u73a9\u5bb6\u5360\u7528\uff01");
                            requestedSeat = -1;
                            awaitingSeatReply = false;
                        }

                        break;

                    case 2:
                        if (mySeat == seat)
                        {
                            idleTicks = 0;
                            mySeat = -1;
                            awaitingSeatReply = false;
                            defaultSubmenuIndex = 3;
                        }

                        break;

                    case 3:
                        if (mySeat == seat)
                        {
                            idleTicks = 0;
                            GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "\u7cfb\u7edf\u63d0\u793a\uff1a\u7531\u4e8e\u60a8\u5750\u4e0b\u540e\u957f\u65f6\u95f4\u6ca1\u6709\u5f00\u59cb\u6e38\u620f\uff0c\u81ea\u52a8\u79bb\u5f00\u5ea7\u4f4d\uff01");
                            mySeat = -1;
                            awaitingSeatReply = false;

                            if (lastAction == 1)
                            {
                                defaultSubmenuIndex = 3;
                            }
                        }

                        break;

                    case 4:
                        if (mySeat == seat)
                        {
                            idleTicks = 0;
                            hoverCol = 6;
                            defaultSubmenuIndex = 5;
                            awaitingSeatReply = false;
                        }

                        break;

                    case 5:
                        if (mySeat == seat)
                        {
                            idleTicks = 0;

                            if (teamCount == 0)
                            {
                                hoverCol = 2;
                                defaultSubmenuIndex = 4;
                            }
                            else
                            {
                                hoverCol = 1;
                                defaultSubmenuIndex = 4;
                            }

                            awaitingSeatReply = false;
                        }
                }

                updateRowFlags();
                updateMenus();
                updatePlayerInfo();
                scrollingUp = true;
            }
        }
    }

    public final void resetSeat()
    {
        equipLevel = 0;
        lastAction = 0;
        listYOffset = -1;
        blinkTimer = 0;
        awaitingSeatReply = false;
        scrollX = 7;
        scrollWidth = 0;
        scrollText = null;
        scrollingDown = false;
    }

    public final void resetOffsets()
    {
        animFrames = 0;
        animTick = 0;
    }

    public final void resetSelection()
    {
        animStep = 0;
        idleTicks = 0;
        mySeat = -1;
        requestedSeat = -1;
        cursorRow = 0;
        defaultSubmenuIndex = 0;
        updateMenus();
    }

    private void sitDown()
    {
        scrollX = 7;
        scrollWidth = 0;
        lastAction = 1;
        defaultSubmenuIndex = 3;

        if (pageStart < 1 || pageStart > 5)
        {
            if (pageStart == 6)
            {
                defaultSubmenuIndex = 5;
            }
        }
        else
        {
            defaultSubmenuIndex = 4;
        }

        updateSeatIndex();
        updateMenus();
        updatePlayerInfo();
    }

    private void standUp()
    {
        lastAction = 0;
        defaultSubmenuIndex = 0;
        updateMenus();
        scrollingDown = false;
    }

    private void requestSeat()
    {
        if (seatingOpen)
        {
            if (tableStates[animFrames + animTick] % 2 != 0)
            {
                if (!seatCells[currentSlotIndex()].equals("0"))
                {
                    GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "\u5bf9\u4e0d\u8d77\uff0c\u8be5\u5ea7\u4f4d\u5df2\u7ecf\u88ab\u5176\u4ed6\u73a9\u5bb6\u5360\u7528\uff01");
                }
                else
                {
                    requestedSeat = currentSlotIndex();
                    awaitingSeatReply = true;

                    if (mySeat != -1)
                    {
                        GameFlow.sendCommand("20430" + (char)currentSlotIndex());
                    }
                    else
                    {
                        GameFlow.sendCommand("20100" + (char)currentSlotIndex());
                    }
                }
            }
            else
            {
                GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "\u4e0d\u80fd\u5750\u4e0b\uff0c\u8be5\u684c\u5df2\u7ecf\u5f00\u59cb\u6e38\u620f\uff01");
            }
        }
        else
        {
            GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "");
        }
    }

    private void updateSeatState()
    {
        hoverCol = (byte)(2 + teamCount - 1);
        updateMenus();
    }

    private static void requestRefresh()
    {
        awaitingSeatReply = true;
        GameFlow.sendCommand("");
    }

    private static void sendSitCommand(boolean confirm)
    {
        awaitingSeatReply = true;
        GameFlow.sendCommand(String.valueOf(20300 + gameId) + (confirm && teamCount > 0 ? '\u0001' : 0));
    }

    private static void requestLeave()
    {
        awaitingSeatReply = true;
        GameFlow.sendCommand("");
    }

    private void enterDiskMenu(byte menuType)
    {
        listMode = menuType;

        if (mySeat != -1)
        {
            GameFlow.showAlert(String.valueOf('\u0001') + 'h' + "\u5982\u8981\u8fdb\u5165\u2018\u6211\u7684\u5730\u76d8\u2019\u5fc5\u987b\u5148\u79bb\u5f00\u5ea7\u4f4d\uff0c\u662f\u5426\u786e\u5b9a\u8fdb\u5165\uff1f");
        }
        else
        {
            GameFlow.showDialog(listMode, (String)null, (String)null);
        }
    }

    private void buildRankList()
    {
        holdCount = 0;
        firstPaint = 0;
        holdFrames = 1;
        emotionY = 0;
        emotionX = 0;
        emotionDirty = true;
        listQueue.removeAllElements();

        if (emotionKind == 0)
        {
            listQueue.addElement("---" + gameName + "---");
            listQueue.addElement("\u6e38\u620f\u79ef\u5206\u6392\u884c\u699c");
            listQueue.addElement("\u6e38\u620f\u5c40\u6570\u6392\u884c\u699c");
            listQueue.addElement("\u603b\u5728\u7ebf\u65f6\u957f\u6392\u884c\u699c");
        }
        else if (emotionKind == 1)
        {
            char rankType = emotionText.charAt(0);
            String unitSuffix = null;

            switch (rankType)
            {
                case 0:
                    listQueue.addElement("[ " + gameName + "");
                    unitSuffix = "";
                    break;

                case 1:
                    listQueue.addElement("[ " + gameName + " ]\u6e38\u620f\u5c40\u6570\u6392\u884c");
                    unitSuffix = "";
                    break;

                case 2:
                    listQueue.addElement("[\u79fb\u52a8\u73a9\u5bb6II]\u603b\u5728\u7ebf\u65f6\u957f\u6392\u884c");
                    unitSuffix = "";
            }

            String body = emotionText.substring(1);
            int start = 0;
            int end = 0;
            int count = 0;

            while ((end = body.indexOf(65534, start)) != -1)
            {
                String entry = body.substring(start, end);

                // The first entry is the player's own position.
                if (count == 0)
                {
                    listQueue.addElement(entry.substring(3) + ",\u60a8\u5f53\u524d\u5904\u4e8e\u6392\u884c\u699c:");
                    listQueue.addElement("" + (int)entry.charAt(2) + "" + GameFlow.charsToInt(entry.charAt(0), entry.charAt(1)) + unitSuffix);
                }
                else
                {
                    listQueue.addElement("" + (int)entry.charAt(2) + "." + entry.substring(3) + "     " + GameFlow.charsToInt(entry.charAt(0), entry.charAt(1)) + unitSuffix);
                }

                start = end + 1;
                count++;
            }
        }
        else if (emotionKind == 2)
        {
            emotionX = 2;

            if (emotionText != null)
            {
                pendingMessages.removeAllElements();

                emotionIndex = emotionText.charAt(0);
                pendingMessages.addElement(currentRoomName + "(" + emotionIndex + "");

                pendingMessages.addElement("---\u5237\u65b0\u5728\u7ebf\u73a9\u5bb6\u5217\u8868---");

                String names = emotionText.substring(1);
                int start = 0;
                int end = 0;

                while ((end = names.indexOf(65534, start)) != -1)
                {
                    pendingMessages.addElement(names.substring(start, end));
                    start = end + 1;
                }
            }

            int size = pendingMessages.size();

            for (int i = 0; i < size; i++)
            {
                listQueue.addElement((String)pendingMessages.elementAt(i));
            }
        }
    }

    private void clearList()
    {
        listQueue.removeAllElements();
        emotionText = null;
    }


	  /**
	   * Handles one frame of list input; any key or direction sets listReady so the static part is
	   * redrawn.
	   */
	  private void updateRankings()
	  {
	    if ((lastKeyPressed != 99999) || (lastKeyReleased != 100000) || (upPressed) || (downPressed)) {
	      emotionDirty = true;
	    }

	    if ((firePressed) || (softLeftPressed)) { holdFrames = 1;
	      if (emotionKind == 0) { // 排行榜
	        // Uses the cursor position inside the window, not the absolute row: position 0 sends
	        // nothing and position k appends char k-1, so position 1 asks for ranking 0.
	        if (emotionX > 0) {
	          GameFlow.sendCommand(new StringBuffer().append("20800").append((char)(emotionX - 1)).toString());
	          GameFlow.showDialog((byte)1, "...正在接收排行榜信息...", null);
	        }

	      } else if (emotionKind == 2) { // 玩家列表
		          // Absolute row = listTop + listCursor; row 1 refreshes, row 0 does nothing, and
		          // higher rows whisper to that name unless it is the player's own.
		          if (emotionY + emotionX == 1)
		          {
		            GameFlow.sendCommand("20900");//刷新在线玩家
		            GameFlow.showDialog((byte)1, "...正在刷新在线玩家列表...", null);
		          }
		          else if (emotionY + emotionX != 0)
		          {
		            String str = (String)pendingMessages.elementAt(emotionY + emotionX);

		            if (!str.equals(GameFlow.userNickname)) {
		              // Moving the name to index 2 puts it first after the two fixed entries.
		              if (pendingMessages.size() > 2)
		              {
		                pendingMessages.removeElement(str);
		                pendingMessages.insertElementAt(str, 2);
		              }

		              // Same request 24 that sendChannelCommand sends for tab 2, with the chosen
		              // name as the third argument.
		              GameFlow.showDialog((byte)24, String.valueOf('\026').concat(String.valueOf('\002')), str);
		            }
		            else {
		            	GameFlow.showAlert(new StringBuffer().append(String.valueOf('\001')).append('\000').append("不能给您自己发送私聊信息！").toString());
		            }

		          }

		        }
	    } else if (softRightPressed) {
	      if (emotionKind == 0) {//排行榜
	        GameFlow.showDialog((byte)19, null, null);
	      }
	      else if (emotionKind == 1){
		        GameFlow.showDialog((byte)21, String.valueOf(0), null);
		      } else if (emotionKind == 2) // 玩家列表
		      {
		        GameFlow.showDialog((byte)22, null, null);
		      }

	    }
	    else if (upPressed) {
	      // The cursor moves within the window first; only at its top does listTop scroll, and
	      // both stop at 0.
	      if ((holdCount == 0) || (holdCount == 4))
	      {
	        emotionX -= 1;

	        if (emotionX < 0) {
	          emotionX = 0;
	          emotionY -= 1;

	          if (emotionY < 0)
	            emotionY = 0;
	        }
	      }
	    }
	    else if ((downPressed) && ((holdCount == 0) || (holdCount == 4))) {
	      emotionX += 1;

	      // The window holds five rows, or fewer for a short list; with 8 items, down at cursor 4
	      // keeps the cursor at 4 and raises listTop until it reaches 3 = 8 - 5.
	      int i = 5;

	      int j = listQueue.size();
	      if (j < 5) {
	        i = j;
	      }
	      if (emotionX >= i) {
	        emotionX = (i - 1);

	        if (j > 5) {
	          if (emotionY < j - 5) {
	            emotionY += 1;
	          }
	        }
	      }
	    }

	    if ((upPressed) || (downPressed)) {
	      holdFrames = 1;
	      firstPaint = 0;
	      holdCount = (byte)(holdCount + 1);

	      if (holdCount > 4) {
	        holdCount = 4;
	      }
	    }

	    // Releasing a key resets the counter so the next press moves at once.
	    if ((upReleased) || (downReleased)) {
	      holdCount = 0;
	    }

	    if ((upPressed) || (downPressed)) {
	      resetKeys(true);
	      return;
	    }

	    resetKeys(false);
	  }

	  /**
	   * Draws the title, buttons, rows and arrows only when listReady, and every frame draws the
	   * highlighted row so its long text can scroll.
	   */
	  private void paintRankings(Graphics g)
	  {
	    if (emotionDirty) {
	      emotionDirty = false;
	      drawDialogSmall(g);

	      if(emotionKind == 2)
	    	  drawTitle(g, "在线列表");
	      else
	    	  drawTitle(g, "排行榜");

	      // The confirm button appears only in modes 0 and 2, the only modes where fire does
	      // something.
	      if((emotionKind == 0)|| (emotionKind == 2))
	      drawButton(g, 1, 0);
	      drawButton(g, 2, 1);

	      if (listQueue.size() > 0) {

	        int m = listQueue.size();
	        int n = m;
	        int i1 = 0;

	        // If more than five rows remain from listTop, only five are drawn and the down arrow
	        // is flagged.
	        if (m - emotionY > 5) {
	          n = emotionY + 5;
	          i1 = 1;
	        }

	        int i2 = 0;

	        for (int i3 = emotionY; i3 < n; ++i3) {

	          String str = (String)listQueue.elementAt(i3);
	          // The highlighted row is skipped here; it is drawn below over frameImage on every
	          // call.
	          if (i2 != emotionX) {
	            // Rows are 18 pixels apart from y 19 and clipped to 110 by 17 so long text cannot
	            // spill into the next row.
	            g.setClip(9, 19 + i2 * 18, 110, 17);
	            g.setColor(0);
	            drawCenteredText(g, str, 9, 27 + i2 * 18, false);
	            setFullClip(g);
	          }

	          ++i2;
	        }

	        if (emotionY > 0) {
	          drawArrow(g, 60, 12, 0, true);
	        }

	        if (i1 != 0)
	        {
	          drawArrow(g, 60, 110, 1, true);
	        }
	      }

	    }

	    if (listQueue.size() > 0) {
	      String str = (String)listQueue.elementAt(emotionY + emotionX);

	      ++firstPaint;

	      // 选中行过长时横向滚动
	      if (firstPaint > 5) {
	        --firstPaint;
	        int i = font.stringWidth(str);

	        if (i > 110) {
	          holdFrames -= 4;

	          if (-holdFrames > i - 110 + 4)
	            holdFrames += 4;
	        }
	      }

	      g.drawImage(listSelectedImage, 6, 19 + emotionX * 18, 0);
	      g.setClip(9, 19 + emotionX * 18, 110, 17);
	      g.setColor(0);
	      drawCenteredText(g, str, 9 + holdFrames, 27 + emotionX * 18, false);
	      setFullClip(g);
	    }
	  }

	  private void loadEmotionImages()
	  {
	    bannerImage = loadImage("emotion");
	    emotionSelectImage = loadImage("emotion_select");
	    needsRedraw = true;
	  }

	  /**
	   * emotionImage is static and also set by loadMenuImages, so this clears it for the chat view
	   * too.
	   */
	  private void releaseEmotionImages() {
	    bannerImage = null;
	    emotionSelectImage = null;
	  }

	  /**
	   * Index runs over a 5-by-4 grid of 20 cells. Left and right wrap across all 20; up and down
	   * move a row of 5 and wrap within the same column, so 2 up gives 2 - 5 + 20 = 17.
	   */
	  private void updateEmotionSelection()
	  {
	    if (leftPressed) {
	      retryTicks -= 1;

	      if (retryTicks < 0) {
	        retryTicks = 19;
	      }

	      needsRedraw = true;
	    }
	    else if (rightPressed) {
	      retryTicks += 1;

	      if (retryTicks > 19) {
	        retryTicks = 0;
	      }

	      needsRedraw = true;
	    }
	    else if (upPressed) {
	      retryTicks -= 5;

	      if (retryTicks < 0) {
	        retryTicks += 20;
	      }

	      needsRedraw = true;
	    }
	    else if (downPressed) {
	      retryTicks += 5;

	      if (retryTicks >= 20) {
	        retryTicks -= 20;
	      }

	      needsRedraw = true;
	    }
	    else if (softRightPressed) {
	      // Back sends emotionKind as the request without touching the text; a successful insert
	      // sends the same request.
	      GameFlow.showDialog(chatType, null, null);
	    }
	    else if ((firePressed) || (softLeftPressed)) {
	      insertEmotionTag(retryTicks, chatType);
	    }

	    resetKeys(false);
	  }

	  /**
	   * Redraws only when emotionDirty. Cells start at (6, 20) and are 23 pixels apart across and
	   * 22 down. The chosen cell uses emotionSelect with last argument 0, the others with 1, and
	   * icon i1 is drawn inset by 5.
	   */
	  private void paintEmotionPicker(Graphics g)
	  {
	    if (needsRedraw) {
	      needsRedraw = false;

	      drawDialogSmall(g);
	      drawTitle(g, "插入表情图标");
	      drawPicButton(g, 2, 0);
	      drawPicButton(g, 1, 1);

	      int m = 6;
	      int n = 20;

	      // 5 x 4 的表情网格
	      for (int i1 = 0; i1 < 20; ++i1)
	      {
	        if ((i1 % 5 == 0) && (i1 != 0)) {
	          m = 6;
	          n += 22;
	        }

	        if (retryTicks == i1)
	          drawImageClamped(g, emotionSelectImage, m, n, 23, 23, 0);
	        else {
	          drawImageClamped(g, emotionSelectImage, m, n, 23, 23, 1);
	        }
	        drawImageClamped(g, bannerImage, m + 5, n + 5, 13, 13, i1);

	        m += 23;
	      }
	    }
	  }

	  /**
	   * Inserts "<index>" at the caret of the chat field when target is 14, otherwise of the
	   * message field. For example, "hi" with caret 2 and index 7 becomes "hi<7>".
	   */
	  private static void insertEmotionTag(int index, byte target)
	  {
	    String str1 = null;
	    TextField textField = null;

	    if (target == 14) {
	      textField = ChatInputForm.inputField;
	    } else {
	      textField = MessageInputForm.inputField;
	    }

	    str1 = textField.getString();

	    int i = textField.getCaretPosition();
	    String str2 = new StringBuffer().append(str1.substring(0, i)).append("<").append(index).append(">").append(str1.substring(i)).toString();
	    // MIDP's setString throws when the text exceeds the field's maximum size; in that case no
	    // request is sent and a notice is shown instead.
	    try {
	      textField.setString(str2);
	      GameFlow.showDialog(target, null, null);
	    } catch (Exception localException) {
	      GameFlow.showNotice(target, "已经达到信息长度的上限，不能添加表情图标！");
	    }
	  }

	  /**
	   * Opens the chat view with the menu closed (menuState 1), the cursor on the first option and
	   * the full option list; a nested screen forces the hall tab and the two-option list.
	   */
	  private void loadMenuImages()
	  {
	    // Loaded once and kept, since releaseMenuImages does not clear it.
	    if (glyphImage == null) {
	      glyphImage = GameFlow.loadCursorIcon();
	    }

	    bannerImage = loadImage("emotion");
	    chatTabImage = loadImage("arrow_3");
	    chatWordImage = loadImage("chat_word");
	    chatButtonImage = loadImage("chat_button_word");
	    menuPadImage = loadImage("room_menu_pad");
	    inventoryPressState = 0;
	    holdCounter = 1;
	    inventorySelected = 0;
	    inventoryFlags = menuOptionsFull;

	    hasChatTab = true;
	    if (baseScreen != null) {
	      chatTab= 0;
	      inventoryFlags = menuOptionsShort;
	    }

	    inventoryDirty = true;
	  }

	  private void releaseMenuImages() {
	    bannerImage = null;
	    chatTabImage = null;
	    chatWordImage = null;
	    chatButtonImage = null;
	    menuPadImage = null;
	  }

	  private void updateMenu()
	  {
	    ++chatKind;

	    if (chatKind > 6) {
	      chatKind = 0;
	    }

	    // Checked before the menu state. While seated the player must confirm leaving first and
	    // pendingAction records 8; otherwise request 8 is sent directly.
	    if (lastKeyPressed == 42) { // '*' 键
	      hasFriendRequest = false;

	      if (mySeat != -1)
	      {
	        listMode = 8;
	        GameFlow.showAlert(new StringBuffer().append(String.valueOf('\001')).append('h').append("如要进入‘我的地盘’必须先离开座位，是否确定进入？").toString());
	      } else {
	        GameFlow.showDialog((byte)8, null, null);
	      }
	    }

	    // With the menu open: up and down wrap over menuOptions, back closes it and forces a chat
	    // redraw, and fire or select runs the highlighted value.
	    if (holdCounter == 0) {
	      if (upPressed) {
	        inventoryPressState = (byte)(inventoryPressState - 1);

	        if (inventoryPressState < 0)
	          inventoryPressState = (byte)(inventoryFlags.length - 1);
	      }
	      else
	      {
	        if (downPressed) {
	          inventoryPressState = (byte)(inventoryPressState + 1);

	          if (inventoryPressState > inventoryFlags.length - 1)
	            inventoryPressState = 0;
	        } else if (softRightPressed) {
	          holdCounter = 1;
	          inventoryDirty = true;
	        } else if ((softLeftPressed) || (firePressed)) {
	          if (inventoryFlags[inventoryPressState] == 0) {
	            sendChannelCommand(chatTab);
	          } else if (inventoryFlags[inventoryPressState] == 1) {
	            confirmReturnToHall(false);
	          } else if (inventoryFlags[inventoryPressState] == 2) {
	            hasFriendRequest = false;
	            GameFlow.showDialog((byte)8, null, null);
	          }
	        }

	      }

	      resetKeys(false);
	      return;
	    }

	    if ((upPressed) || (downPressed))
	    {
	      if (upPressed) {
	        if ((inventorySelected == 0) || (inventorySelected == 2)) {
	          scrollUp();
	        }
	      }
	      else if ((downPressed) && ((inventorySelected == 0) || (inventorySelected == 2))) {
	        scrollDown();
	      }

	      inventorySelected = (byte)(inventorySelected + 1);

	      if (inventorySelected > 2) {
	        inventorySelected = 2;
	      }
	    }
	    else if ((leftPressed) && (baseScreen == null)) {
	    	chatTab--;

	        if (chatTab < 0) {
	          chatTab = 2;
	        }

	        if ((chatTab == 1) && (GameFlow.guildName.equals("无")))
	        {
	          chatTab = 0;
	        }

	        clearUnreadFlag();
	        inventoryDirty = true;
	    }
	    else if ((rightPressed) && (baseScreen == null)) {
	        ++chatTab;

	        if (chatTab > 2) {
	          chatTab = 0;
	        }

	        if ((chatTab == 1) && (GameFlow.guildName.equals("无"))) {
	          ++chatTab;
	        }
	        clearUnreadFlag();
	        inventoryDirty = true;
	    } else if (softLeftPressed) {
	      holdCounter = 0;
	    } else if (softRightPressed) {
	      confirmReturnToHall(true);
	    } else if (firePressed) {
	      sendChannelCommand(chatTab);
	    }

	    // Releasing a key restarts the hold count so the next press scrolls at once.
	    if ((upReleased) || (downReleased)) {
	      inventorySelected = 0;
	      resetKeys(false);
	    }

	    if ((upPressed) || (downPressed)) {
	      resetKeys(true);
	      return;
	    }

	    resetKeys(false);
	  }

	  /**
	   * Background, buttons and chat lines are drawn only when chatDirty; the option menu and tab
	   * bar are drawn every frame so the cursor and blinking stay current.
	   */
	  private void paintMenu(Graphics g)
	  {
	    if (inventoryDirty) {
	      inventoryDirty = false;
	      g.setColor(15005951);
	      g.fillRect(0, 0, 128, 128);
	      g.setColor(8433872);
	      g.fillRect(0, 110, 128, 18);

	      drawPicButton(g, 0, 0);
	      drawPicButton(g, 1, 1);
	      paintChatLines(g);
	    }

	    if (holdCounter == 0) {
	      int m = inventoryFlags.length;
	      // The menu's vertical position depends on the option count: 59 for three options, 76 for
	      // two.
	      drawOptionMenu(g, 0, m == 3 ? 59 : 76, inventoryFlags, inventoryPressState, true, false);
	    }

	    for (int i = 0; i < 3; ++i) {
	      g.setColor(8433872);
	      g.fillRect(tabX[i], 111, tabWidth[i], 16);

	      boolean bln = false;
	      byte b = 1;

	      if (i == 0) {
	        if (hallUnread) {
	          bln = true;
	        }
	      }
	      else if (i == 1) {
	        if (guildUnread) {
	          bln = true;
	        }
	      }
	      else if ((i == 2) && (whisperUnread)) {
	        bln = true;
	      }

	      // 有未读消息的频道标签闪烁
	      if (bln) {
	        b = 1;

	        if (chatKind < 3) {
	          b = 2;
	        }
	      }

	      // With no guild, the guild tab's box and label are both skipped.
	      if ((i == 1) && (GameFlow.guildName.equals("无")))
	        continue;
	      // The current tab gets a framed solid fill; an unread tab gets a framed fill that
	      // alternates with blinkTick.
	      if (chatTab==i) {
	        g.setColor(0);
	        g.drawRect(tabX[i], 111, tabWidth[i] - 1, 15);//画矩形边框
	        g.setColor(6736896);
	        g.fillRect(tabX[i] + 1, 112, tabWidth[i] - 2, 14);
	      } else if (bln) {
	        g.setColor(0);
	        g.drawRect(tabX[i], 111, tabWidth[i] - 1, 15);

	        if (b == 1)
	          g.setColor(16763904);
	        else {
	          g.setColor(16711680);
	        }
	        g.fillRect(tabX[i] + 1, 112, tabWidth[i] - 2, 14);
	      }

	      // Label frame i of chatWordImage, placed 36 pixels apart.
	      drawImageClamped(g, chatWordImage, 10 + i * 36, 113, 36, 12, i);

	      // With a nested screen only the hall tab is drawn.
	      if (baseScreen != null)
	      {
	        break;
	      }
	    }

	    setFullClip(g);
	  }

	  /**
	   * Draws the current tab's lines from its scroll offset in 18-pixel rows, at most six.
	   */
	  private void paintChatLines(Graphics g)
	  {
	    Vector vector = null;
	    int i = 0;

	    int i1;
	    switch (chatTab)
	    {
	    case 0:
	      vector = hallChat;
	      i = hallScroll;
	      break;
	    case 1:
	      vector = guildChat;
	      i = guildScroll;
	      break;
	    case 2:
	      vector = whisperChat;
	      i = whisperScroll;
	    }

	    int j = vector.size();

	    if (j > 0) {
	      i1 = i + 6;

	      if (i1 > j) {
	        i1 = j - i;
	      }

	      int k = 0;
	      int m = 1;
	      for (int i2 = i; i2 < i1; ++i2) {
	    	  String str1 = (String)vector.elementAt(i2);
	        // '\uffff' 之前为发送者标记，之后为消息正文
	        int i4 = str1.indexOf('\uffff');
	        if (!(i4 == -1 )) {
	          g.setColor(0);
	          g.drawRect(0, m, 17, 17);
	          g.setColor(16777215);
	          g.fillRect(1, m + 1, 16, 16);
	          drawGlyphText(g, 0, m, str1.substring(0, i4));
	          k += 18;
	        }

	        drawDecoratedText(g, str1.substring(i4 + 1), k, m);

	        k = 0;
	        m += 18;
	      }

	      // The up and down arrows appear when lines are hidden above or below the window.
	      if (i > 0) {
	        drawDirectionImage(g, chatTabImage, 116, 92, 0, false);
	      }

	      if (i1 < j)
	        drawDirectionImage(g, chatTabImage, 116, 101, 1, false);
	    }
	  }

	  public final void appendChatMessage(String str)
	  {
	    Calendar calendar = Calendar.getInstance();
	    // Hour of day and minute from Calendar, not zero-padded: 9:05 becomes "-9:5- ".
	    int i = calendar.get(11);
	    int j = calendar.get(12);

	    String str1 = "";
	    Object localObject = null;

	    char c = str.charAt(0);
	    char c1 = str.charAt(1);

	    int n = str.indexOf('\uffff');

	    str1 = str.substring(2, n + 1);

	    str = new StringBuffer().append("-").append(i).append(":").append(j).append("- ").append(str.substring(n + 1)).toString();

	    switch (c) {
	    case '\003':
	    case '\000':
	      localObject = hallChat;

	      // A channel is marked unread only when its tab is not the one shown.
	      if (chatTab != 0) {
	        hallUnread = true;
	      }

	      break;
	    case '\001':
	      localObject = guildChat;

	      if (chatTab != 1) {
	        guildUnread = true;
	      }

	      break;
	    case '\002':
	      localObject = whisperChat;

	      if (chatTab != 2) {
	        whisperUnread = true;
	      }
	    }

	    wrapLines(str, (Vector)localObject, 128, true, c1, true, true);//换行
	    str = (String)((Vector)localObject).firstElement();
	    ((Vector)localObject).removeElementAt(0);
	    ((Vector)localObject).insertElementAt(new StringBuffer().append(str1).append(str).toString(), 0);

	    int m = ((Vector)localObject).size();

	    // 每个频道最多保留 50 行
	    if (m > 50) {
	      for (int i1 = 0; i1 < m - 50; ++i1)
	        ((Vector)localObject).removeElementAt(((Vector)localObject).size() - 1);
	    }

	    inventoryDirty = true;
	  }

	  /**
	   * Advances only when the tab has more than six lines, and stops where the last window is
	   * full; with 10 lines the offset stops at 4.
	   */
	  private void scrollDown() {
	    switch (chatTab) {
	    case 0:
	      int i = hallChat.size();

	      if (i > 6) {
	        ++hallScroll;

	        if (hallScroll + 6 > i)
	          hallScroll = (i - 6);
	      }
	      break;
	    case 1:
	      int j = guildChat.size();

	      if (j > 6) {
	        ++guildScroll;

	        if (guildScroll + 6 > j)
	          guildScroll = (j - 6);
	      }
	      break;
	    case 2:
	      int k = whisperChat.size();

	      if (k > 6) {
	        ++whisperScroll;

	        if (whisperScroll + 6 > k) {
	          whisperScroll = (k - 6);
	        }
	      }
	    }

	    clearUnreadFlag();
	    inventoryDirty = true;
	  }

	  /**
	   * Moves the offset back by one line, stopping at 0; like scrollDown, it clears the tab's
	   * unread flag and forces a redraw.
	   */
	  private void scrollUp() {
	    switch (chatTab)
	    {
	    case 0:
	      --hallScroll;

	      if (hallScroll < 0)
	        hallScroll = 0;
	      break;
	    case 1:
	      --guildScroll;

	      if (guildScroll < 0) {
	        guildScroll = 0;
	      }
	      break;
	    case 2:
	      --whisperScroll;

	      if (whisperScroll < 0)
	        whisperScroll = 0;
	    }

	    clearUnreadFlag();
	    inventoryDirty = true;
	  }

	  private void clearUnreadFlag() {
	    switch (chatTab) {
	    case 0:
	      hallUnread = false;

	      break;
	    case 1:
	      guildUnread = false;

	      break;
	    case 2:
	      whisperUnread = false;
	    }
	  }

	  /**
	   * A nested screen sends request 18 and hallLevel 0 sends 19. At hallLevel 10 the back key
	   * (flag true) asks for confirmation, while the menu option sends the return command at once.
	   * Other levels do nothing.
	   */
	  private static void confirmReturnToHall(boolean flag) {
	    if (baseScreen != null) {
	      GameFlow.showDialog((byte)18, null, null);
	      return;
	    }

	    if (roomMaxLevel == 0) {
	      GameFlow.showDialog((byte)19, null, null);
	      return;
	    }

	    if (roomMaxLevel == 10)
	    {
	      if (flag) {
	    	  GameFlow.showAlert(new StringBuffer().append(String.valueOf('\001')).append('f').append("您是否要返回游戏大厅？").toString());
	      }
	      else {

	        GameFlow.sendCommand("20060");
	        GameFlow.showDialog((byte)1, "...正在返回游戏大厅...", null);
	      }
	    }
	  }

	  /**
	   * Hall and guild open input through request 24 with the tab as the second char. The whisper
	   * tab first fetches the player list if it is empty, otherwise it sends request 21 with "2".
	   */
	  private static void sendChannelCommand(int idx) {
	    if ((idx == 0) || (idx == 1)) {
	      GameFlow.showDialog((byte)24, String.valueOf('\026').concat(String.valueOf((char)idx)), null);
	    }
	    else if (idx == 2) {
	      if (pendingMessages.size() == 0) {
	        GameFlow.sendCommand("20900");
	        GameFlow.showDialog((byte)1, "...正在刷新在线玩家列表...", null);
	      } else {
	        GameFlow.showDialog((byte)21, String.valueOf(2), null);
	      }

	    }

	  }

	  /**
	   * currentScreen must be set; unlike update and paint, this method does not check for null.
	   */
	  private static void enterCurrentScreen()
	  {
	    baseScreen.enter();
	  }

	  /**
	   * After exit, the screen stays current if it is a DoudizhuGame whose phase is not -1 or a
	   * GameScreen2 whose state is not -1; any other screen is cleared.
	   */
	  private static void exitCurrentScreen()
	  {
	    baseScreen.exit();

	    if ((!(baseScreen instanceof DoudizhuGame)) || (((DoudizhuGame)baseScreen).phase == -1))
	    {
	      if ((!(baseScreen instanceof GameScreen2)) || (((GameScreen2)baseScreen).state == -1))
	      {
	        baseScreen = null;
	      }
	    }
	  }

	  private static void updateCurrentScreen()
	  {
	    if (baseScreen != null)
	      baseScreen.update();
	  }

	  private static void paintCurrentScreen(Graphics g)
	  {
	    if (baseScreen != null)
	      baseScreen.paint(g);
	  }
}
