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
    public static Vector promptQueue = new Vector(3, 1);
    public static int messageType;
    public static int messageSubtype;
    public static String messageSender;
    public static Vector promptLines = new Vector(5, 1);
    public static boolean promptOpen;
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
    public static Image onlineStatusImage;
    public static Image speakerImage;
    public static Image avatarSheet;
    public static Image waitingImage;
    public static Image tipsPadBackImage;
    public static Image tipsWordImage;
    public static Image tipsButtonImage;
    public static Image picButtonImage;
    public static Image titleImage;
    public static Image backInImage;
    public static Image backOutImage;
    public static Image emotionImage;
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

    private Image mainWordImage;
    private Image bgImage;
    private Image mainIconImage;
    private Image logoImage;
    private Image versionImage;
    private Image gameNameImage;
    private Image mobileTypeImage;
    private boolean redrawMain;
    public int selectedIndex = 0;
    public static String statusText;
    public String[] helpTexts = {"\u6b22\u8fce\u5927\u5bb6\u8bbf\u95ee<br>[\u793a\u4f8b\u7ad9\u70b9]WAP\u7f51\u7ad9<br>wap.portal.example"};
    public byte tipIndex = -1;
    private Vector loadingLines = new Vector(8, 1);
    private Image loadingLogoImage;
    private byte loadingProgress;
    public static String account;
    public static String nickName;
    public static String gender;
    public static String registerPassword;
    private Image avatarArrowImage;
    private Image avatarBackImage;
    private Image partSheet;
    private String[] avatarNames;
    private byte avatarPartIndex;
    private byte[][] avatarOptions;
    private byte[] avatarValues;
    private byte arrowFlashTicks;
    private byte pressedArrow;
    private boolean avatarDirty;
    public static byte pageType;
    public static String pageText;
    private Vector pageLines = new Vector(5, 5);
    private int pageColor;
    private int pageVisibleLines;
    private int pageTop;
    private byte pageHoldCount;
    private boolean pageChanged;
    public static byte settingsMode;
    public static int[] setupKeys;
    public static int[] setupValues;
    private int settingTop;
    private int settingEnd;
    private int settingRow;
    private int settingPanelOpen;
    private int settingPanelCursor;
    private Image settingBgImage;
    private Image optionIconImage;
    private boolean settingsDirty;
    private Image helpIconImage;
    public int helpCategory = 0;
    public int helpItem;
    private int helpPanelOpen = 0;
    private int helpPanelCursor;
    public int helpTop;
    private byte helpHoldCount;
    private int helpTextX;
    private int helpSlideDelay;
    private int helpTint = 0;
    public static byte helpOrigin;
    private boolean helpDirty;
    private boolean backToRoom;
    private boolean backToChat;
    private boolean backToHall;
    private Image zoneIconBgImage;
    private Image bigIcon;
    private Image smallIcon;
    private Image titleWord;
    private Image hallWord;
    private Image padImage;
    private Image zoneArrowImage;
    public byte zoneCursor;
    private String[][] padLabels;
    private boolean zoneDirty;
    public static byte profileMode;
    private Image profileAvatarImage;
    private Image profileMenuImage;
    private Vector infoLines;
    private int infoRow;
    private int infoTop;
    private byte infoHoldCount;
    private int infoTextX = 1;
    private int infoSlideDelay;
    private int infoColor;
    public static String selectedFriend;
    private boolean infoDirty;
    private Image messageMenuImage;
    private Image personMessageImage;
    public static Vector messageList = new Vector(5, 5);
    public int messageRow;
    public int messageTop;
    private byte messageHoldCount;
    private int messageTextX;
    private int messageSlideDelay;
    private boolean redrawMessages;
    private Image mailImage;
    private Image mailIcon;
    private Image mailArrowImage;
    public static Vector inventoryNames = new Vector(10, 5);
    public static Vector inventoryExtras = new Vector(10, 5);
    public static String[] equippedItems = new String[3];
    public int itemRow;
    public int itemMenuIndex;
    public int itemTop;
    private byte itemHoldCount;
    private int itemTextX;
    private int itemSlideDelay;
    private int itemMenuOpen;
    public int inventoryTab = 0;
    private boolean itemsDirty;
    private Image boxIconImage;
    private Image boxMenuImage1;
    private Image boxMenuImage2;
    private Image friendMenuPadImage;
    private Image friendMenuWordImage;
    private Image[] friendMenuWords;
    private Image strangerImage;
    public static int roomCount;
    public static Vector friendKeys = new Vector();
    public static Hashtable friendData = new Hashtable();
    public static Hashtable chatHistories = new Hashtable();
    public static Hashtable unreadCounts = new Hashtable();
    public int friendRow;
    private int friendMenuItem;
    private int[] friendMenuSizes = {4, 2, 1};
    public int friendTop;
    private byte friendHoldCount;
    private int friendTextX;
    private int friendSlideDelay;
    private int friendMenuOpen;
    private int friendMenuGroup;
    public boolean friendsDirty;
    private Image chatArrowImage;
    private Image chatLabel;
    private Image avatarIcon;
    public static String chatFriendKey;
    private String chatAvatarText;
    private String chatTitle;
    private int chatTitleX;
    private int chatTitleWidth;
    private int chatTitleDelay;
    private int chatTitleColor;
    private int chatVisibleLines;
    private int chatTop;
    private byte chatHoldCount;
    private Vector chatLines;
    public boolean chatDirty;
    private Image peopleIconImage;
    private Image roomIconImage;
    private Image groupStatusImage;
    private Image groupIconImage;
    private Image hallArrowImage;
    private Image hallSelectImage;
    public static int onlineCount;
    public static String[] serverEntries;
    public static String[][] serverRooms;
    public static String[][][] roomTables;
    public static int selectedRoomId;
    public static byte serverState;
    private byte viewMode;
    private boolean carouselMoving;
    private byte carouselStep;
    private boolean carouselDown;
    private boolean carouselUp;
    private byte carouselOffset;
    private byte groupTop;
    private byte groupCol;
    private byte roomTop;
    private byte roomCol;
    private String hallText;
    private int hallTextX;
    private int hallTextWidth;
    private int hallTextDelay;
    private boolean hallKeySeen;
    private boolean hallDirty;
    private boolean serverColumnDirty;
    private static final int[] tabOffsets = {0, 41, 84};
    private static final byte[][] menuLayouts = {{3}, {4, 5}, {16, 5}, {6, 7, 5}, {6, 7, 8, 5}, {6, 7, 8, 9, 5}, {10, 5},
            {0, 1, 2}};
    private static final byte[][] subMenuItems = {{14, 17, 18}, {19, 27, 25, 26}, {20, 22, 23, 24}, {3, 15, 17, 18},
            {16, 5, 17, 18}, {10, 5, 17, 18}};
    private Image tableDigitImage;
    private Image roomWayImage;
    private Image chairBigImage;
    private Image chairSmallImage;
    private Image roomMailImage;
    private Image menuPadImage;
    private Image menuPadOneImage;
    private Image menuPadBaseImage;
    private Image menuWordImage;
    private Image tableNumberImage;
    private Image readyImage;
    private Image tableLineImage;
    private Image cursorArrowImage;
    private Image selfMarkImage;
    private static Image roomBackInImage;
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
    private int blinkPhase;
    private int blinkTicks;
    private int tableTop;
    private int tableRow;
    private byte tableHoldCount;
    private int seatCol;
    public static int selectedCard;
    public static int playedCard;
    private byte focusMode;
    private byte previousFocus;
    private byte seatMenuId;
    public byte ownSeatMenuId;
    private int seatMenuIndex;
    private byte tabIndex;
    private byte tabMenuId;
    public byte firstTabMenuId;
    private int tabMenuIndex;
    public static boolean awaitingSeatReply;
    private int playerInfoX;
    private int playerInfoDelay;
    private int playerInfoColor;
    private String playerInfo;
    private boolean hasSelectedPlayer;
    private Vector marqueeQueue = new Vector(3, 1);
    private int marqueeX;
    private int marqueeTick;
    private int marqueeWidth;
    private int marqueeType;
    private int marqueeColor;
    private String marqueeText;
    private boolean marqueeActive;
    private boolean openedFromRoom;
    private byte pendingScreen;
    private boolean roomDirty;
    public static byte rankListMode;
    public static String rankListData;
    private Vector rankLines = new Vector(10, 2);
    public static Vector onlinePlayers = new Vector();
    private int listHeaderValue;
    private boolean rankDirty;
    private int rankRow;
    private int rankTop;
    private byte rankHoldCount;
    private int rankTextX;
    private int rankSlideDelay;
    private Image emotionSelectImage;
    private int emotionCell;
    public static byte emotionTarget;
    private boolean emotionDirty;
    private static final int[] tabX = {14, 44, 86};
    private static final int[] tabWidth = {29, 40, 29};
    private static final byte[] menuOptionsFull = {0, 2, 1};
    private static final byte[] menuOptionsShort = {0, 1};
    private Image chatWordImage;
    private Image chatButtonImage;
    private Image chatRoomArrowImage;
    private Vector hallChat = new Vector(5, 5);
    private Vector guildChat = new Vector(5, 5);
    private Vector whisperChat = new Vector(5, 5);
    private byte chatTab;
    private byte optionMenuState;
    private int hallScroll;
    private int guildScroll;
    private int whisperScroll;
    private int chatRoomHoldCount;
    private byte tabBlinkTick;
    private boolean hallUnread;
    private boolean guildUnread;
    private boolean whisperUnread;
    private byte optionCursor;
    private byte[] menuOptions;
    private boolean chatRoomDirty;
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
                        instance.releaseZoneImages();
                        break;
                    case 9:
                        instance.releaseInfo();
                        break;
                    case 10:
                        instance.releaseMessageImages();
                        break;
                    case 11:
                        instance.releaseInventoryImages();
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
                        instance.releaseRoomResources();
                        break;
                    case 20:
                        instance.releaseGameHall();
                        break;
                    case 21:
                        instance.clearList();
                        break;
                    case 22:
                        instance.releaseChatRoom();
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
                        instance.loadZoneImages();
                        break;
                    case 9:
                        instance.initInfo();
                        break;
                    case 10:
                        instance.loadMessageImages();
                        break;
                    case 11:
                        instance.loadInventoryImages();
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
                        instance.loadGameHall();
                        break;
                    case 21:
                        instance.buildRankList();
                        break;
                    case 22:
                        instance.loadChatRoom();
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
            case UP:
                GameScreen.upPressed = true;
                break;
            case LEFT:
                GameScreen.leftPressed = true;
                break;
            case RIGHT:
                GameScreen.rightPressed = true;
                break;
            case DOWN:
                GameScreen.downPressed = true;
                break;
            case FIRE:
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
            case UP:
                GameScreen.upReleased = true;
                break;
            case LEFT:
                GameScreen.leftReleased = true;
                break;
            case RIGHT:
                GameScreen.rightReleased = true;
                break;
            case DOWN:
                GameScreen.downReleased = true;
                break;
            case FIRE:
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
        glyphImage = GameFlow.loadGlyphSheet();
        g.setColor(14741744);
        g.fillRect(0, 0, 18, 18);
        GameScreen.drawGlyphText(g, 0, 0, text);

        return image;
    }

    /**
     * x and y set where the frame is drawn, width and
     * height set the frame size, and frame is the frame number; this variant
     * also clips the frame to the 128x128 screen.
     */
    public static void drawImageClamped(Graphics g, Image src, int x, int y, int width, int height, int frame) {
        drawImageRegion(g, src, x, y, width, height, frame, true);
    }

    /**
     * Same as drawImageClamped but without limiting the clip to the screen, so the clip rectangle
     * is exactly the frame's box even when it lies partly off-screen.
     */
    public static void drawImageUnclamped(Graphics g, Image src, int x, int y, int width, int height, int frame) {
        drawImageRegion(g, src, x, y, width, height, frame, false);
    }

    // 画图片中的第 frame 帧，useClamp 时裁剪区限制在 128x128 屏幕内
    private static void drawImageRegion(Graphics g, Image src, int x, int y, int width, int height, int frame, boolean useClamp) {
        // The caller's clip is saved here and restored at the end, so frame drawing never changes
        // the clip that later drawing depends on.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clampX = x;
        int clampY = y;
        int clampWidth = width;
        int clampHeight = height;

        // Clamping trims the clip to the screen edges. For example, x -3 with width 10 becomes x 0
        // with width 7, and x 120 with width 23 keeps x 120 but gets width 15.
        if (useClamp) {
            if (x < 0) {
                clampX = 0;
                clampWidth = width - (0 - x);
            } else if (x + width > 128) {
                clampWidth = width - (x + width - 128);
            }
            if (y < 0) {
                clampY = 0;
                clampHeight = height - (0 - y);
            } else if (y + height > 128) {
                clampHeight = height - (y + height - 128);
            }
        }
        g.setClip(clampX, clampY, clampWidth, clampHeight);
        // Frame n is shown by drawing the whole strip n frame-heights higher. For example, frame 2
        // of a strip with 12-pixel frames at y 114 is drawn from y 90, so the clip 114..125 shows
        // strip rows 24..35. Anchor 0 is top-left.
        g.drawImage(src, x, y - frame * height, 0);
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

    public static void drawCenteredText(Graphics g, String text, int x, int y, boolean centered) {
        // y is treated as the vertical centre of one text line. For example, with lineHeight 12
        // and y 64 the text top is at 58.
        int offset = y - GameScreen.lineHeight / 2;

        // centered true uses anchor 17 (HCENTER|TOP), so x is the horizontal centre; otherwise
        // anchor 0 makes x the left edge.
        if (centered) {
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
     * frame is the frame of the 23x12 button strip; side 1 puts the button at the bottom-right (x
     * 100), and any other value puts it at the bottom-left (x 5), both at y 114.
     */
    private static void drawButton(Graphics g, int frame, int side) {
        int offset = 5;

        if (side == 1) {
            offset = 100;
        }
        drawImageClamped(g, GameScreen.buttonImage, offset, 114, 23, 12, frame);
    }

    /**
     * Same placement rule as drawButton for the 10x10 picture button: x 116 when side is 1,
     * otherwise x 2.
     */
    private static void drawPicButton(Graphics g, int frame, int side) {
        int offset = 2;

        if (side == 1) {
            offset = 116;
        }
        drawImageClamped(g, GameScreen.picButtonImage, offset, 114, 10, 10, frame);
    }

    public static void drawArrow(Graphics g, int x, int y, int frame, boolean isVertical) {
        drawDirectionImage(g, GameScreen.arrowImage, x, y, frame, isVertical);
    }

    /**
     * Vertical arrow frames are 10x6 and horizontal ones 11x8, so isVertical must match the strip
     * passed in, or the wrong rows will show.
     */
    private static void drawDirectionImage(Graphics g, Image src, int x, int y, int frame, boolean isVertical) {
        drawImageClamped(g, src, x, y, isVertical ? 10 : 11, isVertical ? 6 : 8, frame);
    }

    /**
     * Draws the menu text strip with selected as the highlighted item, using the fixed menu position
     * set in drawMenuStrip.
     */
    private void drawPanel(Graphics g, int selected) {
        drawMenuStrip(g, menuTextImage, selected);
    }

    /**
     * The column is fixed: backgrounds start at x 5, y 95 and labels at x 9, y 97, which stacks
     * items upward from near the bottom.
     */
    private void drawMenuStrip(Graphics g, Image src, int selected) {
        drawVerticalStrip(g, src, 5, 95, 9, 97, selected);
    }

    // 从下往上画菜单项，选中项用第 0 帧背景
    private static void drawVerticalStrip(Graphics g, Image src, int backX, int backY, int labelX, int labelY, int selected) {
        // The item count comes from the label strip's height at 12 pixels per frame. For example,
        // a 36-pixel strip gives items 0..2, and a strip shorter than 12 pixels draws nothing.
        int height = src.getHeight();
        int lastItem = height / 12 - 1;

        // The loop runs from the last item down to 0, moving 17 pixels up each time. With three
        // items, item 2 sits at y 95/97, item 1 at 78/80 and item 0 at 61/63, so item 0 ends up on
        // top.
        for (int i = lastItem; i >= 0; --i) {
            // The selected item gets frame 0 of the 53x16 menuFrameImage and all others get frame
            // 1; a selected index outside the range highlights nothing.
            int backFrame = i == selected ? 0 : 1;
            drawImageClamped(g, GameScreen.menuFrameImage, backX, backY, 53, 16, backFrame);
            drawImageClamped(g, src, labelX, labelY, 45, 12, i);
            backY -= 17;
            labelY -= 17;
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
     * Besides the frames, this layout draws a bordered box using the static roomBackInImage, so it
     * depends on whatever has loaded that image.
     */
    private static void drawDialogLarge(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.drawFrame(graphics, 3, 3, 105, 15);
        GameScreen.drawFrame(graphics, 109, 2, 16, 16);
        GameScreen.drawBorderedBox(graphics, GameScreen.roomBackInImage, 16774074, 3, 20, 122, 93);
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
		// Uses backInImage frames 0 to 3 as the corners and one fill colour for everything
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
		settingsDirty = true; // 标志：设置界面可以重画

		helpDirty = true;
		zoneDirty = true; // 标志：我的地盘可以重绘

		infoDirty = true;
		redrawMessages = true;

		itemsDirty = true; // 标志：可以重新画背包界面

		friendsDirty = true;

		chatDirty = true;

		hallDirty = true;
		serverColumnDirty = true;
		roomDirty = true;
		rankDirty = true;

		emotionDirty = true;
		chatRoomDirty = true;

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
		if ((!promptOpen) && (promptQueue.size() > 0)) {
			String message = (String) promptQueue.elementAt(0);
			GameScreen.messageType = message.charAt(0);
			GameScreen.messageSubtype = message.charAt(1);
			// Type 3 messages are dropped unless messageSubtype is 4 or 5; they are still removed
			// from the queue below.
			if ((GameScreen.messageType == 3) && (GameScreen.messageSubtype != 4)
					&& (GameScreen.messageSubtype != 5)) { // 类型为3且不是好友请求的消息不显示
			} else {
				String content = message.substring(2);
				if ((GameScreen.messageSubtype == 4)
						|| (GameScreen.messageSubtype == 5)) {
					// For types 4 and 5 the text begins with the sender, ended by character 65532;
					// only the rest is shown.
					int separatorIndex = content.indexOf(65532);
					messageSender = content.substring(0, separatorIndex);
					content = content.substring(separatorIndex + 1);
				}
				// 110 px fits inside the 116 px white body of the prompt.
				GameScreen.addWrappedLines(content, promptLines, 110);
				promptOpen = true;
			}
			promptQueue.removeElementAt(0);
		} else if ((promptOpen)
				&& ((messageType == 0)
						|| ((messageType == 1) && (GameFlow.currentState != 18))
						|| ((messageType == 2) && (GameFlow.currentState == 19))
						|| (messageSubtype == 4) || (GameScreen.messageSubtype == 5))) {
			// Select, fire or cancel closes the prompt; showNotify then makes every screen repaint
			// over the area the prompt covered.
			if (softLeftPressed || firePressed || softRightPressed) {
				promptOpen = false;
				showNotify();
				if (GameScreen.messageSubtype == 5) {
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
						FriendInfo.resultScreen = 10;
						// Kind 0 sends an add request unless friendListFull holds, kind 1 opens
						// dialog 15 with the code and id, kind 2 reports a refusal.
						if (requestType == 0) {
							if (!GameFlow.friendListFull(FriendInfo.resultScreen)) {
								GameFlow.sendCommand("28520" + friendName);
								GameFlow.showScreen((byte) 1, "...正在添加好友...", null);
							}
						} else if (requestType == 1) {
							GameFlow.showScreen((byte) 15, friendName, ""
									+ (char) FriendInfo.resultScreen + '\001' + friendId);
						} else if (requestType == 2) {
							GameFlow.showAlert("" + (char) 1 + (char) 0
									+ "添加失败！该玩家拒绝添加好友！");
						}
					}
				} else if (GameScreen.messageSubtype == 4) {
					if (firePressed || softLeftPressed) {
						// Type 4 replies with char 0 to accept or char 1 to refuse, followed by
						// the sender.
						GameFlow.sendCommand("28610" + (char) 0 + messageSender);
					} else if (softRightPressed) {
						GameFlow.sendCommand("28610" + (char) 1 + messageSender);
					}
				} else if (GameScreen.messageSubtype == 100) {
					if (firePressed || softLeftPressed) {
						// Deletes the friend at friendTop plus friendRow in friendKeys, so
						// their sum must be a valid index.
						GameFlow.sendCommand("28530"
								+ (String) friendKeys.elementAt(friendTop
										+ friendRow));
						GameFlow.showScreen((byte) 1, "...正在删除好友...", null);
					}
				} else if (GameScreen.messageSubtype == 101) {
					if (firePressed || softLeftPressed) {
						GameFlow.exitApp();
					}
				} else if (GameScreen.messageSubtype == 102) {
					if (firePressed || softLeftPressed) {
						GameFlow.sendCommand("20060");
						GameFlow.showScreen((byte) 1, "...正在返回游戏大厅...", null);
					}
				} else if (GameScreen.messageSubtype == 103) {
					if (firePressed || softLeftPressed) {
						GameFlow.showScreen((byte) 12, null, null);
					} else if (softRightPressed) {
						GameFlow.showScreen((byte) 17, null, null);
					}
				} else if (GameScreen.messageSubtype == 104) {
					if ((firePressed || softLeftPressed)
							&& (baseScreen == null)) {
						GameFlow.sendCommand("20200");
						GameFlow.showScreen(pendingScreen, null, null);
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
				handleZoneKeys();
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
				updateFriends();
				break;
			case 13:
				updateChat();
				break;

			case 18:
				updateCurrentScreen();
				break;
			case 19:
				handleRoomInput();
				break;
			case 20:
				updateGameHall();
				break;
			case 21:
				updateRankings();
				break;
			case 22:
				updateChatRoom();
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
				paintZone(graphics);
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
				paintRoom(graphics);
				break;
			case 20:
				paintRoomList(graphics);
				break;
			case 21:
				paintRankings(graphics);
				break;
			case 22:
				paintChatRoom(graphics);
				break;
			case 23:
				paintEmotionPicker(graphics);
				break;
			}
			// Drawn after every state so the prompt always sits on top.
			drawPrompt(graphics); // 提示框绘制
		}
	}

	/**
	 * Uses the same test as processMessages, so a prompt is drawn exactly when keys can close it.
	 */
	private static void drawPrompt(Graphics graphics) {
		if ((promptOpen)
				&& ((messageType == 0)
						|| ((messageType == 1) && (GameFlow.currentState != 18))
						|| ((messageType == 2) && (GameFlow.currentState == 19))
						|| (messageSubtype == 4) || (messageSubtype == 5))) {
			int menuHeight = lineHeight * promptLines.size();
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
			if ((messageSubtype == 4) || (messageSubtype == 5)
					|| (messageSubtype == 100) || (messageSubtype == 101)
					|| (messageSubtype == 102) || (messageSubtype == 103)
					|| (messageSubtype == 104)) { // 左右箭头
				drawImageClamped(graphics, tipsButtonImage, 12,
						(menuY + 14 + menuHeight + 4)
								+ 1, 10, 10, 0);
			}
			drawImageClamped(graphics, tipsButtonImage, 107,
					(menuY + 14 + menuHeight + 4) + 1,
					10, 10, 1);
			int itemCount = promptLines.size();
			for (int i = 0; i < itemCount; i++) {
				graphics.drawString(((String) promptLines.elementAt(i)), 9,
						menuY + 14 + 4
								+ lineHeight * i, 0);
			}
		}
	}

	private static void drawDecoratedText(Graphics graphics, String text,
			int x, int y) {
		// The first char picks the colour; the rest are drawn one at a time so characters 65000 to
		// 65020 become 13 px icons, frame c - 65000 of emotionImage.
		setColorByIndex(graphics, text.charAt(0));
		text = text.substring(1);
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c;
			if (((c = text.charAt(i)) >= 65000) && (c <= 65020)) {
				drawImageClamped(graphics, emotionImage, x, y, 13, 13, c - 65000);
				x += 13;
			} else {
				int width = font.charWidth(c);
				graphics.drawChar(c, x, y, 0);
				x += width;
			}
		}
	}

	private void loadMainImages() {
		mainWordImage = loadImage("main_word");
		bgImage = loadImage("main_bg");
		mainIconImage = loadImage("main_icon");

		logoImage = loadImage("main_logo");

		versionImage = loadImage("main_version");
		gameNameImage = loadImage("main_game_name");

		mobileTypeImage = loadImage("main_mobile_type");
		// Set so the new images are painted on the next frame.
		redrawMain = true;
	}

	/**
	 * After this, drawMainScreen must not run with redrawMain set until loadMainImages has loaded
	 * these again.
	 */
	public final void releaseMainImages() {
		mainWordImage = null;
		bgImage = null;
		mainIconImage = null;

		logoImage = null;

		versionImage = null;
		gameNameImage = null;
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
						GameFlow.showScreen((byte) 6, null, null);
					} else if (selectedIndex == 1) {
						GameFlow.showScreen((byte) 2, null, null);
					}
				}
			} else if (selectedIndex == 2) {
				GameFlow.showScreen((byte) 5, 0 + "", GameFlow.settingKeyTable);
			} else if (selectedIndex == 3) {
				GameFlow.showScreen((byte) 7, 0 + "", null);
			} else if (selectedIndex == 4) {
				GameFlow.showScreen((byte) 4, 1 + "", "<示例游戏II><br>"
						+ "开发&运营公司：<br>示例软件有限公司<br>"
						+ "官方网站：<br>wap.game.example<br>www.game.example<br>"
						+ "客服热线：<br>000-00000000<br>" + "客服短信号码：<br>00000000000<br>"
						+ "客服工作时间：<br>周一至周日 9：30-18：00<br>"
						+ "开发团队简介：<br>[程序]<br>甲，乙<br>"
						+ "[策划]<br>丙<br>[美工]<br>丁，戊，己，庚");
			} else if (selectedIndex == 5) {
				GameFlow.exitApp();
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

			graphics.drawImage(logoImage, 2, 1, 0);

			graphics.drawImage(bgImage, 18, 69, 0);

			drawArrow(graphics, 59, 61, 0, true);
			drawArrow(graphics, 59, 95, 1, true);
			// 按当前菜单项绘制图标和文字
			drawImageClamped(graphics, mainIconImage, 22, 73, 31, 19, selectedIndex);
			drawImageClamped(graphics, mainWordImage, 56, 71, 47, 20, selectedIndex);
			graphics.drawImage(gameNameImage, 2, 106, 0);
			graphics.drawImage(mobileTypeImage, 2, 120, 0);
			// Anchor 24 is RIGHT | TOP, so the version image ends at x 126.
			graphics.drawImage(versionImage, 126, 120, 24);
		}
	}

	private void loadLoadingScreen() {
		loadingLogoImage = loadImage("loading_10gamer");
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
		loadingLogoImage = null;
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
		graphics.drawImage(loadingLogoImage, 18, 6, 0);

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
		avatarArrowImage = loadImage("avatar_arrow");
		avatarBackImage = loadImage("avatar_back");
		partSheet = loadImage("avatar_show");

		avatarNames = new String[3];
		avatarNames[0] = "嘴巴";
		avatarNames[1] = "眼睛";
		avatarNames[2] = "发型";

		avatarValues = new byte[6];

		avatarPartIndex = 0;
		arrowFlashTicks = 0;
		pressedArrow = -1;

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
		avatarArrowImage = null;
		avatarBackImage = null;
		partSheet = null;
		avatarValues = null;
		avatarOptions = null;
		avatarNames = null;
		// Also clears the account, nickname and gender strings, so loadAvatarScreen cannot run
		// again until gender is set anew.
		account = null;
		nickName = null;
		gender = null;
		registerPassword = null;
	}


	/**
	 * 头像选择
	 */
	private void updateAvatarSelect() {
		if (pressedArrow != -1) {
			arrowFlashTicks++;
			if (arrowFlashTicks > 1) {
				arrowFlashTicks = 0;
				pressedArrow = -1;
			}
		} else if (upPressed) {
			avatarPartIndex--; // 上键
			if (avatarPartIndex < 0) {
				avatarPartIndex = 2;
			}
			pressedArrow = 2;
			avatarDirty = true;
		} else if (downPressed) {
			avatarPartIndex++; // 下键
			if (avatarPartIndex > 2) {
				avatarPartIndex = 0;
			}
			pressedArrow = 3;
			avatarDirty = true;
		} else if (leftPressed) { // 左键上一个
			if (avatarValues[avatarPartIndex + 1] > 0) {
				avatarValues[avatarPartIndex + 1]--;
			} else {
				avatarValues[avatarPartIndex + 1] = (byte) (avatarOptions[avatarPartIndex].length - 1);
			}
			pressedArrow = 1;
			avatarDirty = true;
		} else if (rightPressed) { // 右键下一个
			if (avatarValues[avatarPartIndex + 1] < avatarOptions[avatarPartIndex].length - 1) {
				avatarValues[avatarPartIndex + 1]++;
			} else {
				avatarValues[avatarPartIndex + 1] = 0;
			}
			pressedArrow = 0;
			avatarDirty = true;
		} else if (softRightPressed) {
			GameFlow.showScreen((byte) 2, null, null);
		} else if (firePressed || softLeftPressed) {
			GameFlow.userId = account;
			GameFlow.password = registerPassword;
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
					.append(nickName).append('\uFFFE').append(registerPassword)
					.append('\uFFFE').append(DeviceInfo.model).append('\uFFFE')
					.append((char) genderCode).append(code).toString());
			GameFlow.showScreen((byte) 1, "...\u65B0\u73A9\u5BB6\u6CE8\u518C\u4E2D...",
					null);
		}
		resetKeys(false);
	}

	private void drawAvatarSelect(Graphics graphics) {
		if (avatarDirty) {
			avatarDirty = false;
			graphics.setColor(2826240);
			graphics.fillRect(0, 0, 128, 128);
			graphics.drawImage(avatarBackImage, 1, 1, 0);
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
			if (i == pressedArrow) {
				frame = i + 4;
			} else {
				frame = i;
			}
			switch (i) {
			case 0: // right 
				drawImageClamped(graphics, avatarArrowImage, 56, 88, 8, 8, frame);
				break;
			case 1: // left 
				drawImageClamped(graphics, avatarArrowImage, 19, 88, 8, 8, frame);
				break;
			case 2: // up  
				drawImageClamped(graphics, avatarArrowImage, 38, 71, 8, 8, frame);
				break;
			case 3:// down
				drawImageClamped(graphics, avatarArrowImage, 38, 105, 8, 8, frame);
				break;
			default:
				break;
			}
		}
	}

	private void wrapText() {
		if (pageText.indexOf("<c=") == 0) {
			pageColor = Integer.parseInt(pageText.substring(3, 4));
			pageText = pageText.substring(5);
		} else {
			pageColor = 0;
		}
		addWrappedLines(pageText, pageLines, 116);
		pageVisibleLines = 92 / lineHeight;
		pageChanged = true;
	}

	private void clearText() {
		pageTop = 0;
		pageText = null;
		pageLines.removeAllElements();
	}

	private void dispatchAction() {
		if (upPressed || downPressed) {
			if (upPressed) {
				if (pageHoldCount == 0 || pageHoldCount == 4) {
					pageTop--;
					if (pageTop < 0) {
						pageTop = 0;
					}
					pageChanged = true;
				}
			} else if (downPressed
					&& (pageHoldCount == 0 || pageHoldCount == 4)) {
				int size;
				if ((size = pageLines.size()) > pageVisibleLines
						&& pageTop < size - pageVisibleLines) {
					pageTop++;
				}
				pageChanged = true;
			}
			pageHoldCount++;
			if (pageHoldCount > 4) {
				pageHoldCount = 4;
			}
		}
		switch (pageType) {
		case 0: // 玩家须知
			if (firePressed || softLeftPressed) {
				GameFlow.showScreen((byte) 0, null, null);
			}
			break;
		case 1: // 关于我们
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 0, null, null);
			}
			break;
		case 2: // 退出游戏
			if (firePressed || softRightPressed) {
				GameFlow.exitApp();
			}
			break;
		case 3:
			if (firePressed || softLeftPressed) {
				GameFlow.continueStartup();
			}
			break;
		case 4:
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 6, null, null);
			}
			break;
		case 5:
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 2, null, null);
			}
			break;
		case 6: // 注册成功
			if (firePressed || softLeftPressed) {
				if (!GameFlow.optionalUpdate && !GameFlow.hasNotice) {
					GameFlow.continueLogin();
				} else {
					GameFlow.showScreen((byte) 4, String.valueOf(14), GameFlow.noticeText);
				}
			}
			break;
		case 7: // 公告
			if (firePressed || softLeftPressed) {
				if (selectedIndex == 0) {
					GameFlow.showScreen((byte) 6, null, null);
				} else if (selectedIndex == 1) {
					GameFlow.showScreen((byte) 2, null, null);
				}
			}
			break;
		case 8: // 游戏帮助
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 7, String.valueOf(helpOrigin), null);
			}
			break;
		case 9:
			if (firePressed || softRightPressed) {
				GameFlow.showScreen(GameFlow.returnScreen, null, null);
			}
			break;
		case 10: // 系统消息
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 10, null, null);
			}
			break;
		case 11: // 我的宝物
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 11, null, null);
			}
			break;
		case 12: // 添加好友
			if (firePressed || softLeftPressed) {
				if (FriendInfo.status == 0) { // 添加好友
					if (!GameFlow.friendListFull(FriendInfo.resultScreen)) {
						GameFlow.sendCommand((new StringBuffer()).append("28520")
								.append(FriendInfo.account).toString());
						GameFlow.showScreen((byte) 1, "...\u6B63\u5728\u6DFB\u52A0\u597D\u53CB...",
								null);
					}
				} else if (FriendInfo.status == 2) {
					GameFlow.showNotice(
							(byte) 15,
							"\u6DFB\u52A0\u5931\u8D25\uFF01\u8BE5\u73A9\u5BB6\u62D2\u7EDD\u6DFB\u52A0\u597D\u53CB\uFF01");
				} else {
					GameFlow.showScreen((byte) 15, null, null);
				}
			} else if (softRightPressed) {
				GameFlow.showScreen((byte) 15, null, String.valueOf('\f')
						+ '\u0003');
			}
			break;
		case 13: // 黑板报
			if (firePressed || softRightPressed) {
				GameFlow.showScreen((byte) 19, null, null);
			}
			break;
		case 14:
			if (firePressed || softLeftPressed) {
				try {
					GameFlow.midlet.platformRequest(GameFlow.downloadUrl);
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				GameFlow.exitApp();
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
			pageHoldCount = 0;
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
			switch (pageType) {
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
			if (pageType == 0 || pageType == 3 || pageType == 6
					|| pageType == 7) {
				drawButton(graphics, 1, 0);
			}
			if (pageType == 1 || pageType == 4 || pageType == 5
					|| pageType == 8 || pageType == 9 || pageType == 10
					|| pageType == 11 || pageType == 13) {
				drawButton(graphics, 2, 1);
			}
			if (pageType == 2) {
				drawButton(graphics, 0, 1);
			}
			if (pageType == 12 || pageType == 14) {
				drawButton(graphics, 4, 0);
			}
			if (pageType == 12 || pageType == 14 && GameFlow.optionalUpdate) {
				drawButton(graphics, 5, 1);
			}
			graphics.setClip(6, 18, 116, 92);
			setColorByIndex(graphics, pageColor);
			int y = 18;
			int size;
			int end = size = pageLines.size();
			int more = 0;
			if (size - pageTop > pageVisibleLines) {
				end = pageTop + pageVisibleLines;
				more = 1;
			}
			for (int i = pageTop; i < end; i++) {
				graphics.drawString((String) pageLines.elementAt(i), 6, y, 0);
				y += lineHeight;
			}
			setFullClip(graphics);
			if (pageTop > 0) {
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
			settingPanelOpen = 0;
			break;
		case 1:
			menuFrameImage = loadImage("menu");
			menuTextImage = loadImage("advance_menu");
			break;
		default:
			break;
		}
		optionIconImage = loadImage("setup_select_icon");
		settingBgImage = loadImage("setup_select_bg");
		setupValues = new int[setupKeys.length];
		for (int i = 0; i < setupValues.length; i++) {
			setupValues[i] = GameFlow.getSetting(setupKeys[i]);
		}
		settingTop = 0;
		if (setupKeys.length < 2) {
			settingEnd = setupKeys.length;
		} else {
			settingEnd = 2;
		}
		settingRow = 0;
		settingsDirty = true;
	}

	private void releaseSetupImages() {
		menuFrameImage = null;
		menuTextImage = null;
		optionIconImage = null;
		settingBgImage = null;
	}

	private void updateSetupInput() {
		if (settingPanelOpen == 1) {
			if (upPressed) { // 上键
				settingPanelCursor--;
				if (settingPanelCursor < 0) {
					settingPanelCursor = 1;
				}
			} else if (downPressed) { // 下键
				settingPanelCursor++;
				if (settingPanelCursor >= 2) {
					settingPanelCursor = 0;
				}
			} else if (firePressed || softLeftPressed || softRightPressed) {
				settingPanelOpen = 0;
				if (firePressed || softLeftPressed) {
					if (settingPanelCursor == 0) {
						saveSetup();
					} else {
						GameFlow.showScreen((byte) 16, null, String.valueOf('\u0005'));
					}
				}
			}
		} else if (upPressed) { // 相应上键
			settingRow--;
			if (settingRow < 0) {
				if (settingTop > 0) {
					settingTop -= 2;
					settingEnd = settingTop + 2;
					settingRow = 1;
				} else {
					settingRow = 0;
				}
			}
		} else if (downPressed) {
			settingRow++;
			if (settingRow >= settingEnd - settingTop && settingEnd == setupKeys.length) {
				settingRow--;
			} else if (settingRow > 1 && settingEnd < setupKeys.length) {
				settingTop += 2;
				settingEnd += 2;
				if (settingEnd > setupKeys.length) {
					settingEnd = setupKeys.length;
				}
				settingRow = 0;
			}
		} else if (leftPressed) { // 相应左键
			int index = settingRow + settingTop;
			setupValues[index]--;
			if (setupValues[index] < 0) {
				setupValues[index] = 0;
			}
		} else if (rightPressed) {
			int index = settingRow + settingTop;
			setupValues[index]++;
			if (setupValues[index] >= GameFlow.settingOptions[setupKeys[index]].length) {
				setupValues[index] = GameFlow.settingOptions[setupKeys[index]].length - 1;
			}
		} else if (firePressed || softLeftPressed) {
			if (settingsMode == 1 && softLeftPressed) {
				settingPanelOpen = 1;
			} else if (settingsMode == 0) {
				GameFlow.applySettings(setupKeys, setupValues);
				GameFlow.saveSettings();
				setupKeys = null;
				setupValues = null;
				GameFlow.showScreen((byte) 0, null, null);
			} else {
				saveSetup();
			}
		} else if (softRightPressed) {
			if (settingsMode == 0) {
				GameFlow.showScreen((byte) 0, null, null);
			} else {
				GameFlow.showScreen((byte) 8, null, null);
			}
		}
		if (lastKeyPressed != 99999) {
			settingsDirty = true;
		}
		resetKeys(false);
	}

	private void drawSetup(Graphics graphics) {
		if (settingsDirty) {
			settingsDirty = false;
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
			for (int i = settingTop; i < settingEnd; i++) {
				int bgFrame;
				if (settingRow == row) {
					bgFrame = 0;
					graphics.setColor(0);
				} else {
					bgFrame = 1;
					graphics.setColor(2826240);
				}
				drawImageClamped(graphics, settingBgImage, 8, 21 + row * 45, 112,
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
					drawImageClamped(graphics, optionIconImage, optX, optY, 10, 12,
							optFrame);
					graphics.drawString(GameFlow.settingOptions[setupKeys[i]][j], optX
							+ 10 + 2, optY, 0);
				}
				row++;
			}
			if (settingTop > 0) {
				drawArrow(graphics, 60, 12, 0, true);
			}
			if (settingEnd < setupKeys.length) {
				drawArrow(graphics, 60, 110, 1, true);
			}
			if (settingPanelOpen == 1) {
				drawPanel(graphics, settingPanelCursor);
			}
		}
	}

	private static void saveSetup() {
		GameFlow.sendCommand((new StringBuffer()).append("28600")
				.append((char) setupValues[0])
				.append((char) setupValues[1])
				.append((char) setupValues[4]).toString());
		GameFlow.showScreen((byte) 1, "...\u6B63\u5728\u4FEE\u6539\u6E38\u620F\u8BBE\u7F6E...", null); // 正在修改游戏设置
	}

	private void loadHelp() {
		menuFrameImage = loadImage("menu");
		menuTextImage = loadImage("help_menu_word");
		helpIconImage = loadImage("help_icon");
		helpHoldCount = 0;
		helpSlideDelay = 0;
		helpTextX = 1;
		helpDirty = true;
	}

	private void releaseHelpImages() {
		menuFrameImage = null;
		menuTextImage = null;
		helpIconImage = null;
	}

	/**
	 * 帮助
	 */
	private void updateHelp() {
		if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed) {
			helpDirty = true;
		}
		switch (helpPanelOpen) {
		case 0:
			if (firePressed) {
				if (helpCategory == 0) {
					GameFlow.showScreen((byte) 4, String.valueOf(8),
							(new StringBuffer())
									.append(GameFlow.helpQuestions[helpItem + helpTop])
									.append("<br>")
									.append(GameFlow.helpAnswers[helpItem + helpTop])
									.toString()); // 提示栏显示
				} else if (helpCategory == 1) {
					GameFlow.sendCommand((new StringBuffer()).append("09310")
							.append(GameFlow.onlineHelpIds[helpItem + helpTop])
							.toString());
					GameFlow.showScreen((byte) 1,
							"...\u6B63\u5728\u8BF7\u6C42\u5728\u7EBF\u5E2E\u52A9\u4FE1\u606F...",
							null); // 正在请求在线帮助信息
				} else {
					try {
						if (helpItem + helpTop == 0) {
							GameFlow.midlet.platformRequest("tel:01234567890"); // 客服
						} else if (helpItem + helpTop == 1) {
							GameFlow.midlet.platformRequest("http://wap.example");
						}
					} catch (ConnectionNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			} else if (softLeftPressed) {
				helpTint = 13421772;
				helpPanelOpen = 1;
			} else if (softRightPressed) {
				if (helpOrigin == 0) {
					GameFlow.showScreen((byte) 0, null, null);
				} else if (helpOrigin == 1) {
					GameFlow.showScreen((byte) 8, null, null);
				}
			} else if (upPressed) { // 上键
				if (helpHoldCount == 0 || helpHoldCount == 4) {
					helpItem--;
					if (helpItem < 0) {
						helpItem = 0;
						helpTop--;
						if (helpTop < 0) {
							helpTop = 0;
						}
					}
				}
			} else if (downPressed && (helpHoldCount == 0 || helpHoldCount == 4)) {
				helpItem++; // 下键
				int visible = 5;
				int length;
				if ((length = GameFlow.helpTitles[helpCategory].length) < 5) {
					visible = length;
				}
				if (helpItem >= visible) {
					helpItem = visible - 1;
					if (length > 5 && helpTop < length - 5) {
						helpTop++;
					}
				}
			}
			if (upPressed || downPressed) {
				helpTextX = 1;
				helpSlideDelay = 0;
				helpHoldCount++;
				if (helpHoldCount > 4) {
					helpHoldCount = 4;
				}
			}
			if (upReleased || downReleased) {
				helpHoldCount = 0;
			}
			if (upPressed || downPressed) {
				resetKeys(true);
			} else {
				resetKeys(false);
			}
			break;
		case 1:
			if (upPressed) { // 上键
				helpPanelCursor--;
				if (helpPanelCursor < 0) {
					helpPanelCursor = 2;
				}
			} else if (downPressed) { // 下键
				helpPanelCursor++;
				if (helpPanelCursor >= 3) {
					helpPanelCursor = 0;
				}
			} else if (firePressed || softLeftPressed || softRightPressed) {
				helpPanelOpen = 0;
				helpTint = 0;
				if (firePressed || softLeftPressed) {
					if (helpPanelCursor == 0) {
						helpCategory = 0; // 常见问题
					} else if (helpPanelCursor == 1) {
						if (GameFlow.onlineHelpList == null) {
							if (!GameFlow.isBusy()) {
								GameFlow.prepareConnection(); // 主菜单的帮助还没有连接
								GameFlow.sendCommand("09300");
								GameFlow.showScreen(
										(byte) 1,
										"...\u6B63\u5728\u8BF7\u6C42\u5728\u7EBF\u5E2E\u52A9\u5217\u8868...",
										null); // 正在请求在线帮助列表...
							}
						} else {
							helpCategory = 1; // 在线帮助
						}
					} else {
						helpCategory = 2; // 联系我们
					}
					helpTop = 0;
					helpTextX = 1;
					helpSlideDelay = 0;
					helpHoldCount = 0;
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
     * Draws the topics of helpCategory in rows 18 pixels apart starting at y 19, with text clipped
     * to a 95-pixel box.
     */
    private void paintHelpList(Graphics g){
        String[] topics = GameFlow.helpTitles[helpCategory];
        int count = topics.length;
        if (helpDirty){
            helpDirty = false;
            drawDialogSmall(g);
            drawTitle(g, "游戏帮助");
            drawButton(g, 3, 0);
            drawButton(g, 2, 1);
            if (count > 0){
                g.setColor(helpTint);
                int end = count;
                boolean hasMore = false;
                // Worked example with 8 topics: at helpTop 2, six remain, so end is 7 and the
                // down arrow shows; at helpTop 3, five remain, so end is 8 and no arrow shows.
                if (count - helpTop > 5){
                    end = helpTop + 5;
                    hasMore = true;
                }
                int row = 0;
                for (int index = helpTop; index < end; index++){
                    String topic = topics[index];
                    // The highlighted row is skipped here because it is drawn separately below on
                    // every call.
                    if (row != helpItem){
                        drawImageClamped(g, helpIconImage, 8, 20+row*18, 15, 15, helpCategory);
                        g.setClip(25, 19+row*18, 95, 17);
                        drawCenteredText(g, topic, 25, 27+row*18, false);
                        setFullClip(g);
                    }
                    row++;
                }
                if (helpTop > 0) drawArrow(g, 60, 12, 0, true);
                if (hasMore) drawArrow(g, 60, 110, 1, true);
            }
        }
        // The count check keeps an empty category from indexing topics.
        if (count > 0){
            String topic = topics[helpTop+helpItem];
            helpSlideDelay++;
            // scroll the selected line sideways when it is wider than the list
            if (helpSlideDelay > 5){
                // Pulling the counter back keeps it just above the threshold, so each later paint
                // shifts the text again.
                helpSlideDelay--;
                int width = font.stringWidth(topic);
                if (width > 95){
                    helpTextX -= 4;
                    // The slide stops one step past the overflow. Example: a width of 120 gives a
                    // limit of 29, so helpTextX goes -4, -8 … -28; -32 exceeds the limit and is
                    // undone, leaving it at -28.
                    if (-helpTextX > width - 95 + 4) helpTextX += 4;
                }
            }
            // The frame is drawn before the icon and clipped text so the highlighted row is
            // repainted on top of it on each call.
            g.drawImage(listSelectedImage, 6, 19+helpItem*18, 0);
            drawImageClamped(g, helpIconImage, 8, 20+helpItem*18, 15, 15, helpCategory);
            g.setClip(25, 19+helpItem*18, 95, 17);
            g.setColor(helpTint);
            drawCenteredText(g, topic, 25+helpTextX, 27+helpItem*18, false);
            setFullClip(g);
        }
        // A panel state of 1 overlays drawPanel for helpPanelCursor on top of the list.
        if (helpPanelOpen == 1){
            drawPanel(g, helpPanelCursor);
        }
    }
    /**
     * Loads the hub images, pre-wraps the six GameFlow.helpTopicTitles entries, and requests a
     * full redraw.
     */
    private void loadZoneImages(){
        zoneIconBgImage = loadImage("mz_icon_bg");
        bigIcon = loadImage("mz_icon_big");
        smallIcon = loadImage("mz_icon_small");
        titleWord = loadImage("mz_word");
        hallWord = loadImage("my_zone_hall_word");
        padImage = loadImage("mz_pad");
        zoneArrowImage = loadImage("arrow_5");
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
        zoneDirty = true;
    }
    /**
     * Only images are dropped; padLabels stays built.
     */
    private void releaseZoneImages()
    {
        zoneIconBgImage = null;
        bigIcon = null;
        smallIcon = null;
        titleWord = null;
        hallWord = null;
        padImage = null;
        zoneArrowImage = null;
    }
    /**
     * Only one key action runs per call, because of the else-if chain, and resetKeys clears the
     * flags afterwards.
     */
    private void handleZoneKeys(){
        if (leftPressed){
            zoneCursor--;
            // Wrap-around example: moving back from entry 0 selects entry 5.
            if(zoneCursor < 0) zoneCursor = 5;
            zoneDirty = true;
        } else if (rightPressed){
            zoneCursor++;
            if(zoneCursor > 5) zoneCursor = 0;
            zoneDirty = true;
        } else if(softRightPressed){
            // Back consumes one pending flag per press, in the order backToHall,
            // backToRoom, backToChat. Only when none is set does it enter the game and open
            // screen 1.
            if(backToHall){
                backToHall = false;
                GameFlow.showScreen((byte)20,null,null);
            }else if(backToRoom){
                backToRoom = false;
                GameFlow.showScreen((byte)19,null,null);
            }else if(backToChat){
                backToChat = false;
                GameFlow.showScreen((byte)22,null,null);
            }else{
                GameFlow.sendCommand("20060");
                GameFlow.showScreen((byte)1,"...正在进入游戏大厅...",null);
            }
        }else if(firePressed || softLeftPressed){
            if(zoneCursor == 0){
                GameFlow.showScreen((byte)9,String.valueOf(0),null);
            }else if(zoneCursor == 1){
                GameFlow.showScreen((byte)12,null,null);
            }else if(zoneCursor == 2){
                GiftInfo.target = null;
                GameFlow.showScreen((byte)11,null,null);
            }else if(zoneCursor == 3){
                GameFlow.showScreen((byte)10,null,null);
            }else if(zoneCursor == 4){
                GameFlow.showScreen((byte)5,String.valueOf(1),GameFlow.settingKeyTable);
            }else if(zoneCursor == 5){
                GameFlow.showScreen((byte)7,String.valueOf(1),null);
            }
        }
        resetKeys(false);
    }
    /**
     * Draws nothing unless zoneDirty is set, so the key handler must set it after any
     * change.
     */
    private void paintZone(Graphics g){
        if (zoneDirty){
            zoneDirty = false;
            drawBackground(g);
            g.drawImage(padImage, 7, 4, 0);
            g.drawImage(zoneIconBgImage, 1, 65, 0);
            // The back button replaces the hall word image while any flag that the back key would
            // consume is still set.
            if(backToRoom || backToChat || backToHall){
                drawButton(g,2,1);
            }else{
                g.drawImage(hallWord, 79, 114, 0);
            }
            drawButton(g,1,0);

            // the three icons after the selected one, wrapping around
            int icon = zoneCursor + 1;
            if (icon > 5) icon = 0;
            // Example: with zoneCursor at 4 the three slots show icons 5, 0 and 1, each slot 25
            // pixels right of the previous one.
            for (int slot = 0; slot < 3; slot++){
                drawImageClamped(g, smallIcon, 47 + slot*25, 84, 19, 16, icon);
                icon++;
                if (icon > 5) icon = 0;
            }

            drawImageClamped(g, bigIcon, 12, 79, 29, 26, zoneCursor);
            drawImageClamped(g, zoneArrowImage, 3, 87, 6, 10, 0);
            drawImageClamped(g, zoneArrowImage, 118, 87, 6, 10, 1);
            drawImageClamped(g, titleWord, 10, 7, 45, 12, zoneCursor);
            g.setColor(0);
            // Description lines start at y 22 and are spaced by lineHeight.
            for (int line = 0; line < padLabels[zoneCursor].length; line++){
                g.drawString(padLabels[zoneCursor][line], 10, 22 + line*lineHeight, 0);
            }
        }
    }
    /**
     * The avatar is chosen by profileMode before infoLines is created. buildInfoLines must run last
     * because it fills that Vector.
     */
    private void initInfo(){
        profileMenuImage = loadImage("player_info_menu");
        if (profileMode == 0){
            profileAvatarImage = createLabelImage(new StringBuffer().append(GameFlow.avatarPrefix)
                    .append((char) GameFlow.avatarCode).toString());
        }else if(profileMode == 1){
            // friendTop + friendRow must be a valid index into friendKeys, and its key must
            // be present in friendData.
            String key = (String)friendKeys.elementAt(friendTop + friendRow);
            profileAvatarImage = createLabelImage(getField((String)friendData.get(key), (byte)8));
        }else{
            profileAvatarImage = createLabelImage(extractField(currentSlotData(), 15));
        }
        // Scroll, hold and slide state are reset so a reopened profile starts at its first line.
        infoHoldCount = 0;
        infoSlideDelay = 0;
        infoLines = new Vector(5,3);
        infoTop = 0;
        infoTextX = 1;
        infoRow = 0;
        buildInfoLines();
    }
    /**
     * infoLines is null after this call, so buildInfoLines and paintInfo must not run again until
     * initInfo has been called.
     */
    private void releaseInfo(){
        profileMenuImage = null;
        profileAvatarImage = null;
        infoLines.removeAllElements();
        infoLines = null;
    }
    /**
     * Rebuilds every line for the current profileMode, sets infoColor, and requests a full repaint;
     * it can be called again to refresh an open profile.
     */
    public final void buildInfoLines(){
        infoLines.removeAllElements();
        if (profileMode == 0){
            infoColor = GameFlow.levelColor;
            infoLines.addElement("---基本信息---");
            infoLines.addElement("用户名：" + GameFlow.userId);
            infoLines.addElement("昵称：" + GameFlow.userNickname);
            infoLines.addElement("身份：" + GameFlow.idCard);
            infoLines.addElement("性别：" + GameFlow.gender);
            infoLines.addElement("俱乐部：" + GameFlow.guildName);
            infoLines.addElement("上次游戏所得水晶数：" + GameFlow.lastCrystals);
            infoLines.addElement("总水晶：" + GameFlow.totalCrystals);
            infoLines.addElement("总在线时长：" + GameFlow.totalOnlineMinutes + "分钟");
            infoLines.addElement("签名：" + (GameFlow.signature.equals("") ? "无" : GameFlow.signature));
            if(gameName != null){
                infoLines.addElement("---" + gameName + "---");
                infoLines.addElement("游戏积分：" + GameFlow.gamePoints + "分");
                infoLines.addElement("称号：" + GameFlow.rankTitle(GameFlow.gamePoints));
                infoLines.addElement("总局数：" + GameFlow.totalRounds + "局");
                infoLines.addElement("胜利局数：" + GameFlow.winRounds + "局");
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
                infoLines.addElement("胜率：" + winRate + "%");
                infoLines.addElement("断线率：" + breakRate + "%");
            }
            infoLines.addElement("---扩展信息---");
            infoLines.addElement("年龄：" + GameFlow.age);
            infoLines.addElement("生肖：" + GameFlow.zodiacName(GameFlow.zodiac));
            infoLines.addElement("星座：" + GameFlow.starSignName(GameFlow.starSign));
            infoLines.addElement("血型：" + GameFlow.bloodTypeName(GameFlow.bloodType));
            infoLines.addElement("职业：" + GameFlow.occupation);
            infoLines.addElement("手机号：" + GameFlow.phoneNumber);
            infoLines.addElement("地区：" + GameFlow.region);
            infoLines.addElement("爱好：" + GameFlow.hobby);
        }else if(profileMode == 1){
            String key = (String)friendKeys.elementAt(friendTop + friendRow);
            String data = (String)friendData.get(key);
            // Integer.parseInt throws NumberFormatException if field 3 is not a number.
            infoColor = Integer.parseInt(getField(data, (byte)3));
            infoLines.addElement("---基本信息---");
            infoLines.addElement("昵称：" + getField(data, (byte)6));
            // The location line appears only when field 0 is "1" or "3"; an empty location field
            // is shown as the hall text.
            if(getField(data, (byte)0).equals("1") || getField(data, (byte)0).equals("3")){
                infoLines.addElement("所在位置："
                        + (getField(data, (byte)5).equals("") ? "游戏大厅" : getField(data, (byte)5)));
            }
            infoLines.addElement("身份：" + getField(data, (byte)11));
            infoLines.addElement("性别：" + getField(data, (byte)9));
            infoLines.addElement("俱乐部：" + getField(data, (byte)7));
            infoLines.addElement("总在线时长：" + getField(data, (byte)4) + "分钟");
            infoLines.addElement("签名：" + (getField(data, (byte)10).equals("") ? "无" : getField(data, (byte)10)));
            // The extended section is added only when field 12 equals "0".
            if(getField(data, (byte)12).equals("0")){
                infoLines.addElement("---扩展信息---");
                infoLines.addElement("年龄：" + getField(data, (byte)13));
                infoLines.addElement("生肖：" + getField(data, (byte)14));
                infoLines.addElement("星座：" + getField(data, (byte)15));
                infoLines.addElement("血型：" + getField(data, (byte)16));
                infoLines.addElement("职业：" + getField(data, (byte)17));
                infoLines.addElement("手机号：" + getField(data, (byte)18));
                infoLines.addElement("地区：" + getField(data, (byte)19));
                infoLines.addElement("爱好：" + getField(data, (byte)20));
            }
        }else {
            // Here the win and break rates are printed as stored in the record rather than
            // computed.
            String data = currentSlotData();
            infoColor = Integer.parseInt(extractField(data, 16));
            infoLines.addElement("---基本信息---");
            infoLines.addElement("昵称：" + extractField(data, 11));
            infoLines.addElement("网络：" + extractField(data, 9));
            infoLines.addElement("身份：" + extractField(data, 13));
            infoLines.addElement("性别：" + extractField(data, 14));
            infoLines.addElement("俱乐部：" + (extractField(data, 12).equals("") ? "无" : extractField(data, 12)));
            infoLines.addElement("总在线时长：" + extractField(data, 8) + "分钟");
            infoLines.addElement("签名：" + (extractField(data, 17).equals("") ? "无" : extractField(data, 17)));
            infoLines.addElement("---" + gameName + "---");
            infoLines.addElement("游戏积分：" + extractField(data, 7) + "分");
            infoLines.addElement("称号：" + GameFlow.rankTitle(Integer.parseInt(extractField(data, 7))));
            infoLines.addElement("总局数：" + extractField(data, 3) + "局");
            infoLines.addElement("胜利局数：" + extractField(data, 4) + "局");
            infoLines.addElement("胜率：" + extractField(data, 5) + "%");
            infoLines.addElement("断线率：" + extractField(data, 6) + "%");
        }
        infoDirty = true;
    }
    private void updateInfo(){
        // A full repaint is requested when lastKeyPressed or lastKeyReleased differ from the values
        // tested here, or when a vertical key is down.
        if(lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed){
            infoDirty = true;
        }
        // Select or fire acts only in mode 0, where it opens screen 25; in other modes these keys
        // do nothing.
        if(!softLeftPressed && !firePressed){
            if(softRightPressed){
                if(profileMode == 0){
                    // In mode 0, a set openedFromRoom sends one back press to screen 19 and is
                    // cleared. A later press goes to screen 8.
                    if(openedFromRoom){
                        openedFromRoom = false;
                        GameFlow.showScreen((byte)19,null,null);
                    }else{
                        GameFlow.showScreen((byte)8,null,null);
                    }
                }else if(profileMode == 1){
                    GameFlow.showScreen((byte)12,null,null);
                }else{
                    GameFlow.showScreen((byte)19,null,null);
                }
            }else if(upPressed){
                if(infoHoldCount == 0 || infoHoldCount == 4){
                    infoRow--;
                    // Moving up from the top row scrolls the window instead, stopping at infoTop
                    // 0.
                    if(infoRow < 0){
                        infoRow = 0;
                        infoTop--;
                        if(infoTop < 0) infoTop = 0;
                    }
                }
            }else if(downPressed && (infoHoldCount == 0 || infoHoldCount == 4)){
                infoRow++;
                // At most four rows are visible. Example: with 10 lines, pressing down on row 3
                // keeps infoRow at 3 and raises infoTop, up to 6.
                int visible = 4;
                int size = infoLines.size();
                if(size < 4) visible = size;
                if(infoRow >= visible){
                    infoRow = visible - 1;
                    if(size > 4 && infoTop < size - 4) infoTop++;
                }
            }
        }else if(profileMode == 0){
            GameFlow.showScreen((byte)25,null,null);
        }
        // A vertical move restarts the sideways slide, so the newly highlighted line first appears
        // unshifted.
        if(upPressed || downPressed){
            infoTextX = 1;
            infoSlideDelay = 0;
            infoHoldCount++;
            if(infoHoldCount > 4) infoHoldCount = 4;
        }
        // Releasing the key resets infoHoldCount, so the next press moves immediately.
        if(upReleased || downReleased) infoHoldCount = 0;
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
        if (infoDirty){
            infoDirty = false;
            drawDialogSmall(g);
            if(profileMode == 0){
                drawTitle(g, "个人信息");
            }else{
                drawTitle(g, "玩家资料");
            }
            if(profileMode == 0){
                // The banner image is drawn only on the local player's own profile.
                g.drawImage(profileMenuImage, 5, 114, 0);
            }
            drawButton(g,2,1);
            g.drawImage(profileAvatarImage, 10, 19, 0);
            setColorByIndex(g,infoColor);
            int size = infoLines.size();
            int end = size;
            boolean hasMore = false;
            if(size - infoTop > 4){
                end = infoTop + 4;
                hasMore = true;
            }
            int row = 0;
            for(int index = infoTop; index < end; index++){
                String line = (String)infoLines.elementAt(index);
                if(row != infoRow){
                    g.setClip(8, 39 + row * 18, 112, 17);
                    drawCenteredText(g, line, 8, 47 + row * 18, false);
                    setFullClip(g);
                }
                row++;
            }
            if(infoTop > 0){
                drawArrow(g, 60, 32, 0, true);
            }
            if(hasMore){
                drawArrow(g, 60, 111, 1, true);
            }
        }
        // infoLines must not be empty, since infoTop + infoRow is read unguarded.
        String selected = (String)infoLines.elementAt(infoTop + infoRow);
        infoSlideDelay++;
        // scroll the selected line sideways when it is wider than the list
        if(infoSlideDelay > 5){
            infoSlideDelay--;
            int width = font.stringWidth(selected);
            if(width > 112){
                infoTextX -= 4;
                // Example: a width of 140 gives a limit of 32. infoTextX goes 1, -3 … -31; -35
                // exceeds the limit and is undone, so the text stops at -31.
                if(-infoTextX > width - 112 + 4)
                    infoTextX += 4;
            }
        }
        g.drawImage(listSelectedImage, 6, 39 + infoRow * 18, 0);
        g.setClip(8, 39 + infoRow * 18, 112, 17);
        setColorByIndex(g, infoColor);
        drawCenteredText(g, selected, 8 + infoTextX, 47 + infoRow * 18, false);
        setFullClip(g);
    }
    /**
     * The static onlineStatusImage and speakerImage are reassigned here along with two instance images,
     * after which reset is called.
     */
    private void loadMessageImages(){
        onlineStatusImage = loadImage("player_online");
        speakerImage = loadImage("msg_speaker");
        messageMenuImage = loadImage("sys_info_menu");
        personMessageImage = loadImage("person_msg");
        reset();
    }
    /**
     * Also nulls the static onlineStatusImage and speakerImage, so any other user of them must reload
     * first.
     */
    private void releaseMessageImages(){
        onlineStatusImage = null;
        speakerImage = null;
        messageMenuImage = null;
        personMessageImage = null;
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
            messageTextX = 1;
            // 信息列表大于0个信息
            if (messageList.size() > 0)
            {
                // 获取选中信息
                String message = (String) messageList.elementAt(messageTop + messageRow);
                // 已读标记(0=未读)
                char markChar = message.charAt(0);
                // 信息类型
                char type = message.charAt(4);
                // 提取id
                int friendId = GameFlow.charsToInt(message.charAt(1), message.charAt(2));
                // 信息内容
                String content = message.substring(5);
                // 类型4/5的信息去掉分隔符之前的部分
                String text = type == '\u0004' || type == '\u0005'? content.substring(content.indexOf('\uFFFC') + 1): content;
                if (markChar == '\0')
                {
                    // 将该信息已读
                    messageList.setElementAt(String.valueOf('\u0001').concat(message.substring(1)), messageTop + messageRow);
                    if (type != '\n')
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
                if (type != '\u0004' && type != '\u0005' || markChar != 0)
                {
                	GameFlow.showScreen((byte) 4, String.valueOf(10), text);
                } else {
                	promptQueue.addElement(message.substring(3));
                }
            }
        } else if (softRightPressed)
        {
            if (openedFromRoom)
            {
                openedFromRoom = false;
                GameFlow.showScreen((byte) 19, null, null);
            } else
            {
                GameFlow.showScreen((byte) 8, null, null);
            }
        } else if (upPressed)
        {
            // 上箭头
            if (messageHoldCount == 0 || messageHoldCount == 4)
            {
                messageRow--;
                if (messageRow < 0)
                {
                    messageRow = 0;
                    messageTop--;
                    if (messageTop < 0)
                    {
                        messageTop = 0;
                    }
                }
            }
        } else if (downPressed)
        {
            if (messageHoldCount == 0 || messageHoldCount == 4)
            {
                messageRow++;
                int visibleRows = 5;
                // 信息数量
                int total = messageList.size();
                if (total < 5)
                {
                    visibleRows = total;
                }
                if (messageRow >= visibleRows)
                {
                    messageRow = visibleRows - 1;
                    if (total > 5 && messageTop < total - 5)
                    {
                        messageTop++;
                    }
                }
            }
        }
        if (upPressed || downPressed)
        {
            // 文字重绘偏移
            messageTextX = 1;
            messageSlideDelay = 0;
            messageHoldCount++;
            if (messageHoldCount > 4)
            {
                messageHoldCount = 4;
            }
        }
        // 按键释放状态还原
        if (upReleased || downReleased)
        {
            messageHoldCount = 0;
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
            graphics.drawImage(messageMenuImage, 5, 114, 0);
            drawButton(graphics, 2, 1);
            if (messageList.size() > 0)
            {
                int end = messageList.size();
                boolean hasMore = false;
                if (end - messageTop > 5)
                {
                    end = messageTop + 5;
                    hasMore = true;
                }
                int row = 0;
                for (int index = messageTop; index < end; index++)
                {
                    String text = (String) messageList.elementAt(index);
                    char type = text.charAt(4);
                    String label = text.substring(5);
                    if (type == 4 || type == 5)
                    {
                        label = label.substring(label.indexOf(65532) + 1);
                    }
                    if (row != messageRow)
                    {
                        if (type == 4 || type == 5)
                        {
                            drawImageClamped(graphics, onlineStatusImage, 12, 22 + row * 18, 8, 10, 1);
                        } else if (type == '\n')
                        {
                            graphics.drawImage(personMessageImage, 8, 22 + row * 18 - 1, 0);
                        } else
                        {
                            drawImageClamped(graphics, speakerImage, 9, 22 + row * 18, 13, 11, 1);
                        }
                        graphics.setClip(24, 19 + row * 18, 95, 17);
                        if (text.charAt(0) == '\0')
                        {
                            graphics.setColor(0xcc0000);
                        } else
                        {
                            graphics.setColor(0x666666);
                        }
                        drawCenteredText(graphics, label, 1 + 24, 1 + (26 + row * 18), false);
                        setFullClip(graphics);
                    }
                    row++;
                }
                if (messageTop > 0)
                {
                    drawArrow(graphics, 60, 12, 0, true);
                }
                if (hasMore)
                {
                    drawArrow(graphics, 60, 110, 1, true);
                }
            }
        }
        if (messageList.size() > 0)
        {
            String selectedText = (String) messageList.elementAt(messageTop + messageRow);
            char selectedType = selectedText.charAt(4);
            String selectedLabel = selectedText.substring(5);
            if (selectedType == 4 || selectedType == 5)
            {
                selectedLabel = selectedLabel.substring(selectedLabel.indexOf(65532) + 1);
            }
            // 延时后，文字过长时水平滚动
            messageSlideDelay++;
            if (messageSlideDelay > 5)
            {
                messageSlideDelay--;
                int textWidth = font.stringWidth(selectedLabel);
                if (textWidth > 95)
                {
                    messageTextX -= 4;
                    if (-messageTextX > textWidth - 95 + 4)
                    {
                        messageTextX += 4;
                    }
                }
            }
            graphics.drawImage(listSelectedImage, 6, 19 + messageRow * 18, 0);
            if (selectedType == 4 || selectedType == 5)
            {
                drawImageClamped(graphics, onlineStatusImage, 12, 22 + messageRow * 18, 8, 10, 1);
            } else if (selectedType == '\n')
            {
                graphics.drawImage(personMessageImage, 8, 22 + messageRow * 18 - 1, 0);
            } else
            {
                drawImageClamped(graphics, speakerImage, 9, 22 + messageRow * 18, 13, 11, 1);
            }
            graphics.setClip(24, 19 + messageRow * 18, 95, 17);
            if (selectedText.charAt(0) == '\0')
            {
                graphics.setColor(0xcc0000);
            } else
            {
                graphics.setColor(0x666666);
            }
            drawCenteredText(graphics, selectedLabel, 1 + (24 + messageTextX), 1 + (26 + messageRow * 18), false);
            setFullClip(graphics);
        }
    }

    // 重置信息列表
    public final void reset()
    {
        messageHoldCount = 0;
        messageSlideDelay = 0;
        messageTextX = 1;
        redrawMessages = true;
    }

    // 预加载我的宝物所需图片
    private void loadInventoryImages()
    {
        menuFrameImage = loadImage("menu");
        boxIconImage = loadImage("my_box_icon");
        boxMenuImage1 = loadImage("my_box_menu_1");
        boxMenuImage2 = loadImage("my_box_menu_2");
        itemTextX = 1;
        itemHoldCount = 0;
        itemSlideDelay = 0;
        itemsDirty = true;
    }

    // 卸载我的宝物图片
    private void releaseInventoryImages()
    {
        menuFrameImage = null;
        boxIconImage = null;
        boxMenuImage1 = null;
        boxMenuImage2 = null;
    }

    // 我的宝物按键解析
    private void handleInventoryInput()
    {
        if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed)
        {
            itemsDirty = true;
        }
        switch (itemMenuOpen)
        {
        	case 1:
	            if (upPressed)
	            {
	                itemMenuIndex--;
	                if (itemMenuIndex < 0)
	                {
	                	// 已装备3个选项, 未装备4个选项
	                    int optCount = 3;
	                    if (inventoryTab != 0)
	                    {
	                        optCount = 4;
	                    }
	                    itemMenuIndex = optCount - 1;
	                }
	            } else if (downPressed)
	            {
	            	// 已装备3个选项, 未装备4个选项
	                int optCount = 3;
	                if (inventoryTab != 0)
	                {
	                    optCount = 4;
	                }
	                itemMenuIndex++;
	                if (itemMenuIndex >= optCount)
	                {
	                    itemMenuIndex = 0;
	                }
	            } else if (softLeftPressed || firePressed || softRightPressed)
	            {
	            	// 关闭操作菜单，返回列表选择
	                itemMenuOpen = 0;
	                if (softLeftPressed || firePressed)
	                {
	                    itemTextX = 1;
	                    itemSlideDelay = 0;
	                    itemHoldCount = 0;
	                    // 未装备物品
	                    if (inventoryTab != 0)
	                    {
	                        if (inventoryNames.size() > 0)
	                        {
	                            String item = (String) inventoryNames.elementAt(itemTop + itemRow);
	                            // 可装备标记
	                            char itemType = item.charAt(0);
	                            // 宝物Id
	                            int itemId = GameFlow.charsToInt(item.charAt(1), item.charAt(2));
	                            // 宝物名称
	                            String itemName = item.substring(3);
	                            if (itemMenuIndex == 0)
	                            {
	                                GameFlow.sendCommand(new StringBuffer().append("28590").append(GameFlow.formatId(itemId)).toString());
	                                GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
	                            } else if (itemMenuIndex == 1)
	                            {
	                            	// 1=可装备
	                                if (itemType != '\u0001')
	                                {
	                                    GameFlow.showNotice((byte) 11, "\u8be5\u5b9d\u7269\u4e0d\u80fd\u88c5\u5907\uff0c\u8bf7\u9009\u62e9\u53ef\u4ee5\u88c5\u5907\u7684\u5b9d\u7269\uff01");
	                                } else
	                                {
	                                    GameFlow.sendCommand(new StringBuffer().append("28570").append(GameFlow.formatId(itemId)).toString());
	                                    GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u88c5\u5907\u7269\u54c1...", null);
	                                }
	                            } else if (itemMenuIndex == 2)
	                            {
	                            	// 赠送
	                                GiftInfo.itemId = itemId;
	                                GiftInfo.itemName = itemName;
	                                GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('g').append("\u662f\u5426\u4ece\u597d\u53cb\u5217\u8868\u4e2d\u9009\u53d6\u53d7\u8d60\u4eba\uff1f").toString());
	                            } else if (itemMenuIndex == 3)
	                            {
	                            	// 丢弃
	                                GameFlow.sendCommand(new StringBuffer().append("28585").append(GameFlow.formatId(itemId)).toString());
	                                GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u4e22\u5f03\u7269\u54c1...", null);
	                            }
	                        }
	                    } else
	                    {
	                    	// 已装备物品
	                        if (itemMenuIndex == 0 || itemMenuIndex == 1)
	                        {
	                            String item = equippedItems[itemTop + itemRow];
	                            if (item == null)
	                            {
	                                GameFlow.showNotice((byte) 11, "\u672a\u88c5\u5907\u7269\u54c1\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01");
	                            } else
	                            {
	                                int itemId = GameFlow.charsToInt(item.charAt(1), item.charAt(2));
	                                if (itemMenuIndex == 0)
	                                {
	                                    GameFlow.sendCommand(new StringBuffer().append("28590").append(GameFlow.formatId(itemId)).toString());
	                                    GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
	                                } else
	                                {
	                                    GameFlow.sendCommand(new StringBuffer().append("28580").append(GameFlow.formatId(itemId)).toString());
	                                    GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u5378\u4e0b\u7269\u54c1...", null);
	                                }
	                            }
	                        } else
	                        {
	                            GameFlow.sendCommand(new StringBuffer().append("28595").append(GameFlow.playerId).toString());
	                            GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u8fdb\u5165\u5b9d\u7269\u7bb1...", null);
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
                            String selectedItem = (String) inventoryNames.elementAt(itemTop + itemRow);
                            // 宝物Id
                            int itemId = GameFlow.charsToInt(selectedItem.charAt(1), selectedItem.charAt(2));
                            // 宝物名称;
                            String itemName = selectedItem.substring(3);
                            GiftInfo.itemId = itemId;
                            GiftInfo.itemName = itemName;
                            GameFlow.showScreen((byte) 17, null, null);
                        }
                    } else
                    {
                        if (firePressed)
                        {
                            if (inventoryTab == 0 || inventoryNames.size() > 0)
                            {
                                String equipName;
                                if (inventoryTab == 0)
                                {
                                    equipName = equippedItems[itemTop + itemRow];
                                } else
                                {
                                    equipName = (String) inventoryNames.elementAt(itemTop + itemRow);
                                }
                                if (equipName == null)
                                {
                                    GameFlow.showNotice((byte) 11, "\u672a\u88c5\u5907\u7269\u54c1\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01");
                                } else
                                {
                                    int itemId = GameFlow.charsToInt(equipName.charAt(1), equipName.charAt(2));
                                    GameFlow.sendCommand(new StringBuffer().append("28590").append(GameFlow.formatId(itemId)).toString());
                                    GameFlow.showScreen((byte) 1, "...\u6b63\u5728\u8bf7\u6c42\u7269\u54c1\u5c5e\u6027\u4fe1\u606f...", null);
                                }
                            }
                        } else
                        {
                            itemMenuOpen = 1;
                        }
                    }
                } else if (softRightPressed)
                {
                    if (GiftInfo.target != null)
                    {
                        GiftInfo.target = null;
                        GiftInfo.targetName = null;
                        GiftInfo.itemName = null;
                        GameFlow.showScreen((byte) 12, null, null);
                    } else if (inventoryTab != 0)
                    {
                        inventoryTab = 0;
                        itemRow = 0;
                        itemMenuIndex = 0;
                        itemTop = 0;
                        itemTextX = 1;
                        itemSlideDelay = 0;
                        itemHoldCount = 0;
                    } else
                    {
                        inventoryExtras.removeAllElements();
                        inventoryNames.removeAllElements();
                        GameFlow.showScreen((byte) 8, null, null);
                    }
                } else if (upPressed)
                {
                    if (itemHoldCount == 0 || itemHoldCount == 4)
                    {
                        itemRow--;
                        if (itemRow < 0)
                        {
                            itemRow = 0;
                            itemTop--;
                            if (itemTop < 0)
                            {
                                itemTop = 0;
                            }
                        }
                    }
                } else if (downPressed)
                {
                    if (itemHoldCount == 0 || itemHoldCount == 4)
                    {
                        itemRow++;
                        int visibleRows = 5;
                        int total = inventoryNames.size();
                        if (inventoryTab == 0)
                        {
                            total = equippedItems.length;
                        }
                        if (total < 5)
                        {
                            visibleRows = total;
                        }
                        if (itemRow >= visibleRows)
                        {
                            itemRow = visibleRows - 1;
                            if (total > visibleRows && itemTop < total - visibleRows)
                            {
                                itemTop++;
                            }
                        }
                    }
                }
                if (upPressed || downPressed)
                {
                    itemTextX = 1;
                    itemSlideDelay = 0;
                    itemHoldCount++;
                    if (itemHoldCount > 4)
                    {
                        itemHoldCount = 4;
                    }
                }
                if (upReleased || downReleased)
                {
                    itemHoldCount = 0;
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
        if (itemsDirty)
        {
            itemsDirty = false;
            drawBackground(graphics);
            if (inventoryTab == 0)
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
            int total = equippedItems.length;
            if (inventoryTab != 0)
            {
                total = inventoryNames.size();
            }
            if (total > 0)
            {
                int end = total;
                boolean hasMore = false;
                if (end - itemTop > 5)
                {
                    end = itemTop + 5;
                    hasMore = true;
                }
                int row = 0;
                for (int index = itemTop; index < end; index++)
                {
                    String itemInfo;
                    if (inventoryTab == 0)
                    {
                        itemInfo = equippedItems[index];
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
                    if (row != itemRow)
                    {
                        drawImageClamped(graphics, boxIconImage, 8, 20 + row * 18, 15, 15, itemType);
                        graphics.setClip(25, 19 + row * 18, 95, 17);
                        if (itemInfo.equals("\u672a\u88c5\u5907"))
                        {
                            itemInfo = "\u672a\u88c5\u5907";
                        } else
                        {
                            itemInfo = itemInfo.substring(3);
                        }
                        drawCenteredText(graphics, itemInfo, 25, 27 + row * 18, false);
                        setFullClip(graphics);
                    }
                    row++;
                }
                if (itemTop > 0)
                {
                    drawArrow(graphics, 60, 12, 0, true);
                }
                if (hasMore)
                {
                    drawArrow(graphics, 60, 110, 1, true);
                }
            }
        }
        int total = equippedItems.length;
        if (inventoryTab != 0)
        {
            total = inventoryNames.size();
        }
        if (total > 0)
        {
            String textToDraw;
            if (inventoryTab != 0)
            {
                textToDraw = ((String) inventoryNames.elementAt(itemTop + itemRow)).concat(" X ").concat((String) inventoryExtras.elementAt(itemTop + itemRow));
            } else
            {
                textToDraw = equippedItems[itemTop + itemRow];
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
            itemSlideDelay++;
            if (itemSlideDelay > 5)
            {
                itemSlideDelay--;
                int textWidth = font.stringWidth(textToDraw);
                if (textWidth > 95)
                {
                    itemTextX -= 4;
                    if (-itemTextX > textWidth - 95 + 4)
                    {
                        itemTextX += 4;
                    }
                }
            }
            graphics.drawImage(listSelectedImage, 6, 19 + itemRow * 18, 0);
            drawImageClamped(graphics, boxIconImage, 8, 20 + itemRow * 18, 15, 15, itemType);
            graphics.setClip(25, 19 + itemRow * 18, 95, 17);
            graphics.setColor(0);
            if (textToDraw.equals("\u672a\u88c5\u5907"))
            {
                textToDraw = "\u672a\u88c5\u5907";
            } else
            {
                textToDraw = textToDraw.substring(3);
            }
            drawCenteredText(graphics, textToDraw, 25 + itemTextX, 27 + itemRow * 18, false);
            setFullClip(graphics);
        }
        if (itemMenuOpen == 1)
        {
            if (inventoryTab == 0)
            {
                drawMenuStrip(graphics, boxMenuImage1, itemMenuIndex);
            } else
            {
                drawMenuStrip(graphics, boxMenuImage2, itemMenuIndex);
            }
        }
    }

    // 预加载我的好友所需图片
    private void loadFriendScreen()
    {
        onlineStatusImage = loadImage("player_online");
        menuFrameImage = loadImage("menu");
        avatarSheet = GameFlow.loadAvatarSheet();
        friendMenuPadImage = loadImage("menu_friends");
        friendMenuWordImage = loadImage("menu_word_friends_first");
        friendWordImage1 = loadImage("menu_word_friends_1");
        friendWordImage2 = loadImage("menu_word_friends_2");
        friendWordImage3 = loadImage("menu_word_friends_3");
        friendMenuWords = new Image[3];
        friendMenuWords[0] = friendWordImage1;
        friendMenuWords[1] = friendWordImage2;
        friendMenuWords[2] = friendWordImage3;
        strangerImage = loadImage("stranger");
        friendHoldCount = 0;
        friendSlideDelay = 0;
        friendTextX = 1;
        friendsDirty = true;
    }

    // 卸载好友栏图片
    private void unloadFriendImages()
    {
        onlineStatusImage = null;
        menuFrameImage = null;
        avatarSheet = null;
        friendMenuPadImage = null;
        friendMenuWordImage = null;
        friendWordImage1 = null;
        friendWordImage2 = null;
        friendWordImage3 = null;
        GameFlow.releaseArray(friendMenuWords);
        friendMenuWords = null;
        strangerImage = null;
    }
    

	/**
	 * 处理好友列表界面的按键
	 */
	private void updateFriends() {
		// 标记好友列表需要重绘
		if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed
				|| downPressed) {
			this.friendsDirty = true;
        }
		
		switch (friendMenuOpen) {
		case 0:
			if (!firePressed && !softLeftPressed) {
				if (softRightPressed) { 
					if (GiftInfo.itemName != null) {
						GiftInfo.itemName = null;
						GameFlow.sendCommand(new StringBuffer().append("28595")
								.append(GameFlow.playerId).toString()); 
						GameFlow.showScreen((byte) 1, "...正在进入宝物箱...", null);
					} else if (openedFromRoom) {
						this.openedFromRoom = false;
						GameFlow.showScreen((byte) 19, null, null);
					} else {
						GameFlow.showScreen((byte) 8, null, null);
					}
				} else if (upPressed) {
					if (this.friendHoldCount == 0 || this.friendHoldCount == 4) {
						this.friendRow--;
						if (this.friendRow < 0) {
							this.friendRow = 0;
							this.friendTop--;
							if (this.friendTop < 0)
								this.friendTop = 0;
						}
					}
				} else if (downPressed && (this.friendHoldCount == 0 || this.friendHoldCount == 4)) {
					this.friendRow++;
					int maxStep = 5;
					int totalFriends;
					if ((totalFriends = friendKeys.size()) < maxStep)
						maxStep = totalFriends;
					if (this.friendRow >= maxStep) {
						this.friendRow = maxStep - 1;
						if (totalFriends > maxStep && this.friendTop < totalFriends - maxStep)
							this.friendTop++;
					}
				}
			} else if (GiftInfo.itemName != null) {
				// 选择当前好友作为目标
				String key;
				if (friendKeys.size() > 0 && !isStrangerBlocked(key = (String) friendKeys
						.elementAt(this.friendTop + this.friendRow), true)) {
					String infoStr = (String) friendData.get(key);
					String name = getField(infoStr, (byte) 6);
					GiftInfo.target = key;
					GiftInfo.targetName = name;
					GameFlow.showScreen((byte) 17, null, null);
				}
			} else if (softLeftPressed) {
				this.friendMenuOpen = 1;
			} else if (firePressed && friendKeys.size() > 0) {
				openChat((String) friendKeys.elementAt(this.friendTop + this.friendRow));
			}
			// 上下切换：重置名字滚动
			if (upPressed || downPressed) {
				this.friendTextX = 1;
				this.friendSlideDelay = 0;
				this.friendHoldCount++;
				if (this.friendHoldCount > 4)
					this.friendHoldCount = 4;
			}

			// 松开按键时重置连按计数
			if (upReleased || downReleased)
				this.friendHoldCount = 0;
			if (!upPressed && !downPressed) {
				resetKeys(false);
				return;
			}
			resetKeys(true);
			return;

		case 1:
			// 操作菜单：三组按钮
			if (leftPressed) {
				this.friendMenuGroup--;
				if (this.friendMenuGroup < 0)
					this.friendMenuGroup = 2; 
				this.friendMenuItem = 0;
			} else if (rightPressed) {
				this.friendMenuGroup++;
				if (this.friendMenuGroup > 2)
					this.friendMenuGroup = 0; 
				this.friendMenuItem = 0;
			} else if (upPressed) {
				this.friendMenuItem--;
				if (this.friendMenuItem < 0)
					this.friendMenuItem = friendMenuSizes[this.friendMenuGroup] - 1;
			} else if (downPressed) {
				this.friendMenuItem++;
				if (this.friendMenuItem > friendMenuSizes[this.friendMenuGroup] - 1)
					this.friendMenuItem = 0;
			} else if (firePressed || softLeftPressed) {
				this.friendMenuOpen = 0; // 关闭操作菜单
				if (friendKeys.size() > 0 || this.friendMenuGroup == 2) {
					String selectedKey = friendKeys.size() > 0
							? (String) friendKeys.elementAt(this.friendTop + this.friendRow)
							: null;
					switch (this.friendMenuGroup) {
					case 0:
						switch (this.friendMenuItem) {
						case 0: // open chat with selected
							openChat((String) friendKeys.elementAt(this.friendTop
									+ this.friendRow));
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
								GameFlow.showScreen((byte) 1, "...请求好友扩展信息...", null);
							} else {
								GameFlow.showScreen((byte) 9, String.valueOf(1), null);
							}
							break;
						case 2: // track friend
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							GameFlow.sendCommand(new StringBuffer()
									.append("28540")
									.append((String) friendKeys
											.elementAt(this.friendTop
													+ this.friendRow))
									.toString());
							GameFlow.showScreen((byte) 1, "...正在追踪好友...", null);
							break;
						case 3: // remove friend
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							String key = (String) friendKeys
									.elementAt(this.friendTop
											+ this.friendRow);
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
						switch (this.friendMenuItem) {
						case 0:
							GiftInfo.target = selectedKey;
							GiftInfo.targetName = name;
							GameFlow.sendCommand(new StringBuffer().append("28595")
									.append(GameFlow.playerId).toString());
							GameFlow.showScreen((byte) 1, "...正在进入宝物箱...", null);
							break;
						case 1:
							GameFlow.showScreen((byte) 16, selectedKey, String.valueOf('\f').concat(name));
							break;
						}
						break;
					case 2:
						GameFlow.showScreen((byte) 15, null,
								new StringBuffer().append(String.valueOf('\f')).append('\u0003').toString());
						break;
					}
				}
			} else if (softRightPressed) {
				this.friendMenuOpen = 0; // 关闭操作菜单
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
		if (this.friendsDirty) {
			this.friendsDirty = false;
			drawDialogSmall(g);
			drawTitle(g, "我的好友");
			if (GiftInfo.itemName != null) {
				drawButton(g, 1, 0);
			} else {
				drawButton(g, 3, 0);
			}
			drawButton(g, 2, 1);
			
			if (friendKeys.size() > 0) {
				int totalFriends;
				int displayEnd;
				int displayRow = 0;
				displayEnd = totalFriends = friendKeys.size();
				int hasMore = 0;
				
				if (totalFriends - this.friendTop > 5) {
					displayEnd = this.friendTop + 5;
					hasMore = 1;
				}

				for (int idx = this.friendTop; idx < displayEnd; idx++) {
					String key = (String) friendKeys.elementAt(idx);
					String infoStr = (String) friendData.get(key);
					String unreadStr = (String) unreadCounts.get(key);
					int onlineStatus = Integer.parseInt(getField(infoStr,(byte) 0));
					int rankId = Integer.parseInt(getField(infoStr, (byte) 1));
					int avatarId = Integer.parseInt(getField(infoStr, (byte) 2));
					int colorIndex = Integer.parseInt(getField(infoStr, (byte) 3));
					String tag = getField(infoStr, (byte) 10);
					String name = getField(infoStr, (byte) 6);
					
					// 非选中行
					if (displayRow != friendRow) {
						if (key.equals("#stranger@")) {
							g.drawImage(strangerImage, 9, 19 + displayRow * 18 + 1, 0);
						} else if (rankId == 0 && (onlineStatus == 1 || onlineStatus == 3)) {
							drawImageClamped(g, onlineStatusImage, 12, 22 + displayRow * 18, 8, 10, 1);
						} else if (onlineStatus != 0 && onlineStatus != 2) {
							drawImageClamped(g, avatarSheet, 8, 19 + displayRow * 18, 17, 16, 2 * avatarId);
						} else {
							drawImageClamped(g, onlineStatusImage, 12, 22 + displayRow * 18, 8, 10, 0);
						}

						g.setClip(27, 19 + displayRow * 18, 95, 17);
						String displayName1 = name;
						if (!unreadStr.equals("0"))
							displayName1 = "["
									.concat(unreadStr).concat("]").concat(displayName1);
						if (!tag.equals(""))
							displayName1 = displayName1
									.concat(" (").concat(tag).concat(")");
						setColorByIndex(g, colorIndex);
						drawCenteredText(g, displayName1, 28, 27 + displayRow * 18, false);
						setFullClip(g);
					}
					displayRow++;
				}
				
				// 显示滚动箭头
				if (this.friendTop > 0) {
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
		if (friendKeys.size() > 0) {
			String key = (String) friendKeys
					.elementAt(this.friendTop + this.friendRow);
			String infoStr = (String) friendData.get(key);
			String unreadStr = (String) unreadCounts.get(key);
			int onlineStatus = Integer
					.parseInt(getField(infoStr, (byte) 0));
			int rankId = Integer.parseInt(getField(infoStr, (byte) 1));
			int avatarId = Integer.parseInt(getField(infoStr, (byte) 2));
			int colorIndex = Integer.parseInt(getField(infoStr, (byte) 3));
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
			this.friendSlideDelay++;
			if (this.friendSlideDelay > 5) {
				this.friendSlideDelay--;
				int nameWidth;
				if ((nameWidth = font.stringWidth(fullName)) > 95) {
					this.friendTextX -= 4;
					if (-this.friendTextX > nameWidth - 95 + 4)
						this.friendTextX += 4;
				}
			}

			g.drawImage(listSelectedImage, 6, 19 + this.friendRow * 18, 0);
			if (key.equals("#stranger@")) {
				g.drawImage(strangerImage, 9, 19 + this.friendRow * 18 + 1, 0);
			} else if (rankId == 0 && (onlineStatus == 1 || onlineStatus == 3)) {        
				drawImageClamped(g, onlineStatusImage, 12, 22 + this.friendRow * 18, 8, 10, 1);
			} else if (onlineStatus != 0 && onlineStatus != 2) {
				drawImageClamped(g, avatarSheet, 8, 19 + this.friendRow * 18, 17, 16, 2 * avatarId);
			} else {
				drawImageClamped(g, onlineStatusImage, 12, 22 + this.friendRow * 18, 8, 10, 0);
			}

			g.setClip(27, 19 + this.friendRow * 18, 95, 17);
			setColorByIndex(g, colorIndex);
			drawCenteredText(g, fullName, 28 + this.friendTextX, 27 + this.friendRow * 18, false);
			setFullClip(g);
		}
		
		// 绘制操作菜单
		if (this.friendMenuOpen == 1) {
			for (int i = 0; i < 3; i++) {
				g.drawImage(friendMenuPadImage, 5 + i * 39, 95, 0);
				drawImageUnclamped(g, friendMenuWordImage, 9 + (i * 39) - 7, 97, 45, 12, i);
			}
			int offsetX = 0;
			if (this.friendMenuGroup == 1) {
				offsetX = 38;
			} else if (this.friendMenuGroup == 2) {
				offsetX = 63;
			}
			drawVerticalStrip(g, friendMenuWords[this.friendMenuGroup], 5 + offsetX, 78, 9 + offsetX, 80, this.friendMenuItem);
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
		this.chatAvatarText = getField(infoStr, (byte) 8);
		this.chatTitleColor = Integer.parseInt(getField(infoStr, (byte) 3));
		this.chatTop = 0;
		unreadChatCount -= Integer.parseInt((String) unreadCounts.get(friendKey));
		if (unreadMessageCount > 0) {
			unreadKind = 1;
		}
		unreadCounts.put(friendKey, "0");
		GameFlow.showScreen((byte) 13, null, null);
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
			text = String.valueOf(GameFlow.charsToInt(input.charAt(i2 + 2), input.charAt(i2 + 3)));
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
			friendKeys.removeElement(key);
			friendKeys.insertElementAt(key, 0);
		} else if ((oldMainStatus == 1 || oldMainStatus == 3)
				&& (newMainStatus == 0 || newMainStatus == 2)) {
			friendKeys.removeElement(key);
			friendKeys.addElement(key);
		}
		this.friendsDirty = true;
		resetTextScroll();
	}

	/**
	 * 重置文本滚动状态
	 */
	public final void resetTextScroll() {
		this.friendTextX = 1;
		this.friendSlideDelay = 0;
	}

	/**
	 * 进入聊天界面
	 */
	private void enterChat() {
		this.chatArrowImage = loadImage("arrow_3");
		this.emotionImage = loadImage("emotion");
		this.chatLabel = loadImage("menu_word_friends_chat");
		this.avatarIcon = createLabelImage(this.chatAvatarText);
		this.chatTitleX = 30;
		this.chatTitleWidth = font.stringWidth(this.chatTitle);
		this.chatTitleDelay = 0;
		this.chatVisibleLines = 4;
		this.chatLines = (Vector) chatHistories.get(this.chatFriendKey);
		this.chatDirty = true;
	}

	/**
	 * 离开聊天界面
	 */
	private void leaveChat() {
		this.chatArrowImage = null;
		this.emotionImage = null;
		this.chatLabel = null;
		this.avatarIcon = null;
	}

	/**
	 * 更新聊天界面
	 */
	private void updateChat() {
		// 标题过长时来回滚动
		this.chatTitleDelay++;
		if (this.chatTitleDelay == 0)
			this.chatTitleX = 30;
		else if (this.chatTitleDelay > 10) {
			this.chatTitleDelay--;
			if (this.chatTitleWidth > 88) {
				this.chatTitleX -= 4;
				if (-this.chatTitleX + 30 > this.chatTitleWidth - 88)
					this.chatTitleDelay = -10;
			}
		}

		if (!upPressed && !downPressed) {
			if (softLeftPressed || firePressed) {
				if (!isStrangerBlocked(chatFriendKey, false)) { 
					GameFlow.showScreen((byte) 14, chatFriendKey, chatTitle);
				}
			} else if (softRightPressed) {
				this.chatFriendKey = null;
				GameFlow.showScreen((byte) 12, null, null);
			}
		} else {
			// 上下滚动
			if (upPressed) {
				if (this.chatHoldCount == 0 || this.chatHoldCount == 2) {
					this.chatTop--;
					if (this.chatTop < 0)
						this.chatTop = 0;
					this.chatDirty = true;
				}
			} else if (downPressed && (this.chatHoldCount == 0 || this.chatHoldCount == 2)) {
				int msgCount;
				if ((msgCount = this.chatLines.size()) > this.chatVisibleLines && this.chatTop < msgCount - this.chatVisibleLines)
					this.chatTop++;
				this.chatDirty = true;
			}

			this.chatHoldCount++;
			if (this.chatHoldCount > 2)
				this.chatHoldCount = 2;
		}
		
		// 松开按键时重置连按计数
		if (upReleased || downReleased)
			this.chatHoldCount = 0;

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
		if (this.chatDirty) {
			this.chatDirty = false;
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
			int chatMax = chatCount = this.chatLines.size();
			int hasMore = 0;

			if (chatCount - this.chatTop > this.chatVisibleLines) {
				chatMax = this.chatTop + this.chatVisibleLines;
				hasMore = 1;
			}

			for (int i = this.chatTop; i < chatMax; i++) {
				drawDecoratedText(g, (String) this.chatLines.elementAt(i), 6, yPos);
				yPos += 13;
			}
			setFullClip(g);

			// 显示滚动箭头
			if (this.chatTop > 0) {
				drawDirectionImage(g, this.chatArrowImage, 60, 34, 0, false);
			}

			if (hasMore != 0) {
				drawDirectionImage(g, this.chatArrowImage, 60, 110, 1, false);
			}

		}

		g.setClip(30, 17, 88, 18);
		g.setColor(14741744);
		g.fillRect(30, 17, 88, 18);
		setColorByIndex(g, this.chatTitleColor);
		drawCenteredText(g, this.chatTitle, this.chatTitleX, 26, false);
		setFullClip(g);
	}


    private void loadGameHall() {
        avatarSheet = GameFlow.loadAvatarSheet();
        peopleIconImage = loadImage("hall_renshu");
        roomIconImage = loadImage("hall_room_icon");
        groupStatusImage = loadImage("hall_server_status");
        groupIconImage = loadImage("hall_server_icon");
        hallArrowImage = loadImage("arrow_4");
        hallSelectImage = loadImage("hall_select");
        viewMode = 0;
        carouselMoving = false;
        carouselStep = 0;
        carouselOffset = 0;
        carouselDown = false;
        carouselUp = false;
        groupTop = 0;
        groupCol = 0;
        roomTop = 0;
        roomCol = 0;
        hallKeySeen = false;
        setScrollText(new StringBuffer().append("总在线人数：").append(onlineCount).append("").toString());
        hallDirty = true;
        serverColumnDirty = true;
        onlinePlayers.removeAllElements();
    }

    private void releaseGameHall() {
        avatarSheet = null;
        peopleIconImage = null;
        roomIconImage = null;
        groupStatusImage = null;
        groupIconImage = null;
        hallArrowImage = null;
        hallSelectImage = null;
        hallText = null;
    }

    private void updateGameHall() {
        updateScroll();
        if (lastKeyPressed != 99999 && !hallKeySeen) {
            hallKeySeen = true;
            setScrollText("");
        }

        if (lastKeyPressed == KEY_STAR) {
            backToHall = true;
            GameFlow.showScreen((byte) 8, null, null);
        }

        if (viewMode == 0) {
            if (carouselMoving) {
                if (carouselUp && carouselStep == 0) {
                    serverState = (byte) (serverState - 1);
                    if (serverState < 0) {
                        serverState = (byte) (serverEntries.length - 1);
                    }
                    carouselOffset = (byte) (carouselOffset - 18);
                }

                carouselStep = (byte) (carouselStep + 1);
                if (carouselStep > 4) {
                    carouselStep = 0;
                    carouselMoving = false;
                    hallDirty = true;
                } else if (carouselStep > 3) {
                    carouselOffset = 0;
                    if (carouselDown) {
                        serverState = (byte) (serverState + 1);
                        if (serverState > serverEntries.length - 1) {
                            serverState = 0;
                        }
                    }
                    carouselDown = false;
                    carouselUp = false;
                } else if (carouselDown) {
                    carouselOffset = (byte) (carouselOffset - 6);
                } else if (carouselUp) {
                    carouselOffset = (byte) (carouselOffset + 6);
                }

                serverColumnDirty = true;
            } else if (upPressed) {
                groupTop = 0;
                groupCol = 0;
                roomTop = 0;
                roomCol = 0;
                carouselUp = true;
                carouselMoving = true;
            } else if (downPressed) {
                groupTop = 0;
                groupCol = 0;
                roomTop = 0;
                roomCol = 0;
                carouselDown = true;
                carouselMoving = true;
            } else if (leftPressed) {
                groupCol = (byte) (groupCol - 1);
                if (groupCol < 0) {
                    groupCol = 0;
                    if (groupTop > 0) {
                        groupTop = (byte) (groupTop - 1);
                        if (groupTop < 0) {
                            groupTop = 0;
                        }
                    }
                }
                roomTop = 0;
                roomCol = 0;
                serverColumnDirty = true;
                hallDirty = true;
                leftPressed = false;
            } else if (rightPressed) {
                groupCol = (byte) (groupCol + 1);
                int rowMax = serverRooms[getPreviewIndex()].length;
                if (rowMax > 3) {
                    rowMax = 3;
                }
                if (groupCol > rowMax - 1) {
                    groupCol = (byte) (rowMax - 1);
                    if (groupTop + 3 <= serverRooms[getPreviewIndex()].length - 1) {
                        groupTop = (byte) (groupTop + 1);
                    }
                }
                roomTop = 0;
                roomCol = 0;
                serverColumnDirty = true;
                hallDirty = true;
                rightPressed = false;
            } else if (firePressed || softLeftPressed) {
                viewMode = 1;
                serverColumnDirty = true;
                hallDirty = true;
                firePressed = false;
                softLeftPressed = false;
                String roomInfo = serverRooms[getPreviewIndex()][groupTop + groupCol];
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
                roomCol = (byte) (roomCol - 1);
                if (roomCol < 0) {
                    roomCol = 0;
                    if (roomTop > 0) {
                        roomTop = (byte) (roomTop - 1);
                        if (roomTop < 0) {
                            roomTop = 0;
                        }
                    }
                }
                serverColumnDirty = true;
                hallDirty = true;
            } else if (rightPressed) {
                roomCol = (byte) (roomCol + 1);
                int colMax = roomTables[getPreviewIndex()][groupTop + groupCol].length;
                if (colMax > 3) {
                    colMax = 3;
                }
                if (roomCol > colMax - 1) {
                    roomCol = (byte) (colMax - 1);
                    if (roomTop + 3 <= roomTables[getPreviewIndex()][groupTop + groupCol].length - 1) {
                        roomTop = (byte) (roomTop + 1);
                    }
                }
                serverColumnDirty = true;
                hallDirty = true;
            } else if (firePressed || softLeftPressed) {
                String roomInfoStr = roomTables[getPreviewIndex()][groupTop + groupCol][roomTop + roomCol];
                String roomName = getRoomField(roomInfoStr, 11);
                int seatCount = Integer.parseInt(getRoomField(roomInfoStr, 3));
                int seatMax = Integer.parseInt(getRoomField(roomInfoStr, 4));
                int roomState = Integer.parseInt(getRoomField(roomInfoStr, 6));
                int minLevel = Integer.parseInt(getRoomField(roomInfoStr, 7));
                int maxLevel = Integer.parseInt(getRoomField(roomInfoStr, 8));
                selectedRoomId = Integer.parseInt(getRoomField(roomInfoStr, 0));
                int privateFlag = Integer.parseInt(getRoomField(roomInfoStr, 5));

                if (roomState == 2) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("该房间维护中，暂时不能进入，请选择其他的房间！").toString());
                } else if (GameFlow.playerLevel < minLevel) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("").toString());
                } else if (seatCount >= seatMax && GameFlow.playerLevel < 20) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("该房间人数已达到上限，请选择其他的房间！").toString());
                } else {
                    String serverNode = serverEntries[getPreviewIndex()];
                    gameName = getServerField(serverNode, 3);
                    gameId = Integer.parseInt(getServerField(serverNode, 0));
                    GameFlow.gameIconIndex = Integer.parseInt(getServerField(serverNode, 1));
                    gameIconIndex = GameFlow.gameIconIndex;
                    currentRoomName = roomName;
                    roomMaxLevel = maxLevel;
                    itemsEnabled = privateFlag == 0;
                    GameFlow.sendCommand(new StringBuffer().append("20080").append((char) selectedRoomId).toString());
                    GameFlow.showScreen((byte) 1, new StringBuffer().append("...").append(roomName).append("...").toString(), null);
                }
            } else if (softRightPressed || upPressed) {
                viewMode = 0;
                serverColumnDirty = true;
                hallDirty = true;
                setScrollText("");
            }

            resetKeys(false);
        }
    }

    private void paintRoomList(Graphics graphics) {
        if (hallDirty) {
            hallDirty = false;

            drawDialogMedium(graphics);

            int serverDisplayIndex = serverState + 2;
            if (carouselMoving && carouselUp) {
                serverDisplayIndex++;
            }
            if (serverDisplayIndex > serverEntries.length - 1) {
                serverDisplayIndex = serverState + 2 - serverEntries.length;
                if (carouselMoving && carouselUp) {
                    serverDisplayIndex++;
                }
            }

            String serverLabel = getServerField(serverEntries[serverDisplayIndex], 3)
                    .concat("[")
                    .concat(getServerField(serverEntries[serverDisplayIndex], 2))
                    .concat("");
            int serverIcon = Integer.parseInt(getServerField(serverEntries[serverDisplayIndex], 1));
            if (serverIcon == GameFlow.gameIconIndex) {
                drawTextWithOutline(graphics, 13238794, 16777215, 16777215, serverLabel, 27, 2, 0);
            } else {
                drawTextWithOutline(graphics, 16777215, 3880874, 3880874, serverLabel, 27, 2, 0);
            }

            graphics.setColor(14741744);
            graphics.fillRect(1, 38, 126, 20);

            if (viewMode == 0) {
                int groupIndex = groupTop;
                int rowCount = serverRooms[serverDisplayIndex].length;
                if (rowCount > 3) {
                    rowCount = 3;
                }

                for (int col = 0; col < rowCount; col++) {
                    int state = Integer.parseInt(getStatusField(serverRooms[serverDisplayIndex][groupIndex], 1));
                    int imgIdx = 0;
                    if (state == 2) {
                        imgIdx = 1;
                    }
                    drawImageClamped(graphics, groupIconImage, 38 + col * 29, 39, 18, 18, imgIdx);
                    if (col == groupCol) {
                        drawImageClamped(graphics, hallSelectImage, 38 + col * 29 - 3, 35, 25, 25, 0);
                    }
                    groupIndex++;
                }

                if (groupTop > 0) {
                    drawImageClamped(graphics, hallArrowImage, 27, 43, 7, 10, 0);
                }
                if (groupTop + 3 <= serverRooms[serverDisplayIndex].length - 1 && serverRooms[serverDisplayIndex].length - 1 >= 3) {
                    drawImageClamped(graphics, hallArrowImage, 118, 43, 7, 10, 1);
                }
            } else if (viewMode == 1) {
                int roomIndex = roomTop;
                int colCount = roomTables[serverDisplayIndex][groupTop + groupCol].length;
                if (colCount > 3) {
                    colCount = 3;
                }

                for (int col = 0; col < colCount; col++) {
                    int roomFrame = Integer.parseInt(getRoomField(roomTables[serverDisplayIndex][groupTop + groupCol][roomIndex], 6));
                    int iconFrame = Integer.parseInt(getRoomField(roomTables[serverDisplayIndex][groupTop + groupCol][roomIndex], 5));
                    int imgIdx = 0;
                    if (iconFrame == 0) {
                        imgIdx = 3;
                    }
                    drawImageClamped(graphics, roomIconImage, 37 + col * 29, 39, 20, 17, imgIdx + roomFrame);
                    if (col == roomCol) {
                        drawImageClamped(graphics, hallSelectImage, 37 + col * 29 - 3, 35, 25, 25, 1);
                    }
                    roomIndex++;
                }

                if (roomTop > 0) {
                    drawImageClamped(graphics, hallArrowImage, 27, 43, 7, 10, 0);
                }
                if (roomTop + 3 <= roomTables[serverDisplayIndex][groupTop + groupCol].length - 1 && roomTables[serverDisplayIndex][groupTop + groupCol].length - 1 >= 3) {
                    drawImageClamped(graphics, hallArrowImage, 118, 43, 7, 10, 1);
                }
            }

            paintRoomInfo(graphics);
            drawPicButton(graphics, 1, 1);
        }

        if (serverColumnDirty) {
            serverColumnDirty = false;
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
            int serverIndex = serverState;
            int listCount = serverEntries.length;
            if (listCount > 6) {
                listCount = 6;
            }

            for (int i = 0; i < listCount; i++) {
                int iconIndex = Integer.parseInt(getServerField(serverEntries[serverIndex], 1));
                int icon;
                if (i == 2 && !carouselMoving) {
                    icon = iconIndex * 2;
                } else {
                    icon = iconIndex * 2 + 1;
                }
                drawImageClamped(graphics, avatarSheet, 6, y + carouselOffset, 17, 16, icon);
                serverIndex++;
                if (serverIndex > serverEntries.length - 1) {
                    serverIndex = 0;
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
        drawCenteredText(graphics, hallText, hallTextX + 1, 27, false);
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
            serverRooms = null;
            for (int i = 0; i < roomTables.length; i++) {
                for (int j = 0; j < roomTables[i].length; j++) {
                    GameFlow.releaseArray(roomTables[i][j]);
                    roomTables[i][j] = null;
                }
                roomTables[i] = null;
            }
            roomTables = null;
        }
    }

    private void paintRoomInfo(Graphics graphics) {
        int rowHeight = lineHeight;
        graphics.setColor(0);

        if (viewMode == 0) {
            String roomInfo = serverRooms[getPreviewIndex()][groupTop + groupCol];
            String roomName = "".concat(getStatusField(roomInfo, 2)).concat("]");
            String seatLabel = "".concat(getStatusField(roomInfo, 0)).concat("");
            int roomState = Integer.parseInt(getStatusField(roomInfo, 1));

            graphics.drawString(roomName, 29, 62, 0);
            graphics.drawImage(peopleIconImage, 29, 62 + rowHeight, 0);
            graphics.drawString(seatLabel, 47, 62 + rowHeight, 0);
            drawImageClamped(graphics, groupStatusImage, 29, 62 + rowHeight * 2, 15, 15, roomState);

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
            String roomInfoStr = roomTables[getPreviewIndex()][groupTop + groupCol][roomTop + roomCol];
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
            int serverGameId = Integer.parseInt(getServerField(serverNode, 0));
            String hostName = getRoomField(roomInfoStr, 1);
            int isPrivate = Integer.parseInt(getRoomField(roomInfoStr, 2));
            String infoLine = "".concat(hostName);
            if (isPrivate == 0) {
                infoLine = infoLine.concat("");
            } else {
                infoLine = infoLine.concat("");
            }

            graphics.drawString(roomName, 29, 62, 0);
            if (serverGameId != 99) {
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
            graphics.drawImage(peopleIconImage, 29, 62 + rowHeight * (serverGameId == 99 ? 1 : 2), 0);
            graphics.drawString(seatCount.concat("/").concat(seatMax).concat(statusText), 47, 62 + rowHeight * (serverGameId == 99 ? 1 : 2), 0);
            graphics.drawString(infoLine, 29, 62 + rowHeight * (serverGameId == 99 ? 2 : 3), 0);
        }
    }

    private void updateScroll() {
        hallTextDelay++;
        if (hallTextDelay == 0) {
            hallTextX = 27;
            return;
        }

        if (hallTextDelay > 10) {
            hallTextDelay--;
            if (hallTextWidth > 98) {
                hallTextX -= 4;
                if (-hallTextX + 27 > hallTextWidth - 98) {
                    hallTextDelay = -10;
                }
            }
        }
    }

    private void setScrollText(String text) {
        hallText = text;
        hallTextX = 27;
        hallTextWidth = font.stringWidth(hallText);
        hallTextDelay = 0;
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

    private static String getServerField(String gameRecord, int i) {
        String value = null;
        switch (i) {
            case 0:
                value = String.valueOf((int) gameRecord.charAt(0));
                break;
            case 1:
                value = String.valueOf((int) gameRecord.charAt(1));
                break;
            case 2:
                value = String.valueOf((int) gameRecord.charAt(2));
                break;
            case 3:
                value = gameRecord.substring(4);
                break;
        }
        return value;
    }

    private void loadRoomResources() {
        if (roomMaxLevel == 10) {
            GameFlow.showScreen((byte) 22, null, null);
            return;
        }

        if (glyphImage == null) {
            glyphImage = GameFlow.loadGlyphSheet();
        }

        speakerImage = loadImage("msg_speaker");
        avatarSheet = GameFlow.loadAvatarSheet();
        waitingImage = loadImage("waiting");
        tableDigitImage = loadImage("room_table_num");
        roomWayImage = loadImage("room_way");
        chairBigImage = loadImage("room_chair_big");
        chairSmallImage = loadImage("room_chair_small");
        roomMailImage = loadImage("room_mail");
        menuPadImage = loadImage("room_menu_pad");
        menuPadOneImage = loadImage("room_menu_pad_one");
        menuPadBaseImage = loadImage("room_menu_pad_base");
        menuWordImage = loadImage("room_menu_word");
        tableNumberImage = loadImage("room_num");
        readyImage = loadImage("room_ready");
        tableLineImage = loadImage("room_table_line");
        cursorArrowImage = loadImage("room_arrow");
        selfMarkImage = loadImage("");
        roomBackInImage = loadImage("room_back_in");
        roomDirty = true;
        backToRoom = true;
        marqueeActive = false;
        marqueeText = null;
        marqueeQueue.removeAllElements();
    }


   private void releaseRoomResources() {
      speakerImage = null;
      avatarSheet = null;
      waitingImage = null;
      tableDigitImage = null;
      roomWayImage = null;
      chairBigImage = null;
      chairSmallImage = null;
      roomMailImage = null;
      menuPadImage = null;
      menuPadOneImage = null;
      menuPadBaseImage = null;
      menuWordImage = null;
      tableNumberImage = null;
      readyImage = null;
      tableLineImage = null;
      cursorArrowImage = null;
      selfMarkImage = null;
      roomBackInImage = null;
   }

   private void handleRoomInput() {
      // Check for message
      updateMarquee();

      blinkTick();

      scrollTitle();
      if (awaitingSeatReply) {
         return;
      }

      if (lastKeyPressed != 99999 || lastKeyReleased != 100000 || upPressed || downPressed) {
         roomDirty = true;
      }

      if (lastKeyPressed == KEY_NUM0) {
         openedFromRoom = true;
         if (unreadKind == 0 && unreadChatCount > 0) {
            GameFlow.showScreen((byte)12, null, null);
         } else if (unreadKind == 1 && unreadMessageCount > 0) {
            GameFlow.showScreen((byte)10, null, null);
         }
      } else if (lastKeyPressed == KEY_NUM7) {
         GameFlow.showScreen((byte)22, null, null);
      } else if (lastKeyPressed == KEY_NUM9) {
         openedFromRoom = true;
         GameFlow.showScreen((byte)9, String.valueOf(0), null);
      } else if (lastKeyPressed == KEY_STAR) {
         openFromRoom((byte)8);
      }

      switch(focusMode) {
      case 0:
         if (upPressed) {
            if (tableHoldCount == 0 || tableHoldCount == 4) {
               --tableRow;
               if (tableRow < 0) {
                  if (tableTop == 0) {
                     tableRow = 0;
                  } else {
                     tableRow = 2;
                  }

                  tableTop -= 3;
                  if (tableTop < 0) {
                     tableTop = 0;
                  }
               }
            }
         } else if (downPressed) {
            if (tableHoldCount == 0 || tableHoldCount == 4) {
               ++tableRow;
               if (tableRow > 2) {
                  if (tableTop == tableCount - 3) {
                     tableRow = 2;
                  } else {
                     tableRow = 0;
                  }

                  tableTop += 3;
                  if (tableTop + 3 >= tableCount) {
                     tableTop = tableCount - 3;
                  }
               }
            }
         } else if (firePressed) {
            enterSeatSelection();
         } else if (softLeftPressed) {
            previousFocus = 0;
            focusMode = 2;
         } else if (softRightPressed) {
            GameFlow.showAlert("\u0001f\u60a8\u662f\u5426\u8981\u8fd4\u56de\u6e38\u620f\u5927\u5385\uff1f");
         }

         if (upPressed || downPressed) {
            ++tableHoldCount;
            if (tableHoldCount > 4) {
               tableHoldCount = 4;
            }
         }

         if (upReleased || downReleased) {
            tableHoldCount = 0;
         }

         if (upPressed || downPressed) {
            resetKeys(true);
            break;
         }

         resetKeys(false);
         break;
      case 1:
         if (leftPressed) {
            --seatCol;
            if (seatCol < 0) {
               seatCol = 0;
            }

            updateMenus();
            updatePlayerInfo();
            playerInfoX = 7;
            playerInfoDelay = 0;
            seatMenuIndex = 0;
         } else if (rightPressed) {
            ++seatCol;
            if (seatCol > seatsPerTable - 1) {
               seatCol = seatsPerTable - 1;
            }

            updateMenus();
            updatePlayerInfo();
            playerInfoX = 7;
            playerInfoDelay = 0;
            seatMenuIndex = 0;
         } else if (!upPressed && !downPressed) {
            if (firePressed) {
               switch(menuLayouts[seatMenuId][seatMenuIndex]) {
               case 0:
                  if (currentSlotData().equals("0")) {
                     GameFlow.showAlert("\u0001\u0000\u5f53\u524d\u5ea7\u4f4d\u6ca1\u6709\u73a9\u5bb6\uff01\u4e0d\u80fd\u53d1\u9001\u79c1\u804a\u4fe1\u606f\uff01");
                  } else {
                     String nickname = extractField(currentSlotData(), 11);
                     GameFlow.showScreen((byte)24, String.valueOf('\u0013').concat(String.valueOf('\u0002')), nickname);
                  }
                  break;
               case 1:
                  GameFlow.showScreen((byte)9, String.valueOf(2), null);
                  break;
               case 2:
                  String cell = currentSlotData();
                  int friendSetting;
                  if ((friendSetting = Integer.parseInt(extractField(cell, 19))) == 2) {
                     GameFlow.showAlert("\u0001\u0000\u6dfb\u52a0\u5931\u8d25\uff01\u8be5\u73a9\u5bb6\u62d2\u7edd\u6dfb\u52a0\u597d\u53cb\uff01");
                  } else {
                     GameFlow.showScreen((byte)15, extractField(cell, 10), new StringBuffer().append('\u0013').append((char)(friendSetting == 0 ? 0 : 1)).append(extractField(cell, 11)).toString());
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
               previousFocus = 1;
               focusMode = 2;
            } else if (softRightPressed) {
               this.leaveSeatSelection();
            }
         } else {
            int length = menuLayouts[seatMenuId].length;
            if (upPressed) {
               --seatMenuIndex;
               if (seatMenuIndex < 0) {
                  seatMenuIndex = length - 1;
               }
            } else if (downPressed) {
               ++seatMenuIndex;
               if (seatMenuIndex > length - 1) {
                  seatMenuIndex = 0;
               }
            }
         }

         resetKeys(false);
         break;
      case 2:
         if (softRightPressed) {
            focusMode = previousFocus;
         } else if (firePressed || softLeftPressed) {
            switch(subMenuItems[tabMenuId][tabMenuIndex]) {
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
               enterSeatSelection();
               break;
            case 15:
               leaveSeatSelection();
               break;
            case 16:
               this.sendSitCommand(true);
               break;
            case 17:
               focusMode = previousFocus;
               GameFlow.showScreen((byte)22, null, null);
               break;
            case 18:
               GameFlow.sendCommand("20060");
               GameFlow.showScreen((byte)1, "...\u6b63\u5728\u8fd4\u56de\u6e38\u620f\u5927\u5385...", null);
               break;
            case 19:
               focusMode = previousFocus;
               openFromRoom((byte)8);
               break;
            case 20:
               focusMode = previousFocus;
               GameFlow.showScreen((byte)21, String.valueOf(0), null);
               break;
            case 22:
               focusMode = previousFocus;
               StringBuffer buffer = new StringBuffer();

               for(int i = 0; i < helpTexts.length; ++i) {
                  buffer.append(helpTexts[i]);
                  buffer.append("<br> <br>");
               }

               GameFlow.showScreen((byte)4, String.valueOf(13), buffer.toString());
               break;
            case 23:
               focusMode = previousFocus;
               GameFlow.sendCommand(new StringBuffer().append("20600").append((char)gameId).toString());
               GameFlow.showScreen((byte)1, "...\u6b63\u5728\u8bbe\u4e3a\u9ed8\u8ba4\u623f\u95f4...", null);
               break;
            case 24:
               focusMode = previousFocus;
               GameFlow.showAlert("\u0001e\u60a8\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f");
               break;
            case 25:
               focusMode = previousFocus;
               openFromRoom((byte)11);
               break;
            case 26:
               focusMode = previousFocus;
               openFromRoom((byte)10);
               break;
            case 27:
               focusMode = previousFocus;
               openFromRoom((byte)12);
               break;
            default:
            }

            tabMenuIndex = 0;
         } else if (leftPressed) {
            --tabIndex;
            if (tabIndex < 0) {
               tabIndex = 2;
            }

            tabMenuIndex = 0;
            updateMenus();
         } else if (rightPressed) {
            ++tabIndex;
            if (tabIndex > 2) {
               tabIndex = 0;
            }

            tabMenuIndex = 0;
            updateMenus();
         } else if (upPressed) {
            --tabMenuIndex;
            if (tabMenuIndex < 0) {
               tabMenuIndex = subMenuItems[tabMenuId].length - 1;
            }
         } else if (downPressed) {
            ++tabMenuIndex;
            if (tabMenuIndex > subMenuItems[tabMenuId].length - 1) {
               tabMenuIndex = 0;
            }
         }

         resetKeys(false);
         break;
      default:
      }

   }

   private void paintRoom(Graphics gc) {
      if (roomDirty) {
         gc.setColor(2826240);
         gc.fillRect(0, 0, 128, 128);
         drawDialogLarge(gc);
         drawPicButton(gc, 0, 0);
         drawPicButton(gc, 1, 1);

         if (!marqueeActive) {
            drawOutlinedText(gc, 16777215, 0, 0, currentRoomName, 64, 120, 17);
         }

         paintPlayerList(gc);
         paintTabs(gc);
      }

      drawClock(gc);
      drawStatusLine(gc);
      drawStatusIcon(gc);
      paintMarquee(gc);

      roomDirty = false;
   }

   private void paintMarquee(Graphics gc) {
      if (marqueeActive) {
         gc.setColor(0);
         gc.drawRect(16, 113, 95, 13);
         if (marqueeType == 0) {
            gc.setColor(14021116);
         } else {
            gc.setColor(16764159);
         }

         gc.fillRect(17, 114, 94, 12);
         setColorByIndex(gc, marqueeColor);
         gc.setClip(17, 113, 94, 14);
         drawCenteredText(gc, marqueeText, marqueeX + 1, 120, false);
         setFullClip(gc);
      }

   }

   private void paintTabs(Graphics gc) {
      if (focusMode == 2) {
         gc.drawImage(menuPadBaseImage, 4, 94, 0);
         for(int i = 0; i < 3; ++i) {
            drawImageClamped(gc, menuWordImage, tabOffsets[i], 97, 45, 12, 11 + i);
         }

         drawOptionMenu(gc, 4 + 33 * tabIndex, 94 - subMenuItems[tabMenuId].length * 17 + 2, subMenuItems[tabMenuId], tabMenuIndex, false, false);
      }

   }

   private void paintPlayerList(Graphics gc) {
      synchronized(GameFlow.dataLock) {
         if (tableCount > 0) {
            int lastRow = tableCount;
            if (tableCount - tableTop > 3) {
               lastRow = tableTop + 3;
            }

            int line = 0;
            for (int row = tableTop; row < lastRow; row++) {
               if (line == tableRow && (focusMode == 0 || focusMode == 2 && previousFocus != 1)) {
                  gc.setColor(16745472);
                  gc.drawRect(4, 24 + line * 29, 119, 27);
                  gc.drawRect(5, 25 + line * 29, 117, 25);
               }

               gc.drawImage(tableLineImage, 6, 26 + line * 29, 0);
               drawTableNumber(gc, 8, 26 + line * 29 + 1, row + 1);
               drawImageClamped(gc, avatarSheet, 9, 26 + line * 29 + 8, 17, 16, tableStates[row]);

               // the selected column is drawn last so its enlarged frame stays on top
               int selectedCol = -1;
               int col = -1;
               for (int step = 0; step < 4; step++) {
                  if (step == 3 && selectedCol != -1) {
                     col = selectedCol;
                  } else if (step == seatCol && step < 3) {
                     col = step + 1;
                     selectedCol = step;
                  } else {
                     col++;
                  }

                  if (col < seatsPerTable) {
                     String cell;
                     if ((cell = seatCells[row * seatsPerTable + col]).equals("0")) {
                        if (focusMode != 0 && focusMode != 2 && seatCol == col && tableRow + tableTop == row) {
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
                        if (focusMode != 0 && focusMode != 2 && seatCol == col && tableRow + tableTop == row) {
                           drawImageClamped(gc, chairBigImage, 30 + col * 23 - 3, 26 + line * 29 + 1 - 3, 28, 28, avatarFrame);
                        } else {
                           drawImageClamped(gc, chairSmallImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, avatarFrame);
                        }

                        drawGlyphText(gc, 30 + col * 23 + 2, 26 + line * 29 + 1 + 2, label);
                        drawLevelBar(gc, 30 + col * 23 + 5, 26 + line * 29 + 1 - 5, score);
                        if (state == 2 && tableStates[row] % 2 != 0) {
                           gc.drawImage(readyImage, 30 + col * 23 + 12, 26 + line * 29 + 1 - 4, 0);
                        }
                     }
                  } else {
                     drawImageClamped(gc, chairSmallImage, 30 + col * 23, 26 + line * 29 + 1, 22, 22, 5);
                  }

                  if (row * seatsPerTable + col == mySeat && col < seatsPerTable) {
                     gc.drawImage(selfMarkImage, 30 + col * 23 + 1, 26 + line * 29 + 1 + 1, 0);
                  }

                  if (awaitingSeatReply && (row * seatsPerTable + col == mySeat || row * seatsPerTable + col == requestedSeat) && col < seatsPerTable) {
                     gc.drawImage(waitingImage, 30 + col * 23 + 5, 26 + line * 29 + 1 + 1, 0);
                  }
               }

               line++;
            }

            // menu
            if (focusMode == 1) {
               drawOptionMenu(gc, 30 + seatCol * 23 - 3 + (seatCol < 2 ? 28 : -54),
                     26 + tableRow * 29 + 1 - 3 - (tableRow >= 2 && menuLayouts[seatMenuId].length != 1 ? menuLayouts[seatMenuId].length * 17 - 28 : 0),
                     menuLayouts[seatMenuId], seatMenuIndex, true, tableRow < 2);
            }

            // cursor
            if (focusMode == 1 || focusMode == 2 && previousFocus == 1) {
               gc.drawImage(cursorArrowImage, 30 + seatCol * 23 - 5, 26 + tableRow * 29 + 1 - 5, 0);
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
         hasSelectedPlayer = false;
         playerInfo = null;
      } else {
         hasSelectedPlayer = true;
         if (extractField(cell, 10).equals(GameFlow.userId)) {
            playerInfoColor = GameFlow.levelColor;
            playerInfo = extractField(cell, 12).concat(GameFlow.userNickname).concat("\uff0c ").concat(extractField(cell, 14)).concat("\uff0c ").concat(String.valueOf(GameFlow.gamePoints)).concat("\u5206").concat(" ".concat(GameFlow.signature));
         } else {
            playerInfoColor = Integer.parseInt(extractField(cell, 16));
            playerInfo = extractField(cell, 12).concat(extractField(cell, 11)).concat("\uff0c ").concat(extractField(cell, 14)).concat("\uff0c ").concat(extractField(cell, 7)).concat("\u5206").concat(" ".concat(extractField(cell, 17)));
         }
      }

   }

   private void updateMenus() {
      String cell;
      if ((cell = currentSlotData()).equals("0")) {
         seatMenuIndex = 0;
         seatMenuId = 0;
      } else if (extractField(cell, 10).equals(GameFlow.userId)) {
         seatMenuId = ownSeatMenuId;
      } else {
         seatMenuId = 7;
      }

      if (tabIndex == 0) {
         tabMenuId = firstTabMenuId;
      } else if (tabIndex == 1) {
         tabMenuId = 1;
      } else if (tabIndex == 2) {
         tabMenuId = 2;
      }

   }

   private String currentSlotData() {
      return seatCells[currentSlotIndex()];
   }

   private int currentSlotIndex() {
      return (tableTop + tableRow) * seatsPerTable + seatCol;
   }

   public final void addMessage(String message) {
      marqueeQueue.addElement(message);
   }

   private void updateMarquee() {
      if (!marqueeActive && marqueeQueue.size() > 0) {
         marqueeText = (String)marqueeQueue.firstElement();
         marqueeQueue.removeElementAt(0);
         marqueeType = marqueeText.charAt(0);
         marqueeColor = marqueeText.charAt(2);
         int separator = marqueeText.indexOf('\uffff');
         marqueeText = marqueeText.substring(separator + 1);
         marqueeWidth = font.stringWidth(marqueeText);
         marqueeTick = 0;
         marqueeX = 112;
         marqueeActive = true;
         roomDirty = true;
      } else if (marqueeActive) {
         ++marqueeTick;
         if (marqueeTick >= 3) {
            marqueeTick = 0;
            marqueeX -= 40;
            if (-(marqueeX - 16) > marqueeWidth) {
               marqueeActive = false;
               marqueeText = null;
               if (marqueeQueue.size() == 0) {
                  roomDirty = true;
               }
            }
         }
      }

   }


    private void blinkTick()
    {
        if (unreadChatCount > 0 || unreadMessageCount > 0)
        {
            blinkTicks++;

            if (blinkTicks > 2)
            {
                blinkTicks = 0;
                blinkPhase = blinkPhase == 0 ? 1 : 0;
            }
        }
    }

    private void scrollTitle()
    {
        if (hasSelectedPlayer && focusMode != 0)
        {
            playerInfoDelay++;

            if (playerInfoDelay == 0)
            {
                playerInfoX = 7;
            }
            else if (playerInfoDelay > 10)
            {
                playerInfoDelay--;

                int textWidth;

                if ((textWidth = font.stringWidth(playerInfo)) > 97)
                {
                    playerInfoX -= 4;

                    if (-playerInfoX + 7 > textWidth - 97)
                    {
                        playerInfoDelay = -10;
                    }
                }
            }
        }
    }

    private void drawStatusIcon(Graphics graphics)
    {
        if (blinkTicks == 0 || roomDirty)
        {
            graphics.setColor(14021116);
            graphics.fillRect(111, 5, 13, 11);

            if (unreadKind == 0 && unreadChatCount > 0)
            {
                drawImageClamped(graphics, roomMailImage, 111, 5, 13, 9, blinkPhase);
            }
            else if (unreadKind == 1 && unreadMessageCount > 0)
            {
                drawImageClamped(graphics, speakerImage, 111, 5, 13, 11, blinkPhase);
            }
        }
    }

    private void drawClock(Graphics graphics)
    {
        if (!hasSelectedPlayer || focusMode == 0)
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
        if (hasSelectedPlayer && focusMode != 0)
        {
            graphics.setClip(7, 3, 97, 15);
            graphics.setColor(14021116);
            graphics.fillRect(7, 3, 97, 15);
            setColorByIndex(graphics, playerInfoColor);
            drawCenteredText(graphics, playerInfo, playerInfoX, 10, false);
            setFullClip(graphics);
        }
    }

    private void drawTableNumber(Graphics graphics, int x, int y, int number)
    {
        graphics.drawImage(tableNumberImage, x, y, 0);

        if (number >= 10)
        {
            drawImageClamped(graphics, tableDigitImage, x + 11, y, 5, 7, number / 10);
            drawImageClamped(graphics, tableDigitImage, x + 11 + 5, y, 5, 7, number % 10);
        }
        else
        {
            drawImageClamped(graphics, tableDigitImage, x + 11, y, 5, 7, number);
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
        int rowStart = (tableTop + tableRow) * seatsPerTable;
        int rowEnd = rowStart + seatsPerTable;

        if (mySeat >= rowStart && mySeat < rowEnd)
        {
            seatCol = mySeat - rowStart;
        }
        else
        {
            int column = 0;

            for (int slot = rowStart; slot < rowEnd; slot++)
            {
                if (seatCells[slot].equals("0"))
                {
                    seatCol = column;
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
                            GameFlow.showScreen((byte)1, "", null);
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
                            seatMenuIndex = 0;
                            mySeat = requestedSeat;
                            awaitingSeatReply = false;

                            if (teamCount == 0)
                            {
                                ownSeatMenuId = 2;
                                firstTabMenuId = 4;
                            }
                            else
                            {
                                ownSeatMenuId = 1;
                                firstTabMenuId = 4;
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
                            seatMenuIndex = 0;
                            mySeat = -1;
                            awaitingSeatReply = false;
                            firstTabMenuId = 3;
                        }

                        break;

                    case 3:
                        if (mySeat == seat)
                        {
                            seatMenuIndex = 0;
                            GameFlow.showAlert(String.valueOf('\u0001') + '\u0000' + "\u7cfb\u7edf\u63d0\u793a\uff1a\u7531\u4e8e\u60a8\u5750\u4e0b\u540e\u957f\u65f6\u95f4\u6ca1\u6709\u5f00\u59cb\u6e38\u620f\uff0c\u81ea\u52a8\u79bb\u5f00\u5ea7\u4f4d\uff01");
                            mySeat = -1;
                            awaitingSeatReply = false;

                            if (focusMode == 1)
                            {
                                firstTabMenuId = 3;
                            }
                        }

                        break;

                    case 4:
                        if (mySeat == seat)
                        {
                            seatMenuIndex = 0;
                            ownSeatMenuId = 6;
                            firstTabMenuId = 5;
                            awaitingSeatReply = false;
                        }

                        break;

                    case 5:
                        if (mySeat == seat)
                        {
                            seatMenuIndex = 0;

                            if (teamCount == 0)
                            {
                                ownSeatMenuId = 2;
                                firstTabMenuId = 4;
                            }
                            else
                            {
                                ownSeatMenuId = 1;
                                firstTabMenuId = 4;
                            }

                            awaitingSeatReply = false;
                        }
                }

                updateRowFlags();
                updateMenus();
                updatePlayerInfo();
                roomDirty = true;
            }
        }
    }

    public final void resetSeat()
    {
        tableHoldCount = 0;
        focusMode = 0;
        previousFocus = -1;
        tabMenuIndex = 0;
        awaitingSeatReply = false;
        playerInfoX = 7;
        playerInfoDelay = 0;
        playerInfo = null;
        hasSelectedPlayer = false;
    }

    public final void resetOffsets()
    {
        tableTop = 0;
        tableRow = 0;
    }

    public final void resetSelection()
    {
        seatCol = 0;
        seatMenuIndex = 0;
        mySeat = -1;
        requestedSeat = -1;
        tabIndex = 0;
        firstTabMenuId = 0;
        updateMenus();
    }

    private void enterSeatSelection()
    {
        playerInfoX = 7;
        playerInfoDelay = 0;
        focusMode = 1;
        firstTabMenuId = 3;

        if (seatMenuId < 1 || seatMenuId > 5)
        {
            if (seatMenuId == 6)
            {
                firstTabMenuId = 5;
            }
        }
        else
        {
            firstTabMenuId = 4;
        }

        updateSeatIndex();
        updateMenus();
        updatePlayerInfo();
    }

    private void leaveSeatSelection()
    {
        focusMode = 0;
        firstTabMenuId = 0;
        updateMenus();
        hasSelectedPlayer = false;
    }

    private void requestSeat()
    {
        if (seatingOpen)
        {
            if (tableStates[tableTop + tableRow] % 2 != 0)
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
        ownSeatMenuId = (byte)(2 + teamCount - 1);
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

    private void openFromRoom(byte menuType)
    {
        pendingScreen = menuType;

        if (mySeat != -1)
        {
            GameFlow.showAlert(String.valueOf('\u0001') + 'h' + "\u5982\u8981\u8fdb\u5165\u2018\u6211\u7684\u5730\u76d8\u2019\u5fc5\u987b\u5148\u79bb\u5f00\u5ea7\u4f4d\uff0c\u662f\u5426\u786e\u5b9a\u8fdb\u5165\uff1f");
        }
        else
        {
            GameFlow.showScreen(pendingScreen, null, null);
        }
    }

    private void buildRankList()
    {
        rankHoldCount = 0;
        rankSlideDelay = 0;
        rankTextX = 1;
        rankTop = 0;
        rankRow = 0;
        rankDirty = true;
        rankLines.removeAllElements();

        if (rankListMode == 0)
        {
            rankLines.addElement("---" + gameName + "---");
            rankLines.addElement("\u6e38\u620f\u79ef\u5206\u6392\u884c\u699c");
            rankLines.addElement("\u6e38\u620f\u5c40\u6570\u6392\u884c\u699c");
            rankLines.addElement("\u603b\u5728\u7ebf\u65f6\u957f\u6392\u884c\u699c");
        }
        else if (rankListMode == 1)
        {
            char rankType = rankListData.charAt(0);
            String unitSuffix = null;

            switch (rankType)
            {
                case 0:
                    rankLines.addElement("[ " + gameName + "");
                    unitSuffix = "";
                    break;

                case 1:
                    rankLines.addElement("[ " + gameName + " ]\u6e38\u620f\u5c40\u6570\u6392\u884c");
                    unitSuffix = "";
                    break;

                case 2:
                    rankLines.addElement("[\u79fb\u52a8\u73a9\u5bb6II]\u603b\u5728\u7ebf\u65f6\u957f\u6392\u884c");
                    unitSuffix = "";
            }

            String body = rankListData.substring(1);
            int start = 0;
            int end = 0;
            int count = 0;

            while ((end = body.indexOf(65534, start)) != -1)
            {
                String entry = body.substring(start, end);

                // The first entry is the player's own position.
                if (count == 0)
                {
                    rankLines.addElement(entry.substring(3) + ",\u60a8\u5f53\u524d\u5904\u4e8e\u6392\u884c\u699c:");
                    rankLines.addElement("" + (int)entry.charAt(2) + "" + GameFlow.charsToInt(entry.charAt(0), entry.charAt(1)) + unitSuffix);
                }
                else
                {
                    rankLines.addElement("" + (int)entry.charAt(2) + "." + entry.substring(3) + "     " + GameFlow.charsToInt(entry.charAt(0), entry.charAt(1)) + unitSuffix);
                }

                start = end + 1;
                count++;
            }
        }
        else if (rankListMode == 2)
        {
            rankRow = 2;

            if (rankListData != null)
            {
                onlinePlayers.removeAllElements();

                listHeaderValue = rankListData.charAt(0);
                onlinePlayers.addElement(currentRoomName + "(" + listHeaderValue + "");

                onlinePlayers.addElement("---\u5237\u65b0\u5728\u7ebf\u73a9\u5bb6\u5217\u8868---");

                String names = rankListData.substring(1);
                int start = 0;
                int end = 0;

                while ((end = names.indexOf(65534, start)) != -1)
                {
                    onlinePlayers.addElement(names.substring(start, end));
                    start = end + 1;
                }
            }

            int size = onlinePlayers.size();

            for (int i = 0; i < size; i++)
            {
                rankLines.addElement((String)onlinePlayers.elementAt(i));
            }
        }
    }

    private void clearList()
    {
        rankLines.removeAllElements();
        rankListData = null;
    }


	  /**
	   * Handles one frame of list input; any key or direction sets rankDirty so the static part is
	   * redrawn.
	   */
	  private void updateRankings()
	  {
	    if ((lastKeyPressed != 99999) || (lastKeyReleased != 100000) || (upPressed) || (downPressed)) {
	      rankDirty = true;
	    }

	    if ((firePressed) || (softLeftPressed)) { rankTextX = 1;
	      if (rankListMode == 0) { // 排行榜
	        // Uses the cursor position inside the window, not the absolute row: position 0 sends
	        // nothing and position k appends char k-1, so position 1 asks for ranking 0.
	        if (rankRow > 0) {
	          GameFlow.sendCommand(new StringBuffer().append("20800").append((char)(rankRow - 1)).toString());
	          GameFlow.showScreen((byte)1, "...正在接收排行榜信息...", null);
	        }

	      } else if (rankListMode == 2) { // 玩家列表
		          // Absolute row = rankTop + rankRow; row 1 refreshes, row 0 does nothing, and
		          // higher rows whisper to that name unless it is the player's own.
		          if (rankTop + rankRow == 1)
		          {
		            GameFlow.sendCommand("20900");//刷新在线玩家
		            GameFlow.showScreen((byte)1, "...正在刷新在线玩家列表...", null);
		          }
		          else if (rankTop + rankRow != 0)
		          {
		            String str = (String)onlinePlayers.elementAt(rankTop + rankRow);

		            if (!str.equals(GameFlow.userNickname)) {
		              // Moving the name to index 2 puts it first after the two fixed entries.
		              if (onlinePlayers.size() > 2)
		              {
		                onlinePlayers.removeElement(str);
		                onlinePlayers.insertElementAt(str, 2);
		              }

		              // Same request 24 that sendChannelCommand sends for tab 2, with the chosen
		              // name as the third argument.
		              GameFlow.showScreen((byte)24, String.valueOf('\026').concat(String.valueOf('\002')), str);
		            }
		            else {
		            	GameFlow.showAlert(new StringBuffer().append(String.valueOf('\001')).append('\000').append("不能给您自己发送私聊信息！").toString());
		            }

		          }

		        }
	    } else if (softRightPressed) {
	      if (rankListMode == 0) {//排行榜
	        GameFlow.showScreen((byte)19, null, null);
	      }
	      else if (rankListMode == 1){
		        GameFlow.showScreen((byte)21, String.valueOf(0), null);
		      } else if (rankListMode == 2) // 玩家列表
		      {
		        GameFlow.showScreen((byte)22, null, null);
		      }

	    }
	    else if (upPressed) {
	      // The cursor moves within the window first; only at its top does rankTop scroll, and
	      // both stop at 0.
	      if ((rankHoldCount == 0) || (rankHoldCount == 4))
	      {
	        rankRow -= 1;

	        if (rankRow < 0) {
	          rankRow = 0;
	          rankTop -= 1;

	          if (rankTop < 0)
	            rankTop = 0;
	        }
	      }
	    }
	    else if ((downPressed) && ((rankHoldCount == 0) || (rankHoldCount == 4))) {
	      rankRow += 1;

	      // The window holds five rows, or fewer for a short list; with 8 items, down at cursor 4
	      // keeps the cursor at 4 and raises rankTop until it reaches 3 = 8 - 5.
	      int visible = 5;

	      int size = rankLines.size();
	      if (size < 5) {
	        visible = size;
	      }
	      if (rankRow >= visible) {
	        rankRow = (visible - 1);

	        if (size > 5) {
	          if (rankTop < size - 5) {
	            rankTop += 1;
	          }
	        }
	      }
	    }

	    if ((upPressed) || (downPressed)) {
	      rankTextX = 1;
	      rankSlideDelay = 0;
	      rankHoldCount = (byte)(rankHoldCount + 1);

	      if (rankHoldCount > 4) {
	        rankHoldCount = 4;
	      }
	    }

	    // Releasing a key resets the counter so the next press moves at once.
	    if ((upReleased) || (downReleased)) {
	      rankHoldCount = 0;
	    }

	    if ((upPressed) || (downPressed)) {
	      resetKeys(true);
	      return;
	    }

	    resetKeys(false);
	  }

	  /**
	   * Draws the title, buttons, rows and arrows only when rankDirty, and every frame draws the
	   * highlighted row so its long text can scroll.
	   */
	  private void paintRankings(Graphics g)
	  {
	    if (rankDirty) {
	      rankDirty = false;
	      drawDialogSmall(g);

	      if(rankListMode == 2)
	    	  drawTitle(g, "在线列表");
	      else
	    	  drawTitle(g, "排行榜");

	      // The confirm button appears only in modes 0 and 2, the only modes where fire does
	      // something.
	      if((rankListMode == 0)|| (rankListMode == 2))
	      drawButton(g, 1, 0);
	      drawButton(g, 2, 1);

	      if (rankLines.size() > 0) {

	        int size = rankLines.size();
	        int end = size;
	        int hasMore = 0;

	        // If more than five rows remain from rankTop, only five are drawn and the down arrow
	        // is flagged.
	        if (size - rankTop > 5) {
	          end = rankTop + 5;
	          hasMore = 1;
	        }

	        int row = 0;

	        for (int index = rankTop; index < end; ++index) {

	          String line = (String)rankLines.elementAt(index);
	          // The highlighted row is skipped here; it is drawn below over listSelectedImage on every
	          // call.
	          if (row != rankRow) {
	            // Rows are 18 pixels apart from y 19 and clipped to 110 by 17 so long text cannot
	            // spill into the next row.
	            g.setClip(9, 19 + row * 18, 110, 17);
	            g.setColor(0);
	            drawCenteredText(g, line, 9, 27 + row * 18, false);
	            setFullClip(g);
	          }

	          ++row;
	        }

	        if (rankTop > 0) {
	          drawArrow(g, 60, 12, 0, true);
	        }

	        if (hasMore != 0)
	        {
	          drawArrow(g, 60, 110, 1, true);
	        }
	      }

	    }

	    if (rankLines.size() > 0) {
	      String line = (String)rankLines.elementAt(rankTop + rankRow);

	      ++rankSlideDelay;

	      // 选中行过长时横向滚动
	      if (rankSlideDelay > 5) {
	        --rankSlideDelay;
	        int width = font.stringWidth(line);

	        if (width > 110) {
	          rankTextX -= 4;

	          if (-rankTextX > width - 110 + 4)
	            rankTextX += 4;
	        }
	      }

	      g.drawImage(listSelectedImage, 6, 19 + rankRow * 18, 0);
	      g.setClip(9, 19 + rankRow * 18, 110, 17);
	      g.setColor(0);
	      drawCenteredText(g, line, 9 + rankTextX, 27 + rankRow * 18, false);
	      setFullClip(g);
	    }
	  }

	  private void loadEmotionImages()
	  {
	    emotionImage = loadImage("emotion");
	    emotionSelectImage = loadImage("emotion_select");
	    emotionDirty = true;
	  }

	  /**
	   * emotionImage is static and also set by loadChatRoom, so this clears it for the chat view
	   * too.
	   */
	  private void releaseEmotionImages() {
	    emotionImage = null;
	    emotionSelectImage = null;
	  }

	  /**
	   * Index runs over a 5-by-4 grid of 20 cells. Left and right wrap across all 20; up and down
	   * move a row of 5 and wrap within the same column, so 2 up gives 2 - 5 + 20 = 17.
	   */
	  private void updateEmotionSelection()
	  {
	    if (leftPressed) {
	      emotionCell -= 1;

	      if (emotionCell < 0) {
	        emotionCell = 19;
	      }

	      emotionDirty = true;
	    }
	    else if (rightPressed) {
	      emotionCell += 1;

	      if (emotionCell > 19) {
	        emotionCell = 0;
	      }

	      emotionDirty = true;
	    }
	    else if (upPressed) {
	      emotionCell -= 5;

	      if (emotionCell < 0) {
	        emotionCell += 20;
	      }

	      emotionDirty = true;
	    }
	    else if (downPressed) {
	      emotionCell += 5;

	      if (emotionCell >= 20) {
	        emotionCell -= 20;
	      }

	      emotionDirty = true;
	    }
	    else if (softRightPressed) {
	      // Back sends emotionTarget as the request without touching the text; a successful insert
	      // sends the same request.
	      GameFlow.showScreen(emotionTarget, null, null);
	    }
	    else if ((firePressed) || (softLeftPressed)) {
	      insertEmotionTag(emotionCell, emotionTarget);
	    }

	    resetKeys(false);
	  }

	  /**
	   * Redraws only when emotionDirty. Cells start at (6, 20) and are 23 pixels apart across and
	   * 22 down. The chosen cell uses emotionSelectImage with last argument 0, the others with 1, and
	   * icon cell is drawn inset by 5.
	   */
	  private void paintEmotionPicker(Graphics g)
	  {
	    if (emotionDirty) {
	      emotionDirty = false;

	      drawDialogSmall(g);
	      drawTitle(g, "插入表情图标");
	      drawPicButton(g, 2, 0);
	      drawPicButton(g, 1, 1);

	      int x = 6;
	      int y = 20;

	      // 5 x 4 的表情网格
	      for (int cell = 0; cell < 20; ++cell)
	      {
	        if ((cell % 5 == 0) && (cell != 0)) {
	          x = 6;
	          y += 22;
	        }

	        if (emotionCell == cell)
	          drawImageClamped(g, emotionSelectImage, x, y, 23, 23, 0);
	        else {
	          drawImageClamped(g, emotionSelectImage, x, y, 23, 23, 1);
	        }
	        drawImageClamped(g, emotionImage, x + 5, y + 5, 13, 13, cell);

	        x += 23;
	      }
	    }
	  }

	  /**
	   * Inserts "<index>" at the caret of the chat field when target is 14, otherwise of the
	   * message field. For example, "hi" with caret 2 and index 7 becomes "hi<7>".
	   */
	  private static void insertEmotionTag(int index, byte target)
	  {
	    String text = null;
	    TextField textField = null;

	    if (target == 14) {
	      textField = ChatInputForm.inputField;
	    } else {
	      textField = MessageInputForm.inputField;
	    }

	    text = textField.getString();

	    int caret = textField.getCaretPosition();
	    String newText = new StringBuffer().append(text.substring(0, caret)).append("<").append(index).append(">").append(text.substring(caret)).toString();
	    // MIDP's setString throws when the text exceeds the field's maximum size; in that case no
	    // request is sent and a notice is shown instead.
	    try {
	      textField.setString(newText);
	      GameFlow.showScreen(target, null, null);
	    } catch (Exception localException) {
	      GameFlow.showNotice(target, "已经达到信息长度的上限，不能添加表情图标！");
	    }
	  }

	  /**
	   * Opens the chat view with the menu closed (optionMenuState 1), the cursor on the first option and
	   * the full option list; a nested screen forces the hall tab and the two-option list.
	   */
	  private void loadChatRoom()
	  {
	    // Loaded once and kept, since releaseChatRoom does not clear it.
	    if (glyphImage == null) {
	      glyphImage = GameFlow.loadGlyphSheet();
	    }

	    emotionImage = loadImage("emotion");
	    chatRoomArrowImage = loadImage("arrow_3");
	    chatWordImage = loadImage("chat_word");
	    chatButtonImage = loadImage("chat_button_word");
	    menuPadImage = loadImage("room_menu_pad");
	    optionCursor = 0;
	    optionMenuState = 1;
	    chatRoomHoldCount = 0;
	    menuOptions = menuOptionsFull;

	    backToChat = true;
	    if (baseScreen != null) {
	      chatTab= 0;
	      menuOptions = menuOptionsShort;
	    }

	    chatRoomDirty = true;
	  }

	  private void releaseChatRoom() {
	    emotionImage = null;
	    chatRoomArrowImage = null;
	    chatWordImage = null;
	    chatButtonImage = null;
	    menuPadImage = null;
	  }

	  private void updateChatRoom()
	  {
	    ++tabBlinkTick;

	    if (tabBlinkTick > 6) {
	      tabBlinkTick = 0;
	    }

	    // Checked before the menu state. While seated the player must confirm leaving first and
	    // pendingScreen records 8; otherwise request 8 is sent directly.
	    if (lastKeyPressed == KEY_STAR) { // '*' 键
	      backToRoom = false;

	      if (mySeat != -1)
	      {
	        pendingScreen = 8;
	        GameFlow.showAlert(new StringBuffer().append(String.valueOf('\001')).append('h').append("如要进入‘我的地盘’必须先离开座位，是否确定进入？").toString());
	      } else {
	        GameFlow.showScreen((byte)8, null, null);
	      }
	    }

	    // With the menu open: up and down wrap over menuOptions, back closes it and forces a chat
	    // redraw, and fire or select runs the highlighted value.
	    if (optionMenuState == 0) {
	      if (upPressed) {
	        optionCursor = (byte)(optionCursor - 1);

	        if (optionCursor < 0)
	          optionCursor = (byte)(menuOptions.length - 1);
	      }
	      else
	      {
	        if (downPressed) {
	          optionCursor = (byte)(optionCursor + 1);

	          if (optionCursor > menuOptions.length - 1)
	            optionCursor = 0;
	        } else if (softRightPressed) {
	          optionMenuState = 1;
	          chatRoomDirty = true;
	        } else if ((softLeftPressed) || (firePressed)) {
	          if (menuOptions[optionCursor] == 0) {
	            sendChannelCommand(chatTab);
	          } else if (menuOptions[optionCursor] == 1) {
	            confirmReturnToHall(false);
	          } else if (menuOptions[optionCursor] == 2) {
	            backToRoom = false;
	            GameFlow.showScreen((byte)8, null, null);
	          }
	        }

	      }

	      resetKeys(false);
	      return;
	    }

	    if ((upPressed) || (downPressed))
	    {
	      if (upPressed) {
	        if ((chatRoomHoldCount == 0) || (chatRoomHoldCount == 2)) {
	          scrollUp();
	        }
	      }
	      else if ((downPressed) && ((chatRoomHoldCount == 0) || (chatRoomHoldCount == 2))) {
	        scrollDown();
	      }

	      chatRoomHoldCount = (byte)(chatRoomHoldCount + 1);

	      if (chatRoomHoldCount > 2) {
	        chatRoomHoldCount = 2;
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
	        chatRoomDirty = true;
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
	        chatRoomDirty = true;
	    } else if (softLeftPressed) {
	      optionMenuState = 0;
	    } else if (softRightPressed) {
	      confirmReturnToHall(true);
	    } else if (firePressed) {
	      sendChannelCommand(chatTab);
	    }

	    // Releasing a key restarts the hold count so the next press scrolls at once.
	    if ((upReleased) || (downReleased)) {
	      chatRoomHoldCount = 0;
	      resetKeys(false);
	    }

	    if ((upPressed) || (downPressed)) {
	      resetKeys(true);
	      return;
	    }

	    resetKeys(false);
	  }

	  /**
	   * Background, buttons and chat lines are drawn only when chatRoomDirty; the option menu and tab
	   * bar are drawn every frame so the cursor and blinking stay current.
	   */
	  private void paintChatRoom(Graphics g)
	  {
	    if (chatRoomDirty) {
	      chatRoomDirty = false;
	      g.setColor(15005951);
	      g.fillRect(0, 0, 128, 128);
	      g.setColor(8433872);
	      g.fillRect(0, 110, 128, 18);

	      drawPicButton(g, 0, 0);
	      drawPicButton(g, 1, 1);
	      paintChatLines(g);
	    }

	    if (optionMenuState == 0) {
	      int optionCount = menuOptions.length;
	      // The menu's vertical position depends on the option count: 59 for three options, 76 for
	      // two.
	      drawOptionMenu(g, 0, optionCount == 3 ? 59 : 76, menuOptions, optionCursor, true, false);
	    }

	    for (int i = 0; i < 3; ++i) {
	      g.setColor(8433872);
	      g.fillRect(tabX[i], 111, tabWidth[i], 16);

	      boolean unread = false;
	      byte blinkFrame = 1;

	      if (i == 0) {
	        if (hallUnread) {
	          unread = true;
	        }
	      }
	      else if (i == 1) {
	        if (guildUnread) {
	          unread = true;
	        }
	      }
	      else if ((i == 2) && (whisperUnread)) {
	        unread = true;
	      }

	      // 有未读消息的频道标签闪烁
	      if (unread) {
	        blinkFrame = 1;

	        if (tabBlinkTick < 3) {
	          blinkFrame = 2;
	        }
	      }

	      // With no guild, the guild tab's box and label are both skipped.
	      if ((i == 1) && (GameFlow.guildName.equals("无")))
	        continue;
	      // The current tab gets a framed solid fill; an unread tab gets a framed fill that
	      // alternates with tabBlinkTick.
	      if (chatTab==i) {
	        g.setColor(0);
	        g.drawRect(tabX[i], 111, tabWidth[i] - 1, 15);//画矩形边框
	        g.setColor(6736896);
	        g.fillRect(tabX[i] + 1, 112, tabWidth[i] - 2, 14);
	      } else if (unread) {
	        g.setColor(0);
	        g.drawRect(tabX[i], 111, tabWidth[i] - 1, 15);

	        if (blinkFrame == 1)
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
	    Vector lines = null;
	    int top = 0;

	    int end;
	    switch (chatTab)
	    {
	    case 0:
	      lines = hallChat;
	      top = hallScroll;
	      break;
	    case 1:
	      lines = guildChat;
	      top = guildScroll;
	      break;
	    case 2:
	      lines = whisperChat;
	      top = whisperScroll;
	    }

	    int size = lines.size();

	    if (size > 0) {
	      end = top + 6;

	      if (end > size) {
	        end = size - top;
	      }

	      int x = 0;
	      int y = 1;
	      for (int index = top; index < end; ++index) {
	    	  String line = (String)lines.elementAt(index);
	        // '\uffff' 之前为发送者标记，之后为消息正文
	        int separator = line.indexOf('\uffff');
	        if (!(separator == -1 )) {
	          g.setColor(0);
	          g.drawRect(0, y, 17, 17);
	          g.setColor(16777215);
	          g.fillRect(1, y + 1, 16, 16);
	          drawGlyphText(g, 0, y, line.substring(0, separator));
	          x += 18;
	        }

	        drawDecoratedText(g, line.substring(separator + 1), x, y);

	        x = 0;
	        y += 18;
	      }

	      // The up and down arrows appear when lines are hidden above or below the window.
	      if (top > 0) {
	        drawDirectionImage(g, chatRoomArrowImage, 116, 92, 0, false);
	      }

	      if (end < size)
	        drawDirectionImage(g, chatRoomArrowImage, 116, 101, 1, false);
	    }
	  }

	  public final void appendChatMessage(String message)
	  {
	    Calendar calendar = Calendar.getInstance();
	    // Hour of day and minute from Calendar, not zero-padded: 9:05 becomes "-9:5- ".
	    int hour = calendar.get(11);
	    int minute = calendar.get(12);

	    String avatarPrefix = "";
	    Vector lines = null;

	    char channel = message.charAt(0);
	    char colorChar = message.charAt(1);

	    int separator = message.indexOf('\uffff');

	    avatarPrefix = message.substring(2, separator + 1);

	    message = new StringBuffer().append("-").append(hour).append(":").append(minute).append("- ").append(message.substring(separator + 1)).toString();

	    switch (channel) {
	    case '\003':
	    case '\000':
	      lines = hallChat;

	      // A channel is marked unread only when its tab is not the one shown.
	      if (chatTab != 0) {
	        hallUnread = true;
	      }

	      break;
	    case '\001':
	      lines = guildChat;

	      if (chatTab != 1) {
	        guildUnread = true;
	      }

	      break;
	    case '\002':
	      lines = whisperChat;

	      if (chatTab != 2) {
	        whisperUnread = true;
	      }
	    }

	    wrapLines(message, lines, 128, true, colorChar, true, true);//换行
	    message = (String)lines.firstElement();
	    lines.removeElementAt(0);
	    lines.insertElementAt(new StringBuffer().append(avatarPrefix).append(message).toString(), 0);

	    int size = lines.size();

	    // 每个频道最多保留 50 行
	    if (size > 50) {
	      for (int i = 0; i < size - 50; ++i)
	        lines.removeElementAt(lines.size() - 1);
	    }

	    chatRoomDirty = true;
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
	    chatRoomDirty = true;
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
	    chatRoomDirty = true;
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
	   * A nested screen sends request 18 and roomMaxLevel 0 sends 19. At roomMaxLevel 10 the back key
	   * (askFirst true) asks for confirmation, while the menu option sends the return command at once.
	   * Other levels do nothing.
	   */
	  private static void confirmReturnToHall(boolean askFirst) {
	    if (baseScreen != null) {
	      GameFlow.showScreen((byte)18, null, null);
	      return;
	    }

	    if (roomMaxLevel == 0) {
	      GameFlow.showScreen((byte)19, null, null);
	      return;
	    }

	    if (roomMaxLevel == 10)
	    {
	      if (askFirst) {
	    	  GameFlow.showAlert(new StringBuffer().append(String.valueOf('\001')).append('f').append("您是否要返回游戏大厅？").toString());
	      }
	      else {

	        GameFlow.sendCommand("20060");
	        GameFlow.showScreen((byte)1, "...正在返回游戏大厅...", null);
	      }
	    }
	  }

	  /**
	   * Hall and guild open input through request 24 with the tab as the second char. The whisper
	   * tab first fetches the player list if it is empty, otherwise it sends request 21 with "2".
	   */
	  private static void sendChannelCommand(int tab) {
	    if ((tab == 0) || (tab == 1)) {
	      GameFlow.showScreen((byte)24, String.valueOf('\026').concat(String.valueOf((char)tab)), null);
	    }
	    else if (tab == 2) {
	      if (onlinePlayers.size() == 0) {
	        GameFlow.sendCommand("20900");
	        GameFlow.showScreen((byte)1, "...正在刷新在线玩家列表...", null);
	      } else {
	        GameFlow.showScreen((byte)21, String.valueOf(2), null);
	      }

	    }

	  }

	  /**
	   * baseScreen must be set; unlike update and paint, this method does not check for null.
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
