/*
 * Runs one player's side of a networked tile-matching battle. It loads art, builds a 15-row by
 * 8-column board and receives server messages that seat the players, seed the tile generator,
 * deliver spells and rising rows, and report round results. `update` is called once per frame and
 * dispatches on `phase`: 0 starts a round, 1 and 6 run the board, 2 waits after this player lost,
 * 3 and 4 show results, and 5 shows the seat screen. `paint` uses the same phase choice but
 * redraws only the regions whose flags the update step set. Those boolean dirty flags are the
 * contract between the two. Board work is a small state machine in `boardState`, and every rule
 * about matches, magic chains and note locks is driven from it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MagicBattleCanvas extends BaseCanvas {
    /**
     * Wrapped lines of the end-of-round text, shown by `drawResults` in phases 3 and 4. It starts
     * with capacity 5 and grows by 5. It is emptied at each round start and released in `exit`.
     */
    private Vector resultLines = new Vector(5, 5);
    /**
     * Number of text lines that fit the 92-pixel-high result area. It is set once in
     * `handleMessage` as 92 divided by the font line height, so a 13-pixel line gives 7.
     */
    private int visibleLines;
    private int scrollOffset;
    /**
     * Paces key-held scrolling of the result text. Scrolling moves when it is 0, skips when it is
     * 1, and it then saturates at 2, so every later frame moves again.
     */
    private byte scrollStep;
    private Image titleIcon;
    private Image chairImage;
    private Image readyImage;
    private Image pushButtonImage;
    private Image gameOverWord;
    private Image gameOverTeam;
    private Image gameOverNike;
    private Image selfMarker;
    private Image arrowImage;
    private Image gameOverSelectBg;
    private Random random;
    /**
     * Screen phase read by `update` and `paint`: 0 start pending, 1 playing, 2 lost and waiting, 3
     * won results, 4 lost results, 5 seat screen, 6 board locked for note picking, and -1 after
     * `exit`.
     */
    private byte phase;
    /**
     * Input sub-mode during play. 0 is normal board input and 2 shows the option picker in the
     * message bar. `handleInput` also treats 1 as choosing a spell target with the number keys.
     */
    private byte subState;
    private boolean redrawPlayers;
    private boolean redrawList;
    private boolean redrawButtons;
    private boolean effectActive;
    private byte effectTimer;
    /**
     * Spell type whose banner occupies the message bar, or -1 when none. While it is not -1,
     * notices, scrolling text and the ticker are neither advanced nor drawn. `requestRedraw`
     * resets it to -1.
     */
    private byte shownSpell;
    /**
     * Pending attacks on this player, each a two-character string holding sender slot then spell
     * type. Message 147040 fills it, and `updateIncomingSpell` takes one entry at a time.
     */
    private Vector incomingQueue;
    private int incomingTick;
    private int attackerSlot;
    private int incomingSpell;
    private boolean incomingActive;
    /**
     * First-in, first-out queue of up to five spells this player may cast, with -1 marking a free
     * place. `queueSpell` fills the first free place and `castQueuedSpell` always casts index 0
     * and shifts the rest left.
     */
    private byte[] spellSlots;
    private byte idleTick;
    private byte autoCastTick;
    private boolean resultPending;
    private boolean selectionActive;
    private boolean rankingDirty;
    private byte spellsCast;
    private byte spellsReceived;
    /**
     * Holds the round's start time in milliseconds while play runs, then is overwritten with the
     * elapsed seconds once the round ends or this player loses.
     */
    private long startTime;
    /**
     * Wins and losses counted across rounds of this session; `applyRoundResult` increments them
     * and they appear in the result text.
     */
    private int winCount;
    private int loseCount;
    private String resultText;
    private int selectedIndex;
    private int textScrollX;
    private int scrollDelay;
    private String pendingMessage;
    private boolean initialized;
    /**
     * Per-seat arrays, all sized `GameScreen.seatsPerTable` and indexed by slot within this table.
     * They are allocated on the first 147000 message and updated by `updateSeat`.
     */
    private boolean[] slotEmpty;
    private Image[] slotIcons;
    private Image[] slotSmallIcons;
    private String[] slotNames;
    private int[] slotScores;
    private int[] slotDeltas;
    private int[] slotTeams;
    private boolean[] slotReady;
    /**
     * Points each seat has earned this round. This player's entry is raised by `addPoints`, and
     * the others come from message 147030.
     */
    private int[] slotPoints;
    /**
     * This player's slot within the table, derived from `GameScreen.mySeat` in `handleMessage`.
     */
    private int mySlot;
    /**
     * Snapshot of icons, scores and deltas taken at round end, plus the label strings built then.
     * They are used only by the ranking view and released when leaving it for the seat screen.
     */
    private Image[] rankIcons;
    private String[] rankLabels;
    private int[] rankScores;
    private int[] rankDeltas;
    /**
     * Scrolling info line for each other occupied seat; a null entry means empty seat or this
     * player. `tickerIndex` selects the one shown, and `tickerX` and `tickerWidth` drive its
     * scroll.
     */
    private String[] tickerTexts;
    private int tickerTick;
    private int tickerX;
    private int tickerWidth;
    private int tickerIndex;
    private int selectedTeam;
    private boolean selfReady;
    private byte blinkFrame;
    /**
     * `repaintAll` redraws the whole background on the next paint. `repaintBoardArea` redraws only
     * the board rectangle from the background.
     */
    private boolean repaintAll;
    private boolean repaintBoardArea;
    private Image tileImage;
    /**
     * Board cells indexed [row][col]. 0 is empty, a positive value is a tile frame index and a
     * negative value is a magic cell made by `encodeMagic`. Row 0 is the top edge where new rows
     * enter, and the stack grows toward row 11 near the cursor.
     */
    private byte[][] boardGrid;
    /**
     * One more than the number of 12x6 frames in the tile image, since index 0 means empty.
     * `setCell` rejects positive values at or above it.
     */
    private byte tileCount;
    private short[] tileX;
    private short[] tileY;
    /**
     * Cells whose look changed since the last paint. `drawBoard` repaints and clears exactly
     * these.
     */
    private boolean[][] dirtyCells;
    /**
     * Positions and encoded values of magic cells cleared in the current step. The `next` arrays
     * collect magic cells hit by the current blast and replace these at the end of each chain
     * step.
     */
    private byte[] magicRows;
    private byte[] magicCols;
    private byte[] magicKinds;
    private byte[] nextMagicRows;
    private byte[] nextMagicCols;
    private byte[] nextMagicKinds;
    /**
     * Cells a chain step will destroy. `isBlasted` keeps each position in it only once.
     */
    private byte[] blastRows;
    private byte[] blastCols;
    /**
     * -30000 marks that the cursor has never been placed, so `setCursorPos` does not erase a
     * previous box.
     */
    private short cursorX = -30000;
    private short cursorY = -30000;
    private short prevX = -30000;
    private short prevY = -30000;
    private Image cursorSprite;
    private byte spriteCount;
    /**
     * Source offsets of each 12x21 cursor frame in the sprite sheet, filled row by row by
     * `buildSpriteFrames`.
     */
    public int[] spriteXs;
    public int[] spriteYs;
    private int spriteIndex = 0;
    private boolean cursorDirty;
    private boolean clearPrevCursor;
    /**
     * Tiles lifted from a column. `heldKind` is the base kind being carried, or -1 when nothing is
     * held; it toggles between base and base+2 while blinking.
     */
    private byte heldCount = 0;
    private byte heldKind = -1;
    private byte[] heldTiles;
    /**
     * Baseline for the held tile; `drawHeld` draws it 6 pixels above this value.
     */
    private short heldY;
    private boolean clearHeldTile;
    private boolean clearHeldPrev;
    private boolean redrawHeld;
    private Image boardBackImage;
    private Image boardBoxImage;
    private boolean repaintBoardBack;
    /**
     * One-shot flags for `drawPickColumn`. `revealPick` draws the box art over the picked column
     * and `restorePick` repaints the board back there.
     */
    private boolean revealPick;
    private boolean restorePick;
    // 1 = idle, 0 = clearing a group, 2 = resolving magic chains
    private byte boardState = 1;
    // 0 = normal, 1 = just moved tiles, 2 = stunned
    private byte cursorMode;
    /**
     * Frames since the last automatic row rise; `tickRiseTimer` raises a row when it reaches 120.
     */
    private short riseTimer = 0;
    private byte unlockTick = 0;
    private byte cursorAnimTick = 0;
    private byte heldBlinkTick = 0;
    /**
     * Step counters for the two-frame group clear, the three-frame note pick and the two-frame
     * magic chain step.
     */
    private byte clearStep = 0;
    private byte pickStep = 0;
    private byte chainStep = 0;
    private byte stunTick = 0;
    private byte syncTick;
    private byte magicFlashTick;
    private byte comboFlashTick;
    private byte unlockGraceTick;
    /**
     * Group clears in the current cascade. Above 1 it starts the combo flash, and at or above
     * `comboMinChain` it may spawn a magic cell when the board settles.
     */
    private byte chainCount = 0;
    private boolean dangerShown = false;
    private byte[] placedCols;
    private byte[] placedRows;
    private byte[] groupCols;
    private byte[] groupRows;
    /**
     * Column and row of the tile being picked in phase 6, set by `pickByNote`.
     */
    private byte pickCol = -1;
    private byte pickRow = -1;
    /**
     * Seven note flags, one per tile kind. A group clear sets one, and the board locks into phase
     * 6 when all seven are set.
     */
    private boolean[] noteCollected;
    private short[] noteX;
    private short[] noteY;
    private Image noteImage;
    private boolean[] noteDirty;
    /**
     * Percent thresholds passed to `rollChance`. A sets how often seeding may use the seventh
     * kind, B and C do the same for the first and second such tile in a risen row.
     * `comboChanceBase` and `comboChanceStep` scale the magic spawn chance. Each 147000 message
     * overwrites them.
     */
    private byte spawnChanceA = 100;
    private byte spawnChanceB = 100;
    private byte spawnChanceC = 100;
    private byte comboChanceBase = 50;
    private byte comboChanceStep;
    private byte comboMinChain;
    private byte comboChance;
    private boolean dangerLine;
    private boolean clearDangerLine;
    /**
     * Rows of tiles placed when a round starts; taken from the 147000 message.
     */
    private byte startRows;
    /**
     * Every 30 points gathered in `bonusPoints` sends one command to the server.
     */
    private static byte pointsPerBonus = 30;
    private byte bonusPoints;
    private Image magicSheet;
    private byte magicFrame;
    private boolean magicFlash;
    private boolean magicDirty;
    private Image comboSheet;
    private byte comboFrame;
    private boolean comboDirty;
    private boolean comboFlash;
    /**
     * Rows sent by an opponent that are still waiting to be applied, or -1 for none.
     * `applyPendingRises` applies them only while the board is idle.
     */
    private byte pendingRises;
    private boolean unlockGrace;
    /**
     * Static number-key states. `onKeyPressed` sets them, `onKeyReleased` clears them, and
     * `handleInput` reads them in phase 6, so a held key keeps triggering on each idle frame.
     */
    public static boolean keyOneDown;
    public static boolean keyTwoDown;
    public static boolean keyThreeDown;
    public static boolean keyFourDown;
    public static boolean keyFiveDown;
    public static boolean keySixDown;
    public static boolean keySevenDown;
    private Image backgroundImage;
    private Image buttonSheet;
    private Image failImage;
    private Image teamBallImage;
    /**
     * Seats that have lost this round. This player's entry also stops incoming attacks and spell
     * icons from being processed.
     */
    private boolean[] slotLost;
    private boolean soundPlaying;
    private Player soundPlayer;

    /**
     * Loads every image the screen uses and allocates the board. The empty byte arrays must exist
     * before any board code runs, because `appendByte` reads their length. `initBoard` must run
     * before `initNotes`, since note arrays are sized by `tileCount`. `phase` is 0 here, so the
     * closing `requestRedraw` only sets flags and does not touch board or note arrays.
     */
    public final void enter() {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyImage = GameScreen.loadImage("room_ready");
        pushButtonImage = GameScreen.loadImage("push_button");
        gameOverWord = GameScreen.loadImage("game_over_word");
        gameOverTeam = GameScreen.loadImage("game_over_team");
        gameOverNike = GameScreen.loadImage("game_over_nike");
        selfMarker = GameScreen.loadImage("");
        arrowImage = GameScreen.loadImage("arrow");
        gameOverSelectBg = GameScreen.loadImage("game_over_select_bg");
        spellSlots = new byte[5];
        incomingQueue = new Vector(3, 2);
        phase = 0;
        subState = 0;
        GameScreen.digitImage = GameScreen.loadImage("small_number_black");
        buttonSheet = GameScreen.loadImage("kxq_game_button");
        failImage = GameScreen.loadImage("game_fail");
        teamBallImage = GameScreen.loadImage("game_team_ball");
        tileImage = GameScreen.loadImage("");
        cursorSprite = GameScreen.loadImage("kxq_sprite");
        noteImage = GameScreen.loadImage("kxq_musicTone");
        boardBackImage = GameScreen.loadImage("kxq_tileSongBack");
        boardBoxImage = GameScreen.loadImage("kxq_tileSongBox");
        magicSheet = GameScreen.loadImage("kxq_magicSpecial");
        comboSheet = GameScreen.loadImage("kxq_comboSpecial");
        repaintAll = true;
        magicRows = new byte[0];
        magicCols = new byte[0];
        magicKinds = new byte[0];
        nextMagicRows = new byte[0];
        nextMagicCols = new byte[0];
        nextMagicKinds = new byte[0];
        blastRows = new byte[0];
        blastCols = new byte[0];
        heldTiles = new byte[0];
        placedCols = new byte[0];
        placedRows = new byte[0];
        groupCols = new byte[0];
        groupRows = new byte[0];
        initBoard();
        seedBoard(startRows);
        initSprite();
        initNotes();
        setCursorPos((short) 4, (short) 79);
        bonusPoints = 0;
        requestRedraw();
    }

    /**
     * Drops every image and array and clears the shared message-bar state in `BaseCanvas` so the
     * next screen starts clean. Setting `phase` to -1 makes `update` return at once and `paint`
     * draw nothing.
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
        selfMarker = null;
        arrowImage = null;
        gameOverSelectBg = null;
        slotEmpty = null;
        GameFlow.releaseArray(slotIcons);
        slotIcons = null;
        GameFlow.releaseArray(slotSmallIcons);
        slotSmallIcons = null;
        GameFlow.releaseArray(slotNames);
        slotNames = null;
        slotScores = null;
        slotDeltas = null;
        slotTeams = null;
        slotReady = null;
        rankIcons = null;
        rankLabels = null;
        rankScores = null;
        rankDeltas = null;
        GameFlow.releaseArray(tickerTexts);
        tickerTexts = null;
        resultLines.removeAllElements();
        resultLines = null;
        resultText = null;
        pendingMessage = null;
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        GameFlow.releaseArray(BaseCanvas.options);
        BaseCanvas.options = null;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        phase = -1;
        spellSlots = null;
        incomingQueue.removeAllElements();
        incomingQueue = null;
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        GameScreen.digitImage = null;
        backgroundImage = null;
        buttonSheet = null;
        failImage = null;
        teamBallImage = null;
        tileImage = null;
        boardGrid = null;
        tileX = null;
        tileY = null;
        dirtyCells = null;
        magicRows = null;
        magicCols = null;
        magicKinds = null;
        nextMagicRows = null;
        nextMagicCols = null;
        nextMagicKinds = null;
        blastRows = null;
        blastCols = null;
        cursorSprite = null;
        spriteXs = null;
        spriteYs = null;
        heldTiles = null;
        boardBackImage = null;
        boardBoxImage = null;
        placedCols = null;
        placedRows = null;
        groupCols = null;
        groupRows = null;
        noteCollected = null;
        noteX = null;
        noteY = null;
        noteDirty = null;
        noteImage = null;
        if (GameFlow.musicEnabled) {
            stopSound();
        }
        slotLost = null;
    }

    /**
     * Per-frame logic. Phase 0 resets the round and moves to 1 in one frame. Phase 2 only keeps
     * the message bar alive. Phase 5 drives seat and team choice, and phases 3 and 4 walk through
     * results. Phases 1 and 6 run the board pipeline. Each branch ends with `resetKeys`, so a key
     * press is seen by exactly one frame.
     */
    public final void update() {
        if (phase == 0) {
            startRound();
            phase = 1;
            return;
        }
        if (phase != 1 && phase != 6) {
            if (phase == 2) {
                // After losing, any key whose code is not 99999 shows a fixed alert instead of
                // reaching the board.
                if (GameScreen.lastKeyPressed != 99999) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\0')).append('\0')
                            .append("\u8bf7\u7b49\u5f85\u672c\u5c40\u7ed3\u675f\uff0c\u5728\u6b64\u4e4b\u524d\u60a8\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01")
                            .toString());
                }
                updateScrollText();
                updateNotice();
                GameScreen.resetKeys(false);
                return;
            }
            if (phase != 3 && phase != 4) {
                if (phase == 5) {
                    // Team choice is clamped to 0..teamCount-1. All seat input is ignored while
                    // `awaitingSeatReply` is set, which `updateSeat` clears when the server
                    // answers for this slot.
                    if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
                        if (GameScreen.teamCount > 0) {
                            selectedTeam--;
                            if (selectedTeam < 0) {
                                selectedTeam = 0;
                            }
                        }
                    } else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
                        if (GameScreen.teamCount > 0) {
                            selectedTeam++;
                            if (selectedTeam > GameScreen.teamCount - 1) {
                                selectedTeam = GameScreen.teamCount - 1;
                            }
                        }
                    } else if (!GameScreen.softLeftPressed && !GameScreen.firePressed || GameScreen.awaitingSeatReply) {
                        if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
                            GameFlow.sendCommand("");
                            GameScreen.awaitingSeatReply = true;
                        }
                    } else {
                        // An already-ready player sends the toggle command. Otherwise the ready
                        // command is 20300 plus the game id, followed by the team character. That
                        // character is 0 when there are no teams, else the team number counted
                        // from 1, so team index 1 sends character 2.
                        if (selfReady) {
                            GameFlow.sendCommand("");
                        } else if (GameScreen.teamCount == 0) {
                            GameFlow.sendCommand(new StringBuffer().append(String.valueOf(20300 + GameScreen.gameId))
                                    .append('\0').toString());
                        } else {
                            GameFlow.sendCommand(new StringBuffer().append(String.valueOf(20300 + GameScreen.gameId))
                                    .append((char) (selectedTeam + 1)).toString());
                        }
                        GameScreen.awaitingSeatReply = true;
                    }
                    GameScreen.resetKeys(false);
                }
            } else {
                // Each confirm key advances one step. Pending extra text gives way to the
                // statistics text, then the ranking view opens on this player's slot, and a third
                // press frees the ranking snapshot and goes to the seat screen.
                if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
                    if (resultPending) {
                        resultPending = false;
                        GameScreen.addWrappedLines(resultText, resultLines, 116);
                    } else if (!selectionActive) {
                        selectionActive = true;
                        selectedIndex = mySlot;
                        rankingDirty = true;
                    } else {
                        GameFlow.releaseArray(rankIcons);
                        rankIcons = null;
                        GameFlow.releaseArray(rankLabels);
                        rankLabels = null;
                        rankScores = null;
                        rankDeltas = null;
                        phase = 5;
                    }
                    GameScreen.resetKeys(false);
                    return;
                }
                if (GameScreen.upPressed || GameScreen.downPressed) {
                    if (selectionActive) {
                        rankingDirty = true;
                        // Moves the selection with wrap-around and skips empty seats, whose
                        // snapshot icon is null. The loop ends only on an occupied seat.
                        do {
                            if (GameScreen.upPressed) {
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = rankIcons.length - 1;
                                }
                            } else {
                                selectedIndex++;
                                if (selectedIndex > rankIcons.length - 1) {
                                    selectedIndex = 0;
                                }
                            }
                        } while (rankIcons[selectedIndex] == null);
                        // Resets the selected label's scroll so a long name starts from its left
                        // edge again.
                        textScrollX = 40;
                        scrollDelay = 0;
                        GameScreen.resetKeys(false);
                        return;
                    }
                    if (GameScreen.upPressed) {
                        if (scrollStep == 0 || scrollStep == 2) {
                            scrollOffset--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                    } else {
                        int size;
                        // Scrolls down only while lines remain below the view. With 12 lines and 7
                        // visible, the offset stops at 5.
                        if (GameScreen.downPressed && (scrollStep == 0 || scrollStep == 2)
                                && (size = resultLines.size()) > visibleLines && scrollOffset < size - visibleLines) {
                            scrollOffset++;
                        }
                    }
                    scrollStep++;
                    if (scrollStep > 2) {
                        scrollStep = 2;
                    }
                    GameScreen.resetKeys(true);
                    return;
                }
            }
            return;
        }
        // Board pipeline order matters. Matches and chains resolve first, then the loss check,
        // timers and rises that need an idle board, then input, picks and the message bar.
        updateBoard();
        checkDanger();
        tickRiseTimer();
        updateNoteLock();
        updateCursorAnim();
        updateHeldBlink();
        tickSync();
        applyPendingRises();
        tickMagicFlash();
        tickComboFlash();
        handleInput();
        updatePick();
        tickUnlockGrace();
        updateIncomingSpell();
        tickSpellTimers();
        updateScrollText();
        updateNotice();
        GameScreen.resetKeys(false);
    }

    /**
     * Synchronized on the canvas like `applyRoundResult`, `markSelfLost` and `updateSeat`, so
     * those cannot change the phase or seat data halfway through a frame. Board layers go from
     * back to front, with the effect overlays after the cells they cover and the side panel and
     * message bar last.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (phase != 1 && phase != 2 && phase != 6) {
                if (phase == 3) {
                    drawResults(graphics, true);
                } else if (phase == 4) {
                    drawResults(graphics, false);
                } else if (phase == 5) {
                    drawSeatScreen(graphics);
                }
            } else {
                drawBoardBack(graphics);
                drawBackground(graphics);
                drawPickColumn(graphics);
                drawCursor(graphics);
                drawBoard(graphics);
                drawHeld(graphics);
                drawNotes(graphics);
                if (phase != 6) {
                    drawDangerLine(graphics);
                }
                drawMagicEffect(graphics);
                drawComboEffect(graphics);
                drawNoteMarks(graphics);
                drawSlots(graphics);
                drawPlayerPoints(graphics);
                drawButtons(graphics);
                drawMessageBar(graphics);
                drawSpellHint(graphics);
                drawItemPicker(graphics);
                if (phase == 2) {
                    drawWaitingNotice(graphics);
                }
            }
        }
    }

    /**
     * Draws the option picker over the message bar while `subState` is 2. An arrow shows on each
     * side where further options exist.
     */
    private void drawItemPicker(Graphics graphics) {
        if (subState == 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            GameScreen.drawOutlinedText(graphics, 26316, 16777215, 16777215,
                    BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);
            if (BaseCanvas.optionIndex > 0) {
                GameScreen.drawImageClamped(graphics, arrowImage, 20, 115, 13, 13, 0);
            }
            if (BaseCanvas.optionIndex < BaseCanvas.options.length - 1) {
                GameScreen.drawImageClamped(graphics, arrowImage, 95, 115, 13, 13, 1);
            }
        }
    }

    /**
     * The message bar shows one thing at a time, in priority order: an active notice, then a
     * scrolling server text, then the player ticker. Nothing is drawn while a spell banner is up
     * or the picker is open. The ticker is advanced here in `paint`, by 15 pixels every 10 paints.
     */
    private void drawMessageBar(Graphics graphics) {
        if (BaseCanvas.noticeActive && subState != 2 && shownSpell == -1) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            if (BaseCanvas.noticeKind == 0) {
                graphics.setColor(14021116);
            } else {
                graphics.setColor(16764159);
            }
            graphics.fillRect(20, 115, 88, 12);
            GameScreen.setColorByIndex(graphics, BaseCanvas.noticeColorIndex);
            graphics.setClip(19, 114, 90, 14);
            GameScreen.drawCenteredText(graphics, BaseCanvas.noticeText, BaseCanvas.noticeX, 121, false);
            GameScreen.setFullClip(graphics);
            return;
        }
        if (!BaseCanvas.noticeActive && shownSpell == -1 && subState != 2 && BaseCanvas.scrolling) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            graphics.setColor(0);
            GameScreen.drawCenteredText(graphics, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
            GameScreen.setFullClip(graphics);
            return;
        }
        if (shownSpell == -1 && subState != 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            graphics.setColor(16777215);
            graphics.fillRect(20, 115, 88, 12);
            graphics.setClip(19, 114, 90, 14);
            if (tickerTexts != null) {
                tickerTick++;
                if (tickerTick >= 10) {
                    tickerTick = 0;
                    tickerX -= 15;
                    // Moves on once the text's right end passes the box's left edge at x 19. A
                    // 60-pixel text starting at 109 needs 11 steps, reaching -56, which is 110
                    // paints.
                    if (-(tickerX - 19) > tickerWidth) {
                        advanceTicker();
                    }
                }
                graphics.setColor(0);
                GameScreen.drawCenteredText(graphics, tickerTexts[tickerIndex], tickerX, 121, false);
            }
            GameScreen.setFullClip(graphics);
        }
    }

    /**
     * Repaints each occupied seat's points only when `redrawList` is set. The background is
     * restored under the 15x5 number first, and rows are 27 pixels apart.
     */
    private void drawPlayerPoints(Graphics graphics) {
        if (redrawList) {
            redrawList = false;
            for (int i = 0; i < slotEmpty.length; i++) {
                if (!slotEmpty[i]) {
                    graphics.setClip(111, 24 + 27 * i, 15, 5);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    GameScreen.setFullClip(graphics);
                    GameScreen.drawNumber(graphics, 111, 24 + 27 * i, slotPoints[i]);
                }
            }
        }
    }

    /**
     * Draws the seat panel. During an incoming attack only the attacker's row is redrawn each
     * frame, with its icon cleared and the spell tile shown for ticks 5 to 9 of every 10. The tile
     * frame is (spell - 22) * 3 + 2, so spell 24 uses frame 8.
     */
    private void drawSlots(Graphics graphics) {
        if (redrawPlayers || incomingActive) {
            for (int i = 0; i < slotEmpty.length; i++) {
                if (!slotEmpty[i] && (redrawPlayers || incomingActive && attackerSlot == i)) {
                    if (incomingActive && attackerSlot == i && !slotLost[mySlot]) {
                        graphics.setClip(104, 4 + 27 * i, 20, 19);
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        GameScreen.setFullClip(graphics);
                    } else {
                        // A lost seat has its area cleared and shows the fail image in place of
                        // its icon.
                        if (slotLost[i]) {
                            graphics.setClip(104, 4 + 27 * i, 20, 19);
                            graphics.drawImage(backgroundImage, 0, 0, 0);
                            GameScreen.setFullClip(graphics);
                        }
                        graphics.drawImage(slotLost[i] ? failImage : slotSmallIcons[i], 106, 5 + 27 * i, 0);
                        if (mySlot == i) {
                            graphics.drawImage(selfMarker, 115, 4 + 27 * i, 0);
                        }
                        GameScreen.drawLevelBar(graphics, 104, 4 + 27 * i, slotScores[i]);
                    }
                    if (incomingActive && incomingTick % 10 >= 5 && !slotLost[mySlot]) {
                        GameScreen.drawImageClamped(graphics, tileImage, 110, 8 + 27 * i, 12, 6,
                                (incomingSpell - 22) * 3 + 2);
                    }
                    // Team ball frames count from 0 while teams count from 1.
                    GameScreen.drawImageClamped(graphics, teamBallImage, 104, 23 + 27 * i, 6, 6, slotTeams[i] - 1);
                }
            }
            redrawPlayers = false;
        }
    }

    /**
     * Draws up to four seat rows, 24 pixels apart. Seats past the table size get chair frame 5 and
     * empty seats chair frame 0. Team selectors are offered only while not ready. The first
     * selector advances x by 42 and later ones by 25, and the marker's offset differs for the
     * first.
     */
    private void drawSeatScreen(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        GameScreen.drawFrame(graphics, 4, 6, 120, 108);
        int y = 2;
        for (int i = 0; i < 4; i++) {
            graphics.setColor(12893);
            graphics.drawRect(8, y - 1, 23, 23);
            if (i < slotEmpty.length) {
                if (!slotEmpty[i]) {
                    graphics.drawImage(slotIcons[i], 9, y, 0);
                    if (i == mySlot && !slotReady[mySlot]) {
                        graphics.drawImage(selfMarker, 23, y - 2, 0);
                    }
                    GameScreen.drawLevelBar(graphics, 5, y + 3, slotScores[i]);
                    graphics.setColor(0);
                    GameScreen.drawCenteredText(graphics, slotNames[i], 35, y + 11, false);
                    if (slotReady[i]) {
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
            int x = 8;
            for (int team = 0; team < GameScreen.teamCount; team++) {
                GameScreen.drawImageClamped(graphics, gameOverTeam, x, 99, 37, 14, team);
                if (team == selectedTeam) {
                    graphics.drawImage(gameOverNike, team == 0 ? x + 30 : x + 13, 97, 0);
                }
                if (team == 0) {
                    x += 42;
                } else {
                    x += 25;
                }
            }
        }
        if (GameScreen.awaitingSeatReply) {
            graphics.drawImage(GameScreen.waitingImage, 58, 56, 0);
        }
    }

    /**
     * Result screen. Outside the ranking view it shows the title and the wrapped text from
     * `scrollOffset`, with arrows when lines lie above or below. In the ranking view all rows are
     * redrawn only when `rankingDirty` is set, but the selected row is redrawn every frame so its
     * label can scroll.
     */
    private void drawResults(Graphics graphics, boolean won) {
        if (!selectionActive || rankingDirty) {
            GameScreen.drawDialogSmall(graphics);
            if (won) {
                GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(graphics, 16711680, 16777215, 16777215, "", 31, 9, 0);
            } else {
                GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(graphics, 39219, 16777215, 16777215, "", 31, 9, 0);
            }
        }
        drawPushButton(graphics);
        if (selectionActive) {
            if (rankingDirty) {
                rankingDirty = false;
                int y = 17;
                for (int i = 0; i < 4; i++) {
                    graphics.setColor(12893);
                    graphics.drawRect(8, y - 1, 23, 23);
                    if (i < rankIcons.length) {
                        if (rankIcons[i] != null) {
                            graphics.drawImage(rankIcons[i], 9, y, 0);
                            if (i == mySlot) {
                                graphics.drawImage(selfMarker, 23, y - 2, 0);
                            }
                            GameScreen.drawLevelBar(graphics, 5, y + 3, rankScores[i]);
                            if (rankDeltas[i] > 0) {
                                graphics.setColor(16711680);
                            } else {
                                graphics.setColor(0);
                            }
                            GameScreen.drawImageClamped(graphics, gameOverSelectBg, 34, 18 + 24 * i, 87, 22, 1);
                            graphics.setClip(40, 20 + 24 * i, 75, 18);
                            if (i != selectedIndex) {
                                GameScreen.drawCenteredText(graphics, rankLabels[i], 40, 20 + 24 * i + 9, false);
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
            if (rankDeltas[selectedIndex] > 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            GameScreen.drawImageClamped(graphics, gameOverSelectBg, 34, 18 + 24 * selectedIndex, 87, 22, 0);
            graphics.setClip(40, 20 + 24 * selectedIndex, 75, 18);
            // After a five-frame delay the counter stays at 6. A label wider than 75 pixels then
            // moves 4 pixels per frame until it has shifted by its overflow plus 4. For a 95-pixel
            // label the limit is 24, so x goes from 40 down to 16 and stops.
            scrollDelay++;
            if (scrollDelay > 5) {
                scrollDelay--;
                int stringWidth;
                if ((stringWidth = GameScreen.font.stringWidth(rankLabels[selectedIndex])) > 75) {
                    textScrollX -= 4;
                    if (-(textScrollX - 40) > stringWidth - 75 + 4) {
                        textScrollX += 4;
                    }
                }
            }
            GameScreen.drawCenteredText(graphics, rankLabels[selectedIndex], textScrollX,
                    20 + 24 * selectedIndex + 9, false);
            GameScreen.setFullClip(graphics);
            return;
        }
        graphics.setClip(6, 18, 116, 92);
        graphics.setColor(2249984);
        int y = 18;
        int size = resultLines.size();
        int end = size;
        int more = 0;
        if (size - scrollOffset > visibleLines) {
            end = scrollOffset + visibleLines;
            more = 1;
        }
        for (int line = scrollOffset; line < end; line++) {
            graphics.drawString((String) resultLines.elementAt(line), 6, y, 0);
            y += GameScreen.lineHeight;
        }
        GameScreen.setFullClip(graphics);
        if (scrollOffset > 0) {
            GameScreen.drawArrow(graphics, 105, 12, 0, true);
        }
        if (more != 0) {
            GameScreen.drawArrow(graphics, 105, 110, 1, true);
        }
    }

    /**
     * Only records number keys 1 to 7 for note picking. Other keys reach the game through
     * `GameScreen`'s own key fields.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2) {
            keyTwoDown = true;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            keyFourDown = true;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            keySixDown = true;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            keyFiveDown = true;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            keyOneDown = true;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            keyThreeDown = true;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            keySevenDown = true;
        }
    }

    public final void onKeyReleased(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2) {
            keyTwoDown = false;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            keyFourDown = false;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            keySixDown = false;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            keyFiveDown = false;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            keyOneDown = false;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            keyThreeDown = false;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            keySevenDown = false;
        }
    }

    /**
     * Asks for a full repaint on the next `paint`. In phases 1, 2 and 6 it also marks every
     * occupied cell and every note dirty, and phase 6 repaints the board back as well. It always
     * clears `shownSpell`, so callers that want a banner must set `shownSpell` after calling this.
     */
    public final void requestRedraw() {
        if (phase != 1 && phase != 2) {
            if (phase == 6) {
                repaintAll = true;
                repaintBoardBack = true;
                cursorDirty = true;
                markBoardDirty();
                markNotesDirty();
            }
        } else {
            repaintAll = true;
            cursorDirty = true;
            markBoardDirty();
            markNotesDirty();
        }
        shownSpell = -1;
        redrawList = true;
        redrawPlayers = true;
        redrawButtons = true;
        rankingDirty = true;
    }

    /**
     * Applies one server message by type. Types are matched against fixed numbers, and any type
     * not listed is ignored.
     */
    public final void handleMessage(int type, String msg) {
        switch (type) {
            case 147000:
                {
                    // First setup only. The seat arrays are sized to the table, and this player's
                    // table and slot come from the global seat. With 4 seats per table and seat
                    // 13, the table is 3, the slot is 1, and seats 12 to 15 are read. A seat cell
                    // of "0" is empty, and fields 11, 7, 18 and 15 give name, score, team and icon
                    // glyphs.
                    if (!initialized) {
                        GameFlow.showScreen((byte) 1, "", null);
                        if (GameFlow.musicEnabled) {
                            GameFlow.startMusic();
                        }
                        slotIcons = new Image[GameScreen.seatsPerTable];
                        slotSmallIcons = new Image[GameScreen.seatsPerTable];
                        slotNames = new String[GameScreen.seatsPerTable];
                        slotScores = new int[GameScreen.seatsPerTable];
                        slotDeltas = new int[GameScreen.seatsPerTable];
                        slotTeams = new int[GameScreen.seatsPerTable];
                        slotEmpty = new boolean[GameScreen.seatsPerTable];
                        slotReady = new boolean[GameScreen.seatsPerTable];
                        slotPoints = new int[GameScreen.seatsPerTable];
                        tickerTexts = new String[GameScreen.seatsPerTable];
                        slotLost = new boolean[GameScreen.seatsPerTable];
                        int table = GameScreen.mySeat / GameScreen.seatsPerTable;
                        mySlot = GameScreen.mySeat - table * GameScreen.seatsPerTable;
                        backgroundImage = GameScreen.loadImage("");
                        chairImage = GameScreen.loadImage("room_chair_small");
                        int slot = 0;
                        for (int seat = table * GameScreen.seatsPerTable;
                                seat < table * GameScreen.seatsPerTable + GameScreen.seatsPerTable; seat++) {
                            if (!GameScreen.seatCells[seat].equals("0")) {
                                slotEmpty[slot] = false;
                                slotNames[slot] = GameScreen.extractField(GameScreen.seatCells[seat], 11);
                                slotScores[slot] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[seat], 7));
                                slotTeams[slot] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[seat], 18));
                                Image image = Image.createImage(22, 22);
                                Graphics iconGraphics = image.getGraphics();
                                GameScreen.drawImageUnclamped(iconGraphics, chairImage, 0, 0, 22, 22, slotTeams[slot]);
                                GameScreen.drawGlyphText(iconGraphics, 2, 3,
                                        GameScreen.extractField(GameScreen.seatCells[seat], 15));
                                slotIcons[slot] = image;
                                Image smallImage = Image.createImage(18, 18);
                                Graphics smallGraphics = smallImage.getGraphics();
                                smallGraphics.drawImage(backgroundImage, -108, -3, 0);
                                GameScreen.drawGlyphText(smallGraphics, 0, 0,
                                        GameScreen.extractField(GameScreen.seatCells[seat], 15));
                                slotSmallIcons[slot] = smallImage;
                            } else {
                                slotEmpty[slot] = true;
                            }
                            slot++;
                        }
                        // 92 is the height of the result text clip used in `drawResults`.
                        visibleLines = 92 / GameScreen.lineHeight;
                        GameFlow.releaseArray(GameScreen.seatCells);
                        GameScreen.seatCells = null;
                    }
                    GameScreen.glyphImage = null;
                    random = null;
                    // The tile sequence for seeding, rises and magic spawns comes from this seed
                    // and from the tuning characters that follow it.
                    random = new Random(msg.charAt(0));
                    comboMinChain = (byte) msg.charAt(1);
                    comboChanceBase = (byte) msg.charAt(2);
                    comboChanceStep = (byte) msg.charAt(3);
                    spawnChanceA = (byte) msg.charAt(4);
                    spawnChanceB = (byte) msg.charAt(5);
                    spawnChanceC = (byte) msg.charAt(6);
                    startRows = (byte) msg.charAt(7);
                    if (!initialized) {
                        initialized = true;
                        char count;
                        // Character 8 gives the option count. Options start at index 10, each ends
                        // at character 65534, and each gets its index and a dot as prefix.
                        BaseCanvas.options = new String[count = msg.charAt(8)];
                        int pos = 10;
                        for (int k = 0; k < count; k++) {
                            int sep = msg.indexOf(65534, pos);
                            BaseCanvas.options[k] = new StringBuffer().append("").append(k).append(".")
                                    .append(msg.substring(pos, sep)).toString();
                            pos = sep + 1;
                        }
                    }
                    String[] prefixes = {"", "", "", ""};
                    // Rebuilds ticker lines for every other occupied seat and nulls the rest, so
                    // `advanceTicker` skips them.
                    for (int k = 0; k < slotEmpty.length; k++) {
                        if (!slotEmpty[k] && k != mySlot) {
                            tickerTexts[k] = (GameScreen.showSeatDirections ? prefixes[k] : String.valueOf(k + 1).concat(""))
                                    .concat("").concat(slotNames[k]).concat("").concat(String.valueOf(slotScores[k]))
                                    .concat("").concat(GameFlow.rankTitle(slotScores[k]));
                        } else {
                            tickerTexts[k] = null;
                        }
                    }
                    System.gc();
                    Thread.yield();
                    // Phase 0 makes the next `update` call `startRound`.
                    phase = 0;
                    GameFlow.showScreen((byte) 18, null, null);
                    return;
                }
            case 147010:
                applyRoundResult(msg, true);
                return;
            case 147011:
                applyRoundResult(msg, false);
                return;
            case 147012:
                // Marks the named seat as lost if the slot is in range.
                if (msg.charAt(0) < slotLost.length) {
                    slotLost[msg.charAt(0)] = true;
                    redrawPlayers = true;
                }
                return;
            case 147030:
                {
                    char slot = msg.charAt(0);
                    char points = msg.charAt(1);
                    // Other seats' points come from the server, while this player's own value is
                    // kept locally by `addPoints`.
                    if (slot != mySlot && slot < slotPoints.length) {
                        slotPoints[slot] = points;
                    }
                    redrawList = true;
                    return;
                }
            case 147040:
                // Attacks are queued only during normal play, when they target this player, come
                // from someone else and this player is still in. All other cases fall through and
                // are dropped.
                if (phase == 1) {
                    char sender = msg.charAt(0);
                    char target;
                    if ((target = msg.charAt(1)) == mySlot && sender != mySlot && !slotLost[mySlot]) {
                        char spell = msg.charAt(2);
                        incomingQueue.addElement(new StringBuffer().append(String.valueOf(sender))
                                .append(spell).toString());
                        return;
                    }
                }
                break;
            case 147050:
                {
                    char sender = msg.charAt(0);
                    byte rises = (byte) msg.charAt(1);
                    // Accepts rows only from another player on a different team, or from one whose
                    // team value is 0 or 1. A newer message replaces a count not yet applied.
                    if (sender != mySlot && sender < slotTeams.length
                            && (slotTeams[sender] != slotTeams[mySlot] || slotTeams[sender] == 1
                            || slotTeams[sender] == 0)) {
                        pendingRises = rises;
                        return;
                    }
                    break;
                }
            case 147100:
                BaseCanvas.scrollQueue.addElement(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the result phase and parses the result message. The message has three sections
     * separated by character 65534: scores, bonuses and free text. Within the first two sections,
     * entries end with character 65533 and begin with slot, sign and amount characters, where sign
     * 0 means a gain.
     */
    private synchronized void applyRoundResult(String msg, boolean won) {
        // Elapsed seconds are computed here only if play was still running. After `markSelfLost`
        // has already converted `startTime`, it must not be converted again.
        if (phase == 1 || phase == 6) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        if (won) {
            phase = 3;
            winCount++;
        } else {
            phase = 4;
            loseCount++;
        }
        if (GameFlow.musicEnabled) {
            GameFlow.stopMusic();
        }
        int sep1 = msg.indexOf(65534);
        int sep2 = msg.indexOf(65534, sep1 + 1);
        String scoreText = msg.substring(0, sep1);
        String bonusText = msg.substring(sep1 + 1, sep2);
        pendingMessage = msg.substring(sep2 + 1);
        int end;
        for (int pos = 0; (end = scoreText.indexOf(65533, pos)) != -1; pos = end + 1) {
            String part;
            char slot = (part = scoreText.substring(pos, end)).charAt(0);
            if (slot >= slotScores.length) {
                continue;
            }
            char sign = part.charAt(1);
            char amount = part.charAt(2);
            // A gain of 15 for slot 2 adds 15 to its score and records a delta of 15. A loss
            // records the negative amount, and this player's global score is clamped at 0.
            if (sign == '\0') {
                slotScores[slot] += amount;
                slotDeltas[slot] = amount;
                if (slot == mySlot) {
                    GameFlow.myScore += amount;
                    GameFlow.myRounds++;
                    GameFlow.myWins++;
                    GameFlow.gamesPlayed++;
                }
            } else {
                slotScores[slot] -= amount;
                slotDeltas[slot] = -amount;
                if (slot == mySlot) {
                    GameFlow.myScore -= amount;
                    if (GameFlow.myScore < 0) {
                        GameFlow.myScore = 0;
                    }
                    GameFlow.lossCount++;
                    GameFlow.gamesPlayed++;
                }
            }
        }
        rankLabels = new String[slotIcons.length];
        char myBonus = '\0';
        char myGold = '\0';
        for (int pos = 0; (end = bonusText.indexOf(65533, pos)) != -1; pos = end + 1) {
            String part;
            char slot = (part = bonusText.substring(pos, end)).charAt(0);
            if (slot >= rankLabels.length || slot >= slotScores.length) {
                continue;
            }
            // In a bonus entry, character 3 is skipped and character 4 is gold. A positive bonus
            // also adds to the seat's score and becomes part of its ranking label.
            char sign = part.charAt(1);
            char amount = part.charAt(2);
            part.charAt(3);
            char gold = part.charAt(4);
            if (sign == '\0' && amount > '\0') {
                rankLabels[slot] = new StringBuffer().append("(+").append((int) amount).append(")").toString();
                slotScores[slot] += amount;
            }
            if (slot == mySlot) {
                myBonus = amount;
                myGold = gold;
                GameFlow.myCrystals += gold;
                GameFlow.myCrystalsTotal += gold;
            }
        }
        // Copies arrays so later seat changes do not alter the ranking being shown.
        rankIcons = new Image[slotIcons.length];
        System.arraycopy(slotIcons, 0, rankIcons, 0, slotIcons.length);
        rankScores = new int[slotScores.length];
        System.arraycopy(slotScores, 0, rankScores, 0, slotScores.length);
        rankDeltas = new int[slotDeltas.length];
        System.arraycopy(slotDeltas, 0, rankDeltas, 0, slotDeltas.length);
        for (int k = 0; k < rankLabels.length; k++) {
            rankLabels[k] = new StringBuffer().append(slotNames[k]).append("").append(slotDeltas[k])
                    .append(rankLabels[k] == null ? "" : rankLabels[k]).append("").append(slotScores[k]).toString();
        }
        for (int k = 0; k < slotReady.length; k++) {
            slotReady[k] = false;
        }
        // Preselects this player's current team for the seat screen; teams count from 1.
        selectedTeam = slotTeams[mySlot] - 1;
        // When there is free text, a bonus or gold, that text is wrapped first and `resultPending`
        // holds the statistics until the next key press. Otherwise the statistics are wrapped at
        // once at the end.
        if (pendingMessage.equals("") && myBonus <= '\0' && myGold <= '\0') {
            resultPending = false;
        } else {
            String text = "";
            resultPending = true;
            if (!pendingMessage.equals("")) {
                text = new StringBuffer().append(text).append("").append(pendingMessage).toString();
            }
            if (myBonus > '\0' || myGold > '\0') {
                text = new StringBuffer().append(text).append("").toString();
            }
            if (myBonus > '\0') {
                text = new StringBuffer().append(text).append("").append((int) myBonus).toString();
            }
            if (myGold > '\0') {
                text = new StringBuffer().append(text).append("").append((int) myGold).toString();
            }
            GameScreen.addWrappedLines(text, resultLines, 116);
        }
        // Splits the elapsed seconds, so 135 seconds gives 2 minutes and 15 seconds.
        int minutes = (int) (startTime / 60L);
        int seconds = (int) (startTime % 60L);
        resultText = new StringBuffer().append("").append(minutes)
                .append("").append(seconds).append("")
                .append(slotPoints[mySlot]).append("").append(spellsCast)
                .append("").append(spellsReceived)
                .append("").append(winCount + loseCount)
                .append("").append(winCount).append("").append(loseCount)
                .append("").toString();
        if (!resultPending) {
            GameScreen.addWrappedLines(resultText, resultLines, 116);
        }
    }

    /**
     * Resets per-round state and the shared message bar, then reseeds the board with the current
     * `startRows` and places the cursor at x 40. The ticker index is set to the last entry first,
     * so `advanceTicker` wraps to the first occupied one.
     */
    private void startRound() {
        requestRedraw();
        scrollOffset = 0;
        resultLines.removeAllElements();
        tickerIndex = tickerTexts.length - 1;
        advanceTicker();
        pendingMessage = null;
        selectedTeam = 0;
        selfReady = false;
        GameScreen.awaitingSeatReply = false;
        resultPending = false;
        selectionActive = false;
        spellsCast = 0;
        spellsReceived = 0;
        startTime = System.currentTimeMillis();
        resultText = null;
        selectedIndex = 0;
        textScrollX = 40;
        effectActive = false;
        GameScreen.resetKeys(false);
        shownSpell = -1;
        autoCastTick = 0;
        incomingTick = 0;
        incomingActive = false;
        incomingQueue.removeAllElements();
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        for (int i = 0; i < slotPoints.length; i++) {
            slotPoints[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            spellSlots[i] = -1;
        }
        subState = 0;
        repaintAll = true;
        clearBoard();
        resetHeld();
        setSpriteIndex(0);
        seedBoard(startRows);
        setCursorPos((short) 40, (short) 79);
        resetNotes();
        bonusPoints = 0;
        cursorMode = 0;
        riseTimer = 0;
        for (int i = 0; i < slotLost.length; i++) {
            slotLost[i] = false;
        }
    }

    /**
     * Draws the spell banner only on the paint where `effectTimer` is 1, right after the effect
     * starts. Once the effect expires, `requestRedraw` clears the banner and repaints everything.
     */
    private void drawSpellHint(Graphics graphics) {
        if (shownSpell != -1) {
            if (effectActive && effectTimer == 1) {
                drawSpellName(graphics, shownSpell);
                return;
            }
            if (!effectActive) {
                requestRedraw();
            }
        }
    }

    /**
     * Spells below 25 use one three-band palette and spells 25 and 26 another. Nothing is drawn
     * while the option picker owns the bar.
     */
    private void drawSpellName(Graphics graphics, int spell) {
        if (subState != 2) {
            graphics.setColor(0);
            graphics.drawRect(19, 114, 89, 13);
            if (shownSpell < 25) {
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
            String label = null;
            switch (spell) {
                case 22:
                    label = "";
                    break;
                case 23:
                    label = "";
                    break;
                case 24:
                    label = "";
                    break;
                case 25:
                    label = "";
                    break;
                case 26:
                    label = "";
                    break;
                default:
                    break;
            }
            GameScreen.drawOutlinedText(graphics, 5376883, 16777215, 16777215, label, 64, 121, 17);
        }
    }

    /**
     * Repaints the two 9x9 soft-key icons on request. Frames 0 and 1 show in normal input, and
     * frames 2 and 3 in sub-modes 1 and 2.
     */
    private void drawButtons(Graphics graphics) {
        if (redrawButtons) {
            redrawButtons = false;
            graphics.setClip(4, 116, 9, 9);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            graphics.setClip(115, 116, 9, 9);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            GameScreen.setFullClip(graphics);
            if (subState == 0) {
                GameScreen.drawImageClamped(graphics, buttonSheet, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(graphics, buttonSheet, 115, 116, 9, 9, 1);
                return;
            }
            if (subState == 1 || subState == 2) {
                GameScreen.drawImageClamped(graphics, buttonSheet, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(graphics, buttonSheet, 115, 116, 9, 9, 3);
            }
        }
    }

    /**
     * Called from `checkDanger` only, which runs solely in phase 1. It moves to phase 2, converts
     * `startTime` to elapsed seconds, marks this seat lost and tells the server.
     */
    private synchronized void markSelfLost() {
        if (phase == 1) {
            phase = 2;
        }
        slotLost[mySlot] = true;
        redrawPlayers = true;
        redrawList = true;
        shownSpell = -1;
        if (phase == 2) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        GameFlow.sendCommand("");
    }

    /**
     * Starts the banner for a spell that hits this player. Spell 25 stuns the cursor through
     * `cursorMode` 2, and spell 26 raises one row at once. `requestRedraw` must come first because
     * it resets `shownSpell`.
     */
    private void showSpellEffect(int spell) {
        requestRedraw();
        shownSpell = (byte) spell;
        effectTimer = 0;
        effectActive = true;
        switch (spell) {
            case 25:
                cursorMode = 2;
                return;
            case 26:
                riseRow();
                break;
            default:
                break;
        }
    }

    /**
     * When all five places are taken, the spell is discarded.
     */
    private void queueSpell(int spell) {
        for (int i = 0; i < 5; i++) {
            if (spellSlots[i] == -1) {
                spellSlots[i] = (byte) spell;
                return;
            }
        }
    }

    /**
     * The banner effect lasts 21 frames. Every 8th frame the front queued spell is cast with
     * automatic targeting, so casting needs no key press.
     */
    private void tickSpellTimers() {
        if (effectActive) {
            effectTimer++;
            if (effectTimer > 20) {
                effectTimer = 0;
                effectActive = false;
            }
        }
        autoCastTick++;
        if (autoCastTick > 7) {
            autoCastTick = 0;
            if (spellSlots[0] != -1) {
                castQueuedSpell(-1);
            }
        }
        idleTick++;
        if (idleTick > 5) {
            idleTick = 0;
        }
    }

    /**
     * Board input acts only on an idle board. In phase 1 it is blocked while stunned: up drops the
     * held tiles, down picks up, and left or right move one 12-pixel column. In phase 6 the number
     * keys pick a tile by note. Soft keys are ignored for 20 frames after an unlock.
     */
    private void handleInput() {
        if (subState == 0) {
            if ((GameScreen.leftPressed || GameScreen.rightPressed || GameScreen.upPressed || GameScreen.downPressed
                    || GameScreen.firePressed) && GameFlow.musicEnabled) {
                GameFlow.stopMusic();
            }
            if (boardState == 1) {
                if (phase == 1 && cursorMode != 2) {
                    if (GameScreen.upPressed) {
                        dropHeld();
                    } else if (GameScreen.downPressed) {
                        pickUpColumn();
                    } else if (GameScreen.leftPressed) {
                        moveCursor((byte) -12, (byte) 0);
                    } else if (GameScreen.rightPressed) {
                        moveCursor((byte) 12, (byte) 0);
                    }
                } else if (phase == 6 && boardState == 1) {
                    if (keyOneDown) {
                        pickByNote((byte) 1);
                    } else if (keyTwoDown) {
                        pickByNote((byte) 2);
                    } else if (keyThreeDown) {
                        pickByNote((byte) 3);
                    } else if (keyFourDown) {
                        pickByNote((byte) 4);
                    } else if (keyFiveDown) {
                        pickByNote((byte) 5);
                    } else if (keySixDown) {
                        pickByNote((byte) 6);
                    } else if (keySevenDown) {
                        pickByNote((byte) 7);
                    }
                }
            }
            // Soft-left shows a fixed alert, and soft-right opens the option picker.
            if (phase == 1 && !unlockGrace) {
                if (GameScreen.softLeftPressed) {
                    GameFlow.showAlert(new StringBuffer().append(String.valueOf('\0')).append('\0')
                            .append("\u5f53\u524d\u6e38\u620f\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5\uff01\u4e0d\u80fd\u624b\u52a8\u53d1\u9001\uff01")
                            .toString());
                    return;
                }
                if (GameScreen.softRightPressed) {
                    subState = 2;
                    requestRedraw();
                    redrawButtons = true;
                    return;
                }
            }
        } else if (subState == 2) {
            // The option index is clamped at both ends. Fire or soft-left sends "47100" followed
            // by the index character and closes the picker, and soft-right closes it without
            // sending.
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
                    GameFlow.sendCommand(new StringBuffer().append("47100").append((char) BaseCanvas.optionIndex)
                            .toString());
                    subState = 0;
                    redrawButtons = true;
                    return;
                }
                if (GameScreen.softRightPressed) {
                    subState = 0;
                    redrawButtons = true;
                    return;
                }
            }
        } else if (subState == 1) {
            // Number keys 1 to 4 aim at that seat if it exists and is occupied. Fire or soft-left
            // choose automatically, and soft-right cancels.
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1) {
                if (!slotEmpty[0]) {
                    castQueuedSpell(0);
                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2) {
                if (!slotEmpty[1]) {
                    castQueuedSpell(1);
                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3) {
                if (slotEmpty.length > 2 && !slotEmpty[2]) {
                    castQueuedSpell(2);
                    return;
                }
            } else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4) {
                if (slotEmpty.length > 3 && !slotEmpty[3]) {
                    castQueuedSpell(3);
                    return;
                }
            } else {
                if (GameScreen.firePressed) {
                    castQueuedSpell(-1);
                    return;
                }
                if (GameScreen.softLeftPressed) {
                    castQueuedSpell(-1);
                    return;
                }
                if (GameScreen.softRightPressed) {
                    subState = 0;
                    redrawButtons = true;
                }
            }
        }
    }

    // target -1 picks a target automatically
    private void castQueuedSpell(int target) {
        // An empty queue only closes the target mode.
        if (spellSlots[0] != -1) {
            if (target == -1) {
                // Automatic choice goes to the opponent with the most points among seats that are
                // occupied, still in, and on another team or with team 0 or 1. Because ties use
                // >=, the later slot wins. If nobody qualifies, slot 0 is used. Spells 0 and 1 aim
                // at this player and show their effect locally.
                if (spellSlots[0] != 0 && spellSlots[0] != 1) {
                    int best = 0;
                    int bestSlot = 0;
                    for (int k = 0; k < slotEmpty.length; k++) {
                        if (!slotEmpty[k] && k != mySlot && !slotLost[k]
                                && (slotTeams[k] != slotTeams[mySlot] || slotTeams[k] == 1 || slotTeams[k] == 0)
                                && slotPoints[k] >= best) {
                            best = slotPoints[k];
                            bestSlot = k;
                        }
                    }
                    target = bestSlot;
                } else {
                    showSpellEffect(spellSlots[0]);
                    target = mySlot;
                }
            } else if (target == mySlot) {
                showSpellEffect(spellSlots[0]);
            }
            // The cast is sent only during normal play, as "47040" followed by target and spell
            // characters. The queue then shifts left by one either way.
            if (phase == 1) {
                GameFlow.sendCommand(new StringBuffer().append("47040").append((char) target)
                        .append((char) spellSlots[0]).toString());
            }
            for (int k = 0; k < spellSlots.length - 1; k++) {
                spellSlots[k] = spellSlots[k + 1];
            }
            spellSlots[spellSlots.length - 1] = -1;
            spellsCast++;
        }
        subState = 0;
        redrawButtons = true;
    }

    /**
     * Seat events: 0 someone sat, 2 someone left, 4 ready, 5 not ready. Any event for this
     * player's slot ends the wait for a seat reply.
     */
    public final void updateSeat(int slot, String info, int type) {
        synchronized (this) {
            if (slot == mySlot) {
                GameScreen.awaitingSeatReply = false;
            }
            switch (type) {
                case 0:
                    loadSlot(slot, info);
                    slotReady[slot] = false;
                    break;
                case 2:
                    slotEmpty[slot] = true;
                    slotIcons[slot] = null;
                    slotSmallIcons[slot] = null;
                    slotNames[slot] = null;
                    slotTeams[slot] = 0;
                    slotReady[slot] = false;
                    // The leaving seat's ticker entry is removed and the ticker moves on, so the
                    // removed text is not shown again.
                    tickerTexts[slot] = null;
                    requestRedraw();
                    advanceTicker();
                    break;
                case 4:
                    if (slot == mySlot) {
                        selfReady = true;
                    }
                    slotReady[slot] = true;
                    loadSlot(slot, info);
                    break;
                case 5:
                    if (slot == mySlot) {
                        selfReady = false;
                    }
                    slotReady[slot] = false;
                    loadSlot(slot, info);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds one seat's data and icons from its info string, using the same fields as first
     * setup. The 22x22 icon is the team's chair frame with glyphs on top. The 18x18 small icon
     * starts from the background at offset 108,3, with glyphs drawn over it.
     */
    private void loadSlot(int slot, String info) {
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();
        slotEmpty[slot] = false;
        slotNames[slot] = GameScreen.extractField(info, 11);
        slotScores[slot] = Integer.parseInt(GameScreen.extractField(info, 7));
        slotTeams[slot] = Integer.parseInt(GameScreen.extractField(info, 18));
        Image image = Image.createImage(22, 22);
        Graphics iconGraphics = image.getGraphics();
        GameScreen.drawImageUnclamped(iconGraphics, chairImage, 0, 0, 22, 22, slotTeams[slot]);
        GameScreen.drawGlyphText(iconGraphics, 2, 3, GameScreen.extractField(info, 15));
        slotIcons[slot] = null;
        slotIcons[slot] = image;
        Image smallImage = Image.createImage(18, 18);
        Graphics smallGraphics = smallImage.getGraphics();
        smallGraphics.drawImage(backgroundImage, -108, -3, 0);
        GameScreen.drawGlyphText(smallGraphics, 0, 0, GameScreen.extractField(info, 15));
        slotSmallIcons[slot] = null;
        slotSmallIcons[slot] = smallImage;
        System.gc();
        Thread.yield();
    }

    // Moves the ticker to the next non-empty entry, wrapping around once.
    private void advanceTicker() {
        // Starts the text at x 109, the right end of the bar. The scan skips the current index
        // and, on reaching the last entry, restarts once from 0. With only entry 2 filled out of
        // 4, it visits 3, wraps, passes 0 and 1, and lands on 2 again.
        tickerX = 109;
        int wrapped = 0;
        for (int k = tickerIndex; k < tickerTexts.length; k++) {
            if (tickerTexts[k] != null && tickerIndex != k) {
                tickerIndex = k;
                break;
            }
            if (k == tickerTexts.length - 1 && wrapped == 0) {
                wrapped = 1;
                k = -1;
                tickerIndex = tickerTexts.length - 1;
            }
        }
        if (tickerTexts[tickerIndex] != null) {
            tickerWidth = GameScreen.font.stringWidth(tickerTexts[tickerIndex]);
        }
        tickerTick = 0;
    }

    /**
     * `blinkFrame` cycles 0 to 5. Values 0 to 2 show image frame 0 and 3 to 5 show frame 1, so the
     * button blinks every three paints.
     */
    private void drawPushButton(Graphics graphics) {
        blinkFrame++;
        if (blinkFrame > 5) {
            blinkFrame = 0;
        }
        graphics.setColor(8433872);
        graphics.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(graphics, pushButtonImage, 59, 113, 10, 13, blinkFrame <= 2 ? 0 : 1);
    }

    private void drawWaitingNotice(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(7, 18, 90, 20);
        graphics.setColor(3355443);
        graphics.drawRect(7, 18, 89, 19);
        GameScreen.drawImageClamped(graphics, titleIcon, 9, 22, 24, 14, 0);
        GameScreen.drawOutlinedText(graphics, 16777215, 26316, 26316, "", 38, 28, 0);
    }

    /**
     * Handles one attack at a time. The attacker's icon blinks for 21 frames, then the spell is
     * applied and counted as received. The next queued entry starts on a following frame.
     */
    private void updateIncomingSpell() {
        if (incomingActive) {
            incomingTick++;
            if (incomingTick > 20) {
                showSpellEffect(incomingSpell);
                spellsReceived++;
                incomingActive = false;
            }
        } else if (!incomingActive && incomingQueue.size() > 0) {
            String entry = (String) incomingQueue.firstElement();
            incomingQueue.removeElementAt(0);
            attackerSlot = entry.charAt(0);
            incomingSpell = entry.charAt(1);
            incomingTick = 0;
            incomingActive = true;
        }
    }

    /**
     * Server text moves 20 pixels every 10 frames and ends once it has passed the bar's left edge,
     * which triggers a full repaint. A new text starts only when no notice or banner is up. Its
     * first character is dropped before display.
     */
    private void updateScrollText() {
        if (!BaseCanvas.noticeActive && subState != 2 && BaseCanvas.scrolling && shownSpell == -1) {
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
        } else if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling && !BaseCanvas.scrollQueue.isEmpty()
                && shownSpell == -1) {
            String text = (String) BaseCanvas.scrollQueue.firstElement();
            BaseCanvas.scrollQueue.removeElementAt(0);
            text.charAt(0);
            BaseCanvas.scrollText = text.substring(1);
            BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
            BaseCanvas.scrollX = 109;
            BaseCanvas.scrolling = true;
        }
    }

    private void updateNotice() {
        if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0 && shownSpell == -1) {
            BaseCanvas.noticeText = (String) BaseCanvas.noticeQueue.firstElement();
            BaseCanvas.noticeQueue.removeElementAt(0);
            // Notice format: character 0 selects the bar colour, character 2 the text colour
            // index, and the text follows the first character 65535.
            BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
            BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
            int sep = BaseCanvas.noticeText.indexOf(65535);
            BaseCanvas.noticeText = BaseCanvas.noticeText.substring(sep + 1);
            BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX = 109;
            BaseCanvas.noticeActive = true;
            requestRedraw();
            return;
        }
        // Notices move 40 pixels every 5 frames. A full repaint follows only when no other notice
        // is queued, because starting the next notice repaints anyway.
        if (BaseCanvas.noticeActive && subState != 2 && shownSpell == -1) {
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
     * Repaints the whole background or only the board rectangle, then clears the request.
     */
    private void drawBackground(Graphics graphics) {
        if (repaintAll) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            repaintAll = false;
        }
        if (repaintBoardArea) {
            graphics.setClip(4, 4, boardBackImage.getWidth(), boardBackImage.getHeight());
            graphics.drawImage(backgroundImage, 0, 0, 0);
            GameScreen.setFullClip(graphics);
            repaintBoardArea = false;
        }
    }

    /**
     * Raises a row every 120 frames of normal play. If the board is busy, the timer is held at 119
     * so the rise is retried on each following frame until the board is idle.
     */
    private void tickRiseTimer() {
        if (phase == 1) {
            riseTimer++;
            if (riseTimer == 120 && boardState == 1) {
                riseTimer = 0;
                riseRow();
                return;
            }
            if (riseTimer == 120) {
                riseTimer--;
            }
        }
    }

    /**
     * Runs match and chain resolution during normal play. Placed cells are searched for groups of
     * four or more; such a group flashes for one frame and is removed on the next. Removed magic
     * cells start a chain in `boardState` 2. After a collapse, moved cells count as placed, so new
     * groups cascade, and when nothing is left the board goes idle.
     */
    private void updateBoard() {
        if (phase == 1) {
            if (placedCols.length != 0 && boardState != 2) {
                if (boardState != 0) {
                    boardState = 0;
                }
                if (groupCols.length < 4) {
                    findGroups();
                    return;
                }
                byte firstKind = -1;
                clearStep++;
                // The first clear frame bumps each plain tile to its next frame as a flash. The
                // note for the group's first cell's kind is collected. Magic cells keep their
                // look.
                if (clearStep == 1) {
                    for (byte k = 0; k < groupCols.length; k++) {
                        byte col = groupCols[k];
                        byte row = groupRows[k];
                        byte value = getCell(col, row);
                        if (firstKind == -1) {
                            if (value < 0) {
                                firstKind = magicBase(value);
                            } else {
                                firstKind = value;
                            }
                        }
                        if (value > 0) {
                            setCell(col, row, (byte) (value + 1));
                        }
                    }
                    collectNote(firstKind);
                    playMagicSound();
                }
                // The second frame records magic cells before zeroing, scores 2 points per cell,
                // and either collapses the board or hands the magic over to the chain state.
                if (clearStep == 2) {
                    clearStep = 0;
                    resetMagicBuffers();
                    for (byte k = 0; k < groupCols.length; k++) {
                        byte col = groupCols[k];
                        byte row = groupRows[k];
                        if (isMagicCell(col, row)) {
                            byte value = getCell(col, row);
                            magicCols = appendByte(magicCols, col);
                            magicRows = appendByte(magicRows, row);
                            magicKinds = appendByte(magicKinds, value);
                        }
                        setCell(col, row, (byte) 0);
                    }
                    chainCount++;
                    if (chainCount > 1) {
                        comboFlash = true;
                    }
                    addPoints((byte) (groupCols.length * 2));
                    resetGroup();
                    if (magicCols.length == 0) {
                        collapseBoard();
                        return;
                    }
                    boardState = 2;
                    return;
                }
            } else if (boardState == 2) {
                if (magicCols.length == 0) {
                    collapseBoard();
                    boardState = 0;
                    return;
                }
                chainStep++;
                // The first chain step expands each magic cell into the cells it destroys and
                // flashes the plain ones.
                if (chainStep == 1) {
                    resetBlastBuffers();
                    for (byte k = 0; k < magicCols.length; k++) {
                        triggerMagic(magicCols[k], magicRows[k], magicKinds[k]);
                    }
                    if (blastCols.length != 0) {
                        for (byte k = 0; k < blastCols.length; k++) {
                            byte col = blastCols[k];
                            byte row = blastRows[k];
                            byte value;
                            if ((value = getCell(col, row)) > 0) {
                                setCell(col, row, (byte) (value + 1));
                            }
                        }
                    }
                } else if (chainStep == 2) {
                    chainStep = 0;
                    magicFlash = true;
                    resetNextMagicBuffers();
                    for (byte k = 0; k < blastCols.length; k++) {
                        byte col = blastCols[k];
                        byte row = blastRows[k];
                        if (isMagicCell(col, row)) {
                            byte value = getCell(col, row);
                            nextMagicCols = appendByte(nextMagicCols, col);
                            nextMagicRows = appendByte(nextMagicRows, row);
                            nextMagicKinds = appendByte(nextMagicKinds, value);
                        }
                        setCell(col, row, (byte) 0);
                    }
                    addPoints((byte) (blastCols.length * 2));
                    magicCols = nextMagicCols;
                    magicRows = nextMagicRows;
                    magicKinds = nextMagicKinds;
                    return;
                }
            } else if (boardState != 1) {
                boardState = 1;
                if (chainCount != 0) {
                    if (chainCount >= comboMinChain) {
                        spawnMagic();
                    }
                    chainCount = 0;
                }
            }
        }
    }

    // Locks the board once all seven notes are collected and unlocks them one by one.
    private void updateNoteLock() {
        // The check runs only on an idle board, and phase 6 stays set only if all seven notes are
        // collected.
        if (phase == 1) {
            if (boardState == 1) {
                phase = 6;
                for (byte k = 0; k < noteCollected.length; k++) {
                    if (!noteCollected[k]) {
                        phase = 1;
                        break;
                    }
                }
            }
            if (phase == 6) {
                repaintBoardBack = true;
                markBoardDirty();
            }
        } else if (phase == 6) {
            // Every 10 frames, the lowest collected note is reset. Resetting the last one, index
            // 6, takes 70 frames in all. It returns to phase 1 with the soft-key grace period,
            // finishes any pick in progress, and moves the cursor back to y 79.
            unlockTick++;
            if (unlockTick == 10) {
                unlockTick = 0;
                for (byte k = 0; k < noteCollected.length; k++) {
                    if (noteCollected[k]) {
                        resetNote(k);
                        if (k == noteCollected.length - 1) {
                            phase = 1;
                            unlockGrace = true;
                            if (pickStep != 0) {
                                pickStep = 0;
                                setCell(pickCol, pickRow, (byte) 0);
                                addPoints((byte) 2);
                            }
                            if (cursorY != 79) {
                                moveCursor((byte) 0, (byte) (79 - cursorY));
                            }
                            setSpriteIndex(0);
                            repaintBoardArea = true;
                            markBoardDirty();
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * A pick set up by `pickByNote` takes three frames. Frame 1 flashes the tile, and frame 3
     * removes it, scores 2 points, restores the column art and makes the board idle again.
     */
    private void updatePick() {
        if (phase == 6 && boardState == 0) {
            pickStep++;
            byte value;
            if ((value = getCell(pickCol, pickRow)) > 0 && pickStep == 1) {
                setCell(pickCol, pickRow, (byte) (getCell(pickCol, pickRow) + 1));
            }
            if (pickStep == 3) {
                pickStep = 0;
                setCell(pickCol, pickRow, (byte) 0);
                addPoints((byte) 2);
                restorePick = true;
                boardState = 1;
            }
        }
    }

    /**
     * In normal play the cursor toggles frames 0 and 1 every two frames. After a pick or drop it
     * shows frame 2 for one step. A stun shows frame 3 for 50 frames, then restores frame 0 with a
     * full repaint. In phase 6 the cursor shows frame 4 and bobs 6 pixels every two frames.
     */
    private void updateCursorAnim() {
        if (phase == 1) {
            if (cursorMode != 2) {
                cursorAnimTick++;
                if (cursorAnimTick == 2) {
                    cursorAnimTick = 0;
                    cursorDirty = true;
                    if (cursorMode == 0) {
                        setSpriteIndex((spriteIndex + 1) % 2);
                        return;
                    }
                    if (cursorMode == 1) {
                        if (spriteIndex == 2) {
                            cursorMode = 0;
                            return;
                        }
                        setSpriteIndex(2);
                        return;
                    }
                }
            } else {
                stunTick++;
                if (stunTick == 1) {
                    setSpriteIndex(3);
                    cursorDirty = true;
                }
                if (stunTick == 50) {
                    stunTick = 0;
                    cursorMode = 0;
                    setSpriteIndex(0);
                    clearPrevCursor = true;
                    requestRedraw();
                }
            }
        } else if (phase == 6) {
            cursorAnimTick++;
            setSpriteIndex(4);
            if (cursorAnimTick == 2) {
                cursorAnimTick = 0;
                if (cursorY == 79) {
                    moveCursor((byte) 0, (byte) -6);
                    return;
                }
                moveCursor((byte) 0, (byte) 6);
            }
        }
    }

    /**
     * Every two frames the held kind moves between its base frame and base+2, for example 4 to 6
     * to 4. `canPickUp` still finds the base in either phase.
     */
    private void updateHeldBlink() {
        if (heldKind != -1) {
            heldBlinkTick++;
            if (heldBlinkTick == 2) {
                heldBlinkTick = 0;
                if ((heldKind - 1) % 3 == 0) {
                    heldKind += 2;
                } else {
                    heldKind -= 2;
                }
                redrawHeld = true;
            }
        }
    }

    // Row 10 filled shows the warning line, row 11 filled loses the round.
    private void checkDanger() {
        // Runs only on an idle board outside phase 6. The warning line appears once when row 10
        // fills and is cleared once when row 10 empties.
        if (phase != 6 && boardState == 1) {
            int filled = 0;
            for (byte col = 0; col < 8; col++) {
                if (getCell(col, (byte) 10) != 0) {
                    filled = 1;
                }
                if (getCell(col, (byte) 11) != 0) {
                    markSelfLost();
                    break;
                }
            }
            if (!dangerShown && filled == 1) {
                dangerShown = true;
                dangerLine = true;
                return;
            }
            if (dangerShown && filled == 0) {
                dangerShown = false;
                dangerLine = false;
                clearDangerLine = true;
            }
        }
    }

    /**
     * Every 50 frames, sends this player's points as one character and redraws the points list.
     */
    private void tickSync() {
        syncTick++;
        if (syncTick == 50) {
            syncTick = 0;
            GameFlow.sendCommand(new StringBuffer().append("47030").append((char) slotPoints[mySlot]).toString());
            redrawList = true;
        }
    }

    /**
     * Applies opponent rows only on an idle board in normal play; otherwise they wait.
     */
    private void applyPendingRises() {
        if (pendingRises != -1 && boardState == 1 && phase == 1) {
            for (byte k = 0; k < pendingRises; k++) {
                riseRow();
            }
            pendingRises = -1;
        }
    }

    /**
     * Plays overlay frames 0, 1 and 0 over six ticks. Each tick dirties board columns 2 to 5 and
     * rows 1 to 3, pixels 28 to 76 by 10 to 28, which lie under the overlay, so cells repaint
     * before the overlay is drawn on top. The last tick dirties them alone, which erases the
     * overlay.
     */
    private void tickMagicFlash() {
        if (magicFlash) {
            magicFlashTick++;
            if (magicFlashTick < 2) {
                setMagicFrame((byte) 0);
                markEffectArea();
                return;
            }
            if (magicFlashTick >= 2 && magicFlashTick < 4) {
                setMagicFrame((byte) 1);
                markEffectArea();
                return;
            }
            if (magicFlashTick >= 4 && magicFlashTick < 6) {
                setMagicFrame((byte) 0);
                markEffectArea();
                return;
            }
            if (magicFlashTick == 6) {
                magicFlashTick = 0;
                magicFlash = false;
                markEffectArea();
            }
        }
    }

    private void tickComboFlash() {
        if (comboFlash) {
            comboFlashTick++;
            if (comboFlashTick < 2) {
                setComboFrame((byte) 0);
                markEffectArea();
                return;
            }
            if (comboFlashTick >= 2 && comboFlashTick < 4) {
                setComboFrame((byte) 1);
                markEffectArea();
                return;
            }
            if (comboFlashTick >= 4 && comboFlashTick < 6) {
                setComboFrame((byte) 0);
                markEffectArea();
                return;
            }
            if (comboFlashTick == 6) {
                comboFlashTick = 0;
                comboFlash = false;
                markComboArea();
            }
        }
    }

    /**
     * Keeps soft-key actions blocked for 20 frames after the board unlocks.
     */
    private void tickUnlockGrace() {
        if (unlockGrace) {
            unlockGraceTick++;
            if (unlockGraceTick == 20) {
                unlockGraceTick = 0;
                unlockGrace = false;
            }
        }
    }

    /**
     * The tile image must divide into 12x6 frames or the method throws. `tileCount` is the frame
     * count plus one, so a 36x36 image gives 18 frames and a count of 19. Most logic uses rows 0
     * to 11, while `floodGroup` and `drawBoard` span all 15 rows.
     */
    private void initBoard() {
        if (tileImage.getWidth() % 12 == 0 && tileImage.getHeight() % 6 == 0) {
            boardGrid = new byte[15][8];
            dirtyCells = new boolean[15][8];
            for (byte k = 0; k < 120; k++) {
                boardGrid[k / 8][k % 8] = 0;
                dirtyCells[k / 8][k % 8] = false;
            }
            allocTiles((byte) ((byte) (tileImage.getWidth() / 12 * (tileImage.getHeight() / 6)) + 1));
            return;
        }
        throw new IllegalArgumentException();
    }

    // Tile 0 means empty, so frame positions start at index 1.
    private void allocTiles(byte count) {
        short width = (short) tileImage.getWidth();
        short height = (short) tileImage.getHeight();
        this.tileCount = count;
        tileX = new short[this.tileCount];
        tileY = new short[this.tileCount];
        byte index = 1;
        for (short y = 0; y < height; y += 6) {
            for (short x = 0; x < width; x += 12) {
                tileX[index] = x;
                tileY[index] = y;
                index++;
            }
        }
    }

    /**
     * Coordinates outside 8x15 throw. Positive values must be below `tileCount`, while negative
     * magic codes are not range-checked. A cell is marked dirty only when its value actually
     * changes.
     */
    private void setCell(byte col, byte row, byte value) {
        if (col >= 0 && col < 8 && row >= 0 && row < 15) {
            if (value > 0 && value >= tileCount) {
                throw new IndexOutOfBoundsException();
            }
            if (boardGrid[row][col] != value) {
                boardGrid[row][col] = value;
                dirtyCells[row][col] = true;
            }
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    private byte getCell(byte col, byte row) {
        if (col >= 0 && col < 8 && row >= 0 && row < 15) {
            return boardGrid[row][col];
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Works on the column under the cursor: cursor x 4 maps to column 0 and 88 to column 7. It
     * scans from row 11 toward row 0 for the run of same-kind cells nearest the cursor, with magic
     * cells counting as their base kind. Rows 0 to 4 of A,A,B,B,B give a top row of 2 and a count
     * of 3. The run is lifted only if nothing is held or the held kind matches.
     */
    private boolean pickUpColumn() {
        byte col = (byte) (cursorX / 12);
        byte topRow = -1;
        byte count = 0;
        byte kind = -1;
        for (byte row = 11; row >= 0; row--) {
            byte value;
            if ((value = getCell(col, row)) < 0) {
                value = magicBase(getCell(col, row));
            }
            if (value != 0 && (count == 0 || kind == value)) {
                topRow = row;
                count++;
                kind = value;
            } else if (value != 0) {
                break;
            }
        }
        if (canPickUp(count, kind)) {
            cursorMode = 1;
            for (byte row = (byte) (topRow + count - 1); row >= topRow; row--) {
                holdTile(getCell(col, row));
            }
            clearCells(col, topRow, count);
            return true;
        }
        return false;
    }

    private void clearCells(byte col, byte row, byte count) {
        byte n = 0;
        while (n < count) {
            setCell(col, row, (byte) 0);
            n++;
            row++;
        }
    }

    /**
     * Marks only occupied cells in rows 0 to 11. Empty cells are covered by the background repaint
     * that accompanies every call.
     */
    private void markBoardDirty() {
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 12; row++) {
                if (getCell(col, row) != 0) {
                    dirtyCells[row][col] = true;
                }
            }
        }
    }

    private void markCellDirty(byte col, byte row) {
        dirtyCells[row][col] = true;
    }

    /**
     * Writes zeros directly without dirty flags. `startRound` sets `repaintAll` first, so the
     * stale cells are painted over.
     */
    private void clearBoard() {
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 12; row++) {
                if (getCell(col, row) != 0) {
                    boardGrid[row][col] = 0;
                }
            }
        }
    }

    /**
     * Returns the occupied row closest to the cursor, or -1 for an empty column.
     */
    private byte findTopRow(byte col) {
        for (byte row = 11; row >= 0; row--) {
            if (getCell(col, row) != 0) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Returns the first empty row counted from row 0, or -1 when rows 0 to 11 are all occupied.
     */
    private byte findEmptyRow(byte col) {
        for (byte row = 0; row < 12; row++) {
            if (getCell(col, row) == 0) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Repaints each dirty cell at 4 + 12*col, 4 + 6*row. An empty cell gets the background in
     * phase 1 or the board back in phase 6. A magic cell draws its base tile and then the frame
     * whose index equals its type, 22 to 26, on top.
     */
    private void drawBoard(Graphics graphics) {
        short y = 4;
        byte row = 0;
        while (row < boardGrid.length) {
            short x = 4;
            short cols = (short) boardGrid[row].length;
            byte col = 0;
            while (col < cols) {
                byte value = getCell(col, row);
                if (dirtyCells[row][col]) {
                    dirtyCells[row][col] = false;
                    if (value == 0) {
                        if (phase == 1) {
                            drawClipped(graphics, backgroundImage, x, y, 12, 6, x, y, 20);
                        } else if (phase == 6) {
                            drawClipped(graphics, boardBackImage, x, y, 12, 6, x, y, 20);
                        }
                    } else if (value > 0) {
                        drawClipped(graphics, tileImage, tileX[value], tileY[value], 12, 6, x, y, 20);
                    } else if (value < 0) {
                        byte base = magicBase(value);
                        byte type = magicType(value);
                        drawClipped(graphics, tileImage, tileX[base], tileY[base], 12, 6, x, y, 20);
                        drawClipped(graphics, tileImage, tileX[type], tileY[type], 12, 6, x, y, 20);
                    }
                }
                col++;
                x += 12;
            }
            row++;
            y += 6;
        }
    }

    // Magic cells are stored as negative values combining the base tile and the magic type (22..26).
    private static byte encodeMagic(byte base, byte type) {
        // Base 7 with type 24 encodes as -((7-1)/3*5 + 2 + 1) = -13. The seven base kinds give
        // codes from -1 to -35.
        return (byte) -((byte) ((base - 1) / 3) * 5 + (byte) (type - 22) + 1);
    }

    private static byte magicBase(byte value) {
        // For -13 this gives (13-1)/5*3+1 = 7.
        return (byte) ((-value - 1) / 5 * 3 + 1);
    }

    private static byte magicType(byte value) {
        // For -13 this gives 12%5+22 = 24.
        return (byte) ((-value - 1) % 5 + 22);
    }

    private boolean isMagicCell(byte col, byte row) {
        if (getCell(col, row) < 0) {
            return true;
        }
        return false;
    }

    private boolean isBlasted(byte col, byte row) {
        for (byte k = 0; k < blastCols.length; k++) {
            if (blastRows[k] == row && blastCols[k] == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 22 destroys every occupied cell of the row, type 23 every occupied cell of the column
     * in rows 0 to 11, and type 24 the occupied cells on the four sides. Types 22 to 24 show their
     * banner. Types 25 and 26 destroy nothing and are queued as spells to cast.
     */
    private void triggerMagic(byte col, byte row, byte value) {
        byte type;
        switch (type = magicType(value)) {
            case 22:
                for (byte c = 0; c < 8; c++) {
                    if (getCell(c, row) != 0 && !isBlasted(c, row)) {
                        blastCols = appendByte(blastCols, c);
                        blastRows = appendByte(blastRows, row);
                    }
                }
                break;
            case 23:
                for (byte r = 0; r < 12; r++) {
                    if (getCell(col, r) != 0 && !isBlasted(col, r)) {
                        blastCols = appendByte(blastCols, col);
                        blastRows = appendByte(blastRows, r);
                    }
                }
                break;
            case 24:
                if (row != 0 && getCell(col, (byte) (row - 1)) != 0 && !isBlasted(col, (byte) (row - 1))) {
                    blastCols = appendByte(blastCols, col);
                    blastRows = appendByte(blastRows, (byte) (row - 1));
                }
                if (row != 11 && getCell(col, (byte) (row + 1)) != 0 && !isBlasted(col, (byte) (row + 1))) {
                    blastCols = appendByte(blastCols, col);
                    blastRows = appendByte(blastRows, (byte) (row + 1));
                }
                if (col != 0 && getCell((byte) (col - 1), row) != 0 && !isBlasted((byte) (col - 1), row)) {
                    blastCols = appendByte(blastCols, (byte) (col - 1));
                    blastRows = appendByte(blastRows, row);
                }
                if (col != 7 && getCell((byte) (col + 1), row) != 0 && !isBlasted((byte) (col + 1), row)) {
                    blastCols = appendByte(blastCols, (byte) (col + 1));
                    blastRows = appendByte(blastRows, row);
                }
                break;
            default:
                break;
        }
        if (type < 25) {
            requestRedraw();
            shownSpell = type;
            effectTimer = 0;
            effectActive = true;
            return;
        }
        queueSpell(type);
    }

    private void resetMagicBuffers() {
        magicCols = null;
        magicRows = null;
        magicKinds = null;
        magicCols = new byte[0];
        magicRows = new byte[0];
        magicKinds = new byte[0];
    }

    private void resetNextMagicBuffers() {
        nextMagicCols = null;
        nextMagicRows = null;
        nextMagicKinds = null;
        nextMagicCols = new byte[0];
        nextMagicRows = new byte[0];
        nextMagicKinds = new byte[0];
    }

    private void resetBlastBuffers() {
        blastCols = null;
        blastRows = null;
        blastCols = new byte[0];
        blastRows = new byte[0];
    }

    /**
     * Draws a width-by-height piece of the image, starting at srcX,srcY, to destX,destY. It
     * translates, clips to the piece and offsets the image, then restores the caller's clip.
     * Anchor 20 is the MIDP TOP|LEFT combination.
     */
    private static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int anchor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.translate(destX, destY);
        graphics.setClip(0, 0, width, height);
        graphics.drawImage(image, -srcX, -srcY, anchor);
        graphics.translate(-destX, -destY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The cursor sheet must divide into 12x21 frames or the method throws.
     */
    private void initSprite() {
        if (cursorSprite.getWidth() % 12 == 0 && cursorSprite.getHeight() % 21 == 0) {
            buildSpriteFrames();
            return;
        }
        throw new IllegalArgumentException();
    }

    private void buildSpriteFrames() {
        short width = (short) cursorSprite.getWidth();
        short height = (short) cursorSprite.getHeight();
        spriteCount = (byte) ((byte) (width / 12) * (byte) (height / 21));
        spriteXs = new int[spriteCount];
        spriteYs = new int[spriteCount];
        int index = 0;
        for (int y = 0; y < height; y += 21) {
            for (int x = 0; x < width; x += 12) {
                spriteXs[index] = x;
                spriteYs[index] = y;
                index++;
            }
        }
    }

    private void setSpriteIndex(int index) {
        if (index >= 0 && index < spriteCount) {
            this.spriteIndex = index;
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * After the first placement, the old position is remembered so `drawCursor` and `drawHeld` can
     * erase it.
     */
    private void setCursorPos(short x, short y) {
        if (this.cursorX != -30000 && this.cursorY != -30000) {
            prevX = this.cursorX;
            prevY = this.cursorY;
            clearPrevCursor = true;
            clearHeldPrev = true;
        }
        this.cursorX = x;
        this.cursorY = y;
        cursorDirty = true;
    }

    // Horizontal movement wraps around the board edges.
    private void moveCursor(byte dx, byte dy) {
        // Moving right from 88 lands on 4, and left from 4 lands on 88. Vertical moves are not
        // bounded here.
        prevX = cursorX;
        prevY = cursorY;
        cursorX += dx;
        cursorY += dy;
        if (cursorX < 4) {
            cursorX = 88;
        } else if (cursorX > 88) {
            cursorX = 4;
        }
        clearPrevCursor = true;
        clearHeldPrev = true;
        cursorDirty = true;
    }

    /**
     * Erases the old 12x21 box with the background in phase 1 or the board back in phase 6, then
     * draws the current sprite frame.
     */
    private void drawCursor(Graphics graphics) {
        if (cursorDirty) {
            cursorDirty = false;
            if (clearPrevCursor) {
                clearPrevCursor = false;
                graphics.setClip(prevX, prevY, 12, 21);
                if (phase == 1) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                } else if (phase == 6) {
                    graphics.drawImage(boardBackImage, 4, 4, 0);
                }
                GameScreen.setFullClip(graphics);
            }
            GameScreen.drawImageClamped(graphics, cursorSprite, cursorX, cursorY, 12, 21, spriteIndex);
        }
    }

    private boolean canPickUp(byte count, byte kind) {
        // `heldKind - (heldKind - 1) % 3` gives the base kind whether the blink shows base or
        // base+2: 6 gives 6 - 2 = 4.
        if (count != 0 && (heldKind - (heldKind - 1) % 3 == kind || heldKind == -1)) {
            return true;
        }
        return false;
    }

    private void holdTile(byte kind) {
        heldCount++;
        heldTiles = appendByte(heldTiles, kind);
        // Y 78 puts the held tile at y 72, just above the cursor drawn at y 79.
        heldY = 78;
        if (this.heldKind == -1) {
            if (kind < 0) {
                kind = magicBase(kind);
            }
            this.heldKind = kind;
        }
    }

    private void dropHeld() {
        // Places held tiles from the first empty row of the cursor column onward in reverse pickup
        // order, which restores their original order. Each placed cell is recorded for
        // `findGroups`.
        if (heldCount != 0) {
            byte col = (byte) (cursorX / 12);
            byte row = findEmptyRow(col);
            byte k = (byte) (heldCount - 1);
            while (k >= 0) {
                setCell(col, row, heldTiles[k]);
                addPlaced(col, row);
                k--;
                row++;
            }
            resetHeld();
            cursorMode = 1;
        }
    }

    private void resetHeld() {
        heldCount = 0;
        heldKind = -1;
        heldTiles = null;
        heldTiles = new byte[0];
        clearHeldTile = true;
    }

    /**
     * Draws a single tile of the held kind above the cursor, whatever the count. It erases the old
     * spot after a move and the same spot before a blink. Once empty, the spot is cleared once.
     */
    private void drawHeld(Graphics graphics) {
        short baseY = this.heldY;
        if (heldCount != 0) {
            short y = (short) (baseY - 6);
            if (clearHeldPrev) {
                clearHeldPrev = false;
                drawClipped(graphics, backgroundImage, prevX, y, 12, 6, prevX, y, 20);
            }
            if (redrawHeld) {
                redrawHeld = false;
                drawClipped(graphics, backgroundImage, cursorX, y, 12, 6, cursorX, y, 20);
            }
            drawClipped(graphics, tileImage, tileX[heldKind], tileY[heldKind], 12, 6, cursorX, y, 20);
            return;
        }
        if (clearHeldTile) {
            clearHeldTile = false;
            short y = (short) (baseY - 6);
            drawClipped(graphics, backgroundImage, cursorX, y, 12, 6, cursorX, y, 20);
        }
    }

    private void drawBoardBack(Graphics graphics) {
        if (repaintBoardBack) {
            repaintBoardBack = false;
            graphics.drawImage(boardBackImage, 4, 4, 20);
        }
    }

    /**
     * A reveal draws the box art from the picked row down to the box bottom; a restore repaints
     * the board back over the same strip. For pick row 5, y is 34 and the height is the image
     * height minus 30.
     */
    private void drawPickColumn(Graphics graphics) {
        if (revealPick) {
            revealPick = false;
            short x = (short) (4 + pickCol * 12);
            short y = (short) (4 + pickRow * 6);
            short height = (short) (boardBoxImage.getHeight() - y + 4);
            drawClipped(graphics, boardBoxImage, 0, y - 4, 12, height, x, y, 20);
            return;
        }
        if (restorePick) {
            restorePick = false;
            short x = (short) (4 + pickCol * 12);
            short y = (short) (4 + pickRow * 6);
            short height = (short) (boardBackImage.getHeight() - y + 4);
            drawClipped(graphics, boardBackImage, x - 4, y - 4, 12, height, x, y, 20);
        }
    }

    /**
     * Floods from each recorded cell that is still occupied. A group under four cells is
     * discarded. A group of four or more is kept for `updateBoard` to clear next frame. The placed
     * list is emptied when the last entry gives no group.
     */
    private void findGroups() {
        for (byte k = 0; k < placedCols.length; k++) {
            byte col = placedCols[k];
            byte row = placedRows[k];
            if (getCell(col, row) != 0) {
                byte kind;
                if ((kind = getCell(col, row)) < 0) {
                    kind = magicBase(kind);
                }
                floodGroup(col, row, kind);
            }
            if (groupCols.length < 4) {
                resetGroup();
                if (k == placedCols.length - 1) {
                    resetPlaced();
                }
            }
        }
    }

    /**
     * Placed cells are reset first, so only cells moved by the collapse are checked for new
     * groups.
     */
    private void collapseBoard() {
        resetPlaced();
        for (byte col = 0; col < 8; col++) {
            collapseColumn(col);
        }
    }

    // Closes the first gap in the column, then repeats until none is left.
    private void collapseColumn(byte col) {
        // Rows 0 A, 1 empty, 2 B, 3 C give gap 1 and next 2. B moves to 1 and C to 2, row 3
        // empties, and the recursive call finds no gap with tiles after it and stops.
        byte gap = -1;
        byte next = -1;
        for (byte row = 0; row < 12; row++) {
            if (getCell(col, row) == 0 && gap == -1) {
                gap = row;
            } else if (gap != -1 && getCell(col, row) != 0) {
                next = row;
                break;
            }
        }
        if (next != -1) {
            for (byte row = next; row < 12 && getCell(col, row) != 0; row++) {
                setCell(col, gap, getCell(col, row));
                addPlaced(col, gap);
                setCell(col, row, (byte) 0);
                gap++;
            }
            collapseColumn(col);
        }
    }

    /**
     * Recursive four-way flood that adds matching neighbours, comparing magic cells by base kind.
     * The start cell joins the group only when a matching neighbour reaches back to it, so a
     * single isolated cell yields an empty group.
     */
    private void floodGroup(byte col, byte row, byte kind) {
        if (row != 0 && !inGroup(col, (byte) (row - 1))) {
            byte value;
            if ((value = getCell(col, (byte) (row - 1))) < 0) {
                value = magicBase(value);
            }
            if (value == kind) {
                addGroup(col, (byte) (row - 1));
                floodGroup(col, (byte) (row - 1), kind);
            }
        }
        if (row != 14 && !inGroup(col, (byte) (row + 1))) {
            byte value;
            if ((value = getCell(col, (byte) (row + 1))) < 0) {
                value = magicBase(value);
            }
            if (value == kind) {
                addGroup(col, (byte) (row + 1));
                floodGroup(col, (byte) (row + 1), kind);
            }
        }
        if (col != 0 && !inGroup((byte) (col - 1), row)) {
            byte value;
            if ((value = getCell((byte) (col - 1), row)) < 0) {
                value = magicBase(value);
            }
            if (value == kind) {
                addGroup((byte) (col - 1), row);
                floodGroup((byte) (col - 1), row, kind);
            }
        }
        if (col != 7 && !inGroup((byte) (col + 1), row)) {
            byte value;
            if ((value = getCell((byte) (col + 1), row)) < 0) {
                value = magicBase(value);
            }
            if (value == kind) {
                addGroup((byte) (col + 1), row);
                floodGroup((byte) (col + 1), row, kind);
            }
        }
    }

    private boolean inGroup(byte col, byte row) {
        for (byte k = 0; k < groupCols.length; k++) {
            if (groupRows[k] == row && groupCols[k] == col) {
                return true;
            }
        }
        return false;
    }

    private void addPlaced(byte col, byte row) {
        placedRows = appendByte(placedRows, row);
        placedCols = appendByte(placedCols, col);
    }

    private void addGroup(byte col, byte row) {
        groupRows = appendByte(groupRows, row);
        groupCols = appendByte(groupCols, col);
    }

    /**
     * Returns a new array one element longer; every append copies the whole array.
     */
    private static byte[] appendByte(byte[] values, byte value) {
        int length;
        byte[] result = new byte[(length = values.length) + 1];
        System.arraycopy(values, 0, result, 0, length);
        result[length] = value;
        return result;
    }

    private void resetPlaced() {
        placedRows = null;
        placedCols = null;
        placedRows = new byte[0];
        placedCols = new byte[0];
    }

    private void resetGroup() {
        groupCols = null;
        groupRows = null;
        groupCols = new byte[0];
        groupRows = new byte[0];
    }

    /**
     * Scans columns left to right and picks the nearest-to-cursor tile of the first column whose
     * kind gives `kind / 3 + 1` equal to the key. Kind 4 gives 2. Setting `boardState` to 0 hands
     * the pick to `updatePick`.
     */
    private void pickByNote(byte note) {
        byte found = -1;
        for (byte col = 0; col < 8; col++) {
            byte top;
            if ((top = findTopRow(col)) != -1) {
                byte kind;
                if ((kind = getCell(col, top)) < 0) {
                    kind = magicBase(kind);
                }
                if (kind / 3 + 1 == note) {
                    found = col;
                }
                if (found != -1) {
                    pickCol = found;
                    pickRow = top;
                    revealPick = true;
                    boardState = 0;
                    return;
                }
            }
        }
    }

    private void initNotes() {
        // The note image must divide into 4x6 frames or the method throws.
        if (noteImage.getWidth() % 4 == 0 && noteImage.getHeight() % 6 == 0) {
            noteImage.getWidth();
            noteImage.getHeight();
            buildNoteFrames();
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Frame n shows note n uncollected and frame n+7 collected. All seven notes start uncollected.
     */
    private void buildNoteFrames() {
        short width = (short) noteImage.getWidth();
        short height = (short) noteImage.getHeight();
        noteX = new short[tileCount];
        noteY = new short[tileCount];
        byte index = 0;
        for (short y = 0; y < height; y += 6) {
            for (short x = 0; x < width; x += 4) {
                noteX[index] = x;
                noteY[index] = y;
                index++;
            }
        }
        noteCollected = new boolean[7];
        noteDirty = new boolean[7];
        for (byte note = 0; note < 7; note++) {
            resetNote(note);
        }
    }

    private void collectNote(byte kind) {
        // Kinds 1 to 3 map to note 0 and kinds 19 to 21 to note 6.
        byte note = (byte) ((kind - 1) / 3);
        noteCollected[note] = true;
        noteDirty[note] = true;
    }

    private void resetNote(byte note) {
        noteCollected[note] = false;
        noteDirty[note] = true;
    }

    private void resetNotes() {
        for (byte note = 0; note < noteCollected.length; note++) {
            noteCollected[note] = false;
            noteDirty[note] = true;
        }
    }

    /**
     * Draws seven note icons 13 pixels apart from x 11 at y 103. The background is restored under
     * each before drawing.
     */
    private void drawNotes(Graphics graphics) {
        short x = 11;
        byte note = 0;
        while (note < 7) {
            if (noteDirty[note]) {
                byte frame;
                if (!noteCollected[note]) {
                    frame = note;
                } else {
                    frame = (byte) (note + 7);
                }
                drawClipped(graphics, backgroundImage, x, 103, 4, 6, x, 103, 20);
                drawClipped(graphics, noteImage, noteX[frame], noteY[frame], 4, 6, x, 103, 20);
            }
            note++;
            x += 13;
        }
    }

    /**
     * In phase 6, marks the nearest-to-cursor tile of each column with its collected-note icon,
     * one pixel inside the cell below it.
     */
    private void drawNoteMarks(Graphics graphics) {
        if (phase == 6) {
            for (byte col = 0; col < 8; col++) {
                byte top;
                if ((top = findTopRow(col)) != -1) {
                    byte kind;
                    if ((kind = getCell(col, top)) < 0) {
                        kind = magicBase(kind);
                    }
                    byte frame = (byte) ((kind - 1) / 3 + 7);
                    drawClipped(graphics, noteImage, noteX[frame], noteY[frame], 4, 6, (short) (col * 12 + 4 + 1),
                            (short) ((top + 1) * 6 + 4 + 1), 20);
                }
            }
        }
    }

    private void seedBoard(byte rows) {
        // Fills rows from row 0 in row-major order. Kinds are 3k-2. If the chance A roll passes, k
        // ranges over 1 to 7, else 1 to 6, so kind 19 appears only on a passed roll.
        for (byte k = 0; k < 8 * rows; k++) {
            byte kind;
            if (rollChance(Math.abs(random.nextInt()), spawnChanceA)) {
                kind = (byte) ((Math.abs(random.nextInt() % 7) + 1) * 3 - 2);
            } else {
                kind = (byte) ((Math.abs(random.nextInt() % 6) + 1) * 3 - 2);
            }
            setCell((byte) (k % 8), (byte) (k / 8), kind);
        }
    }

    // Shifts the board down one row and fills row 0 with new tiles.
    private void riseRow() {
        // Each row takes the occupied cells of the row before it, from row 11 back to row 1. New
        // tiles are made only in phase 1; otherwise row 0 keeps its old contents. At most two new
        // tiles can be kind 19: the first uses chance B and the second chance C.
        byte rolled = 0;
        for (byte row = 11; row > 0; row--) {
            for (byte col = 0; col < 8; col++) {
                if (getCell(col, (byte) (row - 1)) != 0) {
                    setCell(col, row, getCell(col, (byte) (row - 1)));
                }
            }
        }
        if (phase == 1) {
            for (byte col = 0; col < 8; col++) {
                int roll = Math.abs(random.nextInt());
                byte kind;
                if (rolled == 0) {
                    if (rollChance(roll, spawnChanceB)) {
                        rolled++;
                        kind = (byte) ((roll % 7 + 1) * 3 - 2);
                    } else {
                        kind = (byte) ((roll % 6 + 1) * 3 - 2);
                    }
                } else if (rolled == 1) {
                    if (rollChance(roll, spawnChanceC)) {
                        rolled++;
                        kind = (byte) ((roll % 7 + 1) * 3 - 2);
                    } else {
                        kind = (byte) ((roll % 6 + 1) * 3 - 2);
                    }
                } else {
                    kind = (byte) ((roll % 6 + 1) * 3 - 2);
                }
                setCell(col, (byte) 0, kind);
            }
        }
    }

    private void spawnMagic() {
        // Chance is base + (chain - min) * step, so base 50, min 2, step 10 and chain 4 give 70.
        // One roll picks column roll%8 and start row roll%12. The scan moves toward row 0 for a
        // plain tile, which becomes magic of type roll%5+22.
        comboChance = (byte) (comboChanceBase + (chainCount - comboMinChain) * comboChanceStep);
        byte kind = -1;
        int roll;
        if (rollChance(roll = Math.abs(random.nextInt()), comboChance)) {
            byte col = (byte) (roll % 8);
            byte row;
            for (byte r = row = (byte) (roll % 12); r >= 0; r--) {
                if (getCell(col, r) > 0) {
                    row = r;
                    kind = getCell(col, r);
                    break;
                }
            }
            if (kind != -1) {
                setCell(col, row, encodeMagic(kind, (byte) (roll % 5 + 22)));
            }
        }
    }

    private static boolean rollChance(int value, byte chance) {
        // Compares the last two digits with the chance: 1234 gives 34, which passes at 50. A
        // chance of 100 always passes, and 0 still passes when the digits are 00.
        if ((byte) (value % 100) <= chance) {
            return true;
        }
        return false;
    }

    private void drawDangerLine(Graphics graphics) {
        // The line lies at y 70, where row 11 begins. It is erased once after the danger ends.
        if (dangerLine && phase != 6) {
            graphics.setColor(255, 0, 40);
            graphics.fillRect(4, 70, 96, 2);
            return;
        }
        if (clearDangerLine) {
            clearDangerLine = false;
            drawClipped(graphics, backgroundImage, 4, 70, 100, 2, 4, 70, 20);
        }
    }

    private void markNotesDirty() {
        for (byte note = 0; note < noteDirty.length; note++) {
            noteDirty[note] = true;
        }
    }

    private void addPoints(byte amount) {
        // Each 30 points gathered sends one command and carries over the rest: 28 plus 8 sends one
        // and leaves 6.
        bonusPoints += amount;
        slotPoints[mySlot] += amount;
        if (bonusPoints >= pointsPerBonus) {
            while (bonusPoints >= pointsPerBonus) {
                GameFlow.sendCommand("");
                bonusPoints -= pointsPerBonus;
            }
        }
    }

    private void setMagicFrame(byte frame) {
        if (frame >= 0 && frame < 2) {
            magicFrame = frame;
            magicDirty = true;
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    private void markEffectArea() {
        for (byte col = 2; col <= 5; col++) {
            for (byte row = 1; row <= 3; row++) {
                markCellDirty(col, row);
            }
        }
    }

    /**
     * Frames are stacked 15 pixels apart in the sheet and drawn at 32,12 over the board.
     */
    private void drawMagicEffect(Graphics graphics) {
        if (magicDirty) {
            magicDirty = false;
            drawClipped(graphics, magicSheet, 0, magicFrame * 15, 41, 15, 32, 12, 20);
        }
    }

    private void setComboFrame(byte frame) {
        if (frame >= 0 && frame < 2) {
            comboFrame = frame;
            comboDirty = true;
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    private void markComboArea() {
        for (byte col = 2; col <= 5; col++) {
            for (byte row = 1; row <= 3; row++) {
                markCellDirty(col, row);
            }
        }
    }

    /**
     * Combo frames are stacked 13 pixels apart and drawn at 30,12.
     */
    private void drawComboEffect(Graphics graphics) {
        if (comboDirty) {
            comboDirty = false;
            drawClipped(graphics, comboSheet, 0, comboFrame * 13, 45, 13, 30, 12, 20);
        }
    }

    private void playMagicSound() {
        if (GameFlow.musicEnabled) {
            startSound();
        }
    }

    /**
     * Creates the player on first use and reuses it afterwards. Start failures are printed and
     * ignored.
     */
    private void startSound() {
        if (soundPlayer == null) {
            soundPlayer = GameFlow.createPlayer("", 1);
        }
        try {
            if (soundPlayer != null) {
                soundPlayer.start();
                soundPlaying = true;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Closes the player only if it was started, then forgets it so the next sound creates a new
     * one.
     */
    private void stopSound() {
        if (soundPlayer != null) {
            if (soundPlaying) {
                closePlayer(soundPlayer);
            }
            soundPlayer = null;
            soundPlaying = false;
        }
    }

    /**
     * Stops, deallocates and closes in the order the Mobile Media API expects. Any failure is
     * printed.
     */
    private static void closePlayer(Player player) {
        try {
            player.stop();
            player.deallocate();
            player.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
