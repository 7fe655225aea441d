/*
 * Drives one table of a multiplayer tile-rotation game. handleMessage sets up the seats and seeds
 * the board's Random from the payload. update advances a byte state machine once per tick: 0
 * resets, 1 plays, 2 waits after own power reached 200, 3 and 4 show results, and 5 is seat and
 * team choice. paint, synchronized on this, draws the current state from dirty flags and index
 * queues that update fills. In play the player turns tiles on a 6 by 8 grid; a path joining the
 * left and right edges sends a pulse along it that removes the tiles, collects magic marks and
 * charges the row's slot, after which columns collapse and refill. Collected magic waits in a
 * five-entry queue and is cast through GameFlow.sendCommand, while casts from other seats arrive
 * as messages, blink for 20 ticks and then apply.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameRoomCanvas extends BaseCanvas {
    /**
     * Result text lines for states 3 and 4, wrapped to 116 px by GameScreen.addWrappedLines;
     * resetRound empties it and exit drops it.
     */
    private Vector messages = new Vector<>(5, 5);
    /**
     * How many message lines fit in the 92 px text area, computed as 92 / GameScreen.lineHeight
     * during the first setup message; a 13 px line gives 7 rows.
     */
    private int visibleRows;
    /**
     * First message line drawn in the results view; the up and down keys keep it between 0 and
     * messages.size() - visibleRows.
     */
    private int scrollOffset;
    /**
     * Counts arrow presses in the results view as 0, 1, 2 and then stays at 2; the offset moves
     * only at counts 0 and 2, so the press after the first is swallowed and later presses scroll.
     */
    private byte scrollStep;
    /**
     * Created lazily by playSound and closed in exit.
     */
    private Player soundPlayer;
    private Image titleIcon;
    private Image chairImage;
    private Image readyImage;
    private Image pushButtonImage;
    private Image gameOverWord;
    private Image teamImage;
    private Image teamMarker;
    private Image selfMarker;
    private Image arrowImage;
    private Image selectBackground;
    private Random random;
    /**
     * Screen state read by update and paint: 0 resets the round, 1 is play, 2 waits after own
     * power reached 200, 3 and 4 show results after onRoundEnd with win true or false, 5 is the
     * room screen; exit sets -1, which no branch handles.
     */
    private byte state;
    /**
     * Input mode during play: 0 moves the cursor and rotates tiles, 1 waits for a magic target, 2
     * shows the option bar; handleKeys changes it and the button, magic, option and ticker drawing
     * read it.
     */
    private byte subState;
    /**
     * Repaint requests for the slot column, power bars, magic queue and soft-key icons; each draw
     * method paints its area once and clears its flag, and requestRedraw raises all of them.
     */
    private boolean dirtySlots;
    private boolean powerBarsDirty;
    private boolean magicSlotsDirty;
    private boolean buttonsDirty;
    /**
     * Set for 20 ticks by applyMagic; updateTimers counts feedbackTicks, and drawActionFeedback
     * draws the banner at tick 1 and calls requestRedraw once the flag drops.
     */
    private boolean feedbackActive;
    private byte feedbackTicks;
    /**
     * Magic type applied last, or -1; while it is not -1 the ticker, scroll text and notices are
     * neither drawn nor advanced, and requestRedraw puts it back to -1.
     */
    private byte currentAction;
    /**
     * Incoming casts aimed at own slot, each a two-char string of source slot and magic type,
     * queued by handleMessage and taken first in, first out by updateIncomingMagic.
     */
    private Vector pendingActions;
    /**
     * The cast being shown: incomingTicks counts to 20 before incomingMagic is applied, and
     * attackerSlot is the seat whose slot blinks meanwhile.
     */
    private int incomingTicks;
    private int attackerSlot;
    private int incomingMagic;
    private boolean incomingActive;
    /**
     * Up to five collected magic types, -1 marking a free entry; addMagic fills the first free
     * entry and castMagic consumes entry 0 and shifts the rest left, so it works as a queue.
     */
    private byte[] magicSlots;
    /**
     * Ticks since own power was last sent; updateTimers sends it when the count passes 50, so
     * every 51 ticks.
     */
    private byte syncTicks;
    /**
     * Cycles 0 to 5 once a tick; drawMagicSlots outlines the head of the queue at steps 0 and 1,
     * which makes it blink.
     */
    private byte animStep;
    /**
     * Ticks toward the next automatic cast while GameFlow.autoMagic is on; a cast is tried every 8
     * ticks.
     */
    private byte autoFireTicks;
    /**
     * True while the round-info text is on screen and resultText has not yet been added to
     * messages; the next confirm key in state 3 or 4 adds it.
     */
    private boolean resultPending;
    /**
     * In states 3 and 4 selectActive switches from the text view to the player list, and
     * listRedraw asks drawResults to repaint the whole list once.
     */
    private boolean selectActive;
    private boolean listRedraw;
    /**
     * Casts made and received this round, reported in resultText.
     */
    private byte castCount;
    private byte receivedCount;
    /**
     * Holds System.currentTimeMillis at round start and is then replaced by elapsed seconds;
     * finishRound converts it in state 2 and onRoundEnd only in state 1, so the conversion happens
     * once.
     */
    private long startTime;
    /**
     * Win and loss counts across rounds; resetRound leaves them alone.
     */
    private int roundWins;
    private int roundLosses;
    /**
     * Statistics line built by onRoundEnd and added to messages either at once or after the
     * round-info text.
     */
    private String resultText;
    /**
     * Player-list row shown highlighted; its text scrolls from textPosX once scrollWait has
     * counted enough frames.
     */
    private int highlightedRow;
    private int textPosX;
    private int scrollWait;
    /**
     * Text after the second separator of the round-end payload.
     */
    private String roundInfo;
    /**
     * Set by the first setup message, so the per-seat arrays and option strings are built once per
     * entry.
     */
    private boolean initialized;
    /**
     * Per-seat data indexed by slot within the table and sized GameScreen.seatsPerTable; slotEmpty
     * marks free seats, slotIcons holds the 22 px chair icon and slotImages the 18 px face used in
     * the slot column.
     */
    private boolean[] slotEmpty;
    private Image[] slotIcons;
    private Image[] slotImages;
    private String[] slotNames;
    private int[] slotScores;
    private int[] slotDeltas;
    private int[] slotTeams;
    private boolean[] slotReady;
    /**
     * Power of each seat, drawn against a scale of 200; own value grows from charges and magic,
     * the others come from 148030 messages.
     */
    private int[] slotPower;
    /**
     * Own slot within the table, mySeat minus the first seat of its table.
     */
    private int mySlot;
    /**
     * Copies of the icon, score and delta arrays taken at round end, so the results list keeps
     * those values if seats change; leaving the list for state 5 drops them.
     */
    private Image[] slotIconsView;
    /**
     * Per-slot result line built by onRoundEnd; the status part writes a bonus suffix into it
     * before the full line is composed.
     */
    private String[] slotTexts;
    private int[] slotScoresView;
    private int[] slotDeltasView;
    /**
     * Ticker text per seat, null for own and empty seats; nextTickerEntry chooses among the
     * non-null entries.
     */
    private String[] rosterEntries;
    /**
     * Roster ticker: tickerTicks counts frames to the next 15 px step, tickerX is the text's x and
     * tickerWidth its pixel width.
     */
    private int tickerTicks;
    private int tickerX;
    private int tickerWidth;
    /**
     * Index of the roster entry being shown.
     */
    private int tickerIndex;
    /**
     * Team chosen on the room screen, zero based; the seat command sends it plus one.
     */
    private int selectedTeam;
    /**
     * Own ready flag from updateSeat statuses 4 and 5; it changes the left soft-key image and what
     * confirm sends.
     */
    private boolean selfReady;
    /**
     * Frame counter 0 to 5 for the push-button blink.
     */
    private byte blinkPhase;
    private Image backgroundImage;
    private Image magicIcon;
    private Image buttonIcons;
    /**
     * Board cells indexed 6 * row + col over 6 columns and 8 rows; cellX and cellY give the drawn
     * position, resting at 16 + 12 * col and 4 + 12 * row, and prevCellY is the last drawn y so
     * drawMovingCell can erase it.
     */
    public short[] cellX;
    public short[] cellY;
    public short[] prevCellY;
    /**
     * Cells for the next drawBoard to repaint; cellDirty guards most appends against repeats, and
     * drawBoard drains the list and clears the flags.
     */
    public short[] dirtyCells;
    public boolean[] cellDirty;
    /**
     * Whether a tile occupies the cell; the pulse and clearBoard turn it off, and placeCell turns
     * it on again during collapse and refill.
     */
    public boolean[] cellActive;
    /**
     * A marked cell shows magic type cellMagic over its tile; a pulse collects types 0 to 4, while
     * type 5 ends the pulse branch that reaches it and loses its mark.
     */
    public boolean[] cellMarked;
    public byte[] cellMagic;
    /**
     * Cells sliding down 12 px a tick, either to their rest position (fallingCells) or off the
     * bottom to y 100 (clearingCells).
     */
    public short[] fallingCells;
    public short[] clearingCells;
    /**
     * cellType indexes typeCounts and typeBase, cellRotation counts quarter turns below
     * typeCounts[type], and cellDir records the side a flood or pulse last entered through.
     */
    public byte[] cellRotation;
    public byte[] cellType;
    public byte[] cellDir;
    /**
     * 0 unconnected, 1 reached from the left edge only, 2 reached from the right edge, 3 on a path
     * joining both edges; drawBoard picks the tile's frame block by it.
     */
    public byte[] cellState;
    /**
     * Per-row energy slots right of the board: launchSlot places one at x 100 and
     * updateMovingSlots slides it to 88 at 2 px a tick; slotPoints selects the energyBar row, 0
     * after launch and 1 to 5 after a charge.
     */
    public short[] slotX;
    public short[] slotY;
    public short[] slotPrevX;
    public byte[] slotPoints;
    public boolean[] slotActive;
    public boolean[] slotDirty;
    /**
     * Rows still sliding (movingSlots) and rows to repaint whole at their current x (burstSlots).
     */
    public short[] movingSlots;
    public short[] burstSlots;
    /**
     * Rows whose charge animation frame changed.
     */
    public short[] chargeDirty;
    /**
     * Per-row sprites at the left edge: agentOffsetX moves by agentDir each tick, +2 entering from
     * -6 to 4 and -2 leaving from 4 to -6.
     */
    public short[] agentOffsetX;
    public short[] agentY;
    public short[] agentPrevOffset;
    public byte[] agentFrame;
    public byte[] agentDir;
    public boolean[] agentActive;
    public boolean[] agentDirty;
    /**
     * Agents still sliding (agentMoving) and agents to repaint whole (agentDirtyList).
     */
    public short[] agentMoving;
    public short[] agentDirtyList;
    public Image cellSheet;
    public Image magicBall;
    public Image energyBar;
    public Image explosionIcon;
    public Image agentSheet;
    public Image selectIcon;
    public Image addPointIcon;
    public Image superIcon;
    /**
     * 0 while tiles can be rotated and flows and pulses run, 1 while collapseColumns and
     * refillColumns rebuild the board.
     */
    public byte phaseIndex = 0;
    /**
     * Makes drawBoard paint the whole background before the cell queues.
     */
    public boolean fullRedraw;
    /**
     * Ticks between columns in fillBoard, collapseColumns and refillColumns.
     */
    public static byte spawnInterval = 1;
    /**
     * Ticks between tiles of one column in fillBoard.
     */
    public static byte spawnSpacing = 2;
    /**
     * Tick count of the running fill, collapse or refill, reset to 0 when each one finishes.
     */
    public short spawnCounter;
    /**
     * The pulse moves on ticks that are multiples of this; at 1 it moves every tick.
     */
    public static byte spreadInterval = 1;
    /**
     * Ticks since the pulse started; tick 1 seeds the front.
     */
    public byte stepTicks;
    /**
     * Ticks from a row's overflow until its slot gets points.
     */
    public static byte chargeDuration = 4;
    /**
     * Shared clock for the charge and bonus animations, advanced while overflowed; chargeStart
     * keeps its value per row, and the relaunch step in update resets it.
     */
    public byte chargeTicks;
    public byte agentTicks;
    /**
     * Ticks the agents wait after arriving: frame 1 at half, departure and pulse start at the full
     * count.
     */
    public static byte agentDuration = 2;
    public byte agentWaitTicks;
    /**
     * Ticks the cursor stays frozen after magic type 1.
     */
    public static byte freezeDuration = 30;
    public byte freezeTicks;
    /**
     * Ticks of the bonus and super-bonus animations on the row's last cell.
     */
    public static byte bonusDuration = 4;
    /**
     * Cell the cursor left, repainted each frame so the old cursor frame disappears; -1 until the
     * first move.
     */
    public short lastCell;
    /**
     * Cursor cell, 0 to 47, kept in range by the wrap-around in handleKeys.
     */
    public short cursorPos;
    /**
     * Openings per tile type at rotation 0, four entries a type for sides 1 left, 2 down, 3 right,
     * 4 up; hasOpening shifts the index by the rotation, so type 0 opens left and right and type 3
     * opens all four ways.
     */
    public boolean[] spreadTable = {true, false, true, false, false, false, true, true, true, true, true, false, true, true,
            true, true};
    // Distinct rotations of each pipe type in spreadTable (straight, corner, T, cross), and its first frame in the
    // cell sheet (11 frames a state).
    public byte[] typeCounts = {2, 4, 4, 1};
    public byte[] typeBase = {0, 2, 6, 10};
    /**
     * Set when a tile is placed or turned; the next idle phase-0 tick reruns updateFlow.
     */
    public boolean cellsChanged;
    /**
     * Set when a flood through state-2 cells starts from the left edge, meaning a path joins both
     * edges; update then sends agents in.
     */
    public boolean pulseRequested;
    /**
     * True from spawnAgents until updateAgents sends the agents back out.
     */
    public boolean agentsEntering;
    /**
     * True while updatePulse runs; it also blocks tile rotation and a board clear.
     */
    public boolean spreadActive;
    /**
     * The pulse front: pulseCells lines up index by index with pulseEntryDirs while cells are
     * being entered and with pulseExitDirs while they are being left; a cell with two exits
     * appears twice.
     */
    public short[] pulseCells = new short[0];
    public short[] pulseEntryDirs = new short[0];
    public short[] pulseExitDirs = new short[0];
    /**
     * Per-row charge and bonus animations: chargeStart holds chargeTicks when the row overflowed,
     * and the frame arrays hold each icon's current frame.
     */
    public byte[] chargeStart;
    public byte[] chargeFrame;
    public boolean[] chargeActive;
    public boolean[] bonusActive;
    public short[] bonusDirty;
    public short[] superBonusDirty;
    /**
     * Rows playing the super-bonus animation, each with its own tick counter in superBonusTicks.
     */
    public short[] superBonusRows;
    public byte[] bonusFrame;
    public byte[] superBonusFrame;
    public byte[] superBonusTicks;
    /**
     * Set when a pulse leaves the right edge; it keeps updateCharges running and, through
     * slotsRefill, makes the rows with points relaunch after the refill.
     */
    public boolean overflowed;
    public boolean slotsRefill;
    /**
     * Which half of a pulse step comes next in updatePulse: true consumes the cells at the front,
     * false moves the front into neighbouring cells.
     */
    public boolean advanceRequested;
    /**
     * Phase-1 steps: collapsing moves tiles down into gaps, then refilling spawns new tiles.
     */
    public boolean collapsing;
    public boolean refilling;
    /**
     * True for freezeDuration ticks after magic type 1; cursor keys and rotation are ignored and
     * the cursor is drawn with its second frame.
     */
    public boolean cursorFrozen;
    /**
     * Set by magic type 2; update runs clearBoard once the board is idle.
     */
    public boolean clearRequested;
    /**
     * Rows whose bonus animation finished during the current overflow; from the second one on,
     * each earns a super bonus and 3 power.
     */
    public byte bonusCount;
    /**
     * True from resetRound until fillBoard has placed all 48 tiles.
     */
    public boolean initialFill;
    /**
     * Magic drop settings taken from the setup payload; dropMagic rolls a chance of dropBase +
     * (rows with points - dropThreshold) * dropStep percent.
     */
    public byte dropThreshold;
    private byte dropBase;
    private byte dropStep;

    /**
     * Loads the images and allocates the board arrays and the magic queue; the per-seat arrays
     * come from the first 148000 message and resetRound reads them, so that message has to be
     * handled before update meets state 0.
     */
    public final void enter() {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyImage = GameScreen.loadImage("room_ready");
        pushButtonImage = GameScreen.loadImage("push_button");
        gameOverWord = GameScreen.loadImage("game_over_word");
        teamImage = GameScreen.loadImage("game_over_team");
        teamMarker = GameScreen.loadImage("game_over_nike");
        selfMarker = GameScreen.loadImage("");
        arrowImage = GameScreen.loadImage("arrow");
        selectBackground = GameScreen.loadImage("game_over_select_bg");
        magicSlots = new byte[5];
        pendingActions = new Vector<>(3, 2);
        state = 0;
        subState = 0;
        magicIcon = GameScreen.loadImage("lsp_magic");
        buttonIcons = GameScreen.loadImage("lsp_game_button");
        loadBoardImages();
        createBoard();
    }

    /**
     * Drops what enter and the setup messages created, clears the ticker and notice state held in
     * BaseCanvas, and sets state to -1 so that update and paint do nothing; the board arrays
     * become null, so only enter makes the canvas usable again.
     */
    public final void exit() {
        GameScreen.waitingImage = null;
        titleIcon = null;
        chairImage = null;
        readyImage = null;
        pushButtonImage = null;
        gameOverWord = null;
        teamImage = null;
        teamMarker = null;
        selfMarker = null;
        arrowImage = null;
        selectBackground = null;
        if (soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
        }
        slotEmpty = null;
        GameFlow.releaseArray(slotIcons);
        slotIcons = null;
        GameFlow.releaseArray(slotImages);
        slotImages = null;
        GameFlow.releaseArray(slotNames);
        slotNames = null;
        slotScores = null;
        slotDeltas = null;
        slotTeams = null;
        slotReady = null;
        slotIconsView = null;
        slotTexts = null;
        slotScoresView = null;
        slotDeltasView = null;
        GameFlow.releaseArray(rosterEntries);
        rosterEntries = null;
        messages.removeAllElements();
        messages = null;
        resultText = null;
        roundInfo = null;
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        GameFlow.releaseArray(BaseCanvas.options);
        BaseCanvas.options = null;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        state = -1;
        magicSlots = null;
        pendingActions.removeAllElements();
        pendingActions = null;
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        backgroundImage = null;
        magicIcon = null;
        buttonIcons = null;
        releaseCells();
        releaseSlots();
        releaseBonus();
        releaseAgents();
        pulseCells = null;
        pulseEntryDirs = null;
        pulseExitDirs = null;
        cellSheet = null;
        magicBall = null;
        energyBar = null;
        explosionIcon = null;
        agentSheet = null;
        selectIcon = null;
        addPointIcon = null;
        superIcon = null;
    }

    /**
     * One tick of the state machine. In play, input and the moving parts (falling, clearing,
     * slots, agents) come first, and updateFlow, the pulse and the refill run only while no tile
     * is falling or clearing, so they never work on tiles caught between rows.
     */
    public final void update() {
        if (state == 0) {
            resetRound();
            state = 1;
        } else if (state == 1) {
            // Power may have reached 200 through messages or charges; finishRound then moves to
            // state 2, but the rest of this tick still runs in play mode.
            checkPower();
            handleKeys();
            if (cursorFrozen) {
                updateFreeze();
            }
            // A list is stepped only when non-empty; an empty list means that animation is idle.
            if (fallingCells.length != 0) {
                updateFalling();
            }
            if (clearingCells.length != 0) {
                updateClearing();
            }
            if (movingSlots.length != 0) {
                updateMovingSlots();
            }
            if (agentMoving.length != 0) {
                updateAgentMovement();
            }
            // With spawnInterval 1 and spawnSpacing 2 the deal takes 20 ticks, and initSlots
            // launches the eight slots on its first tick; the phase logic below waits until
            // fillBoard clears initialFill.
            if (initialFill) {
                fillBoard();
                initSlots();
            } else {
                if (phaseIndex == 0 && fallingCells.length == 0 && clearingCells.length == 0) {
                    // A changed tile first recomputes states; if that finds a joined path,
                    // pulseRequested sends agents in, and once they have all arrived updateAgents
                    // counts their wait and starts the pulse.
                    if (cellsChanged) {
                        updateFlow();
                        cellsChanged = false;
                    }
                    if (pulseRequested) {
                        spawnAgents();
                        pulseRequested = false;
                        agentsEntering = true;
                    }
                    if (agentsEntering && agentMoving.length == 0) {
                        updateAgents();
                    }
                    if (spreadActive) {
                        updatePulse();
                    }
                    // After a refill that followed an overflow, rows holding points slide in
                    // again, and the overflow flag, bonus count and charge clock restart for the
                    // next pulse.
                    if (slotsRefill) {
                        relaunchSlots();
                        slotsRefill = false;
                        overflowed = false;
                        bonusCount = 0;
                        chargeTicks = 0;
                    }
                } else if (phaseIndex == 1 && clearingCells.length == 0) {
                    // Collapse waits for cleared tiles to leave the board; tiles still falling
                    // from the collapse do not hold up the refill.
                    if (collapsing) {
                        collapseColumns();
                    }
                    if (refilling) {
                        refillColumns();
                    }
                }

                // A clear from magic type 2 waits until no pulse, agents or falling tiles are
                // active and no collapse is underway; then all tiles fall away and phase 1 refills
                // the empty board.
                if (clearRequested && !spreadActive && !agentsEntering && phaseIndex != 1 && fallingCells.length == 0) {
                    clearBoard();
                    phaseIndex = 1;
                    collapsing = true;
                    refilling = false;
                    clearRequested = false;
                }
                // Charge and bonus animations run while overflowed, which stays set through the
                // collapse and refill.
                if (overflowed) {
                    updateCharges();
                }
                // Super-bonus animations run whatever the phase.
                updateBonus();
            }
            // These run on every play tick, during the initial deal as well.
            updateIncomingMagic();
            updateTimers();
            updateScrollText();
            updateNotice();
            GameScreen.resetKeys(false);
        } else if (state == 2) {
            // Waiting after finishRound: keys are discarded until a round-end message changes the
            // state.
            GameScreen.resetKeys(false);
        } else if (state == 3 || state == 4) {
            // Confirm keys step through the text and the list; arrows scroll the text or move the
            // list highlight.
            if ((GameScreen.firePressed) || (GameScreen.softLeftPressed) || (GameScreen.softRightPressed)) {
                // Confirm goes through up to three steps: add resultText after the round-info
                // text, open the player list on own row, then drop the list copies and go to the
                // room screen.
                if (resultPending) {
                    resultPending = false;
                    GameScreen.addWrappedLines(resultText, messages, 116);
                } else if (!selectActive) {
                    selectActive = true;
                    highlightedRow = mySlot;
                    listRedraw = true;
                } else {
                    GameFlow.releaseArray(slotIconsView);
                    slotIconsView = null;
                    GameFlow.releaseArray(slotTexts);
                    slotTexts = null;
                    slotScoresView = null;
                    slotDeltasView = null;
                    state = 5;
                }
                GameScreen.resetKeys(false);
                return;
            }

            if ((GameScreen.upPressed) || (GameScreen.downPressed)) {
                if (selectActive) {
                    listRedraw = true;
                    // Moves the highlight with wrap-around and skips rows with no icon copy, which
                    // are empty seats; the loop ends only on a non-null row, so the list needs
                    // one. From row 0 going up with four seats it lands on row 3 if that seat is
                    // filled.
                    for (; ; ) {
                        if (GameScreen.upPressed) {
                            highlightedRow--;
                            if (highlightedRow < 0) {
                                highlightedRow = slotIconsView.length - 1;
                            }
                        } else {
                            highlightedRow++;
                            if (highlightedRow > slotIconsView.length - 1) {
                                highlightedRow = 0;
                            }
                        }
                        if (slotIconsView[highlightedRow] != null) {
                            break;
                        }
                    }

                    // The new row's text starts unscrolled at x 40 and waits again before moving.
                    textPosX = 40;
                    scrollWait = 0;
                    GameScreen.resetKeys(false);
                    return;
                }
                if (GameScreen.upPressed) {
                    // See scrollStep for which presses move the offset.
                    if ((scrollStep == 0) || (scrollStep == 2)) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    if (GameScreen.downPressed) {
                        if ((scrollStep == 0) || (scrollStep == 2)) {
                            // Scrolling down stops once the last line is in view; with 12 lines
                            // and 7 rows the offset tops out at 5.
                            int lineCount = messages.size();
                            if (lineCount > visibleRows) {
                                if (scrollOffset < lineCount - visibleRows) {
                                    scrollOffset++;
                                }
                            }
                        }
                    }
                }
                scrollStep++;
                if (scrollStep > 2) {
                    scrollStep = 2;
                }
                GameScreen.resetKeys(true);
                return;
            }
        } else if (state == 5) {
            // Keys are ignored while a seat reply is awaited; updateSeat clears the wait when the
            // update for own slot arrives.
            if ((GameScreen.leftPressed) && (!GameScreen.awaitingSeatReply)) {
                if (GameScreen.teamCount > 0) {
                    // Team choice stays within 0 to teamCount - 1 and does not wrap.
                    selectedTeam--;
                    if (selectedTeam < 0) {
                        selectedTeam = 0;
                    }
                }
            } else if ((GameScreen.rightPressed) && (!GameScreen.awaitingSeatReply)) {
                if (GameScreen.teamCount > 0) {
                    selectedTeam++;
                    if (selectedTeam > GameScreen.teamCount - 1) {
                        selectedTeam = (GameScreen.teamCount - 1);
                    }
                }
            } else if (((GameScreen.softLeftPressed) || (GameScreen.firePressed)) && (!GameScreen.awaitingSeatReply)) {
                // Without the ready flag, the seat command is 20300 plus gameId followed by a char
                // holding the team index plus one, or char 0 when there are no teams; e.g. gameId
                // 5 and team index 1 give "20305" then char 2.
                if (selfReady) {
                    GameFlow.sendCommand("");
                } else if (GameScreen.teamCount == 0) {
                    GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + '\000');
                } else {
                    GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + (char) (selectedTeam + 1));
                }
                GameScreen.awaitingSeatReply = true;
            } else if ((GameScreen.softRightPressed) && (!GameScreen.awaitingSeatReply)) {
                GameFlow.sendCommand("");
                GameScreen.awaitingSeatReply = true;
            }
            GameScreen.resetKeys(false);
        }
    }

    /**
     * Synchronized with onRoundEnd, finishRound and updateSeat, so their state changes fall
     * between frames; update does not lock. Each draw method paints only what its flag or queue
     * marks, so most frames repaint small parts of the screen.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            if (state == 1) {
                drawBoard(g);
                drawSlots(g);
                drawPowerBars(g);
                drawButtons(g);
                drawTicker(g);
                drawMagicSlots(g);
                drawActionFeedback(g);
                drawOptionBar(g);
            } else if (state == 2) {
                drawWaiting(g);
                drawPowerBars(g);
                drawTicker(g);
                drawButtons(g);
            } else if (state == 3) {
                drawResults(g, true);
            } else if (state == 4) {
                drawResults(g, false);
            } else if (state == 5) {
                drawRoomScreen(g);
            }
        }
    }

    /**
     * In subState 2, shows the current option centred in the strip, with a left arrow when an
     * earlier option exists and a right arrow when a later one does.
     */
    private void drawOptionBar(Graphics g) {
        if (subState == 2) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(16777215);
            g.fillRect(20, 115, 88, 12);

            g.setClip(19, 114, 90, 14);
            GameScreen.drawOutlinedText(g, 26316, 16777215, 16777215, BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);

            if (BaseCanvas.optionIndex > 0) {
                GameScreen.drawImageClamped(g, arrowImage, 20, 115, 13, 13, 0);
            }
            if (BaseCanvas.optionIndex < BaseCanvas.options.length - 1) {
                GameScreen.drawImageClamped(g, arrowImage, 95, 115, 13, 13, 1);
            }
        }
    }

    /**
     * The strip below the board shows, in order of priority, a notice, a scrolling text from
     * 148100 messages, or the roster ticker, and none of them while an action banner or the option
     * bar holds the strip.
     */
    private void drawTicker(Graphics g) {
        if ((BaseCanvas.noticeActive) && (subState != 2) && (currentAction == -1)) {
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
        } else if ((!BaseCanvas.noticeActive) && (currentAction == -1) && (subState != 2)) {
            if (BaseCanvas.scrolling) {
                g.setColor(0);
                g.drawRect(19, 114, 89, 13);
                g.setColor(16777215);
                g.fillRect(20, 115, 88, 12);
                g.setClip(19, 114, 90, 14);
                g.setColor(0);
                GameScreen.drawCenteredText(g, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
                GameScreen.setFullClip(g);
            } else if (currentAction == -1 && subState != 2) {
                g.setColor(0);
                g.drawRect(19, 114, 89, 13);
                g.setColor(16777215);
                g.fillRect(20, 115, 88, 12);
                g.setClip(19, 114, 90, 14);
                if (rosterEntries != null) {
                    tickerTicks++;
                    // The roster ticker advances here in paint, 15 px every 10 frames, and
                    // switches entries once the text's right end passes x 19; a 60 px entry needs
                    // 11 steps from x 109 to reach -56.
                    if (tickerTicks >= 10) {
                        tickerTicks = 0;
                        tickerX -= 15;
                        if (-(tickerX - 19) > tickerWidth) {
                            nextTickerEntry();
                        }
                    }
                    g.setColor(0);
                    GameScreen.drawCenteredText(g, rosterEntries[tickerIndex], tickerX, 121, false);
                }
                GameScreen.setFullClip(g);
            }
        }
    }

    /**
     * A bar fills slotPower * 20 / 200 px of its 20 px track, so 200, the level at which
     * checkPower ends own round, fills it, and 75 gives 7 px. The fill colour follows the team,
     * with teams 0 and 1 sharing one.
     */
    private void drawPowerBars(Graphics g) {
        if (powerBarsDirty) {
            powerBarsDirty = false;

            for (int i = 0; i < slotEmpty.length; i++) {
                if (!slotEmpty[i]) {
                    int team = slotTeams[i];

                    int pw = slotPower[i] * 20 / 200;
                    g.setColor(0);
                    g.drawRect(103, 24 + 27 * i, 21, 5);
                    if (team <= 1) {
                        g.setColor(16734715);
                    } else if (team == 2) {
                        g.setColor(16724736);
                    } else if (team == 3) {
                        g.setColor(6151688);
                    } else if (team == 4) {
                        g.setColor(16762368);
                    }
                    g.fillRect(104, 25 + 27 * i, pw, 4);
                }
            }
        }
    }

    /**
     * Repaints the occupied slots, 27 px apart, when dirtySlots is set. While a cast is incoming,
     * the attacker's slot is repainted every frame: it is cleared to the background and the magic
     * icon is drawn on ticks whose count mod 10 is 5 to 9, so it blinks. The face returns when
     * applyMagic's requestRedraw sets dirtySlots.
     */
    private void drawSlots(Graphics g) {
        if ((dirtySlots) || (incomingActive)) {
            for (int i = 0; i < slotEmpty.length; i++) {
                if ((!slotEmpty[i]) && ((dirtySlots) || ((incomingActive) && (attackerSlot == i)))) {
                    if ((incomingActive) && (attackerSlot == i)) {
                        g.setClip(104, 4 + 27 * i, 20, 19);
                        g.drawImage(backgroundImage, 0, 0, 0);
                        GameScreen.setFullClip(g);
                    } else {
                        g.drawImage(slotImages[i], 106, 5 + 27 * i, 0);
                        if (mySlot == i) {
                            g.drawImage(selfMarker, 115, 4 + 27 * i, 0);
                        }
                        GameScreen.drawLevelBar(g, 104, 4 + 27 * i, slotScores[i]);
                    }
                    if (incomingActive && incomingTicks % 10 >= 5) {
                        GameScreen.drawImageClamped(g, magicIcon, 110, 8 + 27 * i, 12, 12, incomingMagic);
                    }
                }
            }
            dirtySlots = false;
        }
    }

    /**
     * Four rows 24 px apart from y 2: an occupied seat shows icon, level bar, name and ready mark,
     * plus the own marker while own seat is not ready; an empty seat shows chair frame 0, and rows
     * past the table size show frame 5. Below come the soft keys and, when teams exist and the
     * player is not ready, the team row.
     */
    private void drawRoomScreen(Graphics g) {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 6, 120, 108);
        int y = 2;

        for (int j = 0; j < 4; j++) {
            g.setColor(12893);
            g.drawRect(8, y - 1, 23, 23);
            if (j < slotEmpty.length) {
                if (!slotEmpty[j]) {
                    g.drawImage(slotIcons[j], 9, y, 0);
                    if ((j == mySlot) && (!slotReady[mySlot])) {
                        g.drawImage(selfMarker, 23, y - 2, 0);
                    }
                    GameScreen.drawLevelBar(g, 5, y + 3, slotScores[j]);
                    g.setColor(0);
                    GameScreen.drawCenteredText(g, slotNames[j], 35, y + 11, false);

                    if (slotReady[j]) {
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

        if (selfReady) {
            GameScreen.drawImageClamped(g, gameOverWord, 5, 114, 45, 12, 0);
        } else {
            GameScreen.drawImageClamped(g, gameOverWord, 5, 114, 45, 12, 1);
        }

        GameScreen.drawImageClamped(g, gameOverWord, 78, 114, 45, 12, 2);

        if ((GameScreen.teamCount > 0) && (!selfReady)) {
            int startX = 8;

            // The first team image is followed by a 42 px step and later ones by 25, and the
            // marker sits 30 or 13 px in; team 2 therefore starts at x 75.
            for (int j = 0; j < GameScreen.teamCount; j++) {
                GameScreen.drawImageClamped(g, teamImage, startX, 99, 37, 14, j);

                if (j == selectedTeam) {
                    g.drawImage(teamMarker, j == 0 ? startX + 30 : startX + 13, 97, 0);
                }

                if (j == 0) {
                    startX += 42;
                } else {
                    startX += 25;
                }
            }
        }

        if (GameScreen.awaitingSeatReply) {
            g.drawImage(GameScreen.waitingImage, 58, 56, 0);
        }
    }

    /**
     * Two views share the results states: the wrapped message text with scroll arrows, or, after
     * the first confirm, the player list with a marquee on the highlighted row. The title and list
     * are repainted only when needed; the push button and the highlighted row are repainted every
     * frame.
     */
    private void drawResults(Graphics g, boolean roundWin) {
        if ((!selectActive) || (listRedraw)) {
            GameScreen.drawDialogSmall(g);

            if (roundWin) {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(g, 16711680, 16777215, 16777215, "", 31, 9, 0);
            } else {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(g, 39219, 16777215, 16777215, "", 31, 9, 0);
            }
        }

        drawPushButton(g);

        if (selectActive) {
            if (listRedraw) {
                listRedraw = false;

                int y = 17;

                for (int k = 0; k < 4; k++) {
                    g.setColor(12893);
                    g.drawRect(8, y - 1, 23, 23);

                    if (k < slotIconsView.length) {
                        if (slotIconsView[k] != null) {
                            g.drawImage(slotIconsView[k], 9, y, 0);
                            if (k == mySlot) {
                                g.drawImage(selfMarker, 23, y - 2, 0);
                            }
                            GameScreen.drawLevelBar(g, 5, y + 3, slotScoresView[k]);

                            if (slotDeltasView[k] > 0) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(0);
                            }
                            GameScreen.drawImageClamped(g, selectBackground, 34, 18 + 24 * k, 87, 22, 1);
                            g.setClip(40, 20 + 24 * k, 75, 18);
                            // Rows other than the highlighted one get static text; the highlighted
                            // row is drawn below, with its own background frame and scrolling.
                            if (k != highlightedRow) {
                                GameScreen.drawCenteredText(g, slotTexts[k], 40, 20 + 24 * k + 9, false);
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

            if (slotDeltasView[highlightedRow] > 0) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }

            GameScreen.drawImageClamped(g, selectBackground, 34, 18 + 24 * highlightedRow, 87, 22, 0);
            g.setClip(40, 20 + 24 * highlightedRow, 75, 18);

            // After 6 frames the text moves 4 px a frame while it is wider than the 75 px clip,
            // and is pushed back once it would go more than 4 px past its end. A 100 px text
            // settles at x 12, scrolled 28 px, since x 8 would be 32 px past against a 29 px
            // limit.
            scrollWait++;
            if (scrollWait > 5) {
                scrollWait--;

                int normalW = GameScreen.font.stringWidth(slotTexts[highlightedRow]);
                if (normalW > 75) {
                    textPosX -= 4;

                    if (-(textPosX - 40) > normalW - 75 + 4) {
                        textPosX += 4;
                    }
                }
            }

            GameScreen.drawCenteredText(g, slotTexts[highlightedRow], textPosX, 20 + 24 * highlightedRow + 9, false);

            GameScreen.setFullClip(g);
        } else {
            g.setClip(6, 18, 116, 92);
            g.setColor(2249984);

            int y = 18;
            int end = messages.size();
            boolean hasScroll = false;
            // With more lines than fit, visibleRows lines from scrollOffset are drawn and the down
            // arrow appears; the up arrow shows whenever the offset is above 0.
            if (end - scrollOffset > visibleRows) {
                end = scrollOffset + visibleRows;
                hasScroll = true;
            }

            for (int k = scrollOffset; k < end; y += GameScreen.lineHeight) {
                g.drawString((String) messages.elementAt(k), 6, y, 0);
                k++;
            }

            GameScreen.setFullClip(g);

            if (scrollOffset > 0) {
                GameScreen.drawArrow(g, 105, 12, 0, true);
            }

            if (hasScroll) {
                GameScreen.drawArrow(g, 105, 110, 1, true);
            }
        }
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Forces every area to repaint on the next paint: in play it queues all 8 slots and all 48
     * cells, even if some are already queued. It also resets currentAction to -1, so applyMagic
     * has to call it before setting the action, and any other caller ends a banner that is
     * showing.
     */
    public final void requestRedraw() {
        fullRedraw = true;

        if (state == 1) {
            for (short i = 0; i < slotDirty.length; i++) {
                burstSlots = appendShort(burstSlots, i);
                slotDirty[i] = true;
            }

            for (short i = 0; i < cellDirty.length; i++) {
                dirtyCells = appendShort(dirtyCells, i);
                cellDirty[i] = true;
            }
        }

        currentAction = -1;
        powerBarsDirty = true;
        dirtySlots = true;
        magicSlotsDirty = true;
        buttonsDirty = true;
        listRedraw = true;
    }

    /**
     * Dispatches messages by code: 148000 sets up the table and restarts the round, 148010 and
     * 148011 end it, 148030 updates another seat's power, 148040 queues a cast at own slot and
     * 148100 queues scrolling text.
     */
    public final void handleMessage(int command, String payload) {
        switch (command) {
            case 148000:
                // The first setup builds the per-seat arrays from the seats of own table in
                // GameScreen.seatCells and then releases seatCells, so a later setup keeps the
                // seats as updateSeat left them.
                if (!initialized) {
                    GameFlow.showScreen((byte) 1, "", null);

                    if (GameFlow.musicEnabled) {
                        GameFlow.startMusic();
                    }

                    slotIcons = new Image[GameScreen.seatsPerTable];
                    slotImages = new Image[GameScreen.seatsPerTable];
                    slotNames = new String[GameScreen.seatsPerTable];
                    slotScores = new int[GameScreen.seatsPerTable];
                    slotDeltas = new int[GameScreen.seatsPerTable];
                    slotTeams = new int[GameScreen.seatsPerTable];
                    slotEmpty = new boolean[GameScreen.seatsPerTable];
                    slotReady = new boolean[GameScreen.seatsPerTable];
                    slotPower = new int[GameScreen.seatsPerTable];
                    rosterEntries = new String[GameScreen.seatsPerTable];

                    // Own table is mySeat / seatsPerTable and mySlot is the remainder; with 4
                    // seats a table, seat 9 is table 2, slot 1, and the loop reads seats 8 to 11.
                    int table = GameScreen.mySeat / GameScreen.seatsPerTable;
                    mySlot = GameScreen.mySeat - table * GameScreen.seatsPerTable;

                    backgroundImage = GameScreen.loadImage("");
                    chairImage = GameScreen.loadImage("room_chair_small");

                    int slot = 0;
                    for (int seat = table * GameScreen.seatsPerTable; seat < table * GameScreen.seatsPerTable + GameScreen.seatsPerTable; seat++) {
                        // A seat cell of "0" marks an empty seat; otherwise fields 11, 7 and 18
                        // fill name, score and team, and field 15 is the glyph text drawn on both
                        // images.
                        if (!GameScreen.seatCells[seat].equals("0")) {
                            slotEmpty[slot] = false;
                            slotNames[slot] = GameScreen.extractField(GameScreen.seatCells[seat], 11);
                            slotScores[slot] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[seat], 7));
                            slotTeams[slot] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[seat], 18));

                            Image icon = Image.createImage(22, 22);
                            Graphics g = icon.getGraphics();
                            GameScreen.drawImageUnclamped(g, chairImage, 0, 0, 22, 22, slotTeams[slot]);
                            GameScreen.drawGlyphText(g, 2, 3, GameScreen.extractField(GameScreen.seatCells[seat], 15));
                            slotIcons[slot] = icon;

                            // The face starts as the background's 18 px square at (108, 3), with
                            // the glyph text drawn over it.
                            Image face = Image.createImage(18, 18);
                            g = face.getGraphics();
                            g.drawImage(backgroundImage, -108, -3, 0);
                            GameScreen.drawGlyphText(g, 0, 0, GameScreen.extractField(GameScreen.seatCells[seat], 15));
                            slotImages[slot] = face;
                        } else {
                            slotEmpty[slot] = true;
                        }
                        slot++;
                    }

                    visibleRows = 92 / GameScreen.lineHeight;
                    GameFlow.releaseArray(GameScreen.seatCells);
                    GameScreen.seatCells = null;
                }

                GameScreen.glyphImage = null;
                random = null;
                // Seeded from the first payload char; java.util.Random is deterministic, so equal
                // seeds give equal tile and drop sequences as long as the same calls happen in the
                // same order.
                random = new Random(payload.charAt(0));
                // Chars 1 to 3 hold the magic drop settings used by dropMagic.
                dropThreshold = (byte) payload.charAt(1);
                dropBase = (byte) payload.charAt(2);
                dropStep = (byte) payload.charAt(3);

                if (!initialized) {
                    initialized = true;

                    // Char 4 is the option count and options start at char 6, each ending at char
                    // 65534 and stored with its index as prefix; a count of 2 with texts A and B
                    // gives "0.A" and "1.B".
                    int count = payload.charAt(4);
                    BaseCanvas.options = new String[count];

                    int start = 6;
                    for (int idx = 0; idx < count; idx++) {
                        int end = payload.indexOf(65534, start);
                        BaseCanvas.options[idx] = "" + idx + "." + payload.substring(start, end);
                        start = end + 1;
                    }
                }

                String[] directionNames = new String[]{"", "", "", ""};

                // Rebuilt on every setup from the current seats, leaving own and empty seats null
                // so the ticker skips them.
                for (int idx = 0; idx < slotEmpty.length; idx++) {
                    if ((!slotEmpty[idx]) && (idx != mySlot)) {
                        rosterEntries[idx] = "" + (GameScreen.showSeatDirections ? directionNames[idx] : String.valueOf(idx + 1) + "") + "" + slotNames[idx] + "" + slotScores[idx] + "" + GameFlow.rankTitle(slotScores[idx]);
                    } else {
                        rosterEntries[idx] = null;
                    }
                }

                System.gc();
                Thread.yield();

                // State 0 makes the next update run resetRound and deal a new board with the new
                // seed.
                state = 0;

                GameFlow.showScreen((byte) 18, null, null);
                break;
            case 148010:
                onRoundEnd(payload, true);
                break;
            case 148011:
                onRoundEnd(payload, false);
                break;
            case 148030:
                char seat = payload.charAt(0);

                // A power report for own slot or an out-of-range slot is ignored; the bars are
                // flagged for repaint either way.
                if ((seat != mySlot) && (seat < slotPower.length)) {
                    slotPower[seat] = payload.charAt(1);
                }

                powerBarsDirty = true;

                break;
            case 148040:
                if (state == 1) {
                    char sourceSlot = payload.charAt(0);
                    char targetSlot = payload.charAt(1);

                    // Casts are queued only in play, and only when aimed at own slot by another
                    // seat.
                    if ((targetSlot == mySlot) && (sourceSlot != mySlot)) {
                        char effectType = payload.charAt(2);
                        pendingActions.addElement("" + sourceSlot + effectType);
                    }
                }
                break;
            case 148100:
                // Its first char is dropped by updateScrollText before the text scrolls.
                BaseCanvas.scrollQueue.addElement(payload);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the round as won or lost and parses the result: three parts split by char 65534, the
     * score and status parts holding entries each ended by char 65533. It updates scores and own
     * totals in GameFlow, takes the copies for the results list and fills messages.
     */
    private synchronized void onRoundEnd(String data, boolean win) {
        if (state == 1) {
            // In state 1 the elapsed seconds are taken here; in state 2 finishRound has already
            // converted startTime, so it is not converted twice.
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }

        if (win) {
            state = 3;
            roundWins++;
        } else {
            state = 4;
            roundLosses++;
        }

        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }

        int delim1 = data.indexOf(65534);
        int delim2 = data.indexOf(65534, delim1 + 1);

        String scorePart = data.substring(0, delim1);
        String statusPart = data.substring(delim1 + 1, delim2);
        roundInfo = data.substring(delim2 + 1);

        int cursor = 0;
        int next = 0;
        String entry = null;
        int slot = 0;
        char operation = '\000';
        char value = '\000';

        // Each score entry is slot, operation and value chars; operation 0 adds and any other
        // value subtracts, so slot 1, op 0, value 12 raises slotScores[1] by 12 and sets its delta
        // to 12. Entries for slots beyond the table are skipped.
        while ((next = scorePart.indexOf(65533, cursor)) != -1) {
            entry = scorePart.substring(cursor, next);

            slot = entry.charAt(0);
            operation = entry.charAt(1);
            value = entry.charAt(2);

            if (slot >= slotScores.length) {
                cursor = next + 1;
                continue;
            }

            if (operation == 0) {
                slotScores[slot] += value;
                slotDeltas[slot] = value;

                if (slot == mySlot) {
                    GameFlow.myScore += value;
                    GameFlow.myRounds++;
                    GameFlow.myWins++;
                    GameFlow.gamesPlayed++;
                }
            } else {
                slotScores[slot] -= value;
                slotDeltas[slot] = -value;

                // An own loss lowers GameFlow.myScore but not below 0, while slotScores may go
                // negative.
                if (slot == mySlot) {
                    GameFlow.myScore -= value;
                    if (GameFlow.myScore < 0) {
                        GameFlow.myScore = 0;
                    }

                    GameFlow.lossCount++;
                    GameFlow.gamesPlayed++;
                }
            }

            cursor = next + 1;
        }

        slotTexts = new String[slotIcons.length];

        cursor = 0;
        next = 0;
        entry = null;
        slot = 0;
        operation = '\000';
        value = '\000';
        char crystals = '\000';
        char bonusPoints = '\000';
        char ownCrystals = '\000';

        // Status entries have five chars: slot, operation, value, a fourth char left unused, and
        // crystals. An added bonus writes a "(+value)" suffix and raises the score, and the own
        // entry records bonus and crystals.
        while ((next = statusPart.indexOf(65533, cursor)) != -1) {
            entry = statusPart.substring(cursor, next);

            slot = entry.charAt(0);
            operation = entry.charAt(1);
            value = entry.charAt(2);
            char status = entry.charAt(3);
            crystals = entry.charAt(4);

            if ((slot >= slotTexts.length) || (slot >= slotScores.length)) {
                cursor = next + 1;
                continue;
            }

            if ((operation == 0) && (value > 0)) {
                slotTexts[slot] = "(+" + (int) value + ")";
                slotScores[slot] += value;
            }

            if (slot == mySlot) {
                bonusPoints = value;
                ownCrystals = crystals;

                GameFlow.myCrystals += crystals;
                GameFlow.myCrystalsTotal += crystals;
            }

            cursor = next + 1;
        }

        // Separate arrays let later seat updates change the live data without altering the list;
        // the Image objects themselves are shared.
        slotIconsView = new Image[slotIcons.length];
        System.arraycopy(slotIcons, 0, slotIconsView, 0, slotIcons.length);

        slotScoresView = new int[slotScores.length];
        System.arraycopy(slotScores, 0, slotScoresView, 0, slotScores.length);

        slotDeltasView = new int[slotDeltas.length];
        System.arraycopy(slotDeltas, 0, slotDeltasView, 0, slotDeltas.length);

        // Every slot gets a line, empty seats included, built from name, delta, bonus suffix and
        // score.
        for (int idx = 0; idx < slotTexts.length; idx++) {
            slotTexts[idx] = "" + slotNames[idx] + "" + slotDeltas[idx] + (slotTexts[idx] == null ? "" : slotTexts[idx]) + "" + slotScores[idx];
        }

        for (int idx = 0; idx < slotReady.length; idx++) {
            slotReady[idx] = false;
        }

        // Team numbers are one based here, so the room screen preselects own team.
        selectedTeam = slotTeams[mySlot] - 1;

        // With round info, bonus or crystals to report, that text comes first and resultText waits
        // for a key; otherwise resultText is shown at once.
        if ((roundInfo.equals("")) && (bonusPoints <= 0) && (ownCrystals <= 0)) {
            resultPending = false;
        } else {
            resultPending = true;
            String text = "";

            if (!roundInfo.equals("")) {
                text = text + "" + roundInfo;
            }

            if ((bonusPoints > 0) || (ownCrystals > 0)) {
                text = text + "";
            }

            if (bonusPoints > 0) {
                text = text + "" + (int) bonusPoints;
            }

            if (ownCrystals > 0) {
                text = text + "" + (int) ownCrystals;
            }
            GameScreen.addWrappedLines(text, messages, 116);
        }

        // Elapsed seconds split for display; 125 becomes 2 minutes and 5 seconds.
        int minutes = (int) (startTime / 60L);
        int seconds = (int) (startTime % 60L);

        resultText = "" + minutes + "" + seconds + "" + castCount + "" + receivedCount + "" + (roundWins + roundLosses) + "" + roundWins + "" + roundLosses + "";

        if (!resultPending) {
            GameScreen.addWrappedLines(resultText, messages, 116);
        }
    }

    /**
     * Prepares a new round: resets the ticker, result and input state, empties the queues and the
     * magic slots, zeroes power and board state, and sets initialFill so the next ticks deal the
     * board.
     */
    private void resetRound() {
        requestRedraw();

        scrollOffset = 0;
        messages.removeAllElements();

        // Starting from the last index makes nextTickerEntry wrap and pick the lowest non-null
        // entry.
        tickerIndex = rosterEntries.length - 1;
        nextTickerEntry();

        roundInfo = null;

        selectedTeam = 0;

        selfReady = false;

        GameScreen.awaitingSeatReply = false;

        resultPending = false;

        selectActive = false;

        castCount = 0;
        receivedCount = 0;
        startTime = System.currentTimeMillis();
        resultText = null;

        highlightedRow = 0;
        textPosX = 40;
        feedbackActive = false;

        GameScreen.resetKeys(false);

        currentAction = -1;
        autoFireTicks = 0;
        incomingTicks = 0;
        incomingActive = false;

        pendingActions.removeAllElements();

        syncTicks = 0;

        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();

        for (int i = 0; i < slotPower.length; i++) {
            slotPower[i] = 0;
        }

        for (int i = 0; i < 5; i++) {
            magicSlots[i] = -1;
        }

        subState = 0;

        initialFill = true;

        resetBoard();
    }

    /**
     * Draws the banner once, on tick 1 after applyMagic; the ticker, notices and scroll text leave
     * the strip alone while currentAction is set, so the banner stays. When the 20 ticks end,
     * requestRedraw clears currentAction and repaints. Action 3 takes the same steps as the others
     * here.
     */
    private void drawActionFeedback(Graphics g) {
        if (currentAction != -1) {
            if (currentAction == 3) {
                if ((feedbackActive) && (feedbackTicks == 1)) {
                    drawActionBanner(g, currentAction);
                } else if (!feedbackActive) {
                    requestRedraw();
                }
            } else if ((feedbackActive) && (feedbackTicks == 1)) {
                drawActionBanner(g, currentAction);
            } else if (!feedbackActive) {
                requestRedraw();
            }
        }
    }

    /**
     * Fills the strip with three nested bands, one colour set for action 3 and another for the
     * rest, then centres the action's label; nothing is drawn while the option bar is open.
     */
    private void drawActionBanner(Graphics g, int action) {
        if (subState != 2) {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);

            if (currentAction == 3) {
                g.setColor(5363200);
                g.fillRect(20, 115, 88, 12);
                g.setColor(9502464);
                g.fillRect(20, 117, 88, 8);
                g.setColor(11665228);
                g.fillRect(20, 119, 88, 4);
            } else {
                g.setColor(14032128);
                g.fillRect(20, 115, 88, 12);
                g.setColor(16711692);
                g.fillRect(20, 117, 88, 8);
                g.setColor(16731220);
                g.fillRect(20, 119, 88, 4);
            }

            String text = null;

            switch (action) {
                case 0:
                    text = "";
                    break;
                case 1:
                    text = "";
                    break;
                case 2:
                    text = "";
                    break;
                case 3:
                    text = "";
                    break;
                case 4:
                    text = "";
                    break;
                default:
                    break;
            }

            GameScreen.drawOutlinedText(g, 5376883, 16777215, 16777215, text, 64, 121, 17);
        }
    }

    /**
     * Clears the two 9 px corners and draws icon frames 0 and 1 in subState 0, or frames 2 and 3
     * while a target or an option is being chosen.
     */
    private void drawButtons(Graphics g) {
        if (buttonsDirty) {
            buttonsDirty = false;

            g.setClip(4, 116, 9, 9);
            g.drawImage(backgroundImage, 0, 0, 0);

            g.setClip(115, 116, 9, 9);
            g.drawImage(backgroundImage, 0, 0, 0);
            GameScreen.setFullClip(g);

            if (subState == 0) {
                GameScreen.drawImageClamped(g, buttonIcons, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(g, buttonIcons, 115, 116, 9, 9, 1);
            } else if ((subState == 1) || (subState == 2)) {
                GameScreen.drawImageClamped(g, buttonIcons, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(g, buttonIcons, 115, 116, 9, 9, 3);
            }
        }
    }

    /**
     * Redraws up to five queued magic icons 18 px apart from x 10; while a target is being chosen,
     * the head entry is outlined at animStep 0 and 1 and the flag is raised again, so the outline
     * blinks.
     */
    private void drawMagicSlots(Graphics g) {
        if (magicSlotsDirty) {
            magicSlotsDirty = false;

            g.setClip(8, 100, 88, 12);
            g.drawImage(backgroundImage, 0, 0, 0);

            int startX = 10;
            for (int idx = 0; idx < 5; idx++) {
                if (magicSlots[idx] != -1) {
                    GameScreen.drawImageClamped(g, magicIcon, startX, 100, 12, 12, magicSlots[idx]);
                }
                startX += 18;
            }
            GameScreen.setFullClip(g);

            if (subState == 1) {
                if ((animStep >= 0) && (animStep < 2)) {
                    g.setColor(16711680);
                    g.drawRect(9, 101, 13, 9);
                }
                magicSlotsDirty = true;
            }
        }
    }

    /**
     * Runs when own power reaches 200: play becomes waiting, the bars and banner are reset and a
     * command goes out through GameFlow; onRoundEnd later moves on to state 3 or 4.
     */
    private synchronized void finishRound() {
        if (state == 1) {
            state = 2;
        }

        powerBarsDirty = true;
        currentAction = -1;

        if (state == 2) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        GameFlow.sendCommand("");
    }

    /**
     * Applies a magic type to own board or power: 0 marks a random cell with the blocking type 5,
     * 1 freezes the cursor, 2 requests a board clear, 3 adds 5 power and may end the round, 4
     * removes 5 power down to 0.
     */
    private void applyMagic(int actionType) {
        requestRedraw();

        currentAction = (byte) actionType;
        feedbackTicks = 0;
        feedbackActive = true;

        switch (actionType) {
            case 0:
                // Picks one of 48 cells and moves a column 0 pick to column 1, e.g. 30 to 31, so
                // the mark is not placed where pulses enter.
                int rnd = Math.abs(random.nextInt());
                short pos = (short) (rnd % 48);
                if (pos % 6 == 0) {
                    pos++;
                }
                cellMarked[pos] = true;
                cellMagic[pos] = 5;
                dirtyCells = appendShort(dirtyCells, pos);
                break;
            case 1:
                cursorFrozen = true;
                break;
            case 2:
                clearRequested = true;
                break;
            case 3:
                slotPower[mySlot] += 5;
                checkPower();
                powerBarsDirty = true;
                break;
            case 4:
                slotPower[mySlot] -= 5;
                if (slotPower[mySlot] < 0) {
                    slotPower[mySlot] = 0;
                }
                powerBarsDirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Stores the type in the first free entry; with all five taken, the collected magic is lost.
     */
    private void addMagic(int magicIdx) {
        for (int i = 0; i < 5; i++) {
            if (magicSlots[i] == -1) {
                magicSlots[i] = (byte) magicIdx;
                magicSlotsDirty = true;
                break;
            }
        }
    }

    /**
     * Per-tick timers: the feedback ends after 20 ticks, an automatic cast is tried every 8 ticks,
     * own power is sent every 51 ticks, and animStep cycles.
     */
    private void updateTimers() {
        if (feedbackActive) {
            feedbackTicks++;
            if (feedbackTicks > 20) {
                feedbackTicks = 0;
                feedbackActive = false;
            }
        }

        if (GameFlow.autoMagic) {
            autoFireTicks++;
            if (autoFireTicks > 7) {
                autoFireTicks = 0;
                if (magicSlots[0] != -1) {
                    castMagic(-1);
                }
            }
        }

        syncTicks++;
        if (syncTicks > 50) {
            syncTicks = 0;
            // Own power goes out as a single char after the command number, so 120 power is char
            // 120.
            GameFlow.sendCommand(String.valueOf(48030) + (char) slotPower[mySlot]);
        }

        animStep++;
        if (animStep > 5) {
            animStep = 0;
        }
    }

    /**
     * Reads this tick's keys according to subState; the checks form if-else chains, so at most one
     * direction or fire action and one soft-key action are taken per tick.
     */
    private void handleKeys() {
        if (subState == 0) {
            if ((GameScreen.upPressed) || (GameScreen.downPressed) || (GameScreen.leftPressed) || (GameScreen.rightPressed)) {
                if (GameFlow.musicEnabled) {
                    GameFlow.stopMusic();
                }
            }

            if (!cursorFrozen) {
                if (GameScreen.upPressed) {
                    // The cursor wraps: up from row 0 adds 42 to reach row 7, down from row 7
                    // subtracts 42, left from column 0 adds 5 and right from column 5 subtracts 5;
                    // cell 3 going up lands on 45.
                    if (cursorPos / 6 != 0) {
                        moveCursor(-6);
                    } else {
                        moveCursor(42);
                    }
                } else if (GameScreen.downPressed) {
                    if (cursorPos / 6 != 7) {
                        moveCursor(6);
                    } else {
                        moveCursor(-42);
                    }
                } else if (GameScreen.leftPressed) {
                    if (cursorPos % 6 != 0) {
                        moveCursor(-1);
                    } else {
                        moveCursor(5);
                    }
                } else if (GameScreen.rightPressed) {
                    if (cursorPos % 6 != 5) {
                        moveCursor(1);
                    } else {
                        moveCursor(-5);
                    }
                } else if ((GameScreen.firePressed) && (!spreadActive)) {
                    // Rotation waits while a pulse runs, so the path the pulse follows cannot
                    // change under it.
                    rotateCell(cursorPos);
                }
            }

            // With automatic casting on, the left soft key shows an alert and does not open target
            // choice.
            if (GameScreen.softLeftPressed) {
                if (GameFlow.autoMagic) {
                    GameFlow.showAlert(String.valueOf('\000') + '\000'
                            + "\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5\uff01\u4e0d\u80fd\u624b\u52a8\u53d1\u9001\uff01");
                    return;
                }
                subState = 1;
                buttonsDirty = true;
                magicSlotsDirty = true;
            } else if (GameScreen.softRightPressed) {
                subState = 2;
                requestRedraw();
                buttonsDirty = true;
            }
        } else if (subState == 2) {
            // Left and right move through the options without wrapping; confirm sends the index as
            // a char after the command number and closes the bar, and the right soft key closes it
            // without sending.
            if (GameScreen.leftPressed) {
                BaseCanvas.optionIndex -= 1;
                if (BaseCanvas.optionIndex < 0) {
                    BaseCanvas.optionIndex = 0;
                    return;
                }
            } else if (GameScreen.rightPressed) {
                BaseCanvas.optionIndex += 1;
                if (BaseCanvas.optionIndex > BaseCanvas.options.length - 1) {
                    BaseCanvas.optionIndex = (byte) (BaseCanvas.options.length - 1);
                    return;
                }
            } else {
                if ((GameScreen.firePressed) || (GameScreen.softLeftPressed)) {
                    GameFlow.sendCommand(String.valueOf(48100) + (char) BaseCanvas.optionIndex);
                    subState = 0;
                    buttonsDirty = true;
                    return;
                }
                if (GameScreen.softRightPressed) {
                    subState = 0;
                    buttonsDirty = true;
                    return;
                }
            }
        } else if (subState == 1) {
            // Keys 1 to 4 cast the head magic at slots 0 to 3 when occupied, and the length checks
            // allow tables of two or three seats; a key for an empty seat does nothing, and
            // confirm casts with automatic targeting.
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1) {
                if (!slotEmpty[0]) {
                    castMagic(0);
                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2) {
                if (!slotEmpty[1]) {
                    castMagic(1);
                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3) {
                if (slotEmpty.length > 2 && !slotEmpty[2]) {
                    castMagic(2);

                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4) {
                if (slotEmpty.length > 3 && !slotEmpty[3]) {
                    castMagic(3);
                    return;
                }
            } else {
                if (GameScreen.firePressed) {
                    castMagic(-1);
                    return;
                }
                if (GameScreen.softLeftPressed) {
                    castMagic(-1);
                    return;
                }
                if (GameScreen.softRightPressed) {
                    subState = 0;
                    buttonsDirty = true;
                    magicSlotsDirty = true;
                }
            }
        }
    }

    /**
     * Casts the head of the magic queue, shifts the queue and returns to subState 0, the return
     * happening even with an empty queue. With target -1, type 3 applies to self and other types
     * go to the strongest eligible seat; an explicit own target applies locally, and other targets
     * are only sent.
     */
    private void castMagic(int targetSlot) {
        if (magicSlots[0] != -1) {
            if (targetSlot == -1) {
                if (magicSlots[0] == 3) {
                    applyMagic(magicSlots[0]);
                    targetSlot = mySlot;
                } else {
                    int bestPower = 0;
                    int best = 0;

                    // A seat qualifies if occupied, not own, and on another team or on team 0 or
                    // 1; the highest power wins and ties go to the later slot through >=, so
                    // powers 30, 50, 50 with own slot 0 pick slot 2. With no seat qualifying the
                    // target stays 0.
                    for (int idx = 0; idx < slotEmpty.length; idx++) {
                        if (!slotEmpty[idx]) {
                            if (idx != mySlot) {
                                if ((slotTeams[idx] != slotTeams[mySlot]) || ((slotTeams[idx] == 1) || (slotTeams[idx] == 0))) {
                                    if (slotPower[idx] >= bestPower) {
                                        bestPower = slotPower[idx];
                                        best = idx;
                                    }
                                }
                            }
                        }
                    }
                    targetSlot = best;
                }
            } else if (targetSlot == mySlot) {
                applyMagic(magicSlots[0]);
            }

            // The cast is sent only during play; the queue shifts in every state.
            if (state == 1) {
                GameFlow.sendCommand(String.valueOf(48040) + (char) targetSlot + (char) magicSlots[0]);
            }

            for (int i = 0; i < magicSlots.length - 1; i++) {
                magicSlots[i] = magicSlots[(i + 1)];
            }

            magicSlots[(magicSlots.length - 1)] = -1;

            castCount += 1;
        }

        subState = 0;
        buttonsDirty = true;
        magicSlotsDirty = true;
    }

    /**
     * Creates the player on first use and starts it while music is enabled; a failure to start is
     * printed and ignored.
     */
    private void playSound() {
        if (GameFlow.musicEnabled) {
            if (soundPlayer == null) {
                soundPlayer = GameFlow.createPlayer("", 1);
            }
            try {
                if (soundPlayer != null) {
                    soundPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a seat update: status 0 fills a seat as not ready, 4 marks it ready, 5 not ready,
     * and 2 empties it and moves the ticker on; any update for own slot also ends the wait for a
     * seat reply.
     */
    public final void updateSeat(int seat, String seatData, int status) {
        synchronized (this) {
            if (seat == mySlot) {
                GameScreen.awaitingSeatReply = false;
            }

            switch (status) {
                case 0:
                    setSeat(seat, seatData);

                    slotReady[seat] = false;

                    break;
                case 4:
                    if (seat == mySlot) {
                        selfReady = true;
                    }

                    slotReady[seat] = true;
                    setSeat(seat, seatData);
                    break;
                case 2:
                    slotEmpty[seat] = true;
                    slotIcons[seat] = null;
                    slotImages[seat] = null;
                    slotNames[seat] = null;
                    slotTeams[seat] = 0;
                    slotReady[seat] = false;
                    rosterEntries[seat] = null;

                    requestRedraw();
                    nextTickerEntry();

                    break;
                case 5:
                    if (seat == mySlot) {
                        selfReady = false;
                    }

                    slotReady[seat] = false;
                    setSeat(seat, seatData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds a seat's name, score, team, chair icon and face from its seat string as the first
     * setup message does, loading the glyph sheet first for drawGlyphText.
     */
    private void setSeat(int seat, String seatData) {
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();

        slotEmpty[seat] = false;

        slotNames[seat] = GameScreen.extractField(seatData, 11);

        slotScores[seat] = Integer.parseInt(GameScreen.extractField(seatData, 7));
        slotTeams[seat] = Integer.parseInt(GameScreen.extractField(seatData, 18));

        Image icon = Image.createImage(22, 22);
        Graphics g = icon.getGraphics();
        GameScreen.drawImageUnclamped(g, chairImage, 0, 0, 22, 22, slotTeams[seat]);
        GameScreen.drawGlyphText(g, 2, 3, GameScreen.extractField(seatData, 15));

        slotIcons[seat] = null;
        slotIcons[seat] = icon;

        Image face = Image.createImage(18, 18);
        g = face.getGraphics();
        g.drawImage(backgroundImage, -108, -3, 0);
        GameScreen.drawGlyphText(g, 0, 0, GameScreen.extractField(seatData, 15));

        slotImages[seat] = null;
        slotImages[seat] = face;

        System.gc();
        Thread.yield();
    }

    /**
     * Moves tickerIndex to the next non-null roster entry after the current one, wrapping once
     * from the end; with entries null, B, null, D and index 1 it picks 3, and from 3 it wraps to
     * 1. With no other entry it ends on the same one, or on the last index when all are null.
     */
    private void nextTickerEntry() {
        tickerX = 109;

        boolean hasNext = false;

        for (int idx = tickerIndex; idx < rosterEntries.length; idx++) {
            if ((rosterEntries[idx] == null) || (tickerIndex == idx)) {
                if ((idx == rosterEntries.length - 1) && (!hasNext)) {
                    hasNext = true;
                    idx = -1;
                    tickerIndex = (rosterEntries.length - 1);
                }
            } else {
                tickerIndex = idx;
                break;
            }
        }

        if (rosterEntries[tickerIndex] != null) {
            tickerWidth = GameScreen.font.stringWidth(rosterEntries[tickerIndex]);
        }

        tickerTicks = 0;
    }

    /**
     * Blinks the push-button image: frame 0 for three frames, then frame 1 for three.
     */
    private void drawPushButton(Graphics g) {
        blinkPhase = (byte) (blinkPhase + 1);

        if (blinkPhase > 5) {
            blinkPhase = 0;
        }

        g.setColor(8433872);
        g.fillRect(59, 113, 10, 13);

        if (blinkPhase <= 2) {
            GameScreen.drawImageClamped(g, pushButtonImage, 59, 113, 10, 13, 0);
        } else {
            GameScreen.drawImageClamped(g, pushButtonImage, 59, 113, 10, 13, 1);
        }
    }

    /**
     * Panel drawn in state 2 while the round result is awaited.
     */
    private void drawWaiting(Graphics g) {
        g.setColor(16777215);
        g.fillRect(2, 18, 100, 20);
        g.setColor(3355443);
        g.drawRect(2, 18, 99, 19);
        GameScreen.drawImageClamped(g, titleIcon, 4, 22, 24, 14, 0);
        GameScreen.drawOutlinedText(g, 16777215, 26316, 26316, "", 33, 28, 0);
    }

    /**
     * Shows one incoming cast at a time: it takes the oldest queued cast, blinks it over the
     * attacker's slot for 20 ticks, then applies it to own board and counts it; the next cast
     * starts on the following tick.
     */
    private void updateIncomingMagic() {
        if (incomingActive) {
            incomingTicks += 1;
            if (incomingTicks > 20) {
                applyMagic(incomingMagic);
                receivedCount += 1;
                incomingActive = false;
            }
        } else if ((!incomingActive) && (pendingActions.size() > 0)) {
            String action = (String) pendingActions.firstElement();
            pendingActions.removeElementAt(0);
            attackerSlot = action.charAt(0);
            incomingMagic = action.charAt(1);
            incomingTicks = 0;
            incomingActive = true;
        }
    }

    /**
     * Moves the current text 20 px every 10 ticks and ends it once its right end passes x 19; when
     * idle, it starts the next queued text at x 109 after dropping its first char. Notices and
     * banners pause it.
     */
    private void updateScrollText() {
        if ((!BaseCanvas.noticeActive) && (subState != 2) && (BaseCanvas.scrolling) && (currentAction == -1)) {
            BaseCanvas.scrollTick++;
            if (BaseCanvas.scrollTick >= 10) {
                BaseCanvas.scrollTick = 0;
                BaseCanvas.scrollX -= 20;

                if (-(BaseCanvas.scrollX - 19) > BaseCanvas.scrollWidth) {
                    BaseCanvas.scrolling = false;
                    BaseCanvas.scrollText = null;
                    requestRedraw();
                }
            }
        } else if ((!BaseCanvas.noticeActive) && (!BaseCanvas.scrolling) && (!BaseCanvas.scrollQueue.isEmpty()) && (currentAction == -1)) {
            String notice = (String) BaseCanvas.scrollQueue.firstElement();
            BaseCanvas.scrollQueue.removeElementAt(0);
            int prefix = notice.charAt(0);
            BaseCanvas.scrollText = notice.substring(1);
            BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
            BaseCanvas.scrollX = 109;
            BaseCanvas.scrolling = true;
        }
    }

    /**
     * Starts the next queued notice, taking its kind from char 0 and its colour index from char 2
     * and keeping the text after the first char 65535, then moves it 40 px every 5 ticks until it
     * passes x 19. It repaints at the start, and at the end only if no notice follows.
     */
    private void updateNotice() {
        if ((!BaseCanvas.noticeActive) && (BaseCanvas.noticeQueue.size() > 0) && (currentAction == -1)) {
            BaseCanvas.noticeText = (String) BaseCanvas.noticeQueue.firstElement();
            BaseCanvas.noticeQueue.removeElementAt(0);

            BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
            BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);

            int idx = BaseCanvas.noticeText.indexOf(65535);
            BaseCanvas.noticeText = BaseCanvas.noticeText.substring(idx + 1);
            BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX = 109;
            BaseCanvas.noticeActive = true;
            requestRedraw();
        } else if ((BaseCanvas.noticeActive) && (subState != 2) && (currentAction == -1)) {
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

    /**
     * drawBoard reads cellSheet, magicIcon, explosionIcon and the bonus icons as 12 px frames
     * stacked downward, agentSheet as 12 px frames side by side, and energyBar as 10 px rows.
     */
    private void loadBoardImages() {
        cellSheet = GameScreen.loadImage("");
        magicBall = GameScreen.loadImage("lsp_magicBall");
        energyBar = GameScreen.loadImage("");
        explosionIcon = GameScreen.loadImage("lsp_explosion");
        agentSheet = GameScreen.loadImage("");
        selectIcon = GameScreen.loadImage("lsp_select");
        addPointIcon = GameScreen.loadImage("lsp_addPoint");
        superIcon = GameScreen.loadImage("lsp_superaddition");
    }

    private void createBoard() {
        createCells();
        createSlots();
        createBonus();
        createAgents();
    }

    /**
     * Clears the board for a new round: no tile is active, all queues are emptied and the phase
     * flags reset, so fillBoard starts from an empty grid with the cursor on cell 0.
     */
    private void resetBoard() {
        byte i;
        for (i = 0; i < 48; i = (byte) (i + 1)) {
            cellActive[i] = false;
            cellMarked[i] = false;
            cellDirty[i] = false;
        }
        for (i = 0; i < 8; i = (byte) (i + 1)) {
            slotActive[i] = false;
            slotDirty[i] = false;
            chargeActive[i] = false;
            agentActive[i] = false;
            agentDirty[i] = false;
            superBonusTicks[i] = 0;
            superBonusFrame[i] = 0;
        }
        bonusDirty = new short[0];
        chargeDirty = new short[0];
        agentDirtyList = new short[0];
        burstSlots = new short[0];
        dirtyCells = new short[0];
        superBonusDirty = new short[0];
        pulseCells = new short[0];
        pulseEntryDirs = new short[0];
        pulseExitDirs = new short[0];
        movingSlots = new short[0];
        agentMoving = new short[0];
        superBonusRows = new short[0];
        spawnCounter = 0;
        stepTicks = 0;
        chargeTicks = 0;
        agentTicks = 0;
        agentWaitTicks = 0;
        freezeTicks = 0;
        spreadActive = false;
        cursorFrozen = false;
        slotsRefill = false;
        cellsChanged = false;
        pulseRequested = false;
        agentsEntering = false;
        collapsing = false;
        refilling = false;
        clearRequested = false;
        overflowed = false;
        phaseIndex = 0;
        bonusCount = 0;
        lastCell = -1;
        cursorPos = 0;
        fullRedraw = true;
    }

    private void createCells() {
        cellX = new short[48];
        cellY = new short[48];
        prevCellY = new short[48];
        cellActive = new boolean[48];
        cellRotation = new byte[48];
        cellType = new byte[48];
        cellDir = new byte[48];
        cellState = new byte[48];
        cellDirty = new boolean[48];
        cellMarked = new boolean[48];
        cellMagic = new byte[48];
        fallingCells = new short[0];
        clearingCells = new short[0];
        dirtyCells = new short[0];
    }

    private void releaseCells() {
        cellX = null;
        cellY = null;
        prevCellY = null;
        cellActive = null;
        cellRotation = null;
        cellType = null;
        cellDir = null;
        cellState = null;
        cellDirty = null;
        cellMarked = null;
        cellMagic = null;
        fallingCells = null;
        clearingCells = null;
        dirtyCells = null;
    }

    private void createSlots() {
        slotX = new short[8];
        slotY = new short[8];
        slotPrevX = new short[8];
        slotPoints = new byte[8];
        slotActive = new boolean[8];
        slotDirty = new boolean[8];
        movingSlots = new short[0];
        burstSlots = new short[0];
    }

    private void releaseSlots() {
        slotX = null;
        slotY = null;
        slotPrevX = null;
        slotPoints = null;
        slotActive = null;
        slotDirty = null;
        movingSlots = null;
        burstSlots = null;
    }

    private void createAgents() {
        agentOffsetX = new short[8];
        agentY = new short[8];
        agentPrevOffset = new short[8];
        agentFrame = new byte[8];
        agentActive = new boolean[8];
        agentDirty = new boolean[8];
        agentDir = new byte[8];
        agentMoving = new short[0];
        agentDirtyList = new short[0];
    }

    private void releaseAgents() {
        agentOffsetX = null;
        agentY = null;
        agentPrevOffset = null;
        agentFrame = null;
        agentActive = null;
        agentDirty = null;
        agentDir = null;
        agentMoving = null;
        agentDirtyList = null;
    }

    private void createBonus() {
        chargeFrame = new byte[8];
        chargeStart = new byte[8];
        chargeActive = new boolean[8];
        bonusActive = new boolean[8];
        bonusFrame = new byte[8];
        superBonusFrame = new byte[8];
        superBonusTicks = new byte[8];
        chargeDirty = new short[0];
        bonusDirty = new short[0];
        superBonusDirty = new short[0];
        superBonusRows = new short[0];
    }

    private void releaseBonus() {
        chargeFrame = null;
        chargeStart = null;
        chargeActive = null;
        bonusActive = null;
        bonusFrame = null;
        superBonusFrame = null;
        superBonusTicks = null;
        chargeDirty = null;
        bonusDirty = null;
        superBonusDirty = null;
        superBonusRows = null;
    }

    /**
     * Records the cell being left so drawBoard can repaint it; callers keep the result in 0 to 47
     * by wrapping.
     */
    private void moveCursor(int direction) {
        lastCell = cursorPos;
        cursorPos = (short) (cursorPos + direction);
    }

    /**
     * Turns one tile a quarter step. Before and after the turn, every component touching the
     * tile's openings has its states reset to 0 (mask -1 matches any non-zero state), so both the
     * path it left and the path it joins are rebuilt by updateFlow. A cross has one rotation, so
     * nextRotation equals rotation and nothing happens.
     */
    private void rotateCell(short cell) {
        byte rotation = cellRotation[cell];
        byte nextRotation = (byte) ((rotation + 1) % typeCounts[cellType[cell]]);
        byte col = (byte) (cell % 6);
        byte row = (byte) (cell / 6);

        if (nextRotation != rotation) {
            // Side codes: 1 left, 2 down, 3 right, 4 up; the neighbour is entered through the
            // opposite code.
            for (byte dir = 1; dir <= 4; dir = (byte) (dir + 1)) {
                if (!hasOpening(cell, dir)) {
                    continue;
                }
                switch (dir) {
                    case 1:
                        if (col != 0) {
                            floodCell((byte) (col - 1), row, (byte) 3, (byte) 0, (byte) -1);
                        }
                        break;
                    case 2:
                        if (row != 7) {
                            floodCell(col, (byte) (row + 1), (byte) 4, (byte) 0, (byte) -1);
                        }
                        break;
                    case 3:
                        if (col != 5) {
                            floodCell((byte) (col + 1), row, (byte) 1, (byte) 0, (byte) -1);
                        }
                        break;
                    case 4:
                        if (row != 0) {
                            floodCell(col, (byte) (row - 1), (byte) 2, (byte) 0, (byte) -1);
                        }
                        break;
                    default:
                        break;
                }

            }

            cellRotation[cell] = nextRotation;

            for (byte dir = 1; dir <= 4; dir = (byte) (dir + 1)) {
                if (!hasOpening(cell, dir)) {
                    continue;
                }
                switch (dir) {
                    case 1:
                        if (col != 0) {
                            floodCell((byte) (col - 1), row, (byte) 3, (byte) 0, (byte) -1);
                        }
                        break;
                    case 2:
                        if (row != 7) {
                            floodCell(col, (byte) (row + 1), (byte) 4, (byte) 0, (byte) -1);
                        }
                        break;
                    case 3:
                        if (col != 5) {
                            floodCell((byte) (col + 1), row, (byte) 1, (byte) 0, (byte) -1);
                        }
                        break;
                    case 4:
                        if (row != 0) {
                            floodCell(col, (byte) (row - 1), (byte) 2, (byte) 0, (byte) -1);
                        }
                        break;
                    default:
                        break;
                }

            }

            if (!cellDirty[cell]) {
                cellDirty[cell] = true;
                dirtyCells = appendShort(dirtyCells, cell);
            }
            // The tile's own state is cleared here, since the flood calls reach only its
            // neighbours.
            cellState[cell] = 0;

            cellsChanged = true;
        }
    }

    // Recomputes the flow states column by column: right edge, left edge, then the pulse from the left.
    private void updateFlow() {
        // Each pass enters only cells in the mask state and gives them another state, so the
        // recursion cannot revisit a cell. A path joining both edges is all 2 after the first pass
        // and all 3 after the third, which sets pulseRequested; a branch reached only from the
        // left ends at 1.
        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            floodCell((byte) 5, row, (byte) 3, (byte) 2, (byte) 0);
        }

        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            floodCell((byte) 0, row, (byte) 1, (byte) 1, (byte) 0);
        }

        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            floodCell((byte) 0, row, (byte) 1, (byte) 3, (byte) 2);
        }
    }

    /**
     * Tests a cell as floodCell does, without changing its state or recursing: if it matches the
     * mask and opens toward dir, it records dir in cellDir and returns its other openings, so a
     * straight tile at rotation 0 entered through 1 returns {3}. Otherwise the result is empty.
     */
    private short[] spreadOut(short cell, byte dir, byte stateMask) {
        short[] result = new short[0];

        if (((cellState[cell] == stateMask) || ((stateMask == -1) && (cellState[cell] != 0))) && (hasOpening(cell, dir))) {
            if (!cellDirty[cell]) {
                cellDirty[cell] = true;
                dirtyCells = appendShort(dirtyCells, cell);
            }
            if ((stateMask == 2) && (!pulseRequested)) {
                pulseRequested = true;
            }
            cellDir[cell] = dir;
            for (byte other = 1; other <= 4; other = (byte) (other + 1)) {
                if ((other != dir) && (hasOpening(cell, other))) {
                    result = appendShort(result, other);
                }
            }
        }
        return result;
    }

    /**
     * Recursive fill into cell (col, row) entered through fromDir: the cell is taken only if its
     * state matches stateMask (-1 matching any non-zero state) and it opens toward fromDir; it
     * then gets newState and the fill goes on through its other openings into neighbours, which
     * check that they open back.
     */
    private void floodCell(byte col, byte row, byte fromDir, byte newState, byte stateMask) {
        short cell = (short) (6 * row + col);
        if (((cellState[cell] == stateMask) || ((stateMask == -1) && (cellState[cell] != 0))) && (hasOpening(cell, fromDir))) {
            if (!cellDirty[cell]) {
                cellDirty[cell] = true;
                dirtyCells = appendShort(dirtyCells, cell);
            }
            if ((stateMask == 2) && (!pulseRequested)) {
                pulseRequested = true;
            }
            cellState[cell] = newState;
            cellDir[cell] = fromDir;
            for (byte other = 1; other <= 4; other = (byte) (other + 1)) {
                if ((other != fromDir) && (hasOpening(cell, other))) {
                    switch (other) {
                        case 1:
                            if (col != 0) {
                                floodCell((byte) (col - 1), row, (byte) 3, newState, stateMask);
                            }
                            break;
                        case 2:
                            if (row != 7) {
                                floodCell(col, (byte) (row + 1), (byte) 4, newState, stateMask);
                            }
                            break;
                        case 3:
                            if (col != 5) {
                                floodCell((byte) (col + 1), row, (byte) 1, newState, stateMask);
                            }
                            break;
                        case 4:
                            if (row != 0) {
                                floodCell(col, (byte) (row - 1), (byte) 2, newState, stateMask);
                            }
                            break;
                        default:
                            break;
                    }

                }

            }

        }
    }

    /**
     * Returns a new array one longer and leaves the input unchanged, so callers must store the
     * result.
     */
    private static short[] appendShort(short[] arr, short val) {
        short[] newArr = new short[arr.length + 1];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[arr.length] = val;
        return newArr;
    }

    /**
     * Returns a copy without element idx, e.g. {4, 7, 9} without index 1 gives {4, 9}; callers
     * walking forward step their index back after a removal.
     */
    private static short[] removeShortAt(short[] arr, byte idx) {
        short[] newArr = new short[arr.length - 1];
        System.arraycopy(arr, 0, newArr, 0, idx);
        if (idx + 1 < arr.length) {
            System.arraycopy(arr, idx + 1, newArr, idx, newArr.length - idx);
        }
        return newArr;
    }

    /**
     * Reads spreadTable at (dir - rotation + 3) % 4 + 4 * type; dir runs 1 to 4 and rotation 0 to
     * 3, so the sum stays non-negative. A T tile (type 2) at rotation 1 checked on side 1 gives
     * index 11, false, while sides 2, 3 and 4 give 8, 9 and 10, all true.
     */
    private boolean hasOpening(short cell, byte dir) {
        byte type = cellType[cell];
        byte rotation = cellRotation[cell];
        return spreadTable[(dir - rotation + 3) % 4 + 4 * type];
    }

    /**
     * Puts every active cell with a non-zero state back to 0 after a pulse and marks it for
     * repaint, so flow is recomputed on the refilled board.
     */
    private void clearStates() {
        for (short idx = 0; idx < 48; idx = (short) (idx + 1)) {
            if ((cellActive[idx]) && (cellState[idx] != 0)) {
                cellState[idx] = 0;
                if (!cellDirty[idx]) {
                    cellDirty[idx] = true;
                    dirtyCells = appendShort(dirtyCells, idx);
                }
            }
        }
    }

    /**
     * Restarts a row's slot at x 100 with no points. Keeping the old x as slotPrevX makes the
     * first frame erase the whole bar already shown; a first launch has nothing to erase, so a
     * previous x of 100 gives zero width.
     */
    private void launchSlot(byte row) {
        if (slotX[row] != 0) {
            slotPrevX[row] = slotX[row];
        } else {
            slotPrevX[row] = 100;
        }
        slotPoints[row] = 0;
        slotX[row] = 100;
        slotY[row] = (short) (4 + row * 12);
        slotActive[row] = true;
        movingSlots = appendShort(movingSlots, row);
    }

    /**
     * Runs once all entering agents have arrived: at agentDuration / 2 ticks they switch to frame
     * 1, and at agentDuration they turn back, agentsEntering drops and the pulse starts if any
     * row's first cell is still state 3.
     */
    private void updateAgents() {
        agentWaitTicks += 1;
        if (agentWaitTicks == agentDuration / 2) {
            for (byte row = 0; row < 8; row = (byte) (row + 1)) {
                if (agentActive[row]) {
                    agentFrame[row] = 1;
                    agentDirtyList = appendShort(agentDirtyList, row);
                }
            }
        } else if (agentWaitTicks == agentDuration) {
            for (byte row = 0; row < 8; row = (byte) (row + 1)) {
                if (agentActive[row]) {
                    startAgent(row, (byte) -2);
                    agentsEntering = false;
                    if (cellState[(row * 6)] == 3) {
                        spreadActive = true;
                    }
                    agentWaitTicks = 0;
                }
            }
        }
    }

    /**
     * Places a row's agent: a positive dir starts it at -6 to enter, otherwise at 4 to leave, with
     * frame 0 at the row's y.
     */
    private void startAgent(byte row, byte dir) {
        if (dir > 0) {
            agentFrame[row] = 0;
            agentOffsetX[row] = -6;
            agentPrevOffset[row] = -6;
        } else {
            agentFrame[row] = 0;
            agentOffsetX[row] = 4;
            agentPrevOffset[row] = 4;
        }
        agentY[row] = ((short) (4 + row * 12));
        agentDir[row] = dir;
        agentActive[row] = true;
        agentMoving = appendShort(agentMoving, row);
    }

    /**
     * Sends an agent in on each row whose first cell is state 3 and opens to the left edge, the
     * same rows updatePulse starts from.
     */
    private void spawnAgents() {
        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            byte cell = (byte) (row * 6);
            if ((cellState[cell] == 3) && (hasOpening(cell, (byte) 1))) {
                startAgent(row, (byte) 2);
            }
        }
    }

    /**
     * Handles one column every spawnInterval ticks: from row 7 up, each empty cell takes the
     * nearest tile above it, which keeps its position and mark and falls from there. A column
     * emptied at rows 5 and 6 ends with rows 0 to 4 moved to rows 2 to 6, leaving rows 0 and 1 for
     * the refill. After column 5 it switches to refilling.
     */
    private void collapseColumns() {
        spawnCounter += 1;
        byte sub = (byte) ((spawnCounter - 1) % spawnInterval);
        if (sub == 0) {
            byte col = (byte) ((spawnCounter - 1) / spawnInterval);

            for (byte row = 7; row > 0; row = (byte) (row - 1)) {
                if (!cellActive[(col + row * 6)]) {
                    for (byte scan = (byte) (row - 1); scan >= 0; scan = (byte) (scan - 1)) {
                        if (cellActive[(col + scan * 6)]) {
                            placeCell(cellType[(col + scan * 6)], cellRotation[(col + scan * 6)], col, row, cellX[(col + scan * 6)], cellY[(col + scan * 6)]);

                            cellActive[(col + scan * 6)] = false;
                            cellActive[(col + row * 6)] = true;

                            if (cellMarked[(col + scan * 6)]) {
                                cellMarked[(col + scan * 6)] = false;
                                cellMarked[(col + row * 6)] = true;
                                cellMagic[(col + row * 6)] = cellMagic[(col + scan * 6)];
                            }
                            break;
                        }
                    }
                }
            }

            if (col == 5) {
                collapsing = false;
                refilling = true;
                spawnCounter = 0;
            }
        }
    }

    /**
     * Fills the empty cells of one column every spawnInterval ticks with random tiles, 31 rolls in
     * 100 drawing from all four types and the rest from the first three. New tiles stack 12 px
     * apart above the lowest one: a fully cleared column starts row 7 at y 0, row 6 at -12 and row
     * 0 at -84. After column 5 it drops magic, returns to phase 0 and asks for a slot relaunch if
     * the pulse overflowed.
     */
    private void refillColumns() {
        spawnCounter += 1;
        byte sub = (byte) ((spawnCounter - 1) % spawnInterval);
        if (sub == 0) {
            byte col = (byte) ((spawnCounter - 1) / spawnInterval);

            for (byte row = 7; row >= 0; row = (byte) (row - 1)) {
                if (!cellActive[(col + row * 6)]) {
                    int rnd = Math.abs(random.nextInt());
                    byte type;
                    if (chance(rnd, (byte) 30)) {
                        type = (byte) Math.abs(random.nextInt() % 4);
                    } else {
                        type = (byte) Math.abs(random.nextInt() % 3);
                    }
                    byte rotation = (byte) Math.abs(random.nextInt() % typeCounts[type]);

                    if (row == 7) {
                        placeCell(type, rotation, col, row, (short) (16 + col * 12), (short) 0);
                    } else if (cellY[(col + (row + 1) * 6)] < 12) {
                        placeCell(type, rotation, col, row, (short) (16 + col * 12), (short) (cellY[(col + (row + 1) * 6)] - 12));
                    } else {
                        placeCell(type, rotation, col, row, (short) (16 + col * 12), (short) 0);
                    }
                }
            }

            if (col == 5) {
                refilling = false;
                dropMagic();
                phaseIndex = 0;
                slotsRefill = overflowed;
                spawnCounter = 0;
            }
        }
    }

    /**
     * Sets a tile and starts it falling from (px, py); state 0 and cellsChanged make the next idle
     * tick recompute flow, and prevCellY equal to py makes the first erase cover the start
     * position.
     */
    private void placeCell(byte type, byte rotation, byte col, byte row, short px, short py) {
        short cell = (short) (col + row * 6);

        cellType[cell] = type;
        cellRotation[cell] = rotation;
        cellX[cell] = px;
        cellY[cell] = py;
        prevCellY[cell] = py;
        cellActive[cell] = true;
        cellState[cell] = 0;

        addFallingCell(cell);
        cellsChanged = true;
    }

    /**
     * Counts rows whose slot holds points and, if that count reaches dropThreshold, rolls dropBase
     * + (count - dropThreshold) * dropStep percent; with threshold 2, base 20, step 10 and 3 rows
     * the rate is 30. One random value decides the roll, the type (value % 5) and the cell (value
     * % 48, column 0 moved to 1).
     */
    private void dropMagic() {
        byte activeSlots = 0;
        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            if (slotPoints[row] != 0) {
                activeSlots = (byte) (activeSlots + 1);
            }
        }
        if (activeSlots - dropThreshold >= 0) {
            byte dropRate = (byte) (dropBase + (activeSlots - dropThreshold) * dropStep);
            int rnd = Math.abs(random.nextInt());
            if (chance(rnd, dropRate)) {
                byte magicType = (byte) (rnd % 5);
                short cell = (short) (rnd % 48);
                if (cell % 6 == 0) {
                    cell = (short) (cell + 1);
                }
                cellMarked[cell] = true;
                cellMagic[cell] = magicType;
                dirtyCells = appendShort(dirtyCells, cell);
            }
        }
    }

    private void addFallingCell(short cell) {
        fallingCells = appendShort(fallingCells, cell);
    }

    /**
     * True when value % 100 is at most threshold; with 30 that covers 31 of the values 0 to 99.
     */
    private static boolean chance(int value, byte threshold) {
        return (byte) (value % 100) <= threshold;
    }

    /**
     * Counts freezeDuration ticks, 30, before the cursor moves again.
     */
    private void updateFreeze() {
        freezeTicks += 1;
        if (freezeTicks == freezeDuration) {
            cursorFrozen = false;
            freezeTicks = 0;
        }
    }

    /**
     * Advances the charge clock and each row's animations from its chargeStart: frames at elapsed
     * 1, chargeDuration / 4, / 2 and * 3 / 4, then points. With chargeDuration 4 the quarter mark
     * is also 1 and the first branch takes it, so the frames run 0, 2, 3 before the slot gets 1 to
     * 5 points and own power rises by 5. Bonus animations follow the same pattern on the row's
     * last cell.
     */
    private void updateCharges() {
        chargeTicks += 1;

        for (byte row = 0; row < chargeStart.length; row = (byte) (row + 1)) {
            if (chargeActive[row]) {
                if (chargeTicks - chargeStart[row] == 1) {
                    chargeFrame[row] = 0;
                    chargeDirty = appendShort(chargeDirty, row);
                } else if (chargeTicks - chargeStart[row] == chargeDuration / 4) {
                    chargeFrame[row] = 1;
                    chargeDirty = appendShort(chargeDirty, row);
                } else if (chargeTicks - chargeStart[row] == chargeDuration / 2) {
                    chargeFrame[row] = 2;
                    chargeDirty = appendShort(chargeDirty, row);
                } else if (chargeTicks - chargeStart[row] == chargeDuration * 3 / 4) {
                    chargeFrame[row] = 3;
                    chargeDirty = appendShort(chargeDirty, row);
                } else if (chargeTicks - chargeStart[row] == chargeDuration) {
                    int rnd = Math.abs(random.nextInt());
                    slotPoints[row] = (byte) (rnd % 5 + 1);
                    burstSlots = appendShort(burstSlots, row);
                    chargeActive[row] = false;

                    slotPower[mySlot] += 5;
                    powerBarsDirty = true;
                }
            }

            if (bonusActive[row]) {
                if (chargeTicks - chargeStart[row] == 1) {
                    bonusFrame[row] = 0;
                    bonusDirty = appendShort(bonusDirty, row);
                } else if (chargeTicks - chargeStart[row] == bonusDuration / 4) {
                    bonusFrame[row] = 1;
                    bonusDirty = appendShort(bonusDirty, row);
                } else if (chargeTicks - chargeStart[row] == bonusDuration / 2) {
                    bonusFrame[row] = 2;
                    bonusDirty = appendShort(bonusDirty, row);
                } else if (chargeTicks - chargeStart[row] == bonusDuration * 3 / 4) {
                    bonusFrame[row] = 3;
                    bonusDirty = appendShort(bonusDirty, row);
                } else if (chargeTicks - chargeStart[row] == bonusDuration) {
                    // When a bonus ends, the row's last cell is repainted, cell 17 for row 2; the
                    // first row to finish earns no super bonus, and each later one in the same
                    // overflow adds 3 power.
                    bonusActive[row] = false;
                    dirtyCells = appendShort(dirtyCells, (short) (6 * (row + 1) - 1));

                    if (bonusCount != 0) {
                        superBonusRows = appendShort(superBonusRows, row);
                        slotPower[mySlot] += 3;
                        powerBarsDirty = true;
                    }
                    bonusCount = (byte) (bonusCount + 1);
                }
            }
        }
    }

    /**
     * 200 power ends the round for this player.
     */
    private void checkPower() {
        if (slotPower[mySlot] >= 200) {
            finishRound();
        }
    }

    /**
     * Moves falling cells 12 px a tick toward rest y 4 + 12 * row, clamping there, and drops a
     * cell from the list the tick after it arrives; a new row-7 tile from y 0 needs 8 moves to
     * reach 88. The index steps back after a removal so the next element is not skipped.
     */
    private void updateFalling() {
        for (byte idx = 0; idx < fallingCells.length; idx = (byte) (idx + 1)) {
            short cell = fallingCells[idx];

            if (cellY[cell] == 4 + cell / 6 * 12) {
                fallingCells = removeShortAt(fallingCells, idx);
                idx = (byte) (idx - 1);
            } else {
                prevCellY[cell] = cellY[cell];
                cellY[cell] = (short) (cellY[cell] + 12);
                if (cellY[cell] > (short) (4 + cell / 6 * 12)) {
                    cellY[cell] = (short) (4 + cell / 6 * 12);
                }
            }
        }
    }

    /**
     * Moves cleared tiles 12 px a tick down to y 100 and deactivates them the tick after; walking
     * from the end lets removals happen without adjusting the index.
     */
    private void updateClearing() {
        for (byte idx = (byte) (clearingCells.length - 1); idx >= 0; idx = (byte) (idx - 1)) {
            short cell = clearingCells[idx];

            if (cellY[cell] >= 100) {
                cellActive[cell] = false;
                clearingCells = removeShortAt(clearingCells, idx);
            } else {
                prevCellY[cell] = cellY[cell];
                cellY[cell] = (short) (cellY[cell] + 12);
                if (cellY[cell] >= 100) {
                    cellY[cell] = 100;
                }
            }
        }
    }

    /**
     * Slides launched slots 2 px a tick from x 100 to 88, six moves, and drops them from the list
     * the tick after they arrive.
     */
    private void updateMovingSlots() {
        for (byte idx = 0; idx < movingSlots.length; idx = (byte) (idx + 1)) {
            byte row = (byte) movingSlots[idx];
            if (slotX[row] == 88) {
                movingSlots = removeShortAt(movingSlots, idx);
                idx = (byte) (idx - 1);
            } else {
                slotPrevX[row] = slotX[row];
                slotX[row] = (short) (slotX[row] - 2);
                if (slotX[row] < 88) {
                    slotX[row] = 88;
                }
            }
        }
    }

    /**
     * Entering agents step by agentDir until offset 4 and leaving ones until -6, where they are
     * deactivated; at 2 px either trip takes 5 moves. agentsEntering decides which limit applies
     * to every moving agent.
     */
    private void updateAgentMovement() {
        for (byte idx = 0; idx < agentMoving.length; idx = (byte) (idx + 1)) {
            byte row = (byte) agentMoving[idx];

            if (agentsEntering) {
                if (agentOffsetX[row] == 4) {
                    agentMoving = removeShortAt(agentMoving, idx);
                    idx = (byte) (idx - 1);
                } else {
                    agentPrevOffset[row] = agentOffsetX[row];
                    agentOffsetX[row] = (short) (agentOffsetX[row] + agentDir[row]);
                    if (agentOffsetX[row] > 4) {
                        agentOffsetX[row] = 4;
                    }
                }
            } else if (agentOffsetX[row] == -6) {
                agentActive[row] = false;
                agentMoving = removeShortAt(agentMoving, idx);
                idx = (byte) (idx - 1);
            } else {
                agentPrevOffset[row] = agentOffsetX[row];
                agentOffsetX[row] = (short) (agentOffsetX[row] + agentDir[row]);
                if (agentOffsetX[row] < -6) {
                    agentOffsetX[row] = -6;
                }
            }
        }
    }

    /**
     * Deals the opening board: column c gets its k-th tile, bottom row first, at spawnCounter 1 +
     * c * spawnInterval + k * spawnSpacing, so with 1 and 2 columns start one tick apart and rows
     * two ticks apart. The last tile, column 5's top row, lands at count 20 and ends the deal.
     */
    private void fillBoard() {
        spawnCounter += 1;

        for (byte col = 0; col < 6; col = (byte) (col + 1)) {
            int rel = spawnCounter - 1 - col * spawnInterval;
            if ((rel >= 0) && (rel % spawnSpacing == 0)) {
                int row = rel / spawnSpacing;
                if (row > 7) {
                    continue;
                }
                int rnd = Math.abs(random.nextInt());
                byte type;
                if (chance(rnd, (byte) 30)) {
                    type = (byte) Math.abs(random.nextInt() % 4);
                } else {
                    type = (byte) Math.abs(random.nextInt() % 3);
                }
                placeCell(type, (byte) Math.abs(random.nextInt() % typeCounts[type]), col, (byte) (8 - row - 1), (short) (16 + col * 12), (short) 0);

                if ((row == 7) && (col == 5)) {
                    initialFill = false;
                    spawnCounter = 0;
                }
            }
        }
    }

    /**
     * Launches each row's slot that is not active; after the first tick of the deal all eight are
     * active, so later calls only count agentTicks.
     */
    private void initSlots() {
        agentTicks += 1;

        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            if (!slotActive[row]) {
                launchSlot(row);
            }
        }
    }

    /**
     * Moves the pulse along its path. Tick 1 seeds the front with row starts that are state 3 and
     * open left; then steps alternate between consuming the front cells, which turn inactive and
     * record their exits, and moving into neighbours that open back. A marked neighbour gives its
     * magic and passes the pulse on unless it is type 5, which ends that branch; leaving column 5
     * to the right starts that row's charge. An empty front ends the pulse and starts phase 1.
     */
    private void updatePulse() {
        stepTicks += 1;

        if (stepTicks == 1) {
            for (byte row = 0; row < 8; row = (byte) (row + 1)) {
                byte cell = (byte) (row * 6);
                if ((cellState[cell] == 3) && (hasOpening(cell, (byte) 1))) {
                    pulseCells = appendShort(pulseCells, cell);
                    pulseEntryDirs = appendShort(pulseEntryDirs, (short) 1);
                }
            }
            advanceRequested = true;
            return;
        }

        if ((stepTicks % spreadInterval == 0) && (stepTicks != 1)) {
            if (advanceRequested) {
                advanceRequested = false;
                pulseExitDirs = new short[0];
                short[] nextCells = new short[0];

                if (pulseEntryDirs.length == 0) {
                    spreadActive = false;
                    collapsing = true;
                    phaseIndex = 1;
                    clearStates();
                    stepTicks = 0;
                    return;
                }

                for (byte idx = 0; idx < pulseEntryDirs.length; idx = (byte) (idx + 1)) {
                    // A cell already consumed or no longer open toward its entry drops out, which
                    // also keeps the pulse from running back over its own path.
                    if ((cellActive[pulseCells[idx]]) && (hasOpening(pulseCells[idx], (byte) pulseEntryDirs[idx]))) {
                        cellActive[pulseCells[idx]] = false;

                        short[] spread = spreadOut(pulseCells[idx], (byte) pulseEntryDirs[idx], (byte) 3);

                        for (byte idx2 = 0; idx2 < spread.length; idx2 = (byte) (idx2 + 1)) {
                            pulseExitDirs = appendShort(pulseExitDirs, spread[idx2]);
                            nextCells = appendShort(nextCells, pulseCells[idx]);

                            if (!cellDirty[pulseCells[idx]]) {
                                cellDirty[pulseCells[idx]] = true;
                                dirtyCells = appendShort(dirtyCells, pulseCells[idx]);
                            }
                        }
                    }
                }
                pulseCells = nextCells;
                return;
            }

            advanceRequested = true;
            pulseEntryDirs = new short[0];
            short[] nextCells = new short[0];

            // Each exit checks the neighbour on that side against the opening facing back; exit 3
            // from cell 14 tests cell 15 for an opening on side 1.
            for (byte idx = 0; idx < pulseExitDirs.length; idx = (byte) (idx + 1)) {
                short cell;
                byte magicType;
                switch (pulseExitDirs[idx]) {
                    case 1:
                        if (pulseCells[idx] % 6 != 0) {
                            cell = (short) (pulseCells[idx] - 1);
                            if ((cellActive[cell]) && (hasOpening(cell, (byte) 3))) {
                                if (cellMarked[cell]) {
                                    magicType = cellMagic[cell];
                                    if (magicType != 5) {
                                        collectMagic(magicType);
                                        pulseEntryDirs = appendShort(pulseEntryDirs, (short) 3);
                                        nextCells = appendShort(nextCells, cell);
                                    }
                                    cellMarked[cell] = false;
                                    dirtyCells = appendShort(dirtyCells, cell);
                                } else {
                                    pulseEntryDirs = appendShort(pulseEntryDirs, (short) 3);
                                    nextCells = appendShort(nextCells, cell);
                                }
                            }
                        }

                        if (!cellDirty[pulseCells[idx]]) {
                            cellDirty[pulseCells[idx]] = true;
                            dirtyCells = appendShort(dirtyCells, pulseCells[idx]);
                        }
                        break;
                    case 2:
                        if (pulseCells[idx] / 6 != 7) {
                            cell = (short) (pulseCells[idx] + 6);
                            if ((cellActive[cell]) && (hasOpening(cell, (byte) 4))) {
                                if (cellMarked[cell]) {
                                    magicType = cellMagic[cell];
                                    if (magicType != 5) {
                                        collectMagic(magicType);
                                        pulseEntryDirs = appendShort(pulseEntryDirs, (short) 4);
                                        nextCells = appendShort(nextCells, cell);
                                    }
                                    cellMarked[cell] = false;
                                    dirtyCells = appendShort(dirtyCells, cell);
                                } else {
                                    pulseEntryDirs = appendShort(pulseEntryDirs, (short) 4);
                                    nextCells = appendShort(nextCells, cell);
                                }
                            }
                        }

                        if (!cellDirty[pulseCells[idx]]) {
                            cellDirty[pulseCells[idx]] = true;
                            dirtyCells = appendShort(dirtyCells, pulseCells[idx]);
                        }
                        break;
                    case 3:
                        if (pulseCells[idx] % 6 != 5) {
                            cell = (short) (pulseCells[idx] + 1);
                            if ((cellActive[cell]) && (hasOpening(cell, (byte) 1))) {
                                if (cellMarked[cell]) {
                                    magicType = cellMagic[cell];
                                    if (magicType != 5) {
                                        collectMagic(magicType);
                                        pulseEntryDirs = appendShort(pulseEntryDirs, (short) 1);
                                        nextCells = appendShort(nextCells, cell);
                                    }
                                    cellMarked[cell] = false;
                                    dirtyCells = appendShort(dirtyCells, cell);
                                } else {
                                    pulseEntryDirs = appendShort(pulseEntryDirs, (short) 1);
                                    nextCells = appendShort(nextCells, cell);
                                }
                            }
                        } else {
                            // The pulse left the board on the right edge of this row.
                            byte row = (byte) (pulseCells[idx] / 6);
                            // chargeStart keeps the shared clock's value so updateCharges measures
                            // this row's elapsed ticks from here.
                            chargeStart[row] = chargeTicks;
                            chargeFrame[row] = 0;
                            chargeDirty = appendShort(chargeDirty, row);
                            chargeActive[row] = true;
                            bonusActive[row] = true;
                            overflowed = true;
                            playSound();
                        }

                        if (!cellDirty[pulseCells[idx]]) {
                            cellDirty[pulseCells[idx]] = true;
                            dirtyCells = appendShort(dirtyCells, pulseCells[idx]);
                        }
                        break;
                    case 4:
                        if (pulseCells[idx] / 6 != 0) {
                            cell = (short) (pulseCells[idx] - 6);
                            if ((cellActive[cell]) && (hasOpening(cell, (byte) 2))) {
                                if (cellMarked[cell]) {
                                    magicType = cellMagic[cell];
                                    if (magicType != 5) {
                                        collectMagic(magicType);
                                        pulseEntryDirs = appendShort(pulseEntryDirs, (short) 2);
                                        nextCells = appendShort(nextCells, cell);
                                    }
                                    cellMarked[cell] = false;
                                    dirtyCells = appendShort(dirtyCells, cell);
                                } else {
                                    pulseEntryDirs = appendShort(pulseEntryDirs, (short) 2);
                                    nextCells = appendShort(nextCells, cell);
                                }
                            }
                        }

                        if (!cellDirty[pulseCells[idx]]) {
                            cellDirty[pulseCells[idx]] = true;
                            dirtyCells = appendShort(dirtyCells, pulseCells[idx]);
                        }
                        break;
                    default:
                        break;
                }
            }

            pulseCells = nextCells;
        }
    }

    private void collectMagic(byte magicType) {
        addMagic(magicType);
    }

    /**
     * Relaunches only rows whose slot holds points; rows without points stay where they are.
     */
    private void relaunchSlots() {
        for (byte row = 0; row < 8; row = (byte) (row + 1)) {
            if (slotPoints[row] != 0) {
                launchSlot(row);
            }
        }
    }

    /**
     * Hands every active tile to clearingCells and unmarks it, so the whole board falls away and
     * the collapse that follows finds nothing to move.
     */
    private void clearBoard() {
        for (short cell = 0; cell < 48; cell = (short) (cell + 1)) {
            if (cellActive[cell]) {
                clearingCells = appendShort(clearingCells, cell);
                cellActive[cell] = false;
                if (cellMarked[cell]) {
                    cellMarked[cell] = false;
                }
            }
        }
    }

    /**
     * Steps each super-bonus row through frames at its own ticks, with the same quarter marks as
     * the bonus, and at bonusDuration repaints the row's last cell and drops the row; the index
     * steps back after a removal.
     */
    private void updateBonus() {
        for (byte idx = 0; idx < superBonusRows.length; idx = (byte) (idx + 1)) {
            byte row = (byte) superBonusRows[idx];
            superBonusTicks[row] = (byte) (superBonusTicks[row] + 1);

            if (superBonusTicks[row] == 1) {
                superBonusFrame[row] = 0;
                superBonusDirty = appendShort(superBonusDirty, row);
            } else if (superBonusTicks[row] == bonusDuration / 4) {
                superBonusFrame[row] = 1;
                superBonusDirty = appendShort(superBonusDirty, row);
            } else if (superBonusTicks[row] == bonusDuration / 2) {
                superBonusFrame[row] = 2;
                superBonusDirty = appendShort(superBonusDirty, row);
            } else if (superBonusTicks[row] == bonusDuration * 3 / 4) {
                superBonusFrame[row] = 3;
                superBonusDirty = appendShort(superBonusDirty, row);
            } else if (superBonusTicks[row] == bonusDuration) {
                superBonusTicks[row] = 0;
                dirtyCells = appendShort(dirtyCells, (short) (6 * (row + 1) - 1));
                superBonusRows = removeShortAt(superBonusRows, idx);
                idx = (byte) (idx - 1);
            }
        }
    }

    /**
     * Paints what changed since the last frame: the full background if requested, moving tiles,
     * queued cells, the pulse, agents, slots, charges, bonuses and the cursor, draining each queue
     * as it goes. The cursor is drawn after the cell repaints and the bonus icons after the
     * cursor, so later items cover earlier ones in the same place.
     */
    private void drawBoard(Graphics g) {
        if (fullRedraw) {
            g.drawImage(backgroundImage, 0, 0, 0);
            fullRedraw = false;
        }

        if (fallingCells.length != 0) {
            for (byte i = 0; i < fallingCells.length; i = (byte) (i + 1)) {
                drawMovingCell(g, fallingCells[i]);
            }
        }

        if (clearingCells.length != 0) {
            for (byte i = (byte) (clearingCells.length - 1); i >= 0; i = (byte) (i - 1)) {
                drawMovingCell(g, clearingCells[i]);
            }
        }

        if (dirtyCells.length != 0) {
            while (dirtyCells.length != 0) {
                drawRegion(g, backgroundImage, cellX[dirtyCells[0]], cellY[dirtyCells[0]], 12, 12, cellX[dirtyCells[0]], cellY[dirtyCells[0]], 0);

                if (cellActive[dirtyCells[0]]) {
                    // The frame index is state * 11 + typeBase[type] + rotation, 12 px each; a
                    // corner (type 1) at rotation 2 in state 3 uses frame 33 + 2 + 2 = 37, at y
                    // 444.
                    int srcY = (cellState[dirtyCells[0]] * 11 + typeBase[cellType[dirtyCells[0]]] + cellRotation[dirtyCells[0]]) * 12;
                    drawRegion(g, cellSheet, 0, srcY, 12, 12, cellX[dirtyCells[0]], cellY[dirtyCells[0]], 0);

                    if (cellMarked[dirtyCells[0]]) {
                        drawRegion(g, magicIcon, 0, cellMagic[dirtyCells[0]] * 12, 12, 12, cellX[dirtyCells[0]], cellY[dirtyCells[0]], 0);
                    }
                }

                cellDirty[dirtyCells[0]] = false;
                dirtyCells = removeShortAt(dirtyCells, (byte) 0);
            }
        }

        if (spreadActive) {
            // The magicBall sheet holds two 12 px frames per direction of travel, 24 px apart;
            // entry side d maps to (d + 1) % 4, the block for travel away from d, and exit side d
            // to d - 1 plus the second frame, so entering through 1 uses y 48 and leaving through
            // 3 uses y 60.
            if (advanceRequested) {
                for (byte i = 0; i < pulseEntryDirs.length; i = (byte) (i + 1)) {
                    drawRegion(g, magicBall, 0, (pulseEntryDirs[i] + 1) % 4 * 12 * 2, 12, 12, cellX[pulseCells[i]], cellY[pulseCells[i]], 0);
                }
            } else {
                for (byte i = 0; i < pulseExitDirs.length; i = (byte) (i + 1)) {
                    drawRegion(g, magicBall, 0, (pulseExitDirs[i] - 1) * 12 * 2 + 12, 12, 12, cellX[pulseCells[i]], cellY[pulseCells[i]], 0);
                }
            }
        }

        if (agentDirtyList.length != 0) {
            while (agentDirtyList.length != 0) {
                drawRegion(g, backgroundImage, agentOffsetX[agentDirtyList[0]], agentY[agentDirtyList[0]], 12, 12, agentOffsetX[agentDirtyList[0]], agentY[agentDirtyList[0]], 0);

                drawRegion(g, agentSheet, agentFrame[agentDirtyList[0]] * 12, 0, 12, 12, agentOffsetX[agentDirtyList[0]], agentY[agentDirtyList[0]], 0);

                agentDirty[agentDirtyList[0]] = false;
                agentDirtyList = removeShortAt(agentDirtyList, (byte) 0);
            }
        }

        if (movingSlots.length != 0) {
            for (byte idx = 0; idx < movingSlots.length; idx = (byte) (idx + 1)) {
                byte row = (byte) movingSlots[idx];
                // A sliding slot shows only the leftmost 100 - x px of its bar, 6 px at x 94,
                // after erasing the width shown the frame before.
                short width = (short) (100 - slotX[row]);
                short prevWidth = (short) (100 - slotPrevX[row]);

                if (width <= 12) {
                    drawRegion(g, backgroundImage, slotPrevX[row], slotY[row], prevWidth, 10, slotPrevX[row], slotY[row], 0);

                    drawRegion(g, energyBar, 0, slotPoints[row] * 10, width, 10, slotX[row], slotY[row], 0);
                }
            }
        }

        if (agentMoving.length != 0) {
            for (byte idx = 0; idx < agentMoving.length; idx = (byte) (idx + 1)) {
                byte row = (byte) agentMoving[idx];
                // An agent shows only offset + 8 px at x 4, taken from the right end of its frame,
                // so at offset -6 two px appear; the full 12 px sprite is left to agentDirtyList.
                short width = (short) (agentOffsetX[row] + 12 - 4);
                short prevWidth = (short) (agentPrevOffset[row] + 12 - 4);

                if (width < 12) {
                    drawRegion(g, backgroundImage, 4, agentY[row], prevWidth, 12, 4, agentY[row], 0);

                    drawRegion(g, agentSheet, agentFrame[row] * 12 + 12 - width, 0, width, 12, 4, agentY[row], 0);
                }
            }
        }

        if (chargeDirty.length != 0) {
            while (chargeDirty.length != 0) {
                byte row = (byte) chargeDirty[0];
                drawRegion(g, backgroundImage, slotX[row], slotY[row], 12, 12, slotX[row], slotY[row], 0);

                drawRegion(g, explosionIcon, 0, chargeFrame[row] * 12, 12, 12, slotX[row], slotY[row], 0);

                chargeDirty = removeShortAt(chargeDirty, (byte) 0);
            }
        }

        if (burstSlots.length != 0) {
            while (burstSlots.length != 0) {
                byte row = (byte) burstSlots[0];
                drawRegion(g, backgroundImage, slotX[row], slotY[row], 12, 10, slotX[row], slotY[row], 0);

                drawRegion(g, energyBar, 0, slotPoints[row] * 10, 12, 10, slotX[row], slotY[row], 0);

                burstSlots = removeShortAt(burstSlots, (byte) 0);
            }
        }

        int cursorCol = cursorPos % 6;
        int cursorRow = cursorPos / 6;
        // Repaints the cell the cursor left, with its tile and mark, unless that cell's y is past
        // 88; lastCell stays set, so this runs every frame.
        if (lastCell != -1 && cellY[lastCell] <= 88) {
            byte type = cellType[lastCell];
            drawRegion(g, backgroundImage, cellX[lastCell], cellY[lastCell], 12, 12, cellX[lastCell], cellY[lastCell], 0);

            if (cellActive[lastCell]) {
                int srcY = (cellState[lastCell] * 11 + typeBase[type] + cellRotation[lastCell]) * 12;
                drawRegion(g, cellSheet, 0, srcY, 12, 12, cellX[lastCell], cellY[lastCell], 0);
                if (cellMarked[lastCell]) {
                    drawRegion(g, magicIcon, 0, cellMagic[lastCell] * 12, 12, 12, cellX[lastCell], cellY[lastCell], 0);
                }
            }
        }

        // A frozen cursor uses the second frame of selectIcon.
        if (cursorFrozen) {
            drawRegion(g, selectIcon, 0, 12, 12, 12, 16 + cursorCol * 12, 4 + cursorRow * 12, 0);
        } else {
            drawRegion(g, selectIcon, 0, 0, 12, 12, 16 + cursorCol * 12, 4 + cursorRow * 12, 0);
        }

        if (bonusDirty.length != 0) {
            while (bonusDirty.length != 0) {
                byte row = (byte) bonusDirty[0];
                // Bonus icons sit on the row's last cell, 6 * (row + 1) - 1.
                short cell = (short) (6 * (row + 1) - 1);
                drawRegion(g, backgroundImage, cellX[cell], cellY[cell], 12, 12, cellX[cell], cellY[cell], 0);

                drawRegion(g, addPointIcon, 0, bonusFrame[row] * 12, 12, 12, cellX[cell], cellY[cell], 0);

                bonusDirty = removeShortAt(bonusDirty, (byte) 0);
            }
        }

        if (superBonusDirty.length != 0) {
            while (superBonusDirty.length != 0) {
                byte row = (byte) superBonusDirty[0];
                short cell = (short) (6 * (row + 1) - 1);
                short y = (short) (4 + row * 12);
                drawRegion(g, backgroundImage, cellX[cell], y, 12, 12, cellX[cell], y, 0);

                drawRegion(g, superIcon, 0, superBonusFrame[row] * 12, 12, 12, cellX[cell], y, 0);

                superBonusDirty = removeShortAt(superBonusDirty, (byte) 0);
            }
        }
    }

    /**
     * Erases the previous position and draws the tile and its mark at the new one; once y passes
     * 88 the erase and tile heights are cut to 100 - y so they stop at y 100, and a tile at y 96
     * shows 4 px.
     */
    private void drawMovingCell(Graphics g, short cell) {
        byte type = cellType[cell];

        int imgH;
        if (prevCellY[cell] > 88) {
            imgH = 100 - prevCellY[cell];
        } else {
            imgH = 12;
        }
        drawRegion(g, backgroundImage, cellX[cell], prevCellY[cell], 12, imgH, cellX[cell], prevCellY[cell], 0);

        if (cellY[cell] > 88) {
            imgH = 100 - cellY[cell];
        } else {
            imgH = 12;
        }
        int srcY = (cellState[cell] * 11 + typeBase[type] + cellRotation[cell]) * 12;
        drawRegion(g, cellSheet, 0, srcY, 12, imgH, cellX[cell], cellY[cell], 0);

        if (cellMarked[cell]) {
            drawRegion(g, magicIcon, 0, cellMagic[cell] * 12, 12, 12, cellX[cell], cellY[cell], 0);
        }
    }

    /**
     * Draws the width by height area of img starting at (srcX, srcY) with its top-left at (x, y),
     * by translating, clipping to that area and offsetting the image; setClip replaces the current
     * clip rather than narrowing it, and the old clip and translation are restored afterwards.
     */
    private static void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.translate(x, y);
        g.setClip(0, 0, width, height);
        g.drawImage(img, -srcX, -srcY, anchor);
        g.translate(-x, -y);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
