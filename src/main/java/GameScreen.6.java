import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
	// 字段（与页面逻辑联动的共享字段）
	public static Vector pendingList = new Vector(3, 1);
	public static int frameCount2;
	public static String messageSender;
	public static Image menuImage;
	public static Image frameImage;
	public static Image goldImage;
	public static Image avatarSheet2;
	public static Image emotionIcon;
	public static Image bannerImage;
	public static Font font;
	public static boolean leftPressed;
	public static boolean downPressed;
	public static boolean upPressed;
	public static boolean downPressed2;
	public static boolean fireHeld;
	public static boolean selectHeld;
	public static boolean backHeld;
	public static int lastKeyCode;
	public static boolean backHeld2;
	public static boolean anyKeyReleased;
	public static int idleLimit;
	
	private Image panelImage;
	private Image imgBg;
	private int helpCursor;
	private int bufferTicks;
	private int helpTint = 0;
	private int bufferSize;

	// 好友相关静态字段
	public static String selectedFriend; 
	private Image friendsImage;
	private Image friendsHeaderImage;
	private Image[] friendWordImages;
	private Image strangerIcon;
	public static Vector friendKeys = new Vector();
	public static Hashtable friendData = new Hashtable();
	public static Hashtable chatHistories = new Hashtable();
	
	public static Hashtable unreadCounts = new Hashtable();

	public int friendOffset;
	private int cursorCol3;
	private int[] columnCounts = { 4, 2, 1 };
	public int friendIndex;
	private byte friendPressState;
	private int friendTextOffset;
	private int friendTextDelay;
	private int menuCursorCol; 
	private int menuOffset;
	public boolean redrawFriends;

	// 聊天相关
	private Image chatLabel;
	private Image avatarIcon;
	private Image arrowIcon;
	public static String chatFriendKey;
	private String chatStatusText;
	private String chatTitle;
	private int menuSpacing;
	private int hoverRow;
	private int hoverCol;
	private int chatLevel; 
	private int scrollLimit;
	private int chatScroll;
	private byte chatSwipeStep;
	private Vector chatLines; 
	public boolean needsRedraw;
	
	public static int cardCountA;
	public static int cardCountB;
	public static int activeSide; 
	private boolean equipPending;

	/**
	 * 处理好友列表界面的按键
	 */
	private void updateMainMenu() {
		// 标记好友列表需要重绘
		if (lastKeyCode != 99999 || idleLimit != 100000 || upPressed
				|| downPressed2) {
			this.redrawFriends = true;
        }
		
		switch (menuCursorCol) {
		case 0:
			if (!fireHeld && !selectHeld) {
				if (backHeld) { 
					if (ConfigHolder.pendingSelection != null) {
						ConfigHolder.pendingSelection = null;
						GameFlow.sendCommand(new StringBuffer().append("28595")
								.append(GameFlow.playerId).toString()); 
						GameFlow.switchState((byte) 1, "...正在进入宝物箱...", null);
					} else if (equipPending) {
						this.equipPending = false;
						GameFlow.switchState((byte) 19, null, null);
					} else {
						GameFlow.switchState((byte) 8, null, null);
					}
				} else if (upPressed) {
					if (this.friendPressState == 0 || this.friendPressState == 4) {
						this.friendOffset--;
						if (this.friendOffset < 0) {
							this.friendOffset = 0;
							this.friendIndex--;
							if (this.friendIndex < 0)
								this.friendIndex = 0;
						}
					}
				} else if (downPressed2 && (this.friendPressState == 0 || this.friendPressState == 4)) {
					this.friendOffset++;
					int maxStep = 5;
					int totalFriends;
					if ((totalFriends = friendKeys.size()) < maxStep)
						maxStep = totalFriends;
					if (this.friendOffset >= maxStep) {
						this.friendOffset = maxStep - 1;
						if (totalFriends > maxStep && this.friendIndex < totalFriends - maxStep)
							this.friendIndex++;
					}
				}
			} else if (ConfigHolder.pendingSelection != null) {
				// 选择当前好友作为目标
				String key;
				if (friendKeys.size() > 0 && !isStrangerBlocked(key = (String) friendKeys
						.elementAt(this.friendIndex + this.friendOffset), true)) {
					String infoStr = (String) friendData.get(key);
					String name = getField(infoStr, (byte) 6);
					ConfigHolder.targetKey = key;
					ConfigHolder.targetName = name;
					GameFlow.switchState((byte) 17, null, null);
				}
			} else if (selectHeld) {
				this.menuCursorCol = 1;
			} else if (fireHeld && friendKeys.size() > 0) {
				openChat((String) friendKeys.elementAt(this.friendIndex + this.friendOffset));
			}
			// 上下切换：重置名字滚动
			if (upPressed || downPressed2) {
				this.friendTextOffset = 1;
				this.friendTextDelay = 0;
				this.friendPressState++;
				if (this.friendPressState > 4)
					this.friendPressState = 4;
			}

			// 松开按键时重置连按计数
			if (backHeld2 || anyKeyReleased)
				this.friendPressState = 0;
			if (!upPressed && !downPressed2) {
				resetKeys(false);
				return;
			}
			resetKeys(true);
			return;

		case 1:
			// 操作菜单：三组按钮
			if (leftPressed) {
				this.menuOffset--;
				if (this.menuOffset < 0)
					this.menuOffset = 2; 
				this.cursorCol3 = 0;
			} else if (downPressed) {
				this.menuOffset++;
				if (this.menuOffset > 2)
					this.menuOffset = 0; 
				this.cursorCol3 = 0;
			} else if (upPressed) {
				this.cursorCol3--;
				if (this.cursorCol3 < 0)
					this.cursorCol3 = columnCounts[this.menuOffset] - 1;
			} else if (downPressed2) {
				this.cursorCol3++;
				if (this.cursorCol3 > columnCounts[this.menuOffset] - 1)
					this.cursorCol3 = 0;
			} else if (fireHeld || selectHeld) {
				this.menuCursorCol = 0; // 关闭操作菜单
				if (friendKeys.size() > 0 || this.menuOffset == 2) {
					String selectedKey = friendKeys.size() > 0
							? (String) friendKeys.elementAt(this.friendIndex + this.friendOffset)
							: null;
					switch (this.menuOffset) {
					case 0:
						switch (this.cursorCol3) {
						case 0: // open chat with selected
							openChat((String) friendKeys.elementAt(this.friendIndex
									+ this.friendOffset));
							break;
						case 1: // profile
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							
							String profileInfo = (String) friendData
									.get(selectedKey);
							if (getField(profileInfo, (byte) 12).equals("2")) {
								this.selectedFriend = selectedKey;
								GameFlow.sendCommand(new StringBuffer().append("28640")
										.append(this.selectedFriend).toString());
								GameFlow.switchState((byte) 1, "...请求好友扩展信息...", null);
							} else {
								GameFlow.switchState((byte) 9, String.valueOf(1), null);
							}
							break;
						case 2: // track friend
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							GameFlow.sendCommand(new StringBuffer()
									.append("28540")
									.append((String) friendKeys
											.elementAt(this.friendIndex
													+ this.friendOffset))
									.toString());
							GameFlow.switchState((byte) 1, "...正在追踪好友...", null);
							break;
						case 3: // remove friend
							if (isStrangerBlocked(selectedKey, true)) {
								break;
							}
							String key = (String) friendKeys
									.elementAt(this.friendIndex
											+ this.friendOffset);
							String infoRemove = (String) friendData.get(key);
							String msg = new StringBuffer()
									.append(String.valueOf('\u0001'))
									.append('d').append("您是否确认将 [")
									.append(getField(infoRemove, (byte) 6))
									.append("] 从好友列表中删除？")
									.toString();
							GameFlow.showMessage(msg);
							break;
						}
						break;
					case 1:
						if (isStrangerBlocked(selectedKey, true)) {
							break;
						}
						String otherInfo = (String) friendData
								.get(selectedKey);
						String name = getField(otherInfo, (byte) 6);
						switch (this.cursorCol3) {
						case 0:
							ConfigHolder.targetKey = selectedKey;
							ConfigHolder.targetName = name;
							GameFlow.sendCommand(new StringBuffer().append("28595")
									.append(GameFlow.playerId).toString());
							GameFlow.switchState((byte) 1, "...正在进入宝物箱...", null);
							break;
						case 1:
							GameFlow.switchState((byte) 16, selectedKey, String.valueOf('\f').concat(name));
							break;
						}
						break;
					case 2:
						GameFlow.switchState((byte) 15, null,
								new StringBuffer().append(String.valueOf('\f')).append('\u0003').toString());
						break;
					}
				}
			} else if (backHeld) {
				this.menuCursorCol = 0; // 关闭操作菜单
			}
			resetKeys(false);
			break;
		}
	}
	
	/**
	 * 检查是否是"陌生人"
	 * @param key 好友key
	 * @param showError 是否显示错误提示
	 * @return 如果是陌生人返回true
	 */
	private static boolean isStrangerBlocked(String key, boolean showError) {
		if (key.equals("#stranger@")) {
			if (showError) {
				GameFlow.showMessage(new StringBuffer().append(String.valueOf('\u0001'))
						.append('\0').append("不能对陌生人进行该操作！").toString());
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 绘制好友列表和操作菜单
	 */
	private void paintFriends(Graphics g) {
		if (this.redrawFriends) {
			this.redrawFriends = false;
			drawDialogSmall(g);
			drawTitle(g, "我的好友");
			if (ConfigHolder.pendingSelection != null) {
				drawButton(g, 1, 0);
			} else {
				drawButton(g, 3, 0);
			}
			drawButton(g, 2, 1);
			
			if (friendKeys.size() > 0) {
				int totalFriends;
				int displayEnd;
				int displayRow = 0;
				displayEnd = totalFriends = friendKeys.size();
				int hasMore = 0;
				
				if (totalFriends - this.friendIndex > 5) {
					displayEnd = this.friendIndex + 5;
					hasMore = 1;
				}

				for (int idx = this.friendIndex; idx < displayEnd; idx++) {
					String key = (String) friendKeys.elementAt(idx);
					String infoStr = (String) friendData.get(key);
					String unreadStr = (String) unreadCounts.get(key);
					int onlineStatus = Integer.parseInt(getField(infoStr,(byte) 0));
					int rankId = Integer.parseInt(getField(infoStr, (byte) 1));
					int avatarId = Integer.parseInt(getField(infoStr, (byte) 2));
					int combatPower = Integer.parseInt(getField(infoStr, (byte) 3));
					String tag = getField(infoStr, (byte) 10);
					String name = getField(infoStr, (byte) 6);
					
					// 非选中行
					if (displayRow != friendOffset) {
						if (key.equals("#stranger@")) {
							g.drawImage(strangerIcon, 9, 19 + displayRow * 18 + 1, 0);
						} else if (rankId == 0 && (onlineStatus == 1 || onlineStatus == 3)) {
							drawImageClamped(g, goldImage, 12, 22 + displayRow * 18, 8, 10, 1);
						} else if (onlineStatus != 0 && onlineStatus != 2) {
							drawImageClamped(g, avatarSheet2, 8, 19 + displayRow * 18, 17, 16, 2 * avatarId);
						} else {
							drawImageClamped(g, goldImage, 12, 22 + displayRow * 18, 8, 10, 0);
						}

						g.setClip(27, 19 + displayRow * 18, 95, 17);
						String displayName1 = name;
						if (!unreadStr.equals("0"))
							displayName1 = "["
									.concat(unreadStr).concat("]").concat(displayName1);
						if (!tag.equals(""))
							displayName1 = displayName1
									.concat(" (").concat(tag).concat(")");
						setColorByIndex(g, combatPower);
						drawCenteredText(g, displayName1, 28, 27 + displayRow * 18, false);
						setFullClip(g);
					}
					displayRow++;
				}
				
				// 显示滚动箭头
				if (this.friendIndex > 0) {
					// 上箭头
					drawArrow(g, 60, 12, 0, true);
				}

				if (hasMore != 0) {
					// 下箭头
					drawArrow(g, 60, 110, 1, true);
				}
			}
		}

		// 绘制当前选中的好友
		if (friendKeys.size() > 0) {
			String key = (String) friendKeys
					.elementAt(this.friendIndex + this.friendOffset);
			String infoStr = (String) friendData.get(key);
			String unreadStr = (String) unreadCounts.get(key);
			int onlineStatus = Integer
					.parseInt(getField(infoStr, (byte) 0));
			int rankId = Integer.parseInt(getField(infoStr, (byte) 1));
			int avatarId = Integer.parseInt(getField(infoStr, (byte) 2));
			int combatPower = Integer.parseInt(getField(infoStr, (byte) 3));
			String tag = getField(infoStr, (byte) 10);
			String name = getField(infoStr, (byte) 6);
			String fullName = name;
			if (!unreadStr.equals("0"))
				fullName = "["
						.concat(unreadStr).concat("]").concat(fullName);
			if (!tag.equals(""))
				fullName = fullName
						.concat(" (").concat(tag).concat(")");

			// 名字过长时向左滚动
			this.friendTextDelay++;
			if (this.friendTextDelay > 5) {
				this.friendTextDelay--;
				int nameWidth;
				if ((nameWidth = font.stringWidth(fullName)) > 95) {
					this.friendTextOffset -= 4;
					if (-this.friendTextOffset > nameWidth - 95 + 4)
						this.friendTextOffset += 4;
				}
			}

			g.drawImage(frameImage, 6, 19 + this.friendOffset * 18, 0);
			if (key.equals("#stranger@")) {
				g.drawImage(strangerIcon, 9, 19 + this.friendOffset * 18 + 1, 0);
			} else if (rankId == 0 && (onlineStatus == 1 || onlineStatus == 3)) {        
				drawImageClamped(g, goldImage, 12, 22 + this.friendOffset * 18, 8, 10, 1);
			} else if (onlineStatus != 0 && onlineStatus != 2) {
				drawImageClamped(g, avatarSheet2, 8, 19 + this.friendOffset * 18, 17, 16, 2 * avatarId);
			} else {
				drawImageClamped(g, goldImage, 12, 22 + this.friendOffset * 18, 8, 10, 0);
			}

			g.setClip(27, 19 + this.friendOffset * 18, 95, 17);
			setColorByIndex(g, combatPower);
			drawCenteredText(g, fullName, 28 + this.friendTextOffset, 27 + this.friendOffset * 18, false);
			setFullClip(g);
		}
		
		// 绘制操作菜单
		if (this.menuCursorCol == 1) {
			for (int i = 0; i < 3; i++) {
				g.drawImage(friendsImage, 5 + i * 39, 95, 0);
				drawImageUnclamped(g, friendsHeaderImage, 9 + (i * 39) - 7, 97, 45, 12, i);
			}
			int offsetX = 0;
			if (this.menuOffset == 1) {
				offsetX = 38;
			} else if (this.menuOffset == 2) {
				offsetX = 63;
			}
			drawVerticalStrip(g, friendWordImages[this.menuOffset], 5 + offsetX, 78, 9 + offsetX, 80, this.cursorCol3);
		}
	}

	/**
	 * 打开聊天界面
	 */
	private void openChat(String friendKey) {
		String infoStr = (String) friendData.get(friendKey);
		this.chatFriendKey = friendKey;
		this.chatTitle = new StringBuffer().append("与[")
				.append(getField(infoStr, (byte) 6)).append("]聊天").toString();
		this.chatStatusText = getField(infoStr, (byte) 8);
		this.chatLevel = Integer.parseInt(getField(infoStr, (byte) 3));
		this.chatScroll = 0;
		cardCountA -= Integer.parseInt((String) unreadCounts.get(friendKey));
		if (cardCountB > 0) {
			activeSide = 1;
		}
		unreadCounts.put(friendKey, "0");
		GameFlow.switchState((byte) 13, null, null);
	}

	/**
	 * 提取好友数据字段
	 */
	public static String getField(String input, byte fieldType) {
		String text = null;
		switch (fieldType) {
		case 0:
			 text = String.valueOf((int)input.charAt(0));
			break;
		case 1:
			text = String.valueOf((int)input.charAt(1));
			break;
		case 2:
			 text = String.valueOf((int)input.charAt(2));
			break;
		case 3:
			int i = input.indexOf(65531);
			text = String.valueOf((int)input.charAt(i + 1));
			break;
		case 4:
			int i2 = input.indexOf(65531);
			char cc = input.charAt(i2 + 2);
			char cc2 = input.charAt(i2 + 3);
			text = String.valueOf(GameFlow.charsToInt(cc, cc2));
			break;
		case 5:
			text = input.substring(3, input.indexOf(65531));
			break;
		case 6:
			int i3 = input.indexOf(65531);
			text = input.substring(i3 + 1 + 3, input.indexOf(65531, i3 + 1));
			break;
		case 7:
			int i4 = input.indexOf(65531, input.indexOf(65531) + 1);
			text = input.substring(i4 + 1, input.indexOf(65531, i4 + 1));
			break;
		case 8:
			int i5 = input.lastIndexOf(65531, input.lastIndexOf(65531) - 1);
			text = input.substring(input.lastIndexOf(65531, i5 - 1) + 1, i5);
			break;
		case 9:
			int i6 = input.lastIndexOf(65531);
			text = input.substring(input.lastIndexOf(65531, i6 - 1) + 1, i6);
			break;
		case 10:
			text = input.substring(input.lastIndexOf(65531) + 1, input.indexOf(65530));
			break;
		case 11:
			int i7 = input.indexOf(65531, input.indexOf(65531, input.indexOf(65531) + 1) + 1);
			text = input.substring(i7 + 1, input.indexOf(65531, i7 + 1));
			break;
		case 12:
			text = String.valueOf((int)input.charAt(input.indexOf(65530) + 1));
			break;
		case 13:
			text = String.valueOf((int)input.charAt(input.indexOf(65530) + 2));
			break;
		case 14:
			text = GameFlow.charToText(input.charAt(input.indexOf(65530) + 3));
			break;
		case 15:
			text = GameFlow.charToLabel(input.charAt(input.indexOf(65530) + 4));
			break;
		case 16:
			text = GameFlow.charToName(input.charAt(input.indexOf(65530) + 5));
			break;
		case 17:
			int i8 = input.indexOf(65530);
			text = input.substring(i8 + 6, input.indexOf(65530, i8 + 1));
			break;
		case 18:
			int i9 = input.lastIndexOf(65530, input.lastIndexOf(65530) - 1);
			text = input.substring(input.lastIndexOf(65530, i9 - 1) + 1, i9);
			break;
		case 19:
			int i10 = input.lastIndexOf(65530);
			text = input.substring(input.lastIndexOf(65530, i10 - 1) + 1, i10);
			break;
		case 20:
			text = input.substring(input.lastIndexOf(65530) + 1);
			break;
		}
		return text;
	}

	/**
	 * 更新好友信息
	 */
	public final void updateFriendEntry(String info) {
		int firstSeparatorIndex = info.indexOf(65531);
		String key = info.substring(0, firstSeparatorIndex);

		// 新的信息
		String dataPart = info.substring(firstSeparatorIndex + 1);
		char newMainStatus = dataPart.charAt(0);

		// 旧的信息
		String oldData = (String) friendData.get(key);
		char oldMainStatus = oldData.charAt(0);

		// 用新数据替换旧数据中第一个分隔符之前的部分
		String restOfOldData = oldData
				.substring(oldData.indexOf(65531));
		String updatedInfo = dataPart.concat(restOfOldData);
		friendData.put(key, updatedInfo);

		// 状态从 0/2 变为 1/3 时移到列表顶部，反之移到末尾
		if ((oldMainStatus == 0 || oldMainStatus == 2)
				&& (newMainStatus == 1 || newMainStatus == 3)) {
			friendKeys.removeElement(key);
			friendKeys.insertElementAt(key, 0);
		} else if ((oldMainStatus == 1 || oldMainStatus == 3)
				&& (newMainStatus == 0 || newMainStatus == 2)) {
			friendKeys.removeElement(key);
			friendKeys.addElement(key);
		}
		this.redrawFriends = true;
		resetTextScroll();
	}

	/**
	 * 重置文本滚动状态
	 */
	public final void resetTextScroll() {
		this.friendTextOffset = 1;
		this.friendTextDelay = 0;
	}

	/**
	 * 进入聊天界面
	 */
	private void enterChat() {
		this.arrowIcon = loadImage("arrow_3");
		this.emotionIcon = loadImage("emotion");
		this.chatLabel = loadImage("menu_word_friends_chat");
		this.avatarIcon = createLabelImage(this.chatStatusText);
		this.menuSpacing = 30;
		this.hoverRow = font.stringWidth(this.chatTitle);
		this.hoverCol = 0;
		this.scrollLimit = 4;
		this.chatLines = (Vector) chatHistories.get(this.chatFriendKey);
		this.needsRedraw = true;
	}

	/**
	 * 离开聊天界面
	 */
	private void leaveChat() {
		this.arrowIcon = null;
		this.emotionIcon = null;
		this.chatLabel = null;
		this.avatarIcon = null;
	}

	/**
	 * 更新聊天界面
	 */
	private void updateChat() {
		// 标题过长时来回滚动
		this.hoverCol++;
		if (this.hoverCol == 0)
			this.menuSpacing = 30;
		else if (this.hoverCol > 10) {
			this.hoverCol--;
			if (this.hoverRow > 88) {
				this.menuSpacing -= 4;
				if (-this.menuSpacing + 30 > this.hoverRow - 88)
					this.hoverCol = -10;
			}
		}

		if (!upPressed && !downPressed2) {
			if (selectHeld || fireHeld) {
				if (!isStrangerBlocked(chatFriendKey, false)) { 
					GameFlow.switchState((byte) 14, chatFriendKey, chatTitle);
				}
			} else if (backHeld) {
				this.chatFriendKey = null;
				GameFlow.switchState((byte) 12, null, null);
			}
		} else {
			// 上下滚动
			if (upPressed) {
				if (this.chatSwipeStep == 0 || this.chatSwipeStep == 2) {
					this.chatScroll--;
					if (this.chatScroll < 0)
						this.chatScroll = 0;
					this.needsRedraw = true;
				}
			} else if (downPressed2 && (this.chatSwipeStep == 0 || this.chatSwipeStep == 2)) {
				int msgCount;
				if ((msgCount = this.chatLines.size()) > this.scrollLimit && this.chatScroll < msgCount - this.scrollLimit)
					this.chatScroll++;
				this.needsRedraw = true;
			}

			this.chatSwipeStep++;
			if (this.chatSwipeStep > 2)
				this.chatSwipeStep = 2;
		}
		
		// 松开按键时重置连按计数
		if (backHeld2 || anyKeyReleased)
			this.chatSwipeStep = 0;

		if (!upPressed && !downPressed2) {
			resetKeys(false);
		} else {
			resetKeys(true);
		}
	}

	/**
	 * 绘制聊天界面
	 */
	private void paintChat(Graphics g) {
		if (this.needsRedraw) {
			this.needsRedraw = false;
			drawBackground(g);
			drawTitle(g, "好友聊天");
			
			if (!isStrangerBlocked(chatFriendKey, false)) {
				g.drawImage(this.chatLabel, 5, 114, 0);
			}
			drawButton(g, 2, 1);

			g.drawImage(this.avatarIcon, 9, 17, 0);
			
			g.setClip(6, 40, 116, 70);
			int yPos = 40;
			int chatCount;
			int chatMax = chatCount = this.chatLines.size();
			int hasMore = 0;

			if (chatCount - this.chatScroll > this.scrollLimit) {
				chatMax = this.chatScroll + this.scrollLimit;
				hasMore = 1;
			}

			for (int i = this.chatScroll; i < chatMax; i++) {
				drawDecoratedText(g, (String) this.chatLines.elementAt(i), 6, yPos);
				yPos += 13;
			}
			setFullClip(g);

			// 显示滚动箭头
			if (this.chatScroll > 0) {
				drawDirectionImage(g, this.arrowIcon, 60, 34, 0, false);
			}

			if (hasMore != 0) {
				drawDirectionImage(g, this.arrowIcon, 60, 110, 1, false);
			}

		}

		g.setClip(30, 17, 88, 18);
		g.setColor(14741744);
		g.fillRect(30, 17, 88, 18);
		setColorByIndex(g, this.chatLevel);
		drawCenteredText(g, this.chatTitle, this.menuSpacing, 26, false);
		setFullClip(g);
	}
}
