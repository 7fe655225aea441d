import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class TetrisScreen extends BaseCanvas
{

    public final void enter()
    {
        GameScreen.iconImage = GameScreen.loadImage("waiting");
        titleIcon = GameScreen.loadImage("game_title_icon");
        readyIcon = GameScreen.loadImage("room_ready");
        pushButtonIcon = GameScreen.loadImage("push_button");
        gameOverWordIcon = GameScreen.loadImage("game_over_word");
        gameOverTeamIcon = GameScreen.loadImage("game_over_team");
        gameOverNikeIcon = GameScreen.loadImage("game_over_nike");
        emptyIcon = GameScreen.loadImage("");
        arrowIcon = GameScreen.loadImage("arrow");
        gameOverSelectBgIcon = GameScreen.loadImage("game_over_select_bg");
        magicSlots = new byte[5];
        incomingAttacks = new Vector(3, 2);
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
        boardColors = new byte[19][12];
        currentShapes = new byte[4][4][4];
        previewGrid = new byte[4][4];
        boardCells = new byte[19][12];
        rowFull = new boolean[19];
    }

    public final void exit()
    {
        GameScreen.iconImage = null;
        titleIcon = null;
        chairIcon = null;
        readyIcon = null;
        pushButtonIcon = null;
        gameOverWordIcon = null;
        gameOverTeamIcon = null;
        gameOverNikeIcon = null;
        emptyIcon = null;
        arrowIcon = null;
        gameOverSelectBgIcon = null;
        if (musicPlayer != null)
            musicPlayer = null;
        slotEmpty = null;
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
        lastShapeSet = (byte[][][])null;
        currentShapes = (byte[][][])null;
        previewGrid = (byte[][])null;
        boardCells = (byte[][])null;
        rowFull = null;
        boardColors = (byte[][])null;
        slotDead = null;
    }

    public final void update()
    {
        if (phase == 0)
        {
            startRound();
            phase = 1;
            return;
        }
        if (phase == 1)
        {
            if (lineTimerActive)
            {
                lineTimerCount++;
                if (lineTimerCount > 100)
                {
                    lineTimerCount = 0;
                    lineTimerActive = false;
                    resetMoveKeys();
                }
            }
            if (bombActive)
            {
                bombCount++;
                if (bombCount > 100)
                {
                    bombCount = 0;
                    bombActive = false;
                    resetMoveKeys();
                }
            }
            if (rowClearActive && !frozen)
            {
                rowClearCount++;
                if (rowClearCount > 10)
                {
                    startMusic();
                    rowClearCount = 0;
                    rowClearActive = false;
                    if (rowFull[17])
                    {
                        clearRow(17);
                        for (int j1 = 16; j1 >= 0; j1--)
                            if (rowFull[j1])
                            {
                                for (int i1 = 1; i1 < 11; i1++)
                                {
                                    boardCells[j1 + 1][i1] = boardCells[j1][i1];
                                    boardColors[j1 + 1][i1] = boardColors[j1][i1];
                                }

                            } else
                            {
                                for (int j = 1; j < 11; j++)
                                {
                                    boardCells[j1 + 1][j] = 9;
                                    boardColors[j1 + 1][j] = -1;
                                }

                                rowFull[j1 + 1] = false;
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
                if (addRowCount > 20)
                {
                    addRowCount = 0;
                    addRowActive = false;
                    int k = 0;
                    for (int k1 = 0; k1 < 19; k1++)
                        if (rowFull[k1])
                        {
                            k = k1;
                            break;
                        }

                    if (k > 0)
                    {
                        int k2 = (random.nextInt() >>> 1) % 10 + 1;
                        for (; boardCells[k][k2] == 9 && k < 18; k2 = (random.nextInt() >>> 1) % 10 + 1);
                        boardCells[k - 1][k2] = 1;
                        rowFull[k - 1] = true;
                        redrawBoard = true;
                    } else
                    {
                        gameOver();
                    }
                    resetMoveKeys();
                }
            } else
            if (specialActive && !frozen)
            {
                specialCount++;
                if (specialCount > 20)
                {
                    specialCount = 0;
                    specialActive = false;
                    int l1 = bombCells.length;
                    int l2 = 0;
                    int i3 = 0;
                    for (int k3 = 0; k3 < l1; k3++)
                    {
                        l2 = bombCells[k3] / 100;
                        i3 = bombCells[k3] % 100;
                        if (l2 != 0 || i3 != 0)
                        {
                            boardCells[l2][i3] = 9;
                            boardColors[l2][i3] = -1;
                        }
                    }

                    bombCells = null;
                    redrawBoard = true;
                    resetMoveKeys();
                }
            } else
            {
                handleInput();
                updateFalling();
            }
            updateAttack();
            tickTimers();
            updateMessages();
            updateInfoMessage();
            GameScreen.resetKeys(false);
            return;
        }
        if (phase == 2)
        {
            if (GameScreen.lastKeyPressed != 99999)
                GameFlow.showAlert(String.valueOf('\0') + '\0' + "\u8BF7\u7B49\u5F85\u672C\u5C40\u7ED3\u675F\uFF0C\u5728\u6B64\u4E4B\u524D\u60A8\u4E0D\u80FD\u8FDB\u884C\u64CD\u4F5C\uFF01");
            updateMessages();
            updateInfoMessage();
            GameScreen.resetKeys(false);
            return;
        }
        if (phase == 3 || phase == 4)
        {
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
                    if (selectIndex == 0 || selectIndex == 2)
                    {
                        scrollOffset--;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                    }
                } else
                if (GameScreen.downPressed && (selectIndex == 0 || selectIndex == 2))
                {
                    int i2 = lines.size();
                    if (i2 > visibleLines && scrollOffset < i2 - visibleLines)
                        scrollOffset++;
                }
                selectIndex++;
                if (selectIndex > 2)
                    selectIndex = 2;
                GameScreen.resetKeys(true);
                return;
            }
        } else
        if (phase == 5 && GameScreen.leftPressed && !GameScreen.awaitingSeatReply)
        {
            if (GameScreen.teamCount > 0)
            {
                selectedResult--;
                if (selectedResult < 0)
                    selectedResult = 0;
            }
        } else
        if (phase == 5 && GameScreen.rightPressed && !GameScreen.awaitingSeatReply)
        {
            if (GameScreen.teamCount > 0)
            {
                selectedResult++;
                if (selectedResult > GameScreen.teamCount - 1)
                    selectedResult = GameScreen.teamCount - 1;
            }
        } else
        if (phase == 5 && (GameScreen.softLeftPressed || GameScreen.firePressed) && !GameScreen.awaitingSeatReply)
        {
            if (mySlotBusy)
                GameFlow.sendCommand("");
            else
            if (GameScreen.teamCount == 0)
                GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + '\0');
            else
                GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + (char)(selectedResult + 1));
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
                drawRisingBoard(g);
                drawBoardCells(g);
                drawFalling(g);
                drawFallingBoard(g);
                drawLineWarning(g);
                drawAddRowWarning(g);
                drawBombWarning(g);
                drawSlots(g);
                drawScores(g);
                drawButtons(g);
                drawMessageBar(g);
                drawNextPiece(g);
                drawAttackFlash(g);
                drawAttackMenu(g);
                if (phase == 2)
                    drawTitle(g);
            } else
            if (phase == 3)
                drawLobby(g, true);
            else
            if (phase == 4)
                drawLobby(g, false);
            else
            if (phase == 5)
                drawResults(g);
        }
    }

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

    private void drawMessageBar(Graphics g)
    {
        if (BaseCanvas.noticeActive && subState != 2 && attackType == -1)
        {
            g.setColor(0);
            g.drawRect(19, 114, 89, 13);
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

    private void drawScores(Graphics g)
    {
        if (redrawScore)
        {
            redrawScore = false;
            int i = 45;
            int j = 0;
            for (int k = 0; k < slotEmpty.length; k++)
            {
                if (!slotEmpty[k])
                {
                    int l = 0;
                    g.drawImage(scoreBgIcon, 31, i, 0);
                    int i1 = 0;
                    if (slotKills[k] >= 100)
                        l = 34;
                    else
                    if (slotKills[k] >= 10)
                        l = 36;
                    else
                        l = 39;
                    String s = Integer.toString(slotKills[k]);
                    i1 = s.length();
                    for (int l1 = 0; l1 < i1; l1++)
                    {
                        int i2 = Integer.parseInt((new Character(s.charAt(l1))).toString());
                        GameScreen.drawImageClamped(g, smallNumberIcon, l, i + 3, 4, 5, i2);
                        l += 5;
                    }

                    GameScreen.drawImageClamped(g, teamBallIcon, 26, i + 3, 6, 6, slotTeams[k] - 1);
                    if (mySlot == k)
                        g.drawImage(emptyIcon, 35, i - 5, 0);
                }
                i += 17;
            }

        }
    }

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
                    if (slotDead[i])
                    {
                        g.setClip(2, 6 + 27 * i, 20, 19);
                        g.drawImage(backgroundIcon, 0, 0, 0);
                        GameScreen.setFullClip(g);
                    }
                    g.drawImage(slotDead[i] ? gameFailIcon : slotSmallIcons[i], 4, 7 + 27 * i, 0);
                    if (mySlot == i)
                        g.drawImage(emptyIcon, 13, 6 + 27 * i, 0);
                    GameScreen.drawLevelBar(g, 2, 6 + 27 * i, slotScores[i]);
                }
                if (attackActive && flashTimer % 10 >= 5 && !slotDead[mySlot])
                    GameScreen.drawImageClamped(g, magicIcon, 8, 10 + 27 * i, 10, 10, attackKind);
                GameScreen.drawImageClamped(g, teamBallIcon, 11, 26 + 27 * i, 6, 6, slotTeams[i] - 1);
            }

            redrawSlots = false;
        }
    }

    private void drawResults(Graphics g)
    {
        GameScreen.drawBackground(g);
        GameScreen.drawFrame(g, 4, 6, 120, 108);
        int i = 2;
        for (int j = 0; j < 4; j++)
        {
            g.setColor(0x325d);
            g.drawRect(8, i - 1, 23, 23);
            if (j < slotEmpty.length)
            {
                if (!slotEmpty[j])
                {
                    g.drawImage(slotIcons[j], 9, i, 0);
                    if (j == mySlot && !slotReady[mySlot])
                        g.drawImage(emptyIcon, 23, i - 2, 0);
                    GameScreen.drawLevelBar(g, 5, i + 3, slotScores[j]);
                    g.setColor(0);
                    GameScreen.drawCenteredText(g, slotNames[j], 35, i + 11, false);
                    if (slotReady[j])
                        g.drawImage(readyIcon, 28, i - 2, 0);
                } else
                {
                    GameScreen.drawImageClamped(g, chairIcon, 9, i, 22, 22, 0);
                }
            } else
            {
                GameScreen.drawImageClamped(g, chairIcon, 9, i, 22, 22, 5);
            }
            i += 24;
        }

        if (mySlotBusy)
        {
            GameScreen.drawImageClamped(g, gameOverWordIcon, 5, 114, 45, 12, 0);
        } else
        {
            GameScreen.drawImageClamped(g, gameOverWordIcon, 5, 114, 45, 12, 1);
        }
        GameScreen.drawImageClamped(g, gameOverWordIcon, 78, 114, 45, 12, 2);
        if (GameScreen.teamCount > 0 && !mySlotBusy)
        {
            int k = 8;
            for (int l = 0; l < GameScreen.teamCount; l++)
            {
                GameScreen.drawImageClamped(g, gameOverTeamIcon, k, 99, 37, 14, l);
                if (l == selectedResult)
                    g.drawImage(gameOverNikeIcon, l == 0 ? k + 30 : k + 13, 97, 0);
                if (l == 0)
                    k += 42;
                else
                    k += 25;
            }

        }
        if (GameScreen.awaitingSeatReply)
            g.drawImage(GameScreen.iconImage, 58, 56, 0);
    }

    private void drawLobby(Graphics g, boolean flag)
    {
        if (!inResultScreen || redrawResult)
        {
            GameScreen.drawDialogSmall(g);
            if (flag)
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
                int i1 = 17;
                for (int l = 0; l < 4; l++)
                {
                    g.setColor(0x325d);
                    g.drawRect(8, i1 - 1, 23, 23);
                    if (l < resultIcons.length)
                    {
                        if (resultIcons[l] != null)
                        {
                            g.drawImage(resultIcons[l], 9, i1, 0);
                            if (l == mySlot)
                                g.drawImage(emptyIcon, 23, i1 - 2, 0);
                            GameScreen.drawLevelBar(g, 5, i1 + 3, resultScores[l]);
                            if (resultDeltas[l] > 0)
                                g.setColor(0xff0000);
                            else
                                g.setColor(0);
                            GameScreen.drawImageClamped(g, gameOverSelectBgIcon, 34, 18 + 24 * l, 87, 22, 1);
                            g.setClip(40, 20 + 24 * l, 75, 18);
                            if (l != selectedPlayer)
                                GameScreen.drawCenteredText(g, resultNames[l], 40, 20 + 24 * l + 9, false);
                            GameScreen.setFullClip(g);
                        } else
                        {
                            GameScreen.drawImageClamped(g, chairIcon, 9, i1, 22, 22, 0);
                        }
                    } else
                    {
                        GameScreen.drawImageClamped(g, chairIcon, 9, i1, 22, 22, 5);
                    }
                    i1 += 24;
                }

            }
            if (resultDeltas[selectedPlayer] > 0)
                g.setColor(0xff0000);
            else
                g.setColor(0);
            GameScreen.drawImageClamped(g, gameOverSelectBgIcon, 34, 18 + 24 * selectedPlayer, 87, 22, 0);
            g.setClip(40, 20 + 24 * selectedPlayer, 75, 18);
            nameScrollCounter++;
            if (nameScrollCounter > 5)
            {
                nameScrollCounter--;
                int k = GameScreen.font.stringWidth(resultNames[selectedPlayer]);
                if (k > 75)
                {
                    nameScrollX -= 4;
                    if (-(nameScrollX - 40) > k - 75 + 4)
                        nameScrollX += 4;
                }
            }
            GameScreen.drawCenteredText(g, resultNames[selectedPlayer], nameScrollX, 20 + 24 * selectedPlayer + 9, false);
            GameScreen.setFullClip(g);
        } else
        {
            g.setClip(6, 18, 116, 92);
            g.setColor(0x225500);
            int j1 = 18;
            int k1 = 0;
            k1 = lines.size();
            boolean flag1 = false;
            if (k1 - scrollOffset > visibleLines)
            {
                k1 = scrollOffset + visibleLines;
                flag1 = true;
            }
            for (int i2 = scrollOffset; i2 < k1; i2++)
            {
                g.drawString((String)lines.elementAt(i2), 6, j1, 0);
                j1 += GameScreen.lineHeight;
            }

            GameScreen.setFullClip(g);
            if (scrollOffset > 0)
                GameScreen.drawArrow(g, 105, 12, 0, true);
            if (flag1)
                GameScreen.drawArrow(g, 105, 110, 1, true);
        }
    }

    public final void onKeyPressed(int i)
    {
        int j = 0;
        j = ((Canvas)GameScreen.instance).getGameAction(i);
        if (j == 1)
        {
            if (phase == 1 && subState == 0 && canRotate())
                rotate();
        } else
        if (j == 6)
        {
            if (phase == 1 && subState == 0)
                dropHeld = true;
        } else
        if (j == 2)
        {
            if (phase == 1 && subState == 0)
                leftHeld = true;
        } else
        if (j == 5)
        {
            if (phase == 1 && subState == 0)
                rightHeld = true;
        } else
        if (j == 8 && phase == 1 && !lineTimerActive && subState == 0)
        {
            for (; canMoveDown(); moveDown());
        }
    }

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

    public final void handleMessage(int i, String s)
    {
        char c;
        int j;
        switch (i)
        {
        case 140000: 
            if (!initialized)
            {
                GameFlow.showDialog((byte)1, "", null);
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
                slotKills = new int[GameScreen.seatsPerTable];
                targetNames = new String[GameScreen.seatsPerTable];
                slotDead = new boolean[GameScreen.seatsPerTable];
                int k = GameScreen.mySeat / GameScreen.seatsPerTable;
                mySlot = GameScreen.mySeat - k * GameScreen.seatsPerTable;
                backgroundIcon = GameScreen.loadImage("");
                chairIcon = GameScreen.loadImage("room_chair_small");
                j = 0;
                for (int i1 = k * GameScreen.seatsPerTable; i1 < k * GameScreen.seatsPerTable + GameScreen.seatsPerTable; i1++)
                {
                    if (!GameScreen.seatCells[i1].equals("0"))
                    {
                        slotEmpty[j] = false;
                        slotNames[j] = GameScreen.extractField(GameScreen.seatCells[i1], 11);
                        slotScores[j] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[i1], 7));
                        slotTeams[j] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[i1], 18));
                        Image image = Image.createImage(22, 22);
                        Graphics g1 = image.getGraphics();
                        GameScreen.drawImageUnclamped(g1, chairIcon, 0, 0, 22, 22, slotTeams[j]);
                        GameScreen.drawGlyphText(g1, 2, 3, GameScreen.extractField(GameScreen.seatCells[i1], 15));
                        slotIcons[j] = image;
                        image = Image.createImage(18, 18);
                        g1 = image.getGraphics();
                        g1.drawImage(backgroundIcon, -3, -3, 0);
                        GameScreen.drawGlyphText(g1, 0, 0, GameScreen.extractField(GameScreen.seatCells[i1], 15));
                        slotSmallIcons[j] = image;
                    } else
                    {
                        slotEmpty[j] = true;
                    }
                    j++;
                }

                visibleLines = 92 / GameScreen.lineHeight;
                GameFlow.releaseArray(GameScreen.seatCells);
                GameScreen.seatCells = null;
            }
            GameScreen.glyphImage = null;
            random = null;
            random = new Random(s.charAt(0));
            maxGarbage = s.charAt(1);
            garbageChance = (byte)s.charAt(2);
            if (!initialized)
            {
                initialized = true;
                int j1 = 0;
                int k2 = 5;
                BaseCanvas.options = new String[j1 = s.charAt(3)];
                for (int j2 = 0; j2 < j1; j2++)
                {
                    int j3 = s.indexOf('\uFFFE', k2);
                    BaseCanvas.options[j2] = "" + j2 + "." + s.substring(k2, j3);
                    k2 = j3 + 1;
                }

            }
            String as[] = {
                "", "", "", ""
            };
            for (int k1 = 0; k1 < slotEmpty.length; k1++)
                if (slotEmpty[k1] || k1 == mySlot)
                    targetNames[k1] = null;
                else
                    targetNames[k1] = (GameScreen.showSeatDirections ? as[k1] : String.valueOf(k1 + 1).concat("")).concat("").concat(slotNames[k1]).concat("").concat(String.valueOf(slotScores[k1])).concat("").concat(GameFlow.formatScore(slotScores[k1]));

            System.gc();
            Thread.yield();
            phase = 0;
            GameFlow.showDialog((byte)18, null, null);
            break;

        case 140010: 
            finishRound(s, true);
            break;

        case 140011: 
            finishRound(s, false);
            break;

        case 140012: 
            slotDead[s.charAt(0)] = true;
            redrawSlots = true;
            break;

        case 140030: 
            if ((c = s.charAt(0)) != mySlot)
                slotKills[c] += s.charAt(1);
            redrawScore = true;
            garbageQueued += s.charAt(2);
            break;

        case 140040: 
            if (phase == 1)
            {
                c = s.charAt(0);
                j = s.charAt(1);
                if (j == mySlot && c != mySlot && !slotDead[mySlot])
                {
                    char c2 = s.charAt(2);
                    incomingAttacks.addElement(String.valueOf((char)c) + (char)c2);
                    break;
                }
            }
            break;

        case 140100: 
            BaseCanvas.scrollQueue.addElement(s);
            break;
        }
    }

    private synchronized void finishRound(String s, boolean flag)
    {
        if (phase == 1)
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        if (flag)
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
        String s1 = s.substring(0, i);
        String s2 = s.substring(i + 1, j);
        resultMessage = s.substring(j + 1);
        int k = 0;
        String s3 = null;
        int l = 0;
        int i1 = 0;
        for (int j1 = 0; (k = s1.indexOf('\uFFFD', j1)) != -1;)
        {
            s3 = s1.substring(j1, k);
            char c = s3.charAt(0);
            char c1 = s3.charAt(1);
            char c2 = s3.charAt(2);
            if (c1 == 0)
            {
                slotScores[c] += c2;
                slotScoreDeltas[c] = c2;
                if (c == mySlot)
                {
                    GameFlow.myScore += c2;
                    GameFlow.myRounds++;
                    GameFlow.myWins++;
                    GameFlow.changeCount++;
                }
            } else
            {
                slotScores[c] -= c2;
                slotScoreDeltas[c] = -c2;
                if (c == mySlot)
                {
                    GameFlow.myScore -= c2;
                    if (GameFlow.myScore < 0)
                        GameFlow.myScore = 0;
                    GameFlow.lossCount++;
                    GameFlow.changeCount++;
                }
            }
            j1 = k + 1;
        }

        resultNames = new String[slotIcons.length];
        k = 0;
        s3 = null;
        char c4 = '\0';
        char c5 = '\0';
        for (int k1 = 0; (k = s2.indexOf('\uFFFD', k1)) != -1;)
        {
            s3 = s2.substring(k1, k);
            char c6 = s3.charAt(0);
            char c7 = s3.charAt(1);
            char c8 = s3.charAt(2);
            s3.charAt(3);
            char c10 = s3.charAt(4);
            if (c7 == 0 && c8 > 0)
            {
                resultNames[c6] = "(+" + (int)c8 + ")";
                slotScores[c6] += c8;
            }
            if (c6 == mySlot)
            {
                c4 = c8;
                c5 = c10;
                GameFlow.myCrystals += c10;
                GameFlow.myCrystalsTotal += c10;
            }
            k1 = k + 1;
        }

        resultIcons = new Image[slotIcons.length];
        System.arraycopy(slotIcons, 0, resultIcons, 0, slotIcons.length);
        resultScores = new int[slotScores.length];
        System.arraycopy(slotScores, 0, resultScores, 0, slotScores.length);
        resultDeltas = new int[slotScoreDeltas.length];
        System.arraycopy(slotScoreDeltas, 0, resultDeltas, 0, slotScoreDeltas.length);
        for (int l1 = 0; l1 < resultNames.length; l1++)
            resultNames[l1] = slotNames[l1] + "" + slotScoreDeltas[l1] + (resultNames[l1] == null ? "" : resultNames[l1]) + "" + slotScores[l1];

        for (int i2 = 0; i2 < slotReady.length; i2++)
            slotReady[i2] = false;

        selectedResult = slotTeams[mySlot] - 1;
        s3 = null;
        if (resultMessage.equals("") && c4 <= '\0' && c5 <= '\0')
        {
            hasResultText = false;
        } else
        {
            String s4 = "";
            hasResultText = true;
            if (!resultMessage.equals(""))
                s4 = s4 + "" + resultMessage;
            if (c4 > 0 || c5 > 0)
                s4 = s4 + "";
            if (c4 > 0)
                s4 = s4 + "" + (int)c4;
            if (c5 > 0)
                s4 = s4 + "" + (int)c5;
            GameScreen.addWrappedLines(s4, lines, 116);
        }
        int k2 = (int)(startTime / 60L);
        int j2 = (int)(startTime % 60L);
        resultSummary = "" + k2 + "" + j2 + "" + slotKills[mySlot] + "" + sentCount + "" + receivedCount + "" + (winCount + loseCount) + "" + winCount + "" + loseCount + "";
        if (!hasResultText)
            GameScreen.addWrappedLines(resultSummary, lines, 116);
    }

    private void startRound()
    {
        requestRedraw();
        scrollOffset = 0;
        lines.removeAllElements();
        targetIndex = targetNames.length - 1;
        pickNextTarget();
        resultMessage = null;
        selectedResult = 0;
        mySlotBusy = false;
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
        for (int i = 0; i < slotKills.length; i++)
            slotKills[i] = 0;

        for (int j = 0; j < 5; j++)
            magicSlots[j] = -1;

        subState = 0;
        lineTimerActive = false;
        lineTimerCount = 0;
        rowClearActive = false;
        rowClearCount = 0;
        addRowActive = false;
        addRowCount = 0;
        bombActive = false;
        bombCount = 0;
        specialActive = false;
        specialCount = 0;
        garbageUsed = 0;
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
        clearColors();
        newGame();
        for (int k = 0; k < slotDead.length; k++)
            slotDead[k] = false;

    }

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
                if (lineTimerActive && lineTimerCount == 1 || addRowActive && addRowCount == 1 || bombActive && bombCount == 1 || specialActive && specialCount == 1)
                {
                    drawAttackLabel(g, attackType);
                    return;
                }
                if (!lineTimerActive && !addRowActive && !bombActive && !specialActive)
                    requestRedraw();
            }
    }

    private void drawAttackLabel(Graphics g, int i)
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
            String s = null;
            switch (i)
            {
            case 0: // '\0'
                s = "";
                break;

            case 1: // '\001'
                s = "";
                break;

            case 2: // '\002'
                s = "";
                break;

            case 3: // '\003'
                s = "";
                break;

            case 4: // '\004'
                s = "";
                break;
            }
            GameScreen.drawOutlinedText(g, 0x520b73, 0xffffff, 0xffffff, s, 64, 121, 17);
        }
    }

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

    private void drawNextPiece(Graphics g)
    {
        if (redrawMagic)
        {
            redrawMagic = false;
            g.setClip(109, 10, 16, 73);
            g.drawImage(backgroundIcon, 0, 0, 0);
            int i = 12;
            for (int j = 0; j < 5; j++)
            {
                if (magicSlots[j] != -1)
                    GameScreen.drawImageClamped(g, magicIcon, 113, i, 10, 10, magicSlots[j]);
                i += 15;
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

    private void triggerAttack(int i)
    {
        requestRedraw();
        attackType = (byte)i;
        switch (i)
        {
        case 0: // '\0'
            lineTimerActive = true;
            lineTimerCount = 0;
            if (bombActive)
            {
                bombActive = false;
                bombCount = 0;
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
            bombActive = true;
            bombCount = 0;
            if (lineTimerActive)
            {
                lineTimerActive = false;
                lineTimerCount = 0;
            }
            break;

        case 4: // '\004'
            int j = (random.nextInt() >>> 1) % 3 + 3;
            bombCells = new short[j];
            int k = 0;
            boolean flag = false;
            for (int k1 = 17; k1 >= 0; k1--)
            {
                k = 0;
                if (k1 % 2 == 0)
                    flag = false;
                else
                    flag = true;
                if (rowFull[k1])
                {
                    for (int j1 = 1; j1 < 11; j1++)
                        if (boardCells[k1][j1] > 0 && boardCells[k1][j1] < 9)
                            k++;

                    if (k > 1)
                        if (flag)
                        {
                            for (int i1 = 1; i1 < 11; i1++)
                            {
                                if (boardCells[k1][i1] <= 0 || boardCells[k1][i1] >= 9)
                                    continue;
                                j--;
                                bombCells[j] = (short)(k1 * 100 + i1);
                                break;
                            }

                        } else
                        {
                            for (int j2 = 10; j2 > 0; j2--)
                                if (boardCells[k1][j2] > 0 && boardCells[k1][j2] < 9)
                                {
                                    j--;
                                    bombCells[j] = (short)(k1 * 100 + j2);
                                    break;
                                }

                        }
                }
                if (j <= 0)
                    break;
            }

            if (rowFull[17])
                specialActive = true;
            else
                attackType = -1;
            break;
        }
    }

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

    private void handleInput()
    {
        if (subState == 0)
        {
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
            if (GameScreen.lastKeyPressed == 49)
            {
                if (!slotEmpty[0])
                {
                    useMagicSlot(0);
                    return;
                }
            } else
            if (GameScreen.lastKeyPressed == 50)
            {
                if (!slotEmpty[1])
                {
                    useMagicSlot(1);
                    return;
                }
            } else
            if (GameScreen.lastKeyPressed == 51)
            {
                if (slotEmpty.length > 2 && !slotEmpty[2])
                {
                    useMagicSlot(2);
                    return;
                }
            } else
            if (GameScreen.lastKeyPressed == 52)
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

    private void useMagicSlot(int i)
    {
        if (magicSlots[0] != -1)
        {
            if (i == -1)
            {
                if (magicSlots[0] == 1)
                {
                    triggerAttack(magicSlots[0]);
                    i = mySlot;
                } else
                {
                    int j = 0;
                    int k = 0;
                    for (int j1 = 0; j1 < slotEmpty.length; j1++)
                        if (!slotEmpty[j1] && j1 != mySlot && !slotDead[j1] && ((slotTeams[j1] != slotTeams[mySlot] || slotTeams[j1] == 1 || slotTeams[j1] == 0) && slotKills[j1] >= j))
                        {
                            j = slotKills[j1];
                            k = j1;
                        }

                    i = k;
                }
            } else
            if (i == mySlot)
                triggerAttack(magicSlots[0]);
            if (phase == 1)
                GameFlow.sendCommand("40040" + (char)i + (char)magicSlots[0]);
            for (int k1 = 0; k1 < magicSlots.length - 1; k1++)
                magicSlots[k1] = magicSlots[k1 + 1];

            magicSlots[magicSlots.length - 1] = -1;
            sentCount++;
        }
        subState = 0;
        redrawButtons = true;
        redrawMagic = true;
    }

    private void startMusic()
    {
        if (GameFlow.musicEnabled)
        {
            if (musicPlayer == null)
                musicPlayer = GameFlow.createPlayer("", 1);
            try
            {
                if (musicPlayer != null)
                    musicPlayer.start();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public final void updateSeat(int i, String s, int j)
    {
        synchronized (this)
        {
            if (i == mySlot)
                GameScreen.awaitingSeatReply = false;
            switch (j)
            {
            case 2: // '\002'
                slotEmpty[i] = true;
                slotIcons[i] = null;
                slotSmallIcons[i] = null;
                slotNames[i] = null;
                slotTeams[i] = 0;
                slotReady[i] = false;
                targetNames[i] = null;
                requestRedraw();
                pickNextTarget();
                break;

            case 0: // '\0'
                loadSlot(i, s);
                slotReady[i] = false;
                break;

            case 4: // '\004'
                if (i == mySlot)
                    mySlotBusy = true;
                slotReady[i] = true;
                loadSlot(i, s);
                break;

            case 5: // '\005'
                if (i == mySlot)
                    mySlotBusy = false;
                slotReady[i] = false;
                loadSlot(i, s);
                break;
            }
        }
    }

    private void loadSlot(int i, String s)
    {
        GameScreen.glyphImage = GameFlow.loadCursorIcon();
        slotEmpty[i] = false;
        slotNames[i] = GameScreen.extractField(s, 11);
        slotScores[i] = Integer.parseInt(GameScreen.extractField(s, 7));
        slotTeams[i] = Integer.parseInt(GameScreen.extractField(s, 18));
        Image image = Image.createImage(22, 22);
        Graphics g1 = image.getGraphics();
        GameScreen.drawImageUnclamped(g1, chairIcon, 0, 0, 22, 22, slotTeams[i]);
        GameScreen.drawGlyphText(g1, 2, 3, GameScreen.extractField(s, 15));
        slotIcons[i] = null;
        slotIcons[i] = image;
        image = Image.createImage(18, 18);
        g1 = image.getGraphics();
        g1.drawImage(backgroundIcon, -3, -3, 0);
        GameScreen.drawGlyphText(g1, 0, 0, GameScreen.extractField(s, 15));
        slotSmallIcons[i] = null;
        slotSmallIcons[i] = image;
        System.gc();
        Thread.yield();
    }

    private void pickNextTarget()
    {
        targetX = 109;
        boolean flag = false;
        for (int i = targetIndex; i < targetNames.length; i++)
        {
            if (targetNames[i] != null && targetIndex != i)
            {
                targetIndex = i;
                break;
            }
            if (i == targetNames.length - 1 && !flag)
            {
                flag = true;
                i = -1;
                targetIndex = targetNames.length - 1;
            }
        }

        if (targetNames[targetIndex] != null)
            targetWidth = GameScreen.font.stringWidth(targetNames[targetIndex]);
        animTick = 0;
    }

    private void drawFrameIcon(Graphics g)
    {
        iconFrame++;
        if (iconFrame > 5)
            iconFrame = 0;
        g.setColor(0x80b0d0);
        g.fillRect(59, 113, 10, 13);
        GameScreen.drawImageClamped(g, pushButtonIcon, 59, 113, 10, 13, iconFrame <= 2 ? 0 : 1);
    }

    private void drawTitle(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(25, 16, 101, 20);
        g.setColor(0x333333);
        g.drawRect(25, 16, 100, 19);
        GameScreen.drawImageClamped(g, titleIcon, 27, 20, 24, 14, 0);
        GameScreen.drawOutlinedText(g, 0xffffff, 0x66cc, 0x66cc, "", 56, 26, 0);
    }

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

    private void newGame()
    {
        resetBoard();
        nextType = (random.nextInt() >>> 1) % 7 + 1;
        redrawPreview = true;
        spawnPiece();
    }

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

    private void setCurrentShapes(int i)
    {
        switch (i)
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

    private void loadPreview(int i)
    {
        byte abyte1[][][] = new byte[4][4][4];
        switch (i)
        {
        case 1: // '\001'
            abyte1 = shapesOne;
            break;

        case 2: // '\002'
            abyte1 = shapesTwo;
            break;

        case 3: // '\003'
            abyte1 = shapesThree;
            break;

        case 4: // '\004'
            abyte1 = shapesFour;
            break;

        case 5: // '\005'
            abyte1 = shapesFive;
            break;

        case 6: // '\006'
            abyte1 = shapesSix;
            break;

        case 7: // '\007'
            abyte1 = shapesSeven;
            break;
        }
        for (int j = 0; j < 4; j++)
        {
            for (int k = 0; k < 4; k++)
                previewGrid[j][k] = abyte1[0][j][k];

        }

    }

    private boolean overlapsCell()
    {
        for (int i = 3; i >= 0; i--)
        {
            for (int j = 0; j < 4; j++)
            {
                int k = pieceX + j;
                int l = pieceY + i;
                if (l < 0)
                    l = 0;
                if (currentShapes[rotation][i][j] == 1 && cellAt(k, l) < 8)
                    return true;
            }

        }

        return false;
    }

    private int cellAt(int i, int j)
    {
        byte byte0 = 0;
        if (i >= 0 && j >= 0)
            byte0 = boardCells[j][i];
        return byte0;
    }

    private boolean canRotate()
    {
        int i = rotation + 1;
        if (i == 4)
            i = 0;
        for (int j = 0; j < 4; j++)
        {
            for (int k = 0; k < 4; k++)
                if (currentShapes[i][j][k] == 1 && cellAt(pieceX + k, pieceY + j) != 9)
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

    private boolean canMoveDown()
    {
        boolean flag = true;
label0:
        for (int i = 0; i < 4; i++)
        {
            for (int j = 3; j >= 0; j--)
            {
                if (currentShapes[rotation][j][i] != 1)
                    continue;
                if (cellAt(pieceX + i, pieceY + j + 1) != 9)
                    flag = false;
                j = -1;
            }

            if (!flag)
                break label0;
        }

        return flag;
    }

    private void moveDown()
    {
        pieceY++;
    }

    private void liftBy(int i)
    {
        pieceY -= i;
        if (pieceY < 0)
            pieceY = 0;
    }

    private boolean canShift(int i)
    {
        boolean flag = true;
label0:
        for (int j = 0; j < 4; j++)
        {
            if (i == 1)
            {
                for (int k = 0; k <= 3; k++)
                {
                    if (currentShapes[rotation][j][k] != 1)
                        continue;
                    if (cellAt(pieceX + k - 1, pieceY + j) != 9)
                        flag = false;
                    k = 4;
                }

            } else
            {
                for (int l = 3; l >= 0; l--)
                {
                    if (currentShapes[rotation][j][l] != 1)
                        continue;
                    if (cellAt(pieceX + l + 1, pieceY + j) != 9)
                        flag = false;
                    l = -1;
                }

            }
            if (!flag)
                break label0;
        }

        return flag;
    }

    private void shiftPiece(int i)
    {
        if (i == 1)
            pieceX--;
        else
            pieceX++;
    }

    private void stampPiece()
    {
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
                if (currentShapes[rotation][i][j] == 1)
                    setCell(pieceX + j, pieceY + i, (byte)currentType);

        }

    }

    private void setCell(int i, int j, byte byte0)
    {
        if (i < 0 || j < 0)
        {
            return;
        } else
        {
            boardCells[j][i] = byte0;
            rowFull[j] = true;
            return;
        }
    }

    private boolean clearFullRows(int i)
    {
        int j = 0;
        boolean flag = false;
        int k = 0;
        if (i + 4 >= 18)
            k = 18;
        else
            k = i + 4;
        for (int l = i; l < k; l++)
        {
            boolean flag1 = true;
            for (int i1 = 1; i1 < 11; i1++)
                if (boardCells[l][i1] == 9)
                {
                    flag1 = false;
                    break;
                }

            if (flag1)
            {
                rowFull[l] = false;
                for (int j1 = 1; j1 < 11; j1++)
                    boardCells[l][j1] = 9;

                flag = true;
                slotKills[mySlot]++;
                redrawScore = true;
                j++;
                clearRow(l);
            }
        }

        if (j >= 1)
            GameFlow.sendCommand("40030" + (char)j);
        return flag;
    }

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
                    boardColors[j][k] = boardColors[i][k];
                    boardColors[i][k] = -1;
                }

                rowFull[i] = false;
                rowFull[j] = true;
            }

    }

    private boolean addGarbageRows(int i)
    {
        boolean flag = false;
        int j[] = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };
        Random random1 = new Random();
        j[(random1.nextInt() >>> 1) % 10] = 9;
        int k = 0;
        for (int l = 0; l < 19; l++)
        {
            if (!rowFull[l])
                continue;
            k = l;
            break;
        }

        for (int i1 = k; i1 < 18; i1++)
            if (i1 - i >= 0)
            {
                rowFull[i1 - i] = true;
                for (int j1 = 1; j1 < 11; j1++)
                {
                    boardCells[i1 - i][j1] = boardCells[i1][j1];
                    boardColors[i1 - i][j1] = boardColors[i1][j1];
                }

            } else
            {
                flag = true;
            }

        for (int k1 = 18 - i; k1 < 18; k1++)
        {
            rowFull[k1] = true;
            for (int l1 = 1; l1 < 11; l1++)
            {
                boardCells[k1][l1] = (byte)j[l1 - 1];
                boardColors[k1][l1] = -1;
            }

        }

        return flag;
    }

    private void resetMoveKeys()
    {
        dropHeld = false;
        leftHeld = false;
        rightHeld = false;
        GameScreen.resetKeys(false);
    }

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
        if (dropHeld && !lineTimerActive)
        {
            if (canMoveDown())
                moveDown();
            else
                dropHeld = false;
        } else
        if (leftHeld)
        {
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
        if (!bombActive && dropTimer >= 4 || bombActive && dropTimer >= 1)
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
                    startMusic();
                    dropFloatingRows();
                    Random random1 = null;
                    int i = 0;
                    if (garbageUsed < maxGarbage)
                    {
                        random1 = new Random();
                        if ((i = (random1.nextInt() >>> 1) % 100) <= garbageChance)
                        {
                            addJunkCell();
                            garbageUsed++;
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

    private void saveFlash()
    {
        flashX = pieceX;
        flashY = pieceY;
        lastShapeSet = currentShapes;
        flashShape = rotation;
        flashing = true;
    }

    private void drawRisingBoard(Graphics g)
    {
        if (redrawBoard)
        {
            boardGraphics.drawImage(backgroundIcon, -56, -12, 0);
            boardGraphics.translate(-56, -12);
            int i = 0;
            for (int j = 18; j >= 0; j--)
            {
                for (int k = 11; k >= 0; k--)
                    if ((i = boardCells[j][k]) < 8)
                        drawBlock(k * 5 + 51, j * 5 + 13, boardGraphics, i - 1);

            }
            boardGraphics.translate(56, 12);

            redrawBoard = false;
        }
        g.drawImage(boardImage, 56, 12, 0);
    }

    private void drawFallingBoard(Graphics g)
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

    private void drawFalling(Graphics g)
    {
        for (int i = 3; i >= 0; i--)
        {
            for (int j = 3; j >= 0; j--)
                if (currentShapes[rotation][i][j] == 1)
                    drawBlock(51 + (pieceX + j) * 5, 12 + (pieceY + i) * 5, g, currentType - 1);

        }

    }

    private void drawPreview(Graphics g)
    {
        if (redrawPreview)
        {
            int i = 28;
            int j = 16;
            if (nextType == 4)
                i -= 2;
            else
                j += 2;
            g.setClip(33, 16, 10, 20);
            g.drawImage(backgroundIcon, 0, 0, 0);
            GameScreen.setFullClip(g);
            for (int k = 3; k >= 0; k--)
            {
                for (int l = 3; l >= 0; l--)
                    if (previewGrid[k][l] == 1)
                        drawBlock(i + l * 5, j + k * 5, g, nextType - 1);

            }

            redrawPreview = false;
        }
    }

    private void drawBlock(int i, int j, Graphics g, int k)
    {
        int i1 = j;
        int j1 = 5;
        if (j < 12)
        {
            i1 = 12;
            j1 = 5 - (12 - j);
        } else
        if (j + 5 > 102)
            j1 = 5 - ((j + 5) - 102);
        g.setClip(i, i1, 5, j1);
        g.drawImage(blockIcon, i, j - k * 5, 0);
        GameScreen.setFullClip(g);
    }

    private void drawLineWarning(Graphics g)
    {
        if (rowClearActive && rowClearCount % 5 == 0)
        {
            g.setColor(0xffffff);
            g.fillRect(56, 97, 50, 5);
        }
    }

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

    private void drawBombWarning(Graphics g)
    {
        if (specialActive && specialCount % 5 == 0)
        {
            int i = bombCells.length;
            int j = 0;
            int k = 0;
            for (int l = 0; l < i; l++)
            {
                j = bombCells[l] / 100;
                k = bombCells[l] % 100;
                g.setColor(0xffffff);
                if (j != 0 || k != 0)
                {
                    g.fillRect(56 + 5 * (k - 1), 12 + 5 * j, 5, 5);
                    continue;
                }
            }

        }
    }

    private void addJunkCell()
    {
        boolean found = false;
        for (int r = 0; r < 18; r++)
            for (int c = 1; c < 11; c++)
                found |= boardColors[r][c] == -1 && boardCells[r][c] != 9;

        if (GameScreen.itemsEnabled && found)
        {
            int i = (random.nextInt() >>> 1) % 18;
            int j = (random.nextInt() >>> 1) % 10 + 1;
            for (; boardColors[i][j] != -1 || boardCells[i][j] == 9; j = (random.nextInt() >>> 1) % 10 + 1)
                i = (random.nextInt() >>> 1) % 18;

            int k = (random.nextInt() >>> 1) % 5;
            boardColors[i][j] = (byte)k;
        }
    }

    private void clearColors()
    {
        for (int i = 18; i >= 0; i--)
        {
            for (int j = 11; j >= 0; j--)
                boardColors[i][j] = -1;

        }

    }

    private void drawBoardCells(Graphics g)
    {
        int i = 56;
        int j = 12;
        for (int k = 0; k < 18; k++)
        {
            for (int l = 1; l < 11; l++)
            {
                if (boardColors[k][l] != -1)
                    GameScreen.drawImageClamped(g, magicSmallIcon, i, j, 5, 5, boardColors[k][l] * 2 + blinkState);
                i += 5;
            }

            i = 56;
            j += 5;
        }

    }

    private void clearRow(int i)
    {
        for (int j = 1; j < 11; j++)
            if (boardColors[i][j] != -1)
            {
                addMagic(boardColors[i][j]);
                boardColors[i][j] = -1;
            }

    }

    private void addMagic(int i)
    {
        for (int j = 0; j < 5; j++)
            if (magicSlots[j] == -1)
            {
                magicSlots[j] = (byte)i;
                redrawMagic = true;
                return;
            }

    }

    private Vector lines = new Vector(5, 5);
    private int visibleLines;
    private int scrollOffset;
    private byte selectIndex;
    private Player musicPlayer;
    private Image titleIcon;
    private Image chairIcon;
    private Image readyIcon;
    private Image pushButtonIcon;
    private Image gameOverWordIcon;
    private Image gameOverTeamIcon;
    private Image gameOverNikeIcon;
    private Image emptyIcon;
    private Image arrowIcon;
    private Image gameOverSelectBgIcon;
    private Random random;
    private byte phase;
    private byte subState;
    private boolean redrawSlots;
    private boolean redrawScore;
    private boolean redrawMagic;
    private boolean redrawButtons;
    private boolean fireRequested;
    private byte fireTimer;
    private byte attackType;
    private Vector incomingAttacks;
    private int flashTimer;
    private int attackSlot;
    private int attackKind;
    private boolean attackActive;
    private byte magicSlots[];
    private byte blinkPhase;
    private byte autoSendTimer;
    private boolean hasResultText;
    private boolean inResultScreen;
    private boolean redrawResult;
    private byte sentCount;
    private byte receivedCount;
    private long startTime;
    private int winCount;
    private int loseCount;
    private String resultSummary;
    private int selectedPlayer;
    private int nameScrollX;
    private int nameScrollCounter;
    private String resultMessage;
    private boolean initialized;
    private boolean slotEmpty[];
    private Image slotIcons[];
    private Image slotSmallIcons[];
    private String slotNames[];
    private int slotScores[];
    private int slotScoreDeltas[];
    private int slotTeams[];
    private boolean slotReady[];
    private int slotKills[];
    private int mySlot;
    private Image resultIcons[];
    private String resultNames[];
    private int resultScores[];
    private int resultDeltas[];
    private String targetNames[];
    private int animTick;
    private int targetX;
    private int targetWidth;
    private int targetIndex;
    private int selectedResult;
    private boolean mySlotBusy;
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
    private byte shapesSeven[][][] = {
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
        {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}
    };
    private boolean frozen;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean dropHeld;
    private int moveRepeat;
    private int dropTimer;
    private boolean redrawBoard = true;
    private boolean redrawPreview = true;
    private int garbageQueued;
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
    private byte boardCells[][];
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
    private byte boardColors[][];
    private boolean lineTimerActive;
    private short lineTimerCount;
    private boolean rowClearActive;
    private short rowClearCount;
    private boolean addRowActive;
    private short addRowCount;
    private byte highlightRow;
    private boolean bombActive;
    private short bombCount;
    private boolean specialActive;
    private short specialCount;
    private short bombCells[];
    private byte garbageChance;
    private int maxGarbage;
    private byte garbageUsed;
    private byte blinkCounter;
    private byte blinkState;
    private boolean redrawAll;
    private boolean slotDead[];
}
