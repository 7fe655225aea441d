/*
 * Runs a 128-pixel-square canvas with two views: a five-row paged list (rankings or online
 * players) and a three-tab chat pane with an options menu. It also has an emotion picker that
 * inserts a "<n>" tag into a text field. Each view has an update method and a paint method. The
 * update method reads the static key flags, moves cursors or sends requests through GameFlow, then
 * calls resetKeys. The paint method redraws the whole view only when its dirty flag is set, and
 * redraws the moving parts every frame. A non-null currentScreen is a nested view that receives
 * update, paint, enter and exit, and it narrows the chat to one tab and two options.
 */
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends Canvas implements Runnable
{
	public static Vector entries = new Vector(3, 1);
	public static int tick;
	public static Image cursorImage;
	public static Image menuImage;
	public static Image sharedImage;
	public static Image frameImage;
	public static Image iconImage;
	public static Image emotionImage;
	public static Image bannerImage;
	public static Font font;
	/**
	 * Direction and action flags read by every update method; each update method ends with
	 * resetKeys, passing true only while up or down is held.
	 */
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean fireHeld;
	public static boolean selectHeld;
	public static boolean backHeld;
	public static int lastKeyCode;// 记录最后一次按下的按键值
	public static boolean keyReleased;
	public static boolean anyKeyReleased;
	public static int idleLimit;
	private Image panelImage;
	private Image backgroundImage;
	private Image boardImage;
	private Image chipImage;
	private Image buttonImage;
	private boolean hasFriendRequest;
	private boolean hasMessage;
	private Image bigIcon;
	private Image blankImage;
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	private Image menuPadImage;
	private Image overlayImage;
	private static Image cachedImage;
	public static int hallLevel;
	private int hallMessagePos;
	private int writePos;
	private int frameCount;
	public static int mySeat;// 我目前所在的座位， 如果为-1 表示不在任何一个座位上
	private int pageIndex;
	private int cursorRow;
	private int cursorCol;
	private int animFrames;
	/**
	 * updateMenu sets this to 8 before asking the seated player to confirm, which is the same
	 * request code it otherwise sends directly.
	 */
	private byte pendingAction;//待进行操作
	/**
	 * 0 shows rankings, 2 shows online players, and 1 is a list whose back key sends request 21;
	 * the value chooses the title, the buttons and what fire and back do.
	 */
	public static byte listMode;
	/**
	 * Rows for paintRankings; at most five are shown, starting at listTop, and listCursor is the
	 * highlighted row's offset inside that window.
	 */
	private Vector listItems = new Vector(10, 2);
	/**
	 * Indexed like the list rows: index 0 never starts a whisper, index 1 refreshes the list, and
	 * a name picked for a whisper moves to index 2.
	 */
	public static Vector onlinePlayers = new Vector();
	private boolean listReady;
	private int listCursor;
	private int listTop;
	/**
	 * Frames a direction has been held, capped at 4; the list moves at count 0 and again at every
	 * frame once it reaches 4, so auto-repeat starts on the fifth frame.
	 */
	private byte holdCounter;
	private int textOffset;
	private int scrollDelay;
	private Image emotionSelect;
	private int emotionIndex;
	public static byte emotionKind;
	private boolean emotionDirty;
	/**
	 * Left edge and width of each chat tab box in the bottom bar, indexed by chatTab.
	 */
	private static final int tabX[] = {14, 44, 86};
	private static final int tabWidth[] = {29, 40, 29};
	/**
	 * Option values: 0 opens input on the current channel, 1 goes back toward the hall, 2 sends
	 * request 8; the short list drops 2 and is used while currentScreen is set.
	 */
	private static final byte menuOptionsFull[] = {0, 2, 1};
	private static final byte menuOptionsShort[] = {0, 1};
	private Image chatWordImage;
	private Image chatButtonImage;
	private Image arrowImage;
	private Vector hallChat = new Vector(5, 5);
	private Vector guildChat = new Vector(5, 5);
	private Vector whisperChat = new Vector(5, 5);
	/**
	 * 0 hall, 1 guild, 2 whisper; chooses the chat vector, the scroll offset and the unread flag
	 * that are used.
	 */
	private byte chatTab;
	private byte menuState; // 0: 选项菜单已打开
	private int hallScroll;
	private int guildScroll;
	private int whisperScroll;
	/**
	 * Same hold scheme as holdCounter but capped at 2, so chat scrolls on the first frame and then
	 * every frame from the third.
	 */
	private int menuHold;
	/**
	 * Cycles 0 to 6; unread tabs use their alternate fill while it is below 3.
	 */
	private byte blinkTick;
	private boolean hallUnread;
	private boolean guildUnread;
	private boolean whisperUnread;
	private byte menuCursor;
	private byte[] menuOptions;
	private boolean chatDirty;
	public static BaseCanvas currentScreen;

	  /**
	   * Handles one frame of list input; any key or direction sets listReady so the static part is
	   * redrawn.
	   */
	  private void updateRankings()
	  {
	    if ((lastKeyCode != 99999) || (idleLimit != 100000) || (upPressed) || (downPressed)) {
	      listReady = true;
	    }

	    if ((fireHeld) || (selectHeld)) { textOffset = 1;
	      if (listMode == 0) { // 排行榜
	        // Uses the cursor position inside the window, not the absolute row: position 0 sends
	        // nothing and position k appends char k-1, so position 1 asks for ranking 0.
	        if (listCursor > 0) {
	          GameFlow.sendCommand(new StringBuffer().append("20800").append((char)(listCursor - 1)).toString());
	          GameFlow.sendRequest((byte)1, "...正在接收排行榜信息...", null);
	        }

	      } else if (listMode == 2) { // 玩家列表
		          // Absolute row = listTop + listCursor; row 1 refreshes, row 0 does nothing, and
		          // higher rows whisper to that name unless it is the player's own.
		          if (listTop + listCursor == 1)
		          {
		            GameFlow.sendCommand("20900");//刷新在线玩家
		            GameFlow.sendRequest((byte)1, "...正在刷新在线玩家列表...", null);
		          }
		          else if (listTop + listCursor != 0)
		          {
		            String str = (String)onlinePlayers.elementAt(listTop + listCursor);

		            if (!str.equals(GameFlow.selfName)) {
		              // Moving the name to index 2 puts it first after the two fixed entries.
		              if (onlinePlayers.size() > 2)
		              {
		                onlinePlayers.removeElement(str);
		                onlinePlayers.insertElementAt(str, 2);
		              }

		              // Same request 24 that sendChannelCommand sends for tab 2, with the chosen
		              // name as the third argument.
		              GameFlow.sendRequest((byte)24, String.valueOf('\026').concat(String.valueOf('\002')), str);
		            }
		            else {
		            	GameFlow.showConfirm(new StringBuffer().append(String.valueOf('\001')).append('\000').append("不能给您自己发送私聊信息！").toString());
		            }

		          }

		        }
	    } else if (backHeld) {
	      if (listMode == 0) {//排行榜
	        GameFlow.sendRequest((byte)19, null, null);
	      }
	      else if (listMode == 1){
		        GameFlow.sendRequest((byte)21, String.valueOf(0), null);
		      } else if (listMode == 2) // 玩家列表
		      {
		        GameFlow.sendRequest((byte)22, null, null);
		      }

	    }
	    else if (upPressed) {
	      // The cursor moves within the window first; only at its top does listTop scroll, and
	      // both stop at 0.
	      if ((holdCounter == 0) || (holdCounter == 4))
	      {
	        listCursor -= 1;

	        if (listCursor < 0) {
	          listCursor = 0;
	          listTop -= 1;

	          if (listTop < 0)
	            listTop = 0;
	        }
	      }
	    }
	    else if ((downPressed) && ((holdCounter == 0) || (holdCounter == 4))) {
	      listCursor += 1;

	      // The window holds five rows, or fewer for a short list; with 8 items, down at cursor 4
	      // keeps the cursor at 4 and raises listTop until it reaches 3 = 8 - 5.
	      int i = 5;

	      int j = listItems.size();
	      if (j < 5) {
	        i = j;
	      }
	      if (listCursor >= i) {
	        listCursor = (i - 1);

	        if (j > 5) {
	          if (listTop < j - 5) {
	            listTop += 1;
	          }
	        }
	      }
	    }

	    if ((upPressed) || (downPressed)) {
	      textOffset = 1;
	      scrollDelay = 0;
	      holdCounter = (byte)(holdCounter + 1);

	      if (holdCounter > 4) {
	        holdCounter = 4;
	      }
	    }

	    // Releasing a key resets the counter so the next press moves at once.
	    if ((keyReleased) || (anyKeyReleased)) {
	      holdCounter = 0;
	    }

	    if ((upPressed) || (downPressed)) {
	      resetKeys(true);
	      return;
	    }

	    resetKeys(false);
	  }

	  /**
	   * Draws the title, buttons, rows and arrows only when listReady, and every frame draws the
	   * highlighted row so its long text can scroll.
	   */
	  private void paintRankings(Graphics g)
	  {
	    if (listReady) {
	      listReady = false;
	      drawDialogSmall(g);

	      if(listMode == 2)
	    	  drawTitle(g, "在线列表");
	      else
	    	  drawTitle(g, "排行榜");

	      // The confirm button appears only in modes 0 and 2, the only modes where fire does
	      // something.
	      if((listMode == 0)|| (listMode == 2))
	      drawButton(g, 1, 0);
	      drawButton(g, 2, 1);

	      if (listItems.size() > 0) {

	        int m = listItems.size();
	        int n = m;
	        int i1 = 0;

	        // If more than five rows remain from listTop, only five are drawn and the down arrow
	        // is flagged.
	        if (m - listTop > 5) {
	          n = listTop + 5;
	          i1 = 1;
	        }

	        int i2 = 0;

	        for (int i3 = listTop; i3 < n; ++i3) {

	          String str = (String)listItems.elementAt(i3);
	          // The highlighted row is skipped here; it is drawn below over frameImage on every
	          // call.
	          if (i2 != listCursor) {
	            // Rows are 18 pixels apart from y 19 and clipped to 110 by 17 so long text cannot
	            // spill into the next row.
	            g.setClip(9, 19 + i2 * 18, 110, 17);
	            g.setColor(0);
	            drawCenteredText(g, str, 9, 27 + i2 * 18, false);
	            setFullClip(g);
	          }

	          ++i2;
	        }

	        if (listTop > 0) {
	          drawArrow(g, 60, 12, 0, true);
	        }

	        if (i1 != 0)
	        {
	          drawArrow(g, 60, 110, 1, true);
	        }
	      }

	    }

	    if (listItems.size() > 0) {
	      String str = (String)listItems.elementAt(listTop + listCursor);

	      ++scrollDelay;

	      // 选中行过长时横向滚动
	      if (scrollDelay > 5) {
	        --scrollDelay;
	        int i = font.stringWidth(str);

	        if (i > 110) {
	          textOffset -= 4;

	          if (-textOffset > i - 110 + 4)
	            textOffset += 4;
	        }
	      }

	      g.drawImage(frameImage, 6, 19 + listCursor * 18, 0);
	      g.setClip(9, 19 + listCursor * 18, 110, 17);
	      g.setColor(0);
	      drawCenteredText(g, str, 9 + textOffset, 27 + listCursor * 18, false);
	      setFullClip(g);
	    }
	  }

	  private void loadEmotionImages()
	  {
	    emotionImage = loadImage("emotion");
	    emotionSelect = loadImage("emotion_select");
	    emotionDirty = true;
	  }

	  /**
	   * emotionImage is static and also set by loadMenuImages, so this clears it for the chat view
	   * too.
	   */
	  private void releaseEmotionImages() {
	    emotionImage = null;
	    emotionSelect = null;
	  }

	  /**
	   * Index runs over a 5-by-4 grid of 20 cells. Left and right wrap across all 20; up and down
	   * move a row of 5 and wrap within the same column, so 2 up gives 2 - 5 + 20 = 17.
	   */
	  private void updateEmotionSelection()
	  {
	    if (leftPressed) {
	      emotionIndex -= 1;

	      if (emotionIndex < 0) {
	        emotionIndex = 19;
	      }

	      emotionDirty = true;
	    }
	    else if (rightPressed) {
	      emotionIndex += 1;

	      if (emotionIndex > 19) {
	        emotionIndex = 0;
	      }

	      emotionDirty = true;
	    }
	    else if (upPressed) {
	      emotionIndex -= 5;

	      if (emotionIndex < 0) {
	        emotionIndex += 20;
	      }

	      emotionDirty = true;
	    }
	    else if (downPressed) {
	      emotionIndex += 5;

	      if (emotionIndex >= 20) {
	        emotionIndex -= 20;
	      }

	      emotionDirty = true;
	    }
	    else if (backHeld) {
	      // Back sends emotionKind as the request without touching the text; a successful insert
	      // sends the same request.
	      GameFlow.sendRequest(emotionKind, null, null);
	    }
	    else if ((fireHeld) || (selectHeld)) {
	      insertEmotionTag(emotionIndex, emotionKind);
	    }

	    resetKeys(false);
	  }

	  /**
	   * Redraws only when emotionDirty. Cells start at (6, 20) and are 23 pixels apart across and
	   * 22 down. The chosen cell uses emotionSelect with last argument 0, the others with 1, and
	   * icon i1 is drawn inset by 5.
	   */
	  private void paintEmotionPicker(Graphics g)
	  {
	    if (emotionDirty) {
	      emotionDirty = false;

	      drawDialogSmall(g);
	      drawTitle(g, "插入表情图标");
	      drawPicButton(g, 2, 0);
	      drawPicButton(g, 1, 1);

	      int m = 6;
	      int n = 20;

	      // 5 x 4 的表情网格
	      for (int i1 = 0; i1 < 20; ++i1)
	      {
	        if ((i1 % 5 == 0) && (i1 != 0)) {
	          m = 6;
	          n += 22;
	        }

	        if (emotionIndex == i1)
	          drawImageClamped(g, emotionSelect, m, n, 23, 23, 0);
	        else {
	          drawImageClamped(g, emotionSelect, m, n, 23, 23, 1);
	        }
	        drawImageClamped(g, emotionImage, m + 5, n + 5, 13, 13, i1);

	        m += 23;
	      }
	    }
	  }

	  /**
	   * Inserts "<index>" at the caret of the chat field when target is 14, otherwise of the
	   * message field. For example, "hi" with caret 2 and index 7 becomes "hi<7>".
	   */
	  private static void insertEmotionTag(int index, byte target)
	  {
	    String str1 = null;
	    TextField textField = null;

	    if (target == 14) {
	      textField = ChatInputForm.inputField;
	    } else {
	      textField = MessageInputForm.inputField;
	    }

	    str1 = textField.getString();

	    int i = textField.getCaretPosition();
	    String str2 = new StringBuffer().append(str1.substring(0, i)).append("<").append(index).append(">").append(str1.substring(i)).toString();
	    // MIDP's setString throws when the text exceeds the field's maximum size; in that case no
	    // request is sent and a notice is shown instead.
	    try {
	      textField.setString(str2);
	      GameFlow.sendRequest(target, null, null);
	    } catch (Exception localException) {
	      GameFlow.showNotice(target, "已经达到信息长度的上限，不能添加表情图标！");
	    }
	  }

	  /**
	   * Opens the chat view with the menu closed (menuState 1), the cursor on the first option and
	   * the full option list; a nested screen forces the hall tab and the two-option list.
	   */
	  private void loadMenuImages()
	  {
	    // Loaded once and kept, since releaseMenuImages does not clear it.
	    if (sharedImage == null) {
	      sharedImage = GameFlow.loadSharedImage();
	    }

	    emotionImage = loadImage("emotion");
	    arrowImage = loadImage("arrow_3");
	    chatWordImage = loadImage("chat_word");
	    chatButtonImage = loadImage("chat_button_word");
	    menuPadImage = loadImage("room_menu_pad");
	    menuCursor = 0;
	    menuState = 1;
	    menuHold = 0;
	    menuOptions = menuOptionsFull;

	    hasMessage = true;
	    if (currentScreen != null) {
	      chatTab= 0;
	      menuOptions = menuOptionsShort;
	    }

	    chatDirty = true;
	  }

	  private void releaseMenuImages() {
	    emotionImage = null;
	    arrowImage = null;
	    chatWordImage = null;
	    chatButtonImage = null;
	    menuPadImage = null;
	  }

	  private void updateMenu()
	  {
	    ++blinkTick;

	    if (blinkTick > 6) {
	      blinkTick = 0;
	    }

	    // Checked before the menu state. While seated the player must confirm leaving first and
	    // pendingAction records 8; otherwise request 8 is sent directly.
	    if (lastKeyCode == 42) { // '*' 键
	      hasFriendRequest = false;

	      if (mySeat != -1)
	      {
	        pendingAction = 8;
	        GameFlow.showConfirm(new StringBuffer().append(String.valueOf('\001')).append('h').append("如要进入‘我的地盘’必须先离开座位，是否确定进入？").toString());
	      } else {
	        GameFlow.sendRequest((byte)8, null, null);
	      }
	    }

	    // With the menu open: up and down wrap over menuOptions, back closes it and forces a chat
	    // redraw, and fire or select runs the highlighted value.
	    if (menuState == 0) {
	      if (upPressed) {
	        menuCursor = (byte)(menuCursor - 1);

	        if (menuCursor < 0)
	          menuCursor = (byte)(menuOptions.length - 1);
	      }
	      else
	      {
	        if (downPressed) {
	          menuCursor = (byte)(menuCursor + 1);

	          if (menuCursor > menuOptions.length - 1)
	            menuCursor = 0;
	        } else if (backHeld) {
	          menuState = 1;
	          chatDirty = true;
	        } else if ((selectHeld) || (fireHeld)) {
	          if (menuOptions[menuCursor] == 0) {
	            sendChannelCommand(chatTab);
	          } else if (menuOptions[menuCursor] == 1) {
	            confirmReturnToHall(false);
	          } else if (menuOptions[menuCursor] == 2) {
	            hasFriendRequest = false;
	            GameFlow.sendRequest((byte)8, null, null);
	          }
	        }

	      }

	      resetKeys(false);
	      return;
	    }

	    if ((upPressed) || (downPressed))
	    {
	      if (upPressed) {
	        if ((menuHold == 0) || (menuHold == 2)) {
	          scrollUp();
	        }
	      }
	      else if ((downPressed) && ((menuHold == 0) || (menuHold == 2))) {
	        scrollDown();
	      }

	      menuHold = (byte)(menuHold + 1);

	      if (menuHold > 2) {
	        menuHold = 2;
	      }
	    }
	    else if ((leftPressed) && (currentScreen == null)) {
	    	chatTab--;

	        if (chatTab < 0) {
	          chatTab = 2;
	        }

	        if ((chatTab == 1) && (GameFlow.guildName.equals("无")))
	        {
	          chatTab = 0;
	        }

	        clearUnreadFlag();
	        chatDirty = true;
	    }
	    else if ((rightPressed) && (currentScreen == null)) {
	        ++chatTab;

	        if (chatTab > 2) {
	          chatTab = 0;
	        }

	        if ((chatTab == 1) && (GameFlow.guildName.equals("无"))) {
	          ++chatTab;
	        }
	        clearUnreadFlag();
	        chatDirty = true;
	    } else if (selectHeld) {
	      menuState = 0;
	    } else if (backHeld) {
	      confirmReturnToHall(true);
	    } else if (fireHeld) {
	      sendChannelCommand(chatTab);
	    }

	    // Releasing a key restarts the hold count so the next press scrolls at once.
	    if ((keyReleased) || (anyKeyReleased)) {
	      menuHold = 0;
	      resetKeys(false);
	    }

	    if ((upPressed) || (downPressed)) {
	      resetKeys(true);
	      return;
	    }

	    resetKeys(false);
	  }

	  /**
	   * Background, buttons and chat lines are drawn only when chatDirty; the option menu and tab
	   * bar are drawn every frame so the cursor and blinking stay current.
	   */
	  private void paintMenu(Graphics g)
	  {
	    if (chatDirty) {
	      chatDirty = false;
	      g.setColor(15005951);
	      g.fillRect(0, 0, 128, 128);
	      g.setColor(8433872);
	      g.fillRect(0, 110, 128, 18);

	      drawPicButton(g, 0, 0);
	      drawPicButton(g, 1, 1);
	      paintChatLines(g);
	    }

	    if (menuState == 0) {
	      int m = menuOptions.length;
	      // The menu's vertical position depends on the option count: 59 for three options, 76 for
	      // two.
	      drawOptionMenu(g, 0, m == 3 ? 59 : 76, menuOptions, menuCursor, true, false);
	    }

	    for (int i = 0; i < 3; ++i) {
	      g.setColor(8433872);
	      g.fillRect(tabX[i], 111, tabWidth[i], 16);

	      boolean bln = false;
	      byte b = 1;

	      if (i == 0) {
	        if (hallUnread) {
	          bln = true;
	        }
	      }
	      else if (i == 1) {
	        if (guildUnread) {
	          bln = true;
	        }
	      }
	      else if ((i == 2) && (whisperUnread)) {
	        bln = true;
	      }

	      // 有未读消息的频道标签闪烁
	      if (bln) {
	        b = 1;

	        if (blinkTick < 3) {
	          b = 2;
	        }
	      }

	      // With no guild, the guild tab's box and label are both skipped.
	      if ((i == 1) && (GameFlow.guildName.equals("无")))
	        continue;
	      // The current tab gets a framed solid fill; an unread tab gets a framed fill that
	      // alternates with blinkTick.
	      if (chatTab==i) {
	        g.setColor(0);
	        g.drawRect(tabX[i], 111, tabWidth[i] - 1, 15);//画矩形边框
	        g.setColor(6736896);
	        g.fillRect(tabX[i] + 1, 112, tabWidth[i] - 2, 14);
	      } else if (bln) {
	        g.setColor(0);
	        g.drawRect(tabX[i], 111, tabWidth[i] - 1, 15);

	        if (b == 1)
	          g.setColor(16763904);
	        else {
	          g.setColor(16711680);
	        }
	        g.fillRect(tabX[i] + 1, 112, tabWidth[i] - 2, 14);
	      }

	      // Label frame i of chatWordImage, placed 36 pixels apart.
	      drawImageClamped(g, chatWordImage, 10 + i * 36, 113, 36, 12, i);

	      // With a nested screen only the hall tab is drawn.
	      if (currentScreen != null)
	      {
	        break;
	      }
	    }

	    setFullClip(g);
	  }

	  /**
	   * Draws the current tab's lines from its scroll offset in 18-pixel rows, at most six.
	   */
	  private void paintChatLines(Graphics g)
	  {
	    Vector vector = null;
	    int i = 0;

	    int i1;
	    switch (chatTab)
	    {
	    case 0:
	      vector = hallChat;
	      i = hallScroll;
	      break;
	    case 1:
	      vector = guildChat;
	      i = guildScroll;
	      break;
	    case 2:
	      vector = whisperChat;
	      i = whisperScroll;
	    }

	    int j = vector.size();

	    if (j > 0) {
	      i1 = i + 6;

	      if (i1 > j) {
	        i1 = j - i;
	      }

	      int k = 0;
	      int m = 1;
	      for (int i2 = i; i2 < i1; ++i2) {
	    	  String str1 = (String)vector.elementAt(i2);
	        // '\uffff' 之前为发送者标记，之后为消息正文
	        int i4 = str1.indexOf('\uffff');
	        if (!(i4 == -1 )) {
	          g.setColor(0);
	          g.drawRect(0, m, 17, 17);
	          g.setColor(16777215);
	          g.fillRect(1, m + 1, 16, 16);
	          drawGlyphText(g, 0, m, str1.substring(0, i4));
	          k += 18;
	        }

	        drawDecoratedText(g, str1.substring(i4 + 1), k, m);

	        k = 0;
	        m += 18;
	      }

	      // The up and down arrows appear when lines are hidden above or below the window.
	      if (i > 0) {
	        drawDirectionImage(g, arrowImage, 116, 92, 0, false);
	      }

	      if (i1 < j)
	        drawDirectionImage(g, arrowImage, 116, 101, 1, false);
	    }
	  }

	  public final void appendChatMessage(String str)
	  {
	    Calendar calendar = Calendar.getInstance();
	    // Hour of day and minute from Calendar, not zero-padded: 9:05 becomes "-9:5- ".
	    int i = calendar.get(11);
	    int j = calendar.get(12);

	    String str1 = "";
	    Object localObject = null;

	    char c = str.charAt(0);
	    char c1 = str.charAt(1);

	    int n = str.indexOf('\uffff');

	    str1 = str.substring(2, n + 1);

	    str = new StringBuffer().append("-").append(i).append(":").append(j).append("- ").append(str.substring(n + 1)).toString();

	    switch (c) {
	    case '\003':
	    case '\000':
	      localObject = hallChat;

	      // A channel is marked unread only when its tab is not the one shown.
	      if (chatTab != 0) {
	        hallUnread = true;
	      }

	      break;
	    case '\001':
	      localObject = guildChat;

	      if (chatTab != 1) {
	        guildUnread = true;
	      }

	      break;
	    case '\002':
	      localObject = whisperChat;

	      if (chatTab != 2) {
	        whisperUnread = true;
	      }
	    }

	    wrapTextLines(str, (Vector)localObject, 128, true, c1, true, true);//换行
	    str = (String)((Vector)localObject).firstElement();
	    ((Vector)localObject).removeElementAt(0);
	    ((Vector)localObject).insertElementAt(new StringBuffer().append(str1).append(str).toString(), 0);

	    int m = ((Vector)localObject).size();

	    // 每个频道最多保留 50 行
	    if (m > 50) {
	      for (int i1 = 0; i1 < m - 50; ++i1)
	        ((Vector)localObject).removeElementAt(((Vector)localObject).size() - 1);
	    }

	    chatDirty = true;
	  }

	  /**
	   * Advances only when the tab has more than six lines, and stops where the last window is
	   * full; with 10 lines the offset stops at 4.
	   */
	  private void scrollDown() {
	    switch (chatTab) {
	    case 0:
	      int i = hallChat.size();

	      if (i > 6) {
	        ++hallScroll;

	        if (hallScroll + 6 > i)
	          hallScroll = (i - 6);
	      }
	      break;
	    case 1:
	      int j = guildChat.size();

	      if (j > 6) {
	        ++guildScroll;

	        if (guildScroll + 6 > j)
	          guildScroll = (j - 6);
	      }
	      break;
	    case 2:
	      int k = whisperChat.size();

	      if (k > 6) {
	        ++whisperScroll;

	        if (whisperScroll + 6 > k) {
	          whisperScroll = (k - 6);
	        }
	      }
	    }

	    clearUnreadFlag();
	    chatDirty = true;
	  }

	  /**
	   * Moves the offset back by one line, stopping at 0; like scrollDown, it clears the tab's
	   * unread flag and forces a redraw.
	   */
	  private void scrollUp() {
	    switch (chatTab)
	    {
	    case 0:
	      --hallScroll;

	      if (hallScroll < 0)
	        hallScroll = 0;
	      break;
	    case 1:
	      --guildScroll;

	      if (guildScroll < 0) {
	        guildScroll = 0;
	      }
	      break;
	    case 2:
	      --whisperScroll;

	      if (whisperScroll < 0)
	        whisperScroll = 0;
	    }

	    clearUnreadFlag();
	    chatDirty = true;
	  }

	  private void clearUnreadFlag() {
	    switch (chatTab) {
	    case 0:
	      hallUnread = false;

	      break;
	    case 1:
	      guildUnread = false;

	      break;
	    case 2:
	      whisperUnread = false;
	    }
	  }

	  /**
	   * A nested screen sends request 18 and hallLevel 0 sends 19. At hallLevel 10 the back key
	   * (flag true) asks for confirmation, while the menu option sends the return command at once.
	   * Other levels do nothing.
	   */
	  private static void confirmReturnToHall(boolean flag) {
	    if (currentScreen != null) {
	      GameFlow.sendRequest((byte)18, null, null);
	      return;
	    }

	    if (hallLevel == 0) {
	      GameFlow.sendRequest((byte)19, null, null);
	      return;
	    }

	    if (hallLevel == 10)
	    {
	      if (flag) {
	    	  GameFlow.showConfirm(new StringBuffer().append(String.valueOf('\001')).append('f').append("您是否要返回游戏大厅？").toString());
	      }
	      else {

	        GameFlow.sendCommand("20060");
	        GameFlow.sendRequest((byte)1, "...正在返回游戏大厅...", null);
	      }
	    }
	  }

	  /**
	   * Hall and guild open input through request 24 with the tab as the second char. The whisper
	   * tab first fetches the player list if it is empty, otherwise it sends request 21 with "2".
	   */
	  private static void sendChannelCommand(int idx) {
	    if ((idx == 0) || (idx == 1)) {
	      GameFlow.sendRequest((byte)24, String.valueOf('\026').concat(String.valueOf((char)idx)), null);
	    }
	    else if (idx == 2) {
	      if (onlinePlayers.size() == 0) {
	        GameFlow.sendCommand("20900");
	        GameFlow.sendRequest((byte)1, "...正在刷新在线玩家列表...", null);
	      } else {
	        GameFlow.sendRequest((byte)21, String.valueOf(2), null);
	      }

	    }

	  }

	  /**
	   * currentScreen must be set; unlike update and paint, this method does not check for null.
	   */
	  private static void enterCurrentScreen()
	  {
	    currentScreen.enter();
	  }

	  /**
	   * After exit, the screen stays current if it is a DoudizhuGame whose phase is not -1 or a
	   * GameScreen2 whose state is not -1; any other screen is cleared.
	   */
	  private static void exitCurrentScreen()
	  {
	    currentScreen.exit();

	    if ((!(currentScreen instanceof DoudizhuGame)) || (((DoudizhuGame)currentScreen).phase == -1))
	    {
	      if ((!(currentScreen instanceof GameScreen2)) || (((GameScreen2)currentScreen).state == -1))
	      {
	        currentScreen = null;
	      }
	    }
	  }

	  private static void updateCurrentScreen()
	  {
	    if (currentScreen != null)
	      currentScreen.update();
	  }

	  private static void paintCurrentScreen(Graphics g)
	  {
	    if (currentScreen != null)
	      currentScreen.paint(g);
	  }
}
