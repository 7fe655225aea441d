import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleScreen extends BaseCanvas {
	private Vector messages = new Vector(5, 5);
	private int visibleRows;
	private int scrollOffset;
	private byte scrollState;
	private Player clearSound;
	private Image background;
	private Image animalSprites;
	private Image buttonSprites;
	private Image selectorImage;
	private Image magicImage;
	private Image magicSmallImage;
	private Image comboNumberImage;
	private Image boardBuffer;
	private Graphics boardGraphics;
	private Image titleIcon;
	private Image chairImage;
	private Image readyImage;
	private Image pushButtonImage;
	private Image gameOverWordImage;
	private Image gameOverTeamImage;
	private Image gameOverNikeImage;
	private Image markerImage;
	private Image arrowImage;
	private Image gameOverSelectBg;
	private Random random;
	private boolean needBackgroundRedraw;
	private boolean needBoardRedraw;
	private byte state;
	private byte panelMode;
	private boolean needSeatsRedraw;
	private boolean needBarsRedraw;
	private boolean needSlotsRedraw;
	private boolean needButtonsRedraw;
	private boolean refilling;
	private boolean swapping;
	private boolean clearing;
	private boolean shifting;
	private int pendingReshuffles;
	private boolean swapBack;
	private boolean keysReversed;
	private short reverseTimer;
	private boolean inputBlocked;
	private short inputBlockTimer;
	private boolean freezeActive;
	private short freezeTimer;
	private boolean flashing;
	private byte flashFrame;
	private byte activeMagic;
	private Vector incomingMagic;
	private int incomingTimer;
	private int incomingSender;
	private int incomingType;
	private boolean incomingActive;
	private byte[][] gemTypes;
	private byte[][] gemPowers;
	private boolean[][] marked;
	private byte[][] matchInfo;
	private byte[] magicSlots;
	private byte comboLevel;
	private byte minCombo;
	private byte dropChance;
	private byte syncTimer;
	private byte cursorCol;
	private byte cursorRow;
	private byte prevCol;
	private byte prevRow;
	private byte selCol;
	private byte selRow;
	private byte prevSelCol;
	private byte prevSelRow;
	private byte swapGem1;
	private byte swapGem2;
	private int animX1;
	private int animY1;
	private int animX2;
	private int animY2;
	private byte swapDir;
	private byte slideFrame;
	private byte swapStep;
	private byte shiftFrame;
	private byte animFrame;
	private byte cursorBlink;
	private byte flashTimer;
	private byte blinkTimer;
	private byte pulseOn;
	private byte sparkleFrame;
	private byte autoMagicTimer;
	private boolean resultPending;
	private boolean selecting;
	private boolean refreshList;
	private byte bestCombo;
	private byte magicUsed;
	private byte magicReceived;
	private long startTime;
	private int winCount;
	private int loseCount;
	private String resultText;
	private int listIndex;
	private int listTextX;
	private int scrollDelay;
	private String awardText;
	private boolean initialized;
	private boolean[] slotEmpty;
	private Image[] slotIcons;
	private Image[] slotBubbles;
	private String[] slotNames;
	private int[] slotScores;
	private int[] slotScoreDelta;
	private int[] slotTeams;
	private boolean[] slotReady;
	private int[] slotPower;
	private int mySlot;
	private Image[] listIcons;
	private String[] listTexts;
	private int[] listScores;
	private int[] listScoreDelta;
	private String[] listNames;
	private int nameScroll;
	private int nameX;
	private int nameWidth;
	private int nameIndex;
	private int cursorTeam;
	private boolean mySlotReady;
	private byte blinkCounter;

	public final void enter() {
		GameScreen.waitingImage = GameScreen.loadImage("waiting");
		animalSprites = GameScreen.loadImage("ddp_animal");
		buttonSprites = GameScreen.loadImage("ddp_button");
		selectorImage = GameScreen.loadImage("ddp_selector");
		magicImage = GameScreen.loadImage("ddp_magic");
		magicSmallImage = GameScreen.loadImage("ddp_magic_small");
		comboNumberImage = GameScreen.loadImage("ddp_combo_number");
		boardBuffer = Image.createImage(100, 100);
		boardGraphics = boardBuffer.getGraphics();
		titleIcon = GameScreen.loadImage("game_title_icon");
		readyImage = GameScreen.loadImage("room_ready");
		pushButtonImage = GameScreen.loadImage("push_button");
		gameOverWordImage = GameScreen.loadImage("game_over_word");
		gameOverTeamImage = GameScreen.loadImage("game_over_team");
		gameOverNikeImage = GameScreen.loadImage("game_over_nike");
		markerImage = GameScreen.loadImage("");
		arrowImage = GameScreen.loadImage("arrow");
		gameOverSelectBg = GameScreen.loadImage("game_over_select_bg");
		gemTypes = new byte[8][8];
		gemPowers = new byte[8][8];
		marked = new boolean[8][8];
		matchInfo = new byte[8][2];
		magicSlots = new byte[5];
		incomingMagic = new Vector(3, 2);
		state = 0;
		panelMode = 0;
	}

	public final void exit() {
		GameScreen.waitingImage = null;
		background = null;
		animalSprites = null;
		buttonSprites = null;
		selectorImage = null;
		magicImage = null;
		magicSmallImage = null;
		comboNumberImage = null;
		boardBuffer = null;
		boardGraphics = null;
		titleIcon = null;
		chairImage = null;
		readyImage = null;
		pushButtonImage = null;
		gameOverWordImage = null;
		gameOverTeamImage = null;
		gameOverNikeImage = null;
		markerImage = null;
		arrowImage = null;
		gameOverSelectBg = null;
		if (this.clearSound != null) {
			this.clearSound.close();
			this.clearSound = null;
		}

		slotEmpty = null;
		GameFlow.releaseArray(slotIcons);
		slotIcons = null;
		GameFlow.releaseArray(slotBubbles);
		slotBubbles = null;
		GameFlow.releaseArray(slotNames);
		slotNames = null;
		slotScores = null;
		slotScoreDelta = null;
		slotTeams = null;
		slotReady = null;
		listIcons = null;
		listTexts = null;
		listScores = null;
		listScoreDelta = null;
		GameFlow.releaseArray(listNames);
		listNames = null;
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
		state = -1;
		gemTypes = null;
		gemPowers = null;
		marked = null;
		matchInfo = null;
		magicSlots = null;
		incomingMagic.removeAllElements();
		incomingMagic = null;
		if (GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}

	}

	public final void update() {
		if (state == 0) {
			startGame();
			state = 1;
		} else if (state == 1) {
			if (swapping) {
				stepSwap();
			} else if (clearing) {
				stepClear();
			} else if (shifting) {
				stepShift();
			} else if (pendingReshuffles > 0) {
				stepRise();
			} else if (refilling) {
				stepFall();
			} else if (!checkCascade()) {
				handleInput();
			}

			updateIncomingMagic();
			updateTimers();
			updateScrollText();
			updateNotice();
			GameScreen.resetKeys(false);
		} else if (state == 2) {
			GameScreen.resetKeys(false);
		} else if (state != 3 && state != 4) {
			if (state == 5) {
				if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
					if (GameScreen.teamCount > 0) {
						--cursorTeam;
						if (cursorTeam < 0) {
							cursorTeam = 0;
						}
					}
				} else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
					if (GameScreen.teamCount > 0) {
						++cursorTeam;
						if (cursorTeam > GameScreen.teamCount - 1) {
							cursorTeam = GameScreen.teamCount - 1;
						}
					}
				} else if (!GameScreen.softLeftPressed && !GameScreen.firePressed || GameScreen.awaitingSeatReply) {
					if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
						GameFlow.sendCommand("");
						GameScreen.awaitingSeatReply = true;
					}
				} else {
					if (mySlotReady) {
						GameFlow.sendCommand("");
					} else if (GameScreen.teamCount == 0) {
						GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + '\u0000');
					} else {
						GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId) + (char) (this.cursorTeam + 1));
					}

					GameScreen.awaitingSeatReply = true;
				}

				GameScreen.resetKeys(false);
			}
		} else {
			if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
				if (resultPending) {
					resultPending = false;
					GameScreen.addWrappedLines(resultText, messages, 116);
				} else if (!selecting) {
					selecting = true;
					listIndex = mySlot;
					refreshList = true;
				} else {
					GameFlow.releaseArray(listIcons);
					listIcons = null;
					GameFlow.releaseArray(listTexts);
					listTexts = null;
					listScores = null;
					listScoreDelta = null;
					state = 5;
				}

				GameScreen.resetKeys(false);
				return;
			}

			if (GameScreen.upPressed || GameScreen.downPressed) {
				if (selecting) {
					refreshList = true;

					do {
						if (GameScreen.upPressed) {
							--listIndex;
							if (listIndex < 0) {
								listIndex = listIcons.length - 1;
							}
						} else {
							++listIndex;
							if (listIndex > listIcons.length - 1) {
								listIndex = 0;
							}
						}
					} while (listIcons[listIndex] == null);

					listTextX = 40;
					scrollDelay = 0;
					GameScreen.resetKeys(false);
					return;
				}

				if (GameScreen.upPressed) {
					if (scrollState == 0 || scrollState == 2) {
						--scrollOffset;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
				} else {
					int size;
					if (GameScreen.downPressed && (scrollState == 0 || scrollState == 2) && (size = messages.size()) > visibleRows
							&& scrollOffset < size - visibleRows) {
						++scrollOffset;
					}
				}

				++scrollState;
				if (scrollState > 2) {
					scrollState = 2;
				}

				GameScreen.resetKeys(true);
			}
		}

	}

	public final void paint(Graphics g) {
		synchronized (this) {
			if (state == 1) {
				if (needBackgroundRedraw) {
					g.drawImage(background, 0, 0, 0);
					needBackgroundRedraw = false;
				}

				if (needBoardRedraw) {
					drawBoard(g);
					needBoardRedraw = false;
				}

				if (refilling) {
					drawFalling(g);
				} else if (swapping) {
					drawGemMagic(g);
					drawSwapAnim(g);
				} else if (clearing) {
					drawGemMagic(g);
					drawClearing(g);
				} else if (shifting) {
					drawGemMagic(g);
					drawShifting(g);
				} else if (pendingReshuffles > 0) {
					drawRising(g);
				} else {
					drawGemMagic(g);
					drawSelectedGem(g);
					drawCursor(g);
				}

				drawSeats(g);
				drawBars(g);
				drawButtonHints(g);
				drawStatusBar(g);
				drawMagicSlots(g);
				drawMagicEffect(g);
				drawPhrasePicker(g);
			} else if (state == 2) {
				drawWaitingHeader(g);
				drawBars(g);
				drawStatusBar(g);
				drawButtonHints(g);
			} else if (state == 3) {
				drawGameOver(g, true);
			} else if (state == 4) {
				drawGameOver(g, false);
			} else if (state == 5) {
				drawSlotPanel(g);
			}
		}
	}

	private void drawPhrasePicker(Graphics g) {
		if (panelMode == 2) {
			g.setColor(0);
			g.drawRect(19, 114, 89, 13);
			g.setColor(16777215);
			g.fillRect(20, 115, 88, 12);
			g.setClip(19, 114, 90, 14);
			GameScreen.drawOutlinedText(g, 26316, 16777215, 16777215, options[BaseCanvas.optionIndex], 64, 121, 17);
			if (BaseCanvas.optionIndex > 0) {
				GameScreen.drawImageClamped(g, arrowImage, 20, 115, 13, 13, 0);
			}

			if (BaseCanvas.optionIndex < options.length - 1) {
				GameScreen.drawImageClamped(g, arrowImage, 95, 115, 13, 13, 1);
			}
		}

	}

	private void drawStatusBar(Graphics g) {
		if (BaseCanvas.noticeActive && panelMode != 2 && activeMagic == -1) {
			g.setColor(0);
			g.drawRect(19, 114, 89, 13);
			if (noticeKind == 0) {
				g.setColor(14021116);
			} else {
				g.setColor(16764159);
			}

			g.fillRect(20, 115, 88, 12);
			GameScreen.setColorByIndex(g, noticeColorIndex);
			g.setClip(19, 114, 90, 14);
			GameScreen.drawCenteredText(g, noticeText, noticeX, 121, false);
			GameScreen.setFullClip(g);
		} else if (!BaseCanvas.noticeActive && activeMagic == -1 && panelMode != 2 && BaseCanvas.scrolling) {
			g.setColor(0);
			g.drawRect(19, 114, 89, 13);
			g.setColor(16777215);
			g.fillRect(20, 115, 88, 12);
			g.setClip(19, 114, 90, 14);
			g.setColor(0);
			GameScreen.drawCenteredText(g, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
			GameScreen.setFullClip(g);
		} else if (activeMagic == -1 && panelMode != 2) {
			g.setColor(0);
			g.drawRect(19, 114, 89, 13);
			g.setColor(16777215);
			g.fillRect(20, 115, 88, 12);
			g.setClip(19, 114, 90, 14);
			if (listNames != null) {
				++nameScroll;
				if (nameScroll >= 10) {
					nameScroll = 0;
					nameX -= 15;
					if (-(nameX - 19) > nameWidth) {
						selectNextSlot();
					}
				}

				g.setColor(0);
				GameScreen.drawCenteredText(g, listNames[nameIndex], nameX, 121, false);
			}

			GameScreen.setFullClip(g);
		}

	}

	private void drawBars(Graphics g) {
		if (needBarsRedraw) {
			needBarsRedraw = false;
			int row = 0;
			int col = 0;

			for (int s = 0; s < slotEmpty.length; ++s) {
				if (!slotEmpty[s]) {
					int team = slotTeams[s];
					int width = slotPower[s] * 20 / 200;
					g.setColor(0);
					g.drawRect(103, 24 + 27 * s, 21, 5);
					if (team <= 1) {
						g.setColor(16734715);
					} else if (team == 2) {
						g.setColor(16724736);
					} else if (team == 3) {
						g.setColor(6151688);
					} else if (team == 4) {
						g.setColor(16762368);
					}

					g.fillRect(104, 25 + 27 * s, width, 4);
				}
			}

		}
	}

	private void drawSeats(Graphics g) {
		if (needSeatsRedraw || incomingActive) {
			for (int s = 0; s < slotEmpty.length; ++s) {
				if (!slotEmpty[s] && (needSeatsRedraw || incomingActive && incomingSender == s)) {
					if (incomingActive && incomingSender == s) {
						g.setClip(104, 4 + 27 * s, 20, 19);
						g.drawImage(background, 0, 0, 0);
						GameScreen.setFullClip(g);
					} else {
						g.drawImage(slotBubbles[s], 106, 5 + 27 * s, 0);
						if (mySlot == s) {
							g.drawImage(markerImage, 115, 4 + 27 * s, 0);
						}

						GameScreen.drawLevelBar(g, 104, 4 + 27 * s, slotScores[s]);
					}

					if (incomingActive && incomingTimer % 10 >= 5) {
						GameScreen.drawImageClamped(g, magicImage, 110, 8 + 27 * s, 9, 9, incomingType);
					}
				}
			}

			needSeatsRedraw = false;
		}

	}

	private void drawSlotPanel(Graphics g) {
		GameScreen.drawBackground(g);
		GameScreen.drawFrame(g, 4, 6, 120, 108);
		int y = 2;

		for (int s = 0; s < 4; ++s) {
			g.setColor(12893);
			g.drawRect(8, y - 1, 23, 23);
			if (s < slotEmpty.length) {
				if (!slotEmpty[s]) {
					g.drawImage(slotIcons[s], 9, y, 0);
					if (s == mySlot && !slotReady[mySlot]) {
						g.drawImage(markerImage, 23, y - 2, 0);
					}

					GameScreen.drawLevelBar(g, 5, y + 3, slotScores[s]);
					g.setColor(0);
					GameScreen.drawCenteredText(g, slotNames[s], 35, y + 11, false);
					if (slotReady[s]) {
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

		if (mySlotReady) {
			GameScreen.drawImageClamped(g, gameOverWordImage, 5, 114, 45, 12, 0);
		} else {
			GameScreen.drawImageClamped(g, gameOverWordImage, 5, 114, 45, 12, 1);
		}

		GameScreen.drawImageClamped(g, gameOverWordImage, 78, 114, 45, 12, 2);
		if (GameScreen.teamCount > 0 && !mySlotReady) {
			int x = 8;

			for (int i = 0; i < GameScreen.teamCount; ++i) {
				GameScreen.drawImageClamped(g, gameOverTeamImage, x, 99, 37, 14, i);
				if (i == cursorTeam) {
					g.drawImage(gameOverNikeImage, i == 0 ? x + 30 : x + 13, 97, 0);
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

	private void drawGameOver(Graphics g, boolean isWin) {
		if (!selecting || refreshList) {
			GameScreen.drawDialogSmall(g);
			if (isWin) {
				GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 1);
				GameScreen.drawOutlinedText(g, 16711680, 16777215, 16777215, "", 31, 9, 0);
			} else {
				GameScreen.drawImageClamped(g, titleIcon, 5, 2, 24, 14, 2);
				GameScreen.drawOutlinedText(g, 39219, 16777215, 16777215, "", 31, 9, 0);
			}
		}

		drawStatusIcon(g);
		if (!selecting) {
			g.setClip(6, 18, 116, 92);
			g.setColor(2249984);
			int y = 18;
			int end = messages.size();
			boolean more = false;
			if (end - scrollOffset > visibleRows) {
				end = scrollOffset + visibleRows;
				more = true;
			}

			for (int row = scrollOffset; row < end; ++row) {
				g.drawString((String) messages.elementAt(row), 6, y, 0);
				y += GameScreen.lineHeight;
			}

			GameScreen.setFullClip(g);
			if (scrollOffset > 0) {
				GameScreen.drawArrow(g, 105, 12, 0, true);
			}

			if (more) {
				GameScreen.drawArrow(g, 105, 110, 1, true);
			}

		} else {
			byte x = 0;
			if (refreshList) {
				refreshList = false;
				int col = 0;
				int y = 17;

				for (int s = 0; s < 4; ++s) {
					g.setColor(12893);
					g.drawRect(8, y - 1, 23, 23);
					if (s < listIcons.length) {
						if (listIcons[s] != null) {
							g.drawImage(listIcons[s], 9, y, 0);
							if (s == mySlot) {
								g.drawImage(markerImage, 23, y - 2, 0);
							}

							GameScreen.drawLevelBar(g, 5, y + 3, listScores[s]);
							if (listScoreDelta[s] > 0) {
								g.setColor(16711680);
							} else {
								g.setColor(0);
							}

							GameScreen.drawImageClamped(g, gameOverSelectBg, 34, 18 + 24 * s, 87, 22, 1);
							g.setClip(40, 20 + 24 * s, 75, 18);
							if (s != listIndex) {
								GameScreen.drawCenteredText(g, listTexts[s], 40, 20 + 24 * s + 9, false);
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

			if (listScoreDelta[listIndex] > 0) {
				g.setColor(16711680);
			} else {
				g.setColor(0);
			}

			GameScreen.drawImageClamped(g, gameOverSelectBg, 34, 18 + 24 * listIndex, 87, 22, 0);
			g.setClip(40, 20 + 24 * listIndex, 75, 18);
			++scrollDelay;
			if (scrollDelay > 5) {
				--scrollDelay;
				int w;
				if ((w = GameScreen.font.stringWidth(listTexts[listIndex])) > 75) {
					listTextX -= 4;
					if (-(listTextX - 40) > w - 75 + 4) {
						listTextX += 4;
					}
				}
			}

			GameScreen.drawCenteredText(g, listTexts[listIndex], listTextX, 20 + 24 * listIndex + 9, false);
			GameScreen.setFullClip(g);
		}
	}

	public final void onKeyPressed(int k) {
	}

	public final void onKeyReleased(int k) {
	}

	public final void requestRedraw() {
		needBackgroundRedraw = true;
		needBoardRedraw = true;
		activeMagic = -1;
		needBarsRedraw = true;
		needSeatsRedraw = true;
		needSlotsRedraw = true;
		needButtonsRedraw = true;
		refreshList = true;
	}

	public final void handleMessage(int code, String payload) {
		switch (code) {
			case 141000:
				if (!initialized) {
					GameFlow.showScreen((byte) 1, "", null);
					if (GameFlow.musicEnabled) {
						GameFlow.startMusic();
					}

					slotIcons = new Image[GameScreen.seatsPerTable];
					slotBubbles = new Image[GameScreen.seatsPerTable];
					slotNames = new String[GameScreen.seatsPerTable];
					slotScores = new int[GameScreen.seatsPerTable];
					slotScoreDelta = new int[GameScreen.seatsPerTable];
					slotTeams = new int[GameScreen.seatsPerTable];
					slotEmpty = new boolean[GameScreen.seatsPerTable];
					slotReady = new boolean[GameScreen.seatsPerTable];
					slotPower = new int[GameScreen.seatsPerTable];
					listNames = new String[GameScreen.seatsPerTable];
					int tableIndex = GameScreen.mySeat / GameScreen.seatsPerTable;
					mySlot = GameScreen.mySeat - tableIndex * GameScreen.seatsPerTable;
					background = GameScreen.loadImage("");
					chairImage = GameScreen.loadImage("room_chair_small");
					int i = 0;

					for (int s = tableIndex * GameScreen.seatsPerTable; s < tableIndex * GameScreen.seatsPerTable
							+ GameScreen.seatsPerTable; ++s) {
						if (!GameScreen.seatCells[s].equals("0")) {
							slotEmpty[i] = false;
							slotNames[i] = GameScreen.extractField(GameScreen.seatCells[s], 11);
							slotScores[i] = Integer
									.parseInt(GameScreen.extractField(GameScreen.seatCells[s], 7));
							slotTeams[i] = Integer
									.parseInt(GameScreen.extractField(GameScreen.seatCells[s], 18));
							Image iconImg = Image.createImage(22, 22);
							Graphics g = iconImg.getGraphics();
							GameScreen.drawImageUnclamped(g, chairImage, 0, 0, 22, 22, slotTeams[i]);
							GameScreen.drawGlyphText(g, 2, 3,
									GameScreen.extractField(GameScreen.seatCells[s], 15));
							slotIcons[i] = iconImg;
							Image bubbleImg = Image.createImage(18, 18);
							Graphics g2 = bubbleImg.getGraphics();
							g2.drawImage(background, -108, -3, 0);
							GameScreen.drawGlyphText(g2, 0, 0,
									GameScreen.extractField(GameScreen.seatCells[s], 15));
							slotBubbles[i] = bubbleImg;
						} else {
							slotEmpty[i] = true;
						}

						++i;
					}

					visibleRows = 92 / GameScreen.lineHeight;
					GameFlow.releaseArray(GameScreen.seatCells);
					GameScreen.seatCells = null;
				}

				GameScreen.glyphImage = null;
				random = null;
				random = new Random(payload.charAt(0));
				minCombo = (byte) payload.charAt(1);
				dropChance = (byte) payload.charAt(2);
				if (!initialized) {
					initialized = true;
					int count;
					BaseCanvas.options = new String[count = payload.charAt(3)];
					int pos = 5;

					for (int s = 0; s < count; ++s) {
						int sep;
						sep = payload.indexOf('\ufffe', pos);
						options[s] = String.valueOf("") + s + "."
								+ payload.substring(pos, sep);
						pos = sep + 1;
					}
				}

				String[] directions = new String[] { "", "", "",
						"" };

				for (int s = 0; s < slotEmpty.length; ++s) {
					if (!slotEmpty[s] && s != mySlot) {
						listNames[s] = (GameScreen.showSeatDirections ? directions[s] : String.valueOf(s + 1).concat("")).concat("")
								.concat(slotNames[s]).concat("").concat(String.valueOf(slotScores[s]))
								.concat("")
								.concat(GameFlow.rankTitle(slotScores[s]));
					} else {
						listNames[s] = null;
					}
				}

				System.gc();
				Thread.yield();
				state = 0;
				GameFlow.showScreen((byte) 18, null, null);
				break;
			case 141010:
				onBattleResult(payload, true);
				break;
			case 141011:
				onBattleResult(payload, false);
				break;
			case 141030:
				int s;
				if ((s = payload.charAt(0)) != mySlot && s < slotPower.length) {
					slotPower[s] = payload.charAt(1);
				}

				needBarsRedraw = true;
				break;
			case 141040:
				// queued as sender slot followed by magic type
				if (state == 1) {
					int sender = payload.charAt(0);
					int value;
					if ((value = payload.charAt(1)) == mySlot && sender != mySlot) {
						value = payload.charAt(2);
						incomingMagic.addElement(String.valueOf((char) sender) + (char) value);
					}
				}
				break;
			case 141100:
				BaseCanvas.scrollQueue.addElement(payload);
		}

	}

	private synchronized void onBattleResult(String stats, boolean isWin) {
		if (state == 1) {
			startTime = (System.currentTimeMillis() - startTime) / 1000L;
		}

		if (isWin) {
			state = 3;
			++winCount;
		} else {
			state = 4;
			++loseCount;
		}

		if (GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}

		int sep1 = stats.indexOf('\ufffe');
		int sep2 = stats.indexOf('\ufffe', sep1 + 1);
		String scoreStr = stats.substring(0, sep1);
		String bonusStr = stats.substring(sep1 + 1, sep2);
		awardText = stats.substring(sep2 + 1);
		String part = null;
		int slot = 0;
		int lostFlag = 0;

		int next;
		for (int pos = 0; (next = scoreStr.indexOf('\ufffd', pos)) != -1; pos = next + 1) {
			part = scoreStr.substring(pos, next);
			slot = part.charAt(0);
			lostFlag = part.charAt(1);
			int delta = part.charAt(2);
			if (slot >= slotScores.length || slot >= slotScoreDelta.length) {
				continue;
			}

			if (lostFlag == 0) {
				slotScores[slot] += delta;
				slotScoreDelta[slot] = delta;
				if (slot == mySlot) {
					GameFlow.myScore += delta;
					++GameFlow.myRounds;
					++GameFlow.myWins;
					++GameFlow.gamesPlayed;
				}
			} else {
				slotScores[slot] -= delta;
				slotScoreDelta[slot] = -delta;
				if (slot == mySlot) {
					GameFlow.myScore -= delta;
					if (GameFlow.myScore < 0) {
						GameFlow.myScore = 0;
					}

					++GameFlow.lossCount;
					++GameFlow.gamesPlayed;
				}
			}
		}

		listTexts = new String[slotIcons.length];
		int myDelta = 0;
		int myBonus = 0;

		int nextBonus;
		for (int pos = 0; (nextBonus = bonusStr.indexOf('\ufffd', pos)) != -1; pos = nextBonus + 1) {
			part = bonusStr.substring(pos, nextBonus);
			slot = part.charAt(0);
			lostFlag = part.charAt(1);
			int amount = part.charAt(2);
			part.charAt(3);
			int bonus = part.charAt(4);
			if (slot >= listTexts.length || slot >= slotScores.length) {
				continue;
			}

			if (lostFlag == 0 && amount > 0) {
				listTexts[slot] = "(+" + amount + ")";
				slotScores[slot] += amount;
			}

			if (slot == mySlot) {
				myDelta = amount;
				myBonus = bonus;
				GameFlow.myCrystals += bonus;
				GameFlow.myCrystalsTotal += bonus;
			}
		}

		listIcons = new Image[slotIcons.length];
		System.arraycopy(slotIcons, 0, listIcons, 0, slotIcons.length);
		listScores = new int[slotScores.length];
		System.arraycopy(slotScores, 0, listScores, 0, slotScores.length);
		listScoreDelta = new int[slotScoreDelta.length];
		System.arraycopy(slotScoreDelta, 0, listScoreDelta, 0, slotScoreDelta.length);

		for (int s = 0; s < listTexts.length; ++s) {
			listTexts[s] = String.valueOf(slotNames[s]) + ""
					+ slotScoreDelta[s] + (listTexts[s] == null ? "" : listTexts[s])
					+ "" + slotScores[s];
		}

		for (int s = 0; s < slotReady.length; ++s) {
			slotReady[s] = false;
		}

		cursorTeam = slotTeams[mySlot] - 1;
		if (awardText.equals("") && myDelta <= 0 && myBonus <= 0) {
			resultPending = false;
		} else {
			String summary = "";
			resultPending = true;
			if (!awardText.equals("")) {
				summary = String.valueOf(summary) + "" + awardText;
			}

			if (myDelta > 0 || myBonus > 0) {
				summary = String.valueOf(summary) + "";
			}

			if (myDelta > 0) {
				summary = String.valueOf(summary) + "" + myDelta;
			}

			if (myBonus > 0) {
				summary = String.valueOf(summary) + "" + myBonus;
			}

			GameScreen.addWrappedLines(summary, messages, 116);
		}

		int mins = (int) (startTime / 60L);
		int secs = (int) (startTime % 60L);
		resultText = String.valueOf("") + mins + "" + secs
				+ "" + bestCombo + "" + magicUsed
				+ "" + magicReceived + "" + (winCount + loseCount)
				+ "" + winCount + "" + loseCount
				+ "";
		if (!resultPending) {
			GameScreen.addWrappedLines(resultText, messages, 116);
		}

	}

	private void startGame() {
		requestRedraw();
		scrollOffset = 0;
		messages.removeAllElements();
		nameIndex = listNames.length - 1;
		selectNextSlot();
		awardText = null;
		cursorTeam = 0;
		mySlotReady = false;
		GameScreen.awaitingSeatReply = false;
		resultPending = false;
		selecting = false;
		bestCombo = 0;
		magicUsed = 0;
		magicReceived = 0;
		startTime = System.currentTimeMillis();
		resultText = null;
		listIndex = 0;
		listTextX = 40;
		refilling = true;
		swapping = false;
		clearing = false;
		shifting = false;
		pendingReshuffles = 0;
		swapBack = false;
		keysReversed = false;
		inputBlocked = false;
		freezeActive = false;
		flashing = false;
		GameScreen.resetKeys(false);
		slideFrame = 0;
		cursorBlink = 0;
		flashTimer = 0;
		blinkTimer = 0;
		swapStep = 0;
		animFrame = 0;
		shiftFrame = 0;
		sparkleFrame = 0;
		reverseTimer = 0;
		inputBlockTimer = 0;
		freezeTimer = 0;
		activeMagic = -1;
		autoMagicTimer = 0;
		incomingTimer = 0;
		incomingActive = false;
		incomingMagic.removeAllElements();
		syncTimer = 0;
		cursorCol = 3;
		cursorRow = 3;
		prevCol = -1;
		prevRow = -1;
		selCol = -1;
		selRow = -1;
		prevSelCol = -1;
		prevSelRow = -1;
		BaseCanvas.scrollQueue.removeAllElements();
		BaseCanvas.scrollText = null;
		BaseCanvas.scrolling = false;
		BaseCanvas.optionIndex = 0;
		BaseCanvas.noticeActive = false;
		BaseCanvas.noticeText = null;
		BaseCanvas.noticeQueue.removeAllElements();
		comboLevel = 0;

		for (int s = 0; s < slotPower.length; ++s) {
			slotPower[s] = 0;
		}

		for (int m = 0; m < 5; ++m) {
			magicSlots[m] = -1;
		}

		refillBoard();

		while (!hasMoves()) {
			refillBoard();
		}

		panelMode = 0;
	}

	private void drawMagicEffect(Graphics g) {
		if (activeMagic != -1) {
			if (activeMagic == 1) {
				if (flashing && flashFrame == 1) {
					drawMagicLabel(g, activeMagic);
					return;
				}

				if (!flashing) {
					requestRedraw();
				}
			} else if (refilling || pendingReshuffles > 0 || keysReversed && reverseTimer == 1
					|| inputBlocked && inputBlockTimer == 1 || freezeActive && freezeTimer == 1) {
				drawMagicLabel(g, activeMagic);
			} else if (!keysReversed && !inputBlocked && !freezeActive) {
				requestRedraw();
			}

		}
	}

	private void drawMagicLabel(Graphics g, int type) {
		if (panelMode != 2) {
			g.setColor(0);
			g.drawRect(19, 114, 89, 13);
			if (activeMagic == 1) {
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
			switch (type) {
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
			}

			GameScreen.drawOutlinedText(g, 5376883, 16777215, 16777215, text, 64, 121, 17);
		}
	}

	private static void drawSprite(Graphics g, Image img, int dx, int dy, int w, int h, int frameIdx, boolean trans) {
		int oX = g.getClipX();
		int oY = g.getClipY();
		int oW = g.getClipWidth();
		int oH = g.getClipHeight();
		int sy = frameIdx;
		--dx;
		dy -= 2;
		if (trans && dy < 4) {
			g.setClip(dx, 4, w, h - (4 - dy));
		} else {
			g.setClip(dx, dy, w, h);
		}

		if (frameIdx > 27) {
			sy = sy / 4 + 21;
		}

		g.drawImage(img, dx, dy - sy * h, 0);
		g.setClip(oX, oY, oW, oH);
	}

	private void drawButtonHints(Graphics g) {
		if (needButtonsRedraw) {
			needButtonsRedraw = false;
			g.setClip(4, 116, 9, 9);
			g.drawImage(background, 0, 0, 0);
			g.setClip(115, 116, 9, 9);
			g.drawImage(background, 0, 0, 0);
			GameScreen.setFullClip(g);
			if (panelMode == 0) {
				GameScreen.drawImageClamped(g, buttonSprites, 4, 116, 9, 9, 0);
				GameScreen.drawImageClamped(g, buttonSprites, 115, 116, 9, 9, 1);
			} else if (panelMode == 1 || panelMode == 2) {
				GameScreen.drawImageClamped(g, buttonSprites, 4, 116, 9, 9, 2);
				GameScreen.drawImageClamped(g, buttonSprites, 115, 116, 9, 9, 3);
			}
		}

	}

	private void drawMagicSlots(Graphics g) {
		if (needSlotsRedraw) {
			needSlotsRedraw = false;
			g.setClip(5, 102, 95, 10);
			g.drawImage(background, 0, 0, 0);
			int x = 10;

			for (int i = 0; i < 5; ++i) {
				if (magicSlots[i] != -1) {
					GameScreen.drawImageClamped(g, magicImage, x, 102, 9, 9, magicSlots[i]);
				}

				x += 19;
			}

			GameScreen.setFullClip(g);
			if (panelMode == 1) {
				if (sparkleFrame >= 0 && sparkleFrame < 2) {
					g.setColor(16711680);
					g.drawRect(6, 102, 18, 9);
				}

				needSlotsRedraw = true;
			}

		}
	}

	private void drawGemMagic(Graphics g) {
		int x = 9;
		int y = 9;

		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < 8; ++j) {
				if (gemPowers[i][j] != -1) {
					GameScreen.drawImageClamped(g, magicSmallImage, x, y, 8, 8, gemPowers[i][j] * 2 + pulseOn);
				}

				x += 12;
			}

			x = 9;
			y += 12;
		}

	}

	private void drawRising(Graphics g) {
		g.setClip(2, 2, 100, 100);
		g.drawImage(background, 0, 0, 0);
		g.setClip(2, 2 + slideFrame * 12 + 2, 100, 100 - slideFrame * 12 - 2);
		g.drawImage(boardBuffer, 2, 2 + slideFrame * 12, 0);
		GameScreen.setFullClip(g);
	}

	private void drawFalling(Graphics g) {
		g.setClip(2, 2, 100, 100);
		g.drawImage(background, 0, 0, 0);
		g.setClip(2, 2, 100, slideFrame * 12 + 2);
		g.drawImage(boardBuffer, 2, 2 - (8 - slideFrame) * 12, 0);
		GameScreen.setFullClip(g);
	}

	private void drawShifting(Graphics g) {
		int dx = 3;
		int dy = 3;

		for (int col = 0; col < 8; ++col) {
			for (int row = 0; row < 8; ++row) {
				if (row <= matchInfo[col][0] && (row > 0 || matchInfo[col][1] >= 1)) {
					g.setClip(dx + 1, dy + 1, 12, 12);
					g.drawImage(background, 0, 0, 0);
					drawSprite(g, animalSprites, dx, dy
							- (2 - shiftFrame) * matchInfo[col][1] * 6, 16, 17, gemTypes[row][col] * 4, true);
					if (gemPowers[row][col] != -1) {
						int frame = gemPowers[row][col] * 2 + pulseOn;
						drawSprite(g, magicSmallImage, dx + 6, dy
								- (2 - shiftFrame) * matchInfo[col][1] * 6 + 6, 8,
								8, frame, true);
					}
				}

				dy += 12;
			}

			dy = 3;
			dx += 12;
		}

		GameScreen.setFullClip(g);
	}

	private void drawClearing(Graphics g) {
		int frame = animFrame;
		if (frame == 6) {
			g.drawImage(boardBuffer, 2, 2, 0);
		}

		int dx = 3;
		int dy = 3;

		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				if (marked[row][col]) {
					g.setClip(dx + 1, dy + 1, 12, 12);
					g.drawImage(background, 0, 0, 0);
				}

				dx += 12;
			}

			dx = 3;
			dy += 12;
		}

		GameScreen.setFullClip(g);
		dx = 3;
		dy = 3;

		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				if (marked[row][col]) {
					// frames 0..5 animate the gem, later frames show the combo number
					if (frame >= 0 && frame <= 5) {
						if (frame > 3) {
							frame = 3;
						}

						drawSprite(g, animalSprites, dx, dy, 16, 17, gemTypes[row][col] * 4
								+ frame, true);
					} else {
						GameScreen.drawImageClamped(g, comboNumberImage, dx + 2, dy + 2, 8, 11, comboLevel * 3
								+ frame - 6);
					}
				}

				dx += 12;
			}

			dx = 3;
			dy += 12;
		}

	}

	private void drawSwapAnim(Graphics g) {
		g.setClip(2 + selCol * 12 + 2, 2 + selRow * 12 + 2, 12, 12);
		g.drawImage(background, 0, 0, 0);
		g.setClip(2 + cursorCol * 12 + 2, 2 + cursorRow * 12 + 2, 12, 12);
		g.drawImage(background, 0, 0, 0);
		drawSprite(g, animalSprites, animX1 - 1, animY1 - 1, 16, 17, swapGem1 * 4, true);
		if (gemPowers[selRow][selCol] != -1) {
			GameScreen.drawImageClamped(g, magicSmallImage, animX1 - 1 + 6, animY1 - 1 + 6, 8, 8, gemPowers[selRow][selCol]
					* 2 + pulseOn);
		}

		drawSprite(g, animalSprites, animX2 - 1, animY2 - 1, 16, 17, swapGem2 * 4, true);
		if (gemPowers[cursorRow][cursorCol] != -1) {
			GameScreen.drawImageClamped(g, magicSmallImage, animX2 - 1 + 6, animY2 - 1 + 6, 8, 8, gemPowers[cursorRow][cursorCol]
					* 2 + pulseOn);
		}

		GameScreen.setFullClip(g);
	}

	private void drawSelectedGem(Graphics g) {
		if (selRow != -1 && selCol != -1) {
			byte dx = 0;
			byte dy = 0;
			if (prevSelCol != -1 && prevSelRow != -1) {
				int oldX = 2 + prevSelCol * 12 + 2;
				int oldY = 2 + prevSelRow * 12 + 2;
				g.setClip(oldX, oldY, 12, 12);
				g.drawImage(boardBuffer, 2, 2, 0);
				if (gemPowers[prevSelRow][prevSelCol] != -1) {
					GameScreen.drawImageClamped(g, magicSmallImage, oldX - 1 + 6, oldY - 1 + 6, 8, 8, gemPowers[prevSelRow][prevSelCol]
							* 2 + pulseOn);
				}

				GameScreen.setFullClip(g);
				prevSelCol = -1;
				prevSelRow = -1;
			}

			int x = 2 + selCol * 12 + 2;
			int y = 2 + selRow * 12 + 2;
			g.setColor(16711382);
			g.fillRect(x, y, 12, 12);
			int gt = 0;
			if (cursorBlink >= 0 && cursorBlink < 2) {
				gt = gemTypes[selRow][selCol] * 4 + 1;
			} else {
				gt = gemTypes[selRow][selCol] * 4;
			}

			drawSprite(g, animalSprites, x - 1, y - 1, 16, 17, gt, true);
			if (gemPowers[selRow][selCol] != -1) {
				GameScreen.drawImageClamped(g, magicSmallImage, x - 1 + 6, y - 1 + 6, 8, 8, gemPowers[selRow][selCol] * 2
						+ pulseOn);
			}

		}
	}

	private void drawCursor(Graphics g) {
		byte dx = 0;
		byte dy = 0;
		if (prevCol != -1 && prevRow != -1) {
			int oldX = 2 + prevCol * 12 + 2;
			int oldY = 2 + prevRow * 12 + 2;
			g.setClip(oldX - 1, oldY - 1, 14, 14);
			g.drawImage(boardBuffer, 2, 2, 0);
			if (gemPowers[prevRow][prevCol] != -1) {
				GameScreen.drawImageClamped(g, magicSmallImage, oldX - 1 + 6, oldY - 1 + 6, 8, 8, gemPowers[prevRow][prevCol]
						* 2 + pulseOn);
			}

			GameScreen.setFullClip(g);
			if (prevCol == selCol && prevRow == selRow) {
				drawSelectedGem(g);
			}

			prevCol = -1;
			prevRow = -1;
		}

		g.setClip(2 + cursorCol * 12 + 2 - 1, 2 + cursorRow * 12 + 2 - 1, 14, 14);
		g.drawImage(boardBuffer, 2, 2, 0);
		GameScreen.setFullClip(g);
		int x = 2 + cursorCol * 12 + 2;
		int y = 2 + cursorRow * 12 + 2;
		if (selCol != -1 && selRow != -1) {
			g.setColor(16711382);
			g.fillRect(x, y, 12, 12);
		}

		int gt = 0;
		if (cursorBlink >= 0 && cursorBlink < 2) {
			gt = gemTypes[cursorRow][cursorCol] * 4 + 1;
		} else {
			gt = gemTypes[cursorRow][cursorCol] * 4;
		}

		drawSprite(g, animalSprites, x - 1, y - 1, 16, 17, gt, true);
		if (gemPowers[cursorRow][cursorCol] != -1) {
			GameScreen.drawImageClamped(g, magicSmallImage, x - 1 + 6, y - 1 + 6, 8, 8, gemPowers[cursorRow][cursorCol]
					* 2 + pulseOn);
		}

		int f;
		if (flashTimer >= 0 && flashTimer < 1) {
			f = 0;
		} else {
			f = 1;
		}

		if (inputBlocked) {
			f = 0;
		}

		if (panelMode == 0) {
			if (!keysReversed) {
				GameScreen.drawImageClamped(g, selectorImage, x - 1, y - 1, 14, 14, f);
			} else {
				GameScreen.drawImageClamped(g, selectorImage, x - 1, y - 1, 14, 14, 2);
			}
		}

	}

	private void drawBoard(Graphics g) {
		boardGraphics.drawImage(background, -2, -2, 0);
		int dx = 1;
		int dy = 1;

		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				drawSprite(boardGraphics, animalSprites, dx, dy, 16, 17, gemTypes[row][col]
						* 4, false);
				dx += 12;
			}

			dx = 1;
			dy += 12;
		}

		g.drawImage(boardBuffer, 2, 2, 0);
	}

	private boolean hasMoves() {
		boolean found = false;
		int tile = 0;

		for (int row = 7; row >= 0; --row) {
			for (int col = 7; col >= 0; --col) {
				tile = gemTypes[row][col];

				for (int dir = 3; dir >= 0; --dir) {
					switch (dir) {
						case 0:
							if (row - 1 >= 0) {
								found = checkLine(tile, col, row - 1, col, row, false);
							}
							break;
						case 1:
							if (row + 1 < 8) {
								found = checkLine(tile, col, row + 1, col, row, false);
							}
							break;
						case 2:
							if (col - 1 >= 0) {
								found = checkLine(tile, col - 1, row, col, row, false);
							}
							break;
						case 3:
							if (col + 1 < 8) {
								found = checkLine(tile, col + 1, row, col, row, false);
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

	private void refillBoard() {
		randomizeBoard();

		while (hasMatches()) {
			randomizeBoard();
		}

	}

	private void randomizeBoard() {
		for (int row = 7; row >= 0; --row) {
			for (int col = 7; col >= 0; --col) {
				gemTypes[row][col] = (byte) ((random.nextInt() >>> 1) % 7);
				gemPowers[row][col] = -1;
				marked[row][col] = false;
			}
		}

	}

	private boolean hasMatches() {
		for (int col = 7; col >= 0; --col) {
			for (int row = 7; row >= 0; --row) {
				if (checkLine(gemTypes[row][col], col, row, -1, -1, false)) {
					return true;
				}
			}
		}

		return false;
	}

	private synchronized void finishRound() {
		if (state == 1) {
			state = 2;
		}

		needBarsRedraw = true;
		activeMagic = -1;
		if (state == 2) {
			startTime = (System.currentTimeMillis() - startTime) / 1000L;
		}

		GameFlow.sendCommand("");
	}

	private boolean checkCascade() {
		if (freezeActive && freezeTimer > 70) {
			freezeTimer = 0;
			freezeActive = false;

			// gem types of 7 and above are frozen gems
			for (int row = 7; row >= 0; --row) {
				for (int col = 7; col >= 0; --col) {
					if (gemTypes[row][col] >= 7) {
						gemTypes[row][col] -= 7;
					}
				}
			}

			needBoardRedraw = true;

			for (int col = 7; col >= 0; --col) {
				for (int row = 7; row >= 0; --row) {
					if (checkLine(gemTypes[row][col], col, row, -1, -1, true)) {
						clearing = true;
					}
				}
			}

			if (clearing) {
				++comboLevel;
			}
		}

		return clearing;
	}

	private void useMagic(int type) {
		requestRedraw();
		activeMagic = (byte) type;
		switch (type) {
			case 0:
				freezeTimer = 0;
				freezeActive = true;
				break;
			case 1:
				slotPower[mySlot] += 10;
				if (slotPower[mySlot] >= 200) {
					finishRound();
				}

				needBarsRedraw = true;
				flashFrame = 0;
				flashing = true;
				break;
			case 2:
				reverseTimer = 0;
				keysReversed = true;
				break;
			case 3:
				inputBlockTimer = 0;
				inputBlocked = true;
				break;
			case 4:
				++pendingReshuffles;
		}

	}

	private void stepRise() {
		if (slideFrame == 0) {
			keysReversed = false;
			reverseTimer = 0;
			inputBlocked = false;
			inputBlockTimer = 0;
			freezeActive = false;
			freezeTimer = 0;
			refillBoard();

			while (!hasMoves()) {
				refillBoard();
			}
		}

		++slideFrame;
		if (slideFrame > 8) {
			slideFrame = 0;
			pendingReshuffles = 0;
			refilling = true;
			needBoardRedraw = true;
		}

	}

	private void stepFall() {
		++slideFrame;
		if (slideFrame > 8) {
			slideFrame = 0;
			refilling = false;
		}

	}

	private void stepClear() {
		++animFrame;
		if (animFrame == 1) {
			playClearSound();
		} else if (animFrame / 1 > 8) {
			animFrame = 0;
			clearing = false;
			if (slotPower[mySlot] >= 200) {
				finishRound();
			} else {
				int row;
				int c;
				for (row = 7; row >= 0; --row) {
					for (c = 1; c >= 0; --c) {
						matchInfo[row][c] = 0;
					}
				}

				for (row = 0; row < 8; ++row) {
					for (c = 0; c < 8; ++c) {
						if (marked[c][row]) {
							gemTypes[c][row] = -1;
							marked[c][row] = false;
							matchInfo[row][0] = (byte) c;
							++matchInfo[row][1];
						}
					}
				}

				for (row = 7; row >= 0; --row) {
					nextCell: for (int col = 7; col >= 0; --col) {
						if (gemTypes[row][col] == -1) {
							if (row == 0) {
								gemTypes[row][col] = (byte) ((random.nextInt() >>> 1) % 7);
							} else {
								for (int s = row - 1; s >= 0; --s) {
									if (gemTypes[s][col] != -1) {
										gemTypes[row][col] = gemTypes[s][col];
										gemTypes[s][col] = -1;
										if (gemPowers[s][col] != -1) {
											gemPowers[row][col] = gemPowers[s][col];
											gemPowers[s][col] = -1;
										}
										continue nextCell;
									}

									if (s == 0) {
										gemTypes[row][col] = (byte) ((random.nextInt() >>> 1) % 7);
									}
								}
							}
						}
					}
				}

				shifting = true;
				needBoardRedraw = true;
			}
		}

	}

	private void stepShift() {
		++shiftFrame;
		if (shiftFrame > 2) {
			shiftFrame = 0;
			shifting = false;
			boolean found = false;

			for (int col = 7; col >= 0; --col) {
				for (int row = 7; row >= 0; --row) {
					if (checkLine(gemTypes[row][col], col, row, -1, -1, true)) {
						found = true;
					}
				}
			}

			int roll;
			if (comboLevel >= minCombo
					&& (roll = (random.nextInt() >>> 1) % 100) < (comboLevel + 1 - minCombo) * dropChance) {
				spawnMagicGem();
			}

			if (found) {
				++comboLevel;
				if (comboLevel > 9) {
					comboLevel = 9;
				}

				if (comboLevel > bestCombo) {
					bestCombo = comboLevel;
				}

				clearing = true;
			} else {
				comboLevel = 0;

				while (!hasMoves()) {
					refillBoard();
					++pendingReshuffles;
				}

			}
		}
	}

	private void spawnMagicGem() {
		if (GameScreen.itemsEnabled) {
			int row = (random.nextInt() >>> 1) % 8;
			int col = (random.nextInt() >>> 1) % 8;

			while (gemPowers[row][col] != -1) {
				row = (random.nextInt() >>> 1) % 8;
				col = (random.nextInt() >>> 1) % 8;
			}

			int type = (random.nextInt() >>> 1) % 5;
			gemPowers[row][col] = (byte) type;
		}
	}

	private void stepSwap() {
		if (swapDir == 1) {
			animY1 -= 6;
			animY2 += 6;
		} else if (swapDir == 2) {
			animY1 += 6;
			animY2 -= 6;
		} else if (swapDir == 3) {
			animX1 -= 6;
			animX2 += 6;
		} else if (swapDir == 4) {
			animX1 += 6;
			animX2 -= 6;
		}

		++swapStep;
		if (swapStep > 2) {
			swapStep = 0;
			swapping = false;
			GameScreen.resetKeys(false);
			if (!swapBack) {
				if (checkLine(gemTypes[cursorRow][cursorCol], cursorCol, cursorRow, -1, -1, true)) {
					clearing = true;
				}

				if (checkLine(gemTypes[selRow][selCol], selCol, selRow, -1, -1, true)) {
					clearing = true;
				}

				if (!clearing) {
					// no match: swap the gems back
					swapBack = true;
					swapGems();
				} else {
					selCol = -1;
					selRow = -1;
					++comboLevel;
				}
			} else {
				selCol = -1;
				selRow = -1;
				swapBack = false;
			}

		}
	}

	private boolean checkLine(int type, int col, int row, int ignoreCol, int ignoreRow, boolean apply) {
		boolean result = false;
		if (scanLine(type, col, row, ignoreCol, ignoreRow, true, apply)) {
			result = true;
		}

		if (scanLine(type, col, row, ignoreCol, ignoreRow, false, apply)) {
			result = true;
		}

		return result;
	}

	private boolean scanLine(int type, int col, int row, int ignoreCol, int ignoreRow, boolean vertical, boolean apply) {
		boolean result = false;
		boolean left = true;
		boolean right = true;
		boolean[][] matched = new boolean[8][8];
		int score = 0;
		int combo = 0;
		combo = 1;
		int bonus = 0;
		if (!marked[row][col]) {
			++bonus;
		}

		matched[row][col] = true;

		for (int step = 1; step < 8; ++step) {
			int next;
			if (vertical) {
				if (left && (next = row - step) >= 0 && gemTypes[next][col] == type
						&& (next != ignoreRow || col != ignoreCol)) {
					++combo;
					if (!marked[next][col]) {
						++bonus;
					}

					matched[next][col] = true;
				} else {
					left = false;
				}

				if (right && (next = row + step) < 8 && gemTypes[next][col] == type
						&& (next != ignoreRow || col != ignoreCol)) {
					++combo;
					if (!marked[next][col]) {
						++bonus;
					}

					matched[next][col] = true;
				} else {
					right = false;
				}
			} else {
				if (left && (next = col - step) >= 0 && gemTypes[row][next] == type
						&& (next != ignoreCol || row != ignoreRow)) {
					++combo;
					if (!marked[row][next]) {
						++bonus;
					}

					matched[row][next] = true;
				} else {
					left = false;
				}

				if (right && (next = col + step) < 8 && gemTypes[row][next] == type
						&& (next != ignoreCol || row != ignoreRow)) {
					++combo;
					if (!marked[row][next]) {
						++bonus;
					}

					matched[row][next] = true;
				} else {
					right = false;
				}
			}

			if (!left && !right) {
				break;
			}
		}

		if (combo >= 3) {
			result = true;
			if (apply) {
				for (int r = 7; r >= 0; --r) {
					for (int c = 7; c >= 0; --c) {
						if (matched[r][c]) {
							marked[r][c] = true;
							if (gemPowers[r][c] != -1) {
								addMagicSlot(gemPowers[r][c]);
								gemPowers[r][c] = -1;
							}
						}
					}
				}

				slotPower[mySlot] += bonus * (comboLevel + 1);
				needBarsRedraw = true;
			}
		}

		return result;
	}

	private void addMagicSlot(int type) {
		for (int s = 0; s < 5; ++s) {
			if (magicSlots[s] == -1) {
				magicSlots[s] = (byte) type;
				needSlotsRedraw = true;
				break;
			}
		}

	}

	private void updateTimers() {
		int tx;
		int ty;
		if (flashing) {
			++flashFrame;
			if (flashFrame > 20) {
				flashFrame = 0;
				flashing = false;
			}
		}

		if (GameFlow.autoMagic) {
			++autoMagicTimer;
			if (autoMagicTimer > 7) {
				autoMagicTimer = 0;
				if (magicSlots[0] != -1) {
					useMagicSlot(-1);
				}
			}
		}

		++syncTimer;
		if (syncTimer > 50) {
			syncTimer = 0;
			GameFlow.sendCommand("41030" + (char) slotPower[mySlot]);
		}

		++cursorBlink;
		if (cursorBlink > 5) {
			cursorBlink = 0;
		}

		++flashTimer;
		if (flashTimer > 3) {
			flashTimer = 0;
		}

		++blinkTimer;
		if (blinkTimer > 6) {
			blinkTimer = 0;
		}

		if (blinkTimer >= 0 && blinkTimer < 3) {
			pulseOn = 0;
		} else {
			pulseOn = 1;
		}

		++sparkleFrame;
		if (sparkleFrame > 5) {
			sparkleFrame = 0;
		}

		if (keysReversed) {
			++reverseTimer;
			if (reverseTimer > 50) {
				reverseTimer = 0;
				keysReversed = false;
			}
		}

		if (inputBlocked) {
			++inputBlockTimer;
			if (inputBlockTimer > 50) {
				inputBlockTimer = 0;
				inputBlocked = false;
			}
		}

		if (freezeActive) {
			if (freezeTimer == 0) {
				tx = (random.nextInt() >>> 1) % 6 + 1;

				for (ty = (random.nextInt() >>> 1) % 6 + 1; gemTypes[ty][tx] > 7; ty = (random.nextInt() >>> 1)
						% 6 + 1) {
					tx = (random.nextInt() >>> 1) % 6 + 1;
				}

				if (gemTypes[ty][tx] < 7) {
					gemTypes[ty][tx] = (byte) (gemTypes[ty][tx] + 7);
				}

				if (gemTypes[ty + 1][tx] < 7) {
					gemTypes[ty + 1][tx] = (byte) (gemTypes[ty + 1][tx] + 7);
				}

				if (gemTypes[ty - 1][tx] < 7) {
					gemTypes[ty - 1][tx] = (byte) (gemTypes[ty - 1][tx] + 7);
				}

				if (gemTypes[ty][tx + 1] < 7) {
					gemTypes[ty][tx + 1] = (byte) (gemTypes[ty][tx + 1] + 7);
				}

				if (gemTypes[ty][tx - 1] < 7) {
					gemTypes[ty][tx - 1] = (byte) (gemTypes[ty][tx - 1] + 7);
				}

				needBoardRedraw = true;
			}

			++freezeTimer;
		}

	}

	private void handleInput() {
		if (panelMode == 0) {
			if (!inputBlocked) {
				if (GameScreen.upPressed || GameScreen.downPressed || GameScreen.leftPressed
						|| GameScreen.rightPressed) {
					prevCol = cursorCol;
					prevRow = cursorRow;
					cursorBlink = 0;
					if (GameFlow.musicEnabled) {
						GameFlow.stopMusic();
					}
				}

				if (GameScreen.upPressed) {
					if (keysReversed) {
						++cursorRow;
						if (cursorRow > 7) {
							cursorRow = 0;
						}
					} else {
						--cursorRow;
						if (cursorRow < 0) {
							cursorRow = 7;
						}
					}
				} else if (GameScreen.downPressed) {
					if (keysReversed) {
						--cursorRow;
						if (cursorRow < 0) {
							cursorRow = 7;
						}
					} else {
						++cursorRow;
						if (cursorRow > 7) {
							cursorRow = 0;
						}
					}
				} else if (GameScreen.leftPressed) {
					if (keysReversed) {
						++cursorCol;
						if (cursorCol > 7) {
							cursorCol = 0;
						}
					} else {
						--cursorCol;
						if (cursorCol < 0) {
							cursorCol = 7;
						}
					}
				} else if (GameScreen.rightPressed) {
					if (keysReversed) {
						--cursorCol;
						if (cursorCol < 0) {
							cursorCol = 7;
						}
					} else {
						++cursorCol;
						if (cursorCol > 7) {
							cursorCol = 0;
						}
					}
				} else if (GameScreen.firePressed) {
					if (selCol == -1 && selRow == -1) {
						if (gemTypes[cursorRow][cursorCol] < 7) {
							selCol = cursorCol;
							selRow = cursorRow;
						}
					} else if (selCol != cursorCol || selRow != cursorRow) {
						if (gemTypes[cursorRow][cursorCol] < 7) {
							if ((selCol == cursorCol + 1 || selCol == cursorCol - 1) && selRow == cursorRow
									|| (selRow == cursorRow + 1 || selRow == cursorRow - 1) && selCol == cursorCol) {
								swapGems();
							} else {
								prevSelCol = selCol;
								prevSelRow = selRow;
								selCol = cursorCol;
								selRow = cursorRow;
							}
						}
					}
				}
			}

			if (GameScreen.softLeftPressed) {
				if (GameFlow.autoMagic) {
					GameFlow.showAlert(String.valueOf('\u0000') + '\u0000' + "\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5\uff01\u4e0d\u80fd\u624b\u52a8\u53d1\u9001\uff01");
					return;
				}

				panelMode = 1;
				needButtonsRedraw = true;
				needSlotsRedraw = true;
			} else if (GameScreen.softRightPressed) {
				panelMode = 2;
				requestRedraw();
				needButtonsRedraw = true;
			}
		} else if (panelMode == 2) {
			if (GameScreen.leftPressed) {
				--BaseCanvas.optionIndex;
				if (BaseCanvas.optionIndex < 0) {
					BaseCanvas.optionIndex = 0;
				}
			} else if (GameScreen.rightPressed) {
				++BaseCanvas.optionIndex;
				if (BaseCanvas.optionIndex > options.length - 1) {
					BaseCanvas.optionIndex = (byte) (options.length - 1);
				}
			} else if (GameScreen.firePressed || GameScreen.softLeftPressed) {
				GameFlow.sendCommand("41100" + (char) BaseCanvas.optionIndex);
				panelMode = 0;
				needButtonsRedraw = true;
			} else if (GameScreen.softRightPressed) {
				panelMode = 0;
				needButtonsRedraw = true;
			}

		} else if (panelMode == 1) {
			// keys '1'..'4' pick the target slot
			if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1) {
				if (!slotEmpty[0]) {
					useMagicSlot(0);
				}
			} else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2) {
				if (!slotEmpty[1]) {
					useMagicSlot(1);
				}
			} else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3) {
				if (slotEmpty.length > 2 && !slotEmpty[2]) {
					useMagicSlot(2);
				}
			} else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4) {
				if (slotEmpty.length > 3 && !slotEmpty[3]) {
					useMagicSlot(3);
				}
			} else if (GameScreen.firePressed) {
				useMagicSlot(-1);
			} else if (GameScreen.softLeftPressed) {
				useMagicSlot(-1);
			} else if (GameScreen.softRightPressed) {
				panelMode = 0;
				needButtonsRedraw = true;
				needSlotsRedraw = true;
			}
		}

	}

	private void useMagicSlot(int target) {
		if (magicSlots[0] != -1) {
			if (target == -1) {
				if (magicSlots[0] == 1) {
					useMagic(magicSlots[0]);
					target = mySlot;
				} else {
					int power = 0;
					int best = 0;

					for (int s = 0; s < slotEmpty.length; ++s) {
						if (!slotEmpty[s] && s != mySlot) {
							if (slotTeams[s] != slotTeams[mySlot] || slotTeams[s] == 1
									|| slotTeams[s] == 0) {
								if (slotPower[s] >= power) {
									power = slotPower[s];
									best = s;
								}
							}
						}
					}

					target = best;
				}
			} else if (target == mySlot) {
				useMagic(magicSlots[0]);
			}

			if (state == 1) {
				GameFlow.sendCommand("41040" + (char) target
						+ (char) magicSlots[0]);
			}

			int s;
			for (s = 0; s < magicSlots.length - 1; ++s) {
				magicSlots[s] = magicSlots[s + 1];
			}

			magicSlots[magicSlots.length - 1] = -1;
			++magicUsed;
		}

		panelMode = 0;
		needButtonsRedraw = true;
		needSlotsRedraw = true;
	}

	private void swapGems() {
		swapGem1 = gemTypes[cursorRow][cursorCol];
		swapGem2 = gemTypes[selRow][selCol];
		gemTypes[cursorRow][cursorCol] = swapGem2;
		gemTypes[selRow][selCol] = swapGem1;
		byte p1 = gemPowers[cursorRow][cursorCol];
		byte p2 = gemPowers[selRow][selCol];
		gemPowers[cursorRow][cursorCol] = p2;
		gemPowers[selRow][selCol] = p1;
		animX1 = 2 + cursorCol * 12 + 2;
		animY1 = 2 + cursorRow * 12 + 2;
		animX2 = 2 + selCol * 12 + 2;
		animY2 = 2 + selRow * 12 + 2;
		if (animX1 == animX2 && animY1 > animY2) {
			swapDir = 1;
		} else if (animX1 == animX2 && animY1 < animY2) {
			swapDir = 2;
		} else if (animY1 == animY2 && animX1 > animX2) {
			swapDir = 3;
		} else if (animY1 == animY2 && animX1 < animX2) {
			swapDir = 4;
		}

		swapping = true;
		needBoardRedraw = true;
	}

	private void playClearSound() {
		if (GameFlow.musicEnabled) {
			if (this.clearSound == null) {
				this.clearSound = GameFlow.createPlayer("", 1);
			}

			try {
				if (this.clearSound != null) {
					this.clearSound.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final void updateSeat(int slot, String data, int event) {
		synchronized (this) {
			if (slot == mySlot) {
				GameScreen.awaitingSeatReply = false;
			}

			switch (event) {
				case 0:
					loadSlot(slot, data);
					slotReady[slot] = false;
					break;
				case 2:
					slotEmpty[slot] = true;
					slotIcons[slot] = null;
					slotBubbles[slot] = null;
					slotNames[slot] = null;
					slotTeams[slot] = 0;
					slotReady[slot] = false;
					listNames[slot] = null;
					requestRedraw();
					selectNextSlot();
					break;
				case 4:
					if (slot == mySlot) {
						mySlotReady = true;
					}

					slotReady[slot] = true;
					loadSlot(slot, data);
					break;
				case 5:
					if (slot == mySlot) {
						mySlotReady = false;
					}

					slotReady[slot] = false;
					loadSlot(slot, data);
			}

		}
	}

	private void loadSlot(int s, String data) {
		GameScreen.glyphImage = GameFlow.loadGlyphSheet();
		slotEmpty[s] = false;
		slotNames[s] = GameScreen.extractField(data, 11);
		slotScores[s] = Integer.parseInt(GameScreen.extractField(data, 7));
		slotTeams[s] = Integer.parseInt(GameScreen.extractField(data, 18));
		Image icon = Image.createImage(22, 22);
		Graphics g = icon.getGraphics();
		GameScreen.drawImageUnclamped(g, chairImage, 0, 0, 22, 22, slotTeams[s]);
		GameScreen.drawGlyphText(g, 2, 3, GameScreen.extractField(data, 15));
		slotIcons[s] = null;
		slotIcons[s] = icon;
		Image bubble = Image.createImage(18, 18);
		Graphics g2 = bubble.getGraphics();
		g2.drawImage(background, -108, -3, 0);
		GameScreen.drawGlyphText(g2, 0, 0, GameScreen.extractField(data, 15));
		slotBubbles[s] = null;
		slotBubbles[s] = bubble;
		System.gc();
		Thread.yield();
	}

	private void selectNextSlot() {
		nameX = 109;
		boolean retry = false;

		for (int s = nameIndex; s < listNames.length; ++s) {
			if (listNames[s] != null && nameIndex != s) {
				nameIndex = s;
				break;
			}

			if (s == listNames.length - 1 && !retry) {
				retry = true;
				nameIndex = listNames.length - 1;
				s = -1;
			}
		}

		if (listNames[nameIndex] != null) {
			nameWidth = GameScreen.font.stringWidth(listNames[nameIndex]);
		}

		nameScroll = 0;
	}

	private void drawStatusIcon(Graphics g) {
		++blinkCounter;
		if (blinkCounter > 5) {
			blinkCounter = 0;
		}

		int color = 8433872;
		int w = 10;
		int h = 13;
		int x = 59;
		int y = 113;
		g.setColor(color);
		g.fillRect(x, y, w, h);
		GameScreen.drawImageClamped(g, pushButtonImage, x, y, w, h, blinkCounter <= 2 ? 0 : 1);
	}

	private void drawWaitingHeader(Graphics g) {
		g.setColor(16777215);
		g.fillRect(4, 18, 96, 20);
		g.setColor(3355443);
		g.drawRect(4, 18, 95, 19);
		GameScreen.drawImageClamped(g, titleIcon, 6, 22, 24, 14, 0);
		GameScreen.drawOutlinedText(g, 16777215, 26316, 26316, "", 35, 28, 0);
	}

	private void updateIncomingMagic() {
		if (incomingActive) {
			++incomingTimer;
			if (incomingTimer > 20) {
				useMagic(incomingType);
				++magicReceived;
				incomingActive = false;
			}
		} else if (!incomingActive && incomingMagic.size() > 0) {
			String cmd = (String) incomingMagic.firstElement();
			incomingMagic.removeElementAt(0);
			incomingSender = cmd.charAt(0);
			incomingType = cmd.charAt(1);
			incomingTimer = 0;
			incomingActive = true;
		}

	}

	private void updateScrollText() {
		if (!BaseCanvas.noticeActive && panelMode != 2 && BaseCanvas.scrolling && activeMagic == -1) {
			++BaseCanvas.scrollTick;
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
				&& activeMagic == -1) {
			String msg = (String) BaseCanvas.scrollQueue.firstElement();
			BaseCanvas.scrollQueue.removeElementAt(0);
			msg.charAt(0);
			BaseCanvas.scrollText = msg.substring(1);
			BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
			BaseCanvas.scrollX = 109;
			BaseCanvas.scrolling = true;
		}

	}

	private void updateNotice() {
		if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0 && activeMagic == -1) {
			BaseCanvas.noticeText = (String) BaseCanvas.noticeQueue.firstElement();
			BaseCanvas.noticeQueue.removeElementAt(0);
			BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
			BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
			int idx = BaseCanvas.noticeText.indexOf('\uffff');
			BaseCanvas.noticeText = BaseCanvas.noticeText.substring(idx + 1);
			BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
			BaseCanvas.noticeTick = 0;
			BaseCanvas.noticeX = 109;
			BaseCanvas.noticeActive = true;
			requestRedraw();
		} else if (BaseCanvas.noticeActive && panelMode != 2 && activeMagic == -1) {
			++BaseCanvas.noticeTick;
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
}
