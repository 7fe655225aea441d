/*
 * Runs one table of a networked multi-seat snake game on a javax.microedition screen. The player
 * steers a snake on a 10x10 board and eats timed food. Each eaten food becomes an item in a
 * five-slot queue, and items are used on the own snake or sent as attacks to other seats.
 * handleMessage builds the seat arrays and the board from server messages and sets gameState to 0.
 * From then on update() steps a state machine (0 reset, 1 play, 2 waiting after the own snake is
 * out, 3/4 win/lose result pages, 5 seat and team panel) and paint() draws the matching screen.
 * Board, snake, food and explosion state live in Vectors of short strings whose chars hold row,
 * column and counters, shared by the per-tick step methods and the painters. Most painters redraw
 * only when a dirty flag is set, and paint, showRoundResult, endGame and updateSeat all
 * synchronize on this instance.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BoardScreen extends BaseCanvas {

    /**
     * Wrapped lines of the round summary and statistics shown on the win/lose text page.
     * scrollOffset is the first visible line, and visibleLines (92 / lineHeight, set at table
     * setup) is how many lines fit in the 92-pixel-high text area.
     */
    private Vector messageLines = new Vector(5, 5);
    private int visibleLines;
    private int scrollOffset;
    /**
     * Gate for up/down scrolling on the result text page. A press scrolls only while this is 0 or
     * 2, and each press raises it by one up to 2. So the first press scrolls, the second is
     * swallowed, and later presses all scroll. Nothing shown here lowers it again.
     */
    private byte scrollState;
    private Player bombSound;
    private Image titleIcon, chairImage, readyImage;
    private Image pushButtonImage, gameOverWord, gameOverTeam;
    private Image gameOverNike, meImage, arrowImage, selectBgImage;
    private Random random;
    /**
     * gameState selects the update and paint branch: 0 reset, 1 playing, 2 waiting after the own
     * snake is out, 3 won, 4 lost, 5 seat panel, -1 after exit (no branch matches). subState is
     * the in-play input mode: 0 steering, 1 choosing a target for the front item, 2 browsing the
     * server-supplied option strings.
     */
    private byte gameState, subState;
    /**
     * Dirty flags: each painter redraws its region only while its flag is set, then clears it.
     * requestRedraw sets all of them at once.
     */
    private boolean seatsDirty, badgesDirty, bombsDirty, buttonsDirty;
    private boolean itemActive;
    /**
     * pendingItem is the item kind whose name banner owns the status bar, or -1 for none. While it
     * is set, the notice, scroll and marquee bars are held back. itemTimer counts ticks while
     * itemActive, and tick() ends the banner after 21 ticks.
     */
    private byte itemTimer, pendingItem;
    /**
     * Incoming attacks aimed at this seat, each a two-char string of sender seat and item kind,
     * consumed one at a time by updateActionQueue.
     */
    private Vector actionQueue;
    /**
     * The attack currently being played out. queuedSeat is the sender whose icon blinks, and
     * queuedType is the item kind applied to the own snake once queueTimer passes 20.
     */
    private int queueTimer, queuedSeat, queuedType;
    private boolean queueActive;
    /**
     * Five-slot FIFO of collected item kinds, with -1 for an empty slot. Slot 0 is the one useBomb
     * fires, and the others shift down one place after each use.
     */
    private byte[] bombSlots;
    /**
     * blinkTimer cycles 0..5 once per tick and drives the slot-0 outline while targeting.
     * bombTimer paces automatic firing when GameFlow.autoMagic is on.
     */
    private byte blinkTimer, bombTimer;
    /**
     * Result page flow. resultHasText means a summary was shown first and the statistics still
     * need adding. resultShowing switches from the text page to the per-seat score list.
     * resultNeedsRedraw forces the whole list to be repainted.
     */
    private boolean resultHasText, resultShowing, resultNeedsRedraw;
    private byte bombsUsed, timesHit;
    /**
     * Holds the round start in milliseconds while playing. It is then overwritten with the elapsed
     * whole seconds by endGame or showRoundResult, whichever runs first while the round is still
     * counted as live; the statistics text reads it as seconds.
     */
    private long startTime;
    /**
     * Round tallies for the statistics text. resetRound does not clear them, so they count every
     * round finished since this object was created.
     */
    private int wins, losses;
    private String statsText;
    /**
     * Selected row in the score list, the x at which its scrolling text starts (40 is the clip's
     * left edge), and a frame counter that holds the text still for the first frames after a new
     * selection.
     */
    private int resultSelected, resultScrollX, scrollPause;
    private String resultText;
    /**
     * Set by the first 145000 message so that the seat arrays, the board storage and the option
     * list are built only once.
     */
    private boolean setupDone;
    /**
     * Per-seat arrays sized GameScreen.seatsPerTable and indexed by seat within the table, filled
     * from the seat records and kept current by updateSeat.
     */
    private boolean[] seatEmpty;
    private Image[] seatImages, seatSmallImages;
    private String[] seatNames;
    private int[] seatScores, seatScoreDelta, seatColors;
    private boolean[] seatReady;
    /**
     * Per-seat counts shown as badges. The own entry is raised by growth items in useItem and
     * uploaded every 51 ticks; the others arrive in 145020 messages. Automatic targeting in
     * useBomb picks the eligible seat with the highest count.
     */
    private int[] seatBonus;
    /**
     * Own seat index within the table, derived from the global GameScreen.mySeat when the table is
     * set up.
     */
    private int mySeat;
    /**
     * Copies of the seat arrays taken by showRoundResult, so the score list stays fixed while
     * seats change later. They are released when the result pages are left.
     */
    private Image[] resultImages;
    private String[] resultTexts;
    private int[] resultScores, resultScoreDelta;
    /**
     * Marquee strings per seat, null for empty seats and for the own seat, shown one after another
     * in the status bar.
     */
    private String[] seatLabels;
    /**
     * Marquee state: labelFrame counts paints between 15-pixel steps, labelX is the text's current
     * x, labelWidth is its pixel width, and labelIndex is the label being shown.
     */
    private int labelFrame, labelX, labelWidth, labelIndex;
    /**
     * Team cursor on the seat panel, kept within 0 to teamCount-1. showRoundResult presets it to
     * the own color minus one.
     */
    private int cursorIndex;
    /**
     * Set when the server reports the own seat ready. The panel's confirm key then sends 20400
     * instead of a team request, and the team tiles are hidden.
     */
    private boolean selfReady;
    /**
     * iconFrame cycles 0..5 for the result-page button animation. syncTimer counts ticks between
     * uploads of the own bonus count.
     */
    private byte iconFrame, syncTimer;
    /**
     * Board cell codes, one decimal digit each. Code 1 is floor where food may appear. Codes 2 to
     * 4 crash the snake, and codes 2 to 6 are drawn into the cached board image. Codes 7 and up
     * move the snake to another cell with the same code.
     */
    private byte[][] board;
    private Vector specialCells;
    /**
     * Flat row,col pairs of the special cells for isSpecialCell. It is rebuilt only when the board
     * has at least one special cell, and it is read only while specialCells is non-empty.
     */
    private byte[] specialCellCoords;
    /**
     * Explosion marks, each three chars: row, column and remaining ticks. An empty string marks a
     * finished entry until decayMarks removes it.
     */
    private Vector effectMarks;
    /**
     * Cycles 0..10 per board paint. Values 0 to 4 select one animation frame of the start marker
     * and the special cells; 5 to 10 select the other.
     */
    private byte animFrame;
    /**
     * Snake cells, head first, each a two-char string of row and column. After fillSnakePath
     * several entries share the start cell.
     */
    private Vector snakePath;
    /**
     * Directions are 1 up, 2 down, 3 left, 4 right. lastDirection is the direction of the last
     * completed move and blocks reversing. moveDirection is the direction the next move takes.
     * moveCounter counts ticks toward that move.
     */
    private byte lastDirection, moveDirection, moveCounter;
    /**
     * Food on the board, each four chars: row, column, item kind and remaining lifetime in ticks.
     * An eaten or expired food becomes an empty string until spawnFood removes it.
     */
    private Vector foodMarks;
    /**
     * Food odds from the round data. probThresholds are cumulative percent bounds for kinds 0 to
     * 4, and probValues hold each kind's lifetime in ticks (the server char times 10).
     */
    private short[] probThresholds, probValues;
    /**
     * spawnChance is the percent chance of placing two foods instead of one, and spawnMax caps the
     * food on the board. growCount is the number of coming moves that keep the tail, each
     * lengthening the snake by one.
     */
    private byte spawnChance, spawnMax, growCount;
    private byte startRow, startCol, startDirection;
    /**
     * Ticks per move: 2 normally, 1 after a speed-up item, 3 after a slow-down item. It falls back
     * to 2 when speedTimer runs out or the snake crashes.
     */
    private byte speedState = 2;
    /**
     * speedStep is the length of one speed effect in ticks (server char times 10), and speedTimer
     * is what remains of the current effect. scoreCount counts food eaten this round and is
     * reported by endGame.
     */
    private short speedStep, speedTimer, scoreCount;
    /**
     * Stays 0 while the snake is alive. After a crash it counts ticks from 1; paintSnake blows up
     * one segment per two ticks, and updateCrash ends the animation after twice the snake length.
     */
    private short crashTimer;
    /**
     * Allows one direction change per move. Together with the lastDirection check, this stops two
     * quick presses from turning the snake back into itself inside one cell.
     */
    private boolean canTurn;
    private String tipText;
    private short tipTimer;
    /**
     * Lives. resetRound sets 3, each crash removes one, and the game ends when a crash animation
     * finishes with none left.
     */
    private byte livesLeft;
    /**
     * Countdown before the snake starts: 74 at round start, 37 after a respawn. While it is
     * nonzero the snake is hidden, the start marker flashes and moves are not counted. Any
     * direction key sets it to 0.
     */
    private short flashTimer;
    /**
     * movementLocked is set by a completed move and cleared when the move cycle resets; paintSnake
     * shifts the head and tail by 4 pixels while it is set. boardDirty rebuilds the cached tiles,
     * and counterDirty repaints the lives digit.
     */
    private boolean movementLocked, boardDirty, counterDirty;
    private Image failImage, gameBgImage, magicImage, gameButtonImage, roomNumImage;
    private Image teamBallImage, snakeImage, tileImage, bombImage;
    /**
     * Offscreen copy of the 10x10 board at 9 pixels per cell (90x90), drawn at screen (7,5). Only
     * static tiles are drawn into it.
     */
    private Image boardBuffer;
    private Graphics boardGraphics;
    /**
     * Makes the next playing paint draw the whole game background first.
     */
    private boolean boardNeedsBg;
    /**
     * Per-seat flag set when that seat's snake is out: the own seat by endGame, others by 145012
     * messages. Done seats show failImage and are skipped by automatic targeting.
     */
    private boolean[] seatDone;

    /**
     * Loads the images used by every phase and creates the fixed-size buffers. gameState 0 makes
     * the next update call resetRound, which reads the seat arrays created while handling message
     * 145000, so that message must be handled before play starts.
     */
    public final void enter() {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyImage = GameScreen.loadImage("room_ready");
        pushButtonImage = GameScreen.loadImage("push_button");
        gameOverWord = GameScreen.loadImage("game_over_word");
        gameOverTeam = GameScreen.loadImage("game_over_team");
        gameOverNike = GameScreen.loadImage("game_over_nike");
        meImage = GameScreen.loadImage("me");
        arrowImage = GameScreen.loadImage("arrow");
        selectBgImage = GameScreen.loadImage("game_over_select_bg");
        bombSlots = new byte[5];
        actionQueue = new Vector(3, 2);
        gameState = 0;
        subState = 0;

        failImage = GameScreen.loadImage("game_fail");
        magicImage = GameScreen.loadImage("tcc_magic");
        gameButtonImage = GameScreen.loadImage("tcc_game_button");
        roomNumImage = GameScreen.loadImage("room_table_num");
        GameScreen.digitImage = GameScreen.loadImage("small_number_black");
        teamBallImage = GameScreen.loadImage("game_team_ball");
        snakeImage = GameScreen.loadImage("tcc_snake");
        tileImage = GameScreen.loadImage("tcc_tile");
        bombImage = GameScreen.loadImage("tcc_bomb");

        // The board cache measures 10 cells of 9 pixels each way. paintBoard fills it whenever
        // boardDirty is set.
        boardBuffer = Image.createImage(90, 90);
        boardGraphics = boardBuffer.getGraphics();

    }

    /**
     * Drops images, the sound player, arrays and queues so the screen holds nothing after it is
     * left. gameState -1 matches no update or paint branch, so later calls do nothing.
     */
    public final void exit() {
        GameScreen.waitingImage = null;
        titleIcon = null;
        chairImage = null;
        readyImage = null;
        pushButtonImage = null;
        gameOverWord = null;
        gameOverTeam = null;
        gameOverNike = null;
        meImage = null;
        arrowImage = null;
        selectBgImage = null;
        // The player is created only on the first food eaten with music on (playBombSound), so it
        // may still be null here.
        if (bombSound != null) {
            bombSound.close();
            bombSound = null;
        }
        seatEmpty = null;
        GameFlow.releaseArray(seatImages);
        seatImages = null;
        GameFlow.releaseArray(seatSmallImages);
        seatSmallImages = null;
        GameFlow.releaseArray(seatNames);
        seatNames = null;
        seatScores = null;
        seatScoreDelta = null;
        seatColors = null;
        seatReady = null;
        resultImages = null;
        resultTexts = null;
        resultScores = null;
        resultScoreDelta = null;
        GameFlow.releaseArray(seatLabels);
        seatLabels = null;
        messageLines.removeAllElements();
        messageLines = null;
        statsText = null;
        resultText = null;
        scrollQueue.removeAllElements();
        scrollText = null;
        scrolling = false;
        optionIndex = 0;
        GameFlow.releaseArray(options);
        options = null;
        noticeActive = false;
        noticeText = null;
        noticeQueue.removeAllElements();
        gameState = -1;
        bombSlots = null;
        actionQueue.removeAllElements();
        actionQueue = null;
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        gameBgImage = null;
        failImage = null;
        magicImage = null;
        gameButtonImage = null;
        roomNumImage = null;
        GameScreen.digitImage = null;
        teamBallImage = null;
        snakeImage = null;
        tileImage = null;
        bombImage = null;
        boardBuffer = null;
        boardGraphics = null;
        board = null;
        specialCells.removeAllElements();
        specialCells = null;
        effectMarks.removeAllElements();
        effectMarks = null;
        snakePath.removeAllElements();
        snakePath = null;
        foodMarks.removeAllElements();
        foodMarks = null;
        probThresholds = null;
        probValues = null;
        seatDone = null;
    }

    /**
     * Called once per tick; gameState picks which step methods run.
     */
    public final void update() {
        // State 0 lasts a single tick: it clears the round state, then play starts on the next
        // tick.
        if (gameState == 0) {
            resetRound();
            gameState = 1;
        } else if (gameState == 1) {
            // Order matters here. Input sets moveDirection before advancePlayer reads it, marks
            // and food are aged and spawned before the move, and checkFoodEaten runs after the
            // move so food under the new head is taken in the same tick. updateCrash comes before
            // advancePlayer, which does nothing while a crash animation runs.
            handleInput();
            updateSpeedTimer();
            decayMarks();
            spawnFood();
            updateCrash();
            advancePlayer();
            checkFoodEaten();
            updateActionQueue();
            tick();
            updateMessageQueue();
            updateBanner();
            GameScreen.resetKeys(false);

        } else if (gameState == 2) {

            // In this state only the text queues keep running. Any key code other than 99999 in
            // lastKeyPressed just shows the wait alert.
            if (GameScreen.lastKeyPressed != 99999) {
                GameFlow.showAlert("\0\0请等待本局结束，在此之前您不能进行操作！");
            }

            updateMessageQueue();
            updateBanner();
            GameScreen.resetKeys(false);

        } else if (gameState == 3 || gameState == 4) {
            // Confirm keys walk the result pages in three steps. First the statistics are added
            // after a summary page. Then the score list appears with the own seat selected.
            // Finally the copies are freed and play moves to the seat panel (state 5).
            if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
                if (resultHasText) {
                    resultHasText = false;
                    GameScreen.addWrappedLines(statsText, messageLines, 116);
                } else if (!resultShowing) {
                    resultShowing = true;
                    resultSelected = mySeat;
                    resultNeedsRedraw = true;
                } else {
                    GameFlow.releaseArray(resultImages);
                    resultImages = null;
                    GameFlow.releaseArray(resultTexts);
                    resultTexts = null;
                    resultScores = null;
                    resultScoreDelta = null;
                    gameState = 5;
                }
                GameScreen.resetKeys(false);
                return;
            }
            if ((GameScreen.upPressed || GameScreen.downPressed) == false) {
                return;
            }
            // In the score list, up and down move the selection with wrap-around and skip rows
            // whose copied image is null (empty seats). The new row's text restarts at x 40 behind
            // a short pause.
            if (resultShowing) {
                resultNeedsRedraw = true;
                do {
                    if (GameScreen.upPressed) {
                        resultSelected--;
                        if (resultSelected < 0) {
                            resultSelected = resultImages.length - 1;
                        }
                    } else {
                        resultSelected++;
                        if (resultSelected > resultImages.length - 1) {
                            resultSelected = 0;
                        }
                    }
                } while (resultImages[resultSelected] == null);

                resultScrollX = 40;
                scrollPause = 0;
                GameScreen.resetKeys(false);
                return;
            }
            // On the text page the offset stays between 0 and size - visibleLines. For example, 12
            // lines with 8 visible allow offsets 0 to 4.
            if (GameScreen.upPressed) {
                if (scrollState == 0 || scrollState == 2) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }

            } else {
                int listSize;
                if (GameScreen.downPressed && (scrollState == 0 || scrollState == 2) && (listSize = messageLines.size()) > visibleLines) {
                    if (scrollOffset < listSize - visibleLines) {
                        scrollOffset++;
                    }

                }
            }
            scrollState++;
            if (scrollState > 2) {
                scrollState = 2;
            }
            GameScreen.resetKeys(true);
        } else if (gameState == 5) {
            // Seat panel input is ignored while a request is outstanding. awaitingSeatReply is
            // cleared by updateSeat when the server reports an event for the own seat.
            if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
                if (GameScreen.teamCount > 0) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }

                }
            } else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
                if (GameScreen.teamCount > 0) {
                    cursorIndex++;
                    if (cursorIndex > GameScreen.teamCount - 1) {
                        cursorIndex = GameScreen.teamCount - 1;
                    }

                }
            } else if ((GameScreen.softLeftPressed || GameScreen.firePressed) && !GameScreen.awaitingSeatReply) {
                // Team request. With no teams the team char is char 0; otherwise it is cursorIndex
                // + 1. For example, gameId 5 with the second team selected sends "20305" followed
                // by char 2.
                if (selfReady) {
                    GameFlow.sendCommand("20400");
                } else if (GameScreen.teamCount == 0) {
                    GameFlow.sendCommand((20300 + GameScreen.gameId) + "\0");

                } else {

                    GameFlow.sendCommand((20300 + GameScreen.gameId) + "" + (char) (cursorIndex + 1));
                }
                GameScreen.awaitingSeatReply = true;

            } else if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
                // The right soft key sends 30100 and waits for a reply in the same way.
                GameFlow.sendCommand("30100");
                GameScreen.awaitingSeatReply = true;

            }
            GameScreen.resetKeys(false);

        }

    }

    /**
     * Synchronized like showRoundResult, endGame and updateSeat, so no frame is painted while one
     * of those methods is changing the round or seat state.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (gameState == 1 || gameState == 2) {

                // After a full redraw request the whole background is drawn once. That wipes the
                // badge and lives areas, so both are marked dirty.
                if (boardNeedsBg) {
                    graphics.drawImage(gameBgImage, 0, 0, 0);
                    boardNeedsBg = false;
                    badgesDirty = true;
                    counterDirty = true;
                }
                // Later painters draw over earlier ones: food and snake over the board, explosions
                // over the snake, and the tip banner last, over the status bar.
                paintBoard(graphics);
                paintFood(graphics);
                paintSnake(graphics);
                paintEffectMarks(graphics);
                paintLivesCounter(graphics);
                paintSeats(graphics);
                paintSeatBadges(graphics);
                paintButtons(graphics);
                paintStatusBar(graphics);
                paintBombSlots(graphics);
                paintItemEffect(graphics);
                paintPhrasePicker(graphics);
                paintTip(graphics);
                if (gameState == 2) {
                    paintWaiting(graphics);
                }

            } else if (gameState == 3) {

                paintGameOver(graphics, true);
            } else if (gameState == 4) {
                paintGameOver(graphics, false);
            } else if (gameState == 5) {
                paintSeatPanel(graphics);
            }
        }

    }
    /**
     * Option picker in the status bar slot while subState is 2. The current option is centred,
     * with arrow frames 0 and 1 only when more options lie to the left or right.
     */
    private void paintPhrasePicker(Graphics graphics) {
        if (subState == 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);

            GameScreen.drawOutlinedText(graphics, 26316, 16777215, 16777215, options[optionIndex], 64, 121, 17);
            if (optionIndex > 0) {
                GameScreen.drawImageClamped(graphics, arrowImage, 20, 115, 13, 13, 0);
            }

            if (optionIndex < options.length - 1) {
                GameScreen.drawImageClamped(graphics, arrowImage, 95, 115, 13, 13, 1);
            }

        }
    }

    /**
     * The status bar shows, in priority order, a notice banner, then a scrolling message, then the
     * seat-label marquee. None of them is drawn while an item banner is pending or the picker is
     * open.
     */
    private void paintStatusBar(Graphics graphics) {
        if (noticeActive && subState != 2 && pendingItem == -1) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            if (noticeKind == 0) {
                graphics.setColor(14021116);
            } else {
                graphics.setColor(16764159);
            }
            graphics.fillRect(20, 115, 88, 12);

            GameScreen.setColorByIndex(graphics, noticeColorIndex);

            graphics.setClip(19, 114, 90, 14);
            GameScreen.drawCenteredText(graphics, noticeText, noticeX, 121, false);
            GameScreen.setFullClip(graphics);

        } else if (!noticeActive && pendingItem == -1 && subState != 2 && scrolling) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);

            graphics.setClip(19, 114, 90, 14);
            graphics.setColor(0);
            GameScreen.drawCenteredText(graphics, scrollText, scrollX, 121, false);
            GameScreen.setFullClip(graphics);

        } else if (pendingItem == -1 && subState != 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            if (seatLabels != null) {
                // Every 10 paints the marquee text moves 15 pixels left, and once it lies wholly
                // left of x 19 the next label starts. Example with width 60: starting at 109, the
                // switch comes after 11 steps at x -56 (19 + 56 = 75 > 60), i.e. after 110 paints.
                labelFrame++;
                if (labelFrame >= 10) {
                    labelFrame = 0;
                    labelX -= 15;
                    if (-(labelX - 19) > labelWidth) {
                        advanceLabel();
                    }
                }
                graphics.setColor(0);
                GameScreen.drawCenteredText(graphics, seatLabels[labelIndex], labelX, 121, false);
            }
            GameScreen.setFullClip(graphics);

        }
    }

    /**
     * Seat rows are 27 pixels apart. Each badge area of an occupied seat is cleared from the
     * background before its new count is drawn.
     */
    private void paintSeatBadges(Graphics graphics) {
        if (badgesDirty) {
            badgesDirty = false;
            for (int idx = 0; idx < seatEmpty.length; idx++) {
                if (!seatEmpty[idx]) {
                    graphics.setClip(111, 24 + 27 * idx, 15, 5);
                    graphics.drawImage(gameBgImage, 0, 0, 0);
                    GameScreen.setFullClip(graphics);
                    GameScreen.drawNumber(graphics, 111, 24 + 27 * idx, seatBonus[idx]);
                }
            }
        }

    }

    /**
     * Draws seat icons on full redraws, and on every paint of the sender's row while an incoming
     * attack is queued. While the own snake is alive, that icon area is cleared and the item
     * picture appears only when queueTimer % 10 is 5 to 9. The icon therefore blinks through the
     * 21-tick warning.
     */
    private void paintSeats(Graphics graphics) {
        if (seatsDirty || queueActive) {
            for (int idx = 0; idx < seatEmpty.length; idx++) {
                if (!seatEmpty[idx] && (seatsDirty || queueActive && queuedSeat == idx)) {
                    if ((queueActive && queuedSeat == idx && !seatDone[mySeat])) {
                        graphics.setClip(104, 4 + 27 * idx, 20, 19);
                        graphics.drawImage(gameBgImage, 0, 0, 0);
                        GameScreen.setFullClip(graphics);
                    } else {
                        if (seatDone[idx]) {
                            graphics.setClip(104, 4 + 27 * idx, 20, 19);
                            graphics.drawImage(gameBgImage, 0, 0, 0);
                            GameScreen.setFullClip(graphics);
                        }
                        // A done seat shows failImage over a cleared area instead of its small
                        // icon. The own seat also gets the me marker on top.
                        graphics.drawImage(seatDone[idx] ? failImage : seatSmallImages[idx], 106, 5 + 27 * idx, 0);
                        if (mySeat == idx) {
                            graphics.drawImage(meImage, 115, 4 + 27 * idx, 0);
                        }
                        GameScreen.drawLevelBar(graphics, 104, 4 + 27 * idx, seatScores[idx]);
                    }
                    if (queueActive && queueTimer % 10 >= 5 && !seatDone[mySeat]) {
                        GameScreen.drawImageClamped(graphics, magicImage, 110, 8 + 27 * idx, 9, 9, queuedType * 2);
                    }
                    // The team ball uses frame seatColors - 1, so color 1 draws frame 0.
                    GameScreen.drawImageClamped(graphics, teamBallImage, 104, 23 + 27 * idx, 6, 6, seatColors[idx] - 1);
                }
            }
            seatsDirty = false;
        }

    }

    /**
     * Seat panel between rounds, drawn as four rows 24 pixels apart. Occupied seats show icon,
     * level bar, name and ready mark. Empty seats show chair frame 0, and rows beyond the table's
     * seat count show chair frame 5. Team tiles appear only while teams exist and the own seat is
     * not ready.
     */
    private void paintSeatPanel(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.drawFrame(graphics, 4, 6, 120, 108);
        int y = 2;
        for (int index = 0; index < 4; index++) {
            graphics.setColor(12893);
            graphics.drawRect(8, y - 1, 23, 23);
            if (index < seatEmpty.length) {
                if (!seatEmpty[index]) {
                    graphics.drawImage(seatImages[index], 9, y, 0);
                    if (index == mySeat && !seatReady[mySeat]) {
                        graphics.drawImage(meImage, 23, y - 2, 0);
                    }
                    GameScreen.drawLevelBar(graphics, 5, y + 3, seatScores[index]);
                    graphics.setColor(0);
                    GameScreen.drawCenteredText(graphics, seatNames[index], 35, y + 11, false);
                    if (seatReady[index]) {
                        graphics.drawImage(readyImage, 28, y - 2, 0);
                    }
                } else {
                    GameScreen.drawImageClamped(graphics, chairImage, 9, y, 22, 22, 0);
                }
            } else {
                GameScreen.drawImageClamped(graphics, chairImage, 9, y, 22, 22, 5);
            }
            y += 24;
        }
        if (selfReady) {
            GameScreen.drawImageClamped(graphics, gameOverWord, 5, 114, 45, 12, 0);
        } else {
            GameScreen.drawImageClamped(graphics, gameOverWord, 5, 114, 45, 12, 1);
        }
        GameScreen.drawImageClamped(graphics, gameOverWord, 78, 114, 45, 12, 2);
        if (GameScreen.teamCount > 0 && !selfReady) {
            int xPos = 8;
            for (int index = 0; index < GameScreen.teamCount; index++) {
                GameScreen.drawImageClamped(graphics, gameOverTeam, xPos, 99, 37, 14, index);
                if (index == cursorIndex) {
                    // The first team tile is followed by a 42-pixel step and later ones by 25, and
                    // the selection mark's offset differs to match.
                    graphics.drawImage(gameOverNike, index == 0 ? xPos + 30 : xPos + 13, 97, 0);
                }
                if (index == 0) {
                    xPos += 42;
                } else {
                    xPos += 25;
                }
            }
        }
        if (GameScreen.awaitingSeatReply) {
            graphics.drawImage(GameScreen.waitingImage, 58, 56, 0);
        }
    }

    /**
     * isWin picks the title frame and the text. The header is repainted every frame on the text
     * page, but in the score list only when a full repaint is requested.
     */
    private void paintGameOver(Graphics graphics, boolean isWin) {
        if (!resultShowing || resultNeedsRedraw) {
            GameScreen.drawDialogSmall(graphics);
            if (isWin) {
                GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(graphics, 16711680, 16777215, 16777215, "\u4f60\u8d62\u4e86\uff01", 31, 9, 0);
            } else {

                GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(graphics, 39219, 16777215, 16777215, "\u4f60\u8f93\u4e86\uff01", 31, 9, 0);
            }
        }
        paintAnimatedIcon(graphics);
        // In the score list, all rows are painted only when resultNeedsRedraw is set, with
        // unselected rows showing their text on background frame 1. After that, every frame
        // repaints just the selected row on frame 0, with its text scrolled.
        if (resultShowing) {
            if (resultNeedsRedraw) {
                resultNeedsRedraw = false;
                int y = 17;
                for (int index = 0; index < 4; index++) {
                    graphics.setColor(12893);
                    graphics.drawRect(8, y - 1, 23, 23);
                    if (index < resultImages.length) {
                        if (resultImages[index] != null) {
                            graphics.drawImage(resultImages[index], 9, y, 0);
                            if (index == mySeat) {
                                graphics.drawImage(meImage, 23, y - 2, 0);
                            }
                            GameScreen.drawLevelBar(graphics, 5, y + 3, resultScores[index]);
                            // The text color tells whether the seat gained points this round
                            // (positive delta) or not.
                            if (resultScoreDelta[index] > 0) {
                                graphics.setColor(16711680);
                            } else {
                                graphics.setColor(0);
                            }
                            GameScreen.drawImageClamped(graphics, selectBgImage, 34, 18 + 24 * index, 87, 22, 1);
                            graphics.setClip(40, 20 + 24 * index, 75, 18);
                            if (index != resultSelected) {
                                GameScreen.drawCenteredText(graphics, resultTexts[index], 40, 20 + 24 * index + 9, false);
                            }
                            GameScreen.setFullClip(graphics);
                        } else {
                            GameScreen.drawImageClamped(graphics, chairImage, 9, y, 22, 22, 0);
                        }
                    } else {
                        GameScreen.drawImageClamped(graphics, chairImage, 9, y, 22, 22, 5);
                    }
                    y += 24;
                }
            }
            if (resultScoreDelta[resultSelected] > 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            GameScreen.drawImageClamped(graphics, selectBgImage, 34, 18 + 24 * resultSelected, 87, 22, 0);
            graphics.setClip(40, 20 + 24 * resultSelected, 75, 18);
            // scrollPause rises by one and is pulled back once past 5, so it settles at 6 and
            // scrolling starts on the sixth frame after a selection. Text wider than the 75-pixel
            // clip moves 4 pixels per frame until the offset would exceed textWidth - 71. Example:
            // width 100 stops at offset 28, because 32 would pass 29.
            scrollPause++;
            if (scrollPause > 5) {
                scrollPause--;
                int textWidth;
                if ((textWidth = GameScreen.font.stringWidth(resultTexts[resultSelected])) > 75) {
                    resultScrollX -= 4;
                    if (-(resultScrollX - 40) > textWidth - 75 + 4) {
                        resultScrollX += 4;
                    }
                }
            }
            GameScreen.drawCenteredText(graphics, resultTexts[resultSelected], resultScrollX, 20 + 24 * resultSelected + 9, false);
            GameScreen.setFullClip(graphics);
            return;
        }
        // Text page: lines from scrollOffset are drawn until visibleLines are shown, with arrows
        // when lines lie above or below.
        graphics.setClip(6, 18, 116, 92);
        graphics.setColor(2249984);
        int y = 18;
        int lineCount = messageLines.size();
        int lineEnd = lineCount;
        boolean showDown = false;
        if (lineCount - scrollOffset > visibleLines) {
            lineEnd = scrollOffset + visibleLines;
            showDown = true;
        }
        for (int index = scrollOffset; index < lineEnd; index++) {
            graphics.drawString((String) messageLines.elementAt(index), 6, y, 0);
            y += GameScreen.lineHeight;
        }
        GameScreen.setFullClip(graphics);
        if (scrollOffset > 0) {
            GameScreen.drawArrow(graphics, 105, 12, 0, true);
        }
        if (showDown) {
            GameScreen.drawArrow(graphics, 105, 110, 1, true);
        }
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Marks every region for repainting and also resets pendingItem to -1, which ends an item
     * banner. useItem therefore sets pendingItem only after calling this.
     */
    public final void requestRedraw() {
        boardNeedsBg = true;
        boardDirty = true;
        counterDirty = true;
        pendingItem = -1;
        badgesDirty = true;
        seatsDirty = true;
        bombsDirty = true;
        buttonsDirty = true;
        resultNeedsRedraw = true;
    }

    /**
     * Server messages by numeric type. In the payloads, values are carried as single chars whose
     * codes are the numbers, and fields are split by the chars 0xFFFF, 0xFFFE and 0xFFFD.
     */
    public final void handleMessage(int messageType, String message) {
        int separator;
        switch (messageType) {
            // Round start. On the first such message the seat arrays are sized from seatsPerTable
            // and filled for this table. Every time, the part before char 0xFFFF goes to
            // setupRound; the option list after it is parsed only once.
            case 145000:
                if (!setupDone) {
                    GameFlow.showScreen((byte) 1, "...正在进入游戏...", null);
                    if (GameFlow.musicEnabled) {
                        GameFlow.startMusic();
                    }
                    seatImages = new Image[GameScreen.seatsPerTable];
                    seatSmallImages = new Image[GameScreen.seatsPerTable];
                    seatNames = new String[GameScreen.seatsPerTable];
                    seatScores = new int[GameScreen.seatsPerTable];
                    seatScoreDelta = new int[GameScreen.seatsPerTable];
                    seatColors = new int[GameScreen.seatsPerTable];
                    seatEmpty = new boolean[GameScreen.seatsPerTable];
                    seatReady = new boolean[GameScreen.seatsPerTable];
                    seatBonus = new int[GameScreen.seatsPerTable];
                    seatLabels = new String[GameScreen.seatsPerTable];
                    seatDone = new boolean[GameScreen.seatsPerTable];
                    int tableIndex = 0;
                    // Global seat numbers run table by table. For example, 4 seats per table and
                    // global seat 9 give table 2 and own seat 1, and this table's records are
                    // global seats 8 to 11.
                    tableIndex = GameScreen.mySeat / GameScreen.seatsPerTable;
                    mySeat = GameScreen.mySeat - tableIndex * GameScreen.seatsPerTable;
                    gameBgImage = GameScreen.loadImage("tcc_game_bg");
                    chairImage = GameScreen.loadImage("room_chair_small");

                    int pos = 0;
                    for (int seat = tableIndex * GameScreen.seatsPerTable; seat < tableIndex * GameScreen.seatsPerTable + GameScreen.seatsPerTable; seat++) {
                        // A record equal to "0" means an empty seat. Other records supply name
                        // (field 11), score (7), color (18) and icon text (15). These build a
                        // 22x22 panel icon on a colored chair frame and an 18x18 board icon over a
                        // cut of the game background.
                        if (!GameScreen.seatCells[seat].equals("0")) {
                            seatEmpty[pos] = false;
                            seatNames[pos] = GameScreen.extractField(GameScreen.seatCells[seat], 11);
                            seatScores[pos] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[seat], 7));
                            seatColors[pos] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[seat], 18));
                            Image image;
                            Graphics graphics;
                            graphics = (image = Image.createImage(22, 22)).getGraphics();
                            GameScreen.drawImageUnclamped(graphics, chairImage, 0, 0, 22, 22, seatColors[pos]);
                            GameScreen.drawGlyphText(graphics, 2, 3, GameScreen.extractField(GameScreen.seatCells[seat], 15));
                            seatImages[pos] = image;
                            graphics = (image = Image.createImage(18, 18)).getGraphics();
                            graphics.drawImage(gameBgImage, -108, -3, 0);
                            GameScreen.drawGlyphText(graphics, 0, 0, GameScreen.extractField(GameScreen.seatCells[seat], 15));
                            seatSmallImages[pos] = image;
                        } else {
                            seatEmpty[pos] = true;
                        }
                        pos++;
                    }
                    visibleLines = 92 / GameScreen.lineHeight;
                    GameFlow.releaseArray(GameScreen.seatCells);
                    GameScreen.seatCells = null;
                    board = new byte[10][10];
                    specialCells = new Vector(2, 1);
                    effectMarks = new Vector(2, 1);
                    snakePath = new Vector();
                    foodMarks = new Vector(2, 1);
                    probThresholds = new short[5];
                    probValues = new short[5];
                }
                GameScreen.glyphImage = null;

                // The option count is the char right after 0xFFFF, and the options start two chars
                // later. Each option ends with 0xFFFE and gets its index and a dot in front, such
                // as "0." for the first.
                separator = message.indexOf(65535);
                setupRound(message.substring(0, separator));
                if (!setupDone) {
                    setupDone = true;
                    char optionCount;
                    options = new String[optionCount = message.charAt(separator + 1)];
                    int offset = separator + 3;
                    for (int idx = 0; idx < optionCount; idx++) {
                        int end = message.indexOf(65534, offset);
                        options[idx] = "" + idx + "." + message.substring(offset, end);
                        offset = end + 1;
                    }
                }
                // Labels for other occupied seats: a compass name when showSeatDirections is set,
                // otherwise the seat number with 号, then name, score and rank title. Own and empty
                // seats get null so the marquee skips them.
                String[] directions = {"东", "南", "西", "北"};
                for (int idx = 0; idx < seatEmpty.length; idx++) {
                    if (!seatEmpty[idx] && idx != mySeat) {
                        seatLabels[idx] = (GameScreen.showSeatDirections ? directions[idx] : String.valueOf(idx + 1).concat("号")).concat("： ").concat(seatNames[idx]).concat(" ， ").concat(String.valueOf(seatScores[idx])).concat("分 ， ").concat(GameFlow.rankTitle(seatScores[idx]));
                    } else {
                        seatLabels[idx] = null;
                    }
                }
                // After the large allocations, memory is collected before switching to screen 18
                // with gameState 0, so the next update resets the round.
                System.gc();
                Thread.yield();
                gameState = 0;
                GameFlow.showScreen((byte) 18, null, null);
                return;

            case 145010:
                showRoundResult(message, true);
                return;
            case 145011:
                showRoundResult(message, false);
                return;
            case 145012:
                // The seat in char 0 is out of the round; it is marked done and its icon repainted
                // with failImage.
                int seatIndex = message.charAt(0);
                seatDone[seatIndex] = true;
                seatsDirty = true;
                return;
            case 145020:
                // The own bonus count is kept locally, so a report about the own seat only
                // triggers the badge redraw.
                if ((seatIndex = message.charAt(0)) != mySeat) {
                    seatBonus[seatIndex] = message.charAt(1);

                }
                badgesDirty = true;
                return;
            case 145040:
                // An attack is queued only during play, when another seat aims it at this seat and
                // the own snake is still alive. The entry is the sender char followed by the item
                // kind char.
                if (gameState == 1) {
                    char sender = message.charAt(0);
                    char target;
                    if ((target = message.charAt(1)) == mySeat && sender != mySeat && !seatDone[mySeat]) {
                        char item = message.charAt(2);
                        actionQueue.addElement(sender + "" + item);
                        return;
                    }
                }
                break;
            case 145100:
                // Scrolling message text; updateMessageQueue drops its first char when it shows
                // the entry.
                scrollQueue.addElement(message);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the result pages from the payload. Synchronized with paint, so no frame is drawn
     * while the result is half built.
     */
    private synchronized void showRoundResult(String message, boolean isWin) {

        if (gameState == 1) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        if (isWin) {
            gameState = 3;
            wins++;
        } else {
            gameState = 4;
            losses++;
        }
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        // Payload layout: score entries, 0xFFFE, bonus entries, 0xFFFE, result text. Each entry in
        // the two lists must end with 0xFFFD; an entry without that terminator is not read.
        int sepIndex = message.indexOf(65534);
        int sepIndex2 = message.indexOf(65534, sepIndex + 1);
        String scoreData = message.substring(0, sepIndex);
        String bonusData = message.substring(sepIndex + 1, sepIndex2);
        resultText = message.substring(sepIndex2 + 1);
        int start;
        int end;
        String entry;
        int seat;
        int flag;
        int amount;
        for (start = 0; (end = scoreData.indexOf(65533, start)) != -1; start = end + 1) {
            entry = scoreData.substring(start, end);
            // Score entry chars are seat, flag (0 gain, anything else loss) and amount. Only the
            // own seat updates the GameFlow totals, and a loss cannot take myScore below 0.
            seat = entry.charAt(0);
            flag = entry.charAt(1);
            amount = entry.charAt(2);
            if (flag == 0) {
                seatScores[seat] += amount;
                seatScoreDelta[seat] = amount;

                if (seat == mySeat) {
                    GameFlow.myScore += amount;
                    GameFlow.myRounds++;
                    GameFlow.myWins++;
                    GameFlow.gamesPlayed++;

                }
            } else {
                seatScores[seat] -= amount;
                seatScoreDelta[seat] = -amount;
                if (seat == mySeat) {
                    GameFlow.myScore -= amount;
                    if (GameFlow.myScore < 0) {
                        GameFlow.myScore = 0;
                    }
                    GameFlow.lossCount++;
                    GameFlow.gamesPlayed++;

                }
            }
        }
        // Bonus entry chars are seat, flag, amount, an unused char and crystals. A flag-0 amount
        // above 0 is added to the seat's score and shown as (+amount). The own seat's amount and
        // crystals are kept for the summary whatever the flag.
        resultTexts = new String[seatImages.length];
        int bonusScore = 0;
        int bonusCrystals = 0;
        for (start = 0; (end = bonusData.indexOf(65533, start)) != -1; start = end + 1) {
            entry = bonusData.substring(start, end);
            seat = entry.charAt(0);
            flag = entry.charAt(1);
            amount = entry.charAt(2);
            entry.charAt(3);
            int crystals = entry.charAt(4);
            if (flag == 0 && amount > 0) {
                resultTexts[seat] = "(+" + amount + ")";
                seatScores[seat] += amount;
            }

            if (seat == mySeat) {
                bonusScore = amount;
                bonusCrystals = crystals;
                GameFlow.myCrystals += crystals;
                GameFlow.myCrystalsTotal += crystals;

            }
        }
        // The copies are taken after all score updates, so the score list shows this round's
        // totals even if seats change later on the panel.
        resultImages = new Image[seatImages.length];
        System.arraycopy(seatImages, 0, resultImages, 0, seatImages.length);
        resultScores = new int[seatScores.length];
        System.arraycopy(seatScores, 0, resultScores, 0, seatScores.length);
        resultScoreDelta = new int[seatScoreDelta.length];
        System.arraycopy(seatScoreDelta, 0, resultScoreDelta, 0, seatScoreDelta.length);
        // Row text is name, points this round, optional bonus in brackets, and total. For example,
        // name A, delta 5, bonus 2 and total 107 give "A 得分：5(+2) 总分：107".
        for (int idx = 0; idx < resultTexts.length; idx++) {
            resultTexts[idx] = seatNames[idx] + " 得分：" + seatScoreDelta[idx] + (resultTexts[idx] == null ? "" : resultTexts[idx]) + " 总分：" + seatScores[idx];
        }
        for (int idx = 0; idx < seatReady.length; idx++) {
            seatReady[idx] = false;
        }
        // Preselects the own team on the seat panel: color 2 gives cursor 1.
        cursorIndex = seatColors[mySeat] - 1;
        String summary = null;

        // With no result text and no bonus, the page starts with the statistics. Otherwise the
        // summary comes first, and the statistics are added by the first confirm key in update.
        if (resultText.equals("") && bonusScore <= 0 && bonusCrystals <= 0) {
            resultHasText = false;
        } else {
            summary = "--本局所获--";
            resultHasText = true;
            if (!resultText.equals("")) {
                summary = summary + "<br>您获得了：<br>" + resultText;

            }
            if (bonusScore > 0 || bonusCrystals > 0) {
                summary = summary + "<br>您装备的宝物发生作用，您获得了：";

            }
            if (bonusScore > 0) {
                summary = summary + "<br>积分：" + bonusScore;

            }
            if (bonusCrystals > 0) {
                summary = summary + "<br>水晶：" + bonusCrystals;

            }
            GameScreen.addWrappedLines(summary, messageLines, 116);
        }
        // startTime holds seconds by now; for example, 125 gives 2 minutes 5 seconds.
        int minutes = (int) (startTime / 60L);
        int seconds = (int) (startTime % 60L);
        statsText = "---技术统计---<br>游戏时间： " + minutes + "分" + seconds + "秒<br>使用魔法： " + bombsUsed + "次<br>被施放魔法： " + timesHit + "次<br>在本桌已玩： " + (wins + losses) + "局<br>赢： " + wins + "局  输： " + losses + "局";
        if (!resultHasText) {
            GameScreen.addWrappedLines(statsText, messageLines, 116);


        }
    }

    /**
     * Clears per-round state before play; wins, losses and the seat data are kept. Starting
     * labelIndex at the last slot makes advanceLabel pick the first non-null label in seat order.
     */
    private void resetRound() {
        requestRedraw();
        scrollOffset = 0;
        messageLines.removeAllElements();
        labelIndex = seatLabels.length - 1;
        advanceLabel();
        resultText = null;
        cursorIndex = 0;
        selfReady = false;
        GameScreen.awaitingSeatReply = false;
        resultHasText = false;
        resultShowing = false;
        bombsUsed = 0;
        timesHit = 0;
        startTime = System.currentTimeMillis();
        statsText = null;
        resultSelected = 0;
        resultScrollX = 40;
        itemActive = false;
        GameScreen.resetKeys(false);
        pendingItem = -1;
        bombTimer = 0;
        queueTimer = 0;
        queueActive = false;
        actionQueue.removeAllElements();
        syncTimer = 0;
        scrollQueue.removeAllElements();
        scrollText = null;
        scrolling = false;
        optionIndex = 0;
        noticeActive = false;
        noticeText = null;
        noticeQueue.removeAllElements();
        for (int index = 0; index < seatBonus.length; index++) {
            seatBonus[index] = 0;
        }
        for (int idx = 0; idx < 5; idx++) {
            bombSlots[idx] = -1;
        }
        subState = 0;
        foodMarks.removeAllElements();
        effectMarks.removeAllElements();
        speedState = 2;
        moveCounter = 0;
        growCount = 0;
        scoreCount = 0;
        animFrame = 0;
        tipTimer = 0;
        crashTimer = 0;
        // Fresh round: three lives and the long start countdown, with movement unlocked and a turn
        // allowed.
        livesLeft = 3;
        flashTimer = 74;
        movementLocked = false;
        canTurn = true;
        for (int index = 0; index < seatDone.length; index++) {
            seatDone[index] = false;

        }
    }

    /**
     * An item banner is painted while itemTimer is 1, on the tick after useItem. It stays on
     * screen because the status bar is held back while pendingItem is set. When tick() ends the
     * 21-tick effect, requestRedraw resets pendingItem and repaints everything.
     */
    private void paintItemEffect(Graphics graphics) {
        if (pendingItem != -1) {
            if (pendingItem == 2) {
                if (itemActive && itemTimer == 1) {
                    paintItemName(graphics, pendingItem);

                } else if (!itemActive) {
                    requestRedraw();
                }

            } else if (itemActive && itemTimer == 1) {
                paintItemName(graphics, pendingItem);

            } else if (!itemActive) {
                requestRedraw();
            }
        }

    }

    /**
     * Item banner. The shrink item (kind 2) uses one three-band color scheme and all other kinds
     * another, behind the item's name. The names follow useItem's cases: kinds 0 and 1 grow the
     * snake, 2 shrinks it, 3 speeds it up and 4 slows it down.
     */
    private void paintItemName(Graphics graphics, int itemType) {
        if (subState != 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            if (pendingItem == 2) {
                graphics.setColor(5363200);
                graphics.fillRect(20, 115, 88, 12);
                graphics.setColor(9502464);
                graphics.fillRect(20, 117, 88, 8);
                graphics.setColor(11665228);
                graphics.fillRect(20, 119, 88, 4);

            } else {
                graphics.setColor(14032128);
                graphics.fillRect(20, 115, 88, 12);
                graphics.setColor(16711692);
                graphics.fillRect(20, 117, 88, 8);
                graphics.setColor(16731220);
                graphics.fillRect(20, 119, 88, 4);
            }
            String itemName = null;
            switch (itemType) {
                case 0:
                    itemName = "普通增长丸";
                    break;
                case 1:
                    itemName = "超级增长丸";
                    break;
                case 2:
                    itemName = "轻松缩水丸";
                    break;
                case 3:
                    itemName = "爬行加速水";
                    break;
                case 4:
                    itemName = "爬行减速水";

            }
            GameScreen.drawOutlinedText(graphics, 5376883, 16777215, 16777215, itemName, 64, 121, 17);
        }

    }

    /**
     * Soft key icons are frames 0 and 1 while steering, and 2 and 3 while targeting or picking an
     * option. Both corners are cleared from the background first.
     */
    private void paintButtons(Graphics graphics) {
        if (buttonsDirty) {
            buttonsDirty = false;
            graphics.setClip(4, 116, 9, 9);
            graphics.drawImage(gameBgImage, 0, 0, 0);
            graphics.setClip(115, 116, 9, 9);
            graphics.drawImage(gameBgImage, 0, 0, 0);
            GameScreen.setFullClip(graphics);
            if (subState == 0) {
                GameScreen.drawImageClamped(graphics, gameButtonImage, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(graphics, gameButtonImage, 115, 116, 9, 9, 1);
            } else if (subState == 1 || subState == 2) {
                GameScreen.drawImageClamped(graphics, gameButtonImage, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(graphics, gameButtonImage, 115, 116, 9, 9, 3);

            }

        }
    }

    /**
     * Slot icons are drawn 15 pixels apart from x 10 with item frame kind * 2. While targeting,
     * slot 0 is outlined when blinkTimer is 0 or 1 of its 0..5 cycle. The flag is set again so the
     * blink repaints every frame.
     */
    private void paintBombSlots(Graphics graphics) {
        if (bombsDirty) {
            bombsDirty = false;
            graphics.setClip(6, 96, 76, 13);
            graphics.drawImage(gameBgImage, 0, 0, 0);
            int xPos = 10;
            for (int idx = 0; idx < 5; idx++) {
                if (bombSlots[idx] != -1) {
                    GameScreen.drawImageClamped(graphics, magicImage, xPos, 98, 9, 9, bombSlots[idx] * 2);
                }
                xPos += 15;
            }
            GameScreen.setFullClip(graphics);
            if (subState == 1) {
                if (blinkTimer >= 0 && blinkTimer < 2) {
                    graphics.setColor(16711680);
                    graphics.drawRect(8, 98, 11, 8);
                }
                bombsDirty = true;
            }

        }
    }

    /**
     * The own snake is out. Play moves to the waiting state, the own seat is marked done, and the
     * elapsed seconds are stored. scoreCount is sent in decimal; for example, 7 foods eaten sends
     * "450107".
     */
    private synchronized void endGame() {
        if (gameState == 1) {
            gameState = 2;
        }
        seatDone[mySeat] = true;
        seatsDirty = true;
        badgesDirty = true;
        pendingItem = -1;
        if (gameState == 2) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        GameFlow.sendCommand("45010" + scoreCount);


    }

    /**
     * Applies an item to the own snake and starts its banner. Growth items add pending growth
     * moves and raise the own badge count. Shrink removes the tail only while more than two
     * segments remain. Speed items set ticks per move to 1 or 3; repeating the same effect adds
     * speedStep to the timer, while a different one restarts it. Example with speedStep 50: a
     * second speed-up while 30 ticks remain leaves 80.
     */
    private void useItem(int itemType) {
        requestRedraw();
        pendingItem = (byte) itemType;
        itemTimer = 0;
        itemActive = true;
        switch (itemType) {
            case 0:
                growCount++;
                seatBonus[mySeat]++;
                badgesDirty = true;
                return;
            case 1:
                growCount += 2;
                seatBonus[mySeat] += 2;
                badgesDirty = true;
                return;
            case 2:
                if (snakePath.size() > 2) {
                    snakePath.removeElementAt(snakePath.size() - 1);
                }
                return;
            case 3:
                if (speedState == 1) {
                    speedTimer += speedStep;
                } else {
                    speedTimer = speedStep;

                }
                speedState = 1;
                return;
            case 4:
                if (speedState == 3) {
                    speedTimer += speedStep;
                } else {
                    speedTimer = speedStep;
                }
                speedState = 3;

        }
    }

    /**
     * Puts an eaten food's kind in the first free slot. When all five slots are taken, the item is
     * dropped.
     */
    private void queueBomb(int itemType) {
        for (int idx = 0; idx < 5; idx++) {
            if (bombSlots[idx] == -1) {
                bombSlots[idx] = (byte) itemType;
                bombsDirty = true;
                return;
            }
        }
    }

    /**
     * Per-tick counters. The item banner lasts 21 ticks. With autoMagic, the front item is fired
     * at an automatic target every 8 ticks. The own bonus count is sent every 51 ticks, and
     * blinkTimer wraps after 5.
     */
    private void tick() {
        if (itemActive) {
            itemTimer++;
            if (itemTimer > 20) {
                itemTimer = 0;
                itemActive = false;

            }
        }

        if (GameFlow.autoMagic) {
            bombTimer++;
            if (bombTimer > 7) {
                bombTimer = 0;
                if (bombSlots[0] != -1) {
                    useBomb(-1);

                }
            }
        }

        syncTimer++;
        if (syncTimer > 50) {
            syncTimer = 0;
            GameFlow.sendCommand("45020" + (char) seatBonus[mySeat]);
        }
        blinkTimer++;
        if (blinkTimer > 5) {
            blinkTimer = 0;
        }


    }

    /**
     * Stacks every segment on the start cell. As the head moves and the tail is removed, the snake
     * unfolds to its full length, and paintSnake draws repeated cells only once.
     */
    private void fillSnakePath(int length) {
        snakePath.removeAllElements();
        for (int idx = 0; idx < length; idx++) {
            snakePath.addElement("" + (char) startRow + "" + (char) startCol);
        }
    }

    /**
     * Ends the crash animation after snake length * 2 ticks, matching paintSnake's one segment per
     * two ticks. With lives left, the snake respawns at the start with its current length and a
     * 37-tick countdown; with none, endGame runs. Example: with 3 segments, the respawn comes on
     * the tick crashTimer reaches 7.
     */
    private void updateCrash() {
        if (crashTimer > 0) {
            crashTimer++;
            if (crashTimer > snakePath.size() * 2) {
                if (livesLeft <= 0) {
                    endGame();
                    return;
                }
                crashTimer = 0;
                flashTimer = 37;
                moveCounter = 0;
                lastDirection = startDirection;
                moveDirection = startDirection;
                canTurn = true;
                fillSnakePath(snakePath.size());

            }
        }
    }

    /**
     * Counts down a speed effect and returns to 2 ticks per move when the timer reaches 0.
     */
    private void updateSpeedTimer() {
        if (speedState != 2) {
            speedTimer--;
            if (speedTimer <= 0) {
                speedState = 2;
            }

        }
    }

    /**
     * Compares the head with every live food. A hit plays the sound, leaves a 6-tick explosion
     * mark, empties the food entry, raises scoreCount and puts the food's kind in a bomb slot.
     */
    private void checkFoodEaten() {
        String top;
        char headRow = (top = (String) snakePath.elementAt(0)).charAt(0);
        char headCol = top.charAt(1);
        int size = foodMarks.size();
        int foodRow = 0;
        int foodCol = 0;
        int foodKind = 0;
        String food = null;
        for (int idx = 0; idx < size; idx++) {
            if ((food = (String) foodMarks.elementAt(idx)).length() > 0) {
                foodRow = food.charAt(0);
                foodCol = food.charAt(1);
                foodKind = food.charAt(2);
                if (headRow == foodRow && headCol == foodCol) {
                    playBombSound();
                    effectMarks.addElement("" + headRow + "" + headCol + '\006');
                    foodMarks.setElementAt("", idx);
                    scoreCount++;
                    queueBomb(foodKind);

                }
            }
        }

    }

    /**
     * Runs every tick. New food is placed only when there is none or an entry was emptied. Then
     * every food's lifetime drops by one, and an entry that goes below 0 is emptied.
     */
    private void spawnFood() {
        if (foodMarks.size() == 0 || foodMarks.contains("")) {
            int size = foodMarks.size();
            for (int idx = 0; idx < size; idx++) {
                // removeElement removes one matching entry per call, so calling it size times
                // clears every empty entry.
                foodMarks.removeElement("");
            }
            // (nextInt() >>> 1) is non-negative, so the remainder lies in 0..99. With fewer than
            // two foods left, one new food is placed, or two with spawnChance percent.
            int roll = (random.nextInt() >>> 1) % 100;
            int spawnCount = 0;
            if (foodMarks.size() < 2) {
                spawnCount = 1;
                if (roll < spawnChance) {
                    spawnCount = 2;

                }
            }
            for (int spawn = 0; spawn < spawnCount; spawn++) {
                if (foodMarks.size() < spawnMax) {
                    int pick = (random.nextInt() >>> 1) % 100;
                    int kind = 0;
                    short value = 0;
                    // The kind comes from the cumulative bounds. For example, bounds 40, 70, 80,
                    // 90, 100 and pick 75 give kind 2 with its lifetime. A pick at or above the
                    // last bound leaves kind 0 with lifetime 0.
                    if (pick >= 0 && pick < probThresholds[0]) {
                        kind = 0;
                        value = probValues[0];
                    } else if (pick >= probThresholds[0] && pick < probThresholds[1]) {
                        kind = 1;
                        value = probValues[1];
                    } else if (pick >= probThresholds[1] && pick < probThresholds[2]) {
                        kind = 2;
                        value = probValues[2];
                    } else if (pick >= probThresholds[2] && pick < probThresholds[3]) {
                        kind = 3;
                        value = probValues[3];
                    } else if (pick >= probThresholds[3] && pick < probThresholds[4]) {
                        kind = 4;
                        value = probValues[4];

                    }
                    // Tries up to 10 distinct random rows, each with up to 10 distinct random
                    // columns, so at most all 100 cells are examined. rowUsed and colUsed stop a
                    // retry from drawing the same row or column twice.
                    int row = 0;
                    int col = 0;
                    boolean[] rowUsed = new boolean[10];
                    // pick a free floor cell (value 1) not covered by the snake or another food
                    outerloop:
                    for (int rowTry = 0; rowTry < 10; rowTry++) {
                        for (row = (random.nextInt() >>> 1) % 10; rowUsed[row];) {
                            row = (random.nextInt() >>> 1) % 10;
                        }
                        rowUsed[row] = true;
                        boolean[] colUsed = new boolean[10];
                        for (int colTry = 0; colTry < 10; colTry++) {
                            int occupied = 0;
                            for (col = (random.nextInt() >>> 1) % 10; colUsed[col];) {
                                col = (random.nextInt() >>> 1) % 10;
                            }
                            colUsed[col] = true;
                            if (board[row][col] == 1) {
                                int snakeSize = snakePath.size();
                                for (int seg = 0; seg < snakeSize; seg++) {
                                    String cell;
                                    char cellRow = (cell = (String) snakePath.elementAt(seg)).charAt(0);
                                    char cellCol = cell.charAt(1);
                                    if (row == cellRow && col == cellCol) {
                                        occupied = 1;
                                        break;
                                    }
                                }
                                if (occupied == 0) {
                                    int foodSize = foodMarks.size();
                                    for (int food = 0; food < foodSize; food++) {
                                        String cell;
                                        char cellRow = (cell = (String) foodMarks.elementAt(food)).charAt(0);
                                        char cellCol = cell.charAt(1);
                                        if (row == cellRow && col == cellCol) {
                                            occupied = 1;
                                            break;
                                        }
                                    }
                                }
                                if (occupied == 0) {
                                    break outerloop;

                                }
                            }
                        }
                    }
                    // The lifetime is stored as the fourth char, and the loop below already lowers
                    // it once in this same call.
                    foodMarks.addElement("" + (char) row + "" + (char) col + "" + (char) kind + "" + (char) value);
                }
            }
        }
        if (foodMarks.size() > 0) {
            int size = foodMarks.size();
            for (int idx = 0; idx < size; idx++) {
                String mark;
                String prefix = (mark = (String) foodMarks.elementAt(idx)).substring(0, 3);
                int duration = mark.charAt(3);
                duration--;
                if (duration >= 0) {
                    foodMarks.setElementAt(prefix + "" + (char) duration, idx);
                } else {
                    foodMarks.setElementAt("", idx);

                }
            }
        }
    }

    /**
     * One snake step per call. A move happens when moveCounter equals speedState and no move is
     * locked. The test is ==, so a counter already past a lowered speedState makes no move and is
     * reset at the bottom. Example at speed 2: the counter reaches 1, then 2, the move happens on
     * the second tick, and the counter resets.
     */
    private void advancePlayer() {
        if (crashTimer == 0) {
            // While the countdown runs, no ticks are counted; when it reaches 0, lastDirection
            // returns to the start direction.
            if (flashTimer > 0) {
                flashTimer--;
                if (flashTimer == 0) {
                    lastDirection = startDirection;
                }
            }
            if (flashTimer == 0) {
                moveCounter++;
            }
            if (!movementLocked && moveCounter == speedState / 1) {
                int crashed = 0;
                String head;
                int headRow = (head = (String) snakePath.elementAt(0)).charAt(0);
                int headCol = head.charAt(1);
                switch (moveDirection) {
                    case 1:
                        headRow--;
                        break;
                    case 2:
                        headRow++;
                        break;
                    case 3:
                        headCol--;
                        break;
                    case 4:
                        headCol++;
                }
                // Leaving the 10x10 board crashes the snake. Codes 2 to 4 also crash it, without
                // moving the snake.
                if (headRow >= 0 && headRow < 10 && headCol >= 0 && headCol < 10) {
                    int hitWall = 0;
                    if (board[headRow][headCol] >= 2 && board[headRow][headCol] <= 4) {
                        hitWall = 1;
                        crashed = 1;

                    } else if (board[headRow][headCol] >= 7) {
                        // teleport to the matching tile elsewhere on the board
                        byte tile = board[headRow][headCol];
                        // Searches for another cell with the same code. The break leaves only the
                        // column loop, so the result is the match in the lowest-numbered row, at
                        // its highest column. The head then appears one cell past that cell in the
                        // travel direction; for example, a match at (6,8) while moving right puts
                        // the head at (6,9). With no match, the position stays (0,0).
                        int foundRow = 0;
                        int foundCol = 0;
                        for (int r = 9; r >= 0; r--) {
                            for (int c = 9; c >= 0; c--) {
                                if (r != headRow || c != headCol) {
                                    if (board[r][c] == tile) {
                                        foundRow = r;
                                        foundCol = c;
                                        break;
                                    }
                                }
                            }
                        }
                        switch (moveDirection) {
                            case 1:
                                headRow = foundRow - 1;
                                headCol = foundCol;
                                break;
                            case 2:
                                headRow = foundRow + 1;
                                headCol = foundCol;
                                break;
                            case 3:
                                headCol = foundCol - 1;
                                headRow = foundRow;
                                break;
                            case 4:
                                headCol = foundCol + 1;
                                headRow = foundRow;
                        }
                    }
                    // The tail is removed before the self-collision test, so moving into the cell
                    // the tail just left is allowed. With growCount pending the tail stays and the
                    // snake grows by one. The new head is inserted even on a collision, so the
                    // crash animation starts from it.
                    if (hitWall == 0) {
                        if (growCount <= 0) {
                            snakePath.removeElementAt(snakePath.size() - 1);
                        } else {
                            growCount--;
                        }
                        String newHead = "" + (char) headRow + "" + (char) headCol;
                        if (snakePath.contains(newHead)) {
                            crashed = 1;
                        }
                        snakePath.insertElementAt(newHead, 0);
                    }
                } else {
                    crashed = 1;
                }
                // A completed move records lastDirection for the reversal check. A crash starts
                // the crash sequence only while a direction is set.
                if (crashed == 0) {
                    lastDirection = moveDirection;
                    movementLocked = true;
                } else if (moveDirection != 0) {
                    beginCrash();
                }
            }
            // This reset follows every move in the same call, giving one new turn per move cycle
            // and unlocking movement.
            if (moveCounter >= speedState && moveDirection != 0) {
                canTurn = true;
                moveCounter = 0;
                movementLocked = false;
            }
        }
    }

    /**
     * Crash: starts the animation at 1, cancels any speed effect and takes a life, which the lives
     * digit then shows.
     */
    private void beginCrash() {
        crashTimer = 1;
        speedTimer = 0;
        speedState = 2;
        livesLeft--;
        counterDirty = true;
    }

    /**
     * Each char becomes the decimal text of its code, so one char can supply up to five board
     * digits. For example, a char with code 120 gives "120".
     */
    private static String toDigitString(String input) {
        StringBuffer buffer = new StringBuffer();
        int length = input.length();
        for (int idx = 0; idx < length; idx++) {
            buffer.append(Integer.toString(input.charAt(idx)));
        }
        return buffer.toString();
    }

    /**
     * Round data is read by char position: 0 random seed, 1 spawnChance, 2 spawnMax, 3 speed
     * duration / 10, 4 to 8 kind bounds, 9 to 13 lifetimes / 10, 14 and 15 start cell, 16 length,
     * 17 direction, 18 to 42 the board, and the rest the tip. The Random is seeded from char 0, so
     * its sequence depends only on that value.
     */
    private void setupRound(String serverData) {
        random = null;
        random = new Random(serverData.charAt(0));
        spawnChance = (byte) serverData.charAt(1);
        spawnMax = (byte) serverData.charAt(2);
        speedStep = (short) (serverData.charAt(3) * 10);
        for (int idx = 0; idx < 5; idx++) {
            probThresholds[idx] = (short) serverData.charAt(4 + idx);
            probValues[idx] = (short) (serverData.charAt(9 + idx) * 10);

        }
        startRow = (byte) serverData.charAt(14);
        startCol = (byte) serverData.charAt(15);
        int snakeLen = serverData.charAt(16);
        startDirection = (byte) serverData.charAt(17);
        lastDirection = startDirection;
        fillSnakePath(snakeLen);
        lastDirection = startDirection;
        moveDirection = startDirection;
        // each char of the map section expands to decimal digits, one digit per board cell
        String digits = toDigitString(serverData.substring(18, 43));
        tipText = serverData.substring(43);
        // Digits fill the board row by row from (0,0). There must be at most 100 of them, or the
        // row index passes 9. Cells that get no digit keep their earlier value.
        int length = digits.length();
        int r = 0;
        int c = 0;
        for (int idx = 0; idx < length; idx++) {
            board[r][c] = Byte.parseByte(digits.substring(idx, idx + 1));
            if (++c == 10) {
                r++;
                c = 0;
            }
        }
        // Special cells (code 7 and up) are listed for painting, and their coordinates are copied
        // into specialCellCoords for isSpecialCell.
        specialCells.removeAllElements();
        for (r = 0; r < 10; r++) {
            for (c = 0; c < 10; c++) {
                if (board[r][c] >= 7) {
                    specialCells.addElement("" + (char) r + "" + (char) c + "" + (char) board[r][c]);

                }
            }
        }
        int special;
        if ((special = specialCells.size()) > 0) {
            specialCellCoords = new byte[special * 2];
            String entry;
            for (int cell = 0; cell < special; cell++) {
                char cellRow = (entry = (String) specialCells.elementAt(cell)).charAt(0);
                char cellCol = entry.charAt(1);
                specialCellCoords[2 * cell] = (byte) cellRow;
                specialCellCoords[2 * cell + 1] = (byte) cellCol;
            }
        }

    }

    /**
     * The round's tip text covers the status bar. It stays for 21 paints, or until a direction key
     * is pressed, then clears and requests a full redraw.
     */
    private void paintTip(Graphics graphics) {
        if (!tipText.equals("")) {
            graphics.setColor(11141507);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setColor(14367158);
            graphics.fillRect(20, 117, 88, 8);
            graphics.setColor(15363278);
            graphics.fillRect(20, 119, 88, 4);
            GameScreen.drawOutlinedText(graphics, 5376883, 16777215, 16777215, tipText, 64, 121, 17);
            tipTimer++;
            if (tipTimer > 20) {
                tipTimer = 0;
                tipText = "";
                requestRedraw();

            }
        }
    }

    /**
     * An explosion shows frame 0 while more than 3 ticks remain and frame 1 after. Cell (row,col)
     * maps to screen (col*9+7, row*9+5); for example, (2,3) gives (34,23).
     */
    private void paintEffectMarks(Graphics graphics) {
        int size = effectMarks.size();
        String mark = null;
        int row = 0;
        int col = 0;
        int timer = 0;
        for (int idx = 0; idx < size; idx++) {
            if (!(mark = (String) effectMarks.elementAt(idx)).equals("")) {
                row = mark.charAt(0);
                col = mark.charAt(1);
                if ((timer = mark.charAt(2)) > 3) {
                    paintBombMark(graphics, col * 9 + 7, row * 9 + 5, 0);

                    continue;
                }
                paintBombMark(graphics, col * 9 + 7, row * 9 + 5, 1);
            }
        }
    }

    /**
     * The lives digit is frame livesLeft of the number strip, drawn over a cleared background
     * patch.
     */
    private void paintLivesCounter(Graphics graphics) {
        if (counterDirty) {
            graphics.setClip(95, 98, 5, 7);
            graphics.drawImage(gameBgImage, 0, 0, 0);
            GameScreen.setFullClip(graphics);
            GameScreen.drawImageClamped(graphics, roomNumImage, 95, 98, 5, 7, livesLeft);
            counterDirty = false;
        }
    }

    private void paintFood(Graphics graphics) {
        int size = foodMarks.size();
        String food = null;
        int row = 0;
        int col = 0;
        int kind = 0;
        int duration = 0;
        for (int idx = 0; idx < size; idx++) {
            if ((food = (String) foodMarks.elementAt(idx)).length() > 0) {
                row = food.charAt(0);
                col = food.charAt(1);
                kind = food.charAt(2);
                duration = food.charAt(3);
                paintFoodItem(graphics, row, col, kind, duration);

            }
        }
    }

    /**
     * Each kind has two frames that alternate every 6 ticks of lifetime. At 12 ticks or less, the
     * food is drawn only when its lifetime is a multiple of 6 (12, 6, 0), so it flickers before
     * expiring. Frames are 9-pixel rows of a vertical strip, chosen by clipping and shifting the
     * image up.
     */
    private void paintFoodItem(Graphics graphics, int row, int col, int kind, int duration) {
        int xPos = col * 9 + 7;
        int yPos = row * 9 + 5;
        int frame = kind * 2;
        if (duration % 12 >= 0 && duration % 12 < 6) {
            frame++;

        }
        if (duration > 12 || duration % 6 == 0) {
            graphics.setClip(xPos, yPos, 9, 9);
            graphics.drawImage(magicImage, xPos, yPos - 9 * frame, 0);
            GameScreen.setFullClip(graphics);
        }
    }

    /**
     * Draws one 9x9 explosion frame the same way: it clips to the cell and shifts the strip up by
     * frame * 9.
     */
    private void paintBombMark(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(bombImage, x, y - frame * 9, 0);
        GameScreen.setFullClip(graphics);
    }

    // Picks a snake sprite frame for each segment from its neighbours; special cells count as links.
    private void paintSnake(Graphics graphics) {
        // Frames: head 6 to 9 by lastDirection (up, down, left, right); tail 10 to 13 by which
        // side the previous segment lies on; body 0 vertical, 1 horizontal, 2 to 5 corners. The
        // isSpecialCell alternatives pick the straight or corner frame for segments whose
        // neighbour is not adjacent but one of the cells around them is special. The 4-pixel
        // strips and shifts are drawn while movementLocked is set.
        if (flashTimer == 0) {
            int size = snakePath.size();
            int prevCol = -1;
            int prevRow = -1;
            char nextCol = '\0';
            char nextRow = '\0';
            for (int idx = 0; idx < size; idx++) {
                String segment;
                char row = (segment = (String) snakePath.elementAt(idx)).charAt(0);
                char col;
                int x = (col = segment.charAt(1)) * 9 + 7;
                int y = row * 9 + 5;
                // During a crash, segments with index below crashTimer / 2 are gone. The last of
                // them shows explosion frame 1, and the segment at crashTimer / 2 gets frame 0
                // over it. Example with crashTimer 6: segments 0 and 1 are skipped, 2 shows frame
                // 1, and 3 is drawn with frame 0 on top.
                if (crashTimer != 0 && crashTimer / 2 > idx) {
                    if (crashTimer / 2 <= idx + 1) {
                        paintBombMark(graphics, x, y, 1);
                    }
                } else {
                    if (idx != size - 1) {
                        String next;
                        nextRow = (next = (String) snakePath.elementAt(idx + 1)).charAt(0);
                        nextCol = next.charAt(1);
                    }
                    // Repeated cells, such as the stack left by a respawn, are drawn only once.
                    if (prevCol != col || prevRow != row) {
                        if (idx == 0) {
                            switch (lastDirection) {
                                case 1:
                                    if (movementLocked) {
                                        y += 4;
                                    }
                                    paintSnakeSegment(graphics, x, y, 6, 9, 9);
                                    break;
                                case 2:
                                    if (movementLocked) {
                                        y -= 4;
                                    }
                                    paintSnakeSegment(graphics, x, y, 7, 9, 9);
                                    break;
                                case 3:
                                    if (movementLocked) {
                                        x += 4;
                                    }
                                    paintSnakeSegment(graphics, x, y, 8, 9, 9);
                                    break;
                                case 4:
                                    if (movementLocked) {
                                        x -= 4;
                                    }
                                    paintSnakeSegment(graphics, x, y, 9, 9, 9);
                                    break;
                                default:
                                    break;
                            }
                        } else if (idx == size - 1) {
                            // Tail. The 4-pixel shift toward the previous segment is skipped when
                            // any of the three cells around that segment, other than this one, is
                            // special.
                            if (prevRow == row - 1 && prevCol == col) {
                                if (movementLocked && !isSpecialCell(prevRow - 1, prevCol) && !isSpecialCell(prevRow, prevCol + 1)
                                        && !isSpecialCell(prevRow, prevCol - 1)) {
                                    y += 4;
                                }
                                paintSnakeSegment(graphics, x, y, 10, 9, 9);
                            } else if (prevRow == row + 1 && prevCol == col) {
                                if (movementLocked && !isSpecialCell(prevRow + 1, prevCol) && !isSpecialCell(prevRow, prevCol + 1)
                                        && !isSpecialCell(prevRow, prevCol - 1)) {
                                    y -= 4;
                                }
                                paintSnakeSegment(graphics, x, y, 11, 9, 9);
                            } else if (prevRow == row && prevCol == col - 1) {
                                if (movementLocked && !isSpecialCell(prevRow, prevCol - 1) && !isSpecialCell(prevRow + 1, prevCol)
                                        && !isSpecialCell(prevRow - 1, prevCol)) {
                                    x += 4;
                                }
                                paintSnakeSegment(graphics, x, y, 12, 9, 9);
                            } else if (prevRow == row && prevCol == col + 1) {
                                if (movementLocked && !isSpecialCell(prevRow, prevCol + 1) && !isSpecialCell(prevRow + 1, prevCol)
                                        && !isSpecialCell(prevRow - 1, prevCol)) {
                                    x -= 4;
                                }
                                paintSnakeSegment(graphics, x, y, 13, 9, 9);
                            }
                        } else if (prevCol == col && nextCol == col
                                || isSpecialCell(prevRow - 1, prevCol) && isSpecialCell(row + 1, col) && nextCol == col
                                || isSpecialCell(prevRow + 1, prevCol) && isSpecialCell(row - 1, col) && nextCol == col
                                || isSpecialCell(nextRow - 1, nextCol) && isSpecialCell(row + 1, col) && prevCol == col
                                || isSpecialCell(nextRow + 1, nextCol) && isSpecialCell(row - 1, col) && prevCol == col) {
                            // A straight second segment is drawn only 4 pixels deep while locked.
                            // For the next-to-last segment, an extra 4-pixel strip is added toward
                            // the tail.
                            if (movementLocked && idx == 1 && prevCol == col && nextCol == col) {
                                if (prevRow < row) {
                                    y += 4;
                                }
                                paintSnakeSegment(graphics, x, y, 0, 9, 4);
                            } else {
                                paintSnakeSegment(graphics, x, y, 0, 9, 9);
                            }
                            if (movementLocked && idx == size - 2 && prevCol == col && nextCol == col) {
                                if (idx != 1 || prevRow < row) {
                                    paintSnakeSegment(graphics, x, y, 0, 9, 9);
                                }
                                if (prevRow < row) {
                                    y += 9;
                                } else {
                                    y -= 4;
                                }
                                paintSnakeSegment(graphics, x, y, 0, 9, 4);
                            }
                        } else if (prevRow == row && nextRow == row
                                || isSpecialCell(prevRow, prevCol - 1) && isSpecialCell(row, col + 1) && nextRow == row
                                || isSpecialCell(prevRow, prevCol + 1) && isSpecialCell(row, col - 1) && nextRow == row
                                || isSpecialCell(nextRow, nextCol - 1) && isSpecialCell(row, col + 1) && prevRow == row
                                || isSpecialCell(nextRow, nextCol + 1) && isSpecialCell(row, col - 1) && prevRow == row) {
                            if (movementLocked && idx == 1 && prevRow == row && nextRow == row) {
                                if (prevCol < col) {
                                    x += 4;
                                }
                                paintSnakeSegment(graphics, x, y, 1, 4, 9);
                            } else {
                                paintSnakeSegment(graphics, x, y, 1, 9, 9);
                            }
                            if (movementLocked && idx == size - 2 && prevRow == row && nextRow == row) {
                                if (idx != 1 || prevCol < col) {
                                    paintSnakeSegment(graphics, x, y, 1, 9, 9);
                                }
                                if (prevCol < col) {
                                    x += 9;
                                } else {
                                    x -= 4;
                                }
                                paintSnakeSegment(graphics, x, y, 1, 4, 9);
                            }
                        } else if (prevCol == col && prevRow == row + 1 && row == nextRow && nextCol == col + 1
                                || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col + 1
                                || isSpecialCell(prevRow, prevCol - 1) && isSpecialCell(row, col + 1) && nextRow == row + 1
                                || isSpecialCell(nextRow, nextCol - 1) && isSpecialCell(row, col + 1) && prevRow == row + 1
                                || isSpecialCell(prevRow - 1, prevCol) && isSpecialCell(row + 1, col) && nextCol == col + 1
                                || isSpecialCell(nextRow - 1, nextCol) && isSpecialCell(row + 1, col) && prevCol == col + 1) {
                            // Each corner frame from 2 to 5 covers one pair of neighbour sides.
                            // For the next-to-last segment while locked, a 4-pixel straight strip
                            // is added on the tail side.
                            paintSnakeSegment(graphics, x, y, 2, 9, 9);
                            if (movementLocked && idx == size - 2 && (prevCol == col && prevRow == row + 1 && row == nextRow
                                    && nextCol == col + 1
                                    || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col + 1)) {
                                if (prevRow == row) {
                                    y += 9;
                                    paintSnakeSegment(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x += 9;
                                    paintSnakeSegment(graphics, x, y, 1, 4, 9);
                                }
                            }
                        } else if (prevCol == col && prevRow == row + 1 && row == nextRow && nextCol == col - 1
                                || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col - 1
                                || isSpecialCell(prevRow, prevCol + 1) && isSpecialCell(row, col - 1) && nextRow == row + 1
                                || isSpecialCell(nextRow, nextCol + 1) && isSpecialCell(row, col - 1) && prevRow == row + 1
                                || isSpecialCell(prevRow - 1, prevCol) && isSpecialCell(row + 1, col) && nextCol == col - 1
                                || isSpecialCell(nextRow - 1, nextCol) && isSpecialCell(row + 1, col) && prevCol == col - 1) {
                            paintSnakeSegment(graphics, x, y, 3, 9, 9);
                            if (movementLocked && idx == size - 2 && (prevCol == col && prevRow == row + 1 && row == nextRow
                                    && nextCol == col - 1
                                    || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col - 1)) {
                                if (prevRow == row) {
                                    y += 9;
                                    paintSnakeSegment(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x -= 4;
                                    paintSnakeSegment(graphics, x, y, 1, 4, 9);
                                }
                            }
                        } else if (prevCol == col && prevRow == row - 1 && row == nextRow && nextCol == col - 1
                                || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col - 1
                                || isSpecialCell(prevRow, prevCol + 1) && isSpecialCell(row, col - 1) && nextRow == row - 1
                                || isSpecialCell(nextRow, nextCol + 1) && isSpecialCell(row, col - 1) && prevRow == row - 1
                                || isSpecialCell(prevRow + 1, prevCol) && isSpecialCell(row - 1, col) && nextCol == col - 1
                                || isSpecialCell(nextRow + 1, nextCol) && isSpecialCell(row - 1, col) && prevCol == col - 1) {
                            paintSnakeSegment(graphics, x, y, 4, 9, 9);
                            if (movementLocked && idx == size - 2 && (prevCol == col && prevRow == row - 1 && row == nextRow
                                    && nextCol == col - 1
                                    || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col - 1)) {
                                if (prevRow == row) {
                                    y -= 4;
                                    paintSnakeSegment(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x -= 4;
                                    paintSnakeSegment(graphics, x, y, 1, 4, 9);
                                }
                            }
                        } else if (prevCol == col && prevRow == row - 1 && row == nextRow && nextCol == col + 1
                                || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col + 1
                                || isSpecialCell(prevRow, prevCol + 1) && isSpecialCell(row, col + 1) && nextRow == row - 1
                                || isSpecialCell(nextRow, nextCol + 1) && isSpecialCell(row, col + 1) && prevRow == row - 1
                                || isSpecialCell(prevRow + 1, prevCol) && isSpecialCell(row - 1, col) && nextCol == col + 1
                                || isSpecialCell(nextRow + 1, nextCol) && isSpecialCell(row - 1, col) && prevCol == col + 1) {
                            paintSnakeSegment(graphics, x, y, 5, 9, 9);
                            if (movementLocked && idx == size - 2 && (prevCol == col && prevRow == row - 1 && row == nextRow
                                    && nextCol == col + 1
                                    || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col + 1)) {
                                if (prevRow == row) {
                                    y -= 4;
                                    paintSnakeSegment(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x += 9;
                                    paintSnakeSegment(graphics, x, y, 1, 4, 9);
                                }
                            }
                        }
                        // prev tracks the last distinct cell drawn, so the next segment is
                        // compared with it rather than with a duplicate.
                        prevCol = col;
                        prevRow = row;
                    }
                    if (crashTimer != 0 && crashTimer / 2 == idx) {
                        paintBombMark(graphics, x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * Maps a tile code to its frame in the tile strip. Codes 10 to 17 are the start marker's two
     * frames per direction. 70 and 80 are the second animation frames of special codes 7 and 8
     * (code times 10). Unlisted codes use frame 0.
     */
    private void paintTile(Graphics graphics, int x, int y, int tile) {
        int frame = 0;
        switch (tile) {
            case 2:
                frame = 0;
                break;
            case 3:
                frame = 11;
                break;
            case 4:
                frame = 12;
                break;
            case 7:
                frame = 1;
                break;
            case 8:
                frame = 13;
                break;
            case 10:
                frame = 3;
                break;
            case 11:
                frame = 4;
                break;
            case 12:
                frame = 5;
                break;
            case 13:
                frame = 6;
                break;
            case 14:
                frame = 7;
                break;
            case 15:
                frame = 8;
                break;
            case 16:
                frame = 9;
                break;
            case 17:
                frame = 10;
                break;
            case 70:
                frame = 2;
                break;
            case 80:
                frame = 14;
        }
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(tileImage, x, y - frame * 9, 0);
        GameScreen.setFullClip(graphics);
    }

    /**
     * Clips to the board area, x 7..97 and y 5..95, so segments shifted by half a cell stay inside
     * the 90x90 board. Width and height allow the narrow 4-pixel strips.
     */
    private void paintSnakeSegment(Graphics graphics, int x, int y, int frame, int width, int height) {
        int xPos = x;
        int yPos = y;
        int clipWidth = 0;
        int clipHeight = 0;
        if (x + 9 > 97) {
            clipWidth = 97 - x;
        } else {
            if (x < 7) {
                xPos = 7;

            }
            clipWidth = width;
        }
        if (y + 9 > 95) {
            clipHeight = 95 - y;
        } else {
            if (y < 5) {
                yPos = 5;

            }
            clipHeight = height;
        }
        graphics.setClip(xPos, yPos, clipWidth, clipHeight);
        graphics.drawImage(snakeImage, x, y - frame * 9, 0);
        GameScreen.setFullClip(graphics);
    }

    /**
     * Linear scan of the special cell coordinates. Coordinates off the board, such as row -1,
     * simply match nothing.
     */
    private boolean isSpecialCell(int row, int col) {
        if (specialCells.size() > 0) {
            int count = specialCellCoords.length / 2;
            byte specialRow = 0;
            byte specialCol = 0;
            for (int idx = 0; idx < count; idx++) {
                specialRow = specialCellCoords[2 * idx];
                specialCol = specialCellCoords[2 * idx + 1];
                if (specialRow == row && specialCol == col) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * The static tiles (2 to 6) are drawn into the cache over the background shifted by (-7,-5),
     * so cache pixel (0,0) matches screen (7,5). The cache is then copied on every paint, with
     * animated cells drawn on top.
     */
    private void paintBoard(Graphics graphics) {
        int row;
        int col;
        if (boardDirty) {
            boardGraphics.drawImage(gameBgImage, -7, -5, 0);
            int x = 0;
            int y = 0;
            for (row = 0; row < 10; row++) {
                for (col = 0; col < 10; col++) {
                    if (board[row][col] >= 2 && board[row][col] < 7) {
                        paintTile(boardGraphics, x, y, board[row][col]);


                    }
                    x += 9;
                }
                x = 0;
                y += 9;
            }
            boardDirty = false;
        }
        graphics.drawImage(boardBuffer, 7, 5, 0);
        animFrame++;
        if (animFrame > 10) {
            animFrame = 0;
        }
        // Start marker during the countdown: drawn on every paint above 30 ticks left, then only
        // on multiples of 6. Its two frames alternate with animFrame.
        if (flashTimer != 0) {
            if (flashTimer > 30 || flashTimer % 6 == 0) {
                int tile = 0;
                switch (startDirection) {
                    case 1:
                        tile = 10;
                        break;
                    case 2:
                        tile = 12;
                        break;
                    case 3:
                        tile = 14;
                        break;
                    case 4:
                        tile = 16;
                }
                if (animFrame >= 0 && animFrame < 5) {
                    paintTile(graphics, startCol * 9 + 7, startRow * 9 + 5, tile);
                } else {
                    paintTile(graphics, startCol * 9 + 7, startRow * 9 + 5, tile + 1);
                }
            }
        }
        int special;
        // Special cells alternate between their code's frame and the code * 10 frame.
        if ((special = specialCells.size()) > 0) {
            String entry = null;
            for (int cellIdx = 0; cellIdx < special; cellIdx++) {
                row = (entry = (String) specialCells.elementAt(cellIdx)).charAt(0);
                col = entry.charAt(1);
                int tileType = entry.charAt(2);
                if (animFrame >= 0 && animFrame < 5) {
                    paintTile(graphics, col * 9 + 7, row * 9 + 5, tileType);
                } else {
                    paintTile(graphics, col * 9 + 7, row * 9 + 5, tileType * 10);
                }
            }
        }
    }

    /**
     * Input for the playing state, handled according to subState.
     */
    private void handleInput() {
        if (subState == 0) {
            // Any direction key ends the countdown and the tip and stops the music.
            if (GameScreen.downPressed || GameScreen.upPressed || GameScreen.leftPressed || GameScreen.rightPressed) {
                if (flashTimer != 0) {
                    flashTimer = 0;
                }
                if (!tipText.equals("")) {
                    tipText = "";
                    requestRedraw();
                }
                if (GameFlow.musicEnabled) {
                    GameFlow.stopMusic();

                }
            }
            // A turn toward the opposite of lastDirection is refused unless no direction is set.
            // Keys are tested in the order left, right, up, down, so at most one turn is taken per
            // tick.
            if (GameScreen.leftPressed && canTurn) {
                if (lastDirection != 4 || moveDirection == 0) {
                    moveDirection = 3;
                    canTurn = false;
                }
            } else if (GameScreen.rightPressed && canTurn) {

                if (lastDirection != 3 || moveDirection == 0) {
                    moveDirection = 4;
                    canTurn = false;
                }
            } else if (GameScreen.upPressed && canTurn) {
                if (lastDirection != 2 || moveDirection == 0) {
                    moveDirection = 1;
                    canTurn = false;
                }
            } else if (GameScreen.downPressed && canTurn && (lastDirection != 1 || moveDirection == 0)) {
                moveDirection = 2;
                canTurn = false;
            }
            // The left soft key enters targeting unless items are fired automatically; the right
            // soft key opens the option picker.
            if (GameScreen.softLeftPressed) {
                if (GameFlow.autoMagic) {

                    GameFlow.showAlert("\0\0当前设置为自动发送魔法！不能手动发送！");
                    return;
                }
                subState = 1;

                buttonsDirty = true;
                bombsDirty = true;
                return;
            }
            if (GameScreen.softRightPressed) {
                subState = 2;
                requestRedraw();
                buttonsDirty = true;
            }
        } else if (subState == 2) {
            // Picker keys: left and right move within the options, confirm sends the option index
            // as a char after 45100 and closes the picker, and the right soft key closes it.
            if (GameScreen.leftPressed) {
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = 0;
                    return;

                }
            } else if (GameScreen.rightPressed) {
                optionIndex++;
                if (optionIndex > options.length - 1) {
                    optionIndex = (byte) (options.length - 1);
                    return;

                }
            } else if (GameScreen.firePressed || GameScreen.softLeftPressed) {
                GameFlow.sendCommand("45100" + (char) optionIndex);
                subState = 0;
                buttonsDirty = true;
                return;
            } else if (GameScreen.softRightPressed) {
                subState = 0;
                buttonsDirty = true;
                return;

            }
        } else if (subState == 1) {
            // keys '1'..'4' target a seat directly
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1) {
                // Seats 3 and 4 are bounds-checked because a table may have fewer seats. A key for
                // an empty seat does nothing, and targeting stays on.
                if (!seatEmpty[0]) {
                    useBomb(0);

                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2) {
                if (!seatEmpty[1]) {
                    useBomb(1);

                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3) {
                if (seatEmpty.length > 2 && !seatEmpty[2]) {
                    useBomb(2);

                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4) {
                if (seatEmpty.length > 3 && !seatEmpty[3]) {
                    useBomb(3);

                    return;
                }
            } else if (GameScreen.firePressed) {
                // Fire and the left soft key fire the front item at an automatic target.
                useBomb(-1);

                return;
            } else if (GameScreen.softLeftPressed) {
                useBomb(-1);


                return;
            } else if (GameScreen.softRightPressed) {
                // The right soft key cancels targeting without using the item.
                subState = 0;
                buttonsDirty = true;
                bombsDirty = true;

            }
        }
    }

    /**
     * Fires the item in slot 0. A target of -1 means automatic: the shrink item is used on the own
     * snake, and any other item goes to the other occupied, still-playing seat with the highest
     * bonus count whose color differs from the own or is 0 or 1. Ties go to the later seat, and
     * with no candidate seat 0 is used. Example: bonuses 3, 5, 5, 2 with own seat 0 pick seat 2.
     */
    private void useBomb(int targetSeat) {
        if (bombSlots[0] != -1) {
            if (targetSeat == -1) {
                if (bombSlots[0] == 2) {
                    useItem(bombSlots[0]);
                    targetSeat = mySeat;
                } else {
                    int bestScore = 0;
                    int bestSeat = 0;
                    for (int j = 0; j < seatEmpty.length; j++) {
                        if (!seatEmpty[j] && j != mySeat && !seatDone[j]) {
                            if (seatColors[j] != seatColors[mySeat] || seatColors[j] == 1 || seatColors[j] == 0) {
                                if (seatBonus[j] >= bestScore) {
                                    bestScore = seatBonus[j];
                                    bestSeat = j;

                                }
                            }
                        }
                    }
                    targetSeat = bestSeat;
                }
            } else if (targetSeat == mySeat) {
                // Choosing the own seat applies the item locally as well as sending it.
                useItem(bombSlots[0]);

            }
            // The item is sent only while playing, but the slot is used up and bombsUsed counted
            // either way. The slots then shift down one place and the last one is freed.
            if (gameState == 1) {
                GameFlow.sendCommand("45040" + (char) targetSeat + (char) bombSlots[0]);

            }
            for (int j = 0; j < bombSlots.length - 1; j++) {
                bombSlots[j] = bombSlots[j + 1];
            }
            bombSlots[bombSlots.length - 1] = -1;
            bombsUsed++;
        }
        // Targeting mode ends here in every case, also when slot 0 was empty.
        subState = 0;
        buttonsDirty = true;
        bombsDirty = true;
    }

    /**
     * The sound player is created on first use and kept. Exceptions while starting it are printed
     * and otherwise ignored.
     */
    private void playBombSound() {
        if (GameFlow.musicEnabled) {
            if (bombSound == null) {
                bombSound = GameFlow.createPlayer("tcc_bomb", 1);
            }
            try {
                if (bombSound != null) {
                    bombSound.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Seat events from the server: 0 seat data, 2 seat left, 4 ready, 5 not ready. Any event about
     * the own seat ends the wait started by the panel's requests.
     */
    public final void updateSeat(int seatIndex, String serverData, int eventType) {
        synchronized (this) {
            if (seatIndex == mySeat) {
                GameScreen.awaitingSeatReply = false;
            }
            switch (eventType) {

                case 0:
                    loadSeat(seatIndex, serverData);
                    seatReady[seatIndex] = false;
                    return;
                case 2:
                    seatEmpty[seatIndex] = true;
                    seatImages[seatIndex] = null;
                    seatSmallImages[seatIndex] = null;
                    seatNames[seatIndex] = null;
                    seatColors[seatIndex] = 0;
                    seatReady[seatIndex] = false;
                    seatLabels[seatIndex] = null;
                    requestRedraw();
                    advanceLabel();
                    return;
                case 4:
                    if (seatIndex == mySeat) {
                        selfReady = true;
                    }
                    seatReady[seatIndex] = true;
                    loadSeat(seatIndex, serverData);
                    return;
                case 5:
                    if (seatIndex == mySeat) {
                        selfReady = false;
                    }
                    seatReady[seatIndex] = false;
                    loadSeat(seatIndex, serverData);

            }
        }
    }

    /**
     * Loads the glyph sheet into GameScreen.glyphImage before drawing the icon text, then rebuilds
     * both seat icons the same way as the first 145000 handling.
     */
    private void loadSeat(int seatIndex, String seatData) {
        Image image;
        Graphics graphics;
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();
        seatEmpty[seatIndex] = false;
        seatNames[seatIndex] = GameScreen.extractField(seatData, 11);
        seatScores[seatIndex] = Integer.parseInt(GameScreen.extractField(seatData, 7));
        seatColors[seatIndex] = Integer.parseInt(GameScreen.extractField(seatData, 18));
        graphics = (image = Image.createImage(22, 22)).getGraphics();
        GameScreen.drawImageUnclamped(graphics, chairImage, 0, 0, 22, 22, seatColors[seatIndex]);
        GameScreen.drawGlyphText(graphics, 2, 3, GameScreen.extractField(seatData, 15));
        seatImages[seatIndex] = null;
        seatImages[seatIndex] = image;
        graphics = (image = Image.createImage(18, 18)).getGraphics();
        graphics.drawImage(gameBgImage, -108, -3, 0);
        GameScreen.drawGlyphText(graphics, 0, 0, GameScreen.extractField(seatData, 15));
        seatSmallImages[seatIndex] = null;
        seatSmallImages[seatIndex] = image;
        System.gc();
        Thread.yield();
    }

    /**
     * Moves the marquee to the next non-null label after labelIndex, wrapping once to the start,
     * and restarts it at x 109. The width is measured only for a non-null label. Example with
     * labels null, A, null, C: from 1 it goes to 3, and from 3 back to 1.
     */
    private void advanceLabel() {
        labelX = 109;
        int lastIndex = seatLabels.length - 1;
        boolean wrapped = false;
        for (int idx = labelIndex; idx < seatLabels.length; idx++) {
            if (seatLabels[idx] != null && labelIndex != idx) {
                labelIndex = idx;
                break;
            }
            if (idx == seatLabels.length - 1 && !wrapped) {
                wrapped = true;
                idx = -1;
                labelIndex = lastIndex;
            }
        }
        if (seatLabels[labelIndex] != null) {
            labelWidth = GameScreen.font.stringWidth(seatLabels[labelIndex]);
        }
        labelFrame = 0;
    }

    /**
     * The button picture alternates: iconFrame 0 to 2 shows image frame 0, and 3 to 5 shows frame
     * 1.
     */
    private void paintAnimatedIcon(Graphics graphics) {
        iconFrame++;
        if (iconFrame > 5) {
            iconFrame = 0;
        }
        graphics.setColor(8433872);
        graphics.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(graphics, pushButtonImage, 59, 113, 10, 13, iconFrame <= 2 ? 0 : 1);
    }

    /**
     * Waiting box drawn over the board while the own snake is out and the round is still running.
     */
    private void paintWaiting(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(7, 18, 90, 20);
        graphics.setColor(3355443);
        graphics.drawRect(7, 18, 89, 19);
        GameScreen.drawImageClamped(graphics, titleIcon, 9, 22, 24, 14, 0);
        GameScreen.drawOutlinedText(graphics, 16777215, 26316, 26316, "请等待...", 38, 28, 0);
    }

    /**
     * Takes one incoming attack at a time. The sender's icon blinks for 21 ticks; then the item
     * hits the own snake through useItem, and timesHit counts it.
     */
    private void updateActionQueue() {
        if (queueActive) {
            queueTimer++;
            if (queueTimer > 20) {
                useItem(queuedType);
                timesHit++;
                queueActive = false;
            }
        } else if (!queueActive && actionQueue.size() > 0) {
            String entry = (String) actionQueue.firstElement();
            actionQueue.removeElementAt(0);
            queuedSeat = entry.charAt(0);
            queuedType = entry.charAt(1);
            queueTimer = 0;
            queueActive = true;

        }
    }

    /**
     * Scrolling message: it moves 20 pixels left every 10 ticks and ends with a full redraw once
     * wholly left of x 19. A new one starts at x 109 only when no notice, scroll or item banner is
     * active, so notices take precedence and pause it.
     */
    private void updateMessageQueue() {
        if (!noticeActive && subState != 2 && scrolling && pendingItem == -1) {
            scrollTick++;
            if (scrollTick >= 10) {
                scrollTick = 0;
                scrollX -= 20;
                if (-(scrollX - 19) > scrollWidth) {
                    scrolling = false;
                    scrollText = null;
                    requestRedraw();
                    return;
                }
            }
        } else if (!noticeActive && !scrolling && !scrollQueue.isEmpty() && pendingItem == -1) {
            String entry = (String) scrollQueue.firstElement();
            scrollQueue.removeElementAt(0);
            entry.charAt(0);
            scrollText = entry.substring(1);
            scrollWidth = GameScreen.font.stringWidth(scrollText);
            scrollX = 109;
            scrolling = true;

        }

    }

    /**
     * Notice entries: char 0 picks the background color, char 2 is the text color index, and the
     * text follows the first 0xFFFF. A notice moves 40 pixels every 5 ticks, and the last one to
     * finish requests a full redraw.
     */
    private void updateBanner() {
        if (!noticeActive && noticeQueue.size() > 0 && pendingItem == -1) {
            noticeText = (String) noticeQueue.firstElement();
            noticeQueue.removeElementAt(0);
            noticeKind = noticeText.charAt(0);
            noticeColorIndex = noticeText.charAt(2);
            int index = noticeText.indexOf(65535);
            noticeText = noticeText.substring(index + 1);
            noticeWidth = GameScreen.font.stringWidth(noticeText);
            noticeTick = 0;
            noticeX = 109;
            noticeActive = true;
            requestRedraw();
            return;
        }
        if (noticeActive && subState != 2 && pendingItem == -1) {
            noticeTick++;
            if (noticeTick >= 5) {
                noticeTick = 0;
                noticeX -= 40;
                if (-(noticeX - 19) > noticeWidth) {
                    noticeActive = false;
                    noticeText = null;
                    if (noticeQueue.size() == 0) {
                        requestRedraw();

                    }
                }
            }
        }
    }

    /**
     * Removes finished marks, then counts each remaining one down, emptying it once it goes below
     * 0. A mark added with 6 is emptied on the seventh call.
     */
    private void decayMarks() {
        if (effectMarks.size() > 0) {
            int size = effectMarks.size();
            for (int i = 0; i < size; i++) {
                effectMarks.removeElement("");
            }
            size = effectMarks.size();
            for (int idx = 0; idx < size; idx++) {
                String mark;
                String prefix = (mark = (String) effectMarks.elementAt(idx)).substring(0, 2);
                int remaining = mark.charAt(2);
                remaining--;
                if (remaining >= 0) {
                    effectMarks.setElementAt(prefix + "" + (char) remaining, idx);
                } else {
                    effectMarks.setElementAt("", idx);

                }
            }
        }
    }

}
