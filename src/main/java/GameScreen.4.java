/*
 * Runs several menu screens on one canvas: a scrollable help topic list, a six-entry hub menu with
 * rotating icons, a profile viewer, and image loading for a message screen. Key state arrives
 * through static flags such as leftPressed, downPressed, upPressed, downPressed2, fireHeld,
 * selectHeld and backHeld. The handle and update methods read these flags, move cursors or call
 * GameContext.changeScreen, then clear them with resetKeys. Each screen has a load step that
 * fetches images and builds text, a paint step and a release step that drops the images. The paint
 * step redraws the static layout only when firstPaint or a repaint flag is set, but redraws the
 * highlighted row on every call, sliding long text sideways inside a clipped box.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
    public static Vector entries = new Vector(3,1);
    public static int idleLimit;
    public static GameScreen instance;
    public static Image menuImage;
    public static Image frameImage;
    public static Image goldImage;
    public static Image speakerImage;
    public static Image cursorImage;
    public static Image bannerImage;
    public static Image iconImage;
    public static Image logoImage;
    public static Font font;
    public static int lineHeight;
    public static boolean leftPressed;
    public static boolean downPressed;
    public static boolean upPressed;
    public static boolean downPressed2;
    public static boolean fireHeld;
    public static boolean selectHeld;
    public static boolean backHeld;
    public static int lastKeyCode;
    public static boolean backHeld2;
    public static boolean anyKeyReleased;
    public static int frameCount2;
    private Image panelImage;
    private int cursorX;
    private int cursorY;
    private int cursorWidth;
    private int cursorHeight;
    private Image buttonImage;
    /**
     * Indexes GameContext.helpTopics and is also passed to drawImageClamped for the icon beside
     * every help row.
     */
    public int helpCategory = 0;
    /**
     * Row of the highlighted topic inside the visible window of five; the topic's absolute index
     * is helpScroll + helpItem.
     */
    public int helpItem;
    private int helpPanelState = 0;
    private int helpSelect;
    public int helpScroll;
    /**
     * Horizontal offset added to the highlighted topic's x, lowered in steps of 4 so long text
     * slides left.
     */
    private int helpCursor;
    /**
     * Delay counter for the sideways slide; once past 5 it stays at 5 or 6, so the slide then
     * advances on every paint.
     */
    private int bufferTicks;
    private int colorCode = 0;
    /**
     * When set, paintHelpList redraws the whole list once and clears it; later calls redraw only
     * the highlighted row.
     */
    private boolean firstPaint;
    private boolean hasFriendRequest;
    private boolean hasMessage;
    private boolean exitPending;
    private Image hallBgImage;
    private Image bigIcon;
    private Image smallIcon;
    private Image titleWord;
    private Image hallWord;
    private Image padImage;
    private Image arrowImage;
    /**
     * Selected hub entry, always kept within 0..5 by wrap-around in handleHallKeys.
     */
    public byte menuCursor2;
    /**
     * One array per hub entry holding its description, split by addWrappedLines with a limit of
     * 106.
     */
    private String[][] menuItems2;
    private boolean hallNeedsRepaint;
    /**
     * 0 shows the local player from GameContext, 1 a friend from friendData, any other value the
     * record from currentSlotData.
     */
    public static byte infoMode;
    private Image avatarImage;
    private Image infoBanner;
    private Vector infoLines;
    /**
     * Highlighted row inside the visible window of up to four info lines; scrollTop + bufferSize
     * is the absolute line index.
     */
    private int bufferSize;
    private int scrollTop;
    /**
     * Counts consecutive vertical presses, capped at 4; the info cursor moves only at 0 and 4. A
     * held key therefore moves once, pauses three updates, then repeats on every update.
     */
    private byte holdCount;
    /**
     * Horizontal offset of the highlighted info line; reset to 1 whenever the cursor moves
     * vertically.
     */
    private int cursorStep = 1;
    private int infoScrollDelay;
    /**
     * Passed to setColorByIndex to pick the colour of the info text.
     */
    private int rankValue;
    private boolean infoNeedsRepaint;
    private Image footerImage;
    private Image markerImage;
    /**
     * Ordered keys into friendData; the selected friend is at friendIndex + friendOffset.
     */
    public static Vector friendKeys = new Vector();
    /**
     * Maps each friend key to a record string whose fields are read with getField.
     */
    public static Hashtable friendData = new Hashtable();
    public int friendOffset;
    public int friendIndex;
    /**
     * In mode 0, a non-null value adds a game statistics section to the info lines.
     */
    public static String roomName;
    private boolean equipPending;

    /**
     * Draws the topics of helpCategory in rows 18 pixels apart starting at y 19, with text clipped
     * to a 95-pixel box.
     */
    private void paintHelpList(Graphics g){
        String[] topics = GameContext.helpTopics[helpCategory];
        int count = topics.length;
        if (firstPaint){
            firstPaint = false;
            drawDialogSmall(g);
            drawTitle(g, "游戏帮助");
            drawButton(g, 3, 0);
            drawButton(g, 2, 1);
            if (count > 0){
                g.setColor(colorCode);
                int end = count;
                boolean hasMore = false;
                // Worked example with 8 topics: at helpScroll 2, six remain, so end is 7 and the
                // down arrow shows; at helpScroll 3, five remain, so end is 8 and no arrow shows.
                if (count - helpScroll > 5){
                    end = helpScroll + 5;
                    hasMore = true;
                }
                int row = 0;
                for (int index = helpScroll; index < end; index++){
                    String topic = topics[index];
                    // The highlighted row is skipped here because it is drawn separately below on
                    // every call.
                    if (row != helpItem){
                        drawImageClamped(g, buttonImage, 8, 20+row*18, 15, 15, helpCategory);
                        g.setClip(25, 19+row*18, 95, 17);
                        drawCenteredText(g, topic, 25, 27+row*18, false);
                        setFullClip(g);
                    }
                    row++;
                }
                if (helpScroll > 0) drawArrow(g, 60, 12, 0, true);
                if (hasMore) drawArrow(g, 60, 110, 1, true);
            }
        }
        // The count check keeps an empty category from indexing topics.
        if (count > 0){
            String topic = topics[helpScroll+helpItem];
            bufferTicks++;
            // scroll the selected line sideways when it is wider than the list
            if (bufferTicks > 5){
                // Pulling the counter back keeps it just above the threshold, so each later paint
                // shifts the text again.
                bufferTicks--;
                int width = font.stringWidth(topic);
                if (width > 95){
                    helpCursor -= 4;
                    // The slide stops one step past the overflow. Example: a width of 120 gives a
                    // limit of 29, so helpCursor goes -4, -8 … -28; -32 exceeds the limit and is
                    // undone, leaving it at -28.
                    if (-helpCursor > width - 95 + 4) helpCursor += 4;
                }
            }
            // The frame is drawn before the icon and clipped text so the highlighted row is
            // repainted on top of it on each call.
            g.drawImage(frameImage, 6, 19+helpItem*18, 0);
            drawImageClamped(g, buttonImage, 8, 20+helpItem*18, 15, 15, helpCategory);
            g.setClip(25, 19+helpItem*18, 95, 17);
            g.setColor(colorCode);
            drawCenteredText(g, topic, 25+helpCursor, 27+helpItem*18, false);
            setFullClip(g);
        }
        // A panel state of 1 overlays drawPanel for helpSelect on top of the list.
        if (helpPanelState == 1){
            drawPanel(g, helpSelect);
        }
    }
    /**
     * Loads the hub images, pre-wraps the six GameContext.helpTopicTitles entries, and requests a
     * full redraw.
     */
    private void loadHallImages(){
        hallBgImage = loadImage("mz_icon_bg");
        bigIcon = loadImage("mz_icon_big");
        smallIcon = loadImage("mz_icon_small");
        titleWord = loadImage("mz_word");
        hallWord = loadImage("my_zone_hall_word");
        padImage = loadImage("mz_pad");
        arrowImage = loadImage("arrow_5");
        menuItems2 = new String[6][];
        Vector lines = new Vector(5,1);
        for(int index = 0; index < 6; index++) {
            addWrappedLines(GameContext.helpTopicTitles[index], lines, 106);
            menuItems2[index] = new String[lines.size()];
            lines.copyInto(menuItems2[index]);
            // The Vector is reused for every entry, so it must be emptied or later entries would
            // include earlier lines.
            lines.removeAllElements();
        }
        hallNeedsRepaint = true;
    }
    /**
     * Only images are dropped; menuItems2 stays built.
     */
    private void releaseHallImages()
    {
        hallBgImage = null;
        bigIcon = null;
        smallIcon = null;
        titleWord = null;
        hallWord = null;
        padImage = null;
        arrowImage = null;
    }
    /**
     * Only one key action runs per call, because of the else-if chain, and resetKeys clears the
     * flags afterwards.
     */
    private void handleHallKeys(){
        if (leftPressed){
            menuCursor2--;
            // Wrap-around example: moving back from entry 0 selects entry 5.
            if(menuCursor2 < 0) menuCursor2 = 5;
            hallNeedsRepaint = true;
        } else if (downPressed){
            menuCursor2++;
            if(menuCursor2 > 5) menuCursor2 = 0;
            hallNeedsRepaint = true;
        } else if(backHeld){
            // Back consumes one pending flag per press, in the order exitPending,
            // hasFriendRequest, hasMessage. Only when none is set does it enter the game and open
            // screen 1.
            if(exitPending){
                exitPending = false;
                GameContext.changeScreen((byte)20,null,null);
            }else if(hasFriendRequest){
                hasFriendRequest = false;
                GameContext.changeScreen((byte)19,null,null);
            }else if(hasMessage){
                hasMessage = false;
                GameContext.changeScreen((byte)22,null,null);
            }else{
                GameContext.enterGame("20060");
                GameContext.changeScreen((byte)1,"...正在进入游戏大厅...",null);
            }
        }else if(fireHeld || selectHeld){
            if(menuCursor2 == 0){
                GameContext.changeScreen((byte)9,String.valueOf(0),null);
            }else if(menuCursor2 == 1){
                GameContext.changeScreen((byte)12,null,null);
            }else if(menuCursor2 == 2){
                NetClient.pendingServer = null;
                GameContext.changeScreen((byte)11,null,null);
            }else if(menuCursor2 == 3){
                GameContext.changeScreen((byte)10,null,null);
            }else if(menuCursor2 == 4){
                GameContext.changeScreen((byte)5,String.valueOf(1),GameContext.pendingData);
            }else if(menuCursor2 == 5){
                GameContext.changeScreen((byte)7,String.valueOf(1),null);
            }
        }
        resetKeys(false);
    }
    /**
     * Draws nothing unless hallNeedsRepaint is set, so the key handler must set it after any
     * change.
     */
    private void paintHall(Graphics g){
        if (hallNeedsRepaint){
            hallNeedsRepaint = false;
            drawBackground(g);
            g.drawImage(padImage, 7, 4, 0);
            g.drawImage(hallBgImage, 1, 65, 0);
            // The back button replaces the hall word image while any flag that the back key would
            // consume is still set.
            if(hasFriendRequest || hasMessage || exitPending){
                drawButton(g,2,1);
            }else{
                g.drawImage(hallWord, 79, 114, 0);
            }
            drawButton(g,1,0);

            // the three icons after the selected one, wrapping around
            int icon = menuCursor2 + 1;
            if (icon > 5) icon = 0;
            // Example: with menuCursor2 at 4 the three slots show icons 5, 0 and 1, each slot 25
            // pixels right of the previous one.
            for (int slot = 0; slot < 3; slot++){
                drawImageClamped(g, smallIcon, 47 + slot*25, 84, 19, 16, icon);
                icon++;
                if (icon > 5) icon = 0;
            }

            drawImageClamped(g, bigIcon, 12, 79, 29, 26, menuCursor2);
            drawImageClamped(g, arrowImage, 3, 87, 6, 10, 0);
            drawImageClamped(g, arrowImage, 118, 87, 6, 10, 1);
            drawImageClamped(g, titleWord, 10, 7, 45, 12, menuCursor2);
            g.setColor(0);
            // Description lines start at y 22 and are spaced by lineHeight.
            for (int line = 0; line < menuItems2[menuCursor2].length; line++){
                g.drawString(menuItems2[menuCursor2][line], 10, 22 + line*lineHeight, 0);
            }
        }
    }
    /**
     * The avatar is chosen by infoMode before infoLines is created. buildInfoLines must run last
     * because it fills that Vector.
     */
    private void initInfo(){
        infoBanner = loadImage("player_info_menu");
        if (infoMode == 0){
            avatarImage = createLabelImage(new StringBuffer().append(GameContext.avatarPrefix)
                    .append((char) GameContext.avatarCode).toString());
        }else if(infoMode == 1){
            // friendIndex + friendOffset must be a valid index into friendKeys, and its key must
            // be present in friendData.
            String key = (String)friendKeys.elementAt(friendIndex + friendOffset);
            avatarImage = createLabelImage(getField((String)friendData.get(key), (byte)8));
        }else{
            avatarImage = createLabelImage(extractField(currentSlotData(), 15));
        }
        // Scroll, hold and slide state are reset so a reopened profile starts at its first line.
        holdCount = 0;
        infoScrollDelay = 0;
        infoLines = new Vector(5,3);
        scrollTop = 0;
        cursorStep = 1;
        bufferSize = 0;
        buildInfoLines();
    }
    /**
     * infoLines is null after this call, so buildInfoLines and paintInfo must not run again until
     * initInfo has been called.
     */
    private void releaseInfo(){
        infoBanner = null;
        avatarImage = null;
        infoLines.removeAllElements();
        infoLines = null;
    }
    /**
     * Rebuilds every line for the current infoMode, sets rankValue, and requests a full repaint;
     * it can be called again to refresh an open profile.
     */
    public final void buildInfoLines(){
        infoLines.removeAllElements();
        if (infoMode == 0){
            rankValue = GameContext.levelIcon;
            infoLines.addElement("---基本信息---");
            infoLines.addElement("用户名：" + GameContext.userName);
            infoLines.addElement("昵称：" + GameContext.nickName);
            infoLines.addElement("身份：" + GameContext.idCard);
            infoLines.addElement("性别：" + GameContext.gender);
            infoLines.addElement("俱乐部：" + GameContext.clubName);
            infoLines.addElement("上次游戏所得水晶数：" + GameContext.lastCrystals);
            infoLines.addElement("总水晶：" + GameContext.totalCrystals);
            infoLines.addElement("总在线时长：" + GameContext.totalOnlineMinutes + "分钟");
            infoLines.addElement("签名：" + (GameContext.signature.equals("") ? "无" : GameContext.signature));
            if(roomName != null){
                infoLines.addElement("---" + roomName + "---");
                infoLines.addElement("游戏积分：" + GameContext.gamePoints + "分");
                infoLines.addElement("称号：" + GameContext.rankName(GameContext.gamePoints));
                infoLines.addElement("总局数：" + GameContext.totalRounds + "局");
                infoLines.addElement("胜利局数：" + GameContext.winRounds + "局");
                String winRate;
                String breakRate;
                // The zero check avoids dividing by zero. Otherwise rates are truncated integers:
                // 7 wins out of 9 rounds gives 700 / 9 = 77.
                if(GameContext.totalRounds == 0){
                    winRate = "0";
                    breakRate = "0";
                }else{
                    winRate = "" + (GameContext.winRounds * 100 / GameContext.totalRounds);
                    breakRate = "" + (GameContext.breakRounds * 100 / GameContext.totalRounds);
                }
                infoLines.addElement("胜率：" + winRate + "%");
                infoLines.addElement("断线率：" + breakRate + "%");
            }
            infoLines.addElement("---扩展信息---");
            infoLines.addElement("年龄：" + GameContext.age);
            infoLines.addElement("生肖：" + GameContext.zodiacName(GameContext.zodiac));
            infoLines.addElement("星座：" + GameContext.starSignName(GameContext.starSign));
            infoLines.addElement("血型：" + GameContext.bloodTypeName(GameContext.bloodType));
            infoLines.addElement("职业：" + GameContext.occupation);
            infoLines.addElement("手机号：" + GameContext.phoneNumber);
            infoLines.addElement("地区：" + GameContext.region);
            infoLines.addElement("爱好：" + GameContext.hobby);
        }else if(infoMode == 1){
            String key = (String)friendKeys.elementAt(friendIndex + friendOffset);
            String data = (String)friendData.get(key);
            // Integer.parseInt throws NumberFormatException if field 3 is not a number.
            rankValue = Integer.parseInt(getField(data, (byte)3));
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
            rankValue = Integer.parseInt(extractField(data, 16));
            infoLines.addElement("---基本信息---");
            infoLines.addElement("昵称：" + extractField(data, 11));
            infoLines.addElement("网络：" + extractField(data, 9));
            infoLines.addElement("身份：" + extractField(data, 13));
            infoLines.addElement("性别：" + extractField(data, 14));
            infoLines.addElement("俱乐部：" + (extractField(data, 12).equals("") ? "无" : extractField(data, 12)));
            infoLines.addElement("总在线时长：" + extractField(data, 8) + "分钟");
            infoLines.addElement("签名：" + (extractField(data, 17).equals("") ? "无" : extractField(data, 17)));
            infoLines.addElement("---" + roomName + "---");
            infoLines.addElement("游戏积分：" + extractField(data, 7) + "分");
            infoLines.addElement("称号：" + GameContext.rankName(Integer.parseInt(extractField(data, 7))));
            infoLines.addElement("总局数：" + extractField(data, 3) + "局");
            infoLines.addElement("胜利局数：" + extractField(data, 4) + "局");
            infoLines.addElement("胜率：" + extractField(data, 5) + "%");
            infoLines.addElement("断线率：" + extractField(data, 6) + "%");
        }
        infoNeedsRepaint = true;
    }
    private void updateInfo(){
        // A full repaint is requested when lastKeyCode or frameCount2 differ from the values
        // tested here, or when a vertical key is down.
        if(lastKeyCode != 99999 || frameCount2 != 100000 || upPressed || downPressed2){
            infoNeedsRepaint = true;
        }
        // Select or fire acts only in mode 0, where it opens screen 25; in other modes these keys
        // do nothing.
        if(!selectHeld && !fireHeld){
            if(backHeld){
                if(infoMode == 0){
                    // In mode 0, a set equipPending sends one back press to screen 19 and is
                    // cleared. A later press goes to screen 8.
                    if(equipPending){
                        equipPending = false;
                        GameContext.changeScreen((byte)19,null,null);
                    }else{
                        GameContext.changeScreen((byte)8,null,null);
                    }
                }else if(infoMode == 1){
                    GameContext.changeScreen((byte)12,null,null);
                }else{
                    GameContext.changeScreen((byte)19,null,null);
                }
            }else if(upPressed){
                if(holdCount == 0 || holdCount == 4){
                    bufferSize--;
                    // Moving up from the top row scrolls the window instead, stopping at scrollTop
                    // 0.
                    if(bufferSize < 0){
                        bufferSize = 0;
                        scrollTop--;
                        if(scrollTop < 0) scrollTop = 0;
                    }
                }
            }else if(downPressed2 && (holdCount == 0 || holdCount == 4)){
                bufferSize++;
                // At most four rows are visible. Example: with 10 lines, pressing down on row 3
                // keeps bufferSize at 3 and raises scrollTop, up to 6.
                int visible = 4;
                int size = infoLines.size();
                if(size < 4) visible = size;
                if(bufferSize >= visible){
                    bufferSize = visible - 1;
                    if(size > 4 && scrollTop < size - 4) scrollTop++;
                }
            }
        }else if(infoMode == 0){
            GameContext.changeScreen((byte)25,null,null);
        }
        // A vertical move restarts the sideways slide, so the newly highlighted line first appears
        // unshifted.
        if(upPressed || downPressed2){
            cursorStep = 1;
            infoScrollDelay = 0;
            holdCount++;
            if(holdCount > 4) holdCount = 4;
        }
        // Releasing the key resets holdCount, so the next press moves immediately.
        if(backHeld2 || anyKeyReleased) holdCount = 0;
        // The resetKeys argument depends on whether a vertical key is still down.
        if(!upPressed && !downPressed2){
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
        if (infoNeedsRepaint){
            infoNeedsRepaint = false;
            drawDialogSmall(g);
            if(infoMode == 0){
                drawTitle(g, "个人信息");
            }else{
                drawTitle(g, "玩家资料");
            }
            if(infoMode == 0){
                // The banner image is drawn only on the local player's own profile.
                g.drawImage(infoBanner, 5, 114, 0);
            }
            drawButton(g,2,1);
            g.drawImage(avatarImage, 10, 19, 0);
            setColorByIndex(g,rankValue);
            int size = infoLines.size();
            int end = size;
            boolean hasMore = false;
            if(size - scrollTop > 4){
                end = scrollTop + 4;
                hasMore = true;
            }
            int row = 0;
            for(int index = scrollTop; index < end; index++){
                String line = (String)infoLines.elementAt(index);
                if(row != bufferSize){
                    g.setClip(8, 39 + row * 18, 112, 17);
                    drawCenteredText(g, line, 8, 47 + row * 18, false);
                    setFullClip(g);
                }
                row++;
            }
            if(scrollTop > 0){
                drawArrow(g, 60, 32, 0, true);
            }
            if(hasMore){
                drawArrow(g, 60, 111, 1, true);
            }
        }
        // infoLines must not be empty, since scrollTop + bufferSize is read unguarded.
        String selected = (String)infoLines.elementAt(scrollTop + bufferSize);
        infoScrollDelay++;
        // scroll the selected line sideways when it is wider than the list
        if(infoScrollDelay > 5){
            infoScrollDelay--;
            int width = font.stringWidth(selected);
            if(width > 112){
                cursorStep -= 4;
                // Example: a width of 140 gives a limit of 32. cursorStep goes 1, -3 … -31; -35
                // exceeds the limit and is undone, so the text stops at -31.
                if(-cursorStep > width - 112 + 4)
                    cursorStep += 4;
            }
        }
        g.drawImage(frameImage, 6, 39 + bufferSize * 18, 0);
        g.setClip(8, 39 + bufferSize * 18, 112, 17);
        setColorByIndex(g, rankValue);
        drawCenteredText(g, selected, 8 + cursorStep, 47 + bufferSize * 18, false);
        setFullClip(g);
    }
    /**
     * The static goldImage and speakerImage are reassigned here along with two instance images,
     * after which reset is called.
     */
    private void loadMessageImages(){
        goldImage = loadImage("player_online");
        speakerImage = loadImage("msg_speaker");
        footerImage = loadImage("sys_info_menu");
        markerImage = loadImage("person_msg");
        reset();
    }
    /**
     * Also nulls the static goldImage and speakerImage, so any other user of them must reload
     * first.
     */
    private void releaseMessageImages(){
        goldImage = null;
        speakerImage = null;
        footerImage = null;
        markerImage = null;
    }
}
