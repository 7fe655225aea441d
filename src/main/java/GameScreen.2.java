/*
 * Drives a 128-pixel game UI on one Canvas: a background thread runs about ten frames a second,
 * advancing the active game's timer, taking queued server messages, running the update handler for
 * the current screenState and then painting synchronously. Update and paint both dispatch on
 * screenState and lock the shared instance, so a state never changes halfway through drawing. A
 * queued message becomes a modal prompt drawn over every screen and closed by a key, after which
 * showNotify raises every redraw flag. Static helpers wrap text by pixel width, turn emotion tags
 * into single characters and draw bordered boxes and icon text.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

	/**
	 * Queue of incoming message strings; processMessages reads element 0, takes its first char as
	 * messageType, its second as messageType2 and the rest as the text, then removes it.
	 */
	public static Vector entries = new Vector(3, 1);
	public static int messageType;
	public static int messageType2;
	public static String messageSender; // 短信息发送者
	/**
	 * Wrapped lines of the prompt now open, filled by processMessages and drawn by drawMenuList.
	 */
	public static Vector menuItems = new Vector(5, 1);
	/**
	 * While true, processMessages takes nothing new from entries, so only one prompt is open at a
	 * time.
	 */
	public static boolean exitRequested; // 用来标识是否有消息显示
	public static GameScreen instance;
	/**
	 * -1 matches no case in runStateUpdate or paint, so until a state is set only the prompt
	 * overlay can draw.
	 */
	public static byte screenState = -1;
	/**
	 * run keeps looping only while this field refers to the running thread; clearing or replacing
	 * it ends the loop.
	 */
	private Thread gameThread;
	public static Image goldImage;
	public static Image cursorImage;
	public static Image iconImage;
	public static Image imgListIcon;
	public static Image imgArrowIcons;
	public static Image bannerImage;
	public static Image imgGameBg;
	public static Image frameCornerImage;
	public static Image chipImage;
	public static Image emotionIcon; // 表情图标
	public static Image boardImage;
	public static Font font; // 程序提供的字体
	public static int lineHeight; // 字高（像素）
	public static boolean upPressed;
	public static boolean downPressed2;
	public static boolean fireHeld;
	public static boolean selectHeld;
	public static boolean cancelHeld;
	private Image panelImage;
	private Image imgBg;
	private Image frameBgImage;
	private Image arrowImage5;
	private Image imgVersion;
	private Image avatarBgImage;
	private Image imgMobileType;
	private boolean redrawMain; // 主界面是否可以重画
	public int menuIndex = 0;
	public static String loadingText;
	public String[] helpTexts = {"\u6b22\u8fce\u5927\u5bb6\u8bbf\u95ee<br>[\u793a\u4f8b\u6e38\u620f]WAP\u7f51\u7ad9<br>wap.game.example"};
	public byte tipIndex = -1;
	private Vector loadingLines = new Vector(8, 1); // 载入界面说明文字字符数组（按行）
	private Image highlightImage;
	private byte loadingProgress;
	public static String account;
	public static String nickName;
	public static String gender;
	public static String nickname;
	private Image iconSheet;
	private Image dealerImage;
	private Image avatarSheet; // 角色头像图片
	private String[] avatarNames; // 头像部件名称
	private byte avatarPartIndex;
	private byte[][] avatarOptions;
	private byte[] avatarValues;
	private byte avatarColorIndex;
	private byte avatarSelected;
	private boolean dirty; // 角色设定界面是否需要重新绘制
	private int panelHeight;
	private boolean needsRedraw2;
	private int bufferSize;
	private int infoScrollDelay;
	private Image imgMessageBg;
	private Image imgMessageFrame;
	private boolean redrawFriend; // 好友界面是否重画
	private Image imgMessageToggle;
	private int chatScroll;
	private boolean firstPaint;
	private Image imgRankBg;
	private boolean hallNeedsRepaint; // 游戏大厅是否需要重画
	private int animTick;
	private int frameCount;
	private boolean infoNeedsRepaint;
	private int pageIndex;
	private boolean redrawInput;
	private boolean redrawInventory; // 背包界面是否可以重画
	public static Vector friendKeys = new Vector();
	public int friendOffset;
	public int friendIndex;
	public boolean redrawFriends;
	private int menuStartY;
	public boolean needsRedraw;
	private int lastItem;
	private boolean needsLayout;
	private boolean needsRepaint;
	private int animStep;
	private int subMenuStartY;
	private byte pendingAction;
	private boolean redrawRoom;
	private boolean listReady;
	private boolean emotionDirty;
	private boolean redrawFooter;
	/**
	 * The screen drawn in state 18; releaseCurrentScreen sets it to null, and a type 104 prompt
	 * acts only while it is null.
	 */
	public static BaseCanvas currentScreen;

	public static void drawFrame(Graphics graphics, int x, int y, int width,
			int height) {
		// Uses frameCornerImage frames 0 to 3 as the corners and one fill colour for everything
		// else.
		drawBorderedBox(graphics, frameCornerImage, 0xe0f0f0, x, y, width, height);
	}

	private static void drawBorderedBox(Graphics graphics, Image image,
			int color, int x, int y, int width, int height) {
		// Corners are 4 px square; for x 10 and width 100 the top strip runs from 14 for 92 px and
		// the right corners start at 106, so the box covers exactly x to x + width.
		int cornerSize = 4;
		// 左上角
		drawImageClamped(graphics, image, x + 0, y + 0, cornerSize, cornerSize,
				0);

		// 上边框 (填充颜色)
		graphics.setColor(color);
		// Top and bottom strips sit between the corners; the middle band spans the full width and
		// the height minus both corner rows.
		graphics.fillRect(x + 0 + cornerSize, y + 0, width - cornerSize * 2,
				cornerSize);

		// 右上角
		drawImageClamped(graphics, image, x + 0 + cornerSize + width
				- cornerSize * 2, y + 0, cornerSize, cornerSize, 1);

		// 中间部分
		graphics.fillRect(x + 0, y + 0 + cornerSize, width, height - cornerSize
				* 2);

		// 左下角
		drawImageClamped(graphics, image, x + 0, y + 0 + cornerSize + height
				- cornerSize * 2, cornerSize, cornerSize, 2);

		// 下边框
		graphics.fillRect(x + 0 + cornerSize, y + 0 + cornerSize + height
				- cornerSize * 2, width - cornerSize * 2, cornerSize);

		// 右下角
		drawImageClamped(graphics, image, x + 0 + cornerSize + width
				- cornerSize * 2, y + 0 + cornerSize + height - cornerSize * 2,
				cornerSize, cornerSize, 3);
	}

	// 释放当前游戏画面
	private static void releaseCurrentScreen() {
		// Only these two game types get release called; any other screen is just dropped.
		if (currentScreen != null && currentScreen instanceof DoudizhuGame) {
			((DoudizhuGame) currentScreen).release();
		}
		if (currentScreen != null && currentScreen instanceof TableGame) {
			((TableGame) currentScreen).release();
		}
		currentScreen = null;
	}

	/**
	 * Replaces the contents of lines with the wrapped text: no prefix, no emotion conversion, no
	 * indent.
	 */
	public static void addWrappedLines(String text, Vector lines, int maxWidth) {
		wrapLines(text, lines, maxWidth, false, -1, false, false);
	}

	/**
	 * 按宽度把文字拆成多行，"<br>" 强制换行，返回新增的行数
	 */
	public static int wrapLines(String text, Vector lines, int maxWidth,
			boolean insertAtFront, int prefixChar, boolean convertEmotionTags,
			boolean indentFirstLine) {
		// Tags become single emotion characters first so that each one is measured as one 13 px
		// icon.
		if (convertEmotionTags) {
			text = replaceEmotionTags(text);
		}
		int lineCount = 0;
		// In replace mode the list is cleared; in front-insert mode existing lines stay and the
		// new ones go above them, in their own order.
		if (!insertAtFront) {
			lines.removeAllElements();
		}
		Vector paragraphs = new Vector(5, 1);
		// Splits on every <br>; "a<br><br>b" gives "a", "" and "b", and the empty paragraph adds
		// no line because its character loop never runs.
		if (text.indexOf("<br>") != -1) {
			int start = 0;
			int brIndex;
			for (; (brIndex = text.indexOf("<br>", start)) != -1; start = brIndex + 4) {
				paragraphs.addElement(text.substring(start, brIndex));
			}
			paragraphs.addElement(text.substring(start));
		} else {
			paragraphs.addElement(text);
		}
		StringBuffer buffer = new StringBuffer();
		int size = paragraphs.size();
		for (int p = 0; p < size; p++) {
			char[] chars = ((String) paragraphs.elementAt(p)).toCharArray();
			int length = chars.length;
			int lineWidth = 0;
			// Only the first paragraph's first line starts 18 px in; the indent is counted as
			// width, not added as characters.
			if (p == 0 && indentFirstLine) {
				lineWidth = 18;
			}
			int insertIndex = 0;
			for (int i = 0; i < length; i++) {
				char c = chars[i];
				// 表情字符按图标宽度计算
				if (c >= '\ufde8' && c <= '\ufdfc') {
					lineWidth += 13;
				} else {
					lineWidth += font.charWidth(c);
				}
				// Over the limit: emit the buffer without the current character, reset the width
				// and step i back so that character starts the next line. With maxWidth 110 and 12
				// px characters, nine fit (108) and the tenth makes 120 and moves down.
				if (lineWidth > maxWidth) {
					if (insertAtFront) {
						// A prefixChar of 0 or more is put in front of every emitted line; -1
						// means no prefix.
						lines.insertElementAt(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString(), insertIndex);
						insertIndex++;
						lineCount++;
					} else {
						lines.addElement(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString());
						lineCount++;
					}
					buffer.delete(0, buffer.length());
					lineWidth = 0;
					i--;
				} else {
					buffer.append(chars[i]);
				}
				// Emits what is left after the last character; after an overflow on that character
				// i is one lower here, so the leftover is emitted on the next pass instead.
				if (i == length - 1 && lineWidth != 0) {
					if (insertAtFront) {
						lines.insertElementAt(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString(), insertIndex);
						insertIndex++;
						lineCount++;
					} else {
						lines.addElement(prefixChar >= 0 ? String.valueOf((char) prefixChar).concat(buffer.toString())
								: buffer.toString());
						lineCount++;
					}
					buffer.delete(0, buffer.length());
				}
			}
		}
		// Counts only the lines this call added, not the size of the list.
		return lineCount;
	}

	// 把 "<0>" 到 "<19>" 的表情标记换成 65000 起的表情字符
	private static String replaceEmotionTags(String text) {
		// Tags <0> to <9> are three characters long and <10> to <19> four, hence the two substring
		// offsets; "<1>" cannot match inside "<10>" because it needs ">" right after the digit.
		for (int n = 0; n < 20; n++) {
			String tag = new StringBuffer().append("<").append(n).append(">").toString();
			int tagIndex;
			while ((tagIndex = text.indexOf(tag)) != -1) {
				if (n < 10) {
					text = new StringBuffer().append(text.substring(0, tagIndex)).append((char) (65000 + n))
							.append(text.substring(tagIndex + 3)).toString();
					continue;
				}
				text = new StringBuffer().append(text.substring(0, tagIndex)).append((char) (65000 + n))
						.append(text.substring(tagIndex + 4)).toString();
			}
		}
		return text;
	}

	/**
	 * Called when the canvas is shown: these screens paint only when flagged, so every flag is
	 * raised and the active game is asked to redraw.
	 */
	public final void showNotify() {
		redrawMain = true; // 标志：主界面可以重画

		dirty = true;
		needsRedraw2 = true;
		redrawFriend = true; // 标志：好友界面可以重画

		firstPaint = true;
		hallNeedsRepaint = true; // 标志：游戏大厅可以重绘

		infoNeedsRepaint = true;
		redrawInput = true;

		redrawInventory = true; // 标志：可以重新画背包界面

		redrawFriends = true;

		needsRedraw = true;

		needsLayout = true;
		needsRepaint = true;
		redrawRoom = true;
		listReady = true;

		emotionDirty = true;
		redrawFooter = true;

		if (currentScreen != null) {
			currentScreen.requestRedraw();
		}

		// Starts the frame loop only if no thread is registered; hideNotify clears this so that
		// showing again starts a fresh thread.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void hideNotify() {
		// '\022' is 18, so while a game screen is active the loop keeps running even after the
		// canvas is hidden.
		if ((this.gameThread != null) && (screenState != '\022')) {
			this.gameThread = null;
		}
	}

	/**
	 * 开启 & 停止线程 控制画面刷新频率
	 */
	public final void run() {
		Thread thread = Thread.currentThread();
		// Ends once hideNotify clears gameThread or a newer thread replaces it.
		while (thread == gameThread) {
			try {
				long startTime = System.currentTimeMillis();
				tickActiveScreen();
				processMessages();
				runStateUpdate();
				repaint(); // 画面刷新频率
				// serviceRepaints waits until paint has run, so the frame is drawn before its time
				// is measured.
				serviceRepaints();
				long currentTime = System.currentTimeMillis();
				long elapsedTime = currentTime - startTime;
				// Pads each frame to 100 ms, about ten frames a second; a frame that ran longer
				// starts the next one at once.
				if (elapsedTime < 100L) {
					Thread.sleep(100L - elapsedTime);
				}
			} catch (Exception localException) {
				// An exception ends only this frame; the loop carries on.
				localException.printStackTrace();
			}
		}
	}

	private static void tickActiveScreen() {
		if ((currentScreen != null) && (currentScreen instanceof DoudizhuGame)) {
			DoudizhuGame game = (DoudizhuGame) currentScreen;
			// The timer advances only in phase 1 with gameState 2 or 3.
			if ((game.phase == 1) && (game.gameState != 0)
					&& ((game.gameState == 2) || (game.gameState == 3))) {
				game.tickTimer();
			}
		}
	}

	private void processMessages() {
		// Takes the next message only when no prompt is open.
		if ((!exitRequested) && (entries.size() > 0)) {
			String message = (String) entries.elementAt(0);
			GameScreen.messageType = message.charAt(0);
			GameScreen.messageType2 = message.charAt(1);
			// Type 3 messages are dropped unless messageType2 is 4 or 5; they are still removed
			// from the queue below.
			if ((GameScreen.messageType == 3) && (GameScreen.messageType2 != 4)
					&& (GameScreen.messageType2 != 5)) { // 类型为3且不是好友请求的消息不显示
			} else {
				String content = message.substring(2);
				if ((GameScreen.messageType2 == 4)
						|| (GameScreen.messageType2 == 5)) {
					// For types 4 and 5 the text begins with the sender, ended by character 65532;
					// only the rest is shown.
					int separatorIndex = content.indexOf(65532);
					messageSender = content.substring(0, separatorIndex);
					content = content.substring(separatorIndex + 1);
				}
				// 110 px fits inside the 116 px white body of the prompt.
				GameScreen.addWrappedLines(content, menuItems, 110);
				exitRequested = true;
			}
			entries.removeElementAt(0);
		} else if ((exitRequested)
				&& ((messageType == 0)
						|| ((messageType == 1) && (GameFlow.flowState != 18))
						|| ((messageType == 2) && (GameFlow.flowState == 19))
						|| (messageType2 == 4) || (GameScreen.messageType2 == 5))) {
			// Select, fire or cancel closes the prompt; showNotify then makes every screen repaint
			// over the area the prompt covered.
			if (selectHeld || fireHeld || cancelHeld) {
				exitRequested = false;
				showNotify();
				if (GameScreen.messageType2 == 5) {
					if (fireHeld || selectHeld) {
						// For type 5, messageSender holds the request kind in char 0, the name up
						// to character 65531 and the id after it.
						int separatorIndex = messageSender
								.indexOf(65531);
						char requestType = messageSender.charAt(0);
						String friendName = messageSender.substring(1,
								separatorIndex);
						String friendId = messageSender
								.substring(separatorIndex + 1);
						FriendData.friendCode = 10;
						// Kind 0 sends an add request unless canAddFriend holds, kind 1 opens
						// dialog 15 with the code and id, kind 2 reports a refusal.
						if (requestType == 0) {
							if (!GameFlow.canAddFriend(FriendData.friendCode)) {
								GameFlow.sendCommand("28520" + friendName);
								GameFlow.showDialog((byte) 1, "...正在添加好友...", null);
							}
						} else if (requestType == 1) {
							GameFlow.showDialog((byte) 15, friendName, ""
									+ (char) FriendData.friendCode + '\001' + friendId);
						} else if (requestType == 2) {
							GameFlow.showMessage("" + (char) 1 + (char) 0
									+ "添加失败！该玩家拒绝添加好友！");
						}
					}
				} else if (GameScreen.messageType2 == 4) {
					if (fireHeld || selectHeld) {
						// Type 4 replies with char 0 to accept or char 1 to refuse, followed by
						// the sender.
						GameFlow.sendCommand("28610" + (char) 0 + messageSender);
					} else if (cancelHeld) {
						GameFlow.sendCommand("28610" + (char) 1 + messageSender);
					}
				} else if (GameScreen.messageType2 == 100) {
					if (fireHeld || selectHeld) {
						// Deletes the friend at friendIndex plus friendOffset in friendKeys, so
						// their sum must be a valid index.
						GameFlow.sendCommand("28530"
								+ (String) friendKeys.elementAt(friendIndex
										+ friendOffset));
						GameFlow.showDialog((byte) 1, "...正在删除好友...", null);
					}
				} else if (GameScreen.messageType2 == 101) {
					if (fireHeld || selectHeld) {
						GameFlow.exitToLobby();
					}
				} else if (GameScreen.messageType2 == 102) {
					if (fireHeld || selectHeld) {
						GameFlow.sendCommand("20060");
						GameFlow.showDialog((byte) 1, "...正在返回游戏大厅...", null);
					}
				} else if (GameScreen.messageType2 == 103) {
					if (fireHeld || selectHeld) {
						GameFlow.showDialog((byte) 12, null, null);
					} else if (cancelHeld) {
						GameFlow.showDialog((byte) 17, null, null);
					}
				} else if (GameScreen.messageType2 == 104) {
					if ((fireHeld || selectHeld)
							&& (currentScreen == null)) {
						GameFlow.sendCommand("20200");
						GameFlow.showDialog(pendingAction, null, null);
					}
				}
			}
			// Runs after every frame an open prompt is handled, whether or not a key closed it,
			// and before runStateUpdate in the same frame.
			resetKeys(false);
		}
	}

	private void runStateUpdate() {
		// Holds the same lock as paint, so a state's update and its drawing never interleave;
		// instance must be set before the thread starts.
		synchronized (instance) {
			// States 2, 6 and 14 to 17 have no handler and do nothing here.
			switch (screenState) {
			case 0:
				handleMainInput();
				break;
			case 1:
				updateLoadingProgress();
				break;

			case 3:
				handleInput3();
				break;
			case 4:
				dispatchAction();
				break;
			case 5:
				updateSetupInput();
				break;

			case 7:
				updateHelp();
				break;
			case 8:
				handleHallKeys();
				break;
			case 9:
				handleInfoKeys();
				break;
			case 10:
				handleMessageInput();
				break;
			case 11:
				handleInventoryInput();
				break;
			case 12:
				updateMainMenu();
				break;
			case 13:
				updateChat();
				break;

			case 18:
				stopCurrentScreen();
				break;
			case 19:
				handleInput();
				break;
			case 20:
				update();
				break;
			case 21:
				handleInput2();
				break;
			case 22:
				updateMenu();
				break;

			case 23:
				updateEmotionSelection();
				break;
			}
		}
	}

	/**
	 * 游戏界面绘制
	 */
	public final void paint(Graphics graphics) {
		synchronized (instance) {
			graphics.setFont(font);
			setFullClip(graphics);
			switch (screenState) {
			case 0:
				drawMainScreen(graphics);
				break;
			case 1:
				drawLoadingScreen(graphics);
				break;

			case 3:
				drawAvatarSelect(graphics);
				break;
			case 4:
				drawTextPage(graphics);
				break;
			case 5:
				drawSetup(graphics);
				break;

			case 7:
				paintHelpList(graphics);
				break;
			case 8:
				paintHall(graphics);
				break;
			case 9:
				paintInfo(graphics);
				break;
			case 10:
				paintMessages(graphics);
				break;
			case 11:
				paintInventory(graphics);
				break;
			case 12:
				paintFriends(graphics);
				break;
			case 13:
				paintChat(graphics);
				break;

			case 18:
				paintCurrentScreen(graphics);
				break;
			case 19:
				paintScene(graphics);
				break;
			case 20:
				paintRoomList(graphics);
				break;
			case 21:
				paintRankings(graphics);
				break;
			case 22:
				paintMenu(graphics);
				break;
			case 23:
				paintEmotionPicker(graphics);
				break;
			}
			// Drawn after every state so the prompt always sits on top.
			drawMenuList(graphics); // 提示框绘制
		}
	}

	/**
	 * Uses the same test as processMessages, so a prompt is drawn exactly when keys can close it.
	 */
	private static void drawMenuList(Graphics graphics) {
		if ((exitRequested)
				&& ((messageType == 0)
						|| ((messageType == 1) && (GameFlow.flowState != 18))
						|| ((messageType == 2) && (GameFlow.flowState == 19))
						|| (messageType2 == 4) || (messageType2 == 5))) {
			int menuHeight = lineHeight * menuItems.size();
			// Centres the box near y 64: three 14 px lines give menuHeight 42 and menuY 64 - 21 -
			// 16 = 27; a 14 px header starts at menuY + 4, the white body at menuY + 18, a 10 px
			// footer follows it and the bottom cap is at menuY + 28 + menuHeight.
			int menuY = 64 - menuHeight / 2 - 4 - 12;
			drawImageClamped(graphics, iconImage, 6, menuY, 116,
					4, 0);
			graphics.setColor(7634100);
			graphics.fillRect(7, menuY + 4, 116, 14);
			graphics.fillRect(7, 14 + menuHeight
					+ menuY + 4, 116, 10);
			drawImageClamped(graphics, iconImage, 6, menuHeight + 24 + menuY + 4, 116, 4, 1);
			graphics.setColor(16777215);
			graphics.fillRect(7, 14 + menuY + 4, 116, menuHeight);
			graphics.setColor(0);
			graphics.drawLine(122, 4 + menuY, 122, 4 + menuY
					+ menuHeight + 14 + 10);
			graphics.drawLine(6, 4 + menuY, 6, 4 + menuY
					+ menuHeight + 14 + 10);
			graphics.drawImage(imgListIcon, 14, 4
					+ menuY, 0);
			// The left arrow shows only on two-choice prompts; the right arrow is always drawn.
			if ((messageType2 == 4) || (messageType2 == 5)
					|| (messageType2 == 100) || (messageType2 == 101)
					|| (messageType2 == 102) || (messageType2 == 103)
					|| (messageType2 == 104)) { // 左右箭头
				drawImageClamped(graphics, imgArrowIcons, 12,
						(menuY + 14 + menuHeight + 4)
								+ 1, 10, 10, 0);
			}
			drawImageClamped(graphics, imgArrowIcons, 107,
					(menuY + 14 + menuHeight + 4) + 1,
					10, 10, 1);
			int itemCount = menuItems.size();
			for (int i = 0; i < itemCount; i++) {
				graphics.drawString(((String) menuItems.elementAt(i)), 9,
						menuY + 14 + 4
								+ lineHeight * i, 0);
			}
		}
	}

	private static void drawDecoratedText(Graphics graphics, String text,
			int x, int y) {
		// The first char picks the colour; the rest are drawn one at a time so characters 65000 to
		// 65020 become 13 px icons, frame c - 65000 of emotionIcon.
		setColorByIndex(graphics, text.charAt(0));
		text = text.substring(1);
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c;
			if (((c = text.charAt(i)) >= 65000) && (c <= 65020)) {
				drawImageClamped(graphics, emotionIcon, x, y, 13, 13, c - 65000);
				x += 13;
			} else {
				int width = font.charWidth(c);
				graphics.drawChar(c, x, y, 0);
				x += width;
			}
		}
	}

	private void loadMainImages() {
		panelImage = loadImage("main_word");
		imgBg = loadImage("main_bg");
		frameBgImage = loadImage("main_icon");

		arrowImage5 = loadImage("main_logo");

		imgVersion = loadImage("main_version");
		avatarBgImage = loadImage("main_game_name");

		imgMobileType = loadImage("main_mobile_type");
		// Set so the new images are painted on the next frame.
		redrawMain = true;
	}

	/**
	 * After this, drawMainScreen must not run with redrawMain set until loadMainImages has loaded
	 * these again.
	 */
	public final void releaseMainImages() {
		panelImage = null;
		imgBg = null;
		frameBgImage = null;

		arrowImage5 = null;

		imgVersion = null;
		avatarBgImage = null;
		imgMobileType = null;
	}

	private void handleMainInput() {
		// Up and down wrap over six items, 0 to 5; only one key is handled per frame, up first.
		if (upPressed) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 5;
			}
			redrawMain = true;
		} else if (downPressed2) {
			menuIndex += 1;
			if (menuIndex > 5) {
				menuIndex = 0;
			}
			redrawMain = true;
		} else if (fireHeld || selectHeld) {
			// Items 0 and 1 prepare the connection and open their dialog only when GameFlow is not
			// busy.
			if ((menuIndex == 0) || (menuIndex == 1)) {
				GameFlow.prepareConnection();
				if (!GameFlow.isBusy()) {
					if (menuIndex == 0) {
						GameFlow.showDialog((byte) 6, null, null);
					} else if (menuIndex == 1) {
						GameFlow.showDialog((byte) 2, null, null);
					}
				}
			} else if (menuIndex == 2) {
				GameFlow.showDialog((byte) 5, 0 + "", GameFlow.currentNick);
			} else if (menuIndex == 3) {
				GameFlow.showDialog((byte) 7, 0 + "", null);
			} else if (menuIndex == 4) {
				GameFlow.showDialog((byte) 4, 1 + "", "<示例游戏II><br>"
						+ "开发&运营公司：<br>示例软件有限公司<br>"
						+ "官方网站：<br>wap.game.example<br>www.game.example<br>"
						+ "客服热线：<br>000-00000000<br>" + "客服短信号码：<br>00000000000<br>"
						+ "客服工作时间：<br>周一至周日 9：30-18：00<br>"
						+ "开发团队简介：<br>[程序]<br>甲，乙<br>"
						+ "[策划]<br>丙<br>[美工]<br>丁，戊，己，庚");
			} else if (menuIndex == 5) {
				GameFlow.exitToLobby();
			}
		}
		resetKeys(false);
	}

	private void drawMainScreen(Graphics graphics) {
		// Draws only when flagged and otherwise keeps the last frame, so any change to this screen
		// must set redrawMain.
		if (redrawMain) {
			redrawMain = false;
			graphics.setColor(0xfff3ba);
			graphics.fillRect(0, 0, 128, 128);

			graphics.drawImage(arrowImage5, 2, 1, 0);

			graphics.drawImage(imgBg, 18, 69, 0);

			drawArrow(graphics, 59, 61, 0, true);
			drawArrow(graphics, 59, 95, 1, true);
			// 按当前菜单项绘制图标和文字
			drawImageClamped(graphics, frameBgImage, 22, 73, 31, 19, menuIndex);
			drawImageClamped(graphics, panelImage, 56, 71, 47, 20, menuIndex);
			graphics.drawImage(avatarBgImage, 2, 106, 0);
			graphics.drawImage(imgMobileType, 2, 120, 0);
			// Anchor 24 is RIGHT | TOP, so the version image ends at x 126.
			graphics.drawImage(imgVersion, 126, 120, 24);
		}
	}

	private void loadLoadingScreen() {
		highlightImage = loadImage("loading_10gamer");
		loadingProgress = 0;
		// tipIndex starts at -1, so the first load shows tip 0 and later loads cycle through
		// helpTexts.
		tipIndex++;
		if (tipIndex > helpTexts.length - 1) {
			tipIndex = 0;
		}
		addWrappedLines(helpTexts[tipIndex], loadingLines, 106);
	}

	private void releaseLoadingImage() {
		highlightImage = null;
	}

	private void updateLoadingProgress() {
		// The bar grows 4 px a frame, 0 to 104, and starts over once it reaches 108.
		loadingProgress += 4;
		if (loadingProgress >= 108) {
			loadingProgress = 0;
		}
		resetKeys(false);
	}

	private void drawLoadingScreen(Graphics graphics) {
		drawDialogTall(graphics);
		graphics.drawImage(highlightImage, 18, 6, 0);

		drawTextWithOutline(graphics, 16777215, 0, 0, loadingText, 64, 22, 17);

		graphics.setColor(16777215);
		// '\r' is 13, so the outline is 109 px wide; the fill starts 1 px inside and is at most
		// 104 px.
		graphics.drawRect(9, 39, '\r' + 96, 5);
		graphics.setColor(16277536);
		graphics.fillRect(9 + 1, 40, loadingProgress, 4);
		graphics.setColor(0);
		// One line is centred at y 51; more lines stack lineHeight apart from there, with anchor
		// 17 being HCENTER | TOP.
		if (loadingLines.size() == 1) {
			graphics.drawString((String) loadingLines.elementAt(0), 64,
					51, 17);
		} else {
			int size = loadingLines.size();
			int y = 51;
			for (int i = 0; i < size; i++) {
				graphics.drawString((String) loadingLines.elementAt(i), 64, y,
						17);
				y += lineHeight;
			}
		}
	}

	private void loadAvatarScreen() {
		iconSheet = loadImage("avatar_arrow");
		dealerImage = loadImage("avatar_back");
		avatarSheet = loadImage("avatar_show");

		avatarNames = new String[3];
		avatarNames[0] = "嘴巴";
		avatarNames[1] = "眼睛";
		avatarNames[2] = "发型";

		avatarValues = new byte[6];

		avatarPartIndex = 0;
		avatarColorIndex = 0;
		avatarSelected = -1;

		// gender must be set before this runs; any value other than the male one takes base value
		// 10 and the second option set.
		if (gender.equals("男")) { // 根据性别设置不同选项
			avatarValues[0] = 0; // 男性头像
			// Three rows of three values each; the other set uses the same layout offset by 10.
			avatarOptions = new byte[][] { { 4, 5, 6 }, { 1, 2, 3 },
					{ 7, 8, 9 } };
		} else {
			avatarValues[0] = 10; // 女性头像
			avatarOptions = new byte[][] { { 14, 15, 16 }, { 11, 12, 13 },
					{ 17, 18, 19 } };
		}
		avatarValues[4] = -1;
		avatarValues[5] = -1;
		dirty = true;
	}

	private void releaseAvatarScreen() {
		iconSheet = null;
		dealerImage = null;
		avatarSheet = null;
		avatarValues = null;
		avatarOptions = null;
		avatarNames = null;
		// Also clears the account, nickname and gender strings, so loadAvatarScreen cannot run
		// again until gender is set anew.
		account = null;
		nickName = null;
		gender = null;
		nickname = null;
	}
}
