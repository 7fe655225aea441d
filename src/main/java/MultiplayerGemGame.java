import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MultiplayerGemGame extends BaseCanvas {
    private Vector messages = new Vector(5, 5);

    private int visibleRows;

    private int scrollOffset;

    private byte scrollSteps;

    private Player music;

    private Image boardBg;

    private Image gemSheet;

    private Image navIcons;

    private Image cursorSprite;

    private Image comboDigits;

    private Image boardBuffer;

    private Graphics boardBufferGraphics;

    private Image titleIcon;

    private Image chairSmall;

    private Image readyBadge;

    private Image pushButton;

    private Image gameOverWord;

    private Image gameOverTeam;

    private Image gameOverNike;

    private Image selectionMarker;

    private Image arrowSprite;

    private Image gameOverSelectBg;

    private Image smallDigits;

    private Random rng;

    private boolean redrawBackground;

    private boolean redrawBoard;

    private byte stage;

    private byte optionMode;

    private boolean redrawPlayerList;

    private boolean redrawScores;

    private boolean redrawNav;

    private boolean introPhase;

    private boolean swapping;

    private boolean matchFound;

    private boolean cascading;

    private int refillCount;

    private boolean reverting;

    private boolean reverseActive;

    private short reverseTicks;

    private boolean lockActive;

    private short lockTicks;

    private boolean freezeActive;

    private short freezeTicks;

    private boolean flashActive;

    private byte flashTicks;

    private byte pendingEffect;

    private Vector undoHistory;

    private int focusIndex;

    private boolean focusHighlight;

    private byte[][] gemTypes;

    private byte[][] gemPowers;

    private boolean[][] gemMarked;

    private byte[][] dropColumns;

    private byte[] slotCounters;

    private byte comboLevel;

    private byte levelBase;

    private byte levelStep;

    private byte syncTicks;

    private byte cursorCol;

    private byte cursorRow;

    private byte prevCursorCol;

    private byte prevCursorRow;

    private byte selCol;

    private byte selRow;

    private byte prevSelCol;

    private byte prevSelRow;

    private byte swapTypeA;

    private byte swapTypeB;

    private int swapAx;

    private int swapAy;

    private int swapBx;

    private int swapBy;

    private byte swapDir;

    private byte animFrame;

    private byte swapTicks;

    private byte fallTicks;

    private byte matchTicks;

    private byte pulseTick;

    private byte blinkTick;

    private byte wobbleTick;

    private byte shakeTick;

    private boolean resultReady;

    private boolean rosterShown;

    private boolean rosterRedraw;

    private byte bestCombo;

    private long startTime;

    private int winCount;

    private int loseCount;

    private String resultText;

    private int rosterSelected;

    private int nameScrollX;

    private int nameScrollDelay;

    private String awardText;

    private boolean loaded;

    private boolean[] slotEmpty;

    private Image[] slotAvatars;

    private Image[] slotMiniAvatars;

    private String[] slotNames;

    private int[] slotScores;

    private int[] slotDeltas;

    private int[] slotTeams;

    private boolean[] slotReady;

    private int[] slotPoints;

    private int localSlot;

    private Image[] rosterImages;

    private String[] rosterNames;

    private int[] rosterScores;

    private int[] rosterDeltas;

    private String[] slotLabels;

    private int labelTicks;

    private int labelX;

    private int labelWidth;

    private int labelIndex;

    private int teamIndex;

    private boolean localReady;

    private byte pulseCounter;


    public final void enter() {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        gemSheet = GameScreen.loadImage("");
        navIcons = GameScreen.loadImage("");
        cursorSprite = GameScreen.loadImage("bsddp_selector");
        comboDigits = GameScreen.loadImage("bsddp_combo_number");
        boardBuffer = Image.createImage(100, 100);
        boardBufferGraphics = boardBuffer.getGraphics();
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyBadge = GameScreen.loadImage("room_ready");
        pushButton = GameScreen.loadImage("push_button");
        gameOverWord = GameScreen.loadImage("game_over_word");
        gameOverTeam = GameScreen.loadImage("game_over_team");
        gameOverNike = GameScreen.loadImage("game_over_nike");
        selectionMarker = GameScreen.loadImage("");
        arrowSprite = GameScreen.loadImage("arrow");
        gameOverSelectBg = GameScreen.loadImage("game_over_select_bg");
        smallDigits = GameScreen.loadImage("small_number_black");
        gemTypes = new byte[8][8];
        gemPowers = new byte[8][8];
        gemMarked = new boolean[8][8];
        dropColumns = new byte[8][2];
        slotCounters = new byte[5];
        undoHistory = new Vector(3, 2);
        stage = 0;
        optionMode = 0;
    }


    public final void exit() {
        GameScreen.waitingImage = null;
        boardBg = null;
        gemSheet = null;
        navIcons = null;
        cursorSprite = null;
        comboDigits = null;
        boardBuffer = null;
        boardBufferGraphics = null;
        titleIcon = null;
        chairSmall = null;
        readyBadge = null;
        pushButton = null;
        gameOverWord = null;
        gameOverTeam = null;
        gameOverNike = null;
        selectionMarker = null;
        arrowSprite = null;
        gameOverSelectBg = null;
        smallDigits = null;
        if (music != null) {
            music = null;
        }
        slotEmpty = null;
        GameFlow.releaseArray(slotAvatars);
        slotAvatars = null;
        GameFlow.releaseArray(slotMiniAvatars);
        slotMiniAvatars = null;
        GameFlow.releaseArray(slotNames);
        slotNames = null;
        slotScores = null;
        slotDeltas = null;
        slotTeams = null;
        slotReady = null;
        rosterImages = null;
        rosterNames = null;
        rosterScores = null;
        rosterDeltas = null;
        GameFlow.releaseArray(slotLabels);
        slotLabels = null;
        messages.removeAllElements();
        messages = null;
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
        stage = -1;
        gemTypes = null;
        gemPowers = null;
        gemMarked = null;
        dropColumns = null;
        slotCounters = null;
        undoHistory.removeAllElements();
        undoHistory = null;
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
    }


    public final void update() {
        if (stage == 0) {
            startRound();
            stage = 1;
        } else if (stage == 1) {
            if (swapping) {
                updateSwap();
            } else if (matchFound) {
                updateMatch();
            } else if (cascading) {
                updateCascade();
            } else if (refillCount > 0) {
                updateRefill();
            } else if (introPhase) {
                updateIntro();
            } else if (!thawFrozenGems()) {
                handleInput();
            }

            updateTimers();
            updateScroller();
            updateNotice();
            GameScreen.resetKeys(false);
        } else if (stage == 2) {
            GameScreen.resetKeys(false);
        } else if ((stage == 3) || (stage == 4)) {
            if ((GameScreen.firePressed || GameScreen.softLeftPressed) || GameScreen.softRightPressed) {
                if (resultReady) {
                    resultReady = false;
                    GameScreen.addWrappedLines(resultText, messages, 116);
                } else if (!rosterShown) {
                    rosterShown = true;
                    rosterSelected = localSlot;
                    rosterRedraw = true;
                } else {
                    GameFlow.releaseArray(rosterImages);
                    rosterImages = null;
                    GameFlow.releaseArray(rosterNames);
                    rosterNames = null;
                    rosterScores = null;
                    rosterDeltas = null;
                    stage = 5;
                }

                GameScreen.resetKeys(false);
                return;
            }

            if (GameScreen.upPressed || GameScreen.downPressed) {
                if (rosterShown) {
                    rosterRedraw = true;

                    do {
                        if (GameScreen.upPressed) {
                            rosterSelected--;

                            if (rosterSelected < 0) {
                                rosterSelected = (rosterImages.length - 1);
                            }
                        } else {
                            rosterSelected++;

                            if (rosterSelected > (rosterImages.length - 1)) {
                                rosterSelected = 0;
                            }
                        }
                    } while (rosterImages[rosterSelected] == null);

                    nameScrollX = 40;
                    nameScrollDelay = 0;
                    GameScreen.resetKeys(false);
                    return;
                }

                if (GameScreen.upPressed) {
                    if ((scrollSteps == 0) || (scrollSteps == 2)) {
                        scrollOffset--;

                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    int t;

                    if (GameScreen.downPressed && ((scrollSteps == 0) || (scrollSteps == 2))) {
                        if (((t = messages.size()) > visibleRows) && (scrollOffset < (t - visibleRows))) {
                            scrollOffset++;
                        }
                    }
                }

                scrollSteps++;

                if (scrollSteps > 2) {
                    scrollSteps = 2;
                }

                GameScreen.resetKeys(true);
            }
        } else if (stage == 5) {
            if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
                if (GameScreen.teamCount > 0) {
                    teamIndex--;

                    if (teamIndex < 0) {
                        teamIndex = 0;
                    }
                }
            } else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
                if (GameScreen.teamCount > 0) {
                    teamIndex++;

                    if (teamIndex > (GameScreen.teamCount - 1)) {
                        teamIndex = (GameScreen.teamCount - 1);
                    }
                }
            } else if ((GameScreen.softLeftPressed || GameScreen.firePressed) && !GameScreen.awaitingSeatReply) {
                if (localReady) {
                    GameFlow.sendCommand("");
                } else if (GameScreen.teamCount == 0) {
                    GameFlow.sendCommand((String.valueOf(20300 + GameScreen.gameId)) + '\u0000');
                } else {
                    GameFlow.sendCommand((String.valueOf(20300 + GameScreen.gameId)) + (char)(teamIndex + 1));
                }

                GameScreen.awaitingSeatReply = true;
            } else if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
                GameFlow.sendCommand("");
                GameScreen.awaitingSeatReply = true;
            }

            GameScreen.resetKeys(false);
        }
    }


    public final void paint(Graphics g) {
        synchronized(this) {
            if (stage == 1) {
                if (redrawBackground) {
                    g.drawImage(boardBg, 0, 0, 0);
                    redrawBackground = false;
                }

                if (redrawBoard) {
                    drawBoard(g);
                    redrawBoard = false;
                }

                if (introPhase) {
                    drawIntro(g);
                } else if (swapping) {
                    drawSwap(g);
                } else if (matchFound) {
                    drawMatch(g);
                } else if (cascading) {
                    drawCascade(g);
                } else if (refillCount > 0) {
                    drawRefill(g);
                } else {
                    drawSelection(g);
                    drawCursor(g);
                }

                drawPlayerList(g);
                drawScoreBars(g);
                drawNavIcons(g);
                drawTicker(g);
                drawOptionBar(g);
            } else if (stage == 2) {
                drawWaiting(g);
                drawScoreBars(g);
                drawTicker(g);
                drawNavIcons(g);
            } else if (stage == 3) {
                drawResult(g, true);
            } else if (stage == 4) {
                drawResult(g, false);
            } else if (stage == 5) {
                drawLobby(g);
            }
        }
    }


    private void drawOptionBar(Graphics g) {
        if (optionMode == 2) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(0xffffff);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            GameScreen.drawOutlinedText(g, 26316, 0xffffff, 0xffffff, BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);

            if (BaseCanvas.optionIndex > 0) {
                GameScreen.drawImageClamped(g, arrowSprite, 20, 115, 13, 13, 0);
            }

            if (BaseCanvas.optionIndex < (BaseCanvas.options.length - 1)) {
                GameScreen.drawImageClamped(g, arrowSprite, 95, 115, 13, 13, 1);
            }
        }
    }


    private void drawTicker(Graphics g) {
        if (BaseCanvas.noticeActive && (optionMode != 2) && (pendingEffect == -1)) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);

            if (BaseCanvas.noticeKind == 0) {
                g.setColor(14021116);
            } else {
                g.setColor(0xffccff);
            }

            g.fillRect(20, 115, 88, 12);
            GameScreen.setColorByIndex(g, BaseCanvas.noticeColorIndex);
            g.setClip(19, 114, 90, 14);
            GameScreen.drawCenteredText(g, BaseCanvas.noticeText, BaseCanvas.noticeX, 121, false);
            GameScreen.setFullClip(g);
        } else if (!BaseCanvas.noticeActive && (pendingEffect == -1) && (optionMode != 2) &&
                      BaseCanvas.scrolling) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(0xffffff);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            g.setColor(0);
            GameScreen.drawCenteredText(g, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
            GameScreen.setFullClip(g);
        } else if ((pendingEffect == -1) && (optionMode != 2)) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(0xffffff);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);

            if (slotLabels != null) {
                labelTicks++;

                if (labelTicks >= 10) {
                    labelTicks = 0;
                    labelX -= 15;

                    if ((-(labelX - 19)) > labelWidth) {
                        nextLabel();
                    }
                }

                g.setColor(0);
                GameScreen.drawCenteredText(g, slotLabels[labelIndex], labelX, 121, false);
            }

            GameScreen.setFullClip(g);
        }
    }


    private void drawScoreBars(Graphics g) {
        if (redrawScores) {
            redrawScores = false;

            for (int i = 0; i < slotEmpty.length; i++) {
                if (!slotEmpty[i]) {
                    int team = slotTeams[i];
                    int w = (slotPoints[i] * 20) / 200;
                    g.setColor(0);
                    g.drawRect(103, 24 + (27 * i), 21, 5);

                    if (team <= 1) {
                        g.setColor(16734715);
                    } else if (team == 2) {
                        g.setColor(16724736);
                    } else if (team == 3) {
                        g.setColor(6151688);
                    } else if (team == 4) {
                        g.setColor(16762368);
                    }

                    g.fillRect(104, 25 + (27 * i), w, 4);
                }
            }

            g.setClip(5, 105, 14, 5);
            g.drawImage(boardBg, 0, 0, 0);
            GameScreen.setFullClip(g);

            String s = Integer.toString(slotPoints[localSlot]);
            int n = s.length();
            int x = 5;

            for (int i = 0; i < n; i++) {
                int digit = Integer.parseInt(s.substring(i, i + 1));
                GameScreen.drawImageClamped(g, smallDigits, x, 105, 4, 5, digit);
                x += 5;
            }
        }
    }


    private void drawPlayerList(Graphics g) {
        if (redrawPlayerList || focusHighlight) {
            for (int i = 0; i < slotEmpty.length; i++) {
                if (!slotEmpty[i] && (redrawPlayerList || (focusHighlight && (focusIndex == i)))) {
                    if (focusHighlight && (focusIndex == i)) {
                        g.setClip(104, 4 + (27 * i), 20, 19);
                        g.drawImage(boardBg, 0, 0, 0);
                        GameScreen.setFullClip(g);
                    } else {
                        g.drawImage(slotMiniAvatars[i], 106, 5 + (27 * i), 0);

                        if (localSlot == i) {
                            g.drawImage(selectionMarker, 115, 4 + (27 * i), 0);
                        }

                        GameScreen.drawLevelBar(g, 104, 4 + (27 * i), slotScores[i]);
                    }
                }
            }

            redrawPlayerList = false;
        }
    }


    private void drawLobby(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 6, 120, 108);

        int y = 2;

        for (int i = 0; i < 4; i++) {
            g.setColor(0x325d);
            g.drawRect(8, y - 1, 23, 23);

            if (i < slotEmpty.length) {
                if (!slotEmpty[i]) {
                    g.drawImage(slotAvatars[i], 9, y, 0);

                    if ((i == localSlot) && !slotReady[localSlot]) {
                        g.drawImage(selectionMarker, 23, y - 2, 0);
                    }

                    GameScreen.drawLevelBar(g, 5, y + 3, slotScores[i]);
                    g.setColor(0);
                    GameScreen.drawCenteredText(g, slotNames[i], 35, y + 11, false);

                    if (slotReady[i]) {
                        g.drawImage(readyBadge, 28, y - 2, 0);
                    }
                } else {
                    GameScreen.drawImageClamped(g, chairSmall, 9, y, 22, 22, 0);
                }
            } else {
                GameScreen.drawImageClamped(g, chairSmall, 9, y, 22, 22, 5);
            }

            y += 24;
        }

        if (localReady) {
            GameScreen.drawImageClamped(g, gameOverWord, 5, 114, 45, 12, 0);
        } else {
            GameScreen.drawImageClamped(g, gameOverWord, 5, 114, 45, 12, 1);
        }

        GameScreen.drawImageClamped(g, gameOverWord, 78, 114, 45, 12, 2);

        if ((GameScreen.teamCount > 0) && !localReady) {
            int x = 8;

            for (int i = 0; i < GameScreen.teamCount; i++) {
                GameScreen.drawImageClamped(g, gameOverTeam, x, 99, 37, 14, i);

                if (i == teamIndex) {
                    g.drawImage(gameOverNike, (i == 0) ? (x + 30) : (x + 13), 97, 0);
                }

                if (i == 0) {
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


    private void drawResult(Graphics g, boolean won) {
        if (!rosterShown || rosterRedraw) {
            GameScreen.drawDialogSmall(g);

            if (won) {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(g, 0xff0000, 0xffffff, 0xffffff, "", 31, 9, 0);
            } else {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(g, 39219, 0xffffff, 0xffffff, "", 31, 9, 0);
            }
        }

        drawPushButton(g);

        if (rosterShown) {
            if (rosterRedraw) {
                rosterRedraw = false;

                int y = 17;

                for (int i = 0; i < 4; i++) {
                    g.setColor(0x325d);
                    g.drawRect(8, y - 1, 23, 23);

                    if (i < rosterImages.length) {
                        if (rosterImages[i] != null) {
                            g.drawImage(rosterImages[i], 9, y, 0);

                            if (i == localSlot) {
                                g.drawImage(selectionMarker, 23, y - 2, 0);
                            }

                            GameScreen.drawLevelBar(g, 5, y + 3, rosterScores[i]);

                            if (rosterDeltas[i] > 0) {
                                g.setColor(0xff0000);
                            } else {
                                g.setColor(0);
                            }

                            GameScreen.drawImageClamped(g, gameOverSelectBg, 34, 18 + (24 * i), 87, 22, 1);
                            g.setClip(40, 20 + (24 * i), 75, 18);

                            if (i != rosterSelected) {
                                GameScreen.drawCenteredText(g, rosterNames[i], 40, 20 + (24 * i) + 9, false);
                            }

                            GameScreen.setFullClip(g);
                        } else {
                            GameScreen.drawImageClamped(g, chairSmall, 9, y, 22, 22, 0);
                        }
                    } else {
                        GameScreen.drawImageClamped(g, chairSmall, 9, y, 22, 22, 5);
                    }

                    y += 24;
                }
            }

            if (rosterDeltas[rosterSelected] > 0) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0);
            }

            GameScreen.drawImageClamped(g, gameOverSelectBg, 34, 18 + (24 * rosterSelected), 87, 22, 0);
            g.setClip(40, 20 + (24 * rosterSelected), 75, 18);

            nameScrollDelay++;

            if (nameScrollDelay > 5) {
                nameScrollDelay--;

                int width;

                if ((width = GameScreen.font.stringWidth(rosterNames[rosterSelected])) > 75) {
                    nameScrollX -= 4;

                    if ((-(nameScrollX - 40)) > ((width - 75) + 4)) {
                        nameScrollX += 4;
                    }
                }
            }

            GameScreen.drawCenteredText(g, rosterNames[rosterSelected], nameScrollX, 20 + (24 * rosterSelected) + 9, false);
            GameScreen.setFullClip(g);
        } else {
            g.setClip(6, 18, 116, 92);
            g.setColor(2249984);

            int y = 18;
            int lineCount = messages.size();
            int end = lineCount;
            boolean moreBelow = false;

            if ((lineCount - scrollOffset) > visibleRows) {
                end = scrollOffset + visibleRows;
                moreBelow = true;
            }

            for (int k = scrollOffset; k < end; k++) {
                g.drawString((String)messages.elementAt(k), 6, y, 0);
                y += GameScreen.lineHeight;
            }

            GameScreen.setFullClip(g);

            if (scrollOffset > 0) {
                GameScreen.drawArrow(g, 105, 12, 0, true);
            }

            if (moreBelow) {
                GameScreen.drawArrow(g, 105, 110, 1, true);
            }
        }
    }


    public final void onKeyPressed(int i) {
    }


    public final void onKeyReleased(int i) {
    }


    public final void requestRedraw() {
        redrawBackground = true;
        redrawBoard = true;
        pendingEffect = -1;
        redrawScores = true;
        redrawPlayerList = true;
        redrawNav = true;
        rosterRedraw = true;
    }


    public final void handleMessage(int i, String s) {
        switch (i) {
        case 149000:
            if (!loaded) {
                GameFlow.showScreen((byte)1, "", null);

                if (GameFlow.musicEnabled) {
                    GameFlow.startMusic();
                }

                slotAvatars = new Image[GameScreen.seatsPerTable];
                slotMiniAvatars = new Image[GameScreen.seatsPerTable];
                slotNames = new String[GameScreen.seatsPerTable];
                slotScores = new int[GameScreen.seatsPerTable];
                slotDeltas = new int[GameScreen.seatsPerTable];
                slotTeams = new int[GameScreen.seatsPerTable];
                slotEmpty = new boolean[GameScreen.seatsPerTable];
                slotReady = new boolean[GameScreen.seatsPerTable];
                slotPoints = new int[GameScreen.seatsPerTable];
                slotLabels = new String[GameScreen.seatsPerTable];

                int table = GameScreen.mySeat / GameScreen.seatsPerTable;
                localSlot = GameScreen.mySeat - (table * GameScreen.seatsPerTable);
                boardBg = GameScreen.loadImage("");
                chairSmall = GameScreen.loadImage("room_chair_small");

                int idx = 0;

                for (int src = table * GameScreen.seatsPerTable; src < ((table * GameScreen.seatsPerTable) + GameScreen.seatsPerTable); src++) {
                    if (!GameScreen.seatCells[src].equals("0")) {
                        slotEmpty[idx] = false;
                        slotNames[idx] = GameScreen.extractField(GameScreen.seatCells[src], 11);
                        slotScores[idx] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[src], 7));
                        slotTeams[idx] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[src], 18));
                        Image avatar = Image.createImage(22, 22);
                        Graphics avatarGraphics = avatar.getGraphics();
                        GameScreen.drawImageUnclamped(avatarGraphics, chairSmall, 0, 0, 22, 22, slotTeams[idx]);
                        GameScreen.drawGlyphText(avatarGraphics, 2, 3, GameScreen.extractField(GameScreen.seatCells[src], 15));
                        slotAvatars[idx] = avatar;
                        Image miniAvatar = Image.createImage(18, 18);
                        Graphics miniGraphics = miniAvatar.getGraphics();
                        miniGraphics.drawImage(boardBg, -108, -3, 0);
                        GameScreen.drawGlyphText(miniGraphics, 0, 0, GameScreen.extractField(GameScreen.seatCells[src], 15));
                        slotMiniAvatars[idx] = miniAvatar;
                    } else {
                        slotEmpty[idx] = true;
                    }

                    idx++;
                }

                visibleRows = (92 / GameScreen.lineHeight);
                GameFlow.releaseArray(GameScreen.seatCells);
                GameScreen.seatCells = null;
            }

            GameScreen.glyphImage = null;
            rng = null;
            rng = new Random(s.charAt(0));
            levelBase = (byte)s.charAt(1);
            levelStep = (byte)s.charAt(2);

            if (!loaded) {
                loaded = true;
                char count;
                BaseCanvas.options = new String[count = s.charAt(3)];

                int p = 5;

                for (int n = 0; n < count; n++) {
                    int end = s.indexOf((char)65534, p);
                    BaseCanvas.options[n] = ("") + n + "." + s.substring(p, end);
                    p = end + 1;
                }
            }

            String[] seatDirections = {
                    "", "", "", ""
                };

            for (int n = 0; n < slotEmpty.length; n++) {
                if (!slotEmpty[n] && (n != localSlot)) {
                    slotLabels[n] = ((GameScreen.showSeatDirections) ? seatDirections[n] : String.valueOf(n + 1) + "") + "" + slotNames[n] + "" +
                                      slotScores[n] + "" + GameFlow.rankTitle(slotScores[n]);
                } else {
                    slotLabels[n] = null;
                }
            }

            System.gc();
            Thread.yield();
            stage = 0;
            GameFlow.showScreen((byte)18, null, null);
            break;
        case 149010:
            handleGameOver(s, true);
            break;
        case 149011:
            handleGameOver(s, false);
            break;
        case 149030:

            int seat = s.charAt(0);

            if (seat != localSlot) {
                slotPoints[seat] = s.charAt(1);
            }

            redrawScores = true;
            break;
        case 149100:
            BaseCanvas.scrollQueue.addElement(s);
        }
    }


    private synchronized void handleGameOver(String s, boolean won) {
        if (stage == 1) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }

        if (won) {
            stage = 3;
            winCount++;
        } else {
            stage = 4;
            loseCount++;
        }

        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }

        int n = s.indexOf((char)65534);
        int n2 = s.indexOf((char)65534, n + 1);
        String scoreEntries = s.substring(0, n);
        String bonusEntries = s.substring(n + 1, n2);
        awardText = s.substring(n2 + 1);
        int start = 0;
        int end;

        while ((end = scoreEntries.indexOf((char)65533, start)) != -1) {
            String entry = scoreEntries.substring(start, end);
            char seat = entry.charAt(0);
            char sign = entry.charAt(1);
            char amount = entry.charAt(2);

            if (sign == '\u0000') {
                slotScores[seat] += amount;
                slotDeltas[seat] = amount;

                if (seat == localSlot) {
                    GameFlow.myScore += amount;
                    GameFlow.myRounds++;
                    GameFlow.myWins++;
                    GameFlow.gamesPlayed++;
                }
            } else {
                slotScores[seat] -= amount;
                slotDeltas[seat] = -(amount);

                if (seat == localSlot) {
                    GameFlow.myScore -= amount;

                    if (GameFlow.myScore < 0) {
                        GameFlow.myScore = 0;
                    }

                    GameFlow.lossCount++;
                    GameFlow.gamesPlayed++;
                }
            }

            start = end + 1;
        }

        rosterNames = new String[slotAvatars.length];
        start = 0;
        char bonusPoints = '\u0000';
        char bonusGain = '\u0000';

        while ((end = bonusEntries.indexOf((char)65533, start)) != -1) {
            String entry = bonusEntries.substring(start, end);
            char seat = entry.charAt(0);
            char sign = entry.charAt(1);
            char bonus = entry.charAt(2);
            entry.charAt(3);
            char gain = entry.charAt(4);

            if ((sign == '\u0000') && (bonus > 0)) {
                rosterNames[seat] = ("(+" + (int)bonus) + ")";
                slotScores[seat] += bonus;
            }

            if (seat == localSlot) {
                bonusPoints = bonus;
                bonusGain = gain;
                GameFlow.myCrystals += gain;
                GameFlow.myCrystalsTotal += gain;
            }

            start = end + 1;
        }

        rosterImages = new Image[slotAvatars.length];
        System.arraycopy(slotAvatars, 0, rosterImages, 0, slotAvatars.length);
        rosterScores = new int[slotScores.length];
        System.arraycopy(slotScores, 0, rosterScores, 0, slotScores.length);
        rosterDeltas = new int[slotDeltas.length];
        System.arraycopy(slotDeltas, 0, rosterDeltas, 0, slotDeltas.length);

        for (int i = 0; i < rosterNames.length; i++) {
            rosterNames[i] = ((((("" + slotNames[i]) + "") + slotDeltas[i]) + ((rosterNames[i] == null) ? "" : rosterNames[i])) + "") +
                                 slotScores[i];
        }

        for (int i = 0; i < slotReady.length; i++) {
            slotReady[i] = false;
        }

        teamIndex = slotTeams[localSlot] - 1;

        if (awardText.equals("") && (bonusPoints <= 0) && (bonusGain <= 0)) {
            resultReady = false;
        } else {
            String summary = "";
            resultReady = true;

            if (!awardText.equals("")) {
                summary += "" + awardText;
            }

            if ((bonusPoints > 0) || (bonusGain > 0)) {
                summary = (summary + "");
            }

            if (bonusPoints > 0) {
                summary = (summary + "") + (int)bonusPoints;
            }

            if (bonusGain > 0) {
                summary = (summary + "") + (int)bonusGain;
            }

            GameScreen.addWrappedLines(summary, messages, 116);
        }

        int minutes = (int)(startTime / 60L);
        int seconds = (int)(startTime % 60L);
        resultText = ((((((((((((("") + minutes) + "") + seconds) + "") + bestCombo) + "") +
                      (winCount + loseCount)) + "") + winCount) + "") + loseCount) + "");

        if (!resultReady) {
            GameScreen.addWrappedLines(resultText, messages, 116);
        }
    }


    private void startRound() {
        requestRedraw();
        scrollOffset = 0;
        messages.removeAllElements();
        labelIndex = slotLabels.length - 1;
        nextLabel();
        awardText = null;
        teamIndex = 0;
        localReady = false;
        GameScreen.awaitingSeatReply = false;
        resultReady = false;
        rosterShown = false;
        bestCombo = 0;
        startTime = System.currentTimeMillis();
        resultText = null;
        rosterSelected = 0;
        nameScrollX = 40;
        introPhase = true;
        swapping = false;
        matchFound = false;
        cascading = false;
        refillCount = 0;
        reverting = false;
        reverseActive = false;
        lockActive = false;
        freezeActive = false;
        flashActive = false;
        GameScreen.resetKeys(false);
        animFrame = 0;
        pulseTick = 0;
        blinkTick = 0;
        wobbleTick = 0;
        swapTicks = matchTicks = fallTicks = (shakeTick = 0);
        reverseTicks = lockTicks = freezeTicks = 0;
        pendingEffect = -1;
        focusHighlight = false;
        undoHistory.removeAllElements();
        syncTicks = 0;
        cursorCol = cursorRow = 3;
        prevCursorCol = prevCursorRow = -1;
        selCol = selRow = -1;
        prevSelCol = prevSelRow = -1;
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        comboLevel = 0;

        for (int i = 0; i < slotPoints.length; i++) {
            slotPoints[i] = 0;
        }

        for (int i = 0; i < 5; i++) {
            slotCounters[i] = -1;
        }

        // deal boards until at least one move is possible
        fillBoard();

        while (!hasPossibleMove()) {
            fillBoard();
        }

        optionMode = 0;
    }


    private static void drawGem(Graphics g, Image sheet, int x, int y, int w, int h, int frame,
                                 boolean clipTop) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int spriteIndex = frame;
        x--;
        y -= 2;

        if (clipTop && (y < 4)) {
            g.setClip(x, 4, w, h - (4 - y));
        } else {
            g.setClip(x, y, w, h);
        }

        // frames past the animated gems are packed one per gem type
        if (frame > 27) {
            spriteIndex = (spriteIndex / 4) + 21;
        }

        g.drawImage(sheet, x, y - (spriteIndex * h), 0);
        g.setClip(cx, cy, cw, ch);
    }


    private void drawNavIcons(Graphics g) {
        if (redrawNav) {
            redrawNav = false;
            g.setClip(4, 116, 9, 9);
            g.drawImage(boardBg, 0, 0, 0);
            g.setClip(115, 116, 9, 9);
            g.drawImage(boardBg, 0, 0, 0);
            GameScreen.setFullClip(g);

            if (optionMode == 0) {
                GameScreen.drawImageClamped(g, navIcons, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(g, navIcons, 115, 116, 9, 9, 1);
            } else if ((optionMode == 1) || (optionMode == 2)) {
                GameScreen.drawImageClamped(g, navIcons, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(g, navIcons, 115, 116, 9, 9, 3);
            }
        }
    }


    private void drawRefill(Graphics g) {
        g.setClip(2, 2, 100, 100);
        g.drawImage(boardBg, 0, 0, 0);
        g.setClip(2, 2 + (animFrame * 12) + 2, 100, 100 - (animFrame * 12) - 2);
        g.drawImage(boardBuffer, 2, 2 + (animFrame * 12), 0);
        GameScreen.setFullClip(g);
    }


    private void drawIntro(Graphics g) {
        g.setClip(2, 2, 100, 100);
        g.drawImage(boardBg, 0, 0, 0);
        g.setClip(2, 2, 100, animFrame * 12 + 2);
        g.drawImage(boardBuffer, 2, 2 - ((8 - animFrame) * 12), 0);
        GameScreen.setFullClip(g);
    }


    private void drawCascade(Graphics g) {
        int gx = 3;
        int gy = 3;

        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                if ((r <= dropColumns[c][0]) && ((r > 0) || (dropColumns[c][1] >= 1))) {
                    g.setClip(gx + 1, gy + 1, 12, 12);
                    g.drawImage(boardBg, 0, 0, 0);
                    drawGem(g, gemSheet, gx, gy - (((1 - fallTicks) * dropColumns[c][1]) * 12), 16, 17, gemTypes[r][c] *
                      4, true);
                }

                gy += 12;
            }

            gx += 12;
            gy = 3;
        }

        GameScreen.setFullClip(g);
    }


    private void drawMatch(Graphics g) {
        int frame;

        if ((frame = matchTicks / 1) == 4) {
            g.drawImage(boardBuffer, 2, 2, 0);
        }

        int gx = 3;
        int gy = 3;

        for (int i = 0; i < 8; i++) {
            for (int k = 0; k < 8; k++) {
                if (gemMarked[i][k]) {
                    g.setClip(gx + 1, gy + 1, 12, 12);
                    g.drawImage(boardBg, 0, 0, 0);
                }

                gx += 12;
            }

            gx = 3;
            gy += 12;
        }

        GameScreen.setFullClip(g);
        gx = 3;
        gy = 3;

        for (int i = 0; i < 8; i++) {
            for (int k = 0; k < 8; k++) {
                if (gemMarked[i][k]) {
                    if ((frame >= 0) && (frame <= 3)) {
                        drawGem(g, gemSheet, gx, gy, 16, 17, gemTypes[i][k] *
                          4 + frame, true);
                    } else {
                        GameScreen.drawImageClamped(g, comboDigits, gx + 2, gy + 2, 8, 11, comboLevel *
                                 3 + frame - 4);
                    }
                }

                gx += 12;
            }

            gx = 3;
            gy += 12;
        }
    }


    private void drawSwap(Graphics g) {
        g.setClip(2 + (selCol * 12) + 2, 2 + (selRow * 12) + 2, 12, 12);
        g.drawImage(boardBg, 0, 0, 0);
        g.setClip(2 + (cursorCol * 12) + 2, 2 + (cursorRow * 12) + 2, 12, 12);
        g.drawImage(boardBg, 0, 0, 0);
        drawGem(g, gemSheet, swapAx - 1, swapAy - 1, 16, 17, swapTypeA *
          4, true);
        drawGem(g, gemSheet, swapBx - 1, swapBy - 1, 16, 17, swapTypeB *
          4, true);
        GameScreen.setFullClip(g);
    }


    private void drawSelection(Graphics g) {
        if ((selCol == -1) || (selRow == -1)) {
            return;
        }

        if ((prevSelCol != -1) && (prevSelRow != -1)) {
            g.setClip(2 + (prevSelCol * 12) + 2, 2 + (prevSelRow * 12) + 2, 12, 12);
            g.drawImage(boardBuffer, 2, 2, 0);
            GameScreen.setFullClip(g);
            prevSelCol = -1;
            prevSelRow = -1;
        }

        int gx = 2 + (selCol * 12) + 2;
        int gy = 2 + (selRow * 12) + 2;
        g.setColor(16711382);
        g.fillRect(gx, gy, 12, 12);
        int frame = 0;

        if ((pulseTick >= 0) && (pulseTick < 2)) {
            frame = gemTypes[selRow][selCol] * 4 + 1;
        } else {
            frame = gemTypes[selRow][selCol] * 4;
        }

        drawGem(g, gemSheet, gx - 1, gy - 1, 16, 17, frame, true);
    }


    private void drawCursor(Graphics g) {
        int selectFrame = 0;
        int frame = 0;

        if ((prevCursorCol != -1) && (prevCursorRow != -1)) {
            g.setClip((2 + (prevCursorCol * 12) + 2) - 1, (2 + (prevCursorRow * 12) + 2) -
                       1, 14, 14);
            g.drawImage(boardBuffer, 2, 2, 0);
            GameScreen.setFullClip(g);

            if ((prevCursorCol == selCol) && (prevCursorRow == selRow)) {
                drawSelection(g);
            }

            prevCursorCol = -1;
            prevCursorRow = -1;
        }

        g.setClip((2 + (cursorCol * 12) + 2) - 1, (2 + (cursorRow * 12) + 2) - 1, 14, 14);
        g.drawImage(boardBuffer, 2, 2, 0);
        GameScreen.setFullClip(g);

        int gx = 2 + (cursorCol * 12) + 2;
        int gy = 2 + (cursorRow * 12) + 2;

        if ((selCol != -1) && (selRow != -1)) {
            g.setColor(16711382);
            g.fillRect(gx, gy, 12, 12);
        }

        if ((pulseTick >= 0) && (pulseTick < 2)) {
            frame = gemTypes[cursorRow][cursorCol] * 4 + 1;
        } else {
            frame = gemTypes[cursorRow][cursorCol] * 4;
        }

        drawGem(g, gemSheet, gx - 1, gy - 1, 16, 17, frame, true);

        if ((blinkTick >= 0) && (blinkTick < 1)) {
            selectFrame = 0;
        } else {
            selectFrame = 1;
        }

        if (lockActive) {
            selectFrame = 0;
        }

        if (optionMode == 0) {
            if (!reverseActive) {
                GameScreen.drawImageClamped(g, cursorSprite, gx - 1, gy - 1, 14, 14, selectFrame);
            } else {
                GameScreen.drawImageClamped(g, cursorSprite, gx - 1, gy - 1, 14, 14, 2);
            }
        }
    }


    private void drawBoard(Graphics g) {
        boardBufferGraphics.drawImage(boardBg, -2, -2, 0);
        int gx = 1;
        int gy = 1;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                drawGem(boardBufferGraphics, gemSheet, gx, gy, 16, 17, gemTypes[row][col] *
                  4, false);

                gx += 12;
            }

            gx = 1;
            gy += 12;
        }

        g.drawImage(boardBuffer, 2, 2, 0);
    }


    private boolean hasPossibleMove() {
        boolean found = false;

        for (int r = 7; r >= 0; r--) {
            for (int c = 7; c >= 0; c--) {
                int type = gemTypes[r][c];

                for (int d = 3; d >= 0; d--) {
                    switch (d) {
                    case 0:
                        if ((r - 1) >= 0) {
                            found = checkMatch(type, c, r - 1, c, r, false);
                        }

                        break;
                    case 1:
                        if ((r + 1) < 8) {
                            found = checkMatch(type, c, r + 1, c, r, false);
                        }

                        break;
                    case 2:
                        if ((c - 1) >= 0) {
                            found = checkMatch(type, c - 1, r, c, r, false);
                        }

                        break;
                    case 3:
                        if ((c + 1) < 8) {
                            found = checkMatch(type, c + 1, r, c, r, false);
                        }
                    }

                    if (found) {
                        return true;
                    }
                }

                if (found) {
                    return true;
                }
            }

            if (found) {
                return true;
            }
        }

        return found;
    }


    private void fillBoard() {
        randomizeBoard();

        while (hasAnyMatch()) {
            randomizeBoard();
        }
    }


    private void randomizeBoard() {
        for (int r = 7; r >= 0; r--) {
            for (int c = 7; c >= 0; c--) {
                gemTypes[r][c] = (byte)((rng.nextInt() >>> 1) % 7);
                gemPowers[r][c] = -1;
                gemMarked[r][c] = false;
            }
        }
    }


    private boolean hasAnyMatch() {
        for (int r = 7; r >= 0; r--) {
            for (int c = 7; c >= 0; c--) {
                if (checkMatch(gemTypes[c][r], r, c, -1, -1, false)) {
                    return true;
                }
            }
        }

        return false;
    }


    private synchronized void finishRound() {
        if (stage == 1) {
            stage = 2;
        }

        redrawScores = true;
        pendingEffect = -1;

        if (stage == 2) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }

        GameFlow.sendCommand("");
    }


    private boolean thawFrozenGems() {
        if (freezeActive && (freezeTicks > 70)) {
            freezeTicks = 0;
            freezeActive = false;

            // types of 7 and above are frozen gems
            for (int s = 7; s >= 0; s--) {
                for (int t = 7; t >= 0; t--) {
                    if (gemTypes[s][t] >= (0 + 7)) {
                        gemTypes[s][t] -= (0 + 7);
                    }
                }
            }

            redrawBoard = true;

            for (int r = 7; r >= 0; r--) {
                for (int c = 7; c >= 0; c--) {
                    if (checkMatch(gemTypes[c][r], r, c, -1, -1, true)) {
                        matchFound = true;
                    }
                }
            }

            if (matchFound) {
                comboLevel++;
            }
        }

        return matchFound;
    }


    private void updateRefill() {
        if (animFrame == 0) {
            reverseActive = false;
            reverseTicks = 0;
            lockActive = false;
            lockTicks = 0;
            freezeActive = false;
            freezeTicks = 0;

            fillBoard();

            while (!hasPossibleMove()) {
                fillBoard();
            }
        }

        animFrame++;

        if (animFrame > 8) {
            animFrame = 0;
            refillCount = 0;
            introPhase = true;
            redrawBoard = true;
        }
    }


    private void updateIntro() {
        animFrame++;

        if (animFrame > 8) {
            animFrame = 0;
            introPhase = false;
        }
    }


    private void updateMatch() {
        matchTicks++;

        if (matchTicks == 1) {
            playMatchSound();
            return;
        }

        if ((matchTicks / 1) > 6) {
            matchTicks = 0;
            matchFound = false;

            if (slotPoints[localSlot] >= 200) {
                finishRound();
                return;
            }

            for (int c = 7; c >= 0; c--) {
                for (int r = 1; r >= 0; r--) {
                    dropColumns[c][r] = 0;
                }
            }

            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    if (gemMarked[r][c]) {
                        gemTypes[r][c] = -1;
                        gemMarked[r][c] = false;
                        dropColumns[c][0] = (byte)r;
                        dropColumns[c][1]++;
                    }
                }
            }

            for (int c = 7; c >= 0; c--) {
                nextGem:

                for (int r = 7; r >= 0; r--) {
                    if (gemTypes[c][r] == -1) {
                        if (c != 0) {
                            int src = c - 1;

                            while (true) {
                                if (src < 0) {
                                    continue nextGem;
                                }

                                if (gemTypes[src][r] != -1) {
                                    gemTypes[c][r] = gemTypes[src][r];
                                    gemTypes[src][r] = -1;

                                    if (gemPowers[src][r] != -1) {
                                        gemPowers[c][r] = gemPowers[src][r];
                                        gemPowers[src][r] = -1;
                                    }

                                    continue nextGem;
                                }

                                if (src == 0) {
                                    gemTypes[c][r] = (byte)((rng.nextInt() >>> 1) % 7);
                                }

                                src--;
                            }
                        } else {
                            gemTypes[c][r] = (byte)((rng.nextInt() >>> 1) % 7);
                        }
                    }
                }
            }

            cascading = true;
            redrawBoard = true;
        }
    }


    private void updateCascade() {
        fallTicks++;

        if (fallTicks > 1) {
            fallTicks = 0;
            cascading = false;
            boolean matched = false;

            for (int r = 7; r >= 0; r--) {
                for (int c = 7; c >= 0; c--) {
                    if (checkMatch(gemTypes[c][r], r, c, -1, -1, true)) {
                        matched = true;
                    }
                }
            }

            if ((comboLevel >= levelBase) &&
                        (((rng.nextInt() >>> 1) % 100) <
                                 (((comboLevel + 1) - levelBase) * levelStep))) {
                placePower();
            }

            if (matched) {
                comboLevel++;

                if (comboLevel > 9) {
                    comboLevel = 9;
                }

                if (comboLevel > bestCombo) {
                    bestCombo = comboLevel;
                }

                matchFound = true;
            } else {
                comboLevel = 0;

                while (!hasPossibleMove()) {
                    fillBoard();
                    refillCount++;
                }
            }
        }
    }


    private void placePower() {
        if (GameScreen.itemsEnabled) {
            int rr = (rng.nextInt() >>> 1) % 8;
            int cc = (rng.nextInt() >>> 1) % 8;

            while (gemPowers[rr][cc] != -1) {
                rr = (rng.nextInt() >>> 1) % 8;
                cc = (rng.nextInt() >>> 1) % 8;
            }

            gemPowers[rr][cc] = (byte)((rng.nextInt() >>> 1) % 5);
        }
    }


    private void updateSwap() {
        if (swapDir == 1) {
            swapAy -= 6;
            swapBy += 6;
        } else if (swapDir == 2) {
            swapAy += 6;
            swapBy -= 6;
        } else if (swapDir == 3) {
            swapAx -= 6;
            swapBx += 6;
        } else if (swapDir == 4) {
            swapAx += 6;
            swapBx -= 6;
        }

        swapTicks++;

        if (swapTicks > 2) {
            swapTicks = 0;
            swapping = false;
            GameScreen.resetKeys(false);

            if (!reverting) {
                if (checkMatch(gemTypes[cursorRow][cursorCol], cursorCol, cursorRow, -1, -1, true)) {
                    matchFound = true;
                }

                if (checkMatch(gemTypes[selRow][selCol], selCol, selRow, -1, -1, true)) {
                    matchFound = true;
                }

                if (!matchFound) {
                    // no match: swap the gems back
                    reverting = true;
                    swapGems();
                } else {
                    selCol = -1;
                    selRow = -1;
                    comboLevel++;
                }
            } else {
                selCol = -1;
                selRow = -1;
                reverting = false;
            }
        }
    }


    private boolean checkMatch(int type, int col, int row, int skipCol, int skipRow,
                             boolean mark) {
        boolean matched = false;

        if (checkLine(type, col, row, skipCol, skipRow, true, mark)) {
            matched = true;
        }

        if (checkLine(type, col, row, skipCol, skipRow, false, mark)) {
            matched = true;
        }

        return matched;
    }


    // Counts gems of the given type in a line through (col, row), ignoring the skipped cell;
    // three or more in a row is a match, which is marked and scored when requested.
    private boolean checkLine(int type, int col, int row, int skipCol, int skipRow, boolean vertical,
                             boolean mark) {
        boolean matched = false;
        boolean backOpen = true;
        boolean forwardOpen = true;
        boolean[][] inLine = new boolean[8][8];
        int total = 1;
        int newMarks = 0;

        if (!gemMarked[row][col]) {
            newMarks++;
        }

        inLine[row][col] = true;
        int pos;

        for (int i = 1; i < 8; i++) {
            if (vertical) {
                if (backOpen) {
                    if (((pos = row - i) >= 0) && (gemTypes[pos][col] == type) &&
                                         ((pos != skipRow) || (col != skipCol))) {
                        total++;

                        if (!gemMarked[pos][col]) {
                            newMarks++;
                        }

                        inLine[pos][col] = true;
                    } else {
                        backOpen = false;
                    }
                }

                if (forwardOpen) {
                    if (((pos = row + i) < 8) && (gemTypes[pos][col] == type) &&
                                         ((pos != skipRow) || (col != skipCol))) {
                        total++;

                        if (!gemMarked[pos][col]) {
                            newMarks++;
                        }

                        inLine[pos][col] = true;
                    } else {
                        forwardOpen = false;
                    }
                }
            } else {
                if (backOpen) {
                    if (((pos = col - i) >= 0) && (gemTypes[row][pos] == type) &&
                                         ((pos != skipCol) || (row != skipRow))) {
                        total++;

                        if (!gemMarked[row][pos]) {
                            newMarks++;
                        }

                        inLine[row][pos] = true;
                    } else {
                        backOpen = false;
                    }
                }

                if (forwardOpen) {
                    if (((pos = col + i) < 8) && (gemTypes[row][pos] == type) &&
                                         ((pos != skipCol) || (row != skipRow))) {
                        total++;

                        if (!gemMarked[row][pos]) {
                            newMarks++;
                        }

                        inLine[row][pos] = true;
                    } else {
                        forwardOpen = false;
                    }
                }
            }

            if (!backOpen && !forwardOpen) {
                break;
            }
        }

        if (total >= 3) {
            matched = true;

            if (mark) {
                for (int r = 7; r >= 0; r--) {
                    for (int c = 7; c >= 0; c--) {
                        if (inLine[r][c]) {
                            gemMarked[r][c] = true;
                        }
                    }
                }

                slotPoints[localSlot] += newMarks * (comboLevel + 1);
                redrawScores = true;
            }
        }

        return matched;
    }


    private void updateTimers() {
        if (flashActive) {
            flashTicks++;

            if (flashTicks > 20) {
                flashTicks = 0;
                flashActive = false;
            }
        }

        syncTicks++;

        if (syncTicks > 50) {
            syncTicks = 0;
            GameFlow.sendCommand(("49030") + (char)slotPoints[localSlot]);
        }

        pulseTick++;

        if (pulseTick > 5) {
            pulseTick = 0;
        }

        blinkTick++;

        if (blinkTick > 3) {
            blinkTick = 0;
        }

        wobbleTick++;

        if (wobbleTick > 6) {
            wobbleTick = 0;
        }

        shakeTick++;

        if (shakeTick > 5) {
            shakeTick = 0;
        }

        if (reverseActive) {
            reverseTicks++;

            if (reverseTicks > 50) {
                reverseTicks = 0;
                reverseActive = false;
            }
        }

        if (lockActive) {
            lockTicks++;

            if (lockTicks > 50) {
                lockTicks = 0;
                lockActive = false;
            }
        }

        if (freezeActive) {
            if (freezeTicks == 0) {
                int r = ((rng.nextInt() >>> 1) % 6) + 1;
                int c = ((rng.nextInt() >>> 1) % 6) + 1;

                while (gemTypes[c][r] > (0 + 7)) {
                    r = ((rng.nextInt() >>> 1) % 6) + 1;
                    c = ((rng.nextInt() >>> 1) % 6) + 1;
                }

                // freeze a cross of gems around the chosen cell
                if (gemTypes[c][r] < (0 + 7)) {
                    gemTypes[c][r] += (0 + 7);
                }

                if (gemTypes[c + 1][r] < (0 + 7)) {
                    gemTypes[c + 1][r] += (0 + 7);
                }

                if (gemTypes[c - 1][r] < (0 + 7)) {
                    gemTypes[c - 1][r] += (0 + 7);
                }

                if (gemTypes[c][r + 1] < (0 + 7)) {
                    gemTypes[c][r + 1] += (0 + 7);
                }

                if (gemTypes[c][r - 1] < (0 + 7)) {
                    gemTypes[c][r - 1] += (0 + 7);
                }

                redrawBoard = true;
            }

            freezeTicks++;
        }
    }


    private void handleInput() {
        if (optionMode == 0) {
            if (!lockActive) {
                if (GameScreen.upPressed || GameScreen.downPressed || GameScreen.leftPressed || GameScreen.rightPressed) {
                    prevCursorCol = cursorCol;
                    prevCursorRow = cursorRow;
                    pulseTick = 0;

                    if (GameFlow.musicEnabled) {
                        GameFlow.stopMusic();
                    }
                }

                if (GameScreen.upPressed) {
                    if (reverseActive) {
                        cursorRow++;

                        if (cursorRow > 7) {
                            cursorRow = 0;
                        }
                    } else {
                        cursorRow--;

                        if (cursorRow < 0) {
                            cursorRow = 7;
                        }
                    }
                } else if (GameScreen.downPressed) {
                    if (reverseActive) {
                        cursorRow--;

                        if (cursorRow < 0) {
                            cursorRow = 7;
                        }
                    } else {
                        cursorRow++;

                        if (cursorRow > 7) {
                            cursorRow = 0;
                        }
                    }
                } else if (GameScreen.leftPressed) {
                    if (reverseActive) {
                        cursorCol++;

                        if (cursorCol > 7) {
                            cursorCol = 0;
                        }
                    } else {
                        cursorCol--;

                        if (cursorCol < 0) {
                            cursorCol = 7;
                        }
                    }
                } else if (GameScreen.rightPressed) {
                    if (reverseActive) {
                        cursorCol--;

                        if (cursorCol < 0) {
                            cursorCol = 7;
                        }
                    } else {
                        cursorCol++;

                        if (cursorCol > 7) {
                            cursorCol = 0;
                        }
                    }
                } else if (GameScreen.firePressed) {
                    if ((selCol == -1) && (selRow == -1)) {
                        if (gemTypes[cursorRow][cursorCol] < (0 + 7)) {
                            selCol = cursorCol;
                            selRow = cursorRow;
                        }
                    } else if ((selCol != cursorCol) || (selRow != cursorRow)) {
                        if ((gemTypes[cursorRow][cursorCol] < (0 + 7)) &&
                                     ((((selCol == (cursorCol + 1)) || (selCol == (cursorCol - 1))) &&
                                                         (selRow == cursorRow)) ||
                                              (((selRow == (cursorRow + 1)) || (selRow == (cursorRow - 1))) &&
                                                       (selCol == cursorCol)))) {
                            swapGems();
                        } else if (gemTypes[cursorRow][cursorCol] < (0 + 7)) {
                            prevSelCol = selCol;
                            prevSelRow = selRow;
                            selCol = cursorCol;
                            selRow = cursorRow;
                        }
                    }
                }
            }

            if (GameScreen.softLeftPressed || GameScreen.softRightPressed) {
                optionMode = 2;
                requestRedraw();
                redrawNav = true;
            }

            return;
        } else if (optionMode == 2) {
            if (GameScreen.leftPressed) {
                BaseCanvas.optionIndex--;

                if (BaseCanvas.optionIndex < 0) {
                    BaseCanvas.optionIndex = 0;
                    return;
                }
            } else if (GameScreen.rightPressed) {
                BaseCanvas.optionIndex++;

                if (BaseCanvas.optionIndex > (BaseCanvas.options.length - 1)) {
                    BaseCanvas.optionIndex = (byte)(BaseCanvas.options.length - 1);
                    return;
                }
            } else if (GameScreen.firePressed || GameScreen.softLeftPressed) {
                GameFlow.sendCommand(("49100") + (char)BaseCanvas.optionIndex);
                optionMode = 0;
                redrawNav = true;
                return;
            } else if (GameScreen.softRightPressed) {
                optionMode = 0;
                redrawNav = true;
                return;
            }
        }
    }


    private void swapGems() {
        byte power = 0;
        swapTypeA = (gemTypes[cursorRow][cursorCol]);
        swapTypeB = (gemTypes[selRow][selCol]);
        gemTypes[cursorRow][cursorCol] = swapTypeB;
        gemTypes[selRow][selCol] = swapTypeA;
        power = gemPowers[cursorRow][cursorCol];
        gemPowers[cursorRow][cursorCol] = gemPowers[selRow][selCol];
        gemPowers[selRow][selCol] = power;
        swapAx = 2 + (cursorCol * 12) + 2;
        swapAy = 2 + (cursorRow * 12) + 2;
        swapBx = 2 + (selCol * 12) + 2;
        swapBy = 2 + (selRow * 12) + 2;

        if ((swapAx == swapBx) && (swapAy > swapBy)) {
            swapDir = 1;
        } else if ((swapAx == swapBx) && (swapAy < swapBy)) {
            swapDir = 2;
        } else if ((swapAy == swapBy) && (swapAx > swapBx)) {
            swapDir = 3;
        } else if ((swapAy == swapBy) && (swapAx < swapBx)) {
            swapDir = 4;
        }

        swapping = true;
        redrawBoard = true;
    }


    private void playMatchSound() {
        if (GameFlow.musicEnabled) {
            if (music == null) {
                music = GameFlow.createPlayer("", 1);
            }

            try {
                if (music != null) {
                    music.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public final void updateSeat(int seat, String data, int event) {
        synchronized(this) {
            if (seat == localSlot) {
                GameScreen.awaitingSeatReply = false;
            }

            switch (event) {
            case 0:
                updateSeat(seat, data);
                slotReady[seat] = false;
                break;
            case 2:
                slotEmpty[seat] = true;
                slotAvatars[seat] = null;
                slotMiniAvatars[seat] = null;
                slotNames[seat] = null;
                slotTeams[seat] = 0;
                slotReady[seat] = false;
                slotLabels[seat] = null;
                requestRedraw();
                nextLabel();
                break;
            case 4:
                if (seat == localSlot) {
                    localReady = true;
                }

                slotReady[seat] = true;
                updateSeat(seat, data);
                break;
            case 5:
                if (seat == localSlot) {
                    localReady = false;
                }

                slotReady[seat] = false;
                updateSeat(seat, data);
            }
        }
    }


    private void updateSeat(int seat, String data) {
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();
        slotEmpty[seat] = false;
        slotNames[seat] = GameScreen.extractField(data, 11);
        slotScores[seat] = Integer.parseInt(GameScreen.extractField(data, 7));
        slotTeams[seat] = Integer.parseInt(GameScreen.extractField(data, 18));
        Image avatar = Image.createImage(22, 22);
        Graphics avatarGraphics = avatar.getGraphics();
        GameScreen.drawImageUnclamped(avatarGraphics, chairSmall, 0, 0, 22, 22, slotTeams[seat]);
        GameScreen.drawGlyphText(avatarGraphics, 2, 3, GameScreen.extractField(data, 15));
        slotAvatars[seat] = null;
        slotAvatars[seat] = avatar;
        Image miniAvatar = Image.createImage(18, 18);
        Graphics miniGraphics = miniAvatar.getGraphics();
        miniGraphics.drawImage(boardBg, -108, -3, 0);
        GameScreen.drawGlyphText(miniGraphics, 0, 0, GameScreen.extractField(data, 15));
        slotMiniAvatars[seat] = null;
        slotMiniAvatars[seat] = miniAvatar;
        System.gc();
        Thread.yield();
    }


    private void nextLabel() {
        labelX = 109;
        boolean wrapped = false;

        for (int i = labelIndex; i < slotLabels.length; i++) {
            if ((slotLabels[i] != null) && (labelIndex != i)) {
                labelIndex = i;
                break;
            }

            if ((i == (slotLabels.length - 1)) && !wrapped) {
                wrapped = true;
                i = -1;
                labelIndex = slotLabels.length - 1;
            }
        }

        if (slotLabels[labelIndex] != null) {
            labelWidth = GameScreen.font.stringWidth(slotLabels[labelIndex]);
        }

        labelTicks = 0;
    }


    private void drawPushButton(Graphics g) {
        pulseCounter++;

        if (pulseCounter > 5) {
            pulseCounter = 0;
        }

        g.setColor(8433872);
        g.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(g, pushButton, 59, 113, 10, 13, (pulseCounter > 2) ? 1 : 0);
    }


    private void drawWaiting(Graphics g) {
        g.setColor(16777215);
        g.fillRect(4, 18, 96, 20);
        g.setColor(3355443);
        g.drawRect(4, 18, 95, 19);
        GameScreen.drawImageClamped(g, titleIcon, 6, 22, 24, 14, 0);
        GameScreen.drawOutlinedText(g, 16777215, 26316, 26316, "", 35, 28, 0);
    }


    private void updateScroller() {
        if (!BaseCanvas.noticeActive && (optionMode != 2) && BaseCanvas.scrolling && (pendingEffect == -1)) {
            BaseCanvas.scrollTick++;

            if (BaseCanvas.scrollTick >= 10) {
                BaseCanvas.scrollTick = 0;
                BaseCanvas.scrollX -= 20;

                if ((-(BaseCanvas.scrollX - 19)) > BaseCanvas.scrollWidth) {
                    BaseCanvas.scrolling = false;
                    BaseCanvas.scrollText = null;
                    requestRedraw();
                }
            }
        } else if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling) {
            if (!BaseCanvas.scrollQueue.isEmpty() && (pendingEffect == -1)) {
                String s = (String)BaseCanvas.scrollQueue.firstElement();
                BaseCanvas.scrollQueue.removeElementAt(0);
                s.charAt(0);
                BaseCanvas.scrollText = s.substring(1);
                BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
                BaseCanvas.scrollX = 109;
                BaseCanvas.scrolling = true;
            }
        }
    }


    private void updateNotice() {
        if (!BaseCanvas.noticeActive && (BaseCanvas.noticeQueue.size() > 0) && (pendingEffect == -1)) {
            BaseCanvas.noticeText = (String)BaseCanvas.noticeQueue.firstElement();
            BaseCanvas.noticeQueue.removeElementAt(0);
            BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
            BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
            int i = BaseCanvas.noticeText.indexOf((char)65535);
            BaseCanvas.noticeText = BaseCanvas.noticeText.substring(i + 1);
            BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX = 109;
            BaseCanvas.noticeActive = true;
            requestRedraw();
            return;
        }

        if (BaseCanvas.noticeActive && (optionMode != 2) && (pendingEffect == -1)) {
            BaseCanvas.noticeTick++;

            if (BaseCanvas.noticeTick >= 5) {
                BaseCanvas.noticeTick = 0;
                BaseCanvas.noticeX -= 40;

                if ((-(BaseCanvas.noticeX - 19)) > BaseCanvas.noticeWidth) {
                    BaseCanvas.noticeActive = false;
                    BaseCanvas.noticeText = null;

                    if (BaseCanvas.noticeQueue.size() == 0) {
                        requestRedraw();
                    }
                }
            }

            return;
        }
    }
}
