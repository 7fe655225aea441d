/*
 * Runs one round of a tile-matching game on a 128-pixel-wide canvas, shows its result, then a seat
 * and team screen for the next round. update() advances a state machine once per tick: state 0
 * builds a board, 1 is play, 2 waits after finishing, 3 and 4 show a win or loss, and 5 is the
 * seat screen. paint() redraws only the regions whose dirty flags are set. handleMessage() feeds
 * in network events: round setup, results, opponents' progress, incoming magic and chat lines.
 * updateSeat() reports seat changes. Pairs of equal tiles are cleared when a path with at most two
 * turns joins them, and each pair adds 2 to the player's power. Reaching 64 power ends the round,
 * and magic collected from cleared tiles can be cast on any seat.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class LlkGameScreen extends BaseCanvas {
    /**
     * Wrapped result lines shown in the log view of the result screens. Lines are added 116 pixels
     * wide by addWrappedLines and drawn starting at scrollOffset.
     */
    private Vector logLines = new Vector(5, 5);
    /**
     * Number of log lines that fit the 92-pixel-high log clip, set to 92 / lineHeight during the
     * first setup message.
     */
    private int visibleLines;
    private int scrollOffset;
    /**
     * Gate for up/down scrolling in the log view. Each up/down press raises it, capped at 2, and a
     * press only scrolls while it is 0 or 2, so the press made while it is 1 moves nothing.
     * Nothing in this class lowers it again.
     */
    private byte phase;
    /**
     * Created lazily by playMatchSound on the first match while music is on, and closed in exit.
     */
    private Player matchSound;
    private Image gameTitleIcon;
    private Image chairIcon;
    private Image roomReadyIcon;
    private Image pushButtonIcon;
    private Image gameOverWord;
    private Image gameOverTeam;
    private Image gameOverNike;
    private Image meIcon;
    private Image arrowIcon;
    private Image gameOverSelectBg;
    private Random random;
    // 0 = start round, 1 = playing, 2 = finished, waiting for result, 3 = won, 4 = lost, 5 = game over menu
    private byte state;
    /**
     * Input mode during play: 0 moves the cursor over the board, 1 picks a target for the first
     * magic slot, 2 shows the option popup. It decides which branch of handleInput runs, which
     * button pictures drawButtons uses, and whether the message box may show anything other than
     * the popup.
     */
    private byte subState;
    /**
     * Dirty flags read by paint so that only changed regions are repainted. requestRedraw sets all
     * of them at once.
     */
    private boolean seatsDirty;
    private boolean scoreDirty;
    private boolean magicDirty;
    private boolean buttonsDirty;
    /**
     * True for 21 ticks after action 0 or 4 starts (tickTimers ends it when actionTimer passes
     * 20). drawActionBar uses it to decide how long the label for those actions stays up.
     */
    private boolean actionActive;
    private byte actionTimer;
    /**
     * Action whose label currently owns the message box, or -1. requestRedraw resets it to -1, so
     * performAction must call requestRedraw before storing the new value. While it is not -1,
     * notices, chat scrolling and the ticker are all held back.
     */
    private byte pendingAction;
    /**
     * Incoming magic as two-character strings, sender seat then magic kind. updateHits takes them
     * one at a time in arrival order.
     */
    private Vector pendingHits;
    /**
     * Ticks since the current incoming magic started showing. After 20 ticks updateHits applies
     * it.
     */
    private int hitTimer;
    private int hitSeat;
    private int hitType;
    private boolean hitActive;
    /**
     * Five collected magic kinds, with -1 marking a free slot. addMagicSlot fills the first free
     * slot, and useMagic always casts slot 0 and shifts the rest left.
     */
    private byte[] magicSlots;
    /**
     * Counts ticks between broadcasts of the player's own power. It wraps after 51 ticks.
     */
    private byte syncTimer;
    /**
     * Cycles 0..5 in tickTimers. The first-slot highlight in target mode is drawn only while it is
     * 0 or 1, which makes it blink.
     */
    private byte highlightTimer;
    /**
     * Counts ticks between automatic casts while the auto-magic option is on.
     */
    private byte autoSendTimer;
    /**
     * True when a result screen has an extra message page that is shown before the statistics
     * page.
     */
    private boolean resultPending;
    private boolean resultShown;
    private boolean resultDirty;
    private byte magicUsed;
    private byte magicReceived;
    /**
     * Holds the millisecond timestamp of the round start while playing. finishGame or applyResult
     * then overwrites it with the elapsed seconds, and applyResult formats those as minutes and
     * seconds.
     */
    private long startTime;
    private int wins;
    private int losses;
    private String statsText;
    private int selectedIndex;
    private int resultScrollX;
    private int scrollDelay;
    private String resultText;
    private boolean initialized;
    /**
     * Per-seat arrays, indexed by seat number within the player's own table. They are sized
     * seatsPerTable on the first setup message and updated by updateSeat and applyResult.
     */
    private boolean[] seatEmpty;
    private Image[] seatIcons;
    private Image[] seatAvatars;
    private String[] seatNames;
    private int[] seatScores;
    private int[] seatDeltas;
    private int[] seatColors;
    private boolean[] seatReady;
    /**
     * Each seat's progress, from 0 to 64 in steps of 2. The player's own entry is raised locally
     * by onMatched. Other entries come from 142030 messages.
     */
    private int[] seatPower;
    /**
     * The player's seat index within the table, not the global seat number kept in
     * GameScreen.mySeat.
     */
    private int mySeat;
    /**
     * Snapshot of seat icons, scores and deltas taken in applyResult. The result screen keeps
     * showing the finished round while seat updates change the live arrays.
     */
    private Image[] resultSeatIcons;
    private String[] resultSeatTexts;
    private int[] resultScores;
    private int[] resultDeltas;
    /**
     * One scrolling line per occupied opponent seat. The entry is null for empty seats and for the
     * player's own seat. drawNoticeBar scrolls the line at tickerIndex, and advanceTicker moves on
     * to the next non-null entry.
     */
    private String[] tickerTexts;
    private int tickerFrame;
    private int tickerX;
    private int tickerWidth;
    private int tickerIndex;
    /**
     * Zero-based team index chosen on the seat screen. It is sent one-based when joining.
     */
    private int selectedTeam;
    /**
     * True once the seat screen has reported this player as ready, so the confirm key sends the
     * other of its two commands.
     */
    private boolean meReady;
    private byte animFrame;
    private Image gameBgImage;
    private Image magicIcon;
    private Image magicIconSmall;
    private Image gameSelector;
    private Image tileFace;
    private Image vanishFrames;
    private Image gameButtons;
    /**
     * Cursor in playing coordinates, 0..7 on each axis. The board cell under it is board[cursorY +
     * 1][cursorX + 1], and its pixel corner is (cursorX * 12 + 4, cursorY * 12 + 4).
     */
    private byte cursorX;
    private byte cursorY;
    /**
     * Cell the cursor just left. erasePrevCursor repaints it without the selector.
     */
    private byte prevCursorX;
    private byte prevCursorY;
    /**
     * First tile of a pair the player is building, in playing coordinates, or -1 on both axes when
     * none is picked.
     */
    private byte firstPickX;
    private byte firstPickY;
    /**
     * Pick that was replaced. erasePrevPick repaints it so its selection mark disappears.
     */
    private byte prevPickX;
    private byte prevPickY;
    /**
     * The two cells of the pair being animated, copied when a match succeeds so that the cursor
     * can keep moving during the animation.
     */
    private byte matchAX;
    private byte matchAY;
    private byte matchBX;
    private byte matchBY;
    /**
     * Path of the current match, as Integers in column-then-row pairs in playing coordinates. It
     * runs from the cursor cell through up to two turn points to the first pick, and drawPath
     * draws one segment between each consecutive pair of points.
     */
    private Vector pathPoints;
    private boolean matchRequested;
    private boolean boardDirty;
    private boolean matchAnimating;
    /**
     * Animation step of the current match. Steps 1 to 3 flash the path, step 4 removes the tiles,
     * steps 4 to 7 show vanish frames, and the step after 7 credits the match.
     */
    private byte matchStep;
    /**
     * Cleared while the board reveal runs, so handleInput ignores keys until the last row is
     * drawn.
     */
    private boolean inputEnabled;
    private boolean introActive;
    private byte introFrame;
    /**
     * 10x10 grid whose outer ring is kept at -1, so paths may pass around the 8x8 playing area. A
     * cell holds -1 when empty, 0..31 for a tile kind, or 32 for a junk tile dropped by magic 1.
     */
    private byte[][] board;
    /**
     * Maximum number of magic tiles placed on the board per round, read from the setup message.
     */
    private byte bonusLimit;
    private byte bonusGiven;
    /**
     * 8x8 grid aligned with the playing area without the ring offset: magicGrid[r][c] lies on
     * board[r + 1][c + 1]. It holds a magic kind 0..4, or -1 when the cell carries no magic.
     */
    private byte[][] magicGrid;
    /**
     * Matches already removed by action 0 that update still has to credit through onMatched, one
     * every five ticks.
     */
    private byte hintMatchPending;
    private byte hintMatchTimer;
    /**
     * Cells removed by action 0, in board coordinates. drawMatchAnim converts them to pixels by
     * subtracting one before scaling.
     */
    private byte tileCol1;
    private byte tileRow1;
    private byte tileCol2;
    private byte tileRow2;
    /**
     * True between casting magic 1 and the moment its two junk tiles land, nine ticks later.
     * junkCol1 to junkRow2 hold the target cells in board coordinates.
     */
    private boolean junkPending;
    private byte junkTimer;
    private byte junkCol1;
    private byte junkRow1;
    private byte junkCol2;
    private byte junkRow2;
    /**
     * True while magic 2 hides one playing row, for 51 ticks. coveredRow is the hidden row in
     * playing coordinates, 0..7.
     */
    private boolean rowCovered;
    private byte rowCoverTimer;
    private byte coveredRow;
    /**
     * True for 51 ticks after magic 4. During that time any two equal tiles can be paired without
     * a connecting path.
     */
    private boolean freeMatchActive;
    private byte freeMatchTimer;
    /**
     * Set by magic 3. update reshuffles the board once no match animation is running.
     */
    private boolean reshuffleRequested;
    /**
     * Free-running counters from tickTimers. They drive the cursor blink and the two-frame
     * animation of magic icons on tiles.
     */
    private byte highlightPhase;
    private byte tileTick;
    private byte tileFrame;
    /**
     * Requests that the whole background be repainted before the next board draw.
     */
    private boolean fullRedraw;

    /**
     * Loads this screen's images and allocates the board, the magic grid and the path list. The
     * per-seat arrays are created later, by the first setup message in handleMessage.
     */
    public final void enter() {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        this.gameTitleIcon = GameScreen.loadImage("game_title_icon");
        this.roomReadyIcon = GameScreen.loadImage("room_ready");
        this.pushButtonIcon = GameScreen.loadImage("push_button");
        this.gameOverWord = GameScreen.loadImage("game_over_word");
        this.gameOverTeam = GameScreen.loadImage("game_over_team");
        this.gameOverNike = GameScreen.loadImage("game_over_nike");
        this.meIcon = GameScreen.loadImage("");
        this.arrowIcon = GameScreen.loadImage("arrow");
        this.gameOverSelectBg = GameScreen.loadImage("game_over_select_bg");
        // Five slots, matching the loops in addMagicSlot and drawMagicSlots. startGame fills them
        // with -1.
        this.magicSlots = new byte[5];
        this.pendingHits = new Vector(3, 2);
        this.state = 0;
        this.subState = 0;
        this.gameSelector = GameScreen.loadImage("llk_game_selector");
        this.magicIcon = GameScreen.loadImage("llk_magic");
        this.magicIconSmall = GameScreen.loadImage("llk_magic_small");
        this.gameButtons = GameScreen.loadImage("llk_game_button");
        this.tileFace = GameScreen.loadImage("");
        this.vanishFrames = GameScreen.loadImage("");
        // Ten by ten so the empty ring around the 8x8 playing area can be indexed without bounds
        // checks during path searches.
        this.board = new byte[10][10];
        this.magicGrid = new byte[8][8];
        this.pathPoints = new Vector(8);
    }

    /**
     * Drops the images, per-seat data, queues and shared banner state held for this screen, and
     * stops music. Setting state to -1 makes update and paint fall through every branch.
     */
    public final void exit() {
        GameScreen.waitingImage = null;
        this.gameTitleIcon = null;
        this.chairIcon = null;
        this.roomReadyIcon = null;
        this.pushButtonIcon = null;
        this.gameOverWord = null;
        this.gameOverTeam = null;
        this.gameOverNike = null;
        this.meIcon = null;
        this.arrowIcon = null;
        this.gameOverSelectBg = null;
        // The player holds a media resource, so it is closed rather than just dropped.
        if (this.matchSound != null) {
            this.matchSound.close();
            this.matchSound = null;
        }
        this.seatEmpty = null;
        GameFlow.releaseArray(this.seatIcons);
        this.seatIcons = null;
        GameFlow.releaseArray(this.seatAvatars);
        this.seatAvatars = null;
        GameFlow.releaseArray(this.seatNames);
        this.seatNames = null;
        this.seatScores = null;
        this.seatDeltas = null;
        this.seatColors = null;
        this.seatReady = null;
        this.resultSeatIcons = null;
        this.resultSeatTexts = null;
        this.resultScores = null;
        this.resultDeltas = null;
        GameFlow.releaseArray(this.tickerTexts);
        this.tickerTexts = null;
        this.logLines.removeAllElements();
        this.logLines = null;
        this.statsText = null;
        this.resultText = null;
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        GameFlow.releaseArray(BaseCanvas.options);
        BaseCanvas.options = null;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        this.state = -1;
        this.magicSlots = null;
        this.pendingHits.removeAllElements();
        this.pendingHits = null;
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        this.gameBgImage = null;
        this.gameSelector = null;
        this.magicIcon = null;
        this.magicIconSmall = null;
        this.gameButtons = null;
        this.tileFace = null;
        this.vanishFrames = null;
        this.pathPoints.removeAllElements();
        this.pathPoints = null;
        this.board = this.magicGrid = null;
    }

    /**
     * Advances the screen by one tick. In play, only one of these runs per tick, in this priority:
     * crediting action-0 matches, landing junk tiles, a requested reshuffle, or normal input plus
     * match animation. Keys are ignored while any of the first three is pending.
     */
    public final void update() {
        // The round is built on the tick after a setup message sets state 0. Returning here means
        // no input is read on the same tick.
        if (this.state == 0) {
            this.startGame();
            this.state = 1;
            return;
        }
        if (this.state == 1) {
            // A covered row stays hidden until the timer passes 50, about 51 ticks.
            if (this.rowCovered) {
                this.rowCoverTimer++;
                if (this.rowCoverTimer > 50) {
                    this.rowCoverTimer = 0;
                    this.rowCovered = false;
                    this.boardDirty = true;
                }
            }
            if (this.freeMatchActive) {
                this.freeMatchTimer++;
                if (this.freeMatchTimer > 50) {
                    this.freeMatchTimer = 0;
                    this.freeMatchActive = false;
                    this.boardDirty = true;
                }
            }
            // Each pending action-0 match is credited five ticks after the previous one, so
            // drawMatchAnim can show hintMatchTimer / 2 as vanish frames 0, 0, 1, 1, 2.
            if (this.hintMatchPending > 0 && !this.matchAnimating) {
                this.hintMatchTimer++;
                if (this.hintMatchTimer > 4) {
                    this.hintMatchTimer = 0;
                    this.hintMatchPending--;
                    this.onMatched();
                    this.boardDirty = true;
                }
            }
            else if (this.junkPending && !this.matchAnimating) {
                this.junkTimer++;
                if (this.junkTimer > 8) {
                    this.junkTimer = 0;
                    this.junkPending = false;
                    this.board[this.junkRow1][this.junkCol1] = 32;
                    this.board[this.junkRow2][this.junkCol2] = 32;
                    if (this.findHint() == null) {
                        this.reshuffleBoard();
                    }
                    else {
                        this.boardDirty = true;
                    }
                }
            }
            else if (this.reshuffleRequested && !this.matchAnimating) {
                this.reshuffleBoard();
                this.reshuffleRequested = false;
            }
            else {
                this.handleInput();
                this.updateAnimation();
            }
            // Incoming magic, timers, chat and notices advance on every playing tick, even while
            // input is blocked.
            this.updateHits();
            this.tickTimers();
            this.updateChat();
            this.updateBanner();
            GameScreen.resetKeys(false);
        }
        else if (this.state == 2) {
            GameScreen.resetKeys(false);
        }
        else if (this.state == 3 || this.state == 4) {
            if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
                if (this.resultPending) {
                    this.resultPending = false;
                    // The statistics are appended only now, so the extra message lines come first
                    // in the log.
                    GameScreen.addWrappedLines(this.statsText, this.logLines, 116);
                }
                else if (!this.resultShown) {
                    this.resultShown = true;
                    this.selectedIndex = this.mySeat;
                    this.resultDirty = true;
                }
                else {
                    // The result snapshot is no longer needed once the seat screen opens.
                    GameFlow.releaseArray(this.resultSeatIcons);
                    this.resultSeatIcons = null;
                    GameFlow.releaseArray(this.resultSeatTexts);
                    this.resultSeatTexts = null;
                    this.resultScores = null;
                    this.resultDeltas = null;
                    this.state = 5;
                }
                GameScreen.resetKeys(false);
                return;
            }
            if (GameScreen.upPressed || GameScreen.downPressed) {
                if (this.resultShown) {
                    this.resultDirty = true;
                    // Moves the selection up or down with wrap-around, skipping rows whose seat
                    // had no icon when the snapshot was taken.
                    do {
                        if (GameScreen.upPressed) {
                            if (--this.selectedIndex < 0) {
                                this.selectedIndex = this.resultSeatIcons.length - 1;
                            }
                        }
                        else if (++this.selectedIndex > this.resultSeatIcons.length - 1) {
                            this.selectedIndex = 0;
                        }
                    } while (this.resultSeatIcons[this.selectedIndex] == null);
                    // A newly selected label starts unscrolled, and its scroll waits again for the
                    // delay in drawResult.
                    this.resultScrollX = 40;
                    this.scrollDelay = 0;
                    GameScreen.resetKeys(false);
                    return;
                }
                if (GameScreen.upPressed) {
                    if (this.phase == 0 || this.phase == 2) {
                        --this.scrollOffset;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                    }
                }
                else {
                    int size;
                    // Scrolls down only while lines remain below the window. For example, 12 lines
                    // with 8 visible allow offsets 0 to 4.
                    if (GameScreen.downPressed && (this.phase == 0 || this.phase == 2) && (size = this.logLines.size()) > this.visibleLines && this.scrollOffset < size - this.visibleLines) {
                        ++this.scrollOffset;
                    }
                }
                if (++this.phase > 2) {
                    this.phase = 2;
                }
                GameScreen.resetKeys(true);
            }
        }
        else if (this.state == 5) {
            if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
                // Team choice stays within 0..teamCount-1 and never wraps.
                if (GameScreen.teamCount > 0 && --this.selectedTeam < 0) {
                    this.selectedTeam = 0;
                }
            }
            else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
                if (GameScreen.teamCount > 0 && ++this.selectedTeam > GameScreen.teamCount - 1) {
                    this.selectedTeam = GameScreen.teamCount - 1;
                }
            }
            else if ((GameScreen.softLeftPressed || GameScreen.firePressed) && !GameScreen.awaitingSeatReply) {
                // A player already marked ready sends a different command from one who is not
                // ready yet.
                if (this.meReady) {
                    GameFlow.sendCommand("");
                }
                else if (GameScreen.teamCount == 0) {
                    // When the game has no teams, a zero character takes the place of the team
                    // number. Otherwise the chosen team is sent one-based.
                    GameFlow.sendCommand(new StringBuffer().append(20300 + GameScreen.gameId).append('\0').toString());
                }
                else {
                    GameFlow.sendCommand(new StringBuffer().append(20300 + GameScreen.gameId).append((char)(this.selectedTeam + 1)).toString());
                }
                GameScreen.awaitingSeatReply = true;
            }
            else if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
                GameFlow.sendCommand("");
                GameScreen.awaitingSeatReply = true;
            }
            GameScreen.resetKeys(false);
        }
    }

    /**
     * Locked on this screen, like applyResult, finishGame and updateSeat, so a network update
     * cannot change state or seat arrays while a frame is drawn. In play the board is drawn first
     * and the overlays after it: erased picks, magic icons, the row cover, cursor and path.
     */
    public final void paint(final Graphics graphics) {
        synchronized (this) {
            if (this.state == 1) {
                if (this.fullRedraw) {
                    graphics.drawImage(this.gameBgImage, 0, 0, 0);
                    this.fullRedraw = false;
                }
                this.drawBoard(graphics);
                if (this.introActive) {
                    this.drawIntro(graphics);
                }
                else if (this.hintMatchPending > 0 && !this.matchAnimating) {
                    this.drawMatchAnim(graphics);
                }
                else if (this.junkPending && !this.matchAnimating) {
                    this.drawJunkFlash(graphics);
                }
                // During the board reveal the cursor, picks and magic icons stay hidden unless a
                // match animation is still finishing.
                if (!this.introActive || this.matchAnimating) {
                    this.erasePrevPick(graphics);
                    this.erasePrevCursor(graphics);
                    this.drawBonusTiles(graphics);
                    if (this.rowCovered) {
                        this.drawRowCover(graphics);
                    }
                    this.drawBoardCursor(graphics);
                    this.drawPath(graphics);
                }
                this.drawSeatIcons(graphics);
                this.drawSeatBars(graphics);
                this.drawButtons(graphics);
                this.drawNoticeBar(graphics);
                this.drawMagicSlots(graphics);
                this.drawActionBar(graphics);
                this.drawSelectorPopup(graphics);
            }
            else if (this.state == 2) {
                this.drawHeader(graphics);
                this.drawSeatBars(graphics);
                this.drawNoticeBar(graphics);
                this.drawButtons(graphics);
            }
            else if (this.state == 3) {
                this.drawResult(graphics, true);
            }
            else if (this.state == 4) {
                this.drawResult(graphics, false);
            }
            else if (this.state == 5) {
                this.drawGameOver(graphics);
            }
        }
    }

    /**
     * In option mode, draws the current option in the message box. An arrow on either side appears
     * only when there is another option in that direction.
     */
    private void drawSelectorPopup(final Graphics graphics) {
        if (this.subState == 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            GameScreen.drawOutlinedText(graphics, 26316, 16777215, 16777215, BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);
            if (BaseCanvas.optionIndex > 0) {
                GameScreen.drawImageClamped(graphics, this.arrowIcon, 20, 115, 13, 13, 0);
            }
            if (BaseCanvas.optionIndex < BaseCanvas.options.length - 1) {
                GameScreen.drawImageClamped(graphics, this.arrowIcon, 95, 115, 13, 13, 1);
            }
        }
    }

    /**
     * The shared message box at (19,114) shows, by priority: a notice, then a scrolling chat line,
     * then the opponent ticker. Nothing is drawn there while the option popup or an action label
     * owns the box.
     */
    private void drawNoticeBar(final Graphics graphics) {
        if (BaseCanvas.noticeActive && this.subState != 2 && this.pendingAction == -1) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            if (BaseCanvas.noticeKind == 0) {
                graphics.setColor(14021116);
            }
            else {
                graphics.setColor(16764159);
            }
            graphics.fillRect(20, 115, 88, 12);
            GameScreen.setColorByIndex(graphics, BaseCanvas.noticeColorIndex);
            graphics.setClip(19, 114, 90, 14);
            GameScreen.drawCenteredText(graphics, BaseCanvas.noticeText, BaseCanvas.noticeX, 121, false);
            GameScreen.setFullClip(graphics);
        }
        else if (!BaseCanvas.noticeActive && this.pendingAction == -1 && this.subState != 2 && BaseCanvas.scrolling) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            graphics.setColor(0);
            GameScreen.drawCenteredText(graphics, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
            GameScreen.setFullClip(graphics);
        }
        else if (this.pendingAction == -1 && this.subState != 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            if (this.tickerTexts != null) {
                // Every tenth paint the ticker moves 15 pixels left. For a 60-pixel text starting
                // at x 109, the eleventh move (x -56) puts its right end left of the box, and
                // advanceTicker starts the next line.
                if (++this.tickerFrame >= 10) {
                    this.tickerFrame = 0;
                    this.tickerX -= 15;
                    // the current text has scrolled out to the left
                    if (-(this.tickerX - 19) > this.tickerWidth) {
                        this.advanceTicker();
                    }
                }
                graphics.setColor(0);
                GameScreen.drawCenteredText(graphics, this.tickerTexts[this.tickerIndex], this.tickerX, 121, false);
            }
            GameScreen.setFullClip(graphics);
        }
    }

    /**
     * Draws each occupied seat's power bar, 27 pixels apart. The fill width is power * 20 / 64: 64
     * fills all 20 pixels and 40 gives 12. Team colour 0 or 1 shares one fill colour, 2 to 4 each
     * have their own, and any other value keeps the black set for the frame.
     */
    private void drawSeatBars(final Graphics graphics) {
        if (this.scoreDirty) {
            this.scoreDirty = false;
            for (int i = 0; i < this.seatEmpty.length; ++i) {
                if (!this.seatEmpty[i]) {
                    final int color = this.seatColors[i];
                    final int width = this.seatPower[i] * 20 / 64;
                    graphics.setColor(0);
                    graphics.drawRect(103, 24 + 27 * i, 21, 5);
                    if (color <= 1) {
                        graphics.setColor(16734715);
                    }
                    else if (color == 2) {
                        graphics.setColor(16724736);
                    }
                    else if (color == 3) {
                        graphics.setColor(6151688);
                    }
                    else if (color == 4) {
                        graphics.setColor(16762368);
                    }
                    graphics.fillRect(104, 25 + 27 * i, width, 4);
                }
            }
        }
    }

    /**
     * Redraws seat avatars when seatsDirty is set. The seat that sent the incoming magic is
     * instead blanked to background with the magic's icon blinking on it. requestRedraw, called
     * when that magic is applied, sets seatsDirty, so the avatar is drawn back afterwards.
     */
    private void drawSeatIcons(final Graphics graphics) {
        if (this.seatsDirty || this.hitActive) {
            for (int i = 0; i < this.seatEmpty.length; ++i) {
                if (!this.seatEmpty[i] && (this.seatsDirty || (this.hitActive && this.hitSeat == i))) {
                    if (this.hitActive && this.hitSeat == i) {
                        graphics.setClip(104, 4 + 27 * i, 20, 19);
                        graphics.drawImage(this.gameBgImage, 0, 0, 0);
                        GameScreen.setFullClip(graphics);
                    }
                    else {
                        graphics.drawImage(this.seatAvatars[i], 106, 5 + 27 * i, 0);
                        if (this.mySeat == i) {
                            graphics.drawImage(this.meIcon, 115, 4 + 27 * i, 0);
                        }
                        GameScreen.drawLevelBar(graphics, 104, 4 + 27 * i, this.seatScores[i]);
                    }
                    // The icon shows while hitTimer % 10 is 5 to 9, for example at ticks 5 to 9
                    // and 15 to 19.
                    if (this.hitActive && this.hitTimer % 10 >= 5) {
                        GameScreen.drawImageClamped(graphics, this.magicIcon, 110, 8 + 27 * i, 10, 8, this.hitType);
                    }
                }
            }
            this.seatsDirty = false;
        }
    }

    /**
     * Seat screen: four rows 24 pixels apart starting at y 2. Occupied seats show icon, level,
     * name and ready mark. Empty seats show chair picture 0, and rows beyond the table size show
     * chair picture 5. Below are the ready button, the second button and, while not ready, the
     * team choices.
     */
    private void drawGameOver(final Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.drawFrame(graphics, 4, 6, 120, 108);
        int y = 2;
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(12893);
            graphics.drawRect(8, y - 1, 23, 23);
            if (i < this.seatEmpty.length) {
                if (!this.seatEmpty[i]) {
                    graphics.drawImage(this.seatIcons[i], 9, y, 0);
                    // The player's own marker is hidden once they are ready, because the ready
                    // icon is drawn at the same place.
                    if (i == this.mySeat && !this.seatReady[this.mySeat]) {
                        graphics.drawImage(this.meIcon, 23, y - 2, 0);
                    }
                    GameScreen.drawLevelBar(graphics, 5, y + 3, this.seatScores[i]);
                    graphics.setColor(0);
                    GameScreen.drawCenteredText(graphics, this.seatNames[i], 35, y + 11, false);
                    if (this.seatReady[i]) {
                        graphics.drawImage(this.roomReadyIcon, 28, y - 2, 0);
                    }
                }
                else {
                    GameScreen.drawImageClamped(graphics, this.chairIcon, 9, y, 22, 22, 0);
                }
            }
            else {
                GameScreen.drawImageClamped(graphics, this.chairIcon, 9, y, 22, 22, 5);
            }
            y += 24;
        }
        if (this.meReady) {
            GameScreen.drawImageClamped(graphics, this.gameOverWord, 5, 114, 45, 12, 0);
        }
        else {
            GameScreen.drawImageClamped(graphics, this.gameOverWord, 5, 114, 45, 12, 1);
        }
        GameScreen.drawImageClamped(graphics, this.gameOverWord, 78, 114, 45, 12, 2);
        if (GameScreen.teamCount > 0 && !this.meReady) {
            // Team buttons start at x 8. The gap after the first button is 42 pixels and after
            // each later one 25 pixels, so buttons sit at 8, 50, 75, and so on. The check mark is
            // offset 30 pixels on the first button and 13 on the others.
            int x = 8;
            for (int j = 0; j < GameScreen.teamCount; ++j) {
                GameScreen.drawImageClamped(graphics, this.gameOverTeam, x, 99, 37, 14, j);
                if (j == this.selectedTeam) {
                    graphics.drawImage(this.gameOverNike, (j == 0) ? (x + 30) : (x + 13), 97, 0);
                }
                if (j == 0) {
                    x += 42;
                }
                else {
                    x += 25;
                }
            }
        }
        if (GameScreen.awaitingSeatReply) {
            graphics.drawImage(GameScreen.waitingImage, 58, 56, 0);
        }
    }

    /**
     * Draws a win or loss screen. Before the seat list is shown it draws the scrollable log;
     * afterwards it draws the snapshot rows, with only the selected row redrawn on every frame so
     * that its label can scroll. The header and the static rows are redrawn only when resultDirty
     * is set.
     */
    private void drawResult(final Graphics graphics, final boolean won) {
        if (!this.resultShown || this.resultDirty) {
            GameScreen.drawDialogSmall(graphics);
            if (won) {
                GameScreen.drawImageClamped(graphics, this.gameTitleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(graphics, 16711680, 16777215, 16777215, "", 31, 9, 0);
            }
            else {
                GameScreen.drawImageClamped(graphics, this.gameTitleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(graphics, 39219, 16777215, 16777215, "", 31, 9, 0);
            }
        }
        this.drawAnimIcon(graphics);
        if (this.resultShown) {
            if (this.resultDirty) {
                this.resultDirty = false;
                int y = 17;
                for (int i = 0; i < 4; ++i) {
                    graphics.setColor(12893);
                    graphics.drawRect(8, y - 1, 23, 23);
                    if (i < this.resultSeatIcons.length) {
                        if (this.resultSeatIcons[i] != null) {
                            graphics.drawImage(this.resultSeatIcons[i], 9, y, 0);
                            if (i == this.mySeat) {
                                graphics.drawImage(this.meIcon, 23, y - 2, 0);
                            }
                            GameScreen.drawLevelBar(graphics, 5, y + 3, this.resultScores[i]);
                            // A positive round delta picks a different text colour from zero or
                            // negative ones. The selected row below uses the same rule.
                            if (this.resultDeltas[i] > 0) {
                                graphics.setColor(16711680);
                            }
                            else {
                                graphics.setColor(0);
                            }
                            GameScreen.drawImageClamped(graphics, this.gameOverSelectBg, 34, 18 + 24 * i, 87, 22, 1);
                            graphics.setClip(40, 20 + 24 * i, 75, 18);
                            // The selected row's text is left for the per-frame code below, so it
                            // is not drawn twice at different offsets.
                            if (i != this.selectedIndex) {
                                GameScreen.drawCenteredText(graphics, this.resultSeatTexts[i], 40, 20 + 24 * i + 9, false);
                            }
                            GameScreen.setFullClip(graphics);
                        }
                        else {
                            GameScreen.drawImageClamped(graphics, this.chairIcon, 9, y, 22, 22, 0);
                        }
                    }
                    else {
                        GameScreen.drawImageClamped(graphics, this.chairIcon, 9, y, 22, 22, 5);
                    }
                    y += 24;
                }
            }
            if (this.resultDeltas[this.selectedIndex] > 0) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(0);
            }
            GameScreen.drawImageClamped(graphics, this.gameOverSelectBg, 34, 18 + 24 * this.selectedIndex, 87, 22, 0);
            graphics.setClip(40, 20 + 24 * this.selectedIndex, 75, 18);
            // after a short delay, scroll long labels left until their end is visible
            if (++this.scrollDelay > 5) {
                --this.scrollDelay;
                final int stringWidth;
                if ((stringWidth = GameScreen.font.stringWidth(this.resultSeatTexts[this.selectedIndex])) > 75) {
                    this.resultScrollX -= 4;
                    if (-(this.resultScrollX - 40) > stringWidth - 75 + 4) {
                        this.resultScrollX += 4;
                    }
                }
            }
            GameScreen.drawCenteredText(graphics, this.resultSeatTexts[this.selectedIndex], this.resultScrollX, 20 + 24 * this.selectedIndex + 9, false);
            GameScreen.setFullClip(graphics);
        }
        else {
            graphics.setClip(6, 18, 116, 92);
            graphics.setColor(2249984);
            int y = 18;
            int moreBelow = 0;
            final int size;
            int end;
            if ((size = this.logLines.size()) - this.scrollOffset > this.visibleLines) {
                moreBelow = 1;
                end = this.scrollOffset + this.visibleLines;
            }
            else {
                end = size;
            }
            for (int j = this.scrollOffset; j < end; ++j) {
                graphics.drawString((String)this.logLines.elementAt(j), 6, y, 0);
                y += GameScreen.lineHeight;
            }
            GameScreen.setFullClip(graphics);
            if (this.scrollOffset > 0) {
                GameScreen.drawArrow(graphics, 105, 12, 0, true);
            }
            if (moreBelow != 0) {
                GameScreen.drawArrow(graphics, 105, 110, 1, true);
            }
        }
    }

    /**
     * Key events are read through GameScreen's pressed flags in update, so these callbacks do
     * nothing.
     */
    public final void onKeyPressed(final int keyCode) {
    }

    public final void onKeyReleased(final int keyCode) {
    }

    /**
     * Marks every region for repainting and clears the action label. Callers that set
     * pendingAction must do so after this call.
     */
    public final void requestRedraw() {
        this.fullRedraw = true;
        this.boardDirty = true;
        this.pendingAction = -1;
        this.scoreDirty = true;
        this.seatsDirty = true;
        this.magicDirty = true;
        this.buttonsDirty = true;
        this.resultDirty = true;
    }

    /**
     * Handles messages by type: 142000 sets up and starts a round, 142010 and 142011 carry a win
     * or a loss, 142030 is an opponent's power, 142040 is a cast of magic, and 142100 is a chat
     * line for the scroller. Other types are ignored.
     */
    public final void handleMessage(final int type, final String data) {
        switch (type) {
            case 142000: {
                // Seat data is built once, from GameScreen.seatCells, which are released
                // afterwards. Later rounds rely on updateSeat to keep the arrays current.
                if (!this.initialized) {
                    GameFlow.showScreen((byte)1, "", null);
                    if (GameFlow.musicEnabled) {
                        GameFlow.startMusic();
                    }
                    this.seatIcons = new Image[GameScreen.seatsPerTable];
                    this.seatAvatars = new Image[GameScreen.seatsPerTable];
                    this.seatNames = new String[GameScreen.seatsPerTable];
                    this.seatScores = new int[GameScreen.seatsPerTable];
                    this.seatDeltas = new int[GameScreen.seatsPerTable];
                    this.seatColors = new int[GameScreen.seatsPerTable];
                    this.seatEmpty = new boolean[GameScreen.seatsPerTable];
                    this.seatReady = new boolean[GameScreen.seatsPerTable];
                    this.seatPower = new int[GameScreen.seatsPerTable];
                    this.tickerTexts = new String[GameScreen.seatsPerTable];
                    // Global seat numbers are grouped into tables of seatsPerTable. For example,
                    // global seat 6 with 4 seats per table gives table 1 and local seat 2, and
                    // cells 4 to 7 are read.
                    final int table = GameScreen.mySeat / GameScreen.seatsPerTable;
                    this.mySeat = GameScreen.mySeat - table * GameScreen.seatsPerTable;
                    this.gameBgImage = GameScreen.loadImage("");
                    this.chairIcon = GameScreen.loadImage("room_chair_small");
                    int seat = 0;
                    for (int i = table * GameScreen.seatsPerTable; i < table * GameScreen.seatsPerTable + GameScreen.seatsPerTable; ++i) {
                        // A cell equal to "0" marks an empty seat. Otherwise fields 11, 7, 18 and
                        // 15 give name, score, team colour and the glyph text drawn on the icons.
                        if (!GameScreen.seatCells[i].equals("0")) {
                            this.seatEmpty[seat] = false;
                            this.seatNames[seat] = GameScreen.extractField(GameScreen.seatCells[i], 11);
                            this.seatScores[seat] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[i], 7));
                            this.seatColors[seat] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[i], 18));
                            // The 22x22 icon is the chair picture for the seat's colour with the
                            // glyph text over it. The 18x18 avatar is a piece of the background,
                            // drawn from offset (108,3), with the same glyph.
                            final Image icon = Image.createImage(22, 22);
                            final Graphics graphics = icon.getGraphics();
                            GameScreen.drawImageUnclamped(graphics, this.chairIcon, 0, 0, 22, 22, this.seatColors[seat]);
                            GameScreen.drawGlyphText(graphics, 2, 3, GameScreen.extractField(GameScreen.seatCells[i], 15));
                            this.seatIcons[seat] = icon;
                            final Image avatar = Image.createImage(18, 18);
                            final Graphics avatarGraphics = avatar.getGraphics();
                            avatarGraphics.drawImage(this.gameBgImage, -108, -3, 0);
                            GameScreen.drawGlyphText(avatarGraphics, 0, 0, GameScreen.extractField(GameScreen.seatCells[i], 15));
                            this.seatAvatars[seat] = avatar;
                        }
                        else {
                            this.seatEmpty[seat] = true;
                        }
                        ++seat;
                    }
                    this.visibleLines = 92 / GameScreen.lineHeight;
                    GameFlow.releaseArray(GameScreen.seatCells);
                    GameScreen.seatCells = null;
                }
                // Dropped here because it is only needed while icons are built. loadSeat loads it
                // again for a later seat change.
                GameScreen.glyphImage = null;
                this.random = null;
                // The first data character seeds the generator that startGame uses for the layout,
                // so the same seed produces the same starting board.
                this.random = new Random(data.charAt(0));
                this.bonusLimit = (byte)data.charAt(1);
                if (!this.initialized) {
                    this.initialized = true;
                    // Options are read only on the first setup. The third character is their
                    // count, and entries start at index 4, each ending at a 0xFFFE character. Each
                    // option gets its index and a dot in front, so the option index sent later
                    // matches its position.
                    final char optionCount = data.charAt(2);
                    BaseCanvas.options = new String[optionCount];
                    int start = 4;
                    for (int i = 0; i < optionCount; ++i) {
                        final int end = data.indexOf(65534, start);
                        BaseCanvas.options[i] = new StringBuffer().append("").append(i).append(".").append(data.substring(start, end)).toString();
                        start = end + 1;
                    }
                }
                final String[] seatPrefixes = { "", "", "", "" };
                // Ticker lines are rebuilt every round from current names and scores, leaving out
                // empty seats and the player's own seat.
                for (int k = 0; k < this.seatEmpty.length; ++k) {
                    if (this.seatEmpty[k] || k == this.mySeat) {
                        this.tickerTexts[k] = null;
                    }
                    else {
                        this.tickerTexts[k] = (GameScreen.showSeatDirections ? seatPrefixes[k] : String.valueOf(k + 1).concat("")).concat("").concat(this.seatNames[k]).concat("").concat(String.valueOf(this.seatScores[k])).concat("").concat(GameFlow.rankTitle(this.seatScores[k]));
                    }
                }
                System.gc();
                Thread.yield();
                // Setting state 0 makes the next update call startGame, so each setup message
                // begins a fresh round.
                this.state = 0;
                GameFlow.showScreen((byte)18, null, null);
                break;
            }
            case 142010: {
                this.applyResult(data, true);
                break;
            }
            case 142011: {
                this.applyResult(data, false);
                break;
            }
            case 142030: {
                final char seat;
                // The player's own power is kept locally and broadcast by tickTimers, so echoes of
                // it are ignored. The score bars are still marked dirty.
                if ((seat = data.charAt(0)) != this.mySeat) {
                    this.seatPower[seat] = data.charAt(1);
                }
                this.scoreDirty = true;
                break;
            }
            case 142040: {
                // Magic that arrives outside play is dropped and never queued.
                if (this.state != 1) {
                    break;
                }
                final char fromSeat = data.charAt(0);
                final char toSeat = data.charAt(1);
                // Only magic aimed at this seat by another seat is queued. Magic cast on oneself
                // is already applied inside useMagic, and skipping it here keeps it from landing
                // twice.
                if (toSeat == this.mySeat && fromSeat != this.mySeat) {
                    final char kind = data.charAt(2);
                    this.pendingHits.addElement(new StringBuffer().append(String.valueOf(fromSeat)).append(kind).toString());
                }
                break;
            }
            case 142100: {
                BaseCanvas.scrollQueue.addElement(data);
                break;
            }
        }
    }

    /**
     * Parses a result message of three parts separated by 0xFFFE: score entries, bonus entries and
     * an optional text. It updates seat and global totals, snapshots the seats for the result
     * screen and fills the log. Locked so paint never sees half-updated arrays.
     */
    private synchronized void applyResult(final String data, final boolean won) {
        // finishGame already turned the timestamp into seconds if this player finished first, so
        // the conversion is done only while still playing. For example, 125000 ms elapsed becomes
        // 125, shown later as 2 minutes 5 seconds.
        if (this.state == 1) {
            this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
        }
        if (won) {
            this.state = 3;
            ++this.wins;
        }
        else {
            this.state = 4;
            ++this.losses;
        }
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        final int firstSep = data.indexOf(65534);
        final int secondSep = data.indexOf(65534, firstSep + 1);
        final String scorePart = data.substring(0, firstSep);
        final String bonusPart = data.substring(firstSep + 1, secondSep);
        this.resultText = data.substring(secondSep + 1);
        // each entry: seat, lost flag, amount
        int end;
        // Entries end with 0xFFFD. Text after the last terminator is ignored. Each entry's seat
        // character indexes the local seat arrays directly.
        for (int start = 0; (end = scorePart.indexOf(65533, start)) != -1; start = end + 1) {
            final String entry = scorePart.substring(start, end);
            final char seat = entry.charAt(0);
            final char lost = entry.charAt(1);
            final char amount = entry.charAt(2);
            // A zero flag means the amount is added. The player's own gains also update the global
            // score and win counters.
            if (lost == '\0') {
                this.seatScores[seat] += amount;
                this.seatDeltas[seat] = amount;
                if (seat == this.mySeat) {
                    GameFlow.myScore += amount;
                    ++GameFlow.myRounds;
                    ++GameFlow.myWins;
                    ++GameFlow.gamesPlayed;
                }
            }
            else {
                this.seatScores[seat] -= amount;
                this.seatDeltas[seat] = -amount;
                if (seat == this.mySeat) {
                    GameFlow.myScore -= amount;
                    // The global score is never left negative, though seat scores may be.
                    if (GameFlow.myScore < 0) {
                        GameFlow.myScore = 0;
                    }
                    ++GameFlow.lossCount;
                    ++GameFlow.gamesPlayed;
                }
            }
        }
        this.resultSeatTexts = new String[this.seatIcons.length];
        char ownBonus = '\0';
        char ownExtra = '\0';
        // Bonus entries have five characters: seat, flag, bonus, one unused character, and an
        // extra amount. A positive bonus with a zero flag adds to the seat's score and to its
        // label. The extra amount is credited to the player's global counters only when the seat
        // is their own.
        for (int start = 0; (end = bonusPart.indexOf(65533, start)) != -1; start = end + 1) {
            final String entry = bonusPart.substring(start, end);
            final char seat = entry.charAt(0);
            final char flag = entry.charAt(1);
            final char bonus = entry.charAt(2);
            entry.charAt(3);
            final char extra = entry.charAt(4);
            if (flag == '\0' && bonus > '\0') {
                this.resultSeatTexts[seat] = new StringBuffer().append("(+").append((int)bonus).append(")").toString();
                this.seatScores[seat] += bonus;
            }
            if (seat == this.mySeat) {
                ownBonus = bonus;
                ownExtra = extra;
                GameFlow.myCrystals += extra;
                GameFlow.myCrystalsTotal += extra;
            }
        }
        // Copies only the arrays themselves. The icon images are shared, which is enough because
        // updateSeat replaces array elements instead of drawing into existing images.
        this.resultSeatIcons = new Image[this.seatIcons.length];
        System.arraycopy(this.seatIcons, 0, this.resultSeatIcons, 0, this.seatIcons.length);
        this.resultScores = new int[this.seatScores.length];
        System.arraycopy(this.seatScores, 0, this.resultScores, 0, this.seatScores.length);
        this.resultDeltas = new int[this.seatDeltas.length];
        System.arraycopy(this.seatDeltas, 0, this.resultDeltas, 0, this.seatDeltas.length);
        // Each label joins the name, the round delta, the optional "(+bonus)" and the new total.
        for (int k = 0; k < this.resultSeatTexts.length; ++k) {
            this.resultSeatTexts[k] = new StringBuffer().append(this.seatNames[k]).append("").append(this.seatDeltas[k]).append((this.resultSeatTexts[k] == null) ? "" : this.resultSeatTexts[k]).append("").append(this.seatScores[k]).toString();
        }
        // Everyone must report ready again on the seat screen.
        for (int i = 0; i < this.seatReady.length; ++i) {
            this.seatReady[i] = false;
        }
        // Team colour values are one-based here, so colour 1 preselects team 0.
        this.selectedTeam = this.seatColors[this.mySeat] - 1;
        // With no result text and no own bonus or extra, the log gets the statistics directly.
        // Otherwise it gets the message now and the statistics on the next confirm press.
        if (this.resultText.equals("") && ownBonus <= '\0' && ownExtra <= '\0') {
            this.resultPending = false;
        }
        else {
            String message = "";
            this.resultPending = true;
            if (!this.resultText.equals("")) {
                message = new StringBuffer().append(message).append("").append(this.resultText).toString();
            }
            if (ownBonus > '\0' || ownExtra > '\0') {
                message = new StringBuffer().append(message).append("").toString();
            }
            if (ownBonus > '\0') {
                message = new StringBuffer().append(message).append("").append((int)ownBonus).toString();
            }
            if (ownExtra > '\0') {
                message = new StringBuffer().append(message).append("").append((int)ownExtra).toString();
            }
            GameScreen.addWrappedLines(message, this.logLines, 116);
        }
        // startTime holds elapsed seconds at this point. For example, 125 gives minutes 2 and
        // seconds 5.
        final int minutes = (int)(this.startTime / 60L);
        final int seconds = (int)(this.startTime % 60L);
        this.statsText = new StringBuffer().append("").append(minutes).append("").append(seconds).append("").append(this.magicUsed).append("").append(this.magicReceived).append("").append(this.wins + this.losses).append("").append(this.wins).append("").append(this.losses).append("").toString();
        if (!this.resultPending) {
            GameScreen.addWrappedLines(this.statsText, this.logLines, 116);
        }
    }

    /**
     * Resets every per-round flag, timer, queue and shared banner field, then deals a new board
     * from the seeded generator. If the new board has no legal pair, it reshuffles, which also
     * sets off the row-by-row reveal.
     */
    private void startGame() {
        this.requestRedraw();
        this.scrollOffset = 0;
        this.logLines.removeAllElements();
        // Starting from the last index makes advanceTicker skip that index, wrap around and pick
        // the first non-null line from seat 0.
        this.tickerIndex = this.tickerTexts.length - 1;
        this.advanceTicker();
        this.resultText = null;
        this.selectedTeam = 0;
        this.meReady = false;
        GameScreen.awaitingSeatReply = false;
        this.resultPending = false;
        this.resultShown = false;
        this.magicUsed = 0;
        this.magicReceived = 0;
        this.startTime = System.currentTimeMillis();
        this.statsText = null;
        this.selectedIndex = 0;
        this.resultScrollX = 40;
        this.actionActive = false;
        GameScreen.resetKeys(false);
        this.pendingAction = -1;
        this.autoSendTimer = 0;
        this.hitTimer = 0;
        this.hitActive = false;
        this.pendingHits.removeAllElements();
        this.syncTimer = 0;
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        for (int i = 0; i < this.seatPower.length; ++i) {
            this.seatPower[i] = 0;
        }
        for (int j = 0; j < 5; ++j) {
            this.magicSlots[j] = -1;
        }
        this.subState = 0;
        this.hintMatchPending = 0;
        this.hintMatchTimer = 0;
        this.junkPending = false;
        this.junkTimer = 0;
        this.rowCovered = false;
        this.rowCoverTimer = 0;
        this.freeMatchActive = false;
        this.freeMatchTimer = 0;
        this.reshuffleRequested = false;
        this.cursorX = 3;
        this.cursorY = 3;
        this.prevCursorX = 0;
        this.prevCursorY = 0;
        this.firstPickX = -1;
        this.firstPickY = -1;
        this.prevPickX = -1;
        this.prevPickY = -1;
        this.bonusGiven = 0;
        this.pathPoints.removeAllElements();
        this.boardDirty = true;
        this.matchRequested = false;
        this.matchAnimating = false;
        this.matchStep = 0;
        this.introActive = true;
        // choose a layout: how many tile kinds are used and how many kinds appear only as a single pair
        final int roll = (this.random.nextInt() >>> 1) % 100;
        int kindCount = 0;
        int singlePairKinds = 0;
        int singlePairsDone = 0;
        int layout;
        if (roll >= 0 && roll < 25) {
            layout = 0;
        }
        else if (roll >= 25 && roll < 75) {
            layout = 1;
        }
        else {
            layout = 2;
        }
        // Every layout fills exactly 64 cells with pairs. Layout 0 has 16 kinds × 4. Layout 1 has
        // 10 kinds capped at 2 (20 cells) plus 11 kinds × 4 (44 cells). Layout 2 has 32 kinds × 2.
        // Layout 0 skips the capped phase by starting with singlePairsDone set.
        switch (layout) {
            case 0: {
                kindCount = 16;
                singlePairKinds = 0;
                singlePairsDone = 1;
                break;
            }
            case 1: {
                kindCount = 21;
                singlePairKinds = 10;
                break;
            }
            case 2: {
                kindCount = 32;
                singlePairKinds = 32;
                break;
            }
        }
        // Picks kindCount distinct tile kinds out of 32 by drawing again whenever a kind is
        // already used.
        final byte[] kinds = new byte[kindCount];
        final boolean[] usedKinds = new boolean[32];
        for (int i = 0; i < kindCount; ++i) {
            kinds[i] = (byte)((this.random.nextInt() >>> 1) % 32);
            while (usedKinds[kinds[i]]) {
                kinds[i] = (byte)((this.random.nextInt() >>> 1) % 32);
            }
            usedKinds[kinds[i]] = true;
        }
        final byte[] placed = new byte[kindCount];
        byte pairedKinds = 0;
        // Only the 64 interior cells receive tiles. The ring is set to -1.
        for (int row = 9; row >= 0; --row) {
            nextCell:
            for (int col = 9; col >= 0; --col) {
                if (row != 0 && row != 9 && col != 0 && col != 9) {
                    byte pick;
                    do {
                        pick = (byte)((this.random.nextInt() >>> 1) % kindCount);
                        // In the first phase any kind still under two copies is accepted. A kind
                        // that reaches two copies is retired by marking it -1, and once
                        // singlePairKinds kinds are retired the second phase begins.
                        if (placed[pick] < 2 && singlePairsDone == 0) {
                            ++placed[pick];
                            this.board[row][col] = kinds[pick];
                            if (placed[pick] == 2) {
                                ++pairedKinds;
                                kinds[pick] = -1;
                                if (pairedKinds >= singlePairKinds) {
                                    singlePairsDone = 1;
                                }
                            }
                            continue nextCell;
                        }
                    } while (placed[pick] >= 4 || kinds[pick] == -1);
                    ++placed[pick];
                    this.board[row][col] = kinds[pick];
                }
                else {
                    this.board[row][col] = -1;
                }
            }
        }
        // A new board starts with no magic tiles.
        this.clearMagicBoard();
        if (this.findHint() == null) {
            this.reshuffleBoard();
        }
    }

    /**
     * Decides how long an action label stays in the message box. For actions 1 to 3 it is drawn on
     * the first tick of the junk flash or row cover, or during a reveal. For actions 0 and 4 it is
     * drawn on the first tick of their timers. Once the effect is over, requestRedraw clears the
     * label and repaints the box.
     */
    private void drawActionBar(final Graphics graphics) {
        if (this.pendingAction != -1) {
            if (this.pendingAction != 0 && this.pendingAction != 4) {
                if ((this.junkPending && this.junkTimer == 1) || (this.rowCovered && this.rowCoverTimer == 1) || this.introActive) {
                    this.drawActionLabel(graphics, this.pendingAction);
                    return;
                }
                // A label for actions 1 to 3 ends only when junk, row cover and reveal are all
                // over. Until then the box keeps the pixels it already shows.
                if (!this.junkPending && !this.rowCovered && !this.introActive) {
                    this.requestRedraw();
                }
            }
            else {
                if ((this.actionActive && this.actionTimer == 1) || (this.freeMatchActive && this.freeMatchTimer == 1)) {
                    this.drawActionLabel(graphics, this.pendingAction);
                    return;
                }
                if (!this.actionActive && !this.freeMatchActive) {
                    this.requestRedraw();
                    return;
                }
            }
        }
    }

    /**
     * Draws the label for an action in the message box as three stacked colour bands. Actions 0
     * and 4 use one band style and actions 1 to 3 another. Nothing is drawn while the option popup
     * is open.
     */
    private void drawActionLabel(final Graphics graphics, final int action) {
        if (this.subState != 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            if (this.pendingAction == 0 || this.pendingAction == 4) {
                graphics.setColor(5363200);
                graphics.fillRect(20, 115, 88, 12);
                graphics.setColor(9502464);
                graphics.fillRect(20, 117, 88, 8);
                graphics.setColor(11665228);
                graphics.fillRect(20, 119, 88, 4);
            }
            else {
                graphics.setColor(14032128);
                graphics.fillRect(20, 115, 88, 12);
                graphics.setColor(16711692);
                graphics.fillRect(20, 117, 88, 8);
                graphics.setColor(16731220);
                graphics.fillRect(20, 119, 88, 4);
            }
            String label = null;
            switch (action) {
                case 0: {
                    label = "";
                    break;
                }
                case 3: {
                    label = "";
                    break;
                }
                case 4: {
                    label = "";
                    break;
                }
                case 1: {
                    label = "";
                    break;
                }
                case 2: {
                    label = "";
                    break;
                }
            }
            GameScreen.drawOutlinedText(graphics, 5376883, 16777215, 16777215, label, 64, 121, 17);
        }
    }

    /**
     * Repaints the two corner buttons from the background first, so the old pictures do not show
     * through. Pictures 0 and 1 are drawn in board mode, and 2 and 3 in target or option mode.
     */
    private void drawButtons(final Graphics graphics) {
        if (this.buttonsDirty) {
            this.buttonsDirty = false;
            graphics.setClip(4, 116, 9, 9);
            graphics.drawImage(this.gameBgImage, 0, 0, 0);
            graphics.setClip(115, 116, 9, 9);
            graphics.drawImage(this.gameBgImage, 0, 0, 0);
            GameScreen.setFullClip(graphics);
            if (this.subState == 0) {
                GameScreen.drawImageClamped(graphics, this.gameButtons, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(graphics, this.gameButtons, 115, 116, 9, 9, 1);
            }
            else if (this.subState == 1 || this.subState == 2) {
                GameScreen.drawImageClamped(graphics, this.gameButtons, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(graphics, this.gameButtons, 115, 116, 9, 9, 3);
            }
        }
    }

    /**
     * Draws the five magic slots 19 pixels apart on a background strip. In target mode it sets
     * magicDirty again after drawing, so the strip is repainted every frame and the highlight box
     * on slot 0 can blink.
     */
    private void drawMagicSlots(final Graphics graphics) {
        if (this.magicDirty) {
            this.magicDirty = false;
            graphics.setClip(5, 102, 95, 10);
            graphics.drawImage(this.gameBgImage, 0, 0, 0);
            int x = 10;
            for (int i = 0; i < 5; ++i) {
                if (this.magicSlots[i] != -1) {
                    GameScreen.drawImageClamped(graphics, this.magicIcon, x, 102, 10, 8, this.magicSlots[i]);
                }
                x += 19;
            }
            GameScreen.setFullClip(graphics);
            if (this.subState == 1) {
                if (this.highlightTimer >= 0 && this.highlightTimer < 2) {
                    graphics.setColor(16711680);
                    graphics.drawRect(6, 102, 17, 9);
                }
                this.magicDirty = true;
            }
        }
    }

    /**
     * Called when the player's power reaches 64. It moves play into the waiting state, records the
     * elapsed seconds once, and notifies the server. Locked against paint and applyResult.
     */
    private synchronized void finishGame() {
        if (this.state == 1) {
            this.state = 2;
        }
        this.scoreDirty = true;
        this.pendingAction = -1;
        if (this.state == 2) {
            this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
        }
        GameFlow.sendCommand("");
    }

    /**
     * Applies a magic effect to the player's own board, whether cast on oneself or received from
     * another seat. Kind 0 removes a pair at once, 1 drops two junk tiles, 2 covers a row, 3
     * reshuffles and 4 lifts the path rule for a while.
     */
    private void performAction(final int action) {
        this.requestRedraw();
        this.pendingAction = (byte)action;
        switch (action) {
            case 0: {
                // findHint gives a tile's row in its first character and column in its second. The
                // partner is the first other tile of the same kind found by scanning from the
                // bottom-right corner of the playing area.
                final String hint = this.findHint();
                this.tileRow1 = (byte)hint.charAt(0);
                this.tileCol1 = (byte)hint.charAt(1);
                final byte kind = this.board[this.tileRow1][this.tileCol1];
                boolean found = false;
                for (int row = 9; row >= 0 && !found; --row) {
                    for (int col = 9; col >= 0; --col) {
                        if (row != 0 && row != 9 && col != 0 && col != 9 && this.board[row][col] == kind && (row != this.tileRow1 || col != this.tileCol1)) {
                            this.tileRow2 = (byte)row;
                            this.tileCol2 = (byte)col;
                            found = true;
                            break;
                        }
                    }
                }
                this.board[this.tileRow1][this.tileCol1] = -1;
                this.board[this.tileRow2][this.tileCol2] = -1;
                // magicGrid has no ring, so board coordinates lose one on each axis. Magic on
                // removed tiles goes into the slots as if the pair had been cleared by hand.
                if (this.magicGrid[this.tileRow1 - 1][this.tileCol1 - 1] != -1) {
                    this.addMagicSlot(this.magicGrid[this.tileRow1 - 1][this.tileCol1 - 1]);
                    this.magicGrid[this.tileRow1 - 1][this.tileCol1 - 1] = -1;
                }
                if (this.magicGrid[this.tileRow2 - 1][this.tileCol2 - 1] != -1) {
                    this.addMagicSlot(this.magicGrid[this.tileRow2 - 1][this.tileCol2 - 1]);
                    this.magicGrid[this.tileRow2 - 1][this.tileCol2 - 1] = -1;
                }
                // The tiles are gone at once. The power gain comes later, in update, through
                // onMatched.
                ++this.hintMatchPending;
                this.playMatchSound();
                this.actionTimer = 0;
                this.actionActive = true;
                return;
            }
            case 1: {
                // Magic 1 takes 2 power from this player when any is left, then picks the first
                // empty cell scanning from the top-left and the first scanning from the
                // bottom-right. update turns both into junk after the flash. With zero power
                // nothing happens.
                if (this.seatPower[this.mySeat] > 0) {
                    this.seatPower[this.mySeat] -= 2;
                    this.scoreDirty = true;
                    boolean found = false;
                    for (int row = 1; row < 9 && !found; ++row) {
                        for (int col = 1; col < 9; ++col) {
                            if (this.board[row][col] == -1) {
                                this.junkCol1 = (byte)col;
                                this.junkRow1 = (byte)row;
                                found = true;
                                break;
                            }
                        }
                    }
                    found = false;
                    for (int row = 8; row >= 1 && !found; --row) {
                        for (int col = 8; col >= 1; --col) {
                            if (this.board[row][col] == -1) {
                                this.junkCol2 = (byte)col;
                                this.junkRow2 = (byte)row;
                                found = true;
                                break;
                            }
                        }
                    }
                    this.junkPending = true;
                    return;
                }
                break;
            }
            case 2: {
                // Covers a random playing row, 0..7.
                this.coveredRow = (byte)((this.random.nextInt() >>> 1) % 8);
                this.rowCoverTimer = 0;
                this.rowCovered = true;
                this.boardDirty = true;
                return;
            }
            case 3: {
                // The reshuffle itself waits in update until no match animation is running.
                // Setting introActive blocks input in the meantime.
                this.reshuffleRequested = true;
                this.introActive = true;
                return;
            }
            case 4: {
                this.freeMatchTimer = 0;
                this.freeMatchActive = true;
                this.actionTimer = 0;
                this.actionActive = true;
                break;
            }
        }
    }

    /**
     * Stores a collected magic kind in the first free slot. When all five slots are full the magic
     * is lost.
     */
    private void addMagicSlot(final int kind) {
        for (int i = 0; i < 5; ++i) {
            if (this.magicSlots[i] == -1) {
                this.magicSlots[i] = (byte)kind;
                this.magicDirty = true;
                break;
            }
        }
    }

    /**
     * Per-tick counters. The action window lasts 21 ticks, automatic casting happens every 8
     * ticks, own power is broadcast every 51 ticks as one character, and the cursor and magic-icon
     * blinks are timed here.
     */
    private void tickTimers() {
        if (this.actionActive && ++this.actionTimer > 20) {
            this.actionTimer = 0;
            this.actionActive = false;
        }
        if (GameFlow.autoMagic && ++this.autoSendTimer > 7) {
            this.autoSendTimer = 0;
            if (this.magicSlots[0] != -1) {
                this.useMagic(-1);
            }
        }
        if (++this.syncTimer > 50) {
            this.syncTimer = 0;
            GameFlow.sendCommand(new StringBuffer().append("42030").append((char)this.seatPower[this.mySeat]).toString());
        }
        if (++this.highlightTimer > 5) {
            this.highlightTimer = 0;
        }
        if (++this.highlightPhase > 3) {
            this.highlightPhase = 0;
        }
        if (++this.tileTick > 6) {
            this.tileTick = 0;
        }
        // tileTick runs 0..6, so magic icons on tiles show frame 0 for three ticks and frame 1 for
        // four.
        if (this.tileTick >= 0 && this.tileTick < 3) {
            this.tileFrame = 0;
        }
        else {
            this.tileFrame = 1;
        }
    }

    /**
     * Reads keys for the current mode. Board mode moves the cursor with wrap-around over 0..7,
     * picks tiles and opens the other modes. Option mode changes and sends an option. Target mode
     * casts slot 0 on a seat. Nothing is read during a reveal.
     */
    private void handleInput() {
        if (!this.inputEnabled) {
            return;
        }
        if (this.subState == 0) {
            if (GameScreen.upPressed || GameScreen.downPressed || GameScreen.leftPressed || GameScreen.rightPressed) {
                this.prevCursorX = this.cursorX;
                this.prevCursorY = this.cursorY;
                if (GameFlow.musicEnabled) {
                    GameFlow.stopMusic();
                }
            }
            if (GameScreen.leftPressed) {
                if (--this.cursorX < 0) {
                    this.cursorX = 7;
                }
            }
            else if (GameScreen.rightPressed) {
                if (++this.cursorX > 7) {
                    this.cursorX = 0;
                }
            }
            else if (GameScreen.upPressed) {
                if (--this.cursorY < 0) {
                    this.cursorY = 7;
                }
            }
            else if (GameScreen.downPressed) {
                if (++this.cursorY > 7) {
                    this.cursorY = 0;
                }
            }
            else if (GameScreen.firePressed) {
                // With a first pick held, fire on any tile asks updateAnimation to try the pair. A
                // failed try makes the cursor tile the new first pick. Empty cells are ignored
                // either way.
                if (this.firstPickX != -1 && this.firstPickY != -1) {
                    if (this.board[this.cursorY + 1][this.cursorX + 1] != -1) {
                        this.matchRequested = true;
                    }
                }
                else if (this.board[this.cursorY + 1][this.cursorX + 1] != -1) {
                    this.prevPickX = this.firstPickX;
                    this.prevPickY = this.firstPickY;
                    this.firstPickX = this.cursorX;
                    this.firstPickY = this.cursorY;
                }
            }
            if (GameScreen.softLeftPressed) {
                // With automatic casting on, manual target mode is refused with an alert and the
                // key is consumed.
                if (GameFlow.autoMagic) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\0')).append('\0').append("\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5\uff01\u4e0d\u80fd\u624b\u52a8\u53d1\u9001\uff01").toString());
                    return;
                }
                this.subState = 1;
                this.buttonsDirty = true;
                this.magicDirty = true;
                return;
            }
            else if (GameScreen.softRightPressed) {
                this.subState = 2;
                this.requestRedraw();
                this.buttonsDirty = true;
            }
        }
        else if (this.subState == 2) {
            // The option index is clamped to the list and does not wrap.
            if (GameScreen.leftPressed) {
                if (--BaseCanvas.optionIndex < 0) {
                    BaseCanvas.optionIndex = 0;
                    return;
                }
            }
            else if (GameScreen.rightPressed) {
                if (++BaseCanvas.optionIndex > BaseCanvas.options.length - 1) {
                    BaseCanvas.optionIndex = (byte)(BaseCanvas.options.length - 1);
                    return;
                }
            }
            else if (GameScreen.firePressed || GameScreen.softLeftPressed) {
                // Sends the chosen option's index as one character and returns to board mode.
                GameFlow.sendCommand(new StringBuffer().append("42100").append((char)BaseCanvas.optionIndex).toString());
                this.subState = 0;
                this.buttonsDirty = true;
                return;
            }
            else if (GameScreen.softRightPressed) {
                this.subState = 0;
                this.buttonsDirty = true;
            }
        }
        else if (this.subState == 1) {
            // keys '1'..'4' send the magic to that seat
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1) {
                if (!this.seatEmpty[0]) {
                    this.useMagic(0);
                    return;
                }
            }
            else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2) {
                if (!this.seatEmpty[1]) {
                    this.useMagic(1);
                    return;
                }
            }
            else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3) {
                if (this.seatEmpty.length > 2 && !this.seatEmpty[2]) {
                    this.useMagic(2);
                    return;
                }
            }
            else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4) {
                if (this.seatEmpty.length > 3 && !this.seatEmpty[3]) {
                    this.useMagic(3);
                    return;
                }
            }
            else if (GameScreen.firePressed) {
                this.useMagic(-1);
                return;
            }
            else if (GameScreen.softLeftPressed) {
                this.useMagic(-1);
                return;
            }
            else if (GameScreen.softRightPressed) {
                this.subState = 0;
                this.buttonsDirty = true;
                this.magicDirty = true;
            }
        }
    }

    /**
     * Casts the magic in slot 0 at a seat, or at an automatic choice when target is -1. Effects on
     * one's own seat are applied here. Any cast made during play is reported to the server, and
     * the slots then shift left. It always returns to board mode, even when slot 0 was empty.
     */
    private void useMagic(int target) {
        if (this.magicSlots[0] != -1) {
            if (target == -1) {
                // Kinds 0 and 4 help the caster, so automatic casting applies them to one's own
                // board.
                if (this.magicSlots[0] == 0 || this.magicSlots[0] == 4) {
                    this.performAction(this.magicSlots[0]);
                    target = this.mySeat;
                }
                else {
                    // aim at the strongest opponent not on our team
                    int bestSeat = 0;
                    int bestPower = 0;
                    for (int i = 0; i < this.seatEmpty.length; ++i) {
                        // Seats with team colour 0 or 1 count as teamless, so they are always
                        // valid targets. The >= comparison lets a later seat win ties, including
                        // ties at zero power.
                        if (!this.seatEmpty[i] && i != this.mySeat && (this.seatColors[i] != this.seatColors[this.mySeat] || this.seatColors[i] == 1 || this.seatColors[i] == 0) && this.seatPower[i] >= bestPower) {
                            bestPower = this.seatPower[i];
                            bestSeat = i;
                        }
                    }
                    target = bestSeat;
                }
            }
            else if (target == this.mySeat) {
                this.performAction(this.magicSlots[0]);
            }
            // The cast is reported with the target seat and the kind, each as one character.
            if (this.state == 1) {
                GameFlow.sendCommand(new StringBuffer().append("42040").append((char)target).append((char)this.magicSlots[0]).toString());
            }
            for (int j = 0; j < this.magicSlots.length - 1; ++j) {
                this.magicSlots[j] = this.magicSlots[j + 1];
            }
            this.magicSlots[this.magicSlots.length - 1] = -1;
            ++this.magicUsed;
        }
        this.subState = 0;
        this.buttonsDirty = true;
        this.magicDirty = true;
    }

    /**
     * Plays the match sound when music is on, creating the player on first use. Any failure to
     * start it is printed and play continues.
     */
    private void playMatchSound() {
        if (GameFlow.musicEnabled) {
            if (this.matchSound == null) {
                this.matchSound = GameFlow.createPlayer("", 1);
            }
            try {
                if (this.matchSound != null) {
                    this.matchSound.start();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Applies a seat change from the server. Code 0 is a seat (re)loaded and not ready, 4 marks it
     * ready, 5 marks it not ready, and 2 empties it. Other codes change nothing but still clear
     * awaitingSeatReply when the seat is the player's own.
     */
    public final void updateSeat(final int seat, final String info, final int change) {
        synchronized (this) {
            if (seat == this.mySeat) {
                GameScreen.awaitingSeatReply = false;
            }
            switch (change) {
                case 0: {
                    this.loadSeat(seat, info);
                    this.seatReady[seat] = false;
                    break;
                }
                case 4: {
                    if (seat == this.mySeat) {
                        this.meReady = true;
                    }
                    this.seatReady[seat] = true;
                    this.loadSeat(seat, info);
                    break;
                }
                case 5: {
                    if (seat == this.mySeat) {
                        this.meReady = false;
                    }
                    this.seatReady[seat] = false;
                    this.loadSeat(seat, info);
                    break;
                }
                case 2: {
                    // An emptied seat loses its ticker line, and the ticker moves on so the
                    // removed seat's line does not keep scrolling.
                    this.seatEmpty[seat] = true;
                    this.seatIcons[seat] = null;
                    this.seatAvatars[seat] = null;
                    this.seatNames[seat] = null;
                    this.seatColors[seat] = 0;
                    this.seatReady[seat] = false;
                    this.tickerTexts[seat] = null;
                    this.requestRedraw();
                    this.advanceTicker();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds one seat's data and images the same way the first setup does. It reloads the glyph
     * sheet first, because the setup message clears it after building the icons.
     */
    private void loadSeat(final int seat, final String info) {
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();
        this.seatEmpty[seat] = false;
        this.seatNames[seat] = GameScreen.extractField(info, 11);
        this.seatScores[seat] = Integer.parseInt(GameScreen.extractField(info, 7));
        this.seatColors[seat] = Integer.parseInt(GameScreen.extractField(info, 18));
        final Image icon = Image.createImage(22, 22);
        final Graphics graphics = icon.getGraphics();
        GameScreen.drawImageUnclamped(graphics, this.chairIcon, 0, 0, 22, 22, this.seatColors[seat]);
        GameScreen.drawGlyphText(graphics, 2, 3, GameScreen.extractField(info, 15));
        this.seatIcons[seat] = null;
        this.seatIcons[seat] = icon;
        final Image avatar = Image.createImage(18, 18);
        final Graphics avatarGraphics = avatar.getGraphics();
        avatarGraphics.drawImage(this.gameBgImage, -108, -3, 0);
        GameScreen.drawGlyphText(avatarGraphics, 0, 0, GameScreen.extractField(info, 15));
        this.seatAvatars[seat] = null;
        this.seatAvatars[seat] = avatar;
        System.gc();
        Thread.yield();
    }

    /**
     * Selects the next non-null ticker line after tickerIndex and restarts it at the box's right
     * side. When the end of the array is reached, the scan restarts once from 0 with the last
     * index treated as current. If no other line exists the index stays where the scan left it.
     * The width is measured only for a non-null line.
     */
    private void advanceTicker() {
        this.tickerX = 109;
        int wrapped = 0;
        // find the next non-empty ticker text, wrapping around once
        for (int n = this.tickerIndex; n < this.tickerTexts.length; ++n) {
            if (this.tickerTexts[n] != null && this.tickerIndex != n) {
                this.tickerIndex = n;
                break;
            }
            if (n == this.tickerTexts.length - 1 && wrapped == 0) {
                wrapped = 1;
                n = -1;
                this.tickerIndex = this.tickerTexts.length - 1;
            }
        }
        if (this.tickerTexts[this.tickerIndex] != null) {
            this.tickerWidth = GameScreen.font.stringWidth(this.tickerTexts[this.tickerIndex]);
        }
        this.tickerFrame = 0;
    }

    /**
     * Blinks the confirm button picture at the bottom: picture 0 for three frames, then picture 1
     * for three.
     */
    private void drawAnimIcon(final Graphics graphics) {
        if (++this.animFrame > 5) {
            this.animFrame = 0;
        }
        graphics.setColor(8433872);
        graphics.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(graphics, this.pushButtonIcon, 59, 113, 10, 13, (this.animFrame <= 2) ? 0 : 1);
    }

    /**
     * Header panel for the waiting state, with the title icon in picture 0.
     */
    private void drawHeader(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(2, 18, 100, 20);
        graphics.setColor(3355443);
        graphics.drawRect(2, 18, 99, 19);
        GameScreen.drawImageClamped(graphics, this.gameTitleIcon, 4, 22, 24, 14, 0);
        GameScreen.drawOutlinedText(graphics, 16777215, 26316, 26316, "", 33, 28, 0);
    }

    /**
     * Shows one incoming magic on its sender's seat for about 21 ticks and then applies it to this
     * board. Only after that is the next queued one taken, so casts that arrive together take
     * effect in order, one by one.
     */
    private void updateHits() {
        if (this.hitActive) {
            ++this.hitTimer;
            if (this.hitTimer > 20) {
                this.performAction(this.hitType);
                ++this.magicReceived;
                this.hitActive = false;
            }
        }
        else if (!this.hitActive && this.pendingHits.size() > 0) {
            final String move = (String)this.pendingHits.firstElement();
            this.pendingHits.removeElementAt(0);
            this.hitSeat = move.charAt(0);
            this.hitType = move.charAt(1);
            this.hitTimer = 0;
            this.hitActive = true;
        }
    }

    private void updateChat() {
        if (!BaseCanvas.noticeActive && this.subState != 2 && BaseCanvas.scrolling && this.pendingAction == -1) {
            ++BaseCanvas.scrollTick;
            if (BaseCanvas.scrollTick >= 10) {
                BaseCanvas.scrollTick = 0;
                BaseCanvas.scrollX -= 20;
                if (-(BaseCanvas.scrollX - 19) > BaseCanvas.scrollWidth) {
                    BaseCanvas.scrolling = false;
                    BaseCanvas.scrollText = null;
                    this.requestRedraw();
                }
            }
        }
        else if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling && !BaseCanvas.scrollQueue.isEmpty() && this.pendingAction == -1) {
            final String message = (String)BaseCanvas.scrollQueue.firstElement();
            BaseCanvas.scrollQueue.removeElementAt(0);
            // The first character of a chat entry is read and not used. The text shown starts at
            // the second character.
            message.charAt(0);
            BaseCanvas.scrollText = message.substring(1);
            BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
            BaseCanvas.scrollX = 109;
            BaseCanvas.scrolling = true;
        }
    }

    /**
     * Starts the next queued notice, or moves the active one 40 pixels left every 5 ticks. A
     * notice's first character gives its box colour and its third its text colour. Its text starts
     * after the first 0xFFFF character.
     */
    private void updateBanner() {
        if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0 && this.pendingAction == -1) {
            BaseCanvas.noticeText = (String)BaseCanvas.noticeQueue.firstElement();
            BaseCanvas.noticeQueue.removeElementAt(0);
            BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
            BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
            BaseCanvas.noticeText = BaseCanvas.noticeText.substring(BaseCanvas.noticeText.indexOf(65535) + 1);
            BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX = 109;
            BaseCanvas.noticeActive = true;
            this.requestRedraw();
        }
        else if (BaseCanvas.noticeActive && this.subState != 2 && this.pendingAction == -1 && ++BaseCanvas.noticeTick >= 5) {
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX -= 40;
            if (-(BaseCanvas.noticeX - 19) > BaseCanvas.noticeWidth) {
                BaseCanvas.noticeActive = false;
                BaseCanvas.noticeText = null;
                // While more notices are queued, the next one starts on a later tick and repaints
                // the box itself, so no redraw is requested here.
                if (BaseCanvas.noticeQueue.size() == 0) {
                    this.requestRedraw();
                }
            }
        }
    }

    /**
     * When items are enabled, puts a random magic kind 0..4 on a random cell that has a tile and
     * no magic yet. It keeps drawing positions until it finds one.
     */
    private void placeMagicTile() {
        if (GameScreen.itemsEnabled) {
            int row = (this.random.nextInt() >>> 1) % 8;
            int col = (this.random.nextInt() >>> 1) % 8;
            while (this.magicGrid[row][col] != -1 || this.board[row + 1][col + 1] == -1) {
                row = (this.random.nextInt() >>> 1) % 8;
                col = (this.random.nextInt() >>> 1) % 8;
            }
            this.magicGrid[row][col] = (byte)((this.random.nextInt() >>> 1) % 5);
        }
    }

    /**
     * Removes every magic tile from the board.
     */
    private void clearMagicBoard() {
        for (int i = 7; i >= 0; --i) {
            for (int j = 7; j >= 0; --j) {
                this.magicGrid[i][j] = -1;
            }
        }
    }

    /**
     * Swaps every interior cell with a random interior cell, repeating whole passes until a legal
     * pair exists or a pass moves nothing. All magic tiles are removed, and the reveal starts so
     * the new layout is shown row by row.
     */
    private void reshuffleBoard() {
        int moved;
        do {
            moved = 0;
            for (int i = 8; i >= 1; --i) {
                for (int j = 8; j >= 1; --j) {
                    if (this.randomSwap(i, j)) {
                        moved = 1;
                    }
                }
            }
        } while (this.findHint() == null && moved != 0);
        this.clearMagicBoard();
        this.introActive = true;
    }

    /**
     * Swaps a cell with a random interior cell. It returns false only when both cells were empty,
     * which means the swap changed nothing visible.
     */
    private boolean randomSwap(final int row, final int col) {
        boolean moved = true;
        final int otherRow = (this.random.nextInt() >>> 1) % 8 + 1;
        final int otherCol = (this.random.nextInt() >>> 1) % 8 + 1;
        final byte first = this.board[row][col];
        final byte second = this.board[otherRow][otherCol];
        this.board[row][col] = second;
        this.board[otherRow][otherCol] = first;
        if (first == -1 && second == -1) {
            moved = false;
        }
        return moved;
    }

    // returns the row and column of a tile that can be matched, or null if there is none
    private String findHint() {
        // First pass: any tile with an equal tile directly above, below, left or right is
        // matchable without a path search, which is cheap to test.
        String hint = null;
        boolean found = false;
        for (int i = 8; i >= 1 && !found; --i) {
            for (int j = 8; j >= 1; --j) {
                if (this.board[i][j] != -1) {
                    final byte kind = this.board[i][j];
                    if (this.board[i - 1][j] == kind || this.board[i + 1][j] == kind || this.board[i][j - 1] == kind || this.board[i][j + 1] == kind) {
                        hint = new StringBuffer().append("").append((char)i).append("").append((char)j).toString();
                        found = true;
                        break;
                    }
                }
                if (i == 1 && j == 1) {
                    break;
                }
            }
        }
        // Second pass, only when no adjacent pair exists: for each tile, a full path search
        // against every tile of the same kind.
        if (hint == null) {
            found = false;
            for (int k = 8; k >= 1 && !found; --k) {
                for (int l = 8; l >= 1; --l) {
                    if (this.board[k][l] != -1 && this.canMatchAny(k, l, this.board[k][l])) {
                        hint = new StringBuffer().append("").append((char)k).append("").append((char)l).toString();
                        found = true;
                        break;
                    }
                }
            }
            System.gc();
            Thread.yield();
        }
        return hint;
    }

    /**
     * Reports whether the tile at row, col can be joined by a path to any other tile of the given
     * kind. The path is not recorded.
     */
    private boolean canMatchAny(final int row, final int col, final int kind) {
        boolean matched = false;
        for (int i = 8; i >= 1; --i) {
            for (int j = 8; j >= 1; --j) {
                if (this.board[i][j] == kind && (i != row || j != col) && this.findPath(row, col, i, j, false)) {
                    return true;
                }
            }
        }
        return matched;
    }

    /**
     * Pairing rule while magic 4 is active: the kinds must be equal, the cells must not be empty
     * and must be different, and no path is needed.
     */
    private boolean isEqualPair(final int row1, final int col1, final int row2, final int col2) {
        final int first = this.board[row1][col1];
        final int second = this.board[row2][col2];
        return first == second && (first != -1 || second != -1) && (row1 != row2 || col1 != col2);
    }

    /**
     * Normal pairing rule. Equal neighbours connect at once with a two-point path. Otherwise
     * pathPoints is cleared and a path with up to two turns is searched. Unequal or empty cells
     * fail without a search.
     */
    private boolean tryConnectDirect(final int row1, final int col1, final int row2, final int col2) {
        boolean connected = false;
        final int first = this.board[row1][col1];
        final int second = this.board[row2][col2];
        if (first == second && (first != -1 || second != -1)) {
            if ((col1 == col2 && row1 - row2 == 1) || (col1 == col2 && row2 - row1 == 1) || (row1 == row2 && col1 - col2 == 1) || (row1 == row2 && col2 - col1 == 1)) {
                connected = true;
                this.pathPoints.removeAllElements();
                this.pathPoints.addElement(new Integer(col2 - 1));
                this.pathPoints.addElement(new Integer(row2 - 1));
                this.pathPoints.addElement(new Integer(col1 - 1));
                this.pathPoints.addElement(new Integer(row1 - 1));
            }
            else {
                this.pathPoints.removeAllElements();
                connected = this.findPath(row1, col1, row2, col2, true);
            }
        }
        return connected;
    }

    /**
     * Orders the four directions by where the first cell lies relative to the second, then tries a
     * path starting in each direction until one connects. Direction codes: 0 up, 1 down, 2 left, 3
     * right.
     */
    private boolean findPath(final int row1, final int col1, final int row2, final int col2, final boolean recordPath) {
        boolean connected = false;
        byte[] directions;
        if (row1 - row2 >>> 1 > col1 - col2 >>> 1) {
            if (row1 > row2) {
                directions = new byte[] { 0, 1, 2, 3 };
            }
            else {
                directions = new byte[] { 1, 0, 2, 3 };
            }
        }
        else if (col1 > col2) {
            directions = new byte[] { 2, 3, 0, 1 };
        }
        else {
            directions = new byte[] { 3, 2, 1, 0 };
        }
        for (int i = 0; i < 4 && !(connected = this.walkPath(row1, col1, row2, col2, directions[i], recordPath)); ++i) {}
        return connected;
    }

    // first leg of a path with up to two turns: walk from the start cell through empty cells
    private boolean walkPath(final int targetRow, final int targetCol, final int startRow, final int startCol, final int direction, final boolean recordPath) {
        boolean connected = false;
        int row = startRow;
        int col = startCol;
        do {
            switch (direction) {
                case 0: {
                    --row;
                    break;
                }
                case 1: {
                    ++row;
                    break;
                }
                case 2: {
                    --col;
                    break;
                }
                case 3: {
                    ++col;
                    break;
                }
            }
            // Reaching the target on this leg means a straight connection with no turns.
            if (targetRow == row && targetCol == col) {
                connected = true;
                break;
            }
            if (this.board[row][col] != -1) {
                break;
            }
            // The turn goes toward the target's side: a vertical first leg turns right or left,
            // and a horizontal one turns down or up.
            if (direction < 2) {
                if (targetCol > col) {
                    connected = this.walkStraight(targetRow, targetCol, row, col, 3, recordPath);
                }
                else {
                    connected = this.walkStraight(targetRow, targetCol, row, col, 2, recordPath);
                }
            }
            else if (targetRow > row) {
                connected = this.walkStraight(targetRow, targetCol, row, col, 1, recordPath);
            }
            else {
                connected = this.walkStraight(targetRow, targetCol, row, col, 0, recordPath);
            }
        } while (!connected && this.board[row][col] == -1 && row > 0 && row < 9 && col > 0 && col < 9);
        // The inner legs have already recorded their points, so only this leg's start (the first
        // pick) is added. The four-point branch covers the straight case, where no inner leg ran.
        if (connected && recordPath) {
            if (this.pathPoints.size() > 0) {
                this.pathPoints.addElement(new Integer(startCol - 1));
                this.pathPoints.addElement(new Integer(startRow - 1));
            }
            else {
                this.pathPoints.addElement(new Integer(targetCol - 1));
                this.pathPoints.addElement(new Integer(targetRow - 1));
                this.pathPoints.addElement(new Integer(startCol - 1));
                this.pathPoints.addElement(new Integer(startRow - 1));
            }
        }
        return connected;
    }

    /**
     * Second leg: walks perpendicular to the first through empty cells and never past the target's
     * row or column. On reaching the target's row or column it tries a final straight leg.
     * Reaching the target itself means a one-turn path.
     */
    private boolean walkStraight(final int targetRow, final int targetCol, final int startRow, final int startCol, final int direction, final boolean recordPath) {
        boolean connected = false;
        int row = startRow;
        int col = startCol;
        do {
            switch (direction) {
                case 0: {
                    --row;
                    break;
                }
                case 1: {
                    ++row;
                    break;
                }
                case 2: {
                    --col;
                    break;
                }
                case 3: {
                    ++col;
                    break;
                }
            }
            if (targetRow == row && targetCol == col) {
                connected = true;
                break;
            }
            // Passing the target's row or column can only lead away from it, so the leg stops
            // there.
            if (this.board[row][col] != -1 || (direction == 0 && row < targetRow) || (direction == 1 && row > targetRow) || (direction == 2 && col < targetCol) || (direction == 3 && col > targetCol)) {
                break;
            }
            if (targetRow == row) {
                if (targetCol > col) {
                    connected = this.walkLine(targetRow, targetCol, row, col, 3, recordPath);
                }
                else {
                    connected = this.walkLine(targetRow, targetCol, row, col, 2, recordPath);
                }
            }
            else if (targetCol == col) {
                if (targetRow > row) {
                    connected = this.walkLine(targetRow, targetCol, row, col, 1, recordPath);
                }
                else {
                    connected = this.walkLine(targetRow, targetCol, row, col, 0, recordPath);
                }
            }
        } while (!connected && this.board[row][col] == -1 && row >= 0 && row < 10 && col >= 0 && col < 10);
        // Adds this leg's start, the first turn point, after the points walkLine recorded. The
        // list then reads: target, second turn, first turn.
        if (connected && recordPath) {
            if (this.pathPoints.size() > 0) {
                this.pathPoints.addElement(new Integer(startCol - 1));
                this.pathPoints.addElement(new Integer(startRow - 1));
            }
            else {
                this.pathPoints.addElement(new Integer(targetCol - 1));
                this.pathPoints.addElement(new Integer(targetRow - 1));
                this.pathPoints.addElement(new Integer(startCol - 1));
                this.pathPoints.addElement(new Integer(startRow - 1));
            }
        }
        return connected;
    }

    /**
     * Last leg: a straight walk toward the target through empty interior cells. On success it
     * records the target and this leg's start, the second turn point, as the first two points of
     * the path.
     */
    private boolean walkLine(final int targetRow, final int targetCol, final int startRow, final int startCol, final int direction, final boolean recordPath) {
        boolean connected = false;
        int row = startRow;
        int col = startCol;
        do {
            switch (direction) {
                case 0: {
                    --row;
                    break;
                }
                case 1: {
                    ++row;
                    break;
                }
                case 2: {
                    --col;
                    break;
                }
                case 3: {
                    ++col;
                    break;
                }
            }
            if (targetRow == row && targetCol == col) {
                connected = true;
            }
        } while (!connected && this.board[row][col] == -1 && row > 0 && row < 9 && col > 0 && col < 9);
        if (connected && recordPath) {
            this.pathPoints.addElement(new Integer(targetCol - 1));
            this.pathPoints.addElement(new Integer(targetRow - 1));
            this.pathPoints.addElement(new Integer(startCol - 1));
            this.pathPoints.addElement(new Integer(startRow - 1));
        }
        return connected;
    }

    /**
     * Tries a requested pair, runs the reveal counter, and steps the match animation. Because the
     * pair is copied into matchAX to matchBY, the cursor and picks can change while the animation
     * runs.
     */
    private void updateAnimation() {
        if (this.matchRequested && !this.matchAnimating) {
            if ((this.freeMatchActive && this.isEqualPair(this.cursorY + 1, this.cursorX + 1, this.firstPickY + 1, this.firstPickX + 1)) || (!this.freeMatchActive && this.tryConnectDirect(this.cursorY + 1, this.cursorX + 1, this.firstPickY + 1, this.firstPickX + 1))) {
                this.matchAX = this.cursorX;
                this.matchAY = this.cursorY;
                this.matchBX = this.firstPickX;
                this.matchBY = this.firstPickY;
                this.matchAnimating = true;
                this.playMatchSound();
            }
            else {
                // A failed pair does not simply cancel the selection: the tile under the cursor
                // becomes the new first pick, and the old pick is repainted without its mark.
                this.prevPickX = this.firstPickX;
                this.prevPickY = this.firstPickY;
                this.firstPickX = this.cursorX;
                this.firstPickY = this.cursorY;
            }
            this.matchRequested = false;
        }
        if (this.introActive && !this.matchAnimating) {
            this.inputEnabled = false;
            // The reveal lasts nine ticks, frames 1 to 8 each drawing one row, and then input is
            // enabled again.
            if (++this.introFrame >= 9) {
                this.inputEnabled = true;
                this.introActive = false;
                this.introFrame = 0;
            }
        }
        if (this.matchAnimating) {
            ++this.matchStep;
            // Under magic 4 there is no path to flash, so the animation jumps from step 1 to step
            // 3.
            if (this.freeMatchActive && this.matchStep == 1) {
                this.matchStep = 3;
            }
            if (this.matchStep > 7) {
                this.matchStep = 0;
                this.matchAnimating = false;
                this.onMatched();
                return;
            }
            if (this.matchStep == 0) {
                this.boardDirty = true;
                return;
            }
            // The tiles are removed halfway through the animation. Their magic moves to the slots,
            // the pick is cleared, and a full redraw shows the emptied cells under the vanish
            // frames.
            if (this.matchStep == 4) {
                this.board[this.matchAY + 1][this.matchAX + 1] = -1;
                this.board[this.matchBY + 1][this.matchBX + 1] = -1;
                if (this.magicGrid[this.matchAY][this.matchAX] != -1) {
                    this.addMagicSlot(this.magicGrid[this.matchAY][this.matchAX]);
                    this.magicGrid[this.matchAY][this.matchAX] = -1;
                }
                if (this.magicGrid[this.matchBY][this.matchBX] != -1) {
                    this.addMagicSlot(this.magicGrid[this.matchBY][this.matchBX]);
                    this.magicGrid[this.matchBY][this.matchBX] = -1;
                }
                this.firstPickX = -1;
                this.firstPickY = -1;
                this.requestRedraw();
            }
        }
    }

    /**
     * Credits one cleared pair: +2 power, ending the round at 64. Before that, it may place a
     * magic tile, up to bonusLimit per round. If no legal pair remains it reshuffles.
     */
    private void onMatched() {
        this.seatPower[this.mySeat] += 2;
        this.scoreDirty = true;
        if (this.seatPower[this.mySeat] >= 64) {
            this.finishGame();
        }
        else if (this.bonusGiven < this.bonusLimit) {
            // This chance uses an unseeded generator, unlike the board layout.
            final int roll = (new Random().nextInt() >>> 1) % 100;
            int interval;
            // Power is always even, so the interval is rounded down to even so that it can be hit.
            // With bonusLimit 5 it is 12, placing magic at powers 12, 24, 36, 48 and 60. With
            // bonusLimit 3 it is 21, lowered to 20. A roll of 0 to 30 places one anyway.
            if ((interval = 64 / this.bonusLimit) % 2 != 0) {
                --interval;
            }
            if (roll <= 30 || this.seatPower[this.mySeat] % interval == 0) {
                this.placeMagicTile();
                ++this.bonusGiven;
            }
        }
        if (this.findHint() == null) {
            this.reshuffleBoard();
        }
    }

    // reveals the board row by row after a (re)shuffle
    private void drawIntro(final Graphics graphics) {
        if (this.introActive && !this.matchAnimating) {
            int firstRow;
            int endRow;
            if (this.introFrame == 0) {
                firstRow = 1;
                endRow = 9;
            }
            else {
                if ((firstRow = this.introFrame / 1) == 0) {
                    firstRow = 1;
                }
                endRow = firstRow + 1;
            }
            int x = 4;
            int y = 4 + (firstRow - 1) * 12;
            for (int row = firstRow; row < endRow; ++row) {
                for (int col = 1; col < 9; ++col) {
                    if (this.introFrame == 0) {
                        this.drawCell(graphics, x, y, -1);
                    }
                    else {
                        this.drawCell(graphics, x, y, this.board[row][col]);
                    }
                    x += 12;
                }
                x = 4;
                y += 12;
            }
            GameScreen.setFullClip(graphics);
        }
    }

    /**
     * Repaints the replaced pick's cell so its selection mark disappears. It waits while a match
     * animates, because that animation redraws the cells itself.
     */
    private void erasePrevPick(final Graphics graphics) {
        if (!this.matchAnimating && this.prevPickX != -1 && this.prevPickY != -1) {
            this.drawCell(graphics, this.prevPickX * 12 + 4, this.prevPickY * 12 + 4, this.board[this.prevPickY + 1][this.prevPickX + 1]);
            GameScreen.setFullClip(graphics);
        }
    }

    /**
     * Repaints the cell the cursor left. It runs before drawBoardCursor, so a cursor that did not
     * move is drawn again on top.
     */
    private void erasePrevCursor(final Graphics graphics) {
        this.drawCell(graphics, this.prevCursorX * 12 + 4, this.prevCursorY * 12 + 4, this.board[this.prevCursorY + 1][this.prevCursorX + 1]);
        GameScreen.setFullClip(graphics);
    }

    /**
     * Steps 1 to 3 of a normal match draw the recorded path as 3-pixel lines through the cell
     * centres, in colours that alternate by step. Later steps, and all steps from 3 under magic 4,
     * draw vanish frames on both cells instead.
     */
    private void drawPath(final Graphics graphics) {
        if (this.matchAnimating) {
            if (!this.freeMatchActive && this.matchStep >= 0 && this.matchStep <= 3) {
                switch (this.matchStep) {
                    case 0: {
                        graphics.setColor(16111);
                        break;
                    }
                    case 1: {
                        graphics.setColor(16777215);
                        break;
                    }
                    case 2: {
                        graphics.setColor(16777215);
                        break;
                    }
                    case 3: {
                        graphics.setColor(16111);
                        break;
                    }
                }
                // Consecutive point pairs form the segments, so a path of n points has n - 1
                // segments. A two-turn path has four points and three segments.
                final int segments = this.pathPoints.size() / 2 - 1;
                for (int i = 0; i < segments; ++i) {
                    final int fromCol = ((Integer)this.pathPoints.elementAt(i * 2)).intValue();
                    final int fromRow = ((Integer)this.pathPoints.elementAt(i * 2 + 1)).intValue();
                    final int toCol = ((Integer)this.pathPoints.elementAt(i * 2 + 2)).intValue();
                    final int toRow = ((Integer)this.pathPoints.elementAt(i * 2 + 3)).intValue();
                    final int x1 = fromCol * 12 + 4 + 6;
                    final int y1 = fromRow * 12 + 4 + 6;
                    final int x2 = toCol * 12 + 4 + 6;
                    final int y2 = toRow * 12 + 4 + 6;
                    if (x1 > x2) {
                        // Segments after the first are 3 pixels longer, which fills the corner
                        // square where two 3-pixel lines meet.
                        if (i > 0) {
                            graphics.fillRect(x2, y2, x1 - x2 + 3, 3);
                        }
                        else {
                            graphics.fillRect(x2, y2, x1 - x2, 3);
                        }
                    }
                    else if (x1 < x2) {
                        if (i > 0) {
                            graphics.fillRect(x1, y1, x2 - x1 + 3, 3);
                        }
                        else {
                            graphics.fillRect(x1, y1, x2 - x1, 3);
                        }
                    }
                    else if (y1 > y2) {
                        if (i > 0) {
                            graphics.fillRect(x2, y2, 3, y1 - y2 + 3);
                        }
                        else {
                            graphics.fillRect(x2, y2, 3, y1 - y2);
                        }
                    }
                    else if (y1 < y2) {
                        if (i > 0) {
                            graphics.fillRect(x1, y1, 3, y2 - y1 + 3);
                        }
                        else {
                            graphics.fillRect(x1, y1, 3, y2 - y1);
                        }
                    }
                }
            }
            else {
                final int ax = this.matchAX * 12 + 4;
                final int ay = this.matchAY * 12 + 4;
                final int bx = this.matchBX * 12 + 4;
                final int by = this.matchBY * 12 + 4;
                this.drawCellFrame(graphics, ax, ay);
                // Frame (matchStep - 3) / 2 gives vanish frames 0, 0, 1, 1, 2 for steps 3 to 7.
                GameScreen.drawImageClamped(graphics, this.vanishFrames, ax - 0, ay - 0, 12, 12, (this.matchStep - 3) / 2);
                this.drawCellFrame(graphics, bx, by);
                GameScreen.drawImageClamped(graphics, this.vanishFrames, bx - 0, by - 0, 12, 12, (this.matchStep - 3) / 2);
            }
        }
    }

    /**
     * Redraws the cell under the cursor with its magic icon unless a row is covered, then draws
     * the cursor itself. Under magic 4 the cursor is a double rectangle; otherwise it is a
     * selector picture that shows picture 0 only while highlightPhase is 0. The first pick gets
     * selector picture 2.
     */
    private void drawBoardCursor(final Graphics graphics) {
        if (!this.rowCovered) {
            this.drawCell(graphics, this.cursorX * 12 + 4, this.cursorY * 12 + 4, this.board[this.cursorY + 1][this.cursorX + 1]);
            GameScreen.setFullClip(graphics);
            if (this.magicGrid[this.cursorY][this.cursorX] != -1) {
                GameScreen.drawImageClamped(graphics, this.magicIconSmall, this.cursorX * 12 + 4 + 4, this.cursorY * 12 + 4 + 4, 8, 8, this.magicGrid[this.cursorY][this.cursorX] * 2 + this.tileFrame);
            }
        }
        int frame = 1;
        if (this.highlightPhase >= 0 && this.highlightPhase < 1) {
            frame = 0;
        }
        if (this.freeMatchActive) {
            graphics.setColor(16711680);
            graphics.drawRect(this.cursorX * 12 + 4, this.cursorY * 12 + 4, 11, 11);
            graphics.drawRect(this.cursorX * 12 + 4 + 1, this.cursorY * 12 + 4 + 1, 9, 9);
        }
        else {
            GameScreen.drawImageClamped(graphics, this.gameSelector, this.cursorX * 12 + 4, this.cursorY * 12 + 4, 12, 12, frame);
        }
        if (this.firstPickX != -1 || this.firstPickY != -1) {
            GameScreen.drawImageClamped(graphics, this.gameSelector, this.firstPickX * 12 + 4, this.firstPickY * 12 + 4, 12, 12, 2);
        }
    }

    /**
     * Redraws all 64 playing cells only when boardDirty is set. Other paints change only the cells
     * that moved.
     */
    private void drawBoard(final Graphics graphics) {
        if (this.boardDirty) {
            int x = 4;
            int y = 4;
            for (int i = 1; i < 9; ++i) {
                for (int j = 1; j < 9; ++j) {
                    this.drawCell(graphics, x, y, this.board[i][j]);
                    x += 12;
                }
                x = 4;
                y += 12;
            }
            GameScreen.setFullClip(graphics);
            this.boardDirty = false;
        }
    }

    /**
     * Draws one cell at pixel (x, y) in playing space. Tile kinds 0 to 31 take a 12-pixel slice
     * from the vertical strip in tileFace: kind 3 shifts the strip up 36 pixels under a 12x12
     * clip. Kind 32 is shown with magic picture 1. Empty cells get only the frame.
     */
    private void drawCell(final Graphics graphics, final int x, final int y, final int kind) {
        if (kind >= 0) {
            this.drawCellFrame(graphics, x, y);
            graphics.setClip(x, y, 12, 12);
            if (kind < 32) {
                graphics.drawImage(this.tileFace, x, y - kind * 12, 0);
            }
            else {
                GameScreen.drawImageClamped(graphics, this.magicIcon, x + 1, y + 1, 10, 8, 1);
            }
            GameScreen.setFullClip(graphics);
        }
        else {
            this.drawCellFrame(graphics, x, y);
        }
    }

    /**
     * Cell background: a 12x12 outer square with a 10x10 inner fill, also used to erase a cell
     * before vanish frames are drawn.
     */
    private static void drawCellFrame(final Graphics graphics, final int x, final int y) {
        graphics.setColor(10066329);
        graphics.fillRect(x, y, 12, 12);
        graphics.setColor(14606046);
        graphics.fillRect(x + 1, y + 1, 10, 10);
    }

    /**
     * Draws each magic tile's 8-pixel icon 4 pixels inside its cell. The picture index kind * 2 +
     * tileFrame makes each kind alternate between two pictures.
     */
    private void drawBonusTiles(final Graphics graphics) {
        int x = 8;
        int y = 8;
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 8; ++l) {
                if (this.magicGrid[k][l] != -1) {
                    GameScreen.drawImageClamped(graphics, this.magicIconSmall, x, y, 8, 8, this.magicGrid[k][l] * 2 + this.tileFrame);
                }
                x += 12;
            }
            x = 8;
            y += 12;
        }
    }

    /**
     * Draws the vanish frames on the pair removed by magic 0 while update credits it. The frame
     * follows hintMatchTimer / 2 (0, 0, 1, 1, 2).
     */
    private void drawMatchAnim(final Graphics graphics) {
        final int x1 = (this.tileCol1 - 1) * 12 + 4;
        final int y1 = (this.tileRow1 - 1) * 12 + 4;
        final int x2 = (this.tileCol2 - 1) * 12 + 4;
        final int y2 = (this.tileRow2 - 1) * 12 + 4;
        this.drawCellFrame(graphics, x1, y1);
        GameScreen.drawImageClamped(graphics, this.vanishFrames, x1 - 0, y1 - 0, 12, 12, this.hintMatchTimer / 2);
        this.drawCellFrame(graphics, x2, y2);
        GameScreen.drawImageClamped(graphics, this.vanishFrames, x2 - 0, y2 - 0, 12, 12, this.hintMatchTimer / 2);
    }

    /**
     * The junk target cells show the first colour only when junkTimer is 0 or 6, and the cell
     * colour otherwise.
     */
    private void drawJunkFlash(final Graphics graphics) {
        final int x1 = (this.junkCol1 - 1) * 12 + 4;
        final int y1 = (this.junkRow1 - 1) * 12 + 4;
        final int x2 = (this.junkCol2 - 1) * 12 + 4;
        final int y2 = (this.junkRow2 - 1) * 12 + 4;
        if (this.junkTimer % 6 == 0) {
            graphics.setColor(16711680);
        }
        else {
            graphics.setColor(14606046);
        }
        graphics.fillRect(x1, y1, 12, 12);
        graphics.fillRect(x2, y2, 12, 12);
    }

    /**
     * Covers one playing row across all eight cells, 96 pixels wide and one cell high.
     */
    private void drawRowCover(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(4, this.coveredRow * 12 + 4, 96, 12);
    }
}
