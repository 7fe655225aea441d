import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

	public static Vector entries = new Vector(3, 1);

	public static int screenMode;

	public static Image menuImage;

	public static Image menuWordImage2;

	public static Image imgButtonBg;

	public static Image bannerImage;

	public static int lineHeight;

	public static boolean leftPressed;

	public static boolean rightPressed;

	public static boolean upPressed;

	public static boolean downPressed;

	public static boolean fireHeld;

	public static boolean selectHeld;

	public static boolean backHeld;

	public static int pointerPress;

	public static boolean backHeld2;

	public static boolean anyKeyReleased;

	public static int pointerDrag;

	private Image panelImage;

	private Image frameBgImage;

	private Image arrowImage5;

	private Image avatarBgImage;

	private Image imgMobileType;

	public int menuIndex = 0;

	private Image highlightImage;

	public static String account;

	public static String nickName;

	public static String gender;

	public static String password;

	private Image iconSheet;

	private Image dealerImage;

	private Image avatarSheet;

	private String[] avatarNames; // 头像名称

	private byte avatarPartIndex; // 获取第几个头像

	private byte[][] avatarOptions; // 头像

	private byte[] avatarValues;

	private byte avatarColorIndex;

	private byte avatarSelected;

	private boolean dirty;

	public static byte pageType;

	public static String text;

	private Vector lines = new Vector(5, 5);

	private int colorCode;

	private int cursorY;

	private int cursorWidth;

	private byte repeatCount;

	private boolean needsRedraw2;

	/**
	 * setup
	 */
	public static byte setupMode;

	public static int[] setupKeys;

	public static int[] setupValues;

	private int cursorHeight;

	private int lastItem;

	private int panelY;

	private int panelWidth;

	private int panelHeight;

	private Image chipImage;

	private Image boardImage;

	private boolean redrawFriend;

	/**
	 * help
	 */
	private Image buttonImage;

	public int helpCategory = 0;

	public int helpItem;

	private int helpPage = 0;

	private int helpSelect;

	public int helpScroll;

	private byte helpRow;

	private int helpCursor;

	private int helpWidth;

	private int helpTint = 0;

	public static byte helpChoice;

	private boolean firstPaint;

	/**
	 * 头像选择
	 */
	private void updateAvatarSelect() {
		if (avatarSelected != -1) {
			avatarColorIndex++;
			if (avatarColorIndex > 1) {
				avatarColorIndex = 0;
				avatarSelected = -1;
			}
		} else if (upPressed) {
			avatarPartIndex--; // 上键
			if (avatarPartIndex < 0) {
				avatarPartIndex = 2;
			}
			avatarSelected = 2;
			dirty = true;
		} else if (downPressed) {
			avatarPartIndex++; // 下键
			if (avatarPartIndex > 2) {
				avatarPartIndex = 0;
			}
			avatarSelected = 3;
			dirty = true;
		} else if (leftPressed) { // 左键上一个
			byte value;
			if ((value = avatarValues[avatarPartIndex + 1]) > 0) {
				avatarValues[avatarPartIndex + 1]--;
			} else {
				avatarValues[avatarPartIndex + 1] = (byte) (avatarOptions[avatarPartIndex].length - 1);
			}
			avatarSelected = 1;
			dirty = true;
		} else if (rightPressed) { // 右键下一个
			byte value;
			if ((value = avatarValues[avatarPartIndex + 1]) < avatarOptions[avatarPartIndex].length - 1) {
				avatarValues[avatarPartIndex + 1]++;
			} else {
				avatarValues[avatarPartIndex + 1] = 0;
			}
			avatarSelected = 0;
			dirty = true;
		} else if (backHeld) {
			GameController.setScreen((byte) 2, null, null);
		} else if (fireHeld || selectHeld) {
			GameController.account = account;
			GameController.password = password;
			GameController.nickname = nickName;
			GameController.gender = gender;
			int genderCode = 0;
			if (gender.equals("\u7537")) {
				genderCode = 1;
			} else if (gender.equals("\u5973")) {
				genderCode = 2;
			}
			String code = "";
			for (int i = 0; i < 6; i++) {
				if (i > 0 && i < 4) {
					code = (new StringBuffer()).append(code)
							.append((char) avatarOptions[i - 1][avatarValues[i]])
							.toString();
				} else if (avatarValues[i] >= 0) {
					code = (new StringBuffer()).append(code)
							.append((char) avatarValues[i]).toString();
				} else {
					code = (new StringBuffer()).append(code).append('\uFA00')
							.toString();
				}
			}
			GameController.sendMessage((new StringBuffer()).append("11000s\u03f2\u03e9")
					.append((char) GameController.getDeviceWidth()).append((char) GameController.getDeviceHeight())
					.append('\uFFFE').append(account).append('\uFFFE')
					.append(nickName).append('\uFFFE').append(password)
					.append('\uFFFE').append(DeviceInfo.model).append('\uFFFE')
					.append((char) genderCode).append(code).toString());
			GameController.setScreen((byte) 1, "...\u65B0\u73A9\u5BB6\u6CE8\u518C\u4E2D...",
					null);
		}
		resetKeys(false);
	}

	private void drawAvatarSelect(Graphics graphics) {
		if (dirty) {
			dirty = false;
			graphics.setColor(2826240);
			graphics.fillRect(0, 0, 128, 128);
			graphics.drawImage(dealerImage, 1, 1, 0);
			drawTitle(graphics, "\u9009\u62E9\u5934\u50CF");
			drawTextWithOutline(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append("\u7528\u6237\u540D\uFF1A ")
							.append(account).toString(), 10, 20, 0);
			drawTextWithOutline(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append("\u6635\u79F0\uFF1A ")
							.append(nickName).toString(), 10, 20 + lineHeight,
					0);
			drawTextWithOutline(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append("\u6027\u522B\uFF1A ")
							.append(gender).toString(), 10, 20 + lineHeight * 2,
					0);
			drawButton(graphics, 1, 0);
			drawButton(graphics, 2, 1);
			drawImageClamped(graphics, avatarSheet, 29, 81, 25, 22,
					avatarValues[0]);
			for (int i = 0; i < 3; i++) {
				byte value;
				if ((value = avatarOptions[i][avatarValues[i + 1]]) >= 0) {
					drawImageClamped(graphics, avatarSheet, 29, 81, 25, 22,
							value);
				}
			}
			drawOutlinedText(graphics, 8266499, 0xffffff, 0xffffff,
					avatarNames[avatarPartIndex], 97, 83, 17);
			drawOutlinedText(
					graphics,
					8266499,
					0xffffff,
					0xffffff,
					(new StringBuffer())
							.append(String.valueOf(avatarValues[avatarPartIndex + 1] + 1))
							.append(" / ")
							.append(avatarOptions[avatarPartIndex].length)
							.toString(), 97, 101, 17);
		}
		for (int i = 0; i < 4; i++) {
			int frame;
			if (i == avatarSelected) {
				frame = i + 4;
			} else {
				frame = i;
			}
			switch (i) {
			case 0: // right 
				drawImageClamped(graphics, iconSheet, 56, 88, 8, 8, frame);
				break;
			case 1: // left 
				drawImageClamped(graphics, iconSheet, 19, 88, 8, 8, frame);
				break;
			case 2: // up  
				drawImageClamped(graphics, iconSheet, 38, 71, 8, 8, frame);
				break;
			case 3:// down
				drawImageClamped(graphics, iconSheet, 38, 105, 8, 8, frame);
				break;
			default:
				break;
			}
		}
	}

	private void wrapText() {
		if (text.indexOf("<c=") == 0) {
			colorCode = Integer.parseInt(text.substring(3, 4));
			text = text.substring(5);
		} else {
			colorCode = 0;
		}
		addWrappedLines(text, lines, 116);
		cursorY = 92 / lineHeight;
		needsRedraw2 = true;
	}

	private void clearText() {
		cursorWidth = 0;
		text = null;
		lines.removeAllElements();
	}

	private void dispatchAction() {
		if (upPressed || downPressed) {
			if (upPressed) {
				if (repeatCount == 0 || repeatCount == 4) {
					cursorWidth--;
					if (cursorWidth < 0) {
						cursorWidth = 0;
					}
					needsRedraw2 = true;
				}
			} else if (downPressed
					&& (repeatCount == 0 || repeatCount == 4)) {
				int size;
				if ((size = lines.size()) > cursorY
						&& cursorWidth < size - cursorY) {
					cursorWidth++;
				}
				needsRedraw2 = true;
			}
			repeatCount++;
			if (repeatCount > 4) {
				repeatCount = 4;
			}
		}
		switch (pageType) {
		case 0: // 玩家须知
			if (fireHeld || selectHeld) {
				GameController.setScreen((byte) 0, null, null);
			}
			break;
		case 1: // 关于我们
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 0, null, null);
			}
			break;
		case 2: // 退出游戏
			if (fireHeld || backHeld) {
				GameController.exitGame();
			}
			break;
		case 3:
			if (fireHeld || selectHeld) {
				GameController.continueStartup();
			}
			break;
		case 4:
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 6, null, null);
			}
			break;
		case 5:
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 2, null, null);
			}
			break;
		case 6: // 注册成功
			if (fireHeld || selectHeld) {
				if (!GameController.optionalUpdate && !GameController.hasNotice) {
					GameController.continueLogin();
				} else {
					GameController.setScreen((byte) 4, String.valueOf(14), GameController.noticeText);
				}
			}
			break;
		case 7: // 公告
			if (fireHeld || selectHeld) {
				if (menuIndex == 0) {
					GameController.setScreen((byte) 6, null, null);
				} else if (menuIndex == 1) {
					GameController.setScreen((byte) 2, null, null);
				}
			}
			break;
		case 8: // 游戏帮助
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 7, String.valueOf(helpChoice), null);
			}
			break;
		case 9:
			if (fireHeld || backHeld) {
				GameController.setScreen(GameController.returnScreen, null, null);
			}
			break;
		case 10: // 系统消息
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 10, null, null);
			}
			break;
		case 11: // 我的宝物
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 11, null, null);
			}
			break;
		case 12: // 添加好友
			if (fireHeld || selectHeld) {
				if (FriendInfo.status == 0) { // 添加好友
					if (!GameController.isFriend(FriendInfo.userId)) {
						GameController.sendMessage((new StringBuffer()).append("28520")
								.append(FriendInfo.account).toString());
						GameController.setScreen((byte) 1, "...\u6B63\u5728\u6DFB\u52A0\u597D\u53CB...",
								null);
					}
				} else if (FriendInfo.status == 2) {
					GameController.setScreenMessage(
							(byte) 15,
							"\u6DFB\u52A0\u5931\u8D25\uFF01\u8BE5\u73A9\u5BB6\u62D2\u7EDD\u6DFB\u52A0\u597D\u53CB\uFF01");
				} else {
					GameController.setScreen((byte) 15, null, null);
				}
			} else if (backHeld) {
				GameController.setScreen((byte) 15, null, String.valueOf('\f')
						+ '\u0003');
			}
			break;
		case 13: // 黑板报
			if (fireHeld || backHeld) {
				GameController.setScreen((byte) 19, null, null);
			}
			break;
		case 14:
			if (fireHeld || selectHeld) {
				try {
					GameController.midlet.platformRequest(GameController.downloadUrl);
				} catch (ConnectionNotFoundException ex) {
					((Throwable) (ex)).printStackTrace();
				}
				GameController.exitGame();
			} else if (backHeld) {
				if (GameController.optionalUpdate) {
					GameController.continueLogin();
				}
			}
			break;
		default:
			break;
		}
		if (backHeld2 || anyKeyReleased) {
			repeatCount = 0;
		}
		if (upPressed || downPressed) {
			resetKeys(true);
		} else {
			resetKeys(false);
		}
	}

	private void drawTextPage(Graphics graphics) {
		if (needsRedraw2) {
			needsRedraw2 = false;
			drawBackground(graphics);
			switch (pageType) {
			case 0: // 玩家须知
				drawTitle(graphics, "\u73A9\u5BB6\u987B\u77E5");
				break;
			case 1: // 关于我们
				drawTitle(graphics, "\u5173\u4E8E\u6211\u4EEC");
				break;
			case 2: // 退出游戏
				drawTitle(graphics, "\u9000\u51FA\u6E38\u620F");
				break;
			case 6: // 注册成功
				drawTitle(graphics, "\u6CE8\u518C\u6210\u529F");
				break;
			case 7: // 公告
				drawTitle(graphics, "\u516C\u544A");
				break;
			case 8: // 游戏帮助
				drawTitle(graphics, "\u6E38\u620F\u5E2E\u52A9");
				break;
			case 10: // 系统消息
				drawTitle(graphics, "\u7CFB\u7EDF\u4FE1\u606F");
				break;
			case 11: // 我的宝物
				drawTitle(graphics, "\u6211\u7684\u5B9D\u7269");
				break;
			case 13: // 黑板报
				drawTitle(graphics, "\u9ED1\u677F\u62A5");
				break;
			default:
				drawTitle(graphics, "\u63D0\u793A");
				break;
			}
			if (pageType == 0 || pageType == 3 || pageType == 6
					|| pageType == 7) {
				drawButton(graphics, 1, 0);
			}
			if (pageType == 1 || pageType == 4 || pageType == 5
					|| pageType == 8 || pageType == 9 || pageType == 10
					|| pageType == 11 || pageType == 13) {
				drawButton(graphics, 2, 1);
			}
			if (pageType == 2) {
				drawButton(graphics, 0, 1);
			}
			if (pageType == 12 || pageType == 14) {
				drawButton(graphics, 4, 0);
			}
			if (pageType == 12 || pageType == 14 && GameController.optionalUpdate) {
				drawButton(graphics, 5, 1);
			}
			graphics.setClip(6, 18, 116, 92);
			setColorByIndex(graphics, colorCode);
			int y = 18;
			int size;
			int end = size = lines.size();
			int more = 0;
			if (size - cursorWidth > cursorY) {
				end = cursorWidth + cursorY;
				more = 1;
			}
			for (int i = cursorWidth; i < end; i++) {
				graphics.drawString((String) lines.elementAt(i), 6, y, 0);
				y += lineHeight;
			}
			setFullClip(graphics);
			if (cursorWidth > 0) {
				drawArrow(graphics, 60, 12, 0, true);
			}
			if (more != 0) {
				drawArrow(graphics, 60, 110, 1, true);
			}
		}
	}

	private void loadSetup() {
		switch (setupMode) {
		case 0:
			panelWidth = 0;
			break;
		case 1:
			menuImage = loadImage("menu");
			menuWordImage2 = loadImage("advance_menu");
			break;
		default:
			break;
		}
		chipImage = loadImage("setup_select_icon");
		boardImage = loadImage("setup_select_bg");
		setupValues = new int[setupKeys.length];
		for (int i = 0; i < setupValues.length; i++) {
			setupValues[i] = GameController.getSetting(setupKeys[i]);
		}
		cursorHeight = 0;
		if (setupKeys.length < 2) {
			lastItem = setupKeys.length;
		} else {
			lastItem = 2;
		}
		panelY = 0;
		redrawFriend = true;
	}

	private void releaseSetupImages() {
		menuImage = null;
		menuWordImage2 = null;
		chipImage = null;
		boardImage = null;
	}

	private void updateSetupInput() {
		if (panelWidth == 1) {
			if (upPressed) { // 上键
				panelHeight--;
				if (panelHeight < 0) {
					panelHeight = 1;
				}
			} else if (downPressed) { // 下键
				panelHeight++;
				if (panelHeight >= 2) {
					panelHeight = 0;
				}
			} else if (fireHeld || selectHeld || backHeld) {
				panelWidth = 0;
				if (fireHeld || selectHeld) {
					if (panelHeight == 0) {
						saveSetup();
					} else {
						GameController.setScreen((byte) 16, null, String.valueOf('\u0005'));
					}
				}
			}
		} else if (upPressed) { // 相应上键
			panelY--;
			if (panelY < 0) {
				if (cursorHeight > 0) {
					cursorHeight -= 2;
					lastItem = cursorHeight + 2;
					panelY = 1;
				} else {
					panelY = 0;
				}
			}
		} else if (downPressed) {
			panelY++;
			if (panelY >= lastItem - cursorHeight && lastItem == setupKeys.length) {
				panelY--;
			} else if (panelY > 1 && lastItem < setupKeys.length) {
				cursorHeight += 2;
				lastItem += 2;
				if (lastItem > setupKeys.length) {
					lastItem = setupKeys.length;
				}
				panelY = 0;
			}
		} else if (leftPressed) { // 相应左键
			int index = panelY + cursorHeight;
			setupValues[index]--;
			if (setupValues[index] < 0) {
				setupValues[index] = 0;
			}
		} else if (rightPressed) {
			int index = panelY + cursorHeight;
			setupValues[index]++;
			if (setupValues[index] >= GameController.settingOptions[setupKeys[index]].length) {
				setupValues[index] = GameController.settingOptions[setupKeys[index]].length - 1;
			}
		} else if (fireHeld || selectHeld) {
			if (setupMode == 1 && selectHeld) {
				panelWidth = 1;
			} else if (setupMode == 0) {
				GameController.applySettings(setupKeys, setupValues);
				GameController.saveSettings();
				setupKeys = null;
				setupValues = null;
				GameController.setScreen((byte) 0, null, null);
			} else {
				saveSetup();
			}
		} else if (backHeld) {
			if (setupMode == 0) {
				GameController.setScreen((byte) 0, null, null);
			} else {
				GameController.setScreen((byte) 8, null, null);
			}
		}
		if (pointerPress != 99999) {
			redrawFriend = true;
		}
		resetKeys(false);
	}

	private void drawSetup(Graphics graphics) {
		if (redrawFriend) {
			redrawFriend = false;
			drawBackground(graphics);
			drawTitle(graphics, "\u6E38\u620F\u8BBE\u7F6E");
			if (setupMode == 0) {
				drawButton(graphics, 1, 0);
			} else {
				drawButton(graphics, 3, 0);
			}
			drawButton(graphics, 2, 1);
			int row = 0;
			int count = 0;
			Object placeholder = null;
			for (int i = cursorHeight; i < lastItem; i++) {
				int bgFrame;
				if (panelY == row) {
					bgFrame = 0;
					graphics.setColor(0);
				} else {
					bgFrame = 1;
					graphics.setColor(2826240);
				}
				drawImageClamped(graphics, boardImage, 8, 21 + row * 45, 112,
						37, bgFrame);
				String label;
				if (GameController.settingValueLabels[setupKeys[i]] != null) {
					label = (new StringBuffer())
							.append(GameController.settingNames[setupKeys[i]])
							.append(GameController.settingValueLabels[setupKeys[i]][setupValues[i]])
							.toString();
				} else {
					label = GameController.settingNames[setupKeys[i]];
				}
				graphics.drawString(label, 11, 23 + row * 45, 0);
				int length = GameController.settingOptions[setupKeys[i]].length;
				for (int j = 0; j < length; j++) {
					int optFrame;
					if (j == setupValues[i]) {
						optFrame = 0;
					} else {
						optFrame = 1;
					}
					int optX = 19 + j * 34;
					int optY = 42 + row * 45;
					if (length == 2 && j == 1) {
						optX += 34;
					}
					drawImageClamped(graphics, chipImage, optX, optY, 10, 12,
							optFrame);
					graphics.drawString(GameController.settingOptions[setupKeys[i]][j], optX
							+ 10 + 2, optY, 0);
				}
				row++;
			}
			if (cursorHeight > 0) {
				drawArrow(graphics, 60, 12, 0, true);
			}
			if (lastItem < setupKeys.length) {
				drawArrow(graphics, 60, 110, 1, true);
			}
			if (panelWidth == 1) {
				drawPanel(graphics, panelHeight);
			}
		}
	}

	private static void saveSetup() {
		GameController.sendMessage((new StringBuffer()).append("28600")
				.append((char) setupValues[0])
				.append((char) setupValues[1])
				.append((char) setupValues[4]).toString());
		GameController.setScreen((byte) 1, "...\u6B63\u5728\u4FEE\u6539\u6E38\u620F\u8BBE\u7F6E...", null); // 正在修改游戏设置
	}

	private void loadHelp() {
		menuImage = loadImage("menu");
		menuWordImage2 = loadImage("help_menu_word");
		buttonImage = loadImage("help_icon");
		helpRow = 0;
		helpWidth = 0;
		helpCursor = 1;
		firstPaint = true;
	}

	private void releaseHelpImages() {
		menuImage = null;
		menuWordImage2 = null;
		buttonImage = null;
	}

	/**
	 * 帮助
	 */
	private void updateHelp() {
		if (pointerPress != 99999 || pointerDrag != 100000 || upPressed || downPressed) {
			firstPaint = true;
		}
		switch (helpPage) {
		case 0:
			if (fireHeld) {
				if (helpCategory == 0) {
					GameController.setScreen((byte) 4, String.valueOf(8),
							(new StringBuffer())
									.append(GameController.helpQuestions[helpItem + helpScroll])
									.append("<br>")
									.append(GameController.helpAnswers[helpItem + helpScroll])
									.toString()); // 提示栏显示
				} else if (helpCategory == 1) {
					GameController.sendMessage((new StringBuffer()).append("09310")
							.append(GameController.onlineHelpIds[helpItem + helpScroll])
							.toString());
					GameController.setScreen((byte) 1,
							"...\u6B63\u5728\u8BF7\u6C42\u5728\u7EBF\u5E2E\u52A9\u4FE1\u606F...",
							null); // 正在请求在线帮助信息
				} else {
					try {
						if (helpItem + helpScroll == 0) {
							GameController.midlet.platformRequest("tel:01234567890"); // 客服
						} else if (helpItem + helpScroll == 1) {
							GameController.midlet.platformRequest("http://wap.example");
						}
					} catch (ConnectionNotFoundException ex) {
						((Throwable) (ex)).printStackTrace();
					}
				}
			} else if (selectHeld) {
				helpTint = 13421772;
				helpPage = 1;
			} else if (backHeld) {
				if (helpChoice == 0) {
					GameController.setScreen((byte) 0, null, null);
				} else if (helpChoice == 1) {
					GameController.setScreen((byte) 8, null, null);
				}
			} else if (upPressed) { // 上键
				if (helpRow == 0 || helpRow == 4) {
					helpItem--;
					if (helpItem < 0) {
						helpItem = 0;
						helpScroll--;
						if (helpScroll < 0) {
							helpScroll = 0;
						}
					}
				}
			} else if (downPressed && (helpRow == 0 || helpRow == 4)) {
				helpItem++; // 下键
				int visible = 5;
				int length;
				if ((length = GameController.helpTitles[helpCategory].length) < 5) {
					visible = length;
				}
				if (helpItem >= visible) {
					helpItem = visible - 1;
					if (length > 5 && helpScroll < length - 5) {
						helpScroll++;
					}
				}
			}
			if (upPressed || downPressed) {
				helpCursor = 1;
				helpWidth = 0;
				helpRow++;
				if (helpRow > 4) {
					helpRow = 4;
				}
			}
			if (backHeld2 || anyKeyReleased) {
				helpRow = 0;
			}
			if (upPressed || downPressed) {
				resetKeys(true);
			} else {
				resetKeys(false);
			}
			break;
		case 1:
			if (upPressed) { // 上键
				helpSelect--;
				if (helpSelect < 0) {
					helpSelect = 2;
				}
			} else if (downPressed) { // 下键
				helpSelect++;
				if (helpSelect >= 3) {
					helpSelect = 0;
				}
			} else if (fireHeld || selectHeld || backHeld) {
				helpPage = 0;
				helpTint = 0;
				if (fireHeld || selectHeld) {
					if (helpSelect == 0) {
						helpCategory = 0; // 常见问题
					} else if (helpSelect == 1) {
						if (GameController.onlineHelpList == null) {
							if (!GameController.isWaiting()) {
								GameController.sendMessage("09300");
								GameController.setScreen(
										(byte) 1,
										"...\u6B63\u5728\u8BF7\u6C42\u5728\u7EBF\u5E2E\u52A9\u5217\u8868...",
										null); // 正在请求在线帮助列表...
							}
						} else {
							helpCategory = 1; // 在线帮助
						}
					} else {
						helpCategory = 2; // 联系我们
					}
					helpScroll = 0;
					helpCursor = 1;
					helpWidth = 0;
					helpRow = 0;
					helpItem = 0;
				}
			}
			resetKeys(false);
			break;
		default:
			break;
		}
	}

}
