/*
 * Runs one player's seat in a networked falling-block match on a small fixed-size canvas: it loads
 * art, plays the board, trades magic attacks and garbage rows with the other seats, then shows the
 * results and a ready-up lobby. handleMessage and updateSeat take server events, and update
 * advances the state machine in phase once per tick: 0 starts a round, 1 is play, 2 is out but
 * waiting, 3 and 4 are results, 5 is the lobby. paint draws what that phase needs, repainting each
 * part only when its dirty flag is set. Every change to boardCells, rowFull or cellMagic sets
 * redrawBoard so the off-screen board image is rebuilt.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class TetrisScreen extends BaseCanvas
{

    /**
     * Loads the shared images and allocates the board arrays. The board is 19 rows by 12 columns,
     * with columns 0 and 11 and row 18 as the frame, and the off-screen image is 50 by 90: ten
     * 5-pixel columns by eighteen 5-pixel rows. The per-seat arrays are only created by the first
     * 140000 message. Calls must therefore come in the order enter, then that message, then
     * update, because startRound in phase 0 reads targetNames, slotLines and slotDead.
     */
    public final void enter()
    {
        GameScreen.waitingImage = GameScreen.loadImage("waiting");
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyIcon = GameScreen.loadImage("room_ready");
        pushButtonIcon = GameScreen.loadImage("push_button");
        gameOverWordIcon = GameScreen.loadImage("game_over_word");
        gameOverTeamIcon = GameScreen.loadImage("game_over_team");
        gameOverNikeIcon = GameScreen.loadImage("game_over_nike");
        selfMarker = GameScreen.loadImage("");
        arrowIcon = GameScreen.loadImage("arrow");
        gameOverSelectBgIcon = GameScreen.loadImage("game_over_select_bg");
        magicSlots = new byte[5];
        incomingAttacks = new Vector(3, 2);
        // Phase 0 makes the next update call startRound; 140000 sets it again for every new round.
        phase = 0;
        subState = 0;
        gameFailIcon = GameScreen.loadImage("game_fail");
        magicIcon = GameScreen.loadImage("els_magic");
        magicSmallIcon = GameScreen.loadImage("els_magic_small");
        gameButtonIcon = GameScreen.loadImage("els_game_button");
        smallNumberIcon = GameScreen.loadImage("small_number");
        scoreBgIcon = GameScreen.loadImage("game_score_bg");
        teamBallIcon = GameScreen.loadImage("game_team_ball");
        blockIcon = GameScreen.loadImage("els_tetris_block");
        boardImage = Image.createImage(50, 90);
        boardGraphics = boardImage.getGraphics();
        garbageQueued = 0;
        // cellMagic holds -1 for a plain cell or a magic kind 0 to 4; startRound fills it with -1
        // through clearCellMagic before play.
        cellMagic = new byte[19][12];
        currentShapes = new byte[4][4][4];
        previewGrid = new byte[4][4];
        boardCells = new byte[19][12];
        rowFull = new boolean[19];
    }

    /**
     * Drops every image, array and queue so the heap can reclaim them, and sets phase to -1. No
     * branch of update or paint matches -1, so both do nothing afterward. The BaseCanvas scroll
     * and notice state is static, so it is cleared here as well, or it would carry over to the
     * next screen.
     */
    public final void exit()
    {
        GameScreen.waitingImage = null;
        titleIcon = null;
        chairIcon = null;
        readyIcon = null;
        pushButtonIcon = null;
        gameOverWordIcon = null;
        gameOverTeamIcon = null;
        gameOverNikeIcon = null;
        selfMarker = null;
        arrowIcon = null;
        gameOverSelectBgIcon = null;
        if (soundPlayer != null)
            soundPlayer = null;
        slotEmpty = null;
        // releaseArray is given each array before the field is nulled, so the helper still has the
        // reference to work on.
        GameFlow.releaseArray(slotIcons);
        slotIcons = null;
        GameFlow.releaseArray(slotSmallIcons);
        slotSmallIcons = null;
        GameFlow.releaseArray(slotNames);
        slotNames = null;
        slotScores = null;
        slotScoreDeltas = null;
        slotTeams = null;
        slotReady = null;
        resultIcons = null;
        resultNames = null;
        resultScores = null;
        resultDeltas = null;
        GameFlow.releaseArray(targetNames);
        targetNames = null;
        lines.removeAllElements();
        lines = null;
        resultSummary = null;
        resultMessage = null;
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
        magicSlots = null;
        incomingAttacks.removeAllElements();
        incomingAttacks = null;
        if (GameFlow.musicEnabled)
            GameFlow.stopMusic();
        gameFailIcon = null;
        backgroundIcon = null;
        magicIcon = null;
        magicSmallIcon = null;
        gameButtonIcon = null;
        smallNumberIcon = null;
        scoreBgIcon = null;
        teamBallIcon = null;
        blockIcon = null;
        boardImage = null;
        boardGraphics = null;
        lastShapeSet = null;
        currentShapes = null;
        previewGrid = null;
        boardCells = null;
        rowFull = null;
        cellMagic = null;
        slotDead = null;
    }

    /**
     * Advances the screen by one tick according to phase. In phase 1 the order inside a tick is
     * fixed: the effect timers first, then exactly one of the three board effects or normal play,
     * then incoming attacks, timers, the message bar, and finally the key reset.
     */
    public final void update()
    {
        if (phase == 0)
        {
            // startRound resets the board and counters in a single tick; play input is handled
            // from the next tick on.
            startRound();
            phase = 1;
            return;
        }
        if (phase == 1)
        {
            // Kind 0 and kind 3 effects last 101 ticks, because the counter is raised before the
            // test and first exceeds 100 on the 101st tick. Unlike the three effects below, they
            // run alongside normal play.
            if (dropLockActive)
            {
                dropLockCount++;
                if (dropLockCount > 100)
                {
                    dropLockCount = 0;
                    dropLockActive = false;
                    resetMoveKeys();
                }
            }
            if (speedUpActive)
            {
                speedUpCount++;
                if (speedUpCount > 100)
                {
                    speedUpCount = 0;
                    speedUpActive = false;
                    resetMoveKeys();
                }
            }
            // Only one of row-clear, add-row, bomb, or normal play runs in a tick. While one of
            // these effects counts down, the falling piece neither moves nor falls. When frozen is
            // set by queued garbage, all three are skipped, so the last branch still runs and
            // updateFalling can keep adding garbage and then clear frozen.
            if (rowClearActive && !frozen)
            {
                rowClearCount++;
                // After 11 ticks the bottom playable row 17 is removed. clearRow collects its
                // magic, then each occupied row from 16 upward is copied one row down until the
                // first unoccupied row is reached; the row just below that one is blanked.
                // Example: rows 15 to 17 occupied and row 14 empty: 16 goes to 17, 15 goes to 16,
                // then row 15 is blanked and marked unoccupied.
                if (rowClearCount > 10)
                {
                    playClearSound();
                    rowClearCount = 0;
                    rowClearActive = false;
                    // The test is repeated because the board may have changed during the
                    // countdown; if row 17 has emptied in the meantime, nothing is removed.
                    if (rowFull[17])
                    {
                        clearRow(17);
                        for (int row = 16; row >= 0; row--)
                            if (rowFull[row])
                            {
                                for (int col = 1; col < 11; col++)
                                {
                                    boardCells[row + 1][col] = boardCells[row][col];
                                    cellMagic[row + 1][col] = cellMagic[row][col];
                                }

                            } else
                            {
                                for (int col = 1; col < 11; col++)
                                {
                                    boardCells[row + 1][col] = 9;
                                    cellMagic[row + 1][col] = -1;
                                }

                                rowFull[row + 1] = false;
                                break;
                            }

                        redrawBoard = true;
                        resetMoveKeys();
                    }
                }
            } else
            if (addRowActive && !frozen)
            {
                addRowCount++;
                // After 21 ticks one block is placed above the top of the stack. top is the first
                // occupied row. resetBoard sets rowFull[18] for the floor and nothing in this
                // class clears it, so an empty board gives 18.
                if (addRowCount > 20)
                {
                    addRowCount = 0;
                    addRowActive = false;
                    int top = 0;
                    for (int row = 0; row < 19; row++)
                        if (rowFull[row])
                        {
                            top = row;
                            break;
                        }

                    if (top > 0)
                    {
                        // The unsigned shift keeps the draw non-negative, so the column is 1 to
                        // 10. The column is drawn again until the cell in row top holds a block,
                        // so the new block sits on the stack. With top at 18 the loop stops at
                        // once and the block lands on row 17.
                        int col = (random.nextInt() >>> 1) % 10 + 1;
                        for (; boardCells[top][col] == 9 && top < 18; col = (random.nextInt() >>> 1) % 10 + 1);
                        boardCells[top - 1][col] = 1;
                        rowFull[top - 1] = true;
                        redrawBoard = true;
                    } else
                    {
                        // A stack that already reaches row 0 leaves no room above it, so this
                        // effect ends the game for this seat.
                        gameOver();
                    }
                    resetMoveKeys();
                }
            } else
            if (specialActive && !frozen)
            {
                // After 21 ticks the cells chosen by triggerAttack kind 4 are emptied, and their
                // magic is dropped without being collected. Each entry packs row*100+col, so 1703
                // means row 17, column 3. Entries left at 0 were never filled and are skipped.
                specialCount++;
                if (specialCount > 20)
                {
                    specialCount = 0;
                    specialActive = false;
                    int count = bombCells.length;
                    int row = 0;
                    int col = 0;
                    for (int i = 0; i < count; i++)
                    {
                        row = bombCells[i] / 100;
                        col = bombCells[i] % 100;
                        if (row != 0 || col != 0)
                        {
                            boardCells[row][col] = 9;
                            cellMagic[row][col] = -1;
                        }
                    }

                    bombCells = null;
                    redrawBoard = true;
                    resetMoveKeys();
                }
            } else
            {
                // Normal play: keys first, then garbage, gravity and landing in updateFalling.
                handleInput();
                updateFalling();
            }
            // These run on every playing tick whichever branch ran above, so queued attacks, blink
            // timers and the message bar keep moving while an effect holds the piece.
            updateAttack();
            tickTimers();
            updateMessages();
            updateInfoMessage();
            GameScreen.resetKeys(false);
            return;
        }
        if (phase == 2)
        {
            // Phase 2 means this seat is out while the others still play. Any key other than the
            // 99999 value raises an alert, and nothing else reacts until finishRound moves to
            // phase 3 or 4.
            if (GameScreen.lastKeyPressed != 99999)
                GameFlow.showAlert(String.valueOf('\0') + '\0' + "\u8BF7\u7B49\u5F85\u672C\u5C40\u7ED3\u675F\uFF0C\u5728\u6B64\u4E4B\u524D\u60A8\u4E0D\u80FD\u8FDB\u884C\u64CD\u4F5C\uFF01");
            updateMessages();
            updateInfoMessage();
            GameScreen.resetKeys(false);
            return;
        }
        if (phase == 3 || phase == 4)
        {
            // Results pass through up to three screens on select or soft keys. The bonus text
            // comes first when hasResultText is set, then the summary appended to lines, then the
            // player list. One more press releases the result snapshot and opens the lobby in
            // phase 5.
            if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed)
            {
                if (hasResultText)
                {
                    hasResultText = false;
                    GameScreen.addWrappedLines(resultSummary, lines, 116);
                } else
                if (!inResultScreen)
                {
                    inResultScreen = true;
                    selectedPlayer = mySlot;
                    redrawResult = true;
                } else
                {
                    GameFlow.releaseArray(resultIcons);
                    resultIcons = null;
                    GameFlow.releaseArray(resultNames);
                    resultNames = null;
                    resultScores = null;
                    resultDeltas = null;
                    phase = 5;
                }
                GameScreen.resetKeys(false);
                return;
            }
            if (GameScreen.upPressed || GameScreen.downPressed)
            {
                // In the player list, up and down move the highlight with wrap-around, skipping
                // rows whose icon is null (seats with no player). The name scroll then restarts at
                // x 40. This seat always has an icon, so the loop ends.
                if (inResultScreen)
                {
                    redrawResult = true;
                    do
                    {
                        if (GameScreen.upPressed)
                        {
                            selectedPlayer--;
                            if (selectedPlayer < 0)
                                selectedPlayer = resultIcons.length - 1;
                        } else
                        {
                            selectedPlayer++;
                            if (selectedPlayer > resultIcons.length - 1)
                                selectedPlayer = 0;
                        }
                    } while (resultIcons[selectedPlayer] == null);
                    nameScrollX = 40;
                    nameScrollCounter = 0;
                    GameScreen.resetKeys(false);
                    return;
                }
                if (GameScreen.upPressed)
                {
                    // Scrolling acts only when scrollSteps is 0 or 2. The counter climbs to 2 and
                    // nothing here lowers it, so only the second step is skipped.
                    if (scrollSteps == 0 || scrollSteps == 2)
                    {
                        scrollOffset--;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                    }
                } else
                if (GameScreen.downPressed && (scrollSteps == 0 || scrollSteps == 2))
                {
                    int lineCount = lines.size();
                    // Example: 10 lines with visibleLines 7 allow scrollOffset 0 to 3, which keeps
                    // the last page full.
                    if (lineCount > visibleLines && scrollOffset < lineCount - visibleLines)
                        scrollOffset++;
                }
                scrollSteps++;
                if (scrollSteps > 2)
                    scrollSteps = 2;
                GameScreen.resetKeys(true);
                return;
            }
        } else
        if (phase == 5 && GameScreen.leftPressed && !GameScreen.awaitingSeatReply)
        {
            // Lobby keys are ignored while awaitingSeatReply is set; updateSeat clears it when an
            // event for this seat arrives. Left and right keep teamIndex within 0 to teamCount-1.
            if (GameScreen.teamCount > 0)
            {
                teamIndex--;
                if (teamIndex < 0)
                    teamIndex = 0;
            }
        } else
        if (phase == 5 && GameScreen.rightPressed && !GameScreen.awaitingSeatReply)
        {
            if (GameScreen.teamCount > 0)
            {
                teamIndex++;
                if (teamIndex > GameScreen.teamCount - 1)
                    teamIndex = GameScreen.teamCount - 1;
            }
        } else
        if (phase == 5 && (GameScreen.softLeftPressed || GameScreen.firePressed) && !GameScreen.awaitingSeatReply)
        {
            // The ready request is the number 20300+gameId followed by one team character: 0 when
            // the table has no teams, otherwise teamIndex+1, so the first team is 1. Example:
            // gameId 5 and teamIndex 1 send the text 20305 followed by char 2.
            if (mySlotReady)
                GameFlow.sendCommand("");
            else
            if (GameScreen.teamCount == 0)
                GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + '\0');
            else
                GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + (char)(teamIndex + 1));
            GameScreen.awaitingSeatReply = true;
        } else
        if (phase == 5 && GameScreen.softRightPressed && !GameScreen.awaitingSeatReply)
        {
            GameFlow.sendCommand("");
            GameScreen.awaitingSeatReply = true;
        }
        if (phase == 5)
        {
            GameScreen.resetKeys(false);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Draws under the same lock that finishRound, gameOver and updateSeat take, so those server
     * events cannot change phase or the seat arrays halfway through a frame. In play the
     * background is drawn only when redrawAll is set, and each part repaints from its own flag.
     * The call order matters because later parts draw over earlier ones: the falling piece, the
     * flashes and the warnings go over the board image.
     */
    public final void paint(Graphics g)
    {
        synchronized (this)
        {
            if (phase == 1 || phase == 2)
            {
                if (redrawAll)
                {
                    g.drawImage(backgroundIcon, 0, 0, 0);
                    redrawAll = false;
                }
                drawPreview(g);
                drawBoard(g);
                drawCellMagic(g);
                drawFalling(g);
                drawLandingFlash(g);
                drawLineWarning(g);
                drawAddRowWarning(g);
                drawBombWarning(g);
                drawSlots(g);
                drawScores(g);
                drawButtons(g);
                drawMessageBar(g);
                drawMagicSlots(g);
                drawAttackFlash(g);
                drawAttackMenu(g);
                // In phase 2 the frozen board stays visible under a title box.
                if (phase == 2)
                    drawTitle(g);
            } else
            if (phase == 3)
                drawResult(g, true);
            else
            if (phase == 4)
                drawResult(g, false);
            else
            if (phase == 5)
                drawLobby(g);
        }
    }

    /**
     * In sub-state 2 the message bar becomes the option picker. The current option is centred, and
     * the left or right arrow appears only when there is an option on that side.
     */
    private void drawAttackMenu(Graphics g)
    {
        if (subState == 2)
        {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(0xffffff);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            GameScreen.drawOutlinedText(g, 0x66cc, 0xffffff, 0xffffff, BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);
            if (BaseCanvas.optionIndex > 0)
                GameScreen.drawImageClamped(g, arrowIcon, 20, 115, 13, 13, 0);
            if (BaseCanvas.optionIndex < BaseCanvas.options.length - 1)
                GameScreen.drawImageClamped(g, arrowIcon, 95, 115, 13, 13, 1);
        }
    }

    /**
     * The bar at 19,114 shows one thing, in this priority: a notice, then scrolling text, then a
     * ticker of the other seats. It is left alone while an attack banner owns it (attackType not
     * -1) or the picker does. Each text is clipped to the bar and drawn at an x that moves left
     * over time.
     */
    private void drawMessageBar(Graphics g)
    {
        if (BaseCanvas.noticeActive && subState != 2 && attackType == -1)
        {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            // Notice kind 0 gets the blue fill and every other kind the pink one.
            if (BaseCanvas.noticeKind == 0)
                g.setColor(0xd5f1fc);
            else
                g.setColor(0xffccff);
            g.fillRect(20, 115, 88, 12);
            GameScreen.setColorByIndex(g, BaseCanvas.noticeColorIndex);
            g.setClip(19, 114, 90, 14);
            GameScreen.drawCenteredText(g, BaseCanvas.noticeText, BaseCanvas.noticeX, 121, false);
            GameScreen.setFullClip(g);
        } else
        if (!BaseCanvas.noticeActive && attackType == -1 && subState != 2 && BaseCanvas.scrolling)
        {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(0xffffff);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            g.setColor(0);
            GameScreen.drawCenteredText(g, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
            GameScreen.setFullClip(g);
        } else
        if (attackType == -1 && subState != 2)
        {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            g.setColor(0xffffff);
            g.fillRect(20, 115, 88, 12);
            g.setClip(19, 114, 90, 14);
            if (targetNames != null)
            {
                // The ticker moves 15 pixels every 10 paints, so its speed follows the paint rate
                // rather than the update rate. It passes to the next seat once the text has
                // completely left the bar's left edge at 19. Example: a 60-pixel name switches
                // when targetX falls below -41.
                animTick++;
                if (animTick >= 10)
                {
                    animTick = 0;
                    targetX -= 15;
                    if (-(targetX - 19) > targetWidth)
                        pickNextTarget();
                }
                g.setColor(0);
                GameScreen.drawCenteredText(g, targetNames[targetIndex], targetX, 121, false);
            }
            GameScreen.setFullClip(g);
        }
    }

    /**
     * Draws each occupied seat's cleared-line count in a column of rows 17 pixels apart starting
     * at y 45, along with a team ball and the self marker on this seat. Digits are 4 by 5 frames
     * spaced 5 pixels apart. The start x depends on the digit count: 7 starts at 39, 42 at 36, and
     * 123 at 34.
     */
    private void drawScores(Graphics g)
    {
        if (redrawScore)
        {
            redrawScore = false;
            int y = 45;
            int j = 0;
            for (int k = 0; k < slotEmpty.length; k++)
            {
                if (!slotEmpty[k])
                {
                    int x = 0;
                    g.drawImage(scoreBgIcon, 31, y, 0);
                    int len = 0;
                    if (slotLines[k] >= 100)
                        x = 34;
                    else
                    if (slotLines[k] >= 10)
                        x = 36;
                    else
                        x = 39;
                    String s = Integer.toString(slotLines[k]);
                    len = s.length();
                    for (int n = 0; n < len; n++)
                    {
                        // Each character is turned back into its digit value, which is used as the
                        // frame index in smallNumberIcon.
                        int digit = Integer.parseInt((new Character(s.charAt(n))).toString());
                        GameScreen.drawImageClamped(g, smallNumberIcon, x, y + 3, 4, 5, digit);
                        x += 5;
                    }

                    // Team numbers are 1-based, so frame slotTeams-1 is used; team 1 shows frame
                    // 0.
                    GameScreen.drawImageClamped(g, teamBallIcon, 26, y + 3, 6, 6, slotTeams[k] - 1);
                    if (mySlot == k)
                        g.drawImage(selfMarker, 35, y - 5, 0);
                }
                y += 17;
            }

        }
    }

    /**
     * Repaints the seat column, one 27-pixel row per seat. With redrawSlots set, every occupied
     * seat is drawn. While an incoming attack is flashing, only the attacker's row is drawn, every
     * paint. For that row the portrait is replaced by background, and the magic icon shows during
     * the second half of each 10-tick cycle of flashTimer. An attacker seen from a dead seat is
     * drawn normally instead.
     */
    private void drawSlots(Graphics g)
    {
        if (redrawSlots || attackActive)
        {
            for (int i = 0; i < slotEmpty.length; i++)
            {
                if (slotEmpty[i] || !redrawSlots && (!attackActive || attackSlot != i))
                    continue;
                if (attackActive && attackSlot == i && !slotDead[mySlot])
                {
                    g.setClip(2, 6 + 27 * i, 20, 19);
                    g.drawImage(backgroundIcon, 0, 0, 0);
                    GameScreen.setFullClip(g);
                } else
                {
                    // A dead seat's area is cleared before the fail icon, because the icon does
                    // not cover the whole portrait.
                    if (slotDead[i])
                    {
                        g.setClip(2, 6 + 27 * i, 20, 19);
                        g.drawImage(backgroundIcon, 0, 0, 0);
                        GameScreen.setFullClip(g);
                    }
                    g.drawImage(slotDead[i] ? gameFailIcon : slotSmallIcons[i], 4, 7 + 27 * i, 0);
                    if (mySlot == i)
                        g.drawImage(selfMarker, 13, 6 + 27 * i, 0);
                    GameScreen.drawLevelBar(g, 2, 6 + 27 * i, slotScores[i]);
                }
                if (attackActive && flashTimer % 10 >= 5 && !slotDead[mySlot])
                    GameScreen.drawImageClamped(g, magicIcon, 8, 10 + 27 * i, 10, 10, attackKind);
                GameScreen.drawImageClamped(g, teamBallIcon, 11, 26 + 27 * i, 6, 6, slotTeams[i] - 1);
            }

            redrawSlots = false;
        }
    }

    /**
     * Draws the lobby: four 24-pixel seat rows from y 2, the two soft-key labels, the team
     * chooser, and the waiting image while a seat reply is pending. Rows past seatsPerTable use
     * chair frame 5, and empty seats use frame 0.
     */
    private void drawLobby(Graphics g)
    {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 6, 120, 108);
        int y = 2;
        for (int j = 0; j < 4; j++)
        {
            g.setColor(0x325d);
            g.drawRect(8, y - 1, 23, 23);
            if (j < slotEmpty.length)
            {
                if (!slotEmpty[j])
                {
                    g.drawImage(slotIcons[j], 9, y, 0);
                    if (j == mySlot && !slotReady[mySlot])
                        g.drawImage(selfMarker, 23, y - 2, 0);
                    GameScreen.drawLevelBar(g, 5, y + 3, slotScores[j]);
                    g.setColor(0);
                    GameScreen.drawCenteredText(g, slotNames[j], 35, y + 11, false);
                    if (slotReady[j])
                        g.drawImage(readyIcon, 28, y - 2, 0);
                } else
                {
                    GameScreen.drawImageClamped(g, chairIcon, 9, y, 22, 22, 0);
                }
            } else
            {
                GameScreen.drawImageClamped(g, chairIcon, 9, y, 22, 22, 5);
            }
            y += 24;
        }

        // The left soft-key label shows frame 0 once this seat is ready and frame 1 before.
        if (mySlotReady)
        {
            GameScreen.drawImageClamped(g, gameOverWordIcon, 5, 114, 45, 12, 0);
        } else
        {
            GameScreen.drawImageClamped(g, gameOverWordIcon, 5, 114, 45, 12, 1);
        }
        GameScreen.drawImageClamped(g, gameOverWordIcon, 78, 114, 45, 12, 2);
        // The team chooser appears only before this seat is ready. The first button is wider, so x
        // advances 42 after it and 25 after each later one, and the marker sits at x+30 on the
        // first and x+13 on the rest.
        if (GameScreen.teamCount > 0 && !mySlotReady)
        {
            int x = 8;
            for (int l = 0; l < GameScreen.teamCount; l++)
            {
                GameScreen.drawImageClamped(g, gameOverTeamIcon, x, 99, 37, 14, l);
                if (l == teamIndex)
                    g.drawImage(gameOverNikeIcon, l == 0 ? x + 30 : x + 13, 97, 0);
                if (l == 0)
                    x += 42;
                else
                    x += 25;
            }

        }
        if (GameScreen.awaitingSeatReply)
            g.drawImage(GameScreen.waitingImage, 58, 56, 0);
    }

    /**
     * Draws result screens. The header is repainted only outside the player list or when
     * redrawResult asks. The push-button icon blinks on every paint. In the player list the full
     * table is redrawn only on request, but the selected row is repainted every paint so its name
     * can scroll. Outside the list, the wrapped lines are drawn from scrollOffset, with arrows
     * marking hidden text above or below.
     */
    private void drawResult(Graphics g, boolean won)
    {
        if (!inResultScreen || redrawResult)
        {
            GameScreen.drawDialogSmall(g);
            if (won)
            {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 1);
                GameScreen.drawOutlinedText(g, 0xff0000, 0xffffff, 0xffffff, "", 31, 9, 0);
            } else
            {
                GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 2);
                GameScreen.drawOutlinedText(g, 0x9933, 0xffffff, 0xffffff, "", 31, 9, 0);
            }
        }
        drawFrameIcon(g);
        if (inResultScreen)
        {
            int i = 0;
            if (redrawResult)
            {
                redrawResult = false;
                int j = 0;
                int y = 17;
                for (int l = 0; l < 4; l++)
                {
                    g.setColor(0x325d);
                    g.drawRect(8, y - 1, 23, 23);
                    if (l < resultIcons.length)
                    {
                        if (resultIcons[l] != null)
                        {
                            g.drawImage(resultIcons[l], 9, y, 0);
                            if (l == mySlot)
                                g.drawImage(selfMarker, 23, y - 2, 0);
                            GameScreen.drawLevelBar(g, 5, y + 3, resultScores[l]);
                            // A gain in this round shows the name in red, and no change or a loss
                            // shows it in black.
                            if (resultDeltas[l] > 0)
                                g.setColor(0xff0000);
                            else
                                g.setColor(0);
                            GameScreen.drawImageClamped(g, gameOverSelectBgIcon, 34, 18 + 24 * l, 87, 22, 1);
                            g.setClip(40, 20 + 24 * l, 75, 18);
                            // The selected row's name is skipped here because the code below draws
                            // it with its scroll offset.
                            if (l != selectedPlayer)
                                GameScreen.drawCenteredText(g, resultNames[l], 40, 20 + 24 * l + 9, false);
                            GameScreen.setFullClip(g);
                        } else
                        {
                            GameScreen.drawImageClamped(g, chairIcon, 9, y, 22, 22, 0);
                        }
                    } else
                    {
                        GameScreen.drawImageClamped(g, chairIcon, 9, y, 22, 22, 5);
                    }
                    y += 24;
                }

            }
            if (resultDeltas[selectedPlayer] > 0)
                g.setColor(0xff0000);
            else
                g.setColor(0);
            GameScreen.drawImageClamped(g, gameOverSelectBgIcon, 34, 18 + 24 * selectedPlayer, 87, 22, 0);
            g.setClip(40, 20 + 24 * selectedPlayer, 75, 18);
            // Once the counter passes 5 it is held at 5, so from the sixth paint the name moves 4
            // pixels every paint. A step that would scroll past the width minus 75, plus 4, is
            // undone, which stops the name. Example: a 100-pixel name goes 40, 36 and so on down
            // to 12; the step to 8 passes 29 and is reverted.
            nameScrollCounter++;
            if (nameScrollCounter > 5)
            {
                nameScrollCounter--;
                int width = GameScreen.font.stringWidth(resultNames[selectedPlayer]);
                if (width > 75)
                {
                    nameScrollX -= 4;
                    if (-(nameScrollX - 40) > width - 75 + 4)
                        nameScrollX += 4;
                }
            }
            GameScreen.drawCenteredText(g, resultNames[selectedPlayer], nameScrollX, 20 + 24 * selectedPlayer + 9, false);
            GameScreen.setFullClip(g);
        } else
        {
            g.setClip(6, 18, 116, 92);
            g.setColor(0x225500);
            int y = 18;
            int end = 0;
            end = lines.size();
            boolean moreBelow = false;
            // Shows at most visibleLines lines; moreBelow records that the list was cut so the
            // down arrow appears.
            if (end - scrollOffset > visibleLines)
            {
                end = scrollOffset + visibleLines;
                moreBelow = true;
            }
            for (int line = scrollOffset; line < end; line++)
            {
                g.drawString((String)lines.elementAt(line), 6, y, 0);
                y += GameScreen.lineHeight;
            }

            GameScreen.setFullClip(g);
            if (scrollOffset > 0)
                GameScreen.drawArrow(g, 105, 12, 0, true);
            if (moreBelow)
                GameScreen.drawArrow(g, 105, 110, 1, true);
        }
    }

    /**
     * Handles key presses in play sub-state 0. Up rotates in place when the next turn fits, since
     * there is no wall kick. Down, left and right only set held flags, which updateFalling reads
     * on the next ticks.
     */
    public final void onKeyPressed(int keyCode)
    {
        int action = 0;
        action = GameScreen.instance.getGameAction(keyCode);
        if (action == Canvas.UP)
        {
            if (phase == 1 && subState == 0 && canRotate())
                rotate();
        } else
        if (action == Canvas.DOWN)
        {
            if (phase == 1 && subState == 0)
                dropHeld = true;
        } else
        if (action == Canvas.LEFT)
        {
            if (phase == 1 && subState == 0)
                leftHeld = true;
        } else
        if (action == Canvas.RIGHT)
        {
            if (phase == 1 && subState == 0)
                rightHeld = true;
        } else
        if (action == Canvas.FIRE && phase == 1 && !dropLockActive && subState == 0)
        {
            // Hard drop moves the piece as far as canMoveDown allows in one go. The piece only
            // locks at the next gravity step in updateFalling, so it can still be shifted until
            // then. The kind-0 effect blocks this.
            for (; canMoveDown(); moveDown());
        }
    }

    /**
     * Releasing any key clears all three held moves, and moveRepeat is reset to its idle value of
     * 1.
     */
    public final void onKeyReleased(int i)
    {
        if (phase == 1)
        {
            leftHeld = false;
            rightHeld = false;
            dropHeld = false;
            moveRepeat = 1;
        }
    }

    /**
     * Marks every part dirty and clears attackType so the message bar can be repainted.
     * triggerAttack calls this first and sets attackType afterward; reversing that order would
     * erase the banner kind at once.
     */
    public final void requestRedraw()
    {
        redrawAll = true;
        redrawPreview = true;
        attackType = -1;
        redrawScore = true;
        redrawSlots = true;
        redrawMagic = true;
        redrawButtons = true;
        redrawResult = true;
    }

    /**
     * Handles server messages by code. 140000 starts a round; on the first call it also builds the
     * seat arrays and the option list. 140010 and 140011 end the round as a win or a loss. 140012
     * marks a seat dead. 140030 reports cleared lines and garbage. 140040 carries a magic attack.
     * 140100 queues a line of scrolling text. Payload fields are single characters read by
     * position.
     */
    public final void handleMessage(int i, String s)
    {
        char seat;
        int slot;
        switch (i)
        {
        case 140000: 
            if (!initialized)
            {
                GameFlow.showScreen((byte)1, "", null);
                if (GameFlow.musicEnabled)
                    GameFlow.startMusic();
                slotIcons = new Image[GameScreen.seatsPerTable];
                slotSmallIcons = new Image[GameScreen.seatsPerTable];
                slotNames = new String[GameScreen.seatsPerTable];
                slotScores = new int[GameScreen.seatsPerTable];
                slotScoreDeltas = new int[GameScreen.seatsPerTable];
                slotTeams = new int[GameScreen.seatsPerTable];
                slotEmpty = new boolean[GameScreen.seatsPerTable];
                slotReady = new boolean[GameScreen.seatsPerTable];
                slotLines = new int[GameScreen.seatsPerTable];
                targetNames = new String[GameScreen.seatsPerTable];
                slotDead = new boolean[GameScreen.seatsPerTable];
                // The seat number is split into a table and a place at that table. Example:
                // seatsPerTable 4 and mySeat 10 give table 2 and mySlot 2, and seatCells 8 to 11
                // are this table's seats.
                int table = GameScreen.mySeat / GameScreen.seatsPerTable;
                mySlot = GameScreen.mySeat - table * GameScreen.seatsPerTable;
                backgroundIcon = GameScreen.loadImage("");
                chairIcon = GameScreen.loadImage("room_chair_small");
                slot = 0;
                for (int src = table * GameScreen.seatsPerTable; src < table * GameScreen.seatsPerTable + GameScreen.seatsPerTable; src++)
                {
                    // A cell of "0" means an empty seat. Otherwise fields 11, 7, 18 and 15 give
                    // the name, score, team and the glyph text drawn on the icon.
                    if (!GameScreen.seatCells[src].equals("0"))
                    {
                        slotEmpty[slot] = false;
                        slotNames[slot] = GameScreen.extractField(GameScreen.seatCells[src], 11);
                        slotScores[slot] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[src], 7));
                        slotTeams[slot] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[src], 18));
                        Image image = Image.createImage(22, 22);
                        Graphics imageGraphics = image.getGraphics();
                        // Each seat gets two cached images: a 22-pixel icon on the team's chair
                        // frame, and an 18-pixel one cut from the background at -3,-3 for the play
                        // screen.
                        GameScreen.drawImageUnclamped(imageGraphics, chairIcon, 0, 0, 22, 22, slotTeams[slot]);
                        GameScreen.drawGlyphText(imageGraphics, 2, 3, GameScreen.extractField(GameScreen.seatCells[src], 15));
                        slotIcons[slot] = image;
                        image = Image.createImage(18, 18);
                        imageGraphics = image.getGraphics();
                        imageGraphics.drawImage(backgroundIcon, -3, -3, 0);
                        GameScreen.drawGlyphText(imageGraphics, 0, 0, GameScreen.extractField(GameScreen.seatCells[src], 15));
                        slotSmallIcons[slot] = image;
                    } else
                    {
                        slotEmpty[slot] = true;
                    }
                    slot++;
                }

                // The result text area is 92 pixels tall. Example: a line height of 13 fits 7
                // lines.
                visibleLines = 92 / GameScreen.lineHeight;
                GameFlow.releaseArray(GameScreen.seatCells);
                GameScreen.seatCells = null;
            }
            // The glyph sheet is dropped once the icons are baked; loadSlot loads it again when a
            // seat changes later.
            GameScreen.glyphImage = null;
            random = null;
            // random is rebuilt every round from the first payload character, so the piece
            // sequence and the in-play random choices of this seat follow from that value. Garbage
            // holes and the magic-cell roll use separate unseeded generators.
            random = new Random(s.charAt(0));
            maxMagicCells = s.charAt(1);
            // A roll of 0 to 99 at or below this value adds a magic cell, so 30 passes on 31 rolls
            // in 100, and even 0 passes on one.
            magicCellChance = (byte)s.charAt(2);
            if (!initialized)
            {
                initialized = true;
                int count = 0;
                int p = 5;
                BaseCanvas.options = new String[count = s.charAt(3)];
                for (int n = 0; n < count; n++)
                {
                    int end = s.indexOf('\uFFFE', p);
                    BaseCanvas.options[n] = "" + n + "." + s.substring(p, end);
                    p = end + 1;
                }

            }
            String seatDirections[] = {
                "", "", "", ""
            };
            // The ticker lists only occupied seats other than this one; null entries are skipped
            // by pickNextTarget.
            for (int n = 0; n < slotEmpty.length; n++)
                if (slotEmpty[n] || n == mySlot)
                    targetNames[n] = null;
                else
                    targetNames[n] = (GameScreen.showSeatDirections ? seatDirections[n] : String.valueOf(n + 1).concat("")).concat("").concat(slotNames[n]).concat("").concat(String.valueOf(slotScores[n])).concat("").concat(GameFlow.rankTitle(slotScores[n]));

            // The collector runs after the per-round setup, before play starts, and the thread
            // yields to let it work.
            System.gc();
            Thread.yield();
            phase = 0;
            GameFlow.showScreen((byte)18, null, null);
            break;

        case 140010: 
            finishRound(s, true);
            break;

        case 140011: 
            finishRound(s, false);
            break;

        case 140012: 
            // The first character is the seat index that has gone out.
            slotDead[s.charAt(0)] = true;
            redrawSlots = true;
            break;

        case 140030: 
            // Lines for this seat are already counted locally by clearFullRows, so only other
            // seats' counts are added. The garbage count in character 2 is queued whichever seat
            // sent it.
            if ((seat = s.charAt(0)) != mySlot)
                slotLines[seat] += s.charAt(1);
            redrawScore = true;
            garbageQueued += s.charAt(2);
            break;

        case 140040: 
            if (phase == 1)
            {
                seat = s.charAt(0);
                slot = s.charAt(1);
                // An attack is queued only when it targets this seat, comes from another seat, and
                // this seat is still alive. Attacks that arrive outside phase 1 are dropped.
                if (slot == mySlot && seat != mySlot && !slotDead[mySlot])
                {
                    char magic = s.charAt(2);
                    incomingAttacks.addElement(String.valueOf(seat) + (char)magic);
                    break;
                }
            }
            break;

        case 140100: 
            BaseCanvas.scrollQueue.addElement(s);
            break;
        }
    }

    private synchronized void finishRound(String s, boolean won)
    {
        // In phase 1 the start time becomes the round length in seconds. When this seat went out
        // earlier, gameOver has already done this, so the check prevents converting twice.
        if (phase == 1)
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        if (won)
        {
            phase = 3;
            winCount++;
        } else
        {
            phase = 4;
            loseCount++;
        }
        if (GameFlow.musicEnabled)
            GameFlow.stopMusic();
        int i = s.indexOf('\uFFFE');
        int j = s.indexOf('\uFFFE', i + 1);
        String scoreEntries = s.substring(0, i);
        String bonusEntries = s.substring(i + 1, j);
        resultMessage = s.substring(j + 1);
        int k = 0;
        String entry = null;
        int l = 0;
        int i1 = 0;
        for (int start = 0; (k = scoreEntries.indexOf('\uFFFD', start)) != -1;)
        {
            entry = scoreEntries.substring(start, k);
            char seat = entry.charAt(0);
            char sign = entry.charAt(1);
            char amount = entry.charAt(2);
            if (sign == 0)
            {
                slotScores[seat] += amount;
                slotScoreDeltas[seat] = amount;
                if (seat == mySlot)
                {
                    GameFlow.myScore += amount;
                    GameFlow.myRounds++;
                    GameFlow.myWins++;
                    GameFlow.gamesPlayed++;
                }
            } else
            {
                slotScores[seat] -= amount;
                slotScoreDeltas[seat] = -amount;
                if (seat == mySlot)
                {
                    GameFlow.myScore -= amount;
                    // This seat's own total is kept at 0 or more, while the seat arrays can go
                    // negative.
                    if (GameFlow.myScore < 0)
                        GameFlow.myScore = 0;
                    GameFlow.lossCount++;
                    GameFlow.gamesPlayed++;
                }
            }
            start = k + 1;
        }

        resultNames = new String[slotIcons.length];
        k = 0;
        entry = null;
        char bonusPoints = '\0';
        char bonusGain = '\0';
        // Bonus entries carry seat, sign, bonus, an unused character, and a crystal gain. A
        // positive bonus adds to the seat's score and its (+n) text is held in resultNames until
        // the name line is built. For this seat the bonus and gain are remembered for the summary
        // text.
        for (int start = 0; (k = bonusEntries.indexOf('\uFFFD', start)) != -1;)
        {
            entry = bonusEntries.substring(start, k);
            char seat = entry.charAt(0);
            char sign = entry.charAt(1);
            char bonus = entry.charAt(2);
            entry.charAt(3);
            char gain = entry.charAt(4);
            if (sign == 0 && bonus > 0)
            {
                resultNames[seat] = "(+" + (int)bonus + ")";
                slotScores[seat] += bonus;
            }
            if (seat == mySlot)
            {
                bonusPoints = bonus;
                bonusGain = gain;
                GameFlow.myCrystals += gain;
                GameFlow.myCrystalsTotal += gain;
            }
            start = k + 1;
        }

        resultIcons = new Image[slotIcons.length];
        // These copies freeze what the result screen shows, so later updateSeat events on the live
        // arrays do not change it.
        System.arraycopy(slotIcons, 0, resultIcons, 0, slotIcons.length);
        resultScores = new int[slotScores.length];
        System.arraycopy(slotScores, 0, resultScores, 0, slotScores.length);
        resultDeltas = new int[slotScoreDeltas.length];
        System.arraycopy(slotScoreDeltas, 0, resultDeltas, 0, slotScoreDeltas.length);
        // Each name line joins the name, this round's delta, any bonus text and the new score.
        for (int slot = 0; slot < resultNames.length; slot++)
            resultNames[slot] = slotNames[slot] + "" + slotScoreDeltas[slot] + (resultNames[slot] == null ? "" : resultNames[slot]) + "" + slotScores[slot];

        for (int slot = 0; slot < slotReady.length; slot++)
            slotReady[slot] = false;

        // The lobby team chooser starts on this seat's current team; teams are 1-based and
        // teamIndex is 0-based.
        teamIndex = slotTeams[mySlot] - 1;
        entry = null;
        // When there is neither a message nor a positive bonus or gain, the extra text screen is
        // skipped and the summary goes into lines directly.
        if (resultMessage.equals("") && bonusPoints <= '\0' && bonusGain <= '\0')
        {
            hasResultText = false;
        } else
        {
            String summary = "";
            hasResultText = true;
            if (!resultMessage.equals(""))
                summary = summary + "" + resultMessage;
            if (bonusPoints > 0 || bonusGain > 0)
                summary = summary + "";
            if (bonusPoints > 0)
                summary = summary + "" + (int)bonusPoints;
            if (bonusGain > 0)
                summary = summary + "" + (int)bonusGain;
            GameScreen.addWrappedLines(summary, lines, 116);
        }
        // Example: a 135-second round gives 2 minutes and 15 seconds.
        int minutes = (int)(startTime / 60L);
        int seconds = (int)(startTime % 60L);
        resultSummary = "" + minutes + "" + seconds + "" + slotLines[mySlot] + "" + sentCount + "" + receivedCount + "" + (winCount + loseCount) + "" + winCount + "" + loseCount + "";
        if (!hasResultText)
            GameScreen.addWrappedLines(resultSummary, lines, 116);
    }

    /**
     * Resets everything a round uses, then builds a new board and the first piece from the seeded
     * random. The seat arrays and random must already exist from the 140000 message.
     */
    private void startRound()
    {
        requestRedraw();
        scrollOffset = 0;
        lines.removeAllElements();
        // Starting at the last index lets pickNextTarget wrap and land on the first seat that has
        // a name.
        targetIndex = targetNames.length - 1;
        pickNextTarget();
        resultMessage = null;
        teamIndex = 0;
        mySlotReady = false;
        GameScreen.awaitingSeatReply = false;
        hasResultText = false;
        inResultScreen = false;
        sentCount = 0;
        receivedCount = 0;
        startTime = System.currentTimeMillis();
        resultSummary = null;
        selectedPlayer = 0;
        nameScrollX = 40;
        fireRequested = false;
        GameScreen.resetKeys(false);
        attackType = -1;
        autoSendTimer = 0;
        flashTimer = 0;
        attackActive = false;
        incomingAttacks.removeAllElements();
        BaseCanvas.scrollQueue.removeAllElements();
        BaseCanvas.scrollText = null;
        BaseCanvas.scrolling = false;
        BaseCanvas.optionIndex = 0;
        BaseCanvas.noticeActive = false;
        BaseCanvas.noticeText = null;
        BaseCanvas.noticeQueue.removeAllElements();
        for (int i = 0; i < slotLines.length; i++)
            slotLines[i] = 0;

        for (int j = 0; j < 5; j++)
            magicSlots[j] = -1;

        subState = 0;
        dropLockActive = false;
        dropLockCount = 0;
        rowClearActive = false;
        rowClearCount = 0;
        addRowActive = false;
        addRowCount = 0;
        speedUpActive = false;
        speedUpCount = 0;
        specialActive = false;
        specialCount = 0;
        magicCellsAdded = 0;
        frozen = false;
        leftHeld = false;
        rightHeld = false;
        dropHeld = false;
        moveRepeat = 1;
        dropTimer = 0;
        redrawBoard = true;
        flashing = false;
        flashTick = 0;
        garbageQueued = 0;
        clearCellMagic();
        // newGame draws from random, so it must run after handleMessage has reseeded it for this
        // round.
        newGame();
        for (int k = 0; k < slotDead.length; k++)
            slotDead[k] = false;

    }

    /**
     * Draws the attack banner on the first tick of the matching effect and repaints everything
     * once no effect of that group is running, which also clears attackType. The banner is drawn
     * only once, but the message bar is not repainted while attackType is set, so it stays
     * visible.
     */
    private void drawAttackFlash(Graphics g)
    {
        if (attackType != -1)
            if (attackType == 1)
            {
                if (fireRequested && fireTimer == 1 || rowClearActive && rowClearCount == 1)
                {
                    drawAttackLabel(g, attackType);
                    return;
                }
                if (!fireRequested && !rowClearActive)
                    requestRedraw();
            } else
            {
                if (dropLockActive && dropLockCount == 1 || addRowActive && addRowCount == 1 || speedUpActive && speedUpCount == 1 || specialActive && specialCount == 1)
                {
                    drawAttackLabel(g, attackType);
                    return;
                }
                if (!dropLockActive && !addRowActive && !speedUpActive && !specialActive)
                    requestRedraw();
            }
    }

    /**
     * Paints the banner in the message bar as three nested colour bands: green for kind 1, which
     * useMagicSlot casts on this seat, and red for the kinds that hinder it. The banner is skipped
     * while the option picker owns the bar.
     */
    private void drawAttackLabel(Graphics g, int kind)
    {
        if (subState != 2)
        {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
            if (attackType == 1)
            {
                g.setColor(0x51d600);
                g.fillRect(20, 115, 88, 12);
                g.setColor(0x90ff00);
                g.fillRect(20, 117, 88, 8);
                g.setColor(0xb1ff4c);
                g.fillRect(20, 119, 88, 4);
            } else
            {
                g.setColor(0xd61d00);
                g.fillRect(20, 115, 88, 12);
                g.setColor(0xff000c);
                g.fillRect(20, 117, 88, 8);
                g.setColor(0xff4c54);
                g.fillRect(20, 119, 88, 4);
            }
            String label = null;
            switch (kind)
            {
            case 0: // '\0'
                label = "";
                break;

            case 1: // '\001'
                label = "";
                break;

            case 2: // '\002'
                label = "";
                break;

            case 3: // '\003'
                label = "";
                break;

            case 4: // '\004'
                label = "";
                break;
            }
            GameScreen.drawOutlinedText(g, 0x520b73, 0xffffff, 0xffffff, label, 64, 121, 17);
        }
    }

    /**
     * Repaints the two soft-key icons. Frames 0 and 1 are for normal play, and frames 2 and 3 for
     * the target and option sub-states.
     */
    private void drawButtons(Graphics g)
    {
        if (redrawButtons)
        {
            redrawButtons = false;
            g.setClip(4, 116, 9, 9);
            g.drawImage(backgroundIcon, 0, 0, 0);
            g.setClip(115, 116, 9, 9);
            g.drawImage(backgroundIcon, 0, 0, 0);
            GameScreen.setFullClip(g);
            if (subState == 0)
            {
                GameScreen.drawImageClamped(g, gameButtonIcon, 4, 116, 9, 9, 0);
                GameScreen.drawImageClamped(g, gameButtonIcon, 115, 116, 9, 9, 1);
            } else
            if (subState == 1 || subState == 2)
            {
                GameScreen.drawImageClamped(g, gameButtonIcon, 4, 116, 9, 9, 2);
                GameScreen.drawImageClamped(g, gameButtonIcon, 115, 116, 9, 9, 3);
            }
        }
    }

    /**
     * Repaints the five magic places, 15 pixels apart from y 12. While a target is being chosen,
     * redrawMagic stays set so this runs on every paint, and the red box around the first place
     * blinks on 2 of every 6 ticks of blinkPhase.
     */
    private void drawMagicSlots(Graphics g)
    {
        if (redrawMagic)
        {
            redrawMagic = false;
            g.setClip(109, 10, 16, 73);
            g.drawImage(backgroundIcon, 0, 0, 0);
            int y = 12;
            for (int j = 0; j < 5; j++)
            {
                if (magicSlots[j] != -1)
                    GameScreen.drawImageClamped(g, magicIcon, 113, y, 10, 10, magicSlots[j]);
                y += 15;
            }

            GameScreen.setFullClip(g);
            if (subState == 1)
            {
                if (blinkPhase >= 0 && blinkPhase < 2)
                {
                    g.setColor(0xff0000);
                    g.drawRect(110, 11, 14, 10);
                }
                redrawMagic = true;
            }
        }
    }

    /**
     * Takes this seat out of the round: phase moves to 2 and the seat is marked dead. The round
     * length is stored in seconds, and the server is told. Calls from phases other than 1 still
     * mark the seat and send, but leave phase and startTime alone.
     */
    private synchronized void gameOver()
    {
        if (phase == 1)
            phase = 2;
        slotDead[mySlot] = true;
        redrawSlots = true;
        redrawBoard = true;
        redrawScore = true;
        attackType = -1;
        if (phase == 2)
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        GameFlow.sendCommand("");
    }

    /**
     * Starts a magic effect on this seat and sets its banner. Kinds 0 and 3 cancel each other.
     * Kinds 1 and 4 start only when row 17 is occupied; otherwise the banner is withdrawn and
     * nothing happens.
     */
    private void triggerAttack(int kind)
    {
        requestRedraw();
        attackType = (byte)kind;
        switch (kind)
        {
        case 0: // '\0'
            dropLockActive = true;
            dropLockCount = 0;
            if (speedUpActive)
            {
                speedUpActive = false;
                speedUpCount = 0;
            }
            break;

        case 1: // '\001'
            if (rowFull[17])
                rowClearActive = true;
            else
                attackType = -1;
            break;

        case 2: // '\002'
            addRowActive = true;
            break;

        case 3: // '\003'
            speedUpActive = true;
            speedUpCount = 0;
            if (dropLockActive)
            {
                dropLockActive = false;
                dropLockCount = 0;
            }
            break;

        case 4: // '\004'
            // The bomb picks 3 to 5 cells, working from row 17 upward. It takes one cell per row
            // that has at least two piece blocks: the leftmost block on odd rows and the rightmost
            // on even rows. Slots it cannot fill stay 0 and are skipped later.
            int remaining = (random.nextInt() >>> 1) % 3 + 3;
            bombCells = new short[remaining];
            int filled = 0;
            boolean fromLeft = false;
            for (int row = 17; row >= 0; row--)
            {
                filled = 0;
                if (row % 2 == 0)
                    fromLeft = false;
                else
                    fromLeft = true;
                if (rowFull[row])
                {
                    for (int col = 1; col < 11; col++)
                        if (boardCells[row][col] > 0 && boardCells[row][col] < 9)
                            filled++;

                    if (filled > 1)
                        if (fromLeft)
                        {
                            for (int col = 1; col < 11; col++)
                            {
                                if (boardCells[row][col] <= 0 || boardCells[row][col] >= 9)
                                    continue;
                                remaining--;
                                bombCells[remaining] = (short)(row * 100 + col);
                                break;
                            }

                        } else
                        {
                            for (int col = 10; col > 0; col--)
                                if (boardCells[row][col] > 0 && boardCells[row][col] < 9)
                                {
                                    remaining--;
                                    bombCells[remaining] = (short)(row * 100 + col);
                                    break;
                                }

                        }
                }
                // Selection stops as soon as every slot is filled.
                if (remaining <= 0)
                    break;
            }

            if (rowFull[17])
                specialActive = true;
            else
                attackType = -1;
            break;
        }
    }

    /**
     * Per-tick counters. Auto magic casts the front slot every 8 ticks while it holds a kind.
     * blinkPhase cycles through 0 to 5 for the target box. blinkState is 0 for three of every
     * seven ticks and 1 for the other four, and it picks the magic-cell frame.
     */
    private void tickTimers()
    {
        if (fireRequested)
        {
            fireTimer++;
            if (fireTimer > 20)
            {
                fireTimer = 0;
                fireRequested = false;
            }
        }
        if (GameFlow.autoMagic)
        {
            autoSendTimer++;
            if (autoSendTimer > 7)
            {
                autoSendTimer = 0;
                if (magicSlots[0] != -1)
                    useMagicSlot(-1);
            }
        }
        blinkPhase++;
        if (blinkPhase > 5)
            blinkPhase = 0;
        blinkCounter++;
        if (blinkCounter > 6)
            blinkCounter = 0;
        if (blinkCounter >= 0 && blinkCounter < 3)
            blinkState = 0;
        else
            blinkState = 1;
    }

    /**
     * Reads the play keys for the current sub-state. In sub-state 0, the left soft key opens
     * target choice unless auto magic is on, and the right soft key opens the option picker. In
     * the picker, left and right move the choice, select sends it with 40100, and the right soft
     * key cancels. In target choice, keys 1 to 4 cast on seats 0 to 3 if occupied, select or left
     * soft key chooses a target automatically, and the right soft key cancels.
     */
    private void handleInput()
    {
        if (subState == 0)
        {
            // Any movement or select key stops the round's music when music is enabled.
            if ((GameScreen.leftPressed || GameScreen.rightPressed || GameScreen.upPressed || GameScreen.downPressed || GameScreen.firePressed) && GameFlow.musicEnabled)
                GameFlow.stopMusic();
            if (GameScreen.softLeftPressed)
            {
                if (GameFlow.autoMagic)
                {
                    GameFlow.showAlert(String.valueOf('\0') + '\0' + "\u5F53\u524D\u8BBE\u7F6E\u4E3A\u81EA\u52A8\u53D1\u9001\u9B54\u6CD5\uFF01\u4E0D\u80FD\u624B\u52A8\u53D1\u9001\uFF01");
                    return;
                } else
                {
                    subState = 1;
                    redrawButtons = true;
                    redrawMagic = true;
                    return;
                }
            }
            if (GameScreen.softRightPressed)
            {
                subState = 2;
                requestRedraw();
                redrawButtons = true;
                return;
            }
        } else
        if (subState == 2)
        {
            if (GameScreen.leftPressed)
            {
                BaseCanvas.optionIndex--;
                if (BaseCanvas.optionIndex < 0)
                {
                    BaseCanvas.optionIndex = 0;
                    return;
                }
            } else
            if (GameScreen.rightPressed)
            {
                BaseCanvas.optionIndex++;
                if (BaseCanvas.optionIndex > BaseCanvas.options.length - 1)
                {
                    BaseCanvas.optionIndex = (byte)(BaseCanvas.options.length - 1);
                    return;
                }
            } else
            {
                if (GameScreen.firePressed || GameScreen.softLeftPressed)
                {
                    GameFlow.sendCommand("40100" + (char)BaseCanvas.optionIndex);
                    subState = 0;
                    redrawButtons = true;
                    return;
                }
                if (GameScreen.softRightPressed)
                {
                    subState = 0;
                    redrawButtons = true;
                    return;
                }
            }
        } else
        if (subState == 1)
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1)
            {
                if (!slotEmpty[0])
                {
                    useMagicSlot(0);
                    return;
                }
            } else
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2)
            {
                if (!slotEmpty[1])
                {
                    useMagicSlot(1);
                    return;
                }
            } else
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3)
            {
                if (slotEmpty.length > 2 && !slotEmpty[2])
                {
                    useMagicSlot(2);
                    return;
                }
            } else
            if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4)
            {
                if (slotEmpty.length > 3 && !slotEmpty[3])
                {
                    useMagicSlot(3);
                    return;
                }
            } else
            if (GameScreen.firePressed)
                useMagicSlot(-1);
            else
            if (GameScreen.softLeftPressed)
                useMagicSlot(-1);
            else
            if (GameScreen.softRightPressed)
            {
                subState = 0;
                redrawButtons = true;
                redrawMagic = true;
            }
    }

    /**
     * Casts the front magic and shifts the queue left, so the next kind moves to index 0 and the
     * last place frees up. A target of -1 means choose automatically, and naming this seat applies
     * the effect locally. The cast is sent to the server only in phase 1. The method always
     * returns to sub-state 0, even when the queue is empty.
     */
    private void useMagicSlot(int target)
    {
        if (magicSlots[0] != -1)
        {
            if (target == -1)
            {
                // Kind 1 is always cast on this seat, since its effect clears this seat's bottom
                // row.
                if (magicSlots[0] == 1)
                {
                    triggerAttack(magicSlots[0]);
                    target = mySlot;
                } else
                {
                    int best = 0;
                    int bestSlot = 0;
                    for (int slot = 0; slot < slotEmpty.length; slot++)
                        if (!slotEmpty[slot] && slot != mySlot && !slotDead[slot] && ((slotTeams[slot] != slotTeams[mySlot] || slotTeams[slot] == 1 || slotTeams[slot] == 0) && slotLines[slot] >= best))
                        {
                            best = slotLines[slot];
                            bestSlot = slot;
                        }

                    target = bestSlot;
                }
            } else
            if (target == mySlot)
                triggerAttack(magicSlots[0]);
            if (phase == 1)
                GameFlow.sendCommand("40040" + (char)target + (char)magicSlots[0]);
            for (int i = 0; i < magicSlots.length - 1; i++)
                magicSlots[i] = magicSlots[i + 1];

            magicSlots[magicSlots.length - 1] = -1;
            sentCount++;
        }
        subState = 0;
        redrawButtons = true;
        redrawMagic = true;
    }

    /**
     * The player is created on first use and kept for later clears. Start failures are only
     * printed, so a missing sound does not stop play.
     */
    private void playClearSound()
    {
        if (GameFlow.musicEnabled)
        {
            if (soundPlayer == null)
                soundPlayer = GameFlow.createPlayer("", 1);
            try
            {
                if (soundPlayer != null)
                    soundPlayer.start();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Applies a lobby seat event under the paint lock. Event 2 empties the seat, 0 fills it, and 4
     * and 5 fill it as ready or not ready. Any event for this seat ends the wait that the lobby
     * keys started.
     */
    public final void updateSeat(int seat, String data, int event)
    {
        synchronized (this)
        {
            if (seat == mySlot)
                GameScreen.awaitingSeatReply = false;
            switch (event)
            {
            case 2: // '\002'
                slotEmpty[seat] = true;
                slotIcons[seat] = null;
                slotSmallIcons[seat] = null;
                slotNames[seat] = null;
                slotTeams[seat] = 0;
                slotReady[seat] = false;
                targetNames[seat] = null;
                requestRedraw();
                // The leaving seat's ticker entry is now null, so the ticker moves on to the next
                // named seat.
                pickNextTarget();
                break;

            case 0: // '\0'
                loadSlot(seat, data);
                slotReady[seat] = false;
                break;

            case 4: // '\004'
                if (seat == mySlot)
                    mySlotReady = true;
                slotReady[seat] = true;
                loadSlot(seat, data);
                break;

            case 5: // '\005'
                if (seat == mySlot)
                    mySlotReady = false;
                slotReady[seat] = false;
                loadSlot(seat, data);
                break;
            }
        }
    }

    /**
     * Rebuilds one seat from its data string with the same fields and the same two icon sizes that
     * handleMessage uses. The glyph sheet is loaded first because drawGlyphText needs it.
     */
    private void loadSlot(int seat, String data)
    {
        GameScreen.glyphImage = GameFlow.loadGlyphSheet();
        slotEmpty[seat] = false;
        slotNames[seat] = GameScreen.extractField(data, 11);
        slotScores[seat] = Integer.parseInt(GameScreen.extractField(data, 7));
        slotTeams[seat] = Integer.parseInt(GameScreen.extractField(data, 18));
        Image image = Image.createImage(22, 22);
        Graphics imageGraphics = image.getGraphics();
        GameScreen.drawImageUnclamped(imageGraphics, chairIcon, 0, 0, 22, 22, slotTeams[seat]);
        GameScreen.drawGlyphText(imageGraphics, 2, 3, GameScreen.extractField(data, 15));
        slotIcons[seat] = null;
        slotIcons[seat] = image;
        image = Image.createImage(18, 18);
        imageGraphics = image.getGraphics();
        imageGraphics.drawImage(backgroundIcon, -3, -3, 0);
        GameScreen.drawGlyphText(imageGraphics, 0, 0, GameScreen.extractField(data, 15));
        slotSmallIcons[seat] = null;
        slotSmallIcons[seat] = image;
        System.gc();
        Thread.yield();
    }

    /**
     * Moves the ticker to the next seat after targetIndex that has a name, wrapping once past the
     * end. During the wrap targetIndex is set to the last index, so a lone named seat can be
     * chosen again. Example: names at 1 and 3 with targetIndex 3 wrap and pick 1. The text then
     * restarts at x 109.
     */
    private void pickNextTarget()
    {
        targetX = 109;
        boolean wrapped = false;
        for (int i = targetIndex; i < targetNames.length; i++)
        {
            if (targetNames[i] != null && targetIndex != i)
            {
                targetIndex = i;
                break;
            }
            if (i == targetNames.length - 1 && !wrapped)
            {
                wrapped = true;
                i = -1;
                targetIndex = targetNames.length - 1;
            }
        }

        if (targetNames[targetIndex] != null)
            targetWidth = GameScreen.font.stringWidth(targetNames[targetIndex]);
        animTick = 0;
    }

    /**
     * The push-button icon alternates frames every 3 paints.
     */
    private void drawFrameIcon(Graphics g)
    {
        iconFrame++;
        if (iconFrame > 5)
            iconFrame = 0;
        g.setColor(0x80b0d0);
        g.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(g, pushButtonIcon, 59, 113, 10, 13, iconFrame <= 2 ? 0 : 1);
    }

    /**
     * The box over the board drawn while this seat is out.
     */
    private void drawTitle(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(25, 16, 101, 20);
        g.setColor(0x333333);
        g.drawRect(25, 16, 100, 19);
        GameScreen.drawImageClamped(g, titleIcon, 27, 20, 24, 14, 0);
        GameScreen.drawOutlinedText(g, 0xffffff, 0x66cc, 0x66cc, "", 56, 26, 0);
    }

    /**
     * Handles queued attacks one at a time. The next one is taken only after the current one has
     * finished its 21-tick flash, then its effect starts through triggerAttack.
     */
    private void updateAttack()
    {
        if (attackActive)
        {
            flashTimer++;
            if (flashTimer > 20)
            {
                triggerAttack(attackKind);
                receivedCount++;
                attackActive = false;
            }
        } else
        if (!attackActive && incomingAttacks.size() > 0)
        {
            String s = (String)incomingAttacks.firstElement();
            incomingAttacks.removeElementAt(0);
            attackSlot = s.charAt(0);
            attackKind = s.charAt(1);
            flashTimer = 0;
            attackActive = true;
        }
    }

    /**
     * Moves the scrolling text 20 pixels every 10 ticks and frees the bar once the text has left
     * the left edge. A new line is taken from the queue only when no notice, scroll or banner is
     * active, and its first character is dropped before display.
     */
    private void updateMessages()
    {
        if (!BaseCanvas.noticeActive && subState != 2 && BaseCanvas.scrolling && attackType == -1)
        {
            BaseCanvas.scrollTick++;
            if (BaseCanvas.scrollTick >= 10)
            {
                BaseCanvas.scrollTick = 0;
                BaseCanvas.scrollX -= 20;
                if (-(BaseCanvas.scrollX - 19) > BaseCanvas.scrollWidth)
                {
                    BaseCanvas.scrolling = false;
                    BaseCanvas.scrollText = null;
                    requestRedraw();
                }
            }
        } else
        if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling && !BaseCanvas.scrollQueue.isEmpty() && attackType == -1)
        {
            String s = (String)BaseCanvas.scrollQueue.firstElement();
            BaseCanvas.scrollQueue.removeElementAt(0);
            s.charAt(0);
            BaseCanvas.scrollText = s.substring(1);
            BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
            BaseCanvas.scrollX = 109;
            BaseCanvas.scrolling = true;
        }
    }

    private void updateInfoMessage()
    {
        if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0 && attackType == -1)
        {
            BaseCanvas.noticeText = (String)BaseCanvas.noticeQueue.firstElement();
            BaseCanvas.noticeQueue.removeElementAt(0);
            BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
            BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
            int i = BaseCanvas.noticeText.indexOf('\uFFFF');
            BaseCanvas.noticeText = BaseCanvas.noticeText.substring(i + 1);
            BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
            BaseCanvas.noticeTick = 0;
            BaseCanvas.noticeX = 109;
            BaseCanvas.noticeActive = true;
            requestRedraw();
        } else
        if (BaseCanvas.noticeActive && subState != 2 && attackType == -1)
        {
            BaseCanvas.noticeTick++;
            if (BaseCanvas.noticeTick >= 5)
            {
                BaseCanvas.noticeTick = 0;
                BaseCanvas.noticeX -= 40;
                if (-(BaseCanvas.noticeX - 19) > BaseCanvas.noticeWidth)
                {
                    BaseCanvas.noticeActive = false;
                    BaseCanvas.noticeText = null;
                    if (BaseCanvas.noticeQueue.size() == 0)
                        requestRedraw();
                }
            }
        }
    }

    /**
     * Clears the board, draws the first next piece, then spawns from it, so the first falling
     * piece and the first preview are two separate draws.
     */
    private void newGame()
    {
        resetBoard();
        nextType = (random.nextInt() >>> 1) % 7 + 1;
        redrawPreview = true;
        spawnPiece();
    }

    /**
     * Sets every cell to empty, then writes the frame. Row 18 is marked occupied so the row scans
     * treat the floor as the bottom of the stack.
     */
    private void resetBoard()
    {
        redrawBoard = true;
        // 9 marks an empty cell, 8 the walls and the floor
        for (int i = 0; i < 19; i++)
        {
            for (int j = 0; j < 12; j++)
                boardCells[i][j] = 9;

            rowFull[i] = false;
        }

        for (int k = 0; k < 19; k++)
        {
            boardCells[k][0] = 8;
            boardCells[k][11] = 8;
        }

        for (int l = 0; l < 12; l++)
            boardCells[18][l] = 8;

        rowFull[18] = true;
    }

    /**
     * Promotes the preview piece and draws a new one. It starts at column 4, row 0, turn 0. If
     * that overlaps, the piece is raised one row at a time down to -5. A negative pieceY after
     * this makes updateFalling end the game.
     */
    private void spawnPiece()
    {
        currentType = nextType;
        nextType = (random.nextInt() >>> 1) % 7 + 1;
        redrawPreview = true;
        setCurrentShapes(currentType);
        loadPreview(nextType);
        pieceX = 4;
        pieceY = 0;
        rotation = 0;
        do
        {
            if (!overlapsCell())
                break;
            pieceY--;
            if (pieceY < -4)
                break;
        } while (true);
    }

    /**
     * Points currentShapes at the shared table for the type, without copying, so the tables must
     * not be written through it.
     */
    private void setCurrentShapes(int type)
    {
        switch (type)
        {
        case 1: // '\001'
            currentShapes = shapesOne;
            break;

        case 2: // '\002'
            currentShapes = shapesTwo;
            break;

        case 3: // '\003'
            currentShapes = shapesThree;
            break;

        case 4: // '\004'
            currentShapes = shapesFour;
            break;

        case 5: // '\005'
            currentShapes = shapesFive;
            break;

        case 6: // '\006'
            currentShapes = shapesSix;
            break;

        case 7: // '\007'
            currentShapes = shapesSeven;
            break;
        }
    }

    /**
     * Copies turn 0 of the type's table into previewGrid. The type must be 1 to 7; any other value
     * leaves the empty grid created here.
     */
    private void loadPreview(int type)
    {
        byte shapes[][][] = new byte[4][4][4];
        switch (type)
        {
        case 1: // '\001'
            shapes = shapesOne;
            break;

        case 2: // '\002'
            shapes = shapesTwo;
            break;

        case 3: // '\003'
            shapes = shapesThree;
            break;

        case 4: // '\004'
            shapes = shapesFour;
            break;

        case 5: // '\005'
            shapes = shapesFive;
            break;

        case 6: // '\006'
            shapes = shapesSix;
            break;

        case 7: // '\007'
            shapes = shapesSeven;
            break;
        }
        for (int j = 0; j < 4; j++)
        {
            for (int k = 0; k < 4; k++)
                previewGrid[j][k] = shapes[0][j][k];

        }

    }

    /**
     * Reports whether any block of the current turn lands on a piece or garbage cell (value under
     * 8). Rows above the board are tested against row 0, so a stack reaching row 0 blocks spawns
     * even when the piece is raised.
     */
    private boolean overlapsCell()
    {
        for (int i = 3; i >= 0; i--)
        {
            for (int j = 0; j < 4; j++)
            {
                int x = pieceX + j;
                int y = pieceY + i;
                if (y < 0)
                    y = 0;
                if (currentShapes[rotation][i][j] == 1 && cellAt(x, y) < 8)
                    return true;
            }

        }

        return false;
    }

    /**
     * Coordinates left of or above the board return 0. That counts as occupied for every test
     * here, which compares against 8 or 9. Coordinates past the right or bottom edge are not
     * checked, because the frame stops pieces first.
     */
    private int cellAt(int x, int y)
    {
        byte cell = 0;
        if (x >= 0 && y >= 0)
            cell = boardCells[y][x];
        return cell;
    }

    /**
     * The next turn fits only if every one of its blocks falls on an empty cell (value 9).
     */
    private boolean canRotate()
    {
        int next = rotation + 1;
        if (next == 4)
            next = 0;
        for (int j = 0; j < 4; j++)
        {
            for (int k = 0; k < 4; k++)
                if (currentShapes[next][j][k] == 1 && cellAt(pieceX + k, pieceY + j) != 9)
                    return false;

        }

        return true;
    }

    private void rotate()
    {
        rotation++;
        if (rotation == 4)
            rotation = 0;
    }

    /**
     * Checks the cell below the lowest block in each of the four columns, scanning each column
     * from the bottom up. Setting j to -1 ends that column's scan once its lowest block is found.
     */
    private boolean canMoveDown()
    {
        boolean free = true;
label0:
        for (int i = 0; i < 4; i++)
        {
            for (int j = 3; j >= 0; j--)
            {
                if (currentShapes[rotation][j][i] != 1)
                    continue;
                if (cellAt(pieceX + i, pieceY + j + 1) != 9)
                    free = false;
                j = -1;
            }

            if (!free)
                break label0;
        }

        return free;
    }

    private void moveDown()
    {
        pieceY++;
    }

    /**
     * Raises the piece for rising garbage, never above row 0.
     */
    private void liftBy(int rows)
    {
        pieceY -= rows;
        if (pieceY < 0)
            pieceY = 0;
    }

    /**
     * Direction 1 tests the cell left of each row's leftmost block, and any other value tests the
     * cell right of each row's rightmost block. Setting the loop index past its limit ends the row
     * scan after the first block is found.
     */
    private boolean canShift(int dir)
    {
        boolean free = true;
label0:
        for (int j = 0; j < 4; j++)
        {
            if (dir == 1)
            {
                for (int k = 0; k <= 3; k++)
                {
                    if (currentShapes[rotation][j][k] != 1)
                        continue;
                    if (cellAt(pieceX + k - 1, pieceY + j) != 9)
                        free = false;
                    k = 4;
                }

            } else
            {
                for (int l = 3; l >= 0; l--)
                {
                    if (currentShapes[rotation][j][l] != 1)
                        continue;
                    if (cellAt(pieceX + l + 1, pieceY + j) != 9)
                        free = false;
                    l = -1;
                }

            }
            if (!free)
                break label0;
        }

        return free;
    }

    private void shiftPiece(int dir)
    {
        if (dir == 1)
            pieceX--;
        else
            pieceX++;
    }

    /**
     * Writes the piece's type into every cell it covers, which also marks those rows occupied.
     */
    private void stampPiece()
    {
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
                if (currentShapes[rotation][i][j] == 1)
                    setCell(pieceX + j, pieceY + i, (byte)currentType);

        }

    }

    /**
     * Cells above the board are dropped, so the part of a piece still above the top is lost when
     * it locks.
     */
    private void setCell(int x, int y, byte value)
    {
        if (x < 0 || y < 0)
        {
            return;
        } else
        {
            boardCells[y][x] = value;
            rowFull[y] = true;
            return;
        }
    }

    /**
     * Clears full rows among the up to four rows the locked piece can reach, from top up to row
     * 17. Each cleared row counts for this seat, and its magic goes to the queue through clearRow.
     * One 40030 message reports the total count. Example: a piece at row 15 checks rows 15 to 17,
     * and one at row 2 checks rows 2 to 5.
     */
    private boolean clearFullRows(int top)
    {
        int cleared = 0;
        boolean any = false;
        int end = 0;
        if (top + 4 >= 18)
            end = 18;
        else
            end = top + 4;
        for (int l = top; l < end; l++)
        {
            boolean full = true;
            for (int col = 1; col < 11; col++)
                if (boardCells[l][col] == 9)
                {
                    full = false;
                    break;
                }

            if (full)
            {
                rowFull[l] = false;
                for (int col = 1; col < 11; col++)
                    boardCells[l][col] = 9;

                any = true;
                slotLines[mySlot]++;
                redrawScore = true;
                cleared++;
                clearRow(l);
            }
        }

        if (cleared >= 1)
            GameFlow.sendCommand("40030" + (char)cleared);
        return any;
    }

    /**
     * Compacts the stack after a clear by moving each occupied row down over the empty rows
     * beneath it, at most four, with its magic. Working from row 17 upward lets rows cascade: with
     * row 17 cleared and rows 15 and 16 occupied, 16 moves to 17, then 15 finds 16 free and moves
     * there. The floor row stops every search.
     */
    private void dropFloatingRows()
    {
        for (int i = 17; i > 0; i--)
            if (rowFull[i] && !rowFull[i + 1])
            {
                int j = i + 1;
                if (!rowFull[i + 2])
                {
                    j = i + 2;
                    if (!rowFull[i + 3])
                    {
                        j = i + 3;
                        if (!rowFull[i + 4])
                            j = i + 4;
                    }
                }
                for (int k = 1; k < 11; k++)
                {
                    boardCells[j][k] = boardCells[i][k];
                    boardCells[i][k] = 9;
                    cellMagic[j][k] = cellMagic[i][k];
                    cellMagic[i][k] = -1;
                }

                rowFull[i] = false;
                rowFull[j] = true;
            }

    }

    /**
     * Pushes the stack up by count rows and fills the freed bottom rows with garbage that has one
     * random hole. Returns true when any row had to move above row 0, and that content is lost.
     * Example: top 15 with count 1 moves rows 15 to 17 up to 14 to 16 and refills row 17.
     */
    private boolean addGarbageRows(int count)
    {
        boolean overflow = false;
        int garbageRow[] = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };
        // The hole comes from a new unseeded generator, not from the round's seeded random.
        Random rnd = new Random();
        garbageRow[(rnd.nextInt() >>> 1) % 10] = 9;
        int top = 0;
        for (int l = 0; l < 19; l++)
        {
            if (!rowFull[l])
                continue;
            top = l;
            break;
        }

        for (int r = top; r < 18; r++)
            if (r - count >= 0)
            {
                rowFull[r - count] = true;
                for (int c = 1; c < 11; c++)
                {
                    boardCells[r - count][c] = boardCells[r][c];
                    cellMagic[r - count][c] = cellMagic[r][c];
                }

            } else
            {
                overflow = true;
            }

        for (int r = 18 - count; r < 18; r++)
        {
            rowFull[r] = true;
            for (int c = 1; c < 11; c++)
            {
                boardCells[r][c] = (byte)garbageRow[c - 1];
                cellMagic[r][c] = -1;
            }

        }

        return overflow;
    }

    /**
     * Cancels held moves after an effect so a key held during it does not move the piece once play
     * resumes.
     */
    private void resetMoveKeys()
    {
        dropHeld = false;
        leftHeld = false;
        rightHeld = false;
        GameScreen.resetKeys(false);
    }

    /**
     * Does one play tick. One queued garbage row is added per tick, and the piece is lifted and
     * held while that happens. Then comes one held move: soft drop first, then left, then right.
     * Gravity acts every 5th tick, or every 2nd during the kind-3 effect. When the piece cannot
     * fall at a gravity step it locks, rows clear, the stack compacts, a magic cell may be added,
     * and the next piece spawns.
     */
    private void updateFalling()
    {
        if (garbageQueued == 0)
            frozen = false;
        else
        if (garbageQueued > 0)
        {
            liftBy(1);
            frozen = true;
            garbageQueued--;
            if (addGarbageRows(1))
                gameOver();
            redrawBoard = true;
        }
        if (frozen)
            return;
        if (dropHeld && !dropLockActive)
        {
            if (canMoveDown())
                moveDown();
            else
                dropHeld = false;
        } else
        if (leftHeld)
        {
            // With moveRepeat at 1 on entry it drops to 0 and is set back to 1, so a held key
            // shifts one column on every tick.
            if (moveRepeat == 1)
                if (canShift(1))
                    shiftPiece(1);
            moveRepeat--;
            if (moveRepeat == 0)
                moveRepeat = 1;
        } else
        if (rightHeld)
        {
            if (moveRepeat == 1)
                if (canShift(2))
                    shiftPiece(2);
            moveRepeat--;
            if (moveRepeat == 0)
                moveRepeat = 1;
        }
        // dropTimer counts up from 0, so a threshold of 4 moves the piece on every 5th tick and a
        // threshold of 1 on every 2nd.
        if (!speedUpActive && dropTimer >= 4 || speedUpActive && dropTimer >= 1)
        {
            if (canMoveDown())
            {
                moveDown();
            } else
            {
                leftHeld = false;
                rightHeld = false;
                dropHeld = false;
                moveRepeat = 1;
                saveFlash();
                stampPiece();
                if (clearFullRows(pieceY))
                {
                    playClearSound();
                    dropFloatingRows();
                    Random rnd = null;
                    // Magic cells are added only after a clear and at most maxMagicCells times per
                    // round, each time on a fresh percentage roll.
                    if (magicCellsAdded < maxMagicCells)
                    {
                        rnd = new Random();
                        if ((rnd.nextInt() >>> 1) % 100 <= magicCellChance)
                        {
                            addMagicCell();
                            magicCellsAdded++;
                        }
                    }
                }
                spawnPiece();
                if (pieceY < 0)
                    gameOver();
                redrawBoard = true;
            }
            dropTimer = 0;
        } else
        {
            dropTimer++;
        }
    }

    /**
     * Records where the piece locked so drawLandingFlash can flash its cells over the next paints.
     */
    private void saveFlash()
    {
        flashX = pieceX;
        flashY = pieceY;
        lastShapeSet = currentShapes;
        flashShape = rotation;
        flashing = true;
    }

    /**
     * Rebuilds the off-screen board only when redrawBoard is set. The background is drawn at
     * -56,-12 so the image matches the screen behind it, and the graphics are translated by the
     * same amount so drawBlock can take screen coordinates. The finished image is drawn at 56,12
     * on every paint.
     */
    private void drawBoard(Graphics g)
    {
        if (redrawBoard)
        {
            boardGraphics.drawImage(backgroundIcon, -56, -12, 0);
            boardGraphics.translate(-56, -12);
            int cell = 0;
            for (int j = 18; j >= 0; j--)
            {
                for (int k = 11; k >= 0; k--)
                    if ((cell = boardCells[j][k]) < 8)
                        drawBlock(k * 5 + 51, j * 5 + 13, boardGraphics, cell - 1);

            }
            boardGraphics.translate(56, 12);

            redrawBoard = false;
        }
        g.drawImage(boardImage, 56, 12, 0);
    }

    /**
     * Flashes the locked cells white on paints 0 and 3 of a 6-paint run, then stops.
     */
    private void drawLandingFlash(Graphics g)
    {
        if (flashing)
        {
            if (flashTick % 3 == 0)
            {
                g.setColor(0xffffff);
                for (int i = 3; i >= 0; i--)
                    for (int j = 3; j >= 0; j--)
                        if (lastShapeSet[flashShape][i][j] == 1)
                            g.fillRect(51 + (flashX + j) * 5, 12 + (flashY + i) * 5, 5, 5);

            }
            flashTick++;
            if (flashTick > 5)
            {
                flashing = false;
                flashTick = 0;
            }
        }
    }

    /**
     * Draws the falling piece straight to the screen over the board image; drawBlock clips the
     * rows above the board.
     */
    private void drawFalling(Graphics g)
    {
        for (int i = 3; i >= 0; i--)
        {
            for (int j = 3; j >= 0; j--)
                if (currentShapes[rotation][i][j] == 1)
                    drawBlock(51 + (pieceX + j) * 5, 12 + (pieceY + i) * 5, g, currentType - 1);

        }

    }

    /**
     * Repaints the next-piece box. The bar stands in column 2 and is four rows tall, so it is
     * drawn 2 pixels further left with no vertical shift. Other pieces stand in columns 1 and 2
     * and are lowered 2 pixels. Example: the bar's column 2 lands at x 36, inside the 33 to 43
     * clip.
     */
    private void drawPreview(Graphics g)
    {
        if (redrawPreview)
        {
            int x = 28;
            int y = 16;
            if (nextType == 4)
                x -= 2;
            else
                y += 2;
            g.setClip(33, 16, 10, 20);
            g.drawImage(backgroundIcon, 0, 0, 0);
            GameScreen.setFullClip(g);
            for (int k = 3; k >= 0; k--)
            {
                for (int l = 3; l >= 0; l--)
                    if (previewGrid[k][l] == 1)
                        drawBlock(x + l * 5, y + k * 5, g, nextType - 1);

            }

            redrawPreview = false;
        }
    }

    /**
     * Draws one 5-pixel cell. The block strip holds one 5-pixel tile per kind, stacked vertically,
     * so drawing at y - kind*5 under a 5 by 5 clip shows tile kind. The clip is trimmed to the
     * board's rows from 12 to 102. Example: y 10 gives a clip from 12 with height 3.
     */
    private void drawBlock(int x, int y, Graphics g, int kind)
    {
        int clipY = y;
        int clipH = 5;
        if (y < 12)
        {
            clipY = 12;
            clipH = 5 - (12 - y);
        } else
        if (y + 5 > 102)
            clipH = 5 - ((y + 5) - 102);
        g.setClip(x, clipY, 5, clipH);
        g.drawImage(blockIcon, x, y - kind * 5, 0);
        GameScreen.setFullClip(g);
    }

    /**
     * Blinks the bottom playable row white every 5 ticks while the row-clear effect counts down.
     */
    private void drawLineWarning(Graphics g)
    {
        if (rowClearActive && rowClearCount % 5 == 0)
        {
            g.setColor(0xffffff);
            g.fillRect(56, 97, 50, 5);
        }
    }

    /**
     * Blinks the row just above the stack top every 5 ticks, where the add-row effect will place
     * its block.
     */
    private void drawAddRowWarning(Graphics g)
    {
        if (addRowActive && addRowCount % 5 == 0)
        {
            for (int i = 0; i < 19; i++)
            {
                if (!rowFull[i])
                    continue;
                highlightRow = (byte)i;
                break;
            }

            g.setColor(0xffffff);
            g.fillRect(56, 12 + 5 * (highlightRow - 1), 50, 5);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Blinks each chosen bomb cell every 5 ticks; unfilled entries at 0 are skipped.
     */
    private void drawBombWarning(Graphics g)
    {
        if (specialActive && specialCount % 5 == 0)
        {
            int count = bombCells.length;
            int row = 0;
            int col = 0;
            for (int l = 0; l < count; l++)
            {
                row = bombCells[l] / 100;
                col = bombCells[l] % 100;
                g.setColor(0xffffff);
                if (row != 0 || col != 0)
                {
                    g.fillRect(56 + 5 * (col - 1), 12 + 5 * row, 5, 5);
                    continue;
                }
            }

        }
    }

    /**
     * Puts a random magic kind 0 to 4 on a random occupied cell in rows 0 to 17 that has no magic
     * yet. It is done only when items are enabled and such a cell exists, which guarantees the
     * retry loop can succeed.
     */
    private void addMagicCell()
    {
        boolean found = false;
        for (int r = 0; r < 18; r++)
            for (int c = 1; c < 11; c++)
                found |= cellMagic[r][c] == -1 && boardCells[r][c] != 9;

        if (GameScreen.itemsEnabled && found)
        {
            int row = (random.nextInt() >>> 1) % 18;
            int col = (random.nextInt() >>> 1) % 10 + 1;
            for (; cellMagic[row][col] != -1 || boardCells[row][col] == 9; col = (random.nextInt() >>> 1) % 10 + 1)
                row = (random.nextInt() >>> 1) % 18;

            cellMagic[row][col] = (byte)((random.nextInt() >>> 1) % 5);
        }
    }

    /**
     * Sets every cell, frame included, to no magic.
     */
    private void clearCellMagic()
    {
        for (int i = 18; i >= 0; i--)
        {
            for (int j = 11; j >= 0; j--)
                cellMagic[i][j] = -1;

        }

    }

    /**
     * Draws the magic marks over the board each paint. Kind k uses frames 2k and 2k+1, and
     * blinkState picks between them.
     */
    private void drawCellMagic(Graphics g)
    {
        int x = 56;
        int y = 12;
        for (int k = 0; k < 18; k++)
        {
            for (int l = 1; l < 11; l++)
            {
                if (cellMagic[k][l] != -1)
                    GameScreen.drawImageClamped(g, magicSmallIcon, x, y, 5, 5, cellMagic[k][l] * 2 + blinkState);
                x += 5;
            }

            x = 56;
            y += 5;
        }

    }

    /**
     * Moves each magic in the row into the queue before the row is removed, so clearing a marked
     * cell earns that magic.
     */
    private void clearRow(int row)
    {
        for (int j = 1; j < 11; j++)
            if (cellMagic[row][j] != -1)
            {
                addMagic(cellMagic[row][j]);
                cellMagic[row][j] = -1;
            }

    }

    /**
     * Stores the kind in the first free place; with all five taken, the magic is lost.
     */
    private void addMagic(int kind)
    {
        for (int j = 0; j < 5; j++)
            if (magicSlots[j] == -1)
            {
                magicSlots[j] = (byte)kind;
                redrawMagic = true;
                return;
            }

    }

    /**
     * Wrapped result text for phases 3 and 4; finishRound appends to it and startRound empties it.
     */
    private Vector lines = new Vector(5, 5);
    /**
     * Number of result lines that fit the 92-pixel text area.
     */
    private int visibleLines;
    private int scrollOffset;
    /**
     * Scroll key steps counted so that only the second one is skipped; see update.
     */
    private byte scrollSteps;
    private Player soundPlayer;
    private Image titleIcon;
    private Image chairIcon;
    private Image readyIcon;
    private Image pushButtonIcon;
    private Image gameOverWordIcon;
    private Image gameOverTeamIcon;
    private Image gameOverNikeIcon;
    private Image selfMarker;
    private Image arrowIcon;
    private Image gameOverSelectBgIcon;
    private Random random;
    /**
     * -1 after exit, 0 start of round, 1 playing, 2 out with the round still running, 3 won, 4
     * lost, 5 lobby.
     */
    private byte phase;
    /**
     * Play sub-state: 0 normal, 1 choosing a magic target, 2 choosing an option to send.
     */
    private byte subState;
    private boolean redrawSlots;
    private boolean redrawScore;
    private boolean redrawMagic;
    private boolean redrawButtons;
    private boolean fireRequested;
    private byte fireTimer;
    /**
     * Kind whose banner owns the message bar, or -1. While set, notices and scrolling text wait
     * and the bar is not repainted.
     */
    private byte attackType;
    /**
     * Two-character strings, attacker seat then magic kind, waiting for updateAttack.
     */
    private Vector incomingAttacks;
    /**
     * Ticks of the current incoming attack; it takes effect after 21.
     */
    private int flashTimer;
    private int attackSlot;
    private int attackKind;
    private boolean attackActive;
    /**
     * Up to five collected magic kinds, used from index 0 with the rest shifting forward; -1 marks
     * a free place.
     */
    private byte magicSlots[];
    private byte blinkPhase;
    private byte autoSendTimer;
    private boolean hasResultText;
    private boolean inResultScreen;
    private boolean redrawResult;
    /**
     * Casts sent and attacks received this round, shown in the summary.
     */
    private byte sentCount;
    private byte receivedCount;
    /**
     * Milliseconds at round start during play, replaced by the round length in seconds once this
     * seat is out or the round ends.
     */
    private long startTime;
    private int winCount;
    private int loseCount;
    private String resultSummary;
    private int selectedPlayer;
    private int nameScrollX;
    private int nameScrollCounter;
    private String resultMessage;
    private boolean initialized;
    /**
     * The slot arrays are indexed by place at this table, 0 to seatsPerTable-1.
     */
    private boolean slotEmpty[];
    private Image slotIcons[];
    private Image slotSmallIcons[];
    private String slotNames[];
    private int slotScores[];
    private int slotScoreDeltas[];
    private int slotTeams[];
    private boolean slotReady[];
    /**
     * Lines cleared this round per seat, shown in the score column and used to pick automatic
     * targets.
     */
    private int slotLines[];
    /**
     * This seat's place at the table, from mySeat.
     */
    private int mySlot;
    private Image resultIcons[];
    private String resultNames[];
    private int resultScores[];
    private int resultDeltas[];
    /**
     * Ticker text per seat; null for empty seats and for this seat.
     */
    private String targetNames[];
    private int animTick;
    private int targetX;
    private int targetWidth;
    private int targetIndex;
    private int teamIndex;
    private boolean mySlotReady;
    private byte iconFrame;
    // the seven pieces, four turns each (4 x 4, 1 = block); turn 0 stands in columns 1-2, the bar (4) in column 2
    private byte shapesOne[][][] = {
        {{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 0, 0, 0}, {1, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 0, 0}, {1, 1, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 0, 0}, {1, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    private byte shapesTwo[][][] = {
        {{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}},
        {{0, 0, 0, 0}, {0, 1, 1, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}},
        {{1, 0, 0, 0}, {1, 1, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    private byte shapesThree[][][] = {
        {{0, 0, 1, 0}, {0, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 0, 0, 0}, {1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}},
        {{0, 1, 0, 0}, {1, 1, 0, 0}, {1, 0, 0, 0}, {0, 0, 0, 0}},
        {{1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    /**
     * The bar is the only piece four rows tall, which is why drawPreview places it differently.
     */
    private byte shapesFour[][][] = {
        {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}},
        {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}},
        {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}},
        {{0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    private byte shapesFive[][][] = {
        {{0, 1, 1, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 0, 0, 0}, {1, 1, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}},
        {{0, 1, 0, 0}, {0, 1, 0, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}},
        {{1, 0, 0, 0}, {1, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    private byte shapesSix[][][] = {
        {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}},
        {{0, 0, 0, 0}, {1, 1, 1, 0}, {1, 0, 0, 0}, {0, 0, 0, 0}},
        {{1, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
        {{0, 0, 1, 0}, {1, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    /**
     * All four turns are identical, so rotating this piece changes nothing.
     */
    private byte shapesSeven[][][] = {
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    /**
     * Set while garbage rows are being added; it holds the piece and skips the three board
     * effects.
     */
    private boolean frozen;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean dropHeld;
    /**
     * Stays at 1 between ticks; updateFalling shifts when it is 1.
     */
    private int moveRepeat;
    /**
     * Ticks since the last gravity step.
     */
    private int dropTimer;
    private boolean redrawBoard = true;
    private boolean redrawPreview = true;
    /**
     * Garbage rows still to add, one per tick.
     */
    private int garbageQueued;
    /**
     * Shape table of the last locked piece, kept for the landing flash.
     */
    private byte lastShapeSet[][][];
    private int flashX;
    private int flashY;
    private int flashShape;
    private boolean flashing = false;
    private int flashTick = 0;
    private byte currentShapes[][][];
    private byte previewGrid[][];
    private int pieceX;
    private int pieceY;
    private int rotation;
    private int currentType;
    private int nextType;
    /**
     * Indexed [row][column]. Stamped pieces store their type 1 to 7, and garbage and added blocks
     * store 1.
     */
    private byte boardCells[][];
    /**
     * Set when a block is written into a row and cleared when the row is emptied. Row scans use it
     * to find the stack top and the rows to move.
     */
    private boolean rowFull[];
    private Image gameFailIcon;
    private Image backgroundIcon;
    private Image magicIcon;
    private Image magicSmallIcon;
    private Image gameButtonIcon;
    private Image teamBallIcon;
    private Image smallNumberIcon;
    private Image scoreBgIcon;
    private Image blockIcon;
    private Image boardImage;
    private Graphics boardGraphics;
    /**
     * Magic kind per cell, or -1; it moves with its row.
     */
    private byte cellMagic[][];
    /**
     * Each effect has a flag and a tick counter; the counter decides when the effect ends and when
     * its warning blinks.
     */
    private boolean dropLockActive;
    private short dropLockCount;
    private boolean rowClearActive;
    private short rowClearCount;
    private boolean addRowActive;
    private short addRowCount;
    private byte highlightRow;
    private boolean speedUpActive;
    private short speedUpCount;
    private boolean specialActive;
    private short specialCount;
    /**
     * Bomb cells packed as row*100+col; 0 marks an unfilled slot.
     */
    private short bombCells[];
    /**
     * Percent threshold for adding a magic cell after a clear.
     */
    private byte magicCellChance;
    /**
     * Most magic cells that may be added in one round; magicCellsAdded counts those already added.
     */
    private int maxMagicCells;
    private byte magicCellsAdded;
    private byte blinkCounter;
    /**
     * 0 or 1, chooses the frame for the magic marks.
     */
    private byte blinkState;
    /**
     * Asks paint to draw the full background before the parts.
     */
    private boolean redrawAll;
    /**
     * Seats that are out of the current round.
     */
    private boolean slotDead[];
}
