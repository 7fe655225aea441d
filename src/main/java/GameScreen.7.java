import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static Vector entries = new Vector(3, 1);
    public static int frameCount2;
    public static boolean exitRequested;
    public static Image menuImage;
    public static Image cursorIcon;
    public static Image cursorImage;
    public static Image avatarSheet2;
    public static Image waitingImage;
    public static Image overlayImage;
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

    private Image bufferImage;
    private Image panelImage;
    private Image titleImage;

    private boolean hasFriendRequest;
    private boolean exitPending;

    private int viewX;
    private int stepSize = 1;
    private int viewY;
    private int tickCount;
    private int tickLimit;

    private Image roomNumIcon;
    private Image roomTypeIcon;
    private Image serverStatusImage;
    private Image seatImage;
    private Image arrowImage3;
    private Image selectFrameImage;

    public static int onlineCount;
    public static String[] serverEntries;
    public static String[][] serverRooms;
    public static String[][][] roomSeatData;

    public static int selectedRoomId;
    public static byte serverIndex;

    private byte viewMode;
    private boolean scrolling;
    private byte scrollFrame;
    private boolean scrollingDown;
    private boolean scrollingUp;
    private byte listYOffset;

    private byte pageStart;
    private byte cursorRow;
    private byte subPageStart;
    private byte cursorCol;

    private String scrollText;
    private int scrollX;
    private int scrollWidth;
    private int frameCount;
    private boolean sentInfoMessage;
    private boolean needsLayout;
    private boolean needsRepaint;

    private void initHall() {
        avatarSheet2 = GameController.loadAvatarSheet();
        roomNumIcon = loadImage("hall_renshu");
        roomTypeIcon = loadImage("hall_room_icon");
        serverStatusImage = loadImage("hall_server_status");
        seatImage = loadImage("hall_server_icon");
        arrowImage3 = loadImage("arrow_4");
        selectFrameImage = loadImage("hall_select");
        viewMode = 0;
        scrolling = false;
        scrollFrame = 0;
        listYOffset = 0;
        scrollingDown = false;
        scrollingUp = false;
        pageStart = 0;
        cursorRow = 0;
        subPageStart = 0;
        cursorCol = 0;
        sentInfoMessage = false;
        setScrollText(new StringBuffer().append("总在线人数：").append(onlineCount).append("").toString());
        needsLayout = true;
        needsRepaint = true;
        messageQueue.removeAllElements();
    }

    private void releaseImages() {
        avatarSheet2 = null;
        roomNumIcon = null;
        roomTypeIcon = null;
        serverStatusImage = null;
        seatImage = null;
        arrowImage3 = null;
        selectFrameImage = null;
        scrollText = null;
    }

    private void update() {
        updateScroll();
        if (lastKeyCode != 99999 && !sentInfoMessage) {
            sentInfoMessage = true;
            setScrollText("");
        }

        if (lastKeyCode == 42) {
            exitPending = true;
            GameController.goTo((byte) 8, null, null);
        }

        if (viewMode == 0) {
            if (scrolling) {
                if (scrollingUp && scrollFrame == 0) {
                    serverIndex = (byte) (serverIndex - 1);
                    if (serverIndex < 0) {
                        serverIndex = (byte) (serverEntries.length - 1);
                    }
                    listYOffset = (byte) (listYOffset - 18);
                }

                scrollFrame = (byte) (scrollFrame + 1);
                if (scrollFrame > 4) {
                    scrollFrame = 0;
                    scrolling = false;
                    needsLayout = true;
                } else if (scrollFrame > 3) {
                    listYOffset = 0;
                    if (scrollingDown) {
                        serverIndex = (byte) (serverIndex + 1);
                        if (serverIndex > serverEntries.length - 1) {
                            serverIndex = 0;
                        }
                    }
                    scrollingDown = false;
                    scrollingUp = false;
                } else if (scrollingDown) {
                    listYOffset = (byte) (listYOffset - 6);
                } else if (scrollingUp) {
                    listYOffset = (byte) (listYOffset + 6);
                }

                needsRepaint = true;
            } else if (upPressed) {
                pageStart = 0;
                cursorRow = 0;
                subPageStart = 0;
                cursorCol = 0;
                scrollingUp = true;
                scrolling = true;
            } else if (downPressed2) {
                pageStart = 0;
                cursorRow = 0;
                subPageStart = 0;
                cursorCol = 0;
                scrollingDown = true;
                scrolling = true;
            } else if (leftPressed) {
                cursorRow = (byte) (cursorRow - 1);
                if (cursorRow < 0) {
                    cursorRow = 0;
                    if (pageStart > 0) {
                        pageStart = (byte) (pageStart - 1);
                        if (pageStart < 0) {
                            pageStart = 0;
                        }
                    }
                }
                subPageStart = 0;
                cursorCol = 0;
                needsRepaint = true;
                needsLayout = true;
                leftPressed = false;
            } else if (downPressed) {
                cursorRow = (byte) (cursorRow + 1);
                int rowMax = serverRooms[getPreviewIndex()].length;
                if (rowMax > 3) {
                    rowMax = 3;
                }
                if (cursorRow > rowMax - 1) {
                    cursorRow = (byte) (rowMax - 1);
                    if (pageStart + 3 <= serverRooms[getPreviewIndex()].length - 1) {
                        pageStart = (byte) (pageStart + 1);
                    }
                }
                subPageStart = 0;
                cursorCol = 0;
                needsRepaint = true;
                needsLayout = true;
                downPressed = false;
            } else if (fireHeld || selectHeld) {
                viewMode = 1;
                needsRepaint = true;
                needsLayout = true;
                fireHeld = false;
                selectHeld = false;
                String roomInfo = serverRooms[getPreviewIndex()][pageStart + cursorRow];
                String roomLine = new StringBuffer().append("").append(getStatusField(roomInfo, 2)).append("] ").toString();
                String seatLine = "";
                setScrollText(new StringBuffer().append(roomLine).append(seatLine).toString());
            } else if (backHeld) {
                GameController.showNotice(new StringBuffer().append(String.valueOf('\u0001')).append('e').append("您是否要退出游戏？").toString());
                backHeld = false;
            }

            resetKeys(true);
            return;
        }

        if (viewMode == 1) {
            if (leftPressed) {
                cursorCol = (byte) (cursorCol - 1);
                if (cursorCol < 0) {
                    cursorCol = 0;
                    if (subPageStart > 0) {
                        subPageStart = (byte) (subPageStart - 1);
                        if (subPageStart < 0) {
                            subPageStart = 0;
                        }
                    }
                }
                needsRepaint = true;
                needsLayout = true;
            } else if (downPressed) {
                cursorCol = (byte) (cursorCol + 1);
                int colMax = roomSeatData[getPreviewIndex()][pageStart + cursorRow].length;
                if (colMax > 3) {
                    colMax = 3;
                }
                if (cursorCol > colMax - 1) {
                    cursorCol = (byte) (colMax - 1);
                    if (subPageStart + 3 <= roomSeatData[getPreviewIndex()][pageStart + cursorRow].length - 1) {
                        subPageStart = (byte) (subPageStart + 1);
                    }
                }
                needsRepaint = true;
                needsLayout = true;
            } else if (fireHeld || selectHeld) {
                String roomInfoStr = roomSeatData[getPreviewIndex()][pageStart + cursorRow][subPageStart + cursorCol];
                String roomName = getRoomField(roomInfoStr, 11);
                int seatCount = Integer.parseInt(getRoomField(roomInfoStr, 3));
                int seatMax = Integer.parseInt(getRoomField(roomInfoStr, 4));
                int roomState = Integer.parseInt(getRoomField(roomInfoStr, 6));
                int minLevel = Integer.parseInt(getRoomField(roomInfoStr, 7));
                int maxLevel = Integer.parseInt(getRoomField(roomInfoStr, 8));
                selectedRoomId = Integer.parseInt(getRoomField(roomInfoStr, 0));
                int privateFlag = Integer.parseInt(getRoomField(roomInfoStr, 5));

                if (roomState == 2) {
                    GameController.showNotice(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("该房间维护中，暂时不能进入，请选择其他的房间！").toString());
                } else if (GameController.playerLevel < minLevel) {
                    GameController.showNotice(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("").toString());
                } else if (seatCount >= seatMax && GameController.playerLevel < 20) {
                    GameController.showNotice(new StringBuffer().append(String.valueOf('\u0001')).append('\u0000').append("该房间人数已达到上限，请选择其他的房间！").toString());
                } else {
                    String serverNode = serverEntries[getPreviewIndex()];
                    selectedServerName = getSeatField(serverNode, 3);
                    selectedServerId = Integer.parseInt(getSeatField(serverNode, 0));
                    GameController.seatIndex = Integer.parseInt(getSeatField(serverNode, 1));
                    selectedServerRank = GameController.seatIndex;
                    selectedRoomName = roomName;
                    hallLevel = maxLevel;
                    roomIsPublic = privateFlag == 0;
                    GameController.joinRoom(new StringBuffer().append("20080").append((char) selectedRoomId).toString());
                    GameController.goTo((byte) 1, new StringBuffer().append("...").append(roomName).append("...").toString(), null);
                }
            } else if (backHeld || upPressed) {
                viewMode = 0;
                needsRepaint = true;
                needsLayout = true;
                setScrollText("");
            }

            resetKeys(false);
        }
    }

    private void paintRoomList(Graphics graphics) {
        if (needsLayout) {
            needsLayout = false;

            drawDialogMedium(graphics);

            int serverDisplayIndex = serverIndex + 2;
            if (scrolling && scrollingUp) {
                serverDisplayIndex++;
            }
            if (serverDisplayIndex > serverEntries.length - 1) {
                serverDisplayIndex = serverIndex + 2 - serverEntries.length;
                if (scrolling && scrollingUp) {
                    serverDisplayIndex++;
                }
            }

            String serverLabel = getSeatField(serverEntries[serverDisplayIndex], 3)
                    .concat("[")
                    .concat(getSeatField(serverEntries[serverDisplayIndex], 2))
                    .concat("");
            int serverHeight = Integer.parseInt(getSeatField(serverEntries[serverDisplayIndex], 1));
            if (serverHeight == GameController.seatIndex) {
                drawTextWithOutline(graphics, 13238794, 16777215, 16777215, serverLabel, 27, 2, 0);
            } else {
                drawTextWithOutline(graphics, 16777215, 3880874, 3880874, serverLabel, 27, 2, 0);
            }

            graphics.setColor(14741744);
            graphics.fillRect(1, 38, 126, 20);

            if (viewMode == 0) {
                int rowSeat = pageStart;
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
                    drawImageClamped(graphics, seatImage, 38 + col * 29, 39, 18, 18, imgIdx);
                    if (col == cursorRow) {
                        drawImageClamped(graphics, selectFrameImage, 38 + col * 29 - 3, 35, 25, 25, 0);
                    }
                    rowSeat++;
                }

                if (pageStart > 0) {
                    drawImageClamped(graphics, arrowImage3, 27, 43, 7, 10, 0);
                }
                if (pageStart + 3 <= serverRooms[serverDisplayIndex].length - 1 && serverRooms[serverDisplayIndex].length - 1 >= 3) {
                    drawImageClamped(graphics, arrowImage3, 118, 43, 7, 10, 1);
                }
            } else if (viewMode == 1) {
                int colSeat = subPageStart;
                int colCount = roomSeatData[serverDisplayIndex][pageStart + cursorRow].length;
                if (colCount > 3) {
                    colCount = 3;
                }

                for (int col = 0; col < colCount; col++) {
                    int roomFrame = Integer.parseInt(getRoomField(roomSeatData[serverDisplayIndex][pageStart + cursorRow][colSeat], 6));
                    int iconFrame = Integer.parseInt(getRoomField(roomSeatData[serverDisplayIndex][pageStart + cursorRow][colSeat], 5));
                    int imgIdx = 0;
                    if (iconFrame == 0) {
                        imgIdx = 3;
                    }
                    drawImageClamped(graphics, roomTypeIcon, 37 + col * 29, 39, 20, 17, imgIdx + roomFrame);
                    if (col == cursorCol) {
                        drawImageClamped(graphics, selectFrameImage, 37 + col * 29 - 3, 35, 25, 25, 1);
                    }
                    colSeat++;
                }

                if (subPageStart > 0) {
                    drawImageClamped(graphics, arrowImage3, 27, 43, 7, 10, 0);
                }
                if (subPageStart + 3 <= roomSeatData[serverDisplayIndex][pageStart + cursorRow].length - 1 && roomSeatData[serverDisplayIndex][pageStart + cursorRow].length - 1 >= 3) {
                    drawImageClamped(graphics, arrowImage3, 118, 43, 7, 10, 1);
                }
            }

            paintRoomInfo(graphics);
            drawPicButton(graphics, 1, 1);
        }

        if (needsRepaint) {
            needsRepaint = false;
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
            int seatValue = serverIndex;
            int listCount = serverEntries.length;
            if (listCount > 6) {
                listCount = 6;
            }

            for (int i = 0; i < listCount; i++) {
                int iconIndex = Integer.parseInt(getSeatField(serverEntries[seatValue], 1));
                int icon;
                if (i == 2 && !scrolling) {
                    icon = iconIndex * 2;
                } else {
                    icon = iconIndex * 2 + 1;
                }
                drawImageClamped(graphics, avatarSheet2, 6, y + listYOffset, 17, 16, icon);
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
        drawCenteredText(graphics, scrollText, scrollX + 1, 27, false);
        setFullClip(graphics);
    }

    public static void releaseLists() {
        if (serverEntries != null) {
            GameController.releaseArray(serverEntries);
            serverEntries = null;
            for (int i = 0; i < serverRooms.length; i++) {
                GameController.releaseArray(serverRooms[i]);
                serverRooms[i] = null;
            }
            serverRooms = (String[][]) null;
            for (int i = 0; i < roomSeatData.length; i++) {
                for (int j = 0; j < roomSeatData[i].length; j++) {
                    GameController.releaseArray(roomSeatData[i][j]);
                    roomSeatData[i][j] = null;
                }
                roomSeatData[i] = (String[][]) null;
            }
            roomSeatData = (String[][][]) null;
        }
    }

    private void paintRoomInfo(Graphics graphics) {
        int rowHeight = lineHeight;
        graphics.setColor(0);

        if (viewMode == 0) {
            String roomInfo = serverRooms[getPreviewIndex()][pageStart + cursorRow];
            String roomName = "".concat(getStatusField(roomInfo, 2)).concat("]");
            String seatLabel = "".concat(getStatusField(roomInfo, 0)).concat("");
            int roomState = Integer.parseInt(getStatusField(roomInfo, 1));

            graphics.drawString(roomName, 29, 62, 0);
            graphics.drawImage(roomNumIcon, 29, 62 + rowHeight, 0);
            graphics.drawString(seatLabel, 47, 62 + rowHeight, 0);
            drawImageClamped(graphics, serverStatusImage, 29, 62 + rowHeight * 2, 15, 15, roomState);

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
            String roomInfoStr = roomSeatData[getPreviewIndex()][pageStart + cursorRow][subPageStart + cursorCol];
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
            graphics.drawImage(roomNumIcon, 29, 62 + rowHeight * (serverPort == 99 ? 1 : 2), 0);
            graphics.drawString(seatCount.concat("/").concat(seatMax).concat(statusText), 47, 62 + rowHeight * (serverPort == 99 ? 1 : 2), 0);
            graphics.drawString(infoLine, 29, 62 + rowHeight * (serverPort == 99 ? 2 : 3), 0);
        }
    }

    private void updateScroll() {
        frameCount++;
        if (frameCount == 0) {
            scrollX = 27;
            return;
        }

        if (frameCount > 10) {
            frameCount--;
            if (scrollWidth > 98) {
                scrollX -= 4;
                if (-scrollX + 27 > scrollWidth - 98) {
                    frameCount = -10;
                }
            }
        }
    }

    private void setScrollText(String text) {
        scrollText = text;
        scrollX = 27;
        scrollWidth = font.stringWidth(scrollText);
        frameCount = 0;
    }

    private static int getPreviewIndex() {
        int index = serverIndex;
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
        int currentLevel = hallLevel;
        if (currentLevel == 10) {
            GameController.goTo((byte) 22, null, null);
            return;
        }

        if (cursorIcon == null) {
            cursorIcon = GameController.loadCursorIcon();
        }

        cursorImage = loadImage("msg_speaker");
        avatarSheet2 = GameController.loadAvatarSheet();
        waitingImage = loadImage("waiting");
        cellImage = loadImage("room_table_num");
        roomWayImage = loadImage("room_way");
        bigChairImage = loadImage("room_chair_big");
        smallChairImage = loadImage("room_chair_small");
        cellBorderImage = loadImage("room_mail");
        menuPadImage = loadImage("room_menu_pad");
        menuPadOneImage = loadImage("room_menu_pad_one");
        menuPadBaseImage = loadImage("room_menu_pad_base");
        menuWordImage = loadImage("room_menu_word");
        badgeImage = loadImage("room_num");
        badgeImage2 = loadImage("room_ready");
        rowBackgroundImage = loadImage("room_table_line");
        cursorArrowImage = loadImage("room_arrow");
        blankImage = loadImage("");
        sharedImage = loadImage("room_back_in");
        repaintNeeded = true;
        hasFriendRequest = true;
        isSubRow = false;
        marqueeText = null;
        messages.removeAllElements();
    }

    private Vector messages = new Vector(3, 1);
    private String marqueeText;
    private boolean isSubRow;
    private boolean repaintNeeded;

    public static Vector messageQueue = new Vector();

    private Image cellImage;
    private Image roomWayImage;
    private Image bigChairImage;
    private Image smallChairImage;
    private Image cellBorderImage;
    private Image menuPadImage;
    private Image menuPadOneImage;
    private Image menuPadBaseImage;
    private Image menuWordImage;
    private Image badgeImage;
    private Image badgeImage2;
    private Image rowBackgroundImage;
    private Image cursorArrowImage;
    private Image blankImage;
    private static Image sharedImage;

    public static String selectedRoomName;
    public static int hallLevel;
    public static boolean roomIsPublic;
    public static String selectedServerName;
    public static int selectedServerId;
    public static int selectedServerRank;
}
