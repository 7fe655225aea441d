import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
    public static Vector entries = new Vector(3, 1);
    public static int frameCount2;
    public static Vector menuItems = new Vector(5, 1);
    public static byte screenState = -1;
    private Thread gameThread;
    public static Image menuImage;
    public static Image frameImage;
    public static Image goldImage;
    public static Image cursorImage;
    public static Image bannerImage;
    public static Font font;
    private Image panelImage;
    private Image iconSheet;
    private Image dealerImage;
    private Image avatarSheet;
    private int listRowHeight;
    private int inventoryTextOffset;
    private int cursorRow2;
    private int cursorCol3;
    private int friendTextOffset;
    private int friendTextDelay;
    private int menuCursorCol;
    private int menuOffset;
    private int menuSpacing;
    private int hoverRow;
    private int hoverCol;
    private int chatLevel;
    private int scrollLimit;
    private Image cellImage;
    private Image cellBorderImage;
    private Image badgeImage;
    public static boolean seatingOpen;
    public static String[] seatCells;
    public static short[] rowFlags;
    public static int gridWidth;
    public static int gridHeight;
    public static int playerRole;
    public static String playerName;
    public static String roomName;
    public static int playerId;
    public static int selectedServerRank;
    public static int cardCountA;
    public static int cardCountB;
    public static int activeSide;
    private int blinkPhase;
    private int blinkTimer;
    private int pageIndex;
    private int cursorRow3;
    private byte holdTicks;
    private int cursorCol2;
    public static int mySeat;
    public static int hoverSlot;
    private byte gameActive;
    private byte lastAction;
    private byte seatLevel;
    public byte defaultSubmenuIndex;
    private int menuX;
    private byte replayState;
    public byte defaultTabSubmenu;
    private int idleTicks;
    public static boolean exitRequested2;
    private int animFrames;
    private int animStep;
    private int rankScore;
    private String statusText;
    private boolean hasPlayer;
    private byte pendingAction;
    private boolean repaintNeeded;
    public static byte listMode;
    public static String listData;
    private Vector listItems = new Vector(10, 2);
    public static Vector messageQueue = new Vector();
    private int playerRank;
    private boolean listReady;
    private int listPage;
    private int listTotal;
    private byte holdCounter;
    private int listStep;
    private int holdFrames;
    public static BaseCanvas currentScreen;

    private void blinkTick()
    {
        if (cardCountA > 0 || cardCountB > 0)
        {
            blinkTimer++;

            if (blinkTimer > 2)
            {
                blinkTimer = 0;
                blinkPhase = blinkPhase == 0 ? 1 : 0;
            }
        }
    }

    private void scrollTitle()
    {
        if (hasPlayer && gameActive != 0)
        {
            animStep++;

            if (animStep == 0)
            {
                animFrames = 7;
            }
            else if (animStep > 10)
            {
                animStep--;

                int textWidth;

                if ((textWidth = font.stringWidth(statusText)) > 97)
                {
                    animFrames -= 4;

                    if (-animFrames + 7 > textWidth - 97)
                    {
                        animStep = -10;
                    }
                }
            }
        }
    }

    private void drawStatusIcon(Graphics graphics)
    {
        if (blinkTimer == 0 || repaintNeeded)
        {
            graphics.setColor(14021116);
            graphics.fillRect(111, 5, 13, 11);

            if (activeSide == 0 && cardCountA > 0)
            {
                drawImageClamped(graphics, cellBorderImage, 111, 5, 13, 9, blinkPhase);
            }
            else if (activeSide == 1 && cardCountB > 0)
            {
                drawImageClamped(graphics, cursorImage, 111, 5, 13, 11, blinkPhase);
            }
        }
    }

    private void drawClock(Graphics graphics)
    {
        if (!hasPlayer || gameActive == 0)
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

    private void drawTitle(Graphics graphics)
    {
        if (hasPlayer && gameActive != 0)
        {
            graphics.setClip(7, 3, 97, 15);
            graphics.setColor(14021116);
            graphics.fillRect(7, 3, 97, 15);
            setColorByIndex(graphics, rankScore);
            drawCenteredText(graphics, statusText, animFrames, 10, false);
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
        int colorIndex = (levelValue = GameController.levelForScore(level)) / 3;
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

        for (row = gridHeight - 1; row >= 0; row--)
        {
            for (col = gridWidth - 1; col >= 0; col--)
            {
                if (!(cell = seatCells[row * gridWidth + col]).equals("0") && Integer.parseInt(extractField(cell, 2)) == 3)
                {
                    rowFlags[row] = (short)(selectedServerRank * 2);
                    break;
                }

                if (col == 0)
                {
                    rowFlags[row] = (short)(selectedServerRank * 2 + 1);
                }
            }
        }
    }

    private void updateSeatIndex()
    {
        int rowStart = (pageIndex + cursorRow3) * gridWidth;
        int rowEnd = rowStart + gridWidth;

        if (mySeat >= rowStart && mySeat < rowEnd)
        {
            cursorCol2 = mySeat - rowStart;
        }
        else
        {
            int column = 0;

            for (int slot = rowStart; slot < rowEnd; slot++)
            {
                if (seatCells[slot].equals("0"))
                {
                    cursorCol2 = column;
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
                result = String.valueOf(GameController.decodeInt(fields.charAt(3), fields.charAt(4)));
                break;

            case 4:
                result = String.valueOf(GameController.decodeInt(fields.charAt(5), fields.charAt(6)));
                break;

            case 5:
                result = String.valueOf((int)fields.charAt(7));
                break;

            case 6:
                result = String.valueOf((int)fields.charAt(8));
                break;

            case 7:
                result = String.valueOf(GameController.decodeInt(fields.charAt(9), fields.charAt(10)));
                break;

            case 8:
                result = String.valueOf(GameController.decodeInt(fields.charAt(11), fields.charAt(12)));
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
        if (seatCells == null && GameController.currentScreenId == 18)
        {
            char seat;
            int seatRow = (seat = message.charAt(0)) / gridWidth;
            int myRow = mySeat / gridWidth;
            int column = seat - myRow * gridWidth;

            if (seatRow == myRow)
            {
                String data = message.substring(1);

                switch (action)
                {
                    case -1:
                        currentScreen.updateSeat(column, data, 2);
                        break;

                    case 0:
                        currentScreen.updateSeat(column, data, 0);
                        break;

                    case 2:
                        currentScreen.updateSeat(column, data, 2);
                        break;

                    case 3:
                        if (mySeat == seat)
                        {
                            GameController.send("");
                            GameController.changeScreen((byte)1, "", null);
                            GameController.showMessage(String.valueOf('\u0001') + '\u0000' + "\u7cfb\u7edf\u63d0\u793a\uff1a\u7531\u4e8e\u60a8\u5750\u4e0b\u540e\u957f\u65f6\u95f4\u6ca1\u6709\u5f00\u59cb\u6e38\u620f\uff0c\u81ea\u52a8\u79bb\u5f00\u5ea7\u4f4d\uff01");
                        }
                        else
                        {
                            currentScreen.updateSeat(column, data, 2);
                        }

                        break;

                    case 4:
                        currentScreen.updateSeat(column, data, 4);
                        break;

                    case 5:
                        currentScreen.updateSeat(column, data, 5);
                }

                return;
            }
        }
        else if (seatCells != null)
        {
            synchronized (GameController.lock)
            {
                char seat = message.charAt(0);
                String data = message.substring(1);
                seatCells[seat] = data;

                switch (action)
                {
                    case 0:
                        if (hoverSlot == seat && extractField(data, 10).equals(GameController.userName))
                        {
                            menuX = 0;
                            mySeat = hoverSlot;
                            exitRequested2 = false;

                            if (playerRole == 0)
                            {
                                defaultSubmenuIndex = 2;
                                defaultTabSubmenu = 4;
                            }
                            else
                            {
                                defaultSubmenuIndex = 1;
                                defaultTabSubmenu = 4;
                            }
                        }

                        break;

                    case 1:
                        if (hoverSlot == seat)
                        {
                            GameController.showMessage(String.valueOf('\u0001') + '\u0000' + "\u5bf9\u4e0d\u8d77\uff0c\u8be5\u5ea7\u4f4d\u5df2\u7ecf\u88ab\u5176\u4ed6\u73a9\u5bb6\u5360\u7528\uff01");
                            hoverSlot = -1;
                            exitRequested2 = false;
                        }

                        break;

                    case 2:
                        if (mySeat == seat)
                        {
                            menuX = 0;
                            mySeat = -1;
                            exitRequested2 = false;
                            defaultTabSubmenu = 3;
                        }

                        break;

                    case 3:
                        if (mySeat == seat)
                        {
                            menuX = 0;
                            GameController.showMessage(String.valueOf('\u0001') + '\u0000' + "\u7cfb\u7edf\u63d0\u793a\uff1a\u7531\u4e8e\u60a8\u5750\u4e0b\u540e\u957f\u65f6\u95f4\u6ca1\u6709\u5f00\u59cb\u6e38\u620f\uff0c\u81ea\u52a8\u79bb\u5f00\u5ea7\u4f4d\uff01");
                            mySeat = -1;
                            exitRequested2 = false;

                            if (gameActive == 1)
                            {
                                defaultTabSubmenu = 3;
                            }
                        }

                        break;

                    case 4:
                        if (mySeat == seat)
                        {
                            menuX = 0;
                            defaultSubmenuIndex = 6;
                            defaultTabSubmenu = 5;
                            exitRequested2 = false;
                        }

                        break;

                    case 5:
                        if (mySeat == seat)
                        {
                            menuX = 0;

                            if (playerRole == 0)
                            {
                                defaultSubmenuIndex = 2;
                                defaultTabSubmenu = 4;
                            }
                            else
                            {
                                defaultSubmenuIndex = 1;
                                defaultTabSubmenu = 4;
                            }

                            exitRequested2 = false;
                        }
                }

                updateRowFlags();
                updateMenuIndex();
                updatePlayerStatus();
                repaintNeeded = true;
            }
        }
    }

    public final void resetSeat()
    {
        holdTicks = 0;
        gameActive = 0;
        lastAction = -1;
        idleTicks = 0;
        exitRequested2 = false;
        animFrames = 7;
        animStep = 0;
        statusText = null;
        hasPlayer = false;
    }

    public final void resetOffsets()
    {
        pageIndex = 0;
        cursorRow3 = 0;
    }

    public final void resetSelection()
    {
        cursorCol2 = 0;
        menuX = 0;
        mySeat = -1;
        hoverSlot = -1;
        replayState = 0;
        defaultTabSubmenu = 0;
        updateMenuIndex();
    }

    private void sitDown()
    {
        animFrames = 7;
        animStep = 0;
        gameActive = 1;
        defaultTabSubmenu = 3;

        if (seatLevel < 1 || seatLevel > 5)
        {
            if (seatLevel == 6)
            {
                defaultTabSubmenu = 5;
            }
        }
        else
        {
            defaultTabSubmenu = 4;
        }

        updateSeatIndex();
        updateMenuIndex();
        updatePlayerStatus();
    }

    private void standUp()
    {
        gameActive = 0;
        defaultTabSubmenu = 0;
        updateMenuIndex();
        hasPlayer = false;
    }

    private void requestSeat()
    {
        if (seatingOpen)
        {
            if (rowFlags[pageIndex + cursorRow3] % 2 != 0)
            {
                if (!seatCells[currentSlotIndex()].equals("0"))
                {
                    GameController.showMessage(String.valueOf('\u0001') + '\u0000' + "\u5bf9\u4e0d\u8d77\uff0c\u8be5\u5ea7\u4f4d\u5df2\u7ecf\u88ab\u5176\u4ed6\u73a9\u5bb6\u5360\u7528\uff01");
                }
                else
                {
                    hoverSlot = currentSlotIndex();
                    exitRequested2 = true;

                    if (mySeat != -1)
                    {
                        GameController.send("20430" + (char)currentSlotIndex());
                    }
                    else
                    {
                        GameController.send("20100" + (char)currentSlotIndex());
                    }
                }
            }
            else
            {
                GameController.showMessage(String.valueOf('\u0001') + '\u0000' + "\u4e0d\u80fd\u5750\u4e0b\uff0c\u8be5\u684c\u5df2\u7ecf\u5f00\u59cb\u6e38\u620f\uff01");
            }
        }
        else
        {
            GameController.showMessage(String.valueOf('\u0001') + '\u0000' + "");
        }
    }

    private void updateSeatState()
    {
        defaultSubmenuIndex = (byte)(2 + playerRole - 1);
        updateMenuIndex();
    }

    private static void requestRefresh()
    {
        exitRequested2 = true;
        GameController.send("");
    }

    private static void sendSitCommand(boolean confirm)
    {
        exitRequested2 = true;
        GameController.send(String.valueOf(20300 + playerId) + (confirm && playerRole > 0 ? '\u0001' : 0));
    }

    private static void requestLeave()
    {
        exitRequested2 = true;
        GameController.send("");
    }

    private void enterDiskMenu(byte menuType)
    {
        pendingAction = menuType;

        if (mySeat != -1)
        {
            GameController.showMessage(String.valueOf('\u0001') + 'h' + "\u5982\u8981\u8fdb\u5165\u2018\u6211\u7684\u5730\u76d8\u2019\u5fc5\u987b\u5148\u79bb\u5f00\u5ea7\u4f4d\uff0c\u662f\u5426\u786e\u5b9a\u8fdb\u5165\uff1f");
        }
        else
        {
            GameController.changeScreen(pendingAction, (String)null, (String)null);
        }
    }

    private void buildRankList()
    {
        holdCounter = 0;
        holdFrames = 0;
        listStep = 1;
        listTotal = 0;
        listPage = 0;
        listReady = true;
        listItems.removeAllElements();

        if (listMode == 0)
        {
            listItems.addElement("---" + roomName + "---");
            listItems.addElement("\u6e38\u620f\u79ef\u5206\u6392\u884c\u699c");
            listItems.addElement("\u6e38\u620f\u5c40\u6570\u6392\u884c\u699c");
            listItems.addElement("\u603b\u5728\u7ebf\u65f6\u957f\u6392\u884c\u699c");
        }
        else if (listMode == 1)
        {
            char rankType = listData.charAt(0);
            String unitSuffix = null;

            switch (rankType)
            {
                case 0:
                    listItems.addElement("[ " + roomName + "");
                    unitSuffix = "";
                    break;

                case 1:
                    listItems.addElement("[ " + roomName + " ]\u6e38\u620f\u5c40\u6570\u6392\u884c");
                    unitSuffix = "";
                    break;

                case 2:
                    listItems.addElement("[\u79fb\u52a8\u73a9\u5bb6II]\u603b\u5728\u7ebf\u65f6\u957f\u6392\u884c");
                    unitSuffix = "";
            }

            String body = listData.substring(1);
            int start = 0;
            int end = 0;
            int count = 0;

            while ((end = body.indexOf(65534, start)) != -1)
            {
                String entry = body.substring(start, end);

                // The first entry is the player's own position.
                if (count == 0)
                {
                    listItems.addElement(entry.substring(3) + ",\u60a8\u5f53\u524d\u5904\u4e8e\u6392\u884c\u699c:");
                    listItems.addElement("" + (int)entry.charAt(2) + "" + GameController.decodeInt(entry.charAt(0), entry.charAt(1)) + unitSuffix);
                }
                else
                {
                    listItems.addElement("" + (int)entry.charAt(2) + "." + entry.substring(3) + "     " + GameController.decodeInt(entry.charAt(0), entry.charAt(1)) + unitSuffix);
                }

                start = end + 1;
                count++;
            }
        }
        else if (listMode == 2)
        {
            listPage = 2;

            if (listData != null)
            {
                messageQueue.removeAllElements();

                playerRank = listData.charAt(0);
                messageQueue.addElement(playerName + "(" + playerRank + "");

                messageQueue.addElement("---\u5237\u65b0\u5728\u7ebf\u73a9\u5bb6\u5217\u8868---");

                String names = listData.substring(1);
                int start = 0;
                int end = 0;

                while ((end = names.indexOf(65534, start)) != -1)
                {
                    messageQueue.addElement(names.substring(start, end));
                    start = end + 1;
                }
            }

            int size = messageQueue.size();

            for (int i = 0; i < size; i++)
            {
                listItems.addElement((String)messageQueue.elementAt(i));
            }
        }
    }

    private void clearList()
    {
        listItems.removeAllElements();
        listData = null;
    }
}
