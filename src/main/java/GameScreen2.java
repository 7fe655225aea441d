import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen2 extends BaseCanvas {
	private Vector resultLines = new Vector(5, 5);
	private int visibleRows;
	private int scrollOffset;
	private byte holdCount;
	private Player player;
	private Image titleIcon;
	private Image chairImage;
	private Image readyImage;
	private Image buttonImage;
	private Image gameOverWord;
	private Image gameOverTeam;
	private Image nikeImage;
	private Image selfMarkImage;
	private Image arrowImage;
	private Image gameOverSelectBg;
	public byte state;
	private byte dialogState;
	private boolean buttonsDirty;
	private boolean hasText;
	private boolean listOpen;
	private boolean seatsDirty;
	private long startTime;
	private int wins;
	private int losses;
	private String resultText;
	private int selectedIndex;
	private int textOffsetX;
	private int itemTick;
	private String roundSummary;
	private boolean initialized;
	private boolean[] seatEmpty;
	private Image[] seatImages;
	private Image[] seatSmallIcons;
	private String[] seatNames;
	private int[] seatScores;
	private int[] seatLastDelta;
	private int[] seatColors;
	private boolean[] seatReady;
	private int[] seatMarks;
	private int mySeat;
	private Image[] listIcons;
	private String[] listTexts;
	private int[] listScores;
	private int[] listDeltas;
	private String[] nameTexts;
	private int nameScrollTick;
	private int nameScrollX;
	private int nameWidth;
	private int cursorIndex;
	private boolean isReady;
	private byte blinkFrame;
	private byte subState = (byte) -1;
	public Image panelBg = null;
	public Image gameButtons;
	public Image suitIcons = null;
	public Image rankDigits = null;
	public Image cardFrame = null;
	public Image roomArrow = null;
	public Image dealerIcon = null;
	public Image trumpSuitIcons = null;
	public Image scoreIcon = null;
	public Image smallNumbers = null;
	public Image timerIcon = null;
	public Image lightIcon = null;
	public boolean needsRedraw;
	public Vector deck = new Vector();
	public Vector hand = new Vector();
	public Vector shownCards = new Vector();
	public Vector bottomCards = new Vector();
	public int dealerSeat;
	public int trumpRank;
	public int flashLimit;
	public int callerSeat;
	public int trumpSuit;
	public int dealTimer;
	public int dealtCount;
	public int timeoutFlag;
	public int blinkState = -1;
	public long flashTick;
	public boolean trumpPicked = false;
	public boolean blinkChanged;
	public int countdownMax;
	public long countdownTick;
	public boolean dealingDone;
	public Vector pickedBottom = new Vector();
	public boolean dealFinished;
	public int pickCol = 0;
	public int pickRow = 1;
	private int messageTicks = 0;
	private String statusMessage;
	public byte[] bottomSlots = { -1, -1, -1, -1, -1, -1 };
	public boolean bottomSubmitted = false;
	public int roundId;
	public int activeSeat;
	public int activeLimit;
	public long activeTick;
	public int dealTimeout;
	public int tableScore;
	public int pickSide = 0;
	public int handCursor = 0;
	public int pickMode = 1;
	public Vector selectedCards = new Vector();
	public byte[] playBytes;
	public int trickStep = 0;
	public byte[] leadPlay;
	public boolean playSent;
	public int[][] trickCards = null;
	public int playResult;
	public boolean showResult;
	public int resultTick;
	public byte[] seatStatus = new byte[4];
	public int leadSeat;
	public int[][] prevTrickCards;
	public boolean showPrevTrick;
	public int prevTrickTick;
	public boolean reviewRequest;
	public boolean playRequest;
	public boolean restoreNeeded;
	public String oldPlay = null;
	public String newPlay = null;
	public int eventSeat;
	public boolean isWin;
	public byte resultDealerSeat = -1;
	public boolean showBottomBonus = false;
	public boolean roundEnded = false;
	public int endTick = 0;
	public Hashtable keyMap = new Hashtable(15);
	public int winnerLevel = 2;
	public int loserLevel = 2;
	public byte[] callSuits = { -1, -1, -1, -1 };
	public byte callCount = 0;
	public byte callIndex = 0;
	public boolean trumpCalled;

	public final void enter() {
		GameScreen.waitingImage = GameScreen.loadImage("waiting");
		titleIcon = GameScreen.loadImage("game_title_icon");
		readyImage = GameScreen.loadImage("room_ready");
		buttonImage = GameScreen.loadImage("push_button");
		gameOverWord = GameScreen.loadImage("game_over_word");
		gameOverTeam = GameScreen.loadImage("game_over_team");
		nikeImage = GameScreen.loadImage("game_over_nike");
		selfMarkImage = GameScreen.loadImage("");
		arrowImage = GameScreen.loadImage("arrow");
		gameOverSelectBg = GameScreen.loadImage("game_over_select_bg");
		if (chairImage == null) {
			chairImage = GameScreen.loadImage("room_chair_small");
		}

		if (panelBg == null) {
			panelBg = GameScreen.loadImage("");
		}

		gameButtons = GameScreen.loadImage("tlg_game_button");
		suitIcons = GameScreen.loadImage("tlg_card_color");
		rankDigits = GameScreen.loadImage("tlg_card_number");
		cardFrame = GameScreen.loadImage("");
		roomArrow = GameScreen.loadImage("tlg_room_arrow");
		dealerIcon = GameScreen.loadImage("tlg_zhuang");
		trumpSuitIcons = GameScreen.loadImage("tlg_card_color2");
		scoreIcon = GameScreen.loadImage("");
		smallNumbers = GameScreen.loadImage("small_number_black");
		timerIcon = GameScreen.loadImage("tlg_timer");
		lightIcon = GameScreen.loadImage("tlg_light");
		this.requestRedraw();
	}

	public final void exit() {
		GameScreen.waitingImage = null;
		titleIcon = null;
		chairImage = null;
		readyImage = null;
		buttonImage = null;
		gameOverWord = null;
		gameOverTeam = null;
		nikeImage = null;
		selfMarkImage = null;
		arrowImage = null;
		gameOverSelectBg = null;
		if (GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}

		panelBg = null;
		gameButtons = null;
		suitIcons = null;
		rankDigits = null;
		cardFrame = null;
		roomArrow = null;
		dealerIcon = null;
		trumpSuitIcons = null;
		scoreIcon = null;
		smallNumbers = null;
		timerIcon = null;
		lightIcon = null;
	}

	public final void release() {
		if (player != null) {
			player.close();
			player = null;
		}

		seatEmpty = null;
		GameFlow.releaseArray(seatImages);
		seatImages = null;
		GameFlow.releaseArray(seatSmallIcons);
		seatSmallIcons = null;
		GameFlow.releaseArray(seatNames);
		seatNames = null;
		seatScores = null;
		seatLastDelta = null;
		seatColors = null;
		seatReady = null;
		listIcons = null;
		listTexts = null;
		listScores = null;
		listDeltas = null;
		GameFlow.releaseArray(nameTexts);
		nameTexts = null;
		resultLines.removeAllElements();
		resultLines = null;
		resultText = null;
		roundSummary = null;
		BaseCanvas.scrollQueue.removeAllElements();
		BaseCanvas.scrollText = null;
		BaseCanvas.scrolling = false;
		BaseCanvas.optionIndex = 0;
		GameFlow.releaseArray(BaseCanvas.options);
		BaseCanvas.options = null;
		BaseCanvas.noticeActive = false;
		BaseCanvas.noticeText = null;
		BaseCanvas.noticeQueue.removeAllElements();
		deck.removeAllElements();
		deck = null;
		hand.removeAllElements();
		hand = null;
		shownCards.removeAllElements();
		shownCards = null;
		bottomCards.removeAllElements();
		bottomCards = null;
		callSuits = null;
		pickedBottom.removeAllElements();
		pickedBottom = null;
		bottomSlots = null;
		selectedCards.removeAllElements();
		selectedCards = null;
		playBytes = null;
		leadPlay = null;
		trickCards = null;
		seatStatus = null;
		keyMap.clear();
		keyMap = null;
		System.gc();
		Thread.yield();
	}

	public final void update() {
		if (state == 0) {
			beginRound();
			state = 1;
			subState = 6;
			needsRedraw = true;
			return;
		}

		if (state == 1) {
			switch (subState) {
				case 6 :
					updateDealing();
					break;
				case 7 :
					updateWaiting();
					break;
				case 8 :
					updatePlaying();
					break;
				case 9 :
					updateResult();
					break;
				default :
					break;
			}

			handleKeys();
			updateMessageQueue();
			updatePopupQueue();
			GameScreen.resetKeys(false);
			return;
		}

		if (state == 2) {
			GameScreen.resetKeys(false);
			return;
		}

		if (state != 3 && state != 4) {
			if (state == 5) {
				if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
					if (GameScreen.teamCount > 0) {
						--cursorIndex;
						if (cursorIndex < 0) {
							cursorIndex = 0;
						}
					}
				} else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
					if (GameScreen.teamCount > 0) {
						++cursorIndex;
						if (cursorIndex > GameScreen.teamCount - 1) {
							cursorIndex = GameScreen.teamCount - 1;
						}
					}
				} else if ((GameScreen.softLeftPressed || GameScreen.firePressed) && !GameScreen.awaitingSeatReply) {
					if (isReady) {
						GameFlow.sendCommand("");
					} else {
						GameFlow.sendCommand("46100".concat(String.valueOf((char) winnerLevel)));
					}

					GameScreen.awaitingSeatReply = true;
				} else if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
					GameFlow.sendCommand("");
					GameScreen.awaitingSeatReply = true;
				}

				GameScreen.resetKeys(false);
			}
			return;
		}

		// result screen: fire shows the extra text, then the list, then the seat view
		if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
			if (hasText) {
				hasText = false;
				GameScreen.addWrappedLines(resultText, resultLines, 116);
			} else if (!listOpen) {
				listOpen = true;
				selectedIndex = mySeat;
				seatsDirty = true;
			} else {
				GameFlow.releaseArray(listIcons);
				listIcons = null;
				GameFlow.releaseArray(listTexts);
				listTexts = null;
				listScores = null;
				listDeltas = null;
				state = 5;
			}

			GameScreen.resetKeys(false);
			return;
		}

		if (GameScreen.upPressed || GameScreen.downPressed) {
			if (listOpen) {
				seatsDirty = true;

				do {
					if (GameScreen.upPressed) {
						--selectedIndex;
						if (selectedIndex < 0) {
							selectedIndex = listIcons.length - 1;
						}
					} else {
						++selectedIndex;
						if (selectedIndex > listIcons.length - 1) {
							selectedIndex = 0;
						}
					}
				} while (listIcons[selectedIndex] == null);

				textOffsetX = 40;
				itemTick = 0;
				GameScreen.resetKeys(false);
				return;
			}

			if (GameScreen.upPressed) {
				if (holdCount == 0 || holdCount == 2) {
					--scrollOffset;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
			} else {
				int size;
				if (GameScreen.downPressed && (holdCount == 0 || holdCount == 2)
						&& (size = resultLines.size()) > visibleRows
						&& scrollOffset < size - visibleRows) {
					++scrollOffset;
				}
			}

			++holdCount;
			if (holdCount > 2) {
				holdCount = 2;
			}

			GameScreen.resetKeys(true);
		}
	}

	public final void paint(Graphics graphics) {
		synchronized (this) {
			if (state == 1) {
				if (needsRedraw || blinkChanged) {
					switch (subState) {
						case 6 :
							drawDealing(graphics);
							break;
						case 7 :
							drawWaiting(graphics);
							break;
						case 8 :
							drawPlaying(graphics);
							break;
						case 9 :
							drawResult(graphics);
							break;
						default :
							break;
					}
				}

				drawSideButtons(graphics);
				drawMessageBar(graphics);
				drawOptionPicker(graphics);
			} else if (state == 2) {
				drawHeaderBar(graphics);
				drawMessageBar(graphics);
				drawSideButtons(graphics);
			} else if (state == 3) {
				drawResultScreen(graphics, true);
			} else if (state == 4) {
				drawResultScreen(graphics, false);
			} else if (state == 5) {
				drawSeatList(graphics);
			}
		}
	}

	private void drawOptionPicker(Graphics graphics) {
		if (dialogState == 2) {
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

	private void drawMessageBar(Graphics graphics) {
		if (BaseCanvas.noticeActive && dialogState != 2) {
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
		} else if (!BaseCanvas.noticeActive && dialogState != 2 && BaseCanvas.scrolling) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			graphics.setColor(16777215);
			graphics.fillRect(20, 115, 88, 12);
			graphics.setClip(19, 114, 90, 14);
			graphics.setColor(0);
			GameScreen.drawCenteredText(graphics, BaseCanvas.scrollText, BaseCanvas.scrollX, 121, false);
			GameScreen.setFullClip(graphics);
		} else if (dialogState != 2) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			graphics.setColor(16777215);
			graphics.fillRect(20, 115, 88, 12);
			graphics.setClip(19, 114, 90, 14);
			if (nameTexts != null) {
				String text = nameTexts[0];
				if (seatStatus[mySeat] == 10) {
					text = text.concat("");
				}

				++nameScrollTick;
				if (nameScrollTick >= 10) {
					nameScrollTick = 0;
					nameWidth = GameScreen.font.stringWidth(text);
					if (nameWidth > 90) {
						nameScrollX -= 15;
					}

					if (-(nameScrollX - 19) > nameWidth) {
						nameScrollX = 109;
						nameScrollTick = 0;
					}
				}

				graphics.setColor(0);
				GameScreen.drawCenteredText(graphics, text, nameWidth > 90 ? nameScrollX : 64, 121, nameWidth <= 90);
			}

			GameScreen.setFullClip(graphics);
		}
	}

	private void drawSeatList(Graphics graphics) {
		GameScreen.drawBackground(graphics);
		GameScreen.drawFrame(graphics, 4, 6, 120, 108);
		int y = 2;

		for (int seat = 0; seat < 4; ++seat) {
			graphics.setColor(12893);
			graphics.drawRect(8, y - 1, 23, 23);
			if (seat < seatEmpty.length) {
				if (!seatEmpty[seat]) {
					graphics.drawImage(seatImages[seat], 9, y, 0);
					if (seat == mySeat && !seatReady[mySeat]) {
						graphics.drawImage(selfMarkImage, 23, y - 2, 0);
					}

					GameScreen.drawLevelBar(graphics, 5, y + 3, seatScores[seat]);
					graphics.setColor(0);
					GameScreen.drawCenteredText(graphics, seatNames[seat], 35, y + 11, false);
					if (seatReady[seat]) {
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

		if (isReady) {
			GameScreen.drawImageClamped(graphics, gameOverWord, 5, 114, 45, 12, 0);
		} else {
			GameScreen.drawImageClamped(graphics, gameOverWord, 5, 114, 45, 12, 1);
		}

		GameScreen.drawImageClamped(graphics, gameOverWord, 78, 114, 45, 12, 2);
		if (GameScreen.teamCount > 0 && !isReady) {
			int x = 8;

			for (int team = 0; team < GameScreen.teamCount; ++team) {
				GameScreen.drawImageClamped(graphics, gameOverTeam, x, 99, 37, 14, team);
				if (team == cursorIndex) {
					graphics.drawImage(nikeImage, team == 0 ? x + 30 : x + 13, 97, 0);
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

	private void drawResultScreen(Graphics graphics, boolean won) {
		if (!listOpen || seatsDirty) {
			GameScreen.drawBackground(graphics);
			if (won) {
				GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 1);
				GameScreen.drawOutlinedText(graphics, 16711680, 16777215, 16777215, "", 31, 9, 0);
			} else {
				GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 2);
				GameScreen.drawOutlinedText(graphics, 39219, 16777215, 16777215, "", 31, 9, 0);
			}
		}

		drawBlinkButton(graphics);
		if (listOpen) {
			if (seatsDirty) {
				seatsDirty = false;
				int y = 17;

				for (int row = 0; row < 4; ++row) {
					graphics.setColor(12893);
					graphics.drawRect(8, y - 1, 23, 23);
					if (row < listIcons.length) {
						if (listIcons[row] != null) {
							graphics.drawImage(listIcons[row], 9, y, 0);
							if (row == mySeat) {
								graphics.drawImage(selfMarkImage, 23, y - 2, 0);
							}

							GameScreen.drawLevelBar(graphics, 5, y + 3, listScores[row]);
							if (listDeltas[row] > 0) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(0);
							}

							GameScreen.drawImageClamped(graphics, gameOverSelectBg, 34, 18 + 24 * row, 87, 22, 1);
							graphics.setClip(40, 20 + 24 * row, 75, 18);
							if (row != selectedIndex) {
								GameScreen.drawCenteredText(graphics, listTexts[row], 40, 20 + 24 * row + 9, false);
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

			if (listDeltas[selectedIndex] > 0) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(0);
			}

			GameScreen.drawImageClamped(graphics, gameOverSelectBg, 34, 18 + 24 * selectedIndex, 87, 22, 0);
			graphics.setClip(40, 20 + 24 * selectedIndex, 75, 18);
			++itemTick;
			if (itemTick > 5) {
				--itemTick;
				int textWidth;
				if ((textWidth = GameScreen.font.stringWidth(listTexts[selectedIndex])) > 75) {
					textOffsetX -= 4;
					if (-(textOffsetX - 40) > textWidth - 75 + 4) {
						textOffsetX += 4;
					}
				}
			}

			GameScreen.drawCenteredText(graphics, listTexts[selectedIndex], textOffsetX, 20 + 24 * selectedIndex + 9, false);
			GameScreen.setFullClip(graphics);
			return;
		}

		graphics.setClip(6, 18, 116, 92);
		graphics.setColor(2249984);
		int y = 18;
		int size;
		int end = size = resultLines.size();
		boolean hasMore = false;
		if (size - scrollOffset > visibleRows) {
			end = scrollOffset + visibleRows;
			hasMore = true;
		}

		for (int line = scrollOffset; line < end; ++line) {
			graphics.drawString((String) resultLines.elementAt(line), 6, y, 0);
			y += GameScreen.lineHeight;
		}

		GameScreen.setFullClip(graphics);
		if (scrollOffset > 0) {
			GameScreen.drawArrow(graphics, 105, 12, 0, true);
		}

		if (hasMore) {
			GameScreen.drawArrow(graphics, 105, 110, 1, true);
		}
	}

	// '#' toggles the previous trick, '*' plays the selected cards
	public final void onKeyPressed(int key) {
		if (key == 35) {
			reviewRequest = true;
			return;
		}

		if (key == 42) {
			playRequest = true;
		}
	}

	public final void onKeyReleased(int key) {
	}

	public final void requestRedraw() {
		needsRedraw = true;
		buttonsDirty = true;
		seatsDirty = true;
	}

	public final void handleMessage(int type, String data) {
		switch (type) {
			case 146000 : {
				if (!initialized) {
					GameFlow.showScreen((byte) 1, "", null);
					if (GameFlow.musicEnabled) {
						GameFlow.startMusic();
					}

					seatImages = new Image[GameScreen.seatsPerTable];
					seatSmallIcons = new Image[GameScreen.seatsPerTable];
					seatNames = new String[GameScreen.seatsPerTable];
					seatScores = new int[GameScreen.seatsPerTable];
					seatLastDelta = new int[GameScreen.seatsPerTable];
					seatColors = new int[GameScreen.seatsPerTable];
					seatEmpty = new boolean[GameScreen.seatsPerTable];
					seatReady = new boolean[GameScreen.seatsPerTable];
					seatMarks = new int[GameScreen.seatsPerTable];
					nameTexts = new String[1];
					int table = GameScreen.mySeat / GameScreen.seatsPerTable;
					mySeat = GameScreen.mySeat - table * GameScreen.seatsPerTable;
					panelBg = GameScreen.loadImage("");
					chairImage = GameScreen.loadImage("room_chair_small");
					int seat = 0;

					for (int index = table * GameScreen.seatsPerTable; index < table * GameScreen.seatsPerTable
							+ GameScreen.seatsPerTable; ++index) {
						if (!GameScreen.seatCells[index].equals("0")) {
							seatEmpty[seat] = false;
							seatNames[seat] = GameScreen.extractField(GameScreen.seatCells[index], 11);
							seatScores[seat] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[index], 7));
							seatColors[seat] = Integer.parseInt(GameScreen.extractField(GameScreen.seatCells[index], 18));
							Image image = Image.createImage(22, 22);
							Graphics imageGraphics = image.getGraphics();
							GameScreen.drawImageUnclamped(imageGraphics, chairImage, 0, 0, 22, 22, seatColors[seat]);
							GameScreen.drawGlyphText(imageGraphics, 2, 3,
									GameScreen.extractField(GameScreen.seatCells[index], 15));
							seatImages[seat] = image;
							Image smallImage = Image.createImage(18, 18);
							Graphics smallGraphics = smallImage.getGraphics();
							smallGraphics.drawImage(panelBg, -33, -21, 0);
							GameScreen.drawGlyphText(smallGraphics, 0, 0,
									GameScreen.extractField(GameScreen.seatCells[index], 15));
							seatSmallIcons[seat] = smallImage;
						} else {
							seatEmpty[seat] = true;
						}

						++seat;
					}

					nameTexts[0] = seatNames[mySeat];
					visibleRows = 92 / GameScreen.lineHeight;
					GameFlow.releaseArray(GameScreen.seatCells);
					GameScreen.seatCells = null;
				}

				GameScreen.glyphImage = null;
				deck.removeAllElements();

				for (int card = 0; card < 54; ++card) {
					deck.addElement(new Integer(card));
				}

				dealerSeat = -1;
				trumpCalled = false;
				callerSeat = -1;
				callCount = 0;
				callIndex = 0;
				trumpPicked = false;
				callSuits[0] = -1;
				callSuits[1] = -1;
				callSuits[2] = -1;
				callSuits[3] = -1;
				dealTimer = 0;
				dealtCount = 0;
				trumpSuit = -1;
				pickedBottom.removeAllElements();
				hand.removeAllElements();
				bottomCards.removeAllElements();
				shownCards = new Vector();
				countdownMax = 0;
				flashTick = 0L;
				countdownTick = 0L;
				blinkState = -1;
				blinkChanged = false;
				dealingDone = false;
				dealFinished = false;
				pickCol = 0;
				pickRow = 1;
				messageTicks = 0;
				statusMessage = null;
				bottomSlots[5] = -1;
				bottomSlots[4] = -1;
				bottomSlots[3] = -1;
				bottomSlots[2] = -1;
				bottomSlots[1] = -1;
				bottomSlots[0] = -1;
				bottomSubmitted = false;
				dealTimeout = -1;
				activeTick = 0L;
				tableScore = 0;
				pickSide = 0;
				handCursor = 0;
				pickMode = 1;
				trickStep = 0;
				playSent = false;
				leadPlay = null;
				trickCards = null;
				activeSeat = -1;
				playResult = 0;
				showResult = false;
				resultTick = 0;
				resultDealerSeat = -1;
				roundEnded = false;
				endTick = 0;
				seatStatus[3] = 0;
				seatStatus[2] = 0;
				seatStatus[1] = 0;
				seatStatus[0] = 0;
				prevTrickCards = null;
				showPrevTrick = false;
				prevTrickTick = 0;
				reviewRequest = false;
				restoreNeeded = false;
				leadSeat = -1;
				dealerSeat = data.charAt(0);

				for (int i = 0; i < 12; ++i) {
					hand.addElement(new Integer(data.charAt(i + 1)));
				}

				for (int i = 0; i < 6; ++i) {
					bottomCards.addElement(new Integer(data.charAt(13 + i)));
					pickedBottom.addElement(new Integer(data.charAt(13 + i)));
				}

				trumpRank = data.charAt(19);
				flashLimit = data.charAt(20);
				needsRedraw = true;
				if (!initialized) {
					for (int i = 0; i < 12; ++i) {
						keyMap.put(new Integer(i + 2), new Integer(i));
					}

					keyMap.put(new Integer(1), new Integer(12));
					keyMap.put(new Integer(99), new Integer(13));
					keyMap.put(new Integer(100), new Integer(14));
					initialized = true;
					char phraseCount = data.charAt(21);
					BaseCanvas.options = new String[phraseCount];
					int start = 23;

					for (int i = 0; i < phraseCount; ++i) {
						int end = data.indexOf('\ufffe', start);
						BaseCanvas.options[i] = "".concat(String.valueOf(i)).concat(".")
								.concat(data.substring(start, end));
						start = end + 1;
					}
				}

				System.gc();
				Thread.yield();
				state = 0;
				GameFlow.showScreen((byte) 18, null, null);
				return;
			}
			case 146010 : {
				dealerSeat = data.charAt(0);
				callerSeat = data.charAt(1);
				trumpRank = data.charAt(2);
				trumpSuit = data.charAt(3);
				countdownMax = data.charAt(4);
				timeoutFlag = data.charAt(5);
				if (timeoutFlag == 1) {
					statusMessage = "\u7529\u724c\u8d85\u65f6,\u81ea\u52a8\u62a2\u4e3b";
				}

				sortCards(trumpRank, trumpSuit, hand);
				trumpCalled = true;
				blinkState = -1;
				needsRedraw = true;
				if (GameFlow.currentState != 18 && callerSeat == mySeat) {
					GameFlow.showScreen((byte) 18, null, null);
				}

				if (callerSeat == mySeat) {
					playMusic();
					return;
				}

				break;
			}
			case 146020 : {
				roundId = data.charAt(0);
				activeSeat = data.charAt(1);
				activeLimit = data.charAt(2);
				activeTick = 0L;
				bottomCards.removeAllElements();
				sortCards(trumpRank, trumpSuit, deck);

				for (int i = 0; i < 6; ++i) {
					bottomCards.addElement(new Integer(data.charAt(3 + i)));
					removeFromDeck(data.charAt(3 + i));
					if (dealerSeat == mySeat) {
						removeCard(hand, data.charAt(3 + i));
					}
				}

				dealTimeout = data.charAt(9);
				if (dealTimeout == 1) {
					statusMessage = "\u8d85\u65f6,\u7cfb\u7edf\u751f\u6210\u5e95\u724c.";
				}

				playSent = false;
				dealingDone = true;
				playSent = false;
				needsRedraw = true;
				if (GameFlow.currentState != 18 && activeSeat == mySeat) {
					GameFlow.showScreen((byte) 18, null, null);
				}

				if (activeSeat == mySeat) {
					playMusic();
					return;
				}

				break;
			}
			case 146030 : {
				try {
					playResult = data.charAt(1);
					tableScore = data.charAt(2);
					activeSeat = data.charAt(3);
					activeLimit = data.charAt(4);
					activeTick = 0L;
					eventSeat = data.charAt(5);
					String plays = data.substring(6);
					oldPlay = plays.substring(0, plays.indexOf('\ufffe'));
					newPlay = plays.substring(plays.indexOf('\ufffe') + 1);
					showPrevTrick = false;
					seatStatus[eventSeat] = (byte) playResult;
					if (eventSeat == mySeat) {
						handCursor -= newPlay.length();
						if (handCursor < 0) {
							handCursor = 0;
						}
					}

					if (eventSeat == mySeat && playResult != 0) {
						statusMessage = "";
					}

					++trickStep;
					trickStep %= 4;
					if (trickStep == 0) {
						++roundId;
					}

					// first play of a trick sets the lead
					if (trickStep == 1) {
						leadPlay = new byte[newPlay.length()];
						trickCards = new int[4][oldPlay.length()];
						leadSeat = eventSeat;

						for (int seat = 0; seat < trickCards.length; ++seat) {
							for (int i = 0; i < trickCards[seat].length; ++i) {
								trickCards[seat][i] = -1;
							}
						}

						for (int i = 0; i < newPlay.length(); ++i) {
							leadPlay[i] = (byte) newPlay.charAt(i);
						}

						if (oldPlay.length() != newPlay.length()) {
							restoreNeeded = true;
						}
					}

					if (restoreNeeded && playResult == 0 && trickStep == 1) {
						for (int i = 0; i < oldPlay.length(); ++i) {
							trickCards[eventSeat][i] = oldPlay.charAt(i);
						}

						statusMessage = "\u7529\u724c\u5931\u8d25,\u51fa\u5c0f\u724c";
					} else {
						for (int i = 0; i < newPlay.length(); ++i) {
							trickCards[eventSeat][i] = newPlay.charAt(i);
						}
					}

					for (int i = 0; i < newPlay.length(); ++i) {
						removeFromDeck(newPlay.charAt(i));
						if (eventSeat == mySeat) {
							removeCard(hand, newPlay.charAt(i));
							removeCard(selectedCards, newPlay.charAt(i));
						}
					}

					if (trickStep == 0 && leadPlay != null && leadPlay.length > 0) {
						prevTrickCards = new int[4][leadPlay.length];

						for (int seat = 0; seat < prevTrickCards.length; ++seat) {
							for (int i = 0; i < prevTrickCards[seat].length; ++i) {
								prevTrickCards[seat][i] = trickCards[seat][i];
							}
						}
					}

					playSent = false;
					needsRedraw = true;
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				if (GameFlow.currentState != 18 && activeSeat == mySeat) {
					GameFlow.showScreen((byte) 18, null, null);
				}

				if (activeSeat == mySeat) {
					playMusic();
					return;
				}

				break;
			}
			case 146060 :
				applyRoundResult(data, true);
				return;
			case 146061 :
				applyRoundResult(data, false);
				return;
			case 146075 :
				BaseCanvas.scrollQueue.addElement(data);
				return;
			case 146080 :
				if (data.charAt(0) == '\u0001') {
					seatStatus[mySeat] = 2;
				}

				needsRedraw = true;
				return;
			case 146090 :
				onSeatNotice(data);
				break;
			default :
				break;
		}
	}

	private void onSeatNotice(String data) {
		char seat = data.charAt(0);
		int separator = data.indexOf('\uffff');
		loadSeat(seat, data.substring(1, separator));
		GameFlow.showAlert(String.valueOf('\0').concat(String.valueOf('\u0003'))
				.concat(data.substring(separator + 1)));
		needsRedraw = true;
	}

	private void applyRoundResult(String data, boolean won) {
		if (GameFlow.currentState != 18) {
			GameFlow.showScreen((byte) 18, null, null);
		}

		if (GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}

		int first = data.indexOf('\ufffe');
		int second = data.indexOf('\ufffe', first + 1);
		int end = data.indexOf('\uffff', second + 1);
		String scores = data.substring(0, first);
		String bonuses = data.substring(first + 1, second);
		roundSummary = data.substring(second + 1, end);
		int start = 0;
		if (state == 1) {
			startTime = (System.currentTimeMillis() - startTime) / 1000L;
		}

		if (won) {
			++wins;
		} else {
			++losses;
		}

		int separator;
		for (; (separator = scores.indexOf('\ufffd', start)) != -1; start = separator + 1) {
			String entry = scores.substring(start, separator);
			char seat = entry.charAt(0);
			char lost = entry.charAt(1);
			char amount = entry.charAt(2);
			if (lost == '\0') {
				seatScores[seat] += amount;
				seatLastDelta[seat] = amount;
				if (seat == mySeat) {
					GameFlow.myScore += amount;
					++GameFlow.myRounds;
					++GameFlow.myWins;
					++GameFlow.gamesPlayed;
				}
			} else {
				seatScores[seat] -= amount;
				seatLastDelta[seat] = -amount;
				if (seat == mySeat) {
					GameFlow.myScore -= amount;
					if (GameFlow.myScore < 0) {
						GameFlow.myScore = 0;
					}

					++GameFlow.lossCount;
					++GameFlow.gamesPlayed;
				}
			}
		}

		listTexts = new String[seatImages.length];
		char myBonus = '\0';
		char myReward = '\0';

		for (int index = 0; (separator = bonuses.indexOf('\ufffd', index)) != -1; index = separator + 1) {
			String entry = bonuses.substring(index, separator);
			char seat = entry.charAt(0);
			char flag = entry.charAt(1);
			char bonus = entry.charAt(2);
			entry.charAt(3);
			char reward = entry.charAt(4);
			if (flag == '\0' && bonus > '\0') {
				listTexts[seat] = "(+".concat(String.valueOf((int) bonus)).concat(")");
				seatScores[seat] += bonus;
			}

			if (seat == mySeat) {
				myBonus = bonus;
				myReward = reward;
				GameFlow.myCrystals += reward;
				GameFlow.myCrystalsTotal += reward;
			}
		}

		listIcons = new Image[seatImages.length];
		System.arraycopy(seatImages, 0, listIcons, 0, seatImages.length);
		listScores = new int[seatScores.length];
		System.arraycopy(seatScores, 0, listScores, 0, seatScores.length);
		listDeltas = new int[seatLastDelta.length];
		System.arraycopy(seatLastDelta, 0, listDeltas, 0, seatLastDelta.length);

		for (int i = 0; i < listTexts.length; ++i) {
			listTexts[i] = new StringBuffer().append(seatNames[i]).append("").append(seatLastDelta[i])
					.append(listTexts[i] == null ? "" : listTexts[i]).append("").append(seatScores[i]).toString();
		}

		for (int i = 0; i < seatReady.length; ++i) {
			seatReady[i] = false;
		}

		cursorIndex = seatColors[mySeat] - 1;
		if (roundSummary.equals("") && myBonus <= '\0' && myReward <= '\0') {
			hasText = false;
		} else {
			String text = "";
			hasText = true;
			if (!roundSummary.equals("")) {
				text = text.concat("").concat(roundSummary);
			}

			if (myBonus > '\0' || myReward > '\0') {
				text = text.concat("");
			}

			if (myBonus > '\0') {
				text = text.concat("").concat(String.valueOf((int) myBonus));
			}

			if (myReward > '\0') {
				text = text.concat("").concat(String.valueOf((int) myReward));
			}

			GameScreen.addWrappedLines(text, resultLines, 116);
		}

		isWin = won;
		String tail = data.substring(data.indexOf('\uffff') + 1);
		winnerLevel = tail.charAt(0);
		loserLevel = tail.charAt(1);
		tail.charAt(2);
		if ((byte) tail.charAt(3) == 0) {
			showBottomBonus = false;
		} else {
			showBottomBonus = true;
		}

		resultDealerSeat = (byte) tail.charAt(4);
		tableScore = tail.charAt(5);
		char lastSeat = tail.charAt(6);
		String lastCards = tail.substring(7);

		for (int i = 0; i < lastCards.length(); ++i) {
			trickCards[lastSeat][i] = lastCards.charAt(i);
			removeFromDeck(lastCards.charAt(i));
			if (lastSeat == mySeat) {
				removeCard(hand, lastCards.charAt(i));
			}
		}

		int minutes = (int) (startTime / 60L);
		int seconds = (int) (startTime % 60L);
		int winners;
		int losers;
		if (won) {
			winners = mySeat != 0 && mySeat != 2 ? 1 : 0;
			losers = winners == 0 ? 1 : 0;
		} else {
			losers = mySeat != 0 && mySeat != 2 ? 1 : 0;
			winners = losers == 0 ? 1 : 0;
		}

		String winnerText = new StringBuffer().append("").append(seatNames[winners]).append("")
				.append(seatNames[winners + 2]).append("").append(winnerLevel).toString();
		String teamsText = new StringBuffer().append(winnerText).append("").append(seatNames[losers]).append("")
				.append(seatNames[losers + 2]).append("").append(loserLevel).toString();
		resultText = new StringBuffer().append("").append(minutes).append("").append(seconds).append("")
				.append(suitName(trumpSuit)).append(rankName(trumpRank)).append("").append(tableScore)
				.append(teamsText).append("").append(seatNames[resultDealerSeat]).append("").append(wins + losses)
				.append("").append(wins).append("").append(losses).append("").toString();
		if (!hasText) {
			GameScreen.addWrappedLines(resultText, resultLines, 116);
		}

		playMusic();
		roundEnded = true;
		playSent = true;
		needsRedraw = true;
	}

	private void beginRound() {
		this.requestRedraw();
		scrollOffset = 0;
		resultLines.removeAllElements();
		roundSummary = null;
		cursorIndex = 0;
		isReady = false;
		GameScreen.awaitingSeatReply = false;
		hasText = false;
		listOpen = false;
		startTime = System.currentTimeMillis();
		resultText = null;
		selectedIndex = 0;
		textOffsetX = 40;
		GameScreen.resetKeys(false);
		BaseCanvas.scrollQueue.removeAllElements();
		BaseCanvas.scrollText = null;
		BaseCanvas.scrolling = false;
		BaseCanvas.optionIndex = 0;
		BaseCanvas.noticeActive = false;
		BaseCanvas.noticeText = null;
		BaseCanvas.noticeQueue.removeAllElements();

		for (int i = 0; i < seatMarks.length; ++i) {
			seatMarks[i] = 0;
		}

		dialogState = 0;
		state = 0;
		dialogState = 0;
	}

	private void drawSideButtons(Graphics graphics) {
		if (buttonsDirty) {
			buttonsDirty = false;
			graphics.setClip(4, 116, 9, 9);
			graphics.drawImage(panelBg, 0, 0, 0);
			graphics.setClip(115, 116, 9, 9);
			graphics.drawImage(panelBg, 0, 0, 0);
			GameScreen.setFullClip(graphics);
			if (dialogState == 0) {
				GameScreen.drawImageClamped(graphics, gameButtons, 4, 116, 9, 9, 0);
				GameScreen.drawImageClamped(graphics, gameButtons, 115, 116, 9, 9, 1);
				return;
			}

			if (dialogState == 2) {
				GameScreen.drawImageClamped(graphics, gameButtons, 4, 116, 9, 9, 2);
				GameScreen.drawImageClamped(graphics, gameButtons, 115, 116, 9, 9, 3);
			}
		}
	}

	private void handleKeys() {
		if ((GameScreen.leftPressed || GameScreen.rightPressed || GameScreen.upPressed || GameScreen.downPressed
				|| GameScreen.firePressed) && GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}

		if (dialogState != 2) {
			if (GameScreen.softLeftPressed) {
				GameFlow.showScreen((byte) 22, null, null);
				return;
			}

			if (GameScreen.softRightPressed) {
				dialogState = 2;
				buttonsDirty = true;
				return;
			}
		} else if (dialogState == 2) {
			if (GameScreen.leftPressed) {
				--BaseCanvas.optionIndex;
				if (BaseCanvas.optionIndex < 0) {
					BaseCanvas.optionIndex = 0;
					return;
				}
			} else if (GameScreen.rightPressed) {
				++BaseCanvas.optionIndex;
				if (BaseCanvas.optionIndex > BaseCanvas.options.length - 1) {
					BaseCanvas.optionIndex = (byte) (BaseCanvas.options.length - 1);
					return;
				}
			} else {
				if (GameScreen.firePressed || GameScreen.softLeftPressed) {
					GameFlow.sendCommand("46075".concat(String.valueOf((char) BaseCanvas.optionIndex)));
					dialogState = 0;
					buttonsDirty = true;
					return;
				}

				if (GameScreen.softRightPressed) {
					dialogState = 0;
					buttonsDirty = true;
				}
			}
		}
	}

	private void playMusic() {
		if (GameFlow.musicEnabled) {
			if (player == null) {
				player = GameFlow.createPlayer("", 1);
			}

			try {
				if (player != null) {
					player.start();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public final void updateSeat(int seat, String info, int action) {
		synchronized (this) {
			if (seat == mySeat) {
				GameScreen.awaitingSeatReply = false;
			}

			switch (action) {
				case 0 :
					loadSeat(seat, info);
					seatReady[seat] = false;
					break;
				case 2 :
					seatEmpty[seat] = true;
					seatImages[seat] = null;
					seatSmallIcons[seat] = null;
					seatNames[seat] = null;
					seatColors[seat] = 0;
					seatReady[seat] = false;
					this.requestRedraw();
					break;
				case 4 :
					if (seat == mySeat) {
						isReady = true;
					}

					seatReady[seat] = true;
					loadSeat(seat, info);
					break;
				case 5 :
					if (seat == mySeat) {
						isReady = false;
					}

					seatReady[seat] = false;
					loadSeat(seat, info);
					break;
				default :
					break;
			}
		}
	}

	private void loadSeat(int seat, String info) {
		GameScreen.glyphImage = GameFlow.loadGlyphSheet();
		seatEmpty[seat] = false;
		seatNames[seat] = GameScreen.extractField(info, 11);
		seatScores[seat] = Integer.parseInt(GameScreen.extractField(info, 7));
		seatColors[seat] = Integer.parseInt(GameScreen.extractField(info, 18));
		Image image = Image.createImage(22, 22);
		Graphics imageGraphics = image.getGraphics();
		GameScreen.drawImageUnclamped(imageGraphics, chairImage, 0, 0, 22, 22, seatColors[seat]);
		GameScreen.drawGlyphText(imageGraphics, 2, 3, GameScreen.extractField(info, 15));
		seatImages[seat] = null;
		seatImages[seat] = image;
		Image smallImage = Image.createImage(18, 18);
		Graphics smallGraphics = smallImage.getGraphics();
		smallGraphics.drawImage(panelBg, -33, -21, 0);
		GameScreen.drawGlyphText(smallGraphics, 0, 0, GameScreen.extractField(info, 15));
		seatSmallIcons[seat] = null;
		seatSmallIcons[seat] = smallImage;
		System.gc();
		Thread.yield();
	}

	private void drawBlinkButton(Graphics graphics) {
		++blinkFrame;
		if (blinkFrame > 5) {
			blinkFrame = 0;
		}

		graphics.setColor(8433872);
		graphics.fillRect(59, 113, 10, 13);
		GameScreen.drawImageClamped(graphics, buttonImage, 59, 113, 10, 13, blinkFrame <= 2 ? 0 : 1);
	}

	private void drawHeaderBar(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(16, 7, 96, 20);
		graphics.setColor(3355443);
		graphics.drawRect(16, 7, 95, 19);
		GameScreen.drawImageClamped(graphics, titleIcon, 19, 11, 24, 14, 0);
		GameScreen.drawOutlinedText(graphics, 16777215, 0, 0, null, 46, 17, 0);
	}

	private void updateMessageQueue() {
		if (!BaseCanvas.noticeActive && dialogState != 2 && BaseCanvas.scrolling) {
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
		} else if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling && !BaseCanvas.scrollQueue.isEmpty()) {
			String message = (String) BaseCanvas.scrollQueue.firstElement();
			BaseCanvas.scrollQueue.removeElementAt(0);
			message.charAt(0);
			BaseCanvas.scrollText = message.substring(1);
			BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
			BaseCanvas.scrollX = 109;
			BaseCanvas.scrolling = true;
		}
	}

	private void updatePopupQueue() {
		if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0) {
			BaseCanvas.noticeText = (String) BaseCanvas.noticeQueue.firstElement();
			BaseCanvas.noticeQueue.removeElementAt(0);
			BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
			BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
			int separator = BaseCanvas.noticeText.indexOf('\uffff');
			BaseCanvas.noticeText = BaseCanvas.noticeText.substring(separator + 1);
			BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
			BaseCanvas.noticeTick = 0;
			BaseCanvas.noticeX = 109;
			BaseCanvas.noticeActive = true;
			this.requestRedraw();
		} else if (BaseCanvas.noticeActive && dialogState != 2) {
			++BaseCanvas.noticeTick;
			if (BaseCanvas.noticeTick >= 5) {
				BaseCanvas.noticeTick = 0;
				BaseCanvas.noticeX -= 40;
				if (-(BaseCanvas.noticeX - 19) > BaseCanvas.noticeWidth) {
					BaseCanvas.noticeActive = false;
					BaseCanvas.noticeText = null;
					if (BaseCanvas.noticeQueue.size() == 0) {
						this.requestRedraw();
					}
				}
			}
		}
	}

	// cards 0..51 are suit * 13 + rank, 52 and 53 the jokers, 100 a face-down card
	private void drawCard(Graphics graphics, int x, int y, int card) {
		graphics.setClip(x, y, 11, 17);
		GameScreen.drawImageClamped(graphics, cardFrame, x, y, 11, 17, 0);
		int suit = card / 13;
		int rank = card % 13;
		int colorRow = 1;
		if (suit == 0 || suit == 3) {
			colorRow = 0;
		}

		if (card == 52) {
			GameScreen.drawImageClamped(graphics, cardFrame, x, y, 11, 17, 3);
		} else if (card == 53) {
			GameScreen.drawImageClamped(graphics, cardFrame, x, y, 11, 17, 2);
		} else if (card == 100) {
			GameScreen.drawImageClamped(graphics, cardFrame, x, y, 11, 17, 1);
		} else {
			GameScreen.drawImageClamped(graphics, suitIcons, x + 2, y + 8, 7, 8, suit);
			if (rank == 0) {
				graphics.setClip(x + 2, y + 2, 5, 5);
				graphics.drawImage(rankDigits, x + 2, y + 2 - 65 - colorRow * 70, 0);
			} else if (rank == 1) {
				graphics.setClip(x + 2, y + 2, 5, 5);
				graphics.drawImage(rankDigits, x + 2, y + 2 - 10 - colorRow * 70, 0);
			} else if (rank == 9) {
				graphics.setClip(x, y + 2, 5, 5);
				graphics.drawImage(rankDigits, x, y + 2 - 5 - colorRow * 70, 0);
				graphics.setClip(x + 3, y + 2, 5, 5);
				graphics.drawImage(rankDigits, x + 3, y + 2 - 0 - colorRow * 70, 0);
			} else if (rank < 9) {
				graphics.setClip(x + 2, y + 2, 5, 5);
				graphics.drawImage(rankDigits, x + 2, y + 2 - (rank + 1) * 5 - colorRow * 70, 0);
			} else {
				graphics.setClip(x + 3, y + 2, 5, 5);
				graphics.drawImage(rankDigits, x + 3, y + 2 - rank * 5 - colorRow * 70, 0);
			}
		}

		GameScreen.setFullClip(graphics);
	}

	private static void drawScoreDigits(Graphics graphics, Image digitsImage, int x, int y, int value) {
		Vector digits = new Vector();

		for (int rest = value; rest > 0; rest /= 10) {
			digits.addElement("".concat(String.valueOf(rest % 10)));
		}

		int size = digits.size();
		int offset = 0;
		if (size <= 1) {
			offset = 2;
		}

		if (value == 0) {
			GameScreen.drawImageClamped(graphics, digitsImage, offset + x, y, 4, 5, 0);
			return;
		}

		for (int i = size - 1; i >= 0; --i) {
			GameScreen.drawImageClamped(graphics, digitsImage, offset + x, y, 4, 5,
					Integer.parseInt((String) digits.elementAt(i)));
			if (size == 3) {
				x += 4;
			} else {
				x += 5;
			}
		}
	}

	private static void drawWrappedText(Graphics graphics, String text, int margin, int bottom, int width) {
		Font font = Font.getFont(0, 0, 8);
		graphics.setFont(font);
		int textWidth = font.stringWidth(text);
		int boxWidth = width - 2 * margin;
		int charsPerLine = boxWidth / font.stringWidth("");
		int lines;
		if (textWidth % boxWidth == 0) {
			lines = textWidth / boxWidth;
		} else {
			lines = textWidth / boxWidth + 1;
		}

		int boxHeight = lines * font.getHeight() + lines * 2;
		int left = margin;
		int top = bottom - boxHeight;
		graphics.setColor(16777215);
		graphics.fillRect(left, top, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawRect(left, top, boxWidth, boxHeight);
		graphics.setColor(16711680);
		int length = text.length();

		for (int line = 0; line < textWidth / boxWidth; ++line) {
			graphics.drawString(text.substring(line * charsPerLine, charsPerLine * line + charsPerLine), left + 10,
					top + line * font.getHeight() + 1, 0);
		}

		if (textWidth % boxWidth != 0) {
			graphics.drawString(text.substring(textWidth / boxWidth * charsPerLine, length), left + 10,
					top + textWidth / boxWidth * font.getHeight() + 1, 0);
		}
	}

	private static int[] cardPos(int x, int y, int count) {
		return new int[]{x - (count - 1) * 5, y};
	}

	private static Vector toCardVector(byte[] cards) {
		Vector vector = new Vector();
		int length = cards.length;

		for (int i = 0; i < length; ++i) {
			vector.addElement(new Integer(cards[i]));
		}

		return vector;
	}

	private static int countTrumps(Vector cards, int suit, int rank) {
		int size = cards.size();
		int count = 0;

		for (int i = 0; i < size; ++i) {
			int value;
			if ((value = ((Integer) cards.elementAt(i)).intValue()) == 53 || value == 52
					|| value / 13 == suit || value % 13 == rank - 1) {
				++count;
			}
		}

		return count;
	}

	private static boolean hasSideSuit(Vector cards, int suit, int rank) {
		int size = cards.size();
		boolean found = false;

		for (int i = 0; i < size; ++i) {
			int value;
			if ((value = ((Integer) cards.elementAt(i)).intValue()) >= 0 && value < 52
					&& value % 13 != rank - 1 && value / 13 == suit) {
				found = true;
				break;
			}
		}

		return found;
	}

	private int countSuit(Vector cards, int suit) {
		int size = cards.size();
		int count = 0;

		for (int i = 0; i < size; ++i) {
			int value = ((Integer) cards.elementAt(i)).intValue();
			if (!isTrump(value) && value / 13 == suit) {
				++count;
			}
		}

		return count;
	}

	private boolean isTrump(int card) {
		return card == 53 || card == 52 || card < 52 && card % 13 == trumpRank - 1
				|| card < 52 && card / 13 == trumpSuit;
	}

	// returns 0 when the play is allowed, otherwise a code for the rule it breaks
	private int validatePlay(Vector cards, int rank, int suit, boolean leading, byte[] lead, byte[] play,
			Vector remaining) {
		if (!leading && lead.length != play.length) {
			return 1;
		}

		if (leading && play.length > 1) {
			Vector played = toCardVector(play);
			if (isTrump(play[0])) {
				if (countTrumps(played, trumpSuit, trumpRank) != play.length) {
					return 8;
				}
			} else {
				if (countSuit(played, play[0] / 13) != play.length) {
					return 9;
				}
			}

			played.removeAllElements();
		}

		if (!leading && play.length == 1) {
			int leadTrump = 0;
			if (lead[0] == 53 || lead[0] == 52 || lead[0] < 52 && lead[0] % 13 == rank - 1
					|| lead[0] < 52 && lead[0] / 13 == suit) {
				leadTrump = 1;
			}

			int playTrump = 0;
			if (play[0] == 53 || play[0] == 52 || play[0] < 52 && play[0] % 13 == rank - 1
					|| play[0] < 52 && play[0] / 13 == suit) {
				playTrump = 1;
			}

			if (leadTrump != 0 && playTrump == 0) {
				if (countTrumps(cards, suit, rank) > 0) {
					return 2;
				}
				return 0;
			}

			if (leadTrump == 0 && lead[0] / 13 != play[0] / 13) {
				if (hasSideSuit(cards, lead[0] / 13, rank)) {
					return 3;
				}
				return 0;
			}

			if (leadTrump == 0 && lead[0] / 13 == play[0] / 13 && play[0] % 13 == rank - 1) {
				if (hasSideSuit(cards, lead[0] / 13, rank)) {
					return 3;
				}
				return 0;
			}
		} else if (!leading && play.length > 1) {
			if (lead[0] < 52 && lead[0] / 13 != suit && lead[0] % 13 != rank - 1) {
				int[] suitCounts = {0, 0, 0, 0};
				int length = lead.length;

				for (int i = 0; i < length; ++i) {
					if (play[i] < 52 && play[i] / 13 != suit && play[i] % 13 != rank - 1) {
						++suitCounts[play[i] / 13];
					}
				}

				if (suitCounts[lead[0] / 13] < countSuit(cards, lead[0] / 13)
						&& suitCounts[lead[0] / 13] < play.length) {
					return 4;
				}
			} else {
				int trumpCount;
				if ((trumpCount = countTrumps(toCardVector(play), suit, rank)) < play.length
						&& countTrumps(cards, suit, rank) > trumpCount) {
					return 5;
				}
			}
		} else if (leading && play.length > 1) {
			int length = play.length;
			if (play[0] != 53 && play[0] != 52 && play[0] / 13 != suit && play[0] % 13 != rank - 1) {
				int playSuit = play[0] / 13;
				int size = remaining.size();
				int found = 0;
				int matched = 0;
				byte[] highest = new byte[length];

				for (int i = 0; i < size && found < length; ++i) {
					int value;
					if ((value = ((Integer) remaining.elementAt(i)).intValue()) < 52 && value / 13 != suit
							&& value % 13 != rank - 1 && value / 13 == playSuit) {
						highest[found] = (byte) value;
						++found;
					}
				}

				for (int i = 0; i < length; ++i) {
					for (int j = 0; j < length; ++j) {
						if (play[i] == highest[j]) {
							++matched;
							break;
						}
					}
				}

				if (matched != length) {
					return 7;
				}
			} else {
				int found = 0;
				int matched = 0;
				byte[] highest = new byte[length];
				int size = remaining.size();

				for (int i = 0; i < size && found < length; ++i) {
					int value;
					if ((value = ((Integer) remaining.elementAt(i)).intValue()) == 52 || value == 53
							|| value / 13 == suit || value % 13 == rank - 1) {
						highest[found] = (byte) value;
						++found;
					}
				}

				for (int i = 0; i < length; ++i) {
					for (int j = 0; j < length; ++j) {
						if (play[i] == highest[j]) {
							++matched;
							break;
						}
					}
				}

				if (matched != length) {
					return 6;
				}
			}
		}

		return 0;
	}

	// orders jokers, trump-rank cards and trump suit first, then the side suits
	private static void sortCards(int rank, int suit, Vector cards) {
		int size;
		int[] values = new int[size = cards.size()];

		for (int i = 0; i < size; ++i) {
			values[i] = ((Integer) cards.elementAt(i)).intValue();
		}

		cards.removeAllElements();

		for (int i = 0; i < size - 1; ++i) {
			for (int j = i + 1; j < size; ++j) {
				if (values[i] < values[j]) {
					int swap = values[i];
					values[i] = values[j];
					values[j] = swap;
				}
			}
		}

		for (int i = 0; i < 2 && i < size; ++i) {
			if (values[i] != -1) {
				if (values[i] == 53) {
					cards.addElement(new Integer(values[i]));
					values[i] = -1;
				} else if (values[i] == 52) {
					cards.addElement(new Integer(values[i]));
					values[i] = -1;
					break;
				}
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] % 13 == rank - 1 && values[i] / 13 == suit) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
				break;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] % 13 == rank - 1) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == suit && values[i] % 13 == 0) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
				break;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == suit) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == 0 && values[i] % 13 == 0) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
				break;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == 0) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == 1 && values[i] % 13 == 0) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
				break;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == 1) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == 2 && values[i] % 13 == 0) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
				break;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] < 52 && values[i] / 13 == 2) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1 && values[i] % 13 == 0) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
				break;
			}
		}

		for (int i = 0; i < size; ++i) {
			if (values[i] != -1) {
				cards.addElement(new Integer(values[i]));
				values[i] = -1;
			}
		}
	}

	private void removeFromDeck(int card) {
		for (int i = deck.size() - 1; i >= 0; --i) {
			if (((Integer) deck.elementAt(i)).intValue() == card) {
				deck.removeElementAt(i);
				return;
			}
		}
	}

	private static void removeCard(Vector cards, int card) {
		for (int i = cards.size() - 1; i >= 0; --i) {
			if ((byte) ((Integer) cards.elementAt(i)).intValue() == card) {
				cards.removeElementAt(i);
				return;
			}
		}
	}

	private void updateDealing() {
		if (trumpCalled && dealerSeat != -1 && trumpSuit != -1 && dealtCount >= 12) {
			subState = 7;
			dealFinished = true;
			needsRedraw = true;
			return;
		}

		if (trumpCalled && dealtCount < 12) {
			shownCards = hand;
			dealtCount = 12;
			needsRedraw = true;
			System.gc();
		}

		if (!trumpCalled && dealtCount >= 12) {
			flashTick += 1L;
			if (flashTick / 10L > flashLimit) {
				flashTick = 1L;
			}

			if (flashTick % 10L == 0L) {
				if (blinkState != 0) {
					blinkState = 0;
				} else {
					blinkState = 1;
				}

				blinkChanged = true;
			}
		}

		// deal one card every few ticks
		if (!trumpCalled && dealtCount < 12 && hand.size() == 12 && dealTimer++ >= 5) {
			dealTimer = 0;
			needsRedraw = true;
			++dealtCount;
			int card = ((Integer) hand.elementAt(dealtCount - 1)).intValue();
			shownCards.addElement(new Integer(card));
			if (card < 52 && card % 13 == trumpRank - 1 && !trumpCalled) {
				callSuits[card / 13] = (byte) (card / 13);
				++callCount;
			}
		}

		if (callCount > 0 && GameScreen.firePressed && !trumpCalled && dialogState == 0) {
			GameScreen.firePressed = false;
			needsRedraw = true;
			byte counted = -1;

			for (int i = 0; i < callSuits.length; ++i) {
				if (callSuits[i] != -1) {
					++counted;
				}

				if (counted == callIndex) {
					trumpSuit = callSuits[i];
					break;
				}
			}

			trumpPicked = true;
			shownCards = hand;
			dealtCount = 12;
			GameFlow.sendCommand("46010".concat(String.valueOf((char) trumpRank)).concat(String.valueOf((char) trumpSuit)));
			return;
		}

		if (callCount > 0 && GameScreen.leftPressed && !trumpCalled && dialogState == 0) {
			GameScreen.leftPressed = false;
			needsRedraw = true;
			if (callIndex == 0) {
				callIndex = (byte) (callCount - 1);
				return;
			}

			--callIndex;
			return;
		}

		if (callCount > 0 && GameScreen.rightPressed && !trumpCalled && dialogState == 0) {
			GameScreen.rightPressed = false;
			needsRedraw = true;
			if (callIndex == callCount - 1) {
				callIndex = 0;
				return;
			}

			++callIndex;
		}
	}

	private void updateWaiting() {
		if (statusMessage != null) {
			++messageTicks;
		}

		if (messageTicks > 20) {
			statusMessage = null;
			messageTicks = 0;
			needsRedraw = true;
		}

		if (!dealingDone) {
			countdownTick += 1L;
			if (countdownTick / 10L > countdownMax) {
				countdownTick = 1L;
			}

			if (countdownTick % 10L == 0L) {
				if (blinkState != 0) {
					blinkState = 0;
				} else {
					blinkState = 1;
				}

				blinkChanged = true;
			}

			if (dealerSeat == mySeat) {
				if (statusMessage != null) {
					++messageTicks;
				}

				if (messageTicks > 20) {
					statusMessage = null;
					messageTicks = 0;
					needsRedraw = true;
				}

				if (dealFinished) {
					dealFinished = false;
					needsRedraw = true;

					for (int i = 0; i < 6; ++i) {
						hand.addElement(bottomCards.elementAt(i));
					}

					sortCards(trumpRank, trumpSuit, hand);
				}

				if (!bottomSubmitted && dialogState == 0) {
					if (GameScreen.upPressed) {
						GameScreen.upPressed = false;
						needsRedraw = true;
						if (pickRow == 0) {
							pickRow = 2;
							return;
						}

						--pickRow;
						return;
					}

					if (GameScreen.downPressed) {
						GameScreen.downPressed = false;
						needsRedraw = true;
						if (pickRow == 2) {
							pickRow = 0;
							return;
						}

						++pickRow;
						return;
					}

					if (GameScreen.leftPressed) {
						GameScreen.leftPressed = false;
						needsRedraw = true;
						if (pickRow == 0) {
							pickCol = 0;
							return;
						}

						if (pickCol == 0) {
							pickCol = 8;
							return;
						}

						--pickCol;
						return;
					}

					if (GameScreen.rightPressed) {
						GameScreen.rightPressed = false;
						needsRedraw = true;
						if (pickRow == 0) {
							pickCol = 0;
							return;
						}

						if (pickCol == 8) {
							pickCol = 0;
							return;
						}

						++pickCol;
						return;
					}

					if (GameScreen.firePressed) {
						GameScreen.firePressed = false;
						needsRedraw = true;
						if (pickRow == 1 || pickRow == 2) {
							int size = pickedBottom.size();
							boolean add = true;

							for (int i = 0; i < size; ++i) {
								if (((Integer) pickedBottom.elementAt(i)).intValue() == ((Integer) hand
										.elementAt(pickCol + (pickRow == 2 ? 9 : 0))).intValue()) {
									pickedBottom.removeElementAt(i);
									add = false;
									break;
								}
							}

							if (add) {
								pickedBottom.addElement(hand.elementAt(pickCol + (pickRow == 2 ? 9 : 0)));
								return;
							}

							return;
						}

						if (pickRow == 0) {
							if (pickedBottom.size() == 6) {
								statusMessage = null;
								StringBuffer buffer = new StringBuffer("46020");

								for (int i = 0; i < bottomCards.size(); ++i) {
									buffer.append((char) ((Integer) pickedBottom.elementAt(i)).intValue());
								}

								GameFlow.sendCommand(buffer.toString());
								bottomSubmitted = true;
								System.gc();
								return;
							}

							statusMessage = "";
							pickRow = 1;
							return;
						}
					}
				}
			}

			return;
		}

		subState = 8;
		needsRedraw = true;
	}

	private void updatePlaying() {
		if (roundEnded && endTick++ >= 20) {
			endTick = 0;
			roundEnded = false;
			subState = 9;
			needsRedraw = true;
			return;
		}

		if (showPrevTrick && prevTrickTick++ > 20) {
			prevTrickTick = 0;
			showPrevTrick = false;
			needsRedraw = true;
		}

		if (trickStep != 0) {
			showResult = true;
		} else if (showResult && resultTick++ >= 20) {
			resultTick = 0;
			showResult = false;
			needsRedraw = true;
		}

		if (statusMessage != null) {
			++messageTicks;
		}

		if (messageTicks > 20) {
			statusMessage = null;
			messageTicks = 0;
			// put back the lead after a failed multi-card lead has been shown
			if (restoreNeeded) {
				restoreNeeded = false;
				if (leadSeat >= 0) {
					for (int i = 0; i < trickCards[leadSeat].length; ++i) {
						trickCards[leadSeat][i] = -1;
					}

					for (int i = 0; i < leadPlay.length; ++i) {
						trickCards[leadSeat][i] = leadPlay[i];
					}
				}
			}

			needsRedraw = true;
		}

		if (!playSent && (!showResult && trickStep == 0 || showResult && trickStep != 0)) {
			activeTick += 1L;
			if (activeTick / 10L >= activeLimit) {
				activeTick = 0L;
			}

			if (activeTick % 10L == 0L) {
				if (blinkState != 0) {
					blinkState = 0;
				} else {
					blinkState = 1;
				}

				blinkChanged = true;
			}
		}

		if (!playSent && !restoreNeeded && dialogState == 0) {
			int size = hand.size();
			if (GameScreen.leftPressed) {
				GameScreen.leftPressed = false;
				if (size > 0) {
					needsRedraw = true;
					if (pickMode == 0) {
						if (pickSide <= 0) {
							pickSide = 1;
							return;
						}

						--pickSide;
						return;
					}

					if (handCursor <= 0) {
						handCursor = (byte) (size - 1);
						return;
					}

					--handCursor;
				}

				return;
			}

			if (GameScreen.rightPressed) {
				GameScreen.rightPressed = false;
				if (size > 0) {
					needsRedraw = true;
					if (pickMode == 0) {
						if (pickSide >= 1) {
							pickSide = 0;
							return;
						}

						++pickSide;
						return;
					}

					if (handCursor >= size - 1) {
						handCursor = 0;
						return;
					}

					++handCursor;
				}

				return;
			}

			if (GameScreen.downPressed) {
				GameScreen.downPressed = false;
				if (activeSeat == mySeat && (!showResult && trickStep == 0 || showResult && trickStep != 0)
						&& size > 0) {
					needsRedraw = true;
					if (pickMode >= 1) {
						pickMode = 0;
						return;
					}

					++pickMode;
					return;
				}

				pickMode = 1;
				return;
			}

			if (GameScreen.upPressed) {
				GameScreen.upPressed = false;
				if (activeSeat == mySeat && (!showResult && trickStep == 0 || showResult && trickStep != 0)
						&& size > 0) {
					needsRedraw = true;
					if (pickMode <= 0) {
						pickMode = 1;
						return;
					}

					--pickMode;
					return;
				}

				pickMode = 1;
				return;
			}

			if (playRequest) {
				playRequest = false;
				if (seatStatus[mySeat] == 0 && activeSeat == mySeat) {
					GameScreen.firePressed = true;
					pickMode = 0;
					pickSide = 0;
					needsRedraw = true;
				}
			}

			if (GameScreen.firePressed) {
				GameScreen.firePressed = false;
				if (size > 0) {
					needsRedraw = true;
					if (seatStatus[mySeat] != 0) {
						GameFlow.sendCommand("");
						seatStatus[mySeat] = 0;
						return;
					}

					if (pickMode == 1) {
						if (size > 0) {
							int selectedSize = selectedCards.size();
							boolean add = true;

							for (int i = 0; i < selectedSize; ++i) {
								if (((Integer) selectedCards.elementAt(i)).intValue() == ((Integer) hand
										.elementAt(handCursor)).intValue()) {
									selectedCards.removeElementAt(i);
									add = false;
									break;
								}
							}

							if (add) {
								selectedCards.addElement(hand.elementAt(handCursor));
							}

							sortCards(trumpRank, trumpSuit, selectedCards);
							int count = selectedCards.size();
							playBytes = new byte[count];

							for (int i = 0; i < count; ++i) {
								playBytes[i] = (byte) ((Integer) selectedCards.elementAt(i)).intValue();
							}
						}
					} else if (pickMode == 0) {
						if (pickSide == 0) {
							if (activeSeat == mySeat && (!showResult && trickStep == 0 || showResult && trickStep != 0)) {
								int count = selectedCards.size();
								playBytes = new byte[count];

								for (int i = 0; i < count; ++i) {
									playBytes[i] = (byte) ((Integer) selectedCards.elementAt(i)).intValue();
								}

								int result = 10;
								if (trickStep == 0) {
									if (playBytes != null && playBytes.length > 0) {
										result = validatePlay(hand, trumpRank, trumpSuit, true, null, playBytes, deck);
									}

									if (playBytes != null && playBytes.length == 0) {
										result = 10;
									}
								} else if (trickStep > 0 && trickStep <= 3) {
									if (playBytes != null && playBytes.length > 0) {
										result = validatePlay(hand, trumpRank, trumpSuit, false, leadPlay, playBytes,
												deck);
									}

									if (playBytes != null && playBytes.length == 0) {
										result = 10;
									}
								}

								switch (result) {
									case 0 : {
										StringBuffer buffer;
										(buffer = new StringBuffer()).append("46030");
										buffer.append((char) roundId);
										buffer.append((char) mySeat);
										for (int i = 0; i < playBytes.length; ++i) {
											buffer.append((char) playBytes[i]);
										}

										buffer.append('\ufffe');
										for (int i = 0; i < playBytes.length; ++i) {
											buffer.append((char) playBytes[i]);
										}

										GameFlow.sendCommand(buffer.toString());
										playSent = true;
										break;
									}
									case 1 :
										statusMessage = "";
										if (playBytes.length - leadPlay.length > 0) {
											statusMessage = new StringBuffer().append(statusMessage).append("")
													.append(playBytes.length - leadPlay.length).append("").toString();
											break;
										}

										statusMessage = new StringBuffer().append(statusMessage).append("")
												.append(leadPlay.length - playBytes.length).append("").toString();
										break;
									case 2 :
										statusMessage = "\u8bf7\u51fa\u672c\u8f6e\u82b1\u8272\u724c";
										break;
									case 3 :
										statusMessage = "\u8bf7\u51fa\u672c\u8f6e\u82b1\u8272\u724c";
										break;
									case 4 :
										statusMessage = "\u8bf7\u51fa\u672c\u8f6e\u82b1\u8272\u724c";
										break;
									case 5 :
										statusMessage = "\u8bf7\u51fa\u672c\u8f6e\u82b1\u8272\u724c";
										break;
									case 6 : {
										byte[] fallback = {playBytes[playBytes.length - 1]};
										StringBuffer buffer;
										(buffer = new StringBuffer()).append("46030");
										buffer.append((char) roundId);
										buffer.append((char) mySeat);
										for (int i = 0; i < playBytes.length; ++i) {
											buffer.append((char) playBytes[i]);
										}

										buffer.append('\ufffe');
										for (int i = 0; i < fallback.length; ++i) {
											buffer.append((char) fallback[i]);
										}

										GameFlow.sendCommand(buffer.toString());
										playSent = true;
										break;
									}
									case 7 : {
										byte[] fallback = {playBytes[playBytes.length - 1]};
										StringBuffer buffer;
										(buffer = new StringBuffer()).append("46030");
										buffer.append((char) roundId);
										buffer.append((char) mySeat);
										for (int i = 0; i < playBytes.length; ++i) {
											buffer.append((char) playBytes[i]);
										}

										buffer.append('\ufffe');
										for (int i = 0; i < fallback.length; ++i) {
											buffer.append((char) fallback[i]);
										}

										GameFlow.sendCommand(buffer.toString());
										playSent = true;
										break;
									}
									case 8 :
									case 9 :
										statusMessage = "\u5fc5\u987b\u662f\u5168\u4e3b\u724c\u6216\u540c\u4e00\u82b1\u8272\u526f\u724c.";
										break;
									default :
										statusMessage = "";
										break;
								}

								selectedCards.removeAllElements();
								playBytes = null;
								pickMode = 1;
							}
						} else if (pickSide == 1) {
							showPrevTrick = false;
							reviewRequest = true;
						}
					}
				}
			}

			if (reviewRequest) {
				reviewRequest = false;
				needsRedraw = true;
				if (prevTrickCards != null) {
					if (!showPrevTrick) {
						prevTrickTick = 0;
						showPrevTrick = true;
						return;
					}

					prevTrickTick = 0;
					showPrevTrick = false;
					return;
				}

				statusMessage = "\u65b0\u5c40\u5f00\u59cb,\u65e0\u6cd5\u67e5\u770b\u4e0a\u4e00\u8f6e";
			}
		}
	}

	private void updateResult() {
		if (showPrevTrick && prevTrickTick++ > 20) {
			prevTrickTick = 0;
			showPrevTrick = false;
			needsRedraw = true;
		}

		if (reviewRequest && dialogState == 0) {
			reviewRequest = false;
			needsRedraw = true;
			if (prevTrickCards != null) {
				if (!showPrevTrick) {
					prevTrickTick = 0;
					showPrevTrick = true;
				} else {
					prevTrickTick = 0;
					showPrevTrick = false;
				}
			}
		}

		if (GameScreen.firePressed && dialogState == 0) {
			GameScreen.firePressed = false;
			if (isWin) {
				state = 3;
			} else {
				state = 4;
			}

			needsRedraw = true;
		}
	}

	private void drawTableBase(Graphics graphics) {
		buttonsDirty = true;
		GameScreen.drawImageClamped(graphics, panelBg, 0, 0, 128, 128, 0);
		if (seatSmallIcons[(mySeat + 2) % 4] != null) {
			GameScreen.drawImageClamped(graphics, seatSmallIcons[(mySeat + 2) % 4], 55, 3, 18, 17, 0);
			GameScreen.drawLevelBar(graphics, 53, 2, seatScores[(mySeat + 2) % 4]);
		}

		if (seatSmallIcons[(mySeat + 3) % 4] != null) {
			GameScreen.drawImageClamped(graphics, seatSmallIcons[(mySeat + 3) % 4], 4, 39, 18, 17, 0);
			GameScreen.drawLevelBar(graphics, 2, 38, seatScores[(mySeat + 3) % 4]);
		}

		if (seatSmallIcons[(mySeat + 1) % 4] != null) {
			GameScreen.drawImageClamped(graphics, seatSmallIcons[(mySeat + 1) % 4], 108, 39, 18, 17, 0);
			GameScreen.drawLevelBar(graphics, 106, 38, seatScores[(mySeat + 1) % 4]);
		}

		GameScreen.drawImageClamped(graphics, seatSmallIcons[mySeat], 4, 92, 18, 17, 0);
		GameScreen.drawLevelBar(graphics, 2, 91, seatScores[mySeat]);
		graphics.setColor(16777215);
		// name of the seat whose turn it is
		if (trickStep == 0 && showResult
				|| (subState != 8 || activeSeat != (mySeat + 2) % 4) && (subState != 7 || dealerSeat != (mySeat + 2) % 4)) {
			if (trickStep == 0 && showResult
					|| (subState != 8 || activeSeat != (mySeat + 3) % 4) && (subState != 7 || dealerSeat != (mySeat + 3) % 4)) {
				if ((trickStep != 0 || !showResult)
						&& (subState == 8 && activeSeat == (mySeat + 1) % 4 || subState == 7 && dealerSeat == (mySeat + 1) % 4)
						&& seatSmallIcons[(mySeat + 1) % 4] != null) {
					graphics.drawString(seatNames[(mySeat + 1) % 4], 123, 55, 24);
				}
			} else if (seatSmallIcons[(mySeat + 3) % 4] != null) {
				graphics.drawString(seatNames[(mySeat + 3) % 4], 5, 55, 0);
			}
		} else if (seatSmallIcons[(mySeat + 2) % 4] != null) {
			GameScreen.drawCenteredText(graphics, seatNames[(mySeat + 2) % 4], 64, 27, true);
		}

		if (dealerSeat == (mySeat + 2) % 4) {
			GameScreen.drawImageClamped(graphics, dealerIcon, 74, 6, 8, 10, 0);
		} else if (dealerSeat == (mySeat + 1) % 4) {
			GameScreen.drawImageClamped(graphics, dealerIcon, 114, 27, 8, 10, 0);
		} else if (dealerSeat == mySeat) {
			GameScreen.drawImageClamped(graphics, dealerIcon, 10, 81, 8, 10, 0);
		} else if (dealerSeat == (mySeat + 3) % 4) {
			GameScreen.drawImageClamped(graphics, dealerIcon, 9, 27, 8, 10, 0);
		}

		if (trumpCalled) {
			GameScreen.drawImageClamped(graphics, trumpSuitIcons, 4, 3, 9, 10, trumpSuit);
			graphics.setColor(16777215);
			if (trumpRank == 1) {
				graphics.drawString("", 15, 3, 0);
				return;
			}

			if (trumpRank <= 10) {
				graphics.drawString("".concat(String.valueOf(trumpRank)), 15, 3, 0);
				return;
			}

			if (trumpRank == 11) {
				graphics.drawString("", 15, 3, 0);
				return;
			}

			if (trumpRank == 12) {
				graphics.drawString("", 15, 3, 0);
				return;
			}

			if (trumpRank == 13) {
				graphics.drawString("", 15, 3, 0);
			}
		}
	}

	private void drawDealing(Graphics graphics) {
		if (needsRedraw) {
			drawTableBase(graphics);
			int size;
			int[] position = cardPos((size = shownCards.size()) <= 8 ? 59 : 78, 92, size);

			for (int i = 0; i < size; ++i) {
				drawCard(graphics, i * 8 + position[0], position[1], ((Integer) shownCards.elementAt(i)).intValue());
			}

			if (!trumpPicked) {
				byte shown = 0;

				for (int i = 0; i < 4; ++i) {
					if (callSuits[i] != -1 && !trumpCalled) {
						graphics.setColor(16711680);
						GameScreen.drawImageClamped(graphics, trumpSuitIcons, 80 + 9 * shown, 80, 9, 10, callSuits[i]);
						++shown;
					}
				}

				if (!trumpCalled && callCount > 0) {
					graphics.drawRect(80 + 9 * callIndex, 80, 9, 10);
				}
			}
		}

		if (blinkChanged || needsRedraw) {
			graphics.setClip(55, 45, 15, 9);
			graphics.drawImage(panelBg, 0, 0, 0);
			if (blinkState == 0) {
				graphics.drawImage(lightIcon, 55, 45, 0);
			} else if (blinkState == 1) {
				int remaining;
				if ((remaining = flashLimit - (int) (flashTick / 10L)) >= 10) {
					GameScreen.drawImageClamped(graphics, timerIcon, 57, 46, 5, 6, remaining / 10);
					GameScreen.drawImageClamped(graphics, timerIcon, 63, 46, 5, 6, remaining % 10);
				} else {
					GameScreen.drawImageClamped(graphics, timerIcon, 58, 46, 5, 6, remaining);
				}
			}

			GameScreen.setFullClip(graphics);
			if (blinkState == 0 || blinkState == 1) {
				graphics.setColor(16776960);
				graphics.drawString("", 30, 60, 0);
			}
		}

		blinkChanged = false;
		needsRedraw = false;
	}

	private void drawWaiting(Graphics graphics) {
		if (needsRedraw) {
			drawTableBase(graphics);
			if (trumpCalled) {
				if (callerSeat == dealerSeat) {
					if (callerSeat == (mySeat + 2) % 4) {
						drawCard(graphics, 59, 35, trumpSuit * 13 + trumpRank - 1);
					} else if (callerSeat == (mySeat + 1) % 4) {
						drawCard(graphics, 76, 40, trumpSuit * 13 + trumpRank - 1);
					} else if (callerSeat == mySeat && dealerSeat != mySeat) {
						drawCard(graphics, 59, 73, trumpSuit * 13 + trumpRank - 1);
					} else if (callerSeat == (mySeat + 3) % 4) {
						drawCard(graphics, 40, 41, trumpSuit * 13 + trumpRank - 1);
					}
				} else if (callerSeat == (mySeat + 2) % 4) {
					drawCard(graphics, 59, 21, trumpSuit * 13 + trumpRank - 1);
				} else if (callerSeat == (mySeat + 1) % 4) {
					drawCard(graphics, 95, 40, trumpSuit * 13 + trumpRank - 1);
				} else if (callerSeat == mySeat && dealerSeat != mySeat) {
					drawCard(graphics, 59, 51, trumpSuit * 13 + trumpRank - 1);
				} else if (callerSeat == (mySeat + 3) % 4) {
					drawCard(graphics, 23, 41, trumpSuit * 13 + trumpRank - 1);
				}
			}

			if (dealerSeat == mySeat) {
				if (!bottomSubmitted) {
					int size = hand.size();
					int pickedSize = pickedBottom.size();

					for (int i = 0; i < size; ++i) {
						int lift = 0;

						for (int j = 0; j < pickedSize; ++j) {
							if (((Integer) hand.elementAt(i)).intValue() == ((Integer) pickedBottom.elementAt(j))
									.intValue()) {
								lift = 3;
								break;
							}
						}

						if (i < 9) {
							drawCard(graphics, i * 11 + 25, 71 - lift, ((Integer) hand.elementAt(i)).intValue());
						} else {
							drawCard(graphics, (i - 9) * 11 + 25, 91 - lift, ((Integer) hand.elementAt(i)).intValue());
						}
					}

					graphics.setColor(12702206);
					graphics.fillRect(51, 45, 38, 18);
					graphics.setColor(4989423);
					graphics.drawRect(51, 45, 38, 18);
					graphics.drawRect(52, 46, 36, 16);
					graphics.setColor(0);
					GameScreen.drawCenteredText(graphics, "", 70, 54, true);
					if (pickRow == 0) {
						graphics.setColor(16711680);
						graphics.drawRect(51, 45, 38, 18);
					}

					if (pickRow == 1) {
						graphics.drawImage(roomArrow, pickCol * 11 + 25, 59, 20);
					}

					if (pickRow == 2) {
						graphics.drawImage(roomArrow, pickCol * 11 + 25, 79, 20);
					}
				} else {
					GameScreen.drawImageClamped(graphics, GameScreen.waitingImage, 58, 50, 12, 20, 0);
					graphics.setColor(16776960);
					GameScreen.setFullClip(graphics);
					graphics.drawString("\u7b49\u5f85\u670d\u52a1\u5668\u7684\u5904\u7406...", 15, 70, 0);
				}
			} else {
				int size;
				int[] position = cardPos((size = hand.size()) <= 8 ? 59 : 78, 92, size);

				for (int i = 0; i < size; ++i) {
					drawCard(graphics, i * 8 + position[0], position[1], ((Integer) hand.elementAt(i)).intValue());
				}

				graphics.setColor(16776960);
				graphics.drawString("\u7b49\u5f85\u5e84\u5bb6\u6263\u5e95\u724c...", 20, 70, 0);
			}

			if (statusMessage != null) {
				drawWrappedText(graphics, statusMessage, 5, 30, 128);
			}
		}

		if ((blinkChanged || needsRedraw) && !bottomSubmitted) {
			if (dealerSeat == (mySeat + 2) % 4) {
				graphics.setClip(36, 6, 15, 9);
			} else if (dealerSeat == (mySeat + 1) % 4) {
				graphics.setClip(89, 44, 15, 9);
			} else if (dealerSeat == mySeat) {
				graphics.setClip(4, 70, 15, 9);
			} else if (dealerSeat == (mySeat + 3) % 4) {
				graphics.setClip(23, 44, 15, 9);
			}

			graphics.drawImage(panelBg, 0, 0, 0);
			if (blinkState == 0) {
				if (dealerSeat == (mySeat + 2) % 4) {
					GameScreen.drawImageClamped(graphics, lightIcon, 36, 6, 15, 9, 0);
				} else if (dealerSeat == (mySeat + 1) % 4) {
					GameScreen.drawImageClamped(graphics, lightIcon, 89, 44, 15, 9, 0);
				} else if (dealerSeat == mySeat) {
					GameScreen.drawImageClamped(graphics, lightIcon, 4, 70, 15, 9, 0);
				} else if (dealerSeat == (mySeat + 3) % 4) {
					GameScreen.drawImageClamped(graphics, lightIcon, 23, 44, 15, 9, 0);
				}
			} else if (blinkState == 1) {
				int remaining;
				if ((remaining = countdownMax - (int) (countdownTick / 10L)) >= 10) {
					if (dealerSeat == (mySeat + 2) % 4) {
						GameScreen.drawImageClamped(graphics, timerIcon, 38, 7, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 44, 7, 5, 6, remaining % 10);
					} else if (dealerSeat == (mySeat + 1) % 4) {
						GameScreen.drawImageClamped(graphics, timerIcon, 91, 45, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 97, 45, 5, 6, remaining % 10);
					} else if (dealerSeat == mySeat) {
						GameScreen.drawImageClamped(graphics, timerIcon, 6, 71, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 12, 71, 5, 6, remaining % 10);
					} else if (dealerSeat == (mySeat + 3) % 4) {
						GameScreen.drawImageClamped(graphics, timerIcon, 25, 45, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 31, 45, 5, 6, remaining % 10);
					}
				} else if (dealerSeat == (mySeat + 2) % 4) {
					GameScreen.drawImageClamped(graphics, timerIcon, 39, 7, 5, 6, remaining);
				} else if (dealerSeat == (mySeat + 1) % 4) {
					GameScreen.drawImageClamped(graphics, timerIcon, 92, 45, 5, 6, remaining);
				} else if (dealerSeat == mySeat) {
					GameScreen.drawImageClamped(graphics, timerIcon, 7, 71, 5, 6, remaining);
				} else if (dealerSeat == (mySeat + 3) % 4) {
					GameScreen.drawImageClamped(graphics, timerIcon, 26, 45, 5, 6, remaining);
				}
			}
		}

		GameScreen.setFullClip(graphics);
		needsRedraw = false;
		blinkChanged = false;
	}

	private void drawPlaying(Graphics graphics) {
		if (needsRedraw) {
			drawTableBase(graphics);
			if (showResult || showPrevTrick) {
				graphics.setClip(0, 0, 128, 128);
				int[][] cards;
				if (showPrevTrick) {
					cards = this.prevTrickCards;
				} else {
					cards = trickCards;
				}

				drawTrickCards(graphics, cards);
			}

			drawScoreBubble(graphics, tableScore);
			int size = hand.size();
			int[] position = cardPos(size <= 8 ? 59 : 78, 92, size);

			for (int i = 0; i < size && !showPrevTrick; ++i) {
				int lift = 0;

				for (int j = 0; playBytes != null && j < playBytes.length; ++j) {
					if (((Integer) hand.elementAt(i)).intValue() == playBytes[j]) {
						lift = 3;
						break;
					}
				}

				drawCard(graphics, i * 8 + position[0], position[1] - lift, ((Integer) hand.elementAt(i)).intValue());
			}

			if (seatStatus[mySeat] != 0) {
				graphics.setColor(12702206);
				graphics.fillRect(65, 70, 60, 18);
				graphics.setColor(4989423);
				graphics.drawRect(65, 70, 60, 18);
				graphics.drawRect(66, 71, 58, 16);
				graphics.setColor(0);
				GameScreen.drawCenteredText(graphics, "", 95, 79, true);
				graphics.setColor(16711680);
				graphics.drawRect(65, 70, 60, 18);
			}

			if (activeSeat == mySeat && !playSent && (!showResult && trickStep == 0 || showResult && trickStep != 0)
					&& size > 0 && seatStatus[mySeat] == 0 && !showPrevTrick) {
				graphics.setColor(12702206);
				graphics.fillRect(24, 63, 38, 18);
				graphics.setColor(4989423);
				graphics.drawRect(24, 63, 38, 18);
				graphics.drawRect(25, 64, 36, 16);
				graphics.setColor(0);
				GameScreen.drawCenteredText(graphics, "", 43, 72, true);
				graphics.setColor(12702206);
				graphics.fillRect(65, 63, 52, 18);
				graphics.setColor(4989423);
				graphics.drawRect(65, 63, 52, 18);
				graphics.drawRect(66, 64, 50, 16);
				graphics.setColor(0);
				GameScreen.drawCenteredText(graphics, "", 91, 72, true);
				graphics.setColor(16711680);
				if (pickMode == 0) {
					if (pickSide == 0) {
						graphics.drawRect(24, 63, 38, 18);
					} else if (pickSide == 1) {
						graphics.drawRect(65, 63, 52, 18);
					}
				}
			}

			if (!playSent && size > 0 && seatStatus[mySeat] == 0 && !showPrevTrick) {
				cardPos(size <= 8 ? 76 : 85, 131, size);
				int[] arrowPosition = cardPos(size <= 8 ? 59 : 78, 80, size);
				int arrowX = handCursor * 8 + arrowPosition[0];
				int arrowY = arrowPosition[1];
				if (pickMode == 1) {
					GameScreen.drawImageClamped(graphics, roomArrow, arrowX, arrowY, 7, 10, 0);
				}
			}

			if (statusMessage != null) {
				drawWrappedText(graphics, statusMessage, 5, 110, 128);
			}

			if (playSent && !roundEnded) {
				GameScreen.drawImageClamped(graphics, GameScreen.waitingImage, 58, 70, 12, 20, 0);
			}
		}

		if ((blinkChanged || needsRedraw) && !playSent && (!showResult && trickStep == 0 || showResult && trickStep != 0)
				&& statusMessage == null && !showPrevTrick) {
			if (activeSeat == (mySeat + 2) % 4) {
				graphics.setClip(36, 6, 15, 9);
			} else if (activeSeat == (mySeat + 1) % 4) {
				graphics.setClip(89, 44, 15, 9);
			} else if (activeSeat == mySeat) {
				graphics.setClip(4, 70, 15, 9);
			} else if (activeSeat == (mySeat + 3) % 4) {
				graphics.setClip(23, 44, 15, 9);
			}

			graphics.drawImage(panelBg, 0, 0, 0);
			if (blinkState == 0) {
				if (activeSeat == (mySeat + 2) % 4) {
					GameScreen.drawImageClamped(graphics, lightIcon, 36, 6, 15, 9, 0);
				} else if (activeSeat == (mySeat + 1) % 4) {
					GameScreen.drawImageClamped(graphics, lightIcon, 89, 44, 15, 9, 0);
				} else if (activeSeat == mySeat) {
					GameScreen.drawImageClamped(graphics, lightIcon, 4, 70, 15, 9, 0);
				} else if (activeSeat == (mySeat + 3) % 4) {
					GameScreen.drawImageClamped(graphics, lightIcon, 23, 44, 15, 9, 0);
				}
			} else if (blinkState == 1) {
				int remaining;
				if ((remaining = activeLimit - (int) (activeTick / 10L)) >= 10) {
					if (activeSeat == (mySeat + 2) % 4) {
						GameScreen.drawImageClamped(graphics, timerIcon, 38, 7, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 44, 7, 5, 6, remaining % 10);
					} else if (activeSeat == (mySeat + 1) % 4) {
						GameScreen.drawImageClamped(graphics, timerIcon, 91, 45, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 97, 45, 5, 6, remaining % 10);
					} else if (activeSeat == mySeat) {
						GameScreen.drawImageClamped(graphics, timerIcon, 6, 71, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 12, 71, 5, 6, remaining % 10);
					} else if (activeSeat == (mySeat + 3) % 4) {
						GameScreen.drawImageClamped(graphics, timerIcon, 25, 45, 5, 6, remaining / 10);
						GameScreen.drawImageClamped(graphics, timerIcon, 31, 45, 5, 6, remaining % 10);
					}
				} else if (activeSeat == (mySeat + 2) % 4) {
					GameScreen.drawImageClamped(graphics, timerIcon, 39, 7, 5, 6, remaining);
				} else if (activeSeat == (mySeat + 1) % 4) {
					GameScreen.drawImageClamped(graphics, timerIcon, 92, 45, 5, 6, remaining);
				} else if (activeSeat == mySeat) {
					GameScreen.drawImageClamped(graphics, timerIcon, 7, 71, 5, 6, remaining);
				} else if (activeSeat == (mySeat + 3) % 4) {
					GameScreen.drawImageClamped(graphics, timerIcon, 26, 45, 5, 6, remaining);
				}
			}
		}

		GameScreen.setFullClip(graphics);
		blinkChanged = false;
		needsRedraw = false;
	}

	private void drawResult(Graphics graphics) {
		if (needsRedraw) {
			drawTableBase(graphics);
			if (showPrevTrick) {
				graphics.setClip(0, 0, 128, 128);
				drawTrickCards(graphics, trickCards);
			} else {
				drawScoreBubble(graphics, tableScore);
				if (showBottomBonus) {
					graphics.setColor(16711680);
					graphics.drawString("", 53, 63, 0);
				}

				int size = bottomCards.size();

				for (int i = 0; i < size; ++i) {
					drawCard(graphics, 35 + 12 * i, 80, ((Integer) bottomCards.elementAt(i)).intValue());
				}

				graphics.setColor(16776960);
				graphics.drawString("", 39, 95, 0);
			}
		}

		needsRedraw = false;
	}

	private void drawScoreBubble(Graphics graphics, int score) {
		GameScreen.drawImageClamped(graphics, scoreIcon, 55, 40, 19, 20, 0);
		if (score <= 99) {
			drawScoreDigits(graphics, smallNumbers, 60, 47, score);
			return;
		}

		drawScoreDigits(graphics, smallNumbers, 58, 47, score);
	}

	private void drawTrickCards(Graphics graphics, int[][] cards) {
		for (int seat = 0; cards != null && seat < cards.length; ++seat) {
			int count = 0;

			for (int i = 0; i < cards[seat].length; ++i) {
				if (cards[seat][i] != -1) {
					++count;
				}
			}

			for (int i = 0; i < count; ++i) {
				if (seat == (mySeat + 2) % 4) {
					if (cards[seat][i] != -1) {
						drawCard(graphics, cardPos(59, 20, count)[0] + 8 * i, 20, cards[seat][i]);
					}
				} else if (seat == (mySeat + 1) % 4) {
					if (cards[seat][i] != -1) {
						if (i < 3) {
							drawCard(graphics, cardPos(87, 40, count <= 3 ? count : 3)[0] + 8 * i, 40, cards[seat][i]);
						} else {
							drawCard(graphics, 114 - 11 * (i - 3), 58, cards[seat][i]);
						}
					}
				} else if (seat == mySeat) {
					if (cards[seat][i] != -1) {
						drawCard(graphics, cardPos(59, 67, count)[0] + 8 * i, 67, cards[seat][i]);
					}
				} else if (seat == (mySeat + 3) % 4 && cards[seat][i] != -1) {
					if (i < 3) {
						drawCard(graphics, cardPos(31, 40, count <= 3 ? count : 3)[0] + 8 * i, 40, cards[seat][i]);
					} else {
						drawCard(graphics, 3 + 11 * (i - 3), 58, cards[seat][i]);
					}
				}
			}
		}
	}

	private static String suitName(int value) {
		String name = null;
		switch (value) {
			case 0 :
				name = "";
				break;
			case 1 :
				name = "";
				break;
			case 2 :
				name = "";
				break;
			case 3 :
				name = "";
				break;
			default :
				break;
		}

		return name;
	}

	private static String rankName(int value) {
		if (value > 1 && value < 11) {
			return String.valueOf(value);
		}

		switch (value) {
			case 1 :
				return "";
			case 11 :
				return "";
			case 12 :
				return "";
			case 13 :
				return "";
			default :
				return null;
		}
	}
}
