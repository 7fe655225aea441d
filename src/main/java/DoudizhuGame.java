import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class DoudizhuGame extends BaseCanvas {

    private Vector lines = new Vector(5, 5);

    private int maxVisibleLines;

    private int scrollOffset;

    private byte holdCount;

    private Player musicPlayer;

    private Image titleIcon;

    private Image chairImage;

    private Image readyImage;

    private Image pushButtonImage;

    private Image gameOverWordImage;

    private Image teamImage;

    private Image checkImage;

    private Image selfMarkImage;

    private Image arrowImage;

    private Image selectBgImage;

    // 0: entering, 1: in game, 2: idle, 3: won, 4: lost, 5: seat list
    public byte phase;

    // 0: normal, 1: play action menu, 2: quick message selection
    private byte menuMode;

    private boolean buttonsDirty;

    private boolean resultPending;

    private boolean showingScores;

    private boolean listDirty;

    private long startTime;

    private int winCount;

    private int loseCount;

    private String resultText;

    private int selectedSeat;

    private int textX;

    private int textTicks;

    private String awardText;

    private boolean gameStarted;

    private boolean[] seatEmpty;

    private Image[] seatImages;

    private Image[] seatSmallIcons;

    private String[] playerNames;

    private int[] seatScores;

    private int[] roundDeltas;

    private int[] seatColors;

    private boolean[] seatReady;

    private int[] seatFlags;

    private int mySeat;

    private Image[] lastImages;

    private String[] seatCaptions;

    private int[] lastScores;

    private int[] lastDeltas;

    private String[] statusLines;

    private int scrollCounter;

    private int captionX;

    private int capWidth;

    private int teamCursor;

    private boolean isReady;

    private byte animFrame;

    private Vector handCards;

    private int[] cardsLeft;

    private int[] bottomCards;

    private int[] seatBids;

    private String[] playedCards;

    // 0: dealing, 1: dealt, 2: bidding, 3: playing, 4: game over, 5: result shown, 6: between rounds
    public byte gameState;

    private byte landlordSeat;

    private int currentPlayer;

    private boolean[] cardSelected;

    private int cardCursor;

    private int countdown;

    private int countdownTick;

    private int callScore;

    private int passCount;

    private int bidCursor;

    private int actionCursor;

    private boolean menuVisible;

    private int lastHandType;

    private boolean redrawAll;

    private Vector hintCombos;

    private boolean hintsRefreshed;

    private int hintCount;

    private int hintIndex;

    private String statusMessage;

    private int messageTimer;

    private boolean waitingServer;

    private int countdownReset;

    private int roundToken;

    private boolean trusteeship;

    private Image passImage;

    private Image cardFaceImage;

    private Image cardColorImage;

    private Image cardNumberImage;

    private Image landlordImage;

    private Image cardArrowImage;

    private Image numberImage;

    private Image timerImage;

    private Image lightImage;

    private Image callScoreImage;

    private Image playCardImage;

    private Image scoreBoardImage;

    private Image resumeImage;

    private Image backgroundImage;

    private Image gameButtonImage;

    private byte multiplierCount;

    private byte maxPlayLength;

    public final void enter() {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyImage = GameScreen.loadImage("room_ready");
        pushButtonImage = GameScreen.loadImage("push_button");
        gameOverWordImage = GameScreen.loadImage("game_over_word");
        teamImage = GameScreen.loadImage("game_over_team");
        checkImage = GameScreen.loadImage("game_over_nike");
        selfMarkImage = GameScreen.loadImage("");
        arrowImage = GameScreen.loadImage("arrow");
        selectBgImage = GameScreen.loadImage("game_over_select_bg");
        if (chairImage == null) {
            chairImage = GameScreen.loadImage("room_chair_small");
        }
        if (backgroundImage == null) {
            backgroundImage = GameScreen.loadImage("");
        }
        gameButtonImage = GameScreen.loadImage("ddz_game_button");
        passImage = GameScreen.loadImage("");
        cardFaceImage = GameScreen.loadImage("");
        cardColorImage = GameScreen.loadImage("ddz_card_color");
        cardNumberImage = GameScreen.loadImage("ddz_card_number");
        landlordImage = GameScreen.loadImage("");
        cardArrowImage = GameScreen.loadImage("ddz_arrow");
        numberImage = GameScreen.loadImage("ddz_number");
        timerImage = GameScreen.loadImage("ddz_timer");
        lightImage = GameScreen.loadImage("ddz_light");
        callScoreImage = GameScreen.loadImage("ddz_call_score");
        playCardImage = GameScreen.loadImage("ddz_play_card");
        scoreBoardImage = GameScreen.loadImage("");
        resumeImage = GameScreen.loadImage("ddz_resume");
        requestRedraw();
    }

    public final void exit() {
        GameScreen.waitingImage = null;
        titleIcon = null;
        chairImage = null;
        readyImage = null;
        pushButtonImage = null;
        gameOverWordImage = null;
        teamImage = null;
        checkImage = null;
        selfMarkImage = null;
        arrowImage = null;
        selectBgImage = null;
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        backgroundImage = null;
        gameButtonImage = null;
        passImage = null;
        cardFaceImage = null;
        cardColorImage = null;
        cardNumberImage = null;
        landlordImage = null;
        cardArrowImage = null;
        numberImage = null;
        timerImage = null;
        lightImage = null;
        callScoreImage = null;
        playCardImage = null;
        scoreBoardImage = null;
        resumeImage = null;
    }

    public final void release() {
        if (musicPlayer != null) {
            musicPlayer = null;
        }
        seatEmpty = null;
        GameFlow.releaseArray(seatImages);
        seatImages = null;
        GameFlow.releaseArray(seatSmallIcons);
        seatSmallIcons = null;
        GameFlow.releaseArray(playerNames);
        playerNames = null;
        seatScores = null;
        roundDeltas = null;
        seatColors = null;
        seatReady = null;
        lastImages = null;
        seatCaptions = null;
        lastScores = null;
        lastDeltas = null;
        GameFlow.releaseArray(statusLines);
        statusLines = null;
        lines.removeAllElements();
        lines = null;
        resultText = null;
        awardText = null;
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        GameFlow.releaseArray(BaseCanvas.options);
        BaseCanvas.options = null;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        handCards.removeAllElements();
        handCards = null;
        cardsLeft = null;
        bottomCards = null;
        seatBids = null;
        playedCards = null;
        cardSelected = null;
        hintCombos.removeAllElements();
        hintCombos = null;
        System.gc();
        Thread.yield();
    }

    public final void update() {
        if (phase == 0) {
            phase = 1;
            return;
        }
        if (phase == 1) {
            if (gameState != 0) {
                if (gameState == 1) {
                    gameState = 2;
                }
                tickStatus();
                inputProc();
                if (GameScreen.lastKeyPressed != 99999 && (!GameScreen.firePressed || gameState != 2)) {
                    redrawAll = true;
                    if (GameFlow.musicEnabled) {
                        GameFlow.stopMusic();
                    }
                }
            }
            updateChatQueue();
            updateOverlay();
            GameScreen.resetKeys(false);
            return;
        }
        if (phase == 2) {
            GameScreen.resetKeys(false);
            return;
        }
        if (gameState == 5) {
            if (GameScreen.lastKeyPressed != 99999) {
                gameState = 6;
            }
            GameScreen.resetKeys(false);
            return;
        }
        if (phase != 3 && phase != 4) {
            if (phase == 5) {
                if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
                    if (GameScreen.teamCount > 0) {
                        teamCursor--;
                        if (teamCursor < 0) {
                            teamCursor = 0;
                        }
                    }
                } else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
                    if (GameScreen.teamCount > 0) {
                        teamCursor++;
                        if (teamCursor > GameScreen.teamCount - 1) {
                            teamCursor = GameScreen.teamCount - 1;
                        }
                    }
                } else if (!GameScreen.softLeftPressed && !GameScreen.firePressed || GameScreen.awaitingSeatReply) {
                    if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
                        GameFlow.sendCommand("");
                        GameScreen.awaitingSeatReply = true;
                    }
                } else {
                    GameScreen.awaitingSeatReply = true;
                    if (isReady) {
                        GameFlow.sendCommand("");
                    } else if (GameScreen.teamCount == 0) {
                        GameFlow.sendCommand(new StringBuffer().append(String.valueOf(20300 + GameScreen.gameId))
                                .append('\0').toString());
                    } else {
                        GameFlow.sendCommand(new StringBuffer().append(String.valueOf(20300 + GameScreen.gameId))
                                .append((char) (teamCursor + 1)).toString());
                    }
                }
                GameScreen.resetKeys(false);
            }
        } else {
            if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
                if (resultPending) {
                    resultPending = false;
                    GameScreen.addWrappedLines(resultText, lines, 116);
                } else if (!showingScores) {
                    showingScores = true;
                    selectedSeat = mySeat;
                    listDirty = true;
                } else {
                    GameFlow.releaseArray(lastImages);
                    lastImages = null;
                    GameFlow.releaseArray(seatCaptions);
                    seatCaptions = null;
                    lastScores = null;
                    lastDeltas = null;
                    phase = 5;
                }
                GameScreen.resetKeys(false);
                return;
            }
            if (GameScreen.upPressed || GameScreen.downPressed) {
                if (showingScores) {
                    listDirty = true;
                    do {
                        if (GameScreen.upPressed) {
                            selectedSeat--;
                            if (selectedSeat < 0) {
                                selectedSeat = lastImages.length - 1;
                            }
                        } else {
                            selectedSeat++;
                            if (selectedSeat > lastImages.length - 1) {
                                selectedSeat = 0;
                            }
                        }
                    } while (lastImages[selectedSeat] == null);
                    textX = 40;
                    textTicks = 0;
                    GameScreen.resetKeys(false);
                    return;
                }
                if (GameScreen.upPressed) {
                    if (holdCount == 0 || holdCount == 2) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    int size;
                    if (GameScreen.downPressed && (holdCount == 0 || holdCount == 2)
                            && (size = lines.size()) > maxVisibleLines && scrollOffset < size - maxVisibleLines) {
                        scrollOffset++;
                    }
                }
                holdCount++;
                if (holdCount > 2) {
                    holdCount = 2;
                }
                GameScreen.resetKeys(true);
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            if (phase != 1 && gameState != 5) {
                if (phase == 2) {
                    paintWinnerBanner(g);
                    paintChatBar(g);
                    paintButtons(g);
                } else if (phase == 3) {
                    paintResult(g, true);
                } else if (phase == 4) {
                    paintResult(g, false);
                } else if (phase == 5) {
                    paintSeats(g);
                }
            } else {
                if (redrawAll || gameState == 4) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                    paintCallScore(g);
                    paintSeatInfo(g);
                    paintPlayedCards(g);
                    paintPlayPanel(g);
                    paintHandCards(g);
                    paintBottomCards(g);
                    paintBidPanel(g);
                    paintWinnerBanner(g);
                    redrawAll = false;
                    buttonsDirty = true;
                }
                paintBidPanel(g);
                if (gameState != 5) {
                    paintTurnMarker(g);
                }
                paintStatus(g);
                paintButtons(g);
                paintChatBar(g);
                paintOptionBox(g);
                if (gameState == 5) {
                    g.setColor(16777215);
                    g.fillRect(0, 71, 128, 20);
                    g.setColor(0);
                    g.drawRect(0, 71, 127, 19);
                    g.setColor(16711680);
                    g.drawString("", 64, 73, 17);
                }
            }
        }
    }

    private void paintOptionBox(Graphics g) {
        if (menuMode == 2) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(16777215);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            GameScreen.drawOutlinedText(g, 26316, 16777215, 16777215,
                    BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);
            if (BaseCanvas.optionIndex > 0) {
                GameScreen.drawImageClamped(g, arrowImage, 20, 115, 13, 13, 0);
            }
            if (BaseCanvas.optionIndex < BaseCanvas.options.length - 1) {
                GameScreen.drawImageClamped(g, arrowImage, 95, 115, 13, 13, 1);
            }
        }
    }

    private void paintChatBar(Graphics g) {
        if (BaseCanvas.noticeActive && menuMode != 2) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            if (BaseCanvas.noticeKind == 0) {
                g.setColor(14021116);
            } else {
                g.setColor(16764159);
            }
            g.fillRect(20, 115, 88, 12);
            GameScreen.setColorByIndex(g, BaseCanvas.noticeColorIndex);
            g.setClip(19, 114, 90, 14);
            GameScreen.drawCenteredText(g, BaseCanvas.noticeText, BaseCanvas.noticeX, 121, false);
            GameScreen.setFullClip(g);
            return;
        }
        if (!BaseCanvas.noticeActive && menuMode != 2 && BaseCanvas.scrolling) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(16777215);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            g.setColor(0);
            GameScreen.drawCenteredText(g, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
            GameScreen.setFullClip(g);
            return;
        }
        if (menuMode != 2) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(16777215);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            if (statusLines != null) {
                String text = statusLines[0];
                if (trusteeship) {
                    text = text.concat("");
                }
                scrollCounter++;
                if (scrollCounter >= 10) {
                    scrollCounter = 0;
                    capWidth = GameScreen.font.stringWidth(text);
                    if (capWidth > 90) {
                        captionX -= 15;
                    }
                    if (-(captionX - 19) > capWidth) {
                        captionX = 109;
                        scrollCounter = 0;
                    }
                }
                g.setColor(0);
                GameScreen.drawCenteredText(g, text, capWidth > 90 ? captionX : 64, 121, capWidth <= 90);
            }
            GameScreen.setFullClip(g);
        }
    }

    private void paintSeats(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 6, 120, 108);
        int y = 2;
        for (int i = 0; i < 4; i++) {
            g.setColor(12893);
            g.drawRect(8, y - 1, 23, 23);
            if (i < seatEmpty.length) {
                if (!seatEmpty[i]) {
                    g.drawImage(seatImages[i], 9, y, 0);
                    if (i == mySeat && !seatReady[mySeat]) {
                        g.drawImage(selfMarkImage, 23, y - 2, 0);
                    }
                    GameScreen.drawLevelBar(g, 5, y + 3, seatScores[i]);
                    g.setColor(0);
                    GameScreen.drawCenteredText(g, playerNames[i], 35, y + 11, false);
                    if (seatReady[i]) {
                        g.drawImage(readyImage, 28, y - 2, 0);
                    }
                } else {
                    GameScreen.drawImageClamped(g, chairImage, 9, y, 22, 22, 0);
                }
            } else {
                GameScreen.drawImageClamped(g, chairImage, 9, y, 22, 22, 5);
            }
            y += 24;
        }
        if (isReady) {
            GameScreen.drawImageClamped(g, gameOverWordImage, 5, 114, 45, 12, 0);
        } else {
            GameScreen.drawImageClamped(g, gameOverWordImage, 5, 114, 45, 12, 1);
        }
        GameScreen.drawImageClamped(g, gameOverWordImage, 78, 114, 45, 12, 2);
        if (GameScreen.teamCount > 0 && !isReady) {
            int x = 8;
            for (int team = 0; team < GameScreen.teamCount; team++) {
                GameScreen.drawImageClamped(g, teamImage, x, 99, 37, 14, team);
                if (team == teamCursor) {
                    g.drawImage(checkImage, team == 0 ? x + 30 : x + 13, 97, 0);
                }
                if (team == 0) {
                    x += 42;
                } else {
                    x += 25;
                }
            }
        }
        if (GameScreen.awaitingSeatReply) {
            g.drawImage(GameScreen.waitingImage, 58, 56, 0);
        }
    }

    private void paintResult(Graphics g, boolean won) {
        if (!showingScores || listDirty) {
            GameScreen.drawDialogSmall(g);
            if (won) {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(g, 16711680, 16777215, 16777215, "", 31, 9, 0);
            } else {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(g, 39219, 16777215, 16777215, "", 31, 9, 0);
            }
        }
        paintPushButton(g);
        if (showingScores) {
            if (listDirty) {
                listDirty = false;
                int y = 17;
                for (int i = 0; i < 4; i++) {
                    g.setColor(12893);
                    g.drawRect(8, y - 1, 23, 23);
                    if (i < lastImages.length) {
                        if (lastImages[i] != null) {
                            g.drawImage(lastImages[i], 9, y, 0);
                            if (i == mySeat) {
                                g.drawImage(selfMarkImage, 23, y - 2, 0);
                            }
                            GameScreen.drawLevelBar(g, 5, y + 3, lastScores[i]);
                            if (lastDeltas[i] > 0) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(0);
                            }
                            GameScreen.drawImageClamped(g, selectBgImage, 34, 18 + 24 * i, 87, 22, 1);
                            g.setClip(40, 20 + 24 * i, 75, 18);
                            if (i != selectedSeat) {
                                GameScreen.drawCenteredText(g, seatCaptions[i], 40, 20 + 24 * i + 9, false);
                            }
                            GameScreen.setFullClip(g);
                        } else {
                            GameScreen.drawImageClamped(g, chairImage, 9, y, 22, 22, 0);
                        }
                    } else {
                        GameScreen.drawImageClamped(g, chairImage, 9, y, 22, 22, 5);
                    }
                    y += 24;
                }
            }
            if (lastDeltas[selectedSeat] > 0) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            GameScreen.drawImageClamped(g, selectBgImage, 34, 18 + 24 * selectedSeat, 87, 22, 0);
            g.setClip(40, 20 + 24 * selectedSeat, 75, 18);
            // after a short delay, scroll the selected caption if it is too wide
            textTicks++;
            if (textTicks > 5) {
                textTicks--;
                int width;
                if ((width = GameScreen.font.stringWidth(seatCaptions[selectedSeat])) > 75) {
                    textX -= 4;
                    if (-(textX - 40) > width - 75 + 4) {
                        textX += 4;
                    }
                }
            }
            GameScreen.drawCenteredText(g, seatCaptions[selectedSeat], textX, 20 + 24 * selectedSeat + 9, false);
            GameScreen.setFullClip(g);
            return;
        }
        g.setClip(6, 18, 116, 92);
        g.setColor(2249984);
        int y = 18;
        int size;
        int end = size = lines.size();
        boolean hasMore = false;
        if (size - scrollOffset > maxVisibleLines) {
            end = scrollOffset + maxVisibleLines;
            hasMore = true;
        }
        for (int line = scrollOffset; line < end; line++) {
            g.drawString((String) lines.elementAt(line), 6, y, 0);
            y += GameScreen.lineHeight;
        }
        GameScreen.setFullClip(g);
        if (scrollOffset > 0) {
            GameScreen.drawArrow(g, 105, 12, 0, true);
        }
        if (hasMore) {
            GameScreen.drawArrow(g, 105, 110, 1, true);
        }
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void requestRedraw() {
        redrawAll = true;
        buttonsDirty = true;
        listDirty = true;
    }

    public final void handleMessage(int msgId, String msg) {
        switch (msgId) {
            case 143000:
                if (!gameStarted) {
                    GameFlow.showScreen((byte) 1, "", null);
                    if (GameFlow.musicEnabled) {
                        GameFlow.startMusic();
                    }
                    seatImages = new Image[GameScreen.seatsPerTable];
                    seatSmallIcons = new Image[GameScreen.seatsPerTable];
                    playerNames = new String[GameScreen.seatsPerTable];
                    seatScores = new int[GameScreen.seatsPerTable];
                    roundDeltas = new int[GameScreen.seatsPerTable];
                    seatColors = new int[GameScreen.seatsPerTable];
                    seatEmpty = new boolean[GameScreen.seatsPerTable];
                    seatReady = new boolean[GameScreen.seatsPerTable];
                    seatFlags = new int[GameScreen.seatsPerTable];
                    statusLines = new String[1];
                    int table = GameScreen.mySeat / GameScreen.seatsPerTable;
                    mySeat = GameScreen.mySeat - table * GameScreen.seatsPerTable;
                    backgroundImage = GameScreen.loadImage("");
                    chairImage = GameScreen.loadImage("room_chair_small");
                    int seat = 0;
                    for (int cell = table * GameScreen.seatsPerTable; cell < table * GameScreen.seatsPerTable
                            + GameScreen.seatsPerTable; cell++) {
                        if (!GameScreen.seatCells[cell].equals("0")) {
                            seatEmpty[seat] = false;
                            playerNames[seat] = GameScreen.extractField(GameScreen.seatCells[cell], 11);
                            seatScores[seat] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[cell], 7));
                            seatColors[seat] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[cell], 18));
                            Image avatar = Image.createImage(22, 22);
                            Graphics avatarGraphics = avatar.getGraphics();
                            GameScreen.drawImageUnclamped(avatarGraphics, chairImage, 0, 0, 22, 22, seatColors[seat]);
                            GameScreen.drawGlyphText(avatarGraphics, 2, 3, GameScreen.extractField(GameScreen.seatCells[cell], 15));
                            seatImages[seat] = avatar;
                            Image mini = Image.createImage(18, 18);
                            Graphics miniGraphics = mini.getGraphics();
                            miniGraphics.drawImage(backgroundImage, -18, -16, 0);
                            GameScreen.drawGlyphText(miniGraphics, 0, 0, GameScreen.extractField(GameScreen.seatCells[cell], 15));
                            seatSmallIcons[seat] = mini;
                        } else {
                            seatEmpty[seat] = true;
                        }
                        seat++;
                    }
                    statusLines[0] = playerNames[mySeat];
                    maxVisibleLines = 92 / GameScreen.lineHeight;
                    GameFlow.releaseArray(GameScreen.seatCells);
                    GameScreen.seatCells = null;
                }
                GameScreen.glyphImage = null;
                if (!gameStarted) {
                    handCards = new Vector(20);
                    cardsLeft = new int[3];
                    bottomCards = new int[3];
                    seatBids = new int[3];
                    playedCards = new String[3];
                    cardSelected = new boolean[20];
                    hintCombos = new Vector(13);
                }
                onGameStart(msg.substring(0, 20));
                if (!gameStarted) {
                    gameStarted = true;
                    char count = msg.charAt(20);
                    BaseCanvas.options = new String[count];
                    int begin = 22;
                    for (int i = 0; i < count; i++) {
                        int end = msg.indexOf(65534, begin);
                        BaseCanvas.options[i] = new StringBuffer().append("").append(i).append(".")
                                .append(msg.substring(begin, end)).toString();
                        begin = end + 1;
                    }
                }
                System.gc();
                Thread.yield();
                phase = 0;
                GameFlow.showScreen((byte) 18, null, null);
                return;
            case 143010:
                onBid(msg);
                return;
            case 143011:
                return;
            case 143020:
                onLandlordChosen(msg);
                return;
            case 143030:
                onCardPlayed(msg);
                return;
            case 143031:
                onAutoPlay(msg);
                return;
            case 143050:
                onGameStart(msg);
                return;
            case 143060:
                onRoundResult(msg, true);
                return;
            case 143061:
                onRoundResult(msg, false);
                return;
            case 143075:
                BaseCanvas.scrollQueue.addElement(msg);
                return;
            case 143080:
                onResumeReply(msg);
                return;
            case 143090:
                onPlayerAction(msg);
                break;
            default:
                break;
        }
    }

    private void onRoundResult(String msg, boolean won) {
        if (gameState == 4) {
            if (GameFlow.currentState != 18) {
                GameFlow.showScreen((byte) 18, null, null);
            }
            GameFlow.sendCommand("");
            try {
                Thread.sleep(3500L);
            } catch (Exception exception) {
            }
            gameState = 5;
            if (GameFlow.musicEnabled) {
                GameFlow.stopMusic();
            }
            int first = msg.indexOf(65534);
            int second = msg.indexOf(65534, first + 1);
            int third = msg.indexOf(65534, second + 1);
            String scoreRecords = msg.substring(0, first);
            String bonusRecords = msg.substring(first + 1, second);
            awardText = msg.substring(second + 1, third);
            int start = 0;
            if (phase == 1) {
                startTime = (System.currentTimeMillis() - startTime) / 1000L;
            }
            if (won) {
                phase = 3;
                winCount++;
            } else {
                phase = 4;
                loseCount++;
            }
            int end;
            for (; (end = scoreRecords.indexOf(65533, start)) != -1; start = end + 1) {
                String record = scoreRecords.substring(start, end);
                char seat = record.charAt(0);
                char lost = record.charAt(1);
                char points = record.charAt(2);
                if (lost == '\0') {
                    seatScores[seat] += points;
                    roundDeltas[seat] = points;
                    if (seat == mySeat) {
                        GameFlow.myScore += points;
                        GameFlow.myRounds++;
                        GameFlow.myWins++;
                        GameFlow.gamesPlayed++;
                    }
                } else {
                    seatScores[seat] -= points;
                    roundDeltas[seat] = -points;
                    if (seat == mySeat) {
                        GameFlow.myScore -= points;
                        if (GameFlow.myScore < 0) {
                            GameFlow.myScore = 0;
                        }
                        GameFlow.lossCount++;
                        GameFlow.gamesPlayed++;
                    }
                }
            }
            seatCaptions = new String[seatImages.length];
            char myBonus = '\0';
            char myExperience = '\0';
            for (int begin = 0; (end = bonusRecords.indexOf(65533, begin)) != -1; begin = end + 1) {
                String record = bonusRecords.substring(begin, end);
                char seat = record.charAt(0);
                char flag = record.charAt(1);
                char bonus = record.charAt(2);
                record.charAt(3);
                char experience = record.charAt(4);
                if (flag == '\0' && bonus > '\0') {
                    seatCaptions[seat] = new StringBuffer().append("(+").append((int) bonus).append(")").toString();
                    seatScores[seat] += bonus;
                }
                if (seat == mySeat) {
                    myBonus = bonus;
                    myExperience = experience;
                    GameFlow.myCrystals += experience;
                    GameFlow.myCrystalsTotal += experience;
                }
            }
            lastImages = new Image[seatImages.length];
            System.arraycopy(seatImages, 0, lastImages, 0, seatImages.length);
            lastScores = new int[seatScores.length];
            System.arraycopy(seatScores, 0, lastScores, 0, seatScores.length);
            lastDeltas = new int[roundDeltas.length];
            System.arraycopy(roundDeltas, 0, lastDeltas, 0, roundDeltas.length);
            for (int i = 0; i < seatCaptions.length; i++) {
                seatCaptions[i] = new StringBuffer().append(playerNames[i]).append("").append(roundDeltas[i])
                        .append(seatCaptions[i] == null ? "" : seatCaptions[i]).append("").append(seatScores[i])
                        .toString();
            }
            for (int i = 0; i < seatReady.length; i++) {
                seatReady[i] = false;
            }
            teamCursor = seatColors[mySeat] - 1;
            if (awardText.equals("") && myBonus <= '\0' && myExperience <= '\0') {
                resultPending = false;
            } else {
                String text = "";
                resultPending = true;
                if (!awardText.equals("")) {
                    text = new StringBuffer().append(text).append("").append(awardText).toString();
                }
                if (myBonus > '\0' || myExperience > '\0') {
                    text = new StringBuffer().append(text).append("").toString();
                }
                if (myBonus > '\0') {
                    text = new StringBuffer().append(text).append("").append((int) myBonus).toString();
                }
                if (myExperience > '\0') {
                    text = new StringBuffer().append(text).append("").append((int) myExperience).toString();
                }
                GameScreen.addWrappedLines(text, lines, 116);
            }
            int minutes = (int) (startTime / 60L);
            int seconds = (int) (startTime % 60L);
            resultText = new StringBuffer().append("")
                    .append(minutes).append("").append(seconds).append("")
                    .append(multiplierCount).append("").append("").append(maxPlayLength)
                    .append("").append("").append(winCount + loseCount)
                    .append("").append(winCount).append("").append(loseCount)
                    .append("").toString();
            if (!resultPending) {
                GameScreen.addWrappedLines(resultText, lines, 116);
            }
            // remaining hands of the other players
            String tail = msg.substring(third + 1);
            int begin = 0;
            for (int seat = 0; seat < 3; seat++) {
                int separator = tail.indexOf(65534, begin);
                if (seat == mySeat) {
                    playedCards[seat] = "";
                } else {
                    playedCards[seat] = tail.substring(begin, separator);
                    int length = playedCards[seat].length();
                    Vector cards = new Vector(length);
                    for (int i = 0; i < length; i++) {
                        cards.addElement(new StringBuffer().append("").append((int) playedCards[seat].charAt(i)).toString());
                    }
                    sortCards(cards);
                    StringBuffer buffer = new StringBuffer(length);
                    for (int i = 0; i < length; i++) {
                        buffer.append((char) Integer.parseInt((String) cards.elementAt(i)));
                    }
                    playedCards[seat] = buffer.toString();
                }
                begin = separator + 1;
            }
            waitingServer = false;
            menuVisible = false;
            startMusic();
            redrawAll = true;
        }
    }

    private void resetRound() {
        requestRedraw();
        scrollOffset = 0;
        lines.removeAllElements();
        awardText = null;
        teamCursor = 0;
        isReady = false;
        GameScreen.awaitingSeatReply = false;
        resultPending = false;
        showingScores = false;
        startTime = System.currentTimeMillis();
        resultText = null;
        selectedSeat = 0;
        textX = 40;
        GameScreen.resetKeys(false);
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        for (int i = 0; i < seatFlags.length; i++) {
            seatFlags[i] = 0;
        }
        menuMode = 0;
        multiplierCount = 0;
        maxPlayLength = 0;
        for (int i = 0; i < 20; i++) {
            cardSelected[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            bottomCards[i] = 100;
            seatBids[i] = -1;
            playedCards[i] = "";
        }
        hintsRefreshed = false;
        landlordSeat = -1;
        callScore = 0;
        passCount = 0;
        bidCursor = 0;
        actionCursor = 0;
        lastHandType = 0;
        menuVisible = false;
        waitingServer = false;
        statusMessage = "";
        messageTimer = 0;
        roundToken = 0;
        trusteeship = false;
        redrawAll = true;
        phase = 0;
        menuMode = 0;
    }

    private void paintButtons(Graphics g) {
        if (buttonsDirty) {
            buttonsDirty = false;
            g.setClip(4, 116, 9, 9);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.setClip(115, 116, 9, 9);
            g.drawImage(backgroundImage, 0, 0, 0);
            GameScreen.setFullClip(g);
            if (menuMode == 0) {
                GameScreen.drawImageClamped(g, gameButtonImage, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(g, gameButtonImage, 115, 116, 9, 9, 1);
                return;
            }
            if (menuMode == 2) {
                GameScreen.drawImageClamped(g, gameButtonImage, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(g, gameButtonImage, 115, 116, 9, 9, 3);
            }
        }
    }

    private void inputProc() {
        if (!waitingServer && !GameScreen.awaitingSeatReply) {
            if (menuMode != 2) {
                if (!menuVisible) {
                    if (GameScreen.softLeftPressed) {
                        GameFlow.showScreen((byte) 22, null, null);
                    } else if (GameScreen.softRightPressed) {
                        menuMode = 2;
                        buttonsDirty = true;
                    }
                }
                switch (gameState) {
                    case 2:
                        handleBidInput();
                        break;
                    case 3:
                        handlePlayInput();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menuMode == 2) {
                if (GameScreen.leftPressed) {
                    BaseCanvas.optionIndex--;
                    if (BaseCanvas.optionIndex < 0) {
                        BaseCanvas.optionIndex = 0;
                        return;
                    }
                } else if (GameScreen.rightPressed) {
                    BaseCanvas.optionIndex++;
                    if (BaseCanvas.optionIndex > BaseCanvas.options.length - 1) {
                        BaseCanvas.optionIndex = (byte) (BaseCanvas.options.length - 1);
                        return;
                    }
                } else {
                    if (GameScreen.firePressed || GameScreen.softLeftPressed) {
                        GameFlow.sendCommand(new StringBuffer().append("43075").append((char) BaseCanvas.optionIndex).toString());
                        menuMode = 0;
                        buttonsDirty = true;
                        return;
                    }
                    if (GameScreen.softRightPressed) {
                        menuMode = 0;
                        buttonsDirty = true;
                    }
                }
            }
        }
    }

    private void startMusic() {
        if (GameFlow.musicEnabled) {
            if (musicPlayer == null) {
                musicPlayer = GameFlow.createPlayer("", 1);
            }
            try {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void updateSeat(int seat, String info, int event) {
        synchronized (this) {
            if (seat == mySeat) {
                GameScreen.awaitingSeatReply = false;
            }
            switch (event) {
                case 0:
                    loadSeat(seat, info);
                    seatReady[seat] = false;
                    break;
                case 2:
                    seatEmpty[seat] = true;
                    seatImages[seat] = null;
                    seatSmallIcons[seat] = null;
                    playerNames[seat] = null;
                    seatColors[seat] = 0;
                    seatReady[seat] = false;
                    requestRedraw();
                    break;
                case 4:
                    if (seat == mySeat) {
                        isReady = true;
                    }
                    seatReady[seat] = true;
                    loadSeat(seat, info);
                    break;
                case 5:
                    if (seat == mySeat) {
                        isReady = false;
                    }
                    seatReady[seat] = false;
                    loadSeat(seat, info);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadSeat(int seat, String info) {
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();
        seatEmpty[seat] = false;
        playerNames[seat] = GameScreen.extractField(info, 11);
        seatScores[seat] = Integer.parseInt(GameScreen.extractField(info, 7));
        seatColors[seat] = Integer.parseInt(GameScreen.extractField(info, 18));
        Image buffer = Image.createImage(22, 22);
        Graphics g = buffer.getGraphics();
        GameScreen.drawImageUnclamped(g, chairImage, 0, 0, 22, 22, seatColors[seat]);
        GameScreen.drawGlyphText(g, 2, 3, GameScreen.extractField(info, 15));
        seatImages[seat] = null;
        seatImages[seat] = buffer;
        buffer = Image.createImage(18, 18);
        g = buffer.getGraphics();
        g.drawImage(backgroundImage, -18, -16, 0);
        GameScreen.drawGlyphText(g, 0, 0, GameScreen.extractField(info, 15));
        seatSmallIcons[seat] = null;
        seatSmallIcons[seat] = buffer;
        System.gc();
        Thread.yield();
    }

    private void paintPushButton(Graphics g) {
        animFrame++;
        if (animFrame > 5) {
            animFrame = 0;
        }
        g.setColor(8433872);
        g.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(g, pushButtonImage, 59, 113, 10, 13, animFrame <= 2 ? 0 : 1);
    }

    private void paintWinnerBanner(Graphics g) {
        if (gameState == 4) {
            g.setColor(16777215);
            g.fillRect(16, 7, 96, 20);
            g.setColor(3355443);
            g.drawRect(16, 7, 95, 19);
            GameScreen.drawImageClamped(g, titleIcon, 19, 11, 24, 14, 0);
            String str;
            int color;
            if (cardsLeft[landlordSeat] == 0) {
                str = "";
                color = 16711680;
                if (landlordSeat != mySeat) {
                    color = 26316;
                }
            } else {
                str = "";
                color = 26316;
                if (landlordSeat != mySeat) {
                    color = 16711680;
                }
            }
            GameScreen.drawOutlinedText(g, 16777215, color, color, str, 46, 17, 0);
        }
    }

    private void updateChatQueue() {
        if (!BaseCanvas.noticeActive && menuMode != 2 && BaseCanvas.scrolling) {
            BaseCanvas.scrollTick++;
            if (BaseCanvas.scrollTick >= 10) {
                BaseCanvas.scrollTick = 0;
                BaseCanvas.scrollX -= 20;
                if (-(BaseCanvas.scrollX - 19) > BaseCanvas.scrollWidth) {
                    BaseCanvas.scrolling = false;
                    BaseCanvas.scrollText = null;
                    requestRedraw();
                    return;
                }
            }
        } else if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling && !BaseCanvas.scrollQueue.isEmpty()) {
            String rawText = (String) BaseCanvas.scrollQueue.firstElement();
            BaseCanvas.scrollQueue.removeElementAt(0);
            rawText.charAt(0);
            BaseCanvas.scrollText = rawText.substring(1);
            BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
            BaseCanvas.scrollX = 109;
            BaseCanvas.scrolling = true;
        }
    }

    private void updateOverlay() {
        if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0) {
            BaseCanvas.noticeText = (String) BaseCanvas.noticeQueue.firstElement();
            BaseCanvas.noticeQueue.removeElementAt(0);
            BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
            BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
            int index = BaseCanvas.noticeText.indexOf(65535);
            BaseCanvas.noticeText = BaseCanvas.noticeText.substring(index + 1);
            BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX = 109;
            BaseCanvas.noticeActive = true;
            requestRedraw();
            return;
        }
        if (BaseCanvas.noticeActive && menuMode != 2) {
            BaseCanvas.noticeTick++;
            if (BaseCanvas.noticeTick >= 5) {
                BaseCanvas.noticeTick = 0;
                BaseCanvas.noticeX -= 40;
                if (-(BaseCanvas.noticeX - 19) > BaseCanvas.noticeWidth) {
                    BaseCanvas.noticeActive = false;
                    BaseCanvas.noticeText = null;
                    if (BaseCanvas.noticeQueue.size() == 0) {
                        requestRedraw();
                    }
                }
            }
        }
    }

    private void onPlayerAction(String msg) {
        char seat = msg.charAt(0);
        int separator = msg.indexOf(65535);
        loadSeat(seat, msg.substring(1, separator));
        GameFlow.showAlert(new StringBuffer().append(String.valueOf('\0')).append('\u0003')
                .append(msg.substring(separator + 1)).toString());
        redrawAll = true;
    }

    private void onResumeReply(String msg) {
        char flag;
        if ((flag = msg.charAt(0)) == '\0') {
            trusteeship = false;
            GameFlow.showAlert(new StringBuffer().append(String.valueOf('\0')).append('\u0003')
                    .append("\u6062\u590d\u51fa\u724c\u6210\u529f\uff01\u4e0b\u4e00\u8f6e\u4f60\u5c06\u53ef\u4ee5\u81ea\u5df1\u51fa\u724c\uff01")
                    .toString());
        } else if (flag == '\u0001') {
            GameFlow.showAlert(new StringBuffer().append(String.valueOf('\0')).append('\u0003')
                    .append(msg.substring(1)).toString());
        }
        waitingServer = false;
    }

    private void onAutoPlay(String msg) {
        if (msg.charAt(0) == '\u0001') {
            statusMessage = "\u6258\u7ba1\u72b6\u6001,\u7cfb\u7edf\u81ea\u52a8\u51fa\u724c!";
        }
    }

    private void onCardPlayed(String msg) {
        roundToken = msg.charAt(0);
        char type = msg.charAt(1);
        char timerValue = msg.charAt(2);
        char score;
        if ((score = msg.charAt(3)) > callScore) {
            multiplierCount++;
            callScore = score;
        }
        char seat = msg.charAt(4);
        char remaining = msg.charAt(5);
        String cards = msg.substring(6);
        int count = cards.length();
        if (count > maxPlayLength) {
            maxPlayLength = (byte) count;
        }
        if (mySeat == seat) {
            if (type == '\0') {
                trusteeship = true;
                statusMessage = "\u51fa\u724c\u8d85\u65f6!\u8fdb\u884c\u7cfb\u7edf\u6258\u7ba1!";
            } else if (type == '\n') {
                statusMessage = "\u6258\u7ba1\u72b6\u6001!\u7cfb\u7edf\u81ea\u52a8\u51fa\u724c!";
            }
            clearSelection();
            for (int i = 0; i < count; i++) {
                handCards.removeElement(new StringBuffer().append("").append((int) cards.charAt(i)).toString());
            }
        }
        if (count > 0) {
            playedCards[seat] = cards;
            cardsLeft[seat] = remaining;
            if (cardsLeft[seat] > 0) {
                Vector selected = new Vector(15);
                for (int i = 0; i < count; i++) {
                    selected.addElement(new StringBuffer().append("").append((int) cards.charAt(i)).toString());
                }
                lastHandType = evaluateHand(countRanks(selected));
                selected.removeAllElements();
            } else {
                // the seat has no cards left: the game is over
                currentPlayer = mySeat;
                waitingServer = true;
                gameState = 4;
            }
        } else {
            playedCards[seat] = "pass";
            int previous;
            if ((previous = seat - 1) < 0) {
                previous = 2;
            }
            if (playedCards[previous].equals("pass")) {
                lastHandType = 0;
                for (int i = 0; i < 3; i++) {
                    playedCards[i] = "";
                }
            }
        }
        if (gameState != 4) {
            currentPlayer = seat + 1;
            if (currentPlayer > 2) {
                currentPlayer = 0;
            }
            if (currentPlayer == mySeat) {
                playedCards[mySeat] = "";
                startMusic();
            }
            actionCursor = 0;
            resetTimer(timerValue);
            clearHints();
            menuVisible = false;
            waitingServer = false;
        }
        if (GameFlow.currentState != 18 && currentPlayer == mySeat) {
            GameFlow.showScreen((byte) 18, null, null);
        }
        menuMode = 0;
        redrawAll = true;
        System.gc();
        Thread.yield();
    }

    private void onLandlordChosen(String msg) {
        callScore = msg.charAt(0);
        char timerValue = msg.charAt(1);
        landlordSeat = (byte) msg.charAt(2);
        currentPlayer = landlordSeat;
        for (int i = 0; i < 3; i++) {
            char card = msg.charAt(i + 3);
            bottomCards[i] = card;
            if (mySeat == landlordSeat
                    && !handCards.contains(new StringBuffer().append("").append((int) card).toString())) {
                handCards.addElement(new StringBuffer().append("").append((int) card).toString());
            }
        }
        if (mySeat == landlordSeat) {
            sortCards(handCards);
            for (int i = 0; i < 3; i++) {
                cardSelected[handCards.indexOf(new StringBuffer().append("").append(bottomCards[i]).toString())] = true;
            }
        }
        menuVisible = false;
        cardsLeft[landlordSeat] = 20;
        passCount = 0;
        resetTimer(timerValue);
        gameState = 3;
        if (GameFlow.currentState != 18 && currentPlayer == mySeat) {
            GameFlow.showScreen((byte) 18, null, null);
        }
        if (currentPlayer == mySeat) {
            startMusic();
        }
        redrawAll = true;
    }

    private void onBid(String msg) {
        char type = msg.charAt(0);
        char timerValue = msg.charAt(1);
        passCount = msg.charAt(2);
        char seat = msg.charAt(3);
        char bid = msg.charAt(4);
        if (mySeat == seat && type == '\0') {
            statusMessage = "\u53eb\u5206\u8d85\u65f6!\u7cfb\u7edf\u81ea\u52a8\u53eb\u5206!";
        }
        if (bid != '\0') {
            callScore = bid;
        }
        seatBids[seat] = bid;
        currentPlayer = seat + 1;
        if (currentPlayer > 2) {
            currentPlayer = 0;
        }
        resetTimer(timerValue);
        if (GameFlow.currentState != 18 && currentPlayer == mySeat) {
            GameFlow.showScreen((byte) 18, null, null);
        }
        if (currentPlayer == mySeat) {
            startMusic();
        }
        redrawAll = true;
        waitingServer = false;
    }

    private void onGameStart(String msg) {
        gameState = 0;
        for (int i = 0; i < 3; i++) {
            cardsLeft[i] = 17;
        }
        currentPlayer = msg.charAt(0);
        char timerValue = msg.charAt(1);
        mySeat = (byte) msg.charAt(2);
        String rest = msg.substring(3);
        handCards.removeAllElements();
        for (int i = 0; i < rest.length(); i++) {
            handCards.addElement(new StringBuffer().append("").append((int) rest.charAt(i)).toString());
        }
        sortCards(handCards);
        resetTimer(timerValue);
        resetRound();
        gameState = 1;
    }

    // Orders cards for display: jokers first, then by rank (ace, two, king, ... three)
    private static void sortCards(Vector cards) {
        int size = cards.size();
        for (int pass = 0; pass < size; pass++) {
            for (int j = 0; j < size - 1; j++) {
                int current = Integer.parseInt((String) cards.elementAt(j));
                int next = Integer.parseInt((String) cards.elementAt(j + 1));
                if (current < 52 && next >= 52) {
                    cards.setElementAt(new StringBuffer().append("").append(next).toString(), j);
                    cards.setElementAt(new StringBuffer().append("").append(current).toString(), j + 1);
                } else if (current >= 52 && next >= 52) {
                    if (next > current) {
                        cards.setElementAt(new StringBuffer().append("").append(next).toString(), j);
                        cards.setElementAt(new StringBuffer().append("").append(current).toString(), j + 1);
                    }
                } else if (current < 52 && current % 13 != 1 && next % 13 == 1) {
                    cards.setElementAt(new StringBuffer().append("").append(next).toString(), j);
                    cards.setElementAt(new StringBuffer().append("").append(current).toString(), j + 1);
                } else if (current < 52 && current % 13 > 1 && next % 13 == 0) {
                    cards.setElementAt(new StringBuffer().append("").append(next).toString(), j);
                    cards.setElementAt(new StringBuffer().append("").append(current).toString(), j + 1);
                } else if (current < 52 && current % 13 > 1 && next < 52 && next % 13 > 1
                        && next % 13 > current % 13) {
                    cards.setElementAt(new StringBuffer().append("").append(next).toString(), j);
                    cards.setElementAt(new StringBuffer().append("").append(current).toString(), j + 1);
                }
            }
        }
    }

    private void tickStatus() {
        if (!statusMessage.equals("")) {
            messageTimer++;
            if (messageTimer >= 20) {
                messageTimer = 0;
                statusMessage = "";
                redrawAll = true;
            }
        }
    }

    public final void tickTimer() {
        if ((trusteeship || !waitingServer) && passCount < 3) {
            countdownTick++;
            if (countdownTick >= 10) {
                countdownTick = 0;
                countdown--;
                if (countdown < 0) {
                    countdown = countdownReset;
                    if (mySeat == currentPlayer) {
                        if (!trusteeship) {
                            waitingServer = true;
                        }
                        menuMode = 0;
                        redrawAll = true;
                    }
                }
            }
        }
    }

    private void resetTimer(int seconds) {
        countdownTick = 0;
        this.countdown = seconds;
        countdownReset = seconds;
    }

    private void handleBidInput() {
        if (mySeat == currentPlayer && callScore < 3) {
            if (GameScreen.leftPressed) {
                bidCursor--;
                if (bidCursor < 0) {
                    bidCursor = 3 - callScore;
                    return;
                }
            } else if (GameScreen.rightPressed) {
                bidCursor++;
                if (bidCursor > 3 - callScore) {
                    bidCursor = 0;
                    return;
                }
            } else if (GameScreen.firePressed) {
                int bidValue = 0;
                if (bidCursor + callScore < 3) {
                    bidValue = bidCursor + callScore + 1;
                }
                waitingServer = true;
                GameFlow.sendCommand(new StringBuffer().append("43010").append((char) bidValue).toString());
            }
        }
    }

    private void handlePlayInput() {
        if (trusteeship) {
            if (GameScreen.firePressed) {
                GameFlow.sendCommand("");
                waitingServer = true;
                return;
            }
        } else {
            if (currentPlayer == mySeat) {
                if (GameScreen.lastKeyPressed == Canvas.KEY_NUM7) {
                    playSelectedCards();
                } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM9) {
                    passTurn();
                } else if (GameScreen.lastKeyPressed == Canvas.KEY_STAR) {
                    selectHint();
                }
            }
            if (menuVisible) {
                if (GameScreen.leftPressed) {
                    actionCursor--;
                    if (actionCursor < 0) {
                        actionCursor = 2;
                        return;
                    }
                } else if (GameScreen.rightPressed) {
                    actionCursor++;
                    if (actionCursor > 2) {
                        actionCursor = 0;
                        return;
                    }
                } else {
                    if (GameScreen.downPressed || GameScreen.softRightPressed) {
                        menuVisible = false;
                        menuMode = 0;
                        buttonsDirty = true;
                        return;
                    }
                    if (GameScreen.firePressed || GameScreen.softLeftPressed && mySeat == currentPlayer) {
                        if (actionCursor == 1) {
                            selectHint();
                            return;
                        }
                        if (actionCursor == 0) {
                            passTurn();
                            return;
                        }
                        if (actionCursor == 2) {
                            playSelectedCards();
                            return;
                        }
                    }
                }
            } else if (GameScreen.upPressed) {
                if (cardCursor >= 10) {
                    cardCursor -= 10;
                    return;
                }
                if (currentPlayer == mySeat) {
                    menuVisible = true;
                    actionCursor = 2;
                    menuMode = 1;
                    buttonsDirty = true;
                    return;
                }
            } else if (GameScreen.downPressed) {
                if (cardCursor < 10) {
                    if (cardCursor + 10 < handCards.size()) {
                        cardCursor += 10;
                        return;
                    }
                    cardCursor = handCards.size() - 1;
                    return;
                }
            } else if (GameScreen.leftPressed) {
                cardCursor--;
                if (cardCursor < 0) {
                    cardCursor = handCards.size() - 1;
                    return;
                }
            } else if (GameScreen.rightPressed) {
                cardCursor++;
                if (cardCursor > handCards.size() - 1) {
                    cardCursor = 0;
                    return;
                }
            } else if (GameScreen.firePressed) {
                if (cardSelected[cardCursor]) {
                    cardSelected[cardCursor] = false;
                    return;
                }
                cardSelected[cardCursor] = true;
            }
        }
    }

    private void selectHint() {
        autoSelectHint(true);
    }

    private void passTurn() {
        if (lastHandType != 0) {
            sendPass();
        } else {
            statusMessage = "";
        }
        menuMode = 0;
    }

    private void playSelectedCards() {
        Vector selected = new Vector(15);
        int count = handCards.size();
        for (int i = 0; i < count; i++) {
            if (cardSelected[i]) {
                selected.addElement((String) handCards.elementAt(i));
            }
        }
        if (selected.size() == 0) {
            statusMessage = "\u8fd8\u6ca1\u9009\u8981\u51fa\u7684\u724c!";
        } else {
            int handType;
            if ((handType = evaluateHand(countRanks(selected))) == 0) {
                clearSelection();
                statusMessage = "\u4e0d\u7b26\u5408\u51fa\u724c\u89c4\u5219";
            } else if (canBeat(lastHandType, handType) != 0 && lastHandType != 0) {
                statusMessage = "\u6ca1\u6709\u4e0a\u5bb6\u724c\u5927!";
            } else {
                int selectedCount = selected.size();
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < selectedCount; i++) {
                    buffer.append((char) Integer.parseInt((String) selected.elementAt(i)));
                }
                waitingServer = true;
                GameFlow.sendCommand(new StringBuffer().append("43030").append((char) roundToken)
                        .append(buffer.toString()).toString());
                cardCursor = 0;
                buffer.delete(0, buffer.length());
            }
        }
        selected.removeAllElements();
        System.gc();
        Thread.yield();
        menuMode = 0;
    }

    // Hand type codes: kind * 100000 + length * 100 + highest rank index;
    // 440100+ is a bomb, 440117 the joker pair, 0 an invalid hand
    private static int evaluateHand(int[] ranks) {
        int count = 0;
        int maxCount = 0;
        int[] topRanks = new int[15];
        int highest = 0;
        int[] groups = {0, 0, 0, 0, 0};
        int result = 0;
        boolean sequential = false;
        for (int rank = 14; rank >= 0; rank--) {
            groups[ranks[rank]]++;
            if (ranks[rank] > maxCount) {
                count = 1;
                highest = rank;
                maxCount = ranks[rank];
                topRanks[0] = rank;
            } else if (ranks[rank] == maxCount) {
                count++;
                topRanks[count - 1] = rank;
            }
        }
        if (count > 1 && topRanks[0] - topRanks[count - 1] == count - 1) {
            sequential = true;
        }
        switch (maxCount) {
            case 1:
                if (sequential && topRanks[0] < 12 && count > 4) {
                    result = 110000 + count * 100 + highest;
                    break;
                }
                if (topRanks[0] == 14 && sequential && count == 2) {
                    result = 440117;
                    break;
                }
                if (!sequential && groups[1] == 1) {
                    result = 110100 + highest;
                    break;
                }
                result = 0;
                break;
            case 2:
                if (sequential && groups[1] == 0 && topRanks[0] < 12 && count > 2) {
                    result = 200000 + count * 100 + highest;
                    break;
                }
                if (!sequential && groups[2] == 1 && groups[1] == 0) {
                    result = 220100 + highest;
                    break;
                }
                result = 0;
                break;
            case 3:
                if (sequential) {
                    if (groups[2] + groups[1] == 0 && topRanks[0] < 12) {
                        result = 330000 + count * 100 + highest;
                        break;
                    }
                    if (groups[3] - groups[2] == 0 && groups[1] == 0 && topRanks[0] < 12) {
                        result = 320000 + count * 100 + highest;
                        break;
                    }
                    if ((groups[3] - groups[1] == 0 && groups[2] == 0 || groups[3] - groups[2] == 1 && groups[1] == 0)
                            && topRanks[0] < 12) {
                        result = 310000 + count * 100 + highest;
                        break;
                    }
                    result = 0;
                    break;
                }
                if (groups[1] == 0 && groups[2] == 0 && groups[3] == 1) {
                    result = 330100 + highest;
                }
                if (groups[1] == 0 && groups[2] == 1 && groups[3] == 1) {
                    result = 320100 + highest;
                }
                if (groups[1] == 1 && groups[2] == 0 && groups[3] == 1) {
                    result = 310100 + highest;
                }
                break;
            case 4:
                if (groups[4] == 1 && groups[3] == 0 && groups[2] + groups[1] == 2) {
                    if (groups[2] == 2) {
                        result = 420100 + highest;
                        break;
                    }
                    if (groups[1] == 2) {
                        result = 410100 + highest;
                        break;
                    }
                    result = 0;
                    break;
                }
                if (groups[4] == 1 && groups[3] + groups[2] + groups[1] == 0) {
                    result = 440100 + highest;
                    break;
                }
                result = 0;
                break;
            default:
                break;
        }
        return result;
    }

    private static int canBeat(int lastType, int currentType) {
        if (currentType > lastType) {
            if (currentType > 440000) {
                return 0;
            }
            if (currentType - lastType < 20) {
                return 0;
            }
        }
        return 1;
    }

    // Counts cards per rank: index 0 is three ... 11 ace, 12 two, 13 and 14 the jokers
    private static int[] countRanks(Vector cards) {
        int[] counts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int size = cards.size();
        for (int i = 0; i < size; i++) {
            int card;
            if ((card = Integer.parseInt((String) cards.elementAt(i))) < 52) {
                card %= 13;
            }
            switch (card) {
                case 0:
                    counts[11]++;
                    break;
                case 1:
                    counts[12]++;
                    break;
                case 2:
                    counts[0]++;
                    break;
                case 3:
                    counts[1]++;
                    break;
                case 4:
                    counts[2]++;
                    break;
                case 5:
                    counts[3]++;
                    break;
                case 6:
                    counts[4]++;
                    break;
                case 7:
                    counts[5]++;
                    break;
                case 8:
                    counts[6]++;
                    break;
                case 9:
                    counts[7]++;
                    break;
                case 10:
                    counts[8]++;
                    break;
                case 11:
                    counts[9]++;
                    break;
                case 12:
                    counts[10]++;
                    break;
                case 52:
                    counts[13]++;
                    break;
                case 53:
                    counts[14]++;
                    break;
                default:
                    break;
            }
        }
        return counts;
    }

    private static int cardIndex(int card) {
        int index = 0;
        if (card >= 3 && card <= 13) {
            index = card - 1;
        } else if (card == 14) {
            index = 0;
        } else if (card == 15) {
            index = 1;
        } else if (card == 16) {
            index = 52;
        } else if (card == 17) {
            index = 53;
        }
        return index;
    }

    // Lists every combination in the hand that can beat the given hand type
    private Vector findCombinations(int[] counts, int handType) {
        Vector combos = new Vector();
        if (handType != 0) {
            if (handType > 100000 && handType < 200000) {
                if (handType >= 110100 && handType < 110120) {
                    int base = handType - 110100;
                    int length = counts.length;
                    for (int k = base + 1; k < length; k++) {
                        if (counts[k] > 0) {
                            combos.addElement(new String[]{new StringBuffer().append("").append(cardIndex(k + 3)).toString()});
                        }
                    }
                } else if (handType >= 110500 && handType < 113000) {
                    int runLength = (handType - 110000) / 100;
                    int base = (handType - 110000) % 100;
                    int limit = counts.length - 3;
                    boolean complete = true;
                    for (int top = base + 1; top < limit; top++) {
                        int bottom = top - runLength;
                        for (int k = top; k > bottom; k--) {
                            if (counts[k] == 0) {
                                complete = false;
                                top = k + runLength - 1;
                                break;
                            }
                        }
                        if (complete) {
                            String[] cards = new String[runLength];
                            for (int k = 0; k < runLength; k++) {
                                cards[k] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                            }
                            combos.addElement(cards);
                        } else {
                            complete = true;
                        }
                    }
                }
            } else if (handType > 200000 && handType < 300000) {
                if (handType > 200200 && handType < 220000) {
                    int runLength = (handType - 200000) / 100;
                    int base = (handType - 200000) % 100;
                    int limit = counts.length - 3;
                    boolean complete = true;
                    for (int top = base + 1; top < limit; top++) {
                        int bottom = top - runLength;
                        for (int k = top; k > bottom; k--) {
                            if (counts[k] < 2) {
                                complete = false;
                                top = k + runLength - 1;
                                break;
                            }
                        }
                        if (complete) {
                            String[] cards = new String[runLength * 2];
                            for (int k = 0; k < runLength; k++) {
                                cards[k * 2] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 2 + 1] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                            }
                            combos.addElement(cards);
                        } else {
                            complete = true;
                        }
                    }
                } else {
                    int base = handType - 220100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] >= 2) {
                            combos.addElement(new String[]{new StringBuffer().append("").append(cardIndex(k + 3)).toString(),
                                    new StringBuffer().append("").append(cardIndex(k + 3)).toString()});
                        }
                    }
                }
            } else if (handType > 300000 && handType < 400000) {
                if (handType > 330200) {
                    int runLength = (handType - 330000) / 100;
                    int base = (handType - 330000) % 100;
                    int limit = counts.length - 3;
                    boolean complete = true;
                    for (int top = base + 1; top < limit; top++) {
                        int bottom = top - runLength;
                        for (int k = top; k > bottom; k--) {
                            if (counts[k] < 3) {
                                complete = false;
                                top = k + runLength - 1;
                                break;
                            }
                        }
                        if (complete) {
                            String[] cards = new String[runLength * 3];
                            for (int k = 0; k < runLength; k++) {
                                cards[k * 3] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 3 + 1] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 3 + 2] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                            }
                            combos.addElement(cards);
                        } else {
                            complete = true;
                        }
                    }
                } else if (handType >= 320200 && handType < 329000) {
                    int runLength = (handType - 320000) / 100;
                    int base = (handType - 320000) % 100;
                    int limit = counts.length - 3;
                    boolean complete = true;
                    for (int top = base + 1; top < limit; top++) {
                        int bottom = top - runLength;
                        for (int k = top; k > bottom; k--) {
                            if (counts[k] < 3) {
                                complete = false;
                                top = k + runLength - 1;
                                break;
                            }
                        }
                        if (complete) {
                            String[] cards = new String[runLength * 5];
                            for (int k = 0; k < runLength; k++) {
                                cards[k * 3] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 3 + 1] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 3 + 2] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                            }
                            int pairs = 0;
                            boolean found = false;
                            int pairLimit = counts.length - 2;
                            for (int k = 0; k < pairLimit; k++) {
                                if (counts[k] > 1 && (k > top || k <= top - runLength)) {
                                    cards[runLength * 3 + 2 * pairs] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                                    cards[runLength * 3 + 2 * pairs + 1] = new StringBuffer().append("").append(cardIndex(k + 3))
                                            .toString();
                                    pairs++;
                                }
                                if (pairs == runLength) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                combos.addElement(cards);
                            }
                        } else {
                            complete = true;
                        }
                    }
                } else if (handType >= 310200 && handType < 319000) {
                    int runLength = (handType - 310000) / 100;
                    int base = (handType - 310000) % 100;
                    int limit = counts.length - 3;
                    boolean complete = true;
                    for (int top = base + 1; top < limit; top++) {
                        int bottom = top - runLength;
                        for (int k = top; k > bottom; k--) {
                            if (counts[k] < 3) {
                                complete = false;
                                top = k + runLength - 1;
                                break;
                            }
                        }
                        if (complete) {
                            String[] cards = new String[runLength * 4];
                            for (int k = 0; k < runLength; k++) {
                                cards[k * 3] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 3 + 1] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                                cards[k * 3 + 2] = new StringBuffer().append("").append(cardIndex(top - k + 3)).toString();
                            }
                            int singles = 0;
                            boolean found = false;
                            int length = counts.length;
                            for (int k = 0; k < length; k++) {
                                if (counts[k] > 0 && (k > top || k <= top - runLength)) {
                                    cards[runLength * 3 + singles] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                                    singles++;
                                }
                                if (singles == runLength) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                combos.addElement(cards);
                            }
                        } else {
                            complete = true;
                        }
                    }
                } else if (handType >= 330100 && handType < 330200) {
                    int base = handType - 330100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] == 3) {
                            combos.addElement(new String[]{new StringBuffer().append("").append(cardIndex(k + 3)).toString(),
                                    new StringBuffer().append("").append(cardIndex(k + 3)).toString(),
                                    new StringBuffer().append("").append(cardIndex(k + 3)).toString()});
                        }
                    }
                } else if (handType >= 320100 && handType < 320200) {
                    int base = handType - 320100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] == 3) {
                            String[] cards = new String[5];
                            cards[0] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[1] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[2] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            int pairLimit = counts.length - 2;
                            boolean found = false;
                            for (int m = 0; m < pairLimit; m++) {
                                if (counts[m] == 2 && m != k) {
                                    cards[3] = new StringBuffer().append("").append(cardIndex(m + 3)).toString();
                                    cards[4] = new StringBuffer().append("").append(cardIndex(m + 3)).toString();
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                combos.addElement(cards);
                            }
                        }
                    }
                } else if (handType >= 310100 && handType < 310200) {
                    int base = handType - 310100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] == 3) {
                            String[] cards = new String[4];
                            cards[0] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[1] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[2] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            int length = counts.length;
                            boolean found = false;
                            for (int m = 0; m < length; m++) {
                                if (counts[m] > 0 && m != k) {
                                    cards[3] = new StringBuffer().append("").append(cardIndex(m + 3)).toString();
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                combos.addElement(cards);
                            }
                        }
                    }
                }
            } else if (handType > 400000 && handType < 440117) {
                if (handType >= 440100) {
                    int base = handType - 440100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] == 4) {
                            combos.addElement(new String[]{new StringBuffer().append("").append(cardIndex(k + 3)).toString(),
                                    new StringBuffer().append("").append(cardIndex(k + 3)).toString(),
                                    new StringBuffer().append("").append(cardIndex(k + 3)).toString(),
                                    new StringBuffer().append("").append(cardIndex(k + 3)).toString()});
                        }
                    }
                } else if (handType >= 420100 && handType < 440100) {
                    int base = handType - 420100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] == 4) {
                            String[] cards = new String[8];
                            cards[0] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[1] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[2] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[3] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            int pairLimit = counts.length - 2;
                            boolean found = false;
                            int pairs = 0;
                            for (int m = 0; m < pairLimit; m++) {
                                if (counts[m] == 2 && m != k) {
                                    cards[4 + pairs * 2] = new StringBuffer().append("").append(cardIndex(m + 3)).toString();
                                    cards[5 + pairs * 2] = new StringBuffer().append("").append(cardIndex(m + 3)).toString();
                                    pairs++;
                                }
                                if (pairs == 2) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                combos.addElement(cards);
                            }
                        }
                    }
                } else if (handType >= 410100 && handType < 440100) {
                    int base = handType - 410100;
                    int limit = counts.length - 2;
                    for (int k = base + 1; k < limit; k++) {
                        if (counts[k] == 4) {
                            String[] cards = new String[6];
                            cards[0] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[1] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[2] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            cards[3] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                            int length = counts.length;
                            boolean found = false;
                            int singles = 0;
                            for (int m = 0; m < length; m++) {
                                if (counts[m] > 0 && m != k) {
                                    cards[4 + singles] = new StringBuffer().append("").append(cardIndex(m + 3)).toString();
                                    singles++;
                                }
                                if (singles == 2) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                combos.addElement(cards);
                            }
                        }
                    }
                }
            }
            // any bomb beats hands below a bomb
            if (handType < 440100) {
                int limit = counts.length - 2;
                for (int k = 0; k < limit; k++) {
                    String[] cards = new String[4];
                    if (counts[k] == 4) {
                        for (int m = 0; m < 4; m++) {
                            cards[m] = new StringBuffer().append("").append(cardIndex(k + 3)).toString();
                        }
                        combos.addElement(cards);
                    }
                }
            }
            if (handType < 440117 && counts[13] == 1 && counts[14] == 1) {
                combos.addElement(new String[]{"52", "53"});
            }
        } else if (handType == 0) {
            int length = counts.length;
            for (int k = 0; k < length; k++) {
                if (counts[k] > 0) {
                    combos.addElement(new String[]{new StringBuffer().append("").append(cardIndex(k + 3)).toString()});
                }
            }
        }
        return combos;
    }

    private void autoSelectHint(boolean hintMode) {
        if (!hintsRefreshed) {
            hintCombos = findCombinations(countRanks(handCards), lastHandType);
            hintCount = hintCombos.size();
            hintsRefreshed = true;
        }
        if (!hintCombos.isEmpty()) {
            if (hintMode) {
                clearSelection();
                if (hintIndex >= hintCount) {
                    hintIndex = 0;
                }
                String[] hint = (String[]) hintCombos.elementAt(hintIndex);
                int length = hint.length;
                for (int i = 0; i < length; i++) {
                    int card;
                    if ((card = Integer.parseInt(hint[i])) == 52) {
                        cardSelected[handCards.indexOf(new StringBuffer().append("").append(card).toString())] = true;
                    } else if (card == 53) {
                        cardSelected[handCards.indexOf(new StringBuffer().append("").append(card).toString())] = true;
                    } else {
                        int best = 0;
                        for (int suit = 0; suit < 4; suit++) {
                            int index;
                            if ((index = handCards.indexOf(new StringBuffer().append("").append(card + suit * 13)
                                    .toString())) >= best && !cardSelected[index]) {
                                best = index;
                            }
                        }
                        cardSelected[best] = true;
                    }
                }
                hintIndex++;
            }
        } else {
            sendPass();
        }
    }

    private void sendPass() {
        clearSelection();
        waitingServer = true;
        GameFlow.sendCommand(new StringBuffer().append("43030").append((char) roundToken).toString());
    }

    private void clearSelection() {
        int count = handCards.size();
        for (int i = 0; i < count; i++) {
            cardSelected[i] = false;
        }
    }

    private void clearHints() {
        hintCombos.removeAllElements();
        hintsRefreshed = false;
        hintCount = 0;
        hintIndex = 0;
    }

    private void paintStatus(Graphics g) {
        if (!statusMessage.equals("")) {
            g.setColor(16777215);
            g.fillRect(0, 83, 128, 20);
            g.setColor(0);
            g.drawRect(0, 83, 127, 19);
            g.setColor(16711680);
            g.drawString(statusMessage, 64, 85, 17);
        }
    }

    private void paintCallScore(Graphics g) {
        if (gameState == 3) {
            g.drawImage(scoreBoardImage, 53, 38, 0);
            String text = Integer.toString(callScore);
            int len = text.length();
            int startX = 56;
            if (len == 1) {
                startX += 4;
            }
            for (int i = 0; i < len; i++) {
                int digit = Integer.parseInt(new Character(text.charAt(i)).toString());
                g.setClip(startX + 6 * i, 46, 6, 5);
                g.drawImage(timerImage, startX + 6 * i, 46 - digit * 5, 0);
                startX += 2;
            }
            GameScreen.setFullClip(g);
        }
    }

    private void paintPlayedCards(Graphics g) {
        if (gameState == 3 || gameState == 6 || gameState == 4 || gameState == 5) {
            int seat = currentPlayer;
            for (int n = 0; n < 3; n++) {
                String cards;
                int cardCount;
                if ((cardCount = (cards = playedCards[seat]).length()) > 0 && !cards.equals("pass")) {
                    int x;
                    int y;
                    if (seat == mySeat) {
                        x = 62 - cardCount * 9 / 2;
                        y = 66;
                    } else if (seat != mySeat + 1 && seat != mySeat - 2) {
                        x = 4;
                        y = 38;
                    } else {
                        if (cardCount < 5) {
                            x = 122 - cardCount * 9;
                        } else {
                            x = 77;
                        }
                        y = 38;
                    }
                    for (int i = 0; i < cardCount; i++) {
                        if (i != 0 && i % 5 == 0 && seat != mySeat) {
                            x -= 45;
                            y += 8;
                        }
                        paintCard(g, x, y, cards.charAt(i));
                        x += 9;
                    }
                } else if (cards.equals("pass")) {
                    int x;
                    int y;
                    if (seat == mySeat) {
                        x = 52;
                        y = 66;
                    } else if (seat != mySeat + 1 && seat != mySeat - 2) {
                        x = 4;
                        y = 38;
                    } else {
                        x = 102;
                        y = 38;
                    }
                    g.drawImage(passImage, x, y, 0);
                }
                if (++seat > 2) {
                    seat = 0;
                }
            }
        }
    }

    private void paintPlayPanel(Graphics g) {
        if (gameState == 3 && trusteeship) {
            g.drawImage(resumeImage, 40, 61, 0);
            g.setColor(16711680);
            g.drawRect(39, 60, 45, 15);
            g.drawRect(40, 61, 43, 13);
            if (waitingServer) {
                g.drawImage(GameScreen.waitingImage, 56, 61, 0);
                return;
            }
        } else if (gameState == 3 && mySeat == currentPlayer) {
            int x = 29;
            if (!waitingServer) {
                for (int i = 0; i < 3; i++) {
                    paintPlayChip(g, x, 61, i);
                    if (i == actionCursor && menuVisible) {
                        g.setColor(16711680);
                        g.drawRect(x - 1, 60, 29, 15);
                        g.drawRect(x, 61, 27, 13);
                    }
                    x += 30;
                }
                GameScreen.setFullClip(g);
                return;
            }
            g.setColor(0);
            g.drawString("", 64, 61, 17);
        }
    }

    private void paintBidPanel(Graphics g) {
        if (gameState == 2) {
            if (mySeat == currentPlayer && passCount < 3 && callScore < 3) {
                int option = 0;
                int x = 29 + callScore * 13;
                for (int score = callScore; score < 4; score++) {
                    paintBidChip(g, x, 61, score);
                    if (option == bidCursor) {
                        g.setColor(16711680);
                        g.drawRect(x - 1, 60, 23, 15);
                        g.drawRect(x, 61, 21, 13);
                    }
                    x += 24;
                    option++;
                }
                GameScreen.setFullClip(g);
                return;
            }
            if (passCount < 3 && callScore < 3) {
                g.setColor(0);
                g.drawString(new StringBuffer().append("").append(playerNames[currentPlayer]).append("")
                        .toString(), 64, 61, 17);
                return;
            }
            if (passCount == 3 || callScore == 3) {
                g.setColor(0);
                if (callScore > 0) {
                    g.drawString(new StringBuffer().append("").append(callScore)
                            .append("").toString(), 64, 61, 17);
                    return;
                }
                g.drawString("", 64, 61, 17);
            }
        }
    }

    private void paintBidChip(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 22, 14);
        g.drawImage(callScoreImage, x, y - frame * 14, 0);
        GameScreen.setFullClip(g);
    }

    private void paintPlayChip(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 28, 14);
        g.drawImage(playCardImage, x, y - frame * 14, 0);
        GameScreen.setFullClip(g);
    }

    private void paintTurnMarker(Graphics g) {
        if (mySeat == currentPlayer && waitingServer) {
            g.drawImage(GameScreen.waitingImage, 9, 80, 0);
            return;
        }
        if (passCount < 3 && gameState != 6) {
            int x = 0;
            int y = 0;
            int order;
            if ((order = currentPlayer - mySeat) < 0) {
                order += 3;
            }
            switch (order) {
                case 0:
                    x = 6;
                    y = 72;
                    break;
                case 1:
                    x = 84;
                    y = 6;
                    break;
                case 2:
                    x = 29;
                    y = 6;
                    break;
                default:
                    break;
            }
            g.drawImage(lightImage, x, y, 0);
            // the countdown digits blink every other second
            if (countdown % 2 == 0) {
                g.setColor(16777215);
                g.fillRect(x + 1, y + 1, 15, 11);
                String text = Integer.toString(countdown);
                int len = text.length();
                x += 2;
                y += 4;
                if (len == 1) {
                    x += 3;
                }
                for (int i = 0; i < len; i++) {
                    int digit = Integer.parseInt(new Character(text.charAt(i)).toString());
                    g.setClip(x + 6 * i, y, 6, 5);
                    g.drawImage(numberImage, x + 6 * i, y - digit * 5, 0);
                    x++;
                }
                GameScreen.setFullClip(g);
            }
        }
    }

    private void paintBottomCards(Graphics g) {
        if (gameState != 6) {
            for (int i = 0; i < 3; i++) {
                paintCard(g, 51 + i * 9, 5, bottomCards[i]);
            }
        }
    }

    private void paintHandCards(Graphics g) {
        int count = handCards.size();
        int x = 29;
        int y;
        if (count > 10) {
            y = 77;
        } else {
            y = 89;
        }
        for (int i = 0; i < count; i++) {
            int card = Integer.parseInt((String) handCards.elementAt(i));
            if (cardSelected[i]) {
                paintCard(g, x, y - 3, card);
            } else {
                paintCard(g, x, y, card);
            }
            if (i == cardCursor && gameState == 3 && !menuVisible && !trusteeship) {
                g.drawImage(cardArrowImage, x - 3, y - 18, 0);
            }
            // the hand wraps to a second row after ten cards
            if (i == 9) {
                x = 29;
                y = 89;
            } else {
                x += 9;
            }
        }
    }

    private void paintSeatInfo(Graphics g) {
        int seat = mySeat;
        for (int i = 0; i < 3; i++) {
            String text = playerNames[seat];
            g.setColor(0);
            int x;
            int y;
            if (i == 0) {
                x = 6;
                y = 88;
            } else if (i == 1) {
                x = 105;
                y = 8;
                if (text != null && seat == currentPlayer) {
                    g.drawString(text, 104, 29, 24);
                }
            } else {
                x = 6;
                y = 8;
                if (text != null && seat == currentPlayer) {
                    g.drawString(text, 27, 29, 0);
                }
            }
            if (i > 0) {
                paintCardsLeft(g, x, y, seat);
            }
            if (seat == landlordSeat) {
                g.drawImage(landlordImage, x, y, 0);
            } else if (text != null) {
                g.drawImage(seatSmallIcons[seat], x, y, 0);
            }
            if (text != null) {
                GameScreen.drawLevelBar(g, x - 1, y - 2, seatScores[seat]);
            }
            if (gameState == 2 && seatBids[seat] != -1) {
                int frame;
                if ((frame = seatBids[seat] - 1) < 0) {
                    frame = 3;
                }
                paintBidChip(g, x - 2, y, frame);
            }
            if (++seat > 2) {
                seat = 0;
            }
        }
    }

    private void paintCardsLeft(Graphics g, int x, int top, int seat) {
        int y = top + 1 + 20;
        int count;
        if ((count = cardsLeft[seat]) <= 3) {
            g.setColor(16751052);
        } else {
            g.setColor(16777215);
        }
        g.fillRect(x, y, 18, 11);
        g.setColor(3355443);
        g.drawRect(x, y, 17, 10);
        String text = Integer.toString(count);
        int len = text.length();
        int startX = 0;
        int startY = y + 3;
        if (len == 1) {
            startX = x + 6;
        } else if (len == 2) {
            startX = x + 2;
        }
        for (int i = 0; i < len; i++) {
            int digit = Integer.parseInt(new Character(text.charAt(i)).toString());
            g.setClip(startX + 6 * i, startY, 6, 5);
            g.drawImage(numberImage, startX + 6 * i, startY - digit * 5, 0);
            startX++;
        }
        GameScreen.setFullClip(g);
    }

    // 0..51: suit * 13 + rank, 52 and 53: jokers, 100: face-down card
    private void paintCard(Graphics g, int x, int y, int card) {
        g.setClip(x, y, 11, 17);
        if (card != 100) {
            GameScreen.drawImageClamped(g, cardFaceImage, x, y, 11, 17, 0);
        }
        int suit = card / 13;
        int rank = card % 13;
        int row = 1;
        if (suit == 0 || suit == 3) {
            row = 0;
        }
        if (card == 52) {
            GameScreen.drawImageClamped(g, cardFaceImage, x, y, 11, 17, 3);
        } else if (card == 53) {
            GameScreen.drawImageClamped(g, cardFaceImage, x, y, 11, 17, 2);
        } else if (card == 100) {
            GameScreen.drawImageClamped(g, cardFaceImage, x, y, 11, 17, 1);
        } else {
            GameScreen.drawImageClamped(g, cardColorImage, x + 1, y + 8, 7, 8, suit);
            g.setClip(x + 2, y + 2, 5, 5);
            if (rank == 0) {
                g.drawImage(cardNumberImage, x + 2, y + 2 - 65 - row * 14 * 5, 0);
            } else if (rank == 1) {
                g.drawImage(cardNumberImage, x + 2, y + 2 - 10 - row * 14 * 5, 0);
            } else if (rank == 9) {
                g.setClip(x + 0, y + 2, 5, 5);
                g.drawImage(cardNumberImage, x + 0, y + 2 - 5 - row * 14 * 5, 0);
                g.setClip(x + 3, y + 2, 5, 5);
                g.drawImage(cardNumberImage, x + 3, y + 2 - 0 - row * 14 * 5, 0);
            } else if (rank < 9) {
                g.drawImage(cardNumberImage, x + 2, y + 2 - (rank + 1) * 5 - row * 14 * 5, 0);
            } else {
                g.drawImage(cardNumberImage, x + 2, y + 2 - rank * 5 - row * 14 * 5, 0);
            }
        }
        GameScreen.setFullClip(g);
    }
}
