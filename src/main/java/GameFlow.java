/*
 * Runs the MIDlet and acts as the static controller for the whole program. startApp loads local
 * settings and shows the main menu. showScreen sends form ids to showForm and the other ids to
 * GameScreen.setScreen. Form commands go through commandAction and submit, which turn input into
 * commands for sendCommand. prepareConnection starts a reader thread that passes each readUTF
 * string to handleMessage. Under the GameScreen.instance lock, handleMessage either hands game
 * codes to the current BaseCanvas or updates lobby, friend and settings state before switching
 * screens.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * 程序的 MIDlet 和控制器：界面切换（画布界面交给 GameScreen.setScreen，输入窗体由这里建立）、
 * 提示队列、与服务器的连接、本地设置、音乐、帮助文字和玩家资料。全部成员都是静态的。
 *
 * 界面号：画布 0 主菜单，1 等待，3 头像，4 文字页，5 设置，7 帮助，8 我的地盘，9 资料，
 * 10 系统消息，11 宝物，12 好友，13 好友聊天，18 游戏，19 桌子房间，20 游戏大厅，21 排行 / 在线，
 * 22 聊天室，23 表情；窗体 2 注册，6 登录，14 好友聊天输入，15 添加好友，16 留言 / 签名，
 * 17 赠送宝物，24 大厅 / 公会 / 私聊发言，25 修改资料。
 *
 * 代码里看不到、由这里选定的发出命令（5 位命令号 + 内容，文字之间用 U+FFFE 分隔）：
 *   11010 登录          帐号 FFFE 密码
 *   20500 聊天室发言    (char)频道(0 大厅, 1 公会, 2 私聊) + 私聊对象昵称(其他频道为空) FFFE 内容
 *   28520 加好友        帐号（需要验证时再加 FFFE 验证信息）
 *   28550 好友聊天      好友 key FFFE 内容
 *   28560 给好友留言    好友 key FFFE 内容
 *   28565 赠送宝物      formatId(宝物 id) + 受赠人 key 或帐号
 *   28620 修改签名      签名
 *   28625 修改资料      (char)年龄 (char)生肖 (char)星座 (char)血型 职业 FFFE 手机号 FFFE 地区 FFFE 爱好
 * 注册成功（11000 的回复）即算已登录：之后 continueLogin 直接进入游戏大厅。
 * 收到的消息是 "1" + 5 位命令号 + 内容，由 handleMessage 解析。
 *
 * 由这里选定的回复和推送（stubs/GameServer.java 顶部有同一张表）。(c) 表示一个字符的数，
 * (2c) 表示 formatId 的两个字符：
 *   111000 注册结果    (c)0 + 资料 FFFE (c)更新 FFFE 下载地址 FFFE 公告，或 (c)1 + 原因；成功后显示注册成功页 4
 *                      （类型 6），有公告或更新时再显示文字页 14；更新 0 没有，1 可以跳过（可选更新或只有公告），2 必须更新
 *   111010 登录结果    同上；成功后 continueLogin（20060），密码错误等显示提示页 4（类型 4，回到登录窗体）
 *          资料 = (2c)积分 (2c)总局数 (2c)胜局 (2c)断线局 + 6 个头像字符
 *                 + 昵称 FFFE 性别 FFFE 俱乐部 FFFE 签名 FFFE 注册成功页的文字
 *   120060 游戏大厅    (2c)在线人数 + 游戏，游戏之间 FFFF；一个游戏 = 游戏记录 FFFE 分区 FFFE 分区…；
 *          一个分区 = 分区记录 FFFD 房间记录 FFFD 房间记录…（记录的格式见 GameScreen 的 getServerField、
 *          getStatusField、getRoomField）→ serverEntries、serverRooms、roomTables，界面 20
 *   120080 进入房间    (c)0 (c)桌数 (c)每桌座位数 (c)队数 (c)可以入座(1) + 座位记录（FFFD 分隔，空座 "0"，
 *          格式见 GameScreen.extractField）→ seatCells 等，界面 19；或 (c)1 + 原因（留在大厅）
 *   120090 房间跑马灯  [类型][0][颜色] FFFF 文字 → GameScreen.addMessage（游戏中进广播条）
 *   120120 座位变化    (c)事件 (c)座位号 + 座位记录 → GameScreen.applyMessage；事件 FFFF 记录更新（-1），
 *          0 坐下，1 座位已被占，2 离开座位，3 超时离开，4 准备，5 取消准备
 *   120600 设为默认房间的结果  文字（回到房间 19 显示）
 *   100100 提示        [类型][种类]文字 → GameScreen.promptQueue
 * 玩家之间的事（readPlayers）；好友记录、系统消息、宝物记录的格式见 GameScreen.getField、
 * handleMessageInput、handleInventoryInput：
 *   128500 好友列表（登录时）  key FFFB 好友记录，FFFF 分隔 → friendKeys、friendData、unreadCounts、chatHistories
 *   128505 新加的好友  key FFFB 好友记录（扩展资料标志 2：要用 28640 取）；好友改了扩展资料的公开 / 隐藏时
 *          也发来（标志 0 / 1），换掉已有的记录
 *   128510 好友在线状态  key FFFB [在线 1/0][在房间][游戏] 位置 → GameScreen.updateFriendEntry
 *   128520 加好友的结果  文字，提示在加好友之前的界面（FriendInfo.resultScreen）上；
 *          对方要验证时对方收到种类 4 的系统消息，回答 28610；加上以后没有加回的一方收到种类 5 的系统消息，
 *          发送人 = [对方的加好友方式][帐号] FFFB 昵称
 *   128530 已删除好友  key → 界面 12
 *   128540 追踪好友    文字 → 界面 12 上提示
 *   128550 好友聊天    好友 key FFFE 说话人 key FFFE 内容（自己发的也回来）→ chatHistories，未读计数
 *   128640 好友的扩展资料  key FFFB 好友记录（扩展资料标志 0 公开，1 隐藏）→ 界面 9（好友）
 *   128625 登录时的高级设置和扩展资料  (c)加好友 (c)扩展资料 (c)在线状态 + 28625 的内容
 *   128600 高级设置已保存  (c)加好友 (c)扩展资料 (c)在线状态 + 文字 → 设置键 3、4、7，再显示界面 5
 *   120700 系统消息列表（登录时）  [已读][id 高][id 低][类型][种类]文字，FFFF 分隔，新的在前 → messageList
 *   120710 新的系统消息  同一格式 → messageList 最前面，并作为提示显示
 *   120500 聊天室发言  [频道 0 大厅 1 公会 2 私聊][颜色] 头像字 FFFF 文字 → GameScreen.appendChatMessage
 *   120800 排行榜      [种类] + (2c)数值 (c)名次 昵称 FFFE …，第一项是自己 → 界面 21（1）
 *   120900 在线玩家    (c)人数 + 昵称 FFFE … → 界面 21（2）
 *   128570 装备栏      三条宝物记录 FFFE 分隔，空栏为 "" → equippedItems
 *   128595 宝物箱      宝物记录 FFFD 数量，FFFF 分隔 → inventoryNames、inventoryExtras，界面 11（未装备物品）；
 *          也是 28570、28580、28585、28565 的回复（之前发 128570，出错时发 100100）
 *   128590 宝物属性    文字 → 文字页 4（类型 11）
 *   109300 在线帮助列表  编号 FFFD 标题，FFFE 分隔 → onlineHelpIds、onlineHelpList，界面 7
 *   109310 一条在线帮助  文字 → 文字页 4（类型 8）
 *   14g0xx 游戏消息    交给 GameScreen.baseScreen.handleMessage；还没有游戏时按 g 建立游戏
 *          四人牌 146000-146075 由这里选定的部分：146000 [22] 为 0，146030 [0] 为轮号（GameScreen2 不读），
 *          结果的 B 段为空；全部格式见 stubs/TrickGame.java
 *          斗地主 143000-143075 由这里选定的部分：143000 [21] 为 0，143075 = (c)座 + 昵称：短语，结果的 B 段为空，
 *          空座的机器人开局时以 120120 事件 0 的座位记录发给这桌的人；全部格式见 stubs/Doudizhu.java
 *          派对游戏（g = 0 1 2 4 5 7 8 9）由这里选定的部分：14g000 的种子和参数（见 stubs/PartyGames.java 的
 *          layout），14g100 = (c)座 + 昵称：短语，14g010 / 14g011 的 B 段和文字为空；20400 取消准备的回复是
 *          120120 事件 5，30100 离开这桌的回复是 120080（回到房间 19）
 */
public final class GameFlow extends MIDlet implements CommandListener {

	// 正在运行的 MIDlet
	public static GameFlow midlet;

	// 当前界面号（画布或窗体）；GameScreen.setScreen 要在它更新之前调用
	public static byte currentState = -1;

	// 文字页 9 返回的界面
	public static byte returnScreen;

	// 表格数据（座位记录）的锁：网络线程写，画面线程读
	public static Object dataLock = new Object();

	// ---- 启动、更新与公告 ----
	public static String downloadUrl;
	/**
	 * Set from a registration reply when the update character equals 1.
	 */
	public static boolean optionalUpdate;
	/**
	 * True when the update character is 2 or the notice text is not empty.
	 */
	public static boolean hasNotice;
	/**
	 * Last notice text from a registration reply (texts[7] in readProfile's result).
	 */
	public static String noticeText;

	// ---- 自己的资料 ----
	public static String userId; // 帐号
	/**
	 * Filled by readProfile; it labels the player's own friend-chat lines and picks out the
	 * player's own private lines in the chat room.
	 */
	public static String userNickname; // 昵称
	/**
	 * Taken from the login form and sent with 11010.
	 */
	public static String password;
	public static String gender = "";
	/**
	 * readProfile overwrites this with the third text field of the profile.
	 */
	public static String guildName = "无"; // 俱乐部，"无" 表示没有
	/**
	 * Set to playerLevel / 3, so 0–10; used as the colour of the player's own friend-chat lines.
	 */
	public static int levelColor; // 等级颜色
	/**
	 * readProfile copies userId into this after each successful registration or login.
	 */
	public static String playerId = ""; // 打开宝物箱（28595）时发出的自己的 id
	public static int gamePoints; // 当前房间的游戏积分
	public static String signature = "";
	public static String idCard = ""; // 身份
	public static int lastCrystals;
	public static int totalCrystals;
	public static int totalOnlineMinutes;
	/**
	 * totalRounds, winRounds and breakRounds are each rebuilt by readProfile from a pair of
	 * characters via charsToInt.
	 */
	public static int totalRounds;
	public static int winRounds;
	public static int breakRounds;
	/**
	 * age, zodiac, starSign and bloodType are indexes into the name tables below, where index 0 is
	 * "保密". 28625 sends them as single characters.
	 */
	public static int age;
	public static int zodiac;
	public static int starSign;
	public static int bloodType;
	public static String occupation = "";
	public static String phoneNumber = "";
	public static String region = "";
	public static String hobby = "";
	/**
	 * Five characters from profile positions 9–13.
	 */
	public static String avatarPrefix = ""; // 头像字形串
	/**
	 * Character 14 of the profile, kept as its numeric value.
	 */
	public static int avatarCode; // 头像最后一个字形
	/**
	 * levelForScore(gamePoints), so in the range 0–30.
	 */
	public static int playerLevel; // 进房间时比较的等级
	public static int gameIconIndex; // 所选游戏大厅项的图标号

	// 设置界面的键表（每个字符一个键）；null 时用该模式的默认键表
	public static String settingKeyTable;

	// ---- 每局的统计（各游戏在结果里累加） ----
	public static int myScore; // 积分
	public static int myRounds; // 胜局计数 1
	public static int myWins; // 胜局计数 2
	public static int gamesPlayed; // 总局数
	public static int lossCount; // 负局数
	public static int myCrystals; // 本次水晶
	public static int myCrystalsTotal; // 水晶合计

	// ---- 设置 ----
	public static boolean musicEnabled = true; // 音乐 / 音效开关
	/**
	 * Mirrors setting key 1; applyFlags refreshes it whenever settings change.
	 */
	public static boolean autoMagic; // 自动发送魔法

	// 键 0-2 是本地设置，高级设置里的 5、6 也存在手机上；3、4、7 是服务器上的设置（28600）
	public static String[] settingNames = {"背景音乐", "自动发送魔法", "座位称呼",
			"添加好友", "扩展资料", "接收私聊", "接收留言", "在线状态"};
	/**
	 * Only key 2 has value labels; the other entries are null.
	 */
	public static String[][] settingValueLabels = {null, null, {"：1号 2号…", "：东 南 西 北"},
			null, null, null, null, null};
	public static String[][] settingOptions = {{"关", "开"}, {"关", "开"}, {"数字", "方位"},
			{"允许", "验证", "拒绝"}, {"公开", "隐藏"}, {"接收", "拒绝"}, {"接收", "拒绝"}, {"显示", "隐藏"}};
	/**
	 * Indexed by setting key; each value is an index into that key's settingOptions row. The
	 * defaults are music on and everything else at option 0.
	 */
	private static int[] settingValues = {1, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * The order here is the byte order of the stored record, so saveSettings and loadSettings must
	 * agree on it.
	 */
	private static final int[] LOCAL_SETTINGS = {0, 1, 2, 5, 6}; // 存在手机上的键
	/**
	 * The order matches the three leading characters of 128600 and 128625, which applySettings
	 * writes to keys 3, 4 and 7 in turn.
	 */
	private static final int[] SERVER_SETTINGS = {3, 4, 7}; // 28600 发出的三项（界面上第 0、1、4 项）
	private static final String SETTINGS_STORE = "settings";

	// ---- 帮助 ----
	public static String[] helpQuestions = {"如何注册？", "如何开始游戏？", "什么是水晶？",
			"如何添加好友？", "如何聊天？", "如何关闭音乐？"};
	/**
	 * Answers parallel to helpQuestions, index for index.
	 */
	public static String[] helpAnswers = {
			"在主菜单选择“注册”，填写帐号、昵称、密码和性别，再选好头像即可。",
			"登录后进入游戏大厅，选择房间和桌子坐下，同桌玩家都准备后游戏开始。",
			"水晶是游戏胜利的奖励，可以在个人资料里查看。",
			"在“我的地盘”-“好友”里选择添加好友，输入对方帐号。",
			"在房间里进入聊天室，可以在大厅、公会和私聊频道发言。",
			"在主菜单的“设置”里把背景音乐设为“关”。"};
	// 分类 0 常见问题，1 在线帮助（收到 09300 的回复后填写），2 联系我们
	public static String[][] helpTitles = {helpQuestions, new String[0], {"客服电话", "WAP网站"}};
	/**
	 * onlineHelpList and onlineHelpIds are filled together by 109300, so the same index gives a
	 * title and its id.
	 */
	public static String[] onlineHelpList; // null 表示还没有取过在线帮助列表
	public static String[] onlineHelpIds;
	// “我的地盘”六个入口的说明
	public static String[] helpTopicTitles = {"个人资料：查看自己的资料和战绩。",
			"好友：好友列表、聊天和添加好友。", "我的宝物：查看、装备和赠送宝物。",
			"系统消息：系统通知和好友请求。", "高级设置：修改保存在服务器上的设置。",
			"帮助：常见问题、在线帮助和联系方式。"};

	/**
	 * Eleven titles cover level / 3 for levels 0–30, which gives 0–10.
	 */
	private static final String[] RANK_TITLES = {"新手", "学徒", "见习", "熟手", "能手", "高手",
			"精英", "大师", "宗师", "传奇", "至尊"};
	/**
	 * Index 0 "保密" is also the value the name lookups below return for out-of-range codes.
	 */
	private static final String[] ZODIAC_NAMES = {"保密", "鼠", "牛", "虎", "兔", "龙", "蛇", "马",
			"羊", "猴", "鸡", "狗", "猪"};
	private static final String[] STAR_SIGN_NAMES = {"保密", "白羊座", "金牛座", "双子座", "巨蟹座",
			"狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};
	private static final String[] BLOOD_TYPE_NAMES = {"保密", "A型", "B型", "O型", "AB型", "其他"};

	// ---- 图片 ----
	public static Image wideGlyphs; // 大于 U+FA00 的字形（帧 = 字符 - 64001）
	/**
	 * Cached after the first loadGlyphSheet call.
	 */
	private static Image glyphSheet; // 18x18 字形图

	// ---- 网络 ----
	static DataOutputStream out;
	/**
	 * Besides reading, this field tells the reader thread whether its stream is still the current
	 * one (see readMessages).
	 */
	private static DataInputStream in;
	/**
	 * Closed together with the two streams in closeConnection.
	 */
	private static StreamConnection connection;

	// ---- 音乐 ----
	private static Player music;

	// ---- 窗体 ----
	private static final Form[] forms = new Form[26];
	/**
	 * These three commands are shared by every form; commandAction tells them apart by identity.
	 */
	private static Command okCommand; // 第一次建窗体时建立
	private static Command backCommand;
	private static Command emotionCommand;
	private static String chatKey; // 14：聊天的好友
	/**
	 * Taken from the first character of b when form 15 is built; default 12.
	 */
	private static byte friendReturn = 12; // 15：返回的界面
	private static char friendMode = 3; // 15：0 直接添加，1 需要验证，3 输入帐号
	private static String messageKey; // 16：留言的好友（null 为修改签名）
	private static byte messageReturn = 12; // 16：返回的界面
	private static int chatChannel; // 24：0 大厅，1 公会，2 私聊
	private static String chatTarget; // 24：私聊对象
	private static byte chatReturn = 22; // 24：返回的界面

	/**
	 * Compared by show() so that a displayable already requested is not set again.
	 */
	private static Displayable shown; // 最后显示的界面
	/**
	 * The platform calls startApp again when resuming after pauseApp, so this flag separates the
	 * first start from a resume.
	 */
	private boolean started;

	/**
	 * On first start, resets the display bookkeeping, loads stored settings and opens the main
	 * menu; on resume, shows the last requested screen again.
	 */
	protected void startApp() {
		if (!started) {
			started = true;
			midlet = this;
			shown = null; // 新的 MIDlet 有自己的 Display
			currentState = -1;
			loadSettings();
			showScreen((byte) 0, null, null);
		} else if (shown != null) {
			Display.getDisplay(this).setCurrent(shown);
		}
	}

	/**
	 * Music stops whenever the application is paused; nothing restarts it here on resume.
	 */
	protected void pauseApp() {
		stopMusic();
	}

	/**
	 * Stops music and drops the server connection; both calls tolerate a state that is already
	 * closed.
	 */
	protected void destroyApp(boolean unconditional) {
		stopMusic();
		closeConnection();
	}

	// 退出程序
	public static void exitApp() {
		// Calls destroyApp itself because notifyDestroyed does not invoke it.
		if (midlet != null) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	// ================= 界面切换 =================

	// 切换界面：a、b 是该界面的参数（见上面的界面表）
	public static void showScreen(byte id, String a, String b) {
		// Form ids leave early, so the canvas path below never runs for them.
		if (isForm(id)) {
			showForm(id, a, b);
			return;
		}
		switch (id) {
		case 1: // 等待界面的文字
			GameScreen.statusText = a;
			break;
		case 4: // 文字页：a 页面类型，b 文字
			if (a != null) {
				// The parameters travel as strings, so "4" becomes page type 4; a null a keeps the
				// previous values for the screen.
				GameScreen.pageType = (byte) Integer.parseInt(a);
				GameScreen.pageText = b;
			}
			break;
		case 5: // 设置：a 模式（0 本地，1 高级），b 键表
			if (a != null) {
				GameScreen.settingsMode = (byte) Integer.parseInt(a);
				// The key table comes from b when it is given, otherwise from the default for the
				// mode (see settingKeys).
				GameScreen.setupKeys = settingKeys(GameScreen.settingsMode, b);
			}
			break;
		case 7: // 帮助：从哪里来（0 主菜单，1 我的地盘）
			if (a != null) {
				GameScreen.helpOrigin = (byte) Integer.parseInt(a);
			}
			break;
		case 9: // 资料：0 自己，1 好友，2 座位上的玩家
			if (a != null) {
				GameScreen.profileMode = (byte) Integer.parseInt(a);
			}
			break;
		case 21: // 列表：0 排行菜单，1 排行，2 在线玩家
			if (a != null) {
				GameScreen.rankListMode = (byte) Integer.parseInt(a);
			}
			break;
		default:
			break;
		}
		// setScreen runs before currentState changes, so setScreen can still see the screen being
		// left.
		GameScreen screen = GameScreen.setScreen(id);
		currentState = id;
		show(screen);
	}

	// 回到某界面并显示一条提示
	public static void showNotice(byte id, String text) {
		// A form gets a modal Alert that returns to it; a canvas screen instead gets a queued
		// prompt, type 1 and kind 0, that GameScreen draws.
		if (isForm(id)) {
			showScreen(id, null, null);
			alertOn(forms[id], text);
		} else {
			showAlert("\1\0" + text);
			showScreen(id, null, null);
		}
	}

	// 提示排队：[类型][种类]文字，GameScreen 逐条显示
	public static void showAlert(String prompt) {
		GameScreen.promptQueue.addElement(prompt);
	}

	private static boolean isForm(byte id) {
		// The eight form ids from the screen table; every other id is a GameScreen canvas state.
		return id == 2 || id == 6 || id == 14 || id == 15 || id == 16 || id == 17 || id == 24 || id == 25;
	}

	// setCurrent 是异步的，getCurrent 要等它执行后才变；对已经显示的画面再 setCurrent 会在 showNotify
	// 之后补一个 hideNotify，停掉 GameScreen 的画面线程。所以只和上次要求显示的界面比较。
	private static synchronized void show(Displayable d) {
		// Synchronized because both the reader thread and the UI thread switch screens.
		if (midlet != null && shown != d) {
			Display.getDisplay(midlet).setCurrent(d);
		}
		shown = d;
	}

	/**
	 * FOREVER makes the user dismiss the alert; setCurrent(alert, next) then shows next.
	 */
	private static void alertOn(Displayable next, String text) {
		if (midlet != null) {
			Alert alert = new Alert("提示", text, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(alert, next);
		}
	}

	// ================= 输入窗体 =================

	// a、b 都为空时重新显示已有的窗体（例如从表情界面回来）；注册和登录窗体一直保留
	private static void showForm(byte id, String a, String b) {
		Form f = forms[id];
		// Forms 2 and 6 are always reused once built, so typed text survives going back. The
		// others are reused only when both a and b are null, for example on return from the
		// emotion screen. Forms 17 and 25 are always rebuilt so they show the current gift and
		// profile values.
		boolean keep = f != null && (id == 2 || id == 6 || (a == null && b == null && id != 17 && id != 25));
		if (!keep) {
			// Created once, on the first form build, and then reused.
			if (okCommand == null) {
				okCommand = new Command("确定", Command.OK, 1);
				backCommand = new Command("返回", Command.BACK, 2);
				emotionCommand = new Command("表情", Command.SCREEN, 3);
			}
			f = buildForm(id, a, b);
			f.addCommand(okCommand);
			f.addCommand(backCommand);
			if (id == 14 || id == 24) {
				f.addCommand(emotionCommand);
			}
			f.setCommandListener(midlet);
			forms[id] = f;
		}
		// Set here because showScreen returns before its own currentState update for forms.
		currentState = id;
		show(f);
	}

	/**
	 * The item order in each form is fixed because submit reads the items back by index.
	 */
	private static Form buildForm(byte id, String a, String b) {
		Form f;
		switch (id) {
		case 2: // 注册
			f = new Form("注册新用户");
			f.append(new TextField("帐号：", "", 16, TextField.ANY));
			f.append(new TextField("昵称：", "", 16, TextField.ANY));
			f.append(new TextField("密码：", "", 16, TextField.ANY | TextField.PASSWORD));
			f.append(new ChoiceGroup("性别：", Choice.EXCLUSIVE, new String[] {"男", "女"}, null));
			break;
		case 6: // 登录
			f = new Form("用户登录");
			// Prefilled with the last account used, so a failed login returns with the account
			// already filled in.
			f.append(new TextField("帐号：", userId == null ? "" : userId, 16, TextField.ANY));
			f.append(new TextField("密码：", "", 16, TextField.ANY | TextField.PASSWORD));
			break;
		case 14: // 好友聊天：a 好友 key，b 标题
			chatKey = a;
			// The ChatInputForm constructor replaces ChatInputForm.inputField, which submit reads
			// for form 14.
			f = new ChatInputForm(b == null ? "好友聊天" : b);
			break;
		case 15: // 添加好友：a 帐号，b = (char)返回界面 + (char)方式 + 名字
			friendReturn = (b != null && b.length() > 0) ? (byte) b.charAt(0) : 12;
			friendMode = (b != null && b.length() > 1) ? b.charAt(1) : 3;
			f = new Form("添加好友");
			f.append(new TextField("对方帐号：", a == null ? "" : a, 20, TextField.ANY));
			// Only mode 1 has the verification field at index 1; submit reads it only in that
			// mode.
			if (friendMode == 1) {
				f.append(new TextField("验证信息：", "", 30, TextField.ANY));
			}
			if (b != null && b.length() > 2) {
				f.append(new StringItem("玩家：", b.substring(2)));
			}
			break;
		case 16: // 留言：a 好友 key，b = (char)返回界面 + 名字；a 为空时修改签名
			messageKey = a;
			messageReturn = (b != null && b.length() > 0) ? (byte) b.charAt(0) : 12;
			if (a != null) {
				// Everything in b after the return-screen character is the friend's display name.
				f = new Form("留言给" + (b != null && b.length() > 1 ? b.substring(1) : ""));
				f.append(new TextField("内容：", "", 50, TextField.ANY));
			} else {
				f = new Form("个性签名");
				f.append(new TextField("签名：", signature, 30, TextField.ANY));
			}
			break;
		case 17: // 赠送宝物：用 GiftInfo
			f = new Form("赠送宝物");
			f.append(new StringItem("宝物：", GiftInfo.itemName == null ? "" : GiftInfo.itemName));
			// When GiftInfo names a recipient, index 1 is a read-only StringItem; otherwise it is
			// the account field that submit reads.
			if (GiftInfo.target != null) {
				f.append(new StringItem("受赠人：", GiftInfo.targetName));
			} else {
				f.append(new TextField("受赠人帐号：", "", 20, TextField.ANY));
			}
			break;
		case 24: // 聊天室发言：a = (char)返回界面 + (char)频道，b 私聊对象
			chatReturn = (a != null && a.length() > 0) ? (byte) a.charAt(0) : 22;
			chatChannel = (a != null && a.length() > 1) ? a.charAt(1) : 0;
			chatTarget = b;
			f = new MessageInputForm(chatChannel == 1 ? "公会聊天"
					: chatChannel == 2 ? "私聊：" + b : "大厅聊天");
			break;
		default: // 25 修改资料
			f = new Form("修改资料");
			// NUMERIC and at most 3 digits; submit falls back to 0 when parsing fails.
			f.append(new TextField("年龄：", String.valueOf(age), 3, TextField.NUMERIC));
			f.append(choice("生肖：", ZODIAC_NAMES, zodiac));
			f.append(choice("星座：", STAR_SIGN_NAMES, starSign));
			f.append(choice("血型：", BLOOD_TYPE_NAMES, bloodType));
			f.append(new TextField("职业：", occupation, 16, TextField.ANY));
			f.append(new TextField("手机号：", phoneNumber, 16, TextField.ANY));
			f.append(new TextField("地区：", region, 16, TextField.ANY));
			f.append(new TextField("爱好：", hobby, 30, TextField.ANY));
			break;
		}
		return f;
	}

	/**
	 * A stored code outside the table leaves the group at its default selection.
	 */
	private static ChoiceGroup choice(String label, String[] names, int selected) {
		ChoiceGroup group = new ChoiceGroup(label, Choice.POPUP, names, null);
		if (selected >= 0 && selected < names.length) {
			group.setSelectedIndex(selected, true);
		}
		return group;
	}

	/**
	 * Trims the input, so text made only of spaces counts as empty in the checks in submit.
	 */
	private static String text(Form f, int index) {
		return ((TextField) f.get(index)).getString().trim();
	}

	private static int selected(Form f, int index) {
		return ((ChoiceGroup) f.get(index)).getSelectedIndex();
	}

	// 所有窗体共用的命令处理
	public void commandAction(Command c, Displayable d) {
		// Finds which form fired the command by identity; a displayable not in forms, such as an
		// Alert, is ignored.
		byte id = 0;
		while (id < forms.length && forms[id] != d) {
			id++;
		}
		if (id == forms.length) {
			return;
		}
		Form f = forms[id];
		if (c == emotionCommand) { // 表情界面插入后回到这个窗体
			// The emotion screen inserts into this form and returns to it. showForm reuses it
			// because a and b are null, so the typed text is kept.
			GameScreen.emotionTarget = id;
			showScreen((byte) 23, null, null);
		} else if (c == backCommand) {
			goBack(id);
		} else if (c == okCommand) {
			submit(id, f);
		}
	}

	/**
	 * Each form goes back to the screen it recorded when it was built; 17 also forgets the
	 * selected gift.
	 */
	private static void goBack(byte id) {
		switch (id) {
		case 14:
			showScreen((byte) 13, null, null);
			break;
		case 15:
			showScreen(friendReturn, null, null);
			break;
		case 16:
			showScreen(messageReturn, null, null);
			break;
		case 17:
			clearGift();
			showScreen((byte) 11, null, null);
			break;
		case 24:
			showScreen(chatReturn, null, null);
			break;
		case 25:
			showScreen((byte) 9, "0", null);
			break;
		default: // 2 注册，6 登录
			showScreen((byte) 0, null, null);
			break;
		}
	}

	/**
	 * Sends the command for the form and moves on. Failed checks raise an alert on the same form
	 * and return early.
	 */
	private static void submit(byte id, Form f) {
		String s;
		switch (id) {
		case 2: // 注册：资料交给头像界面
			if (text(f, 0).length() == 0 || text(f, 1).length() == 0 || text(f, 2).length() == 0) {
				alertOn(f, "请填写完整的注册信息！");
				return;
			}
			// The connection is opened at this point so that a failure can be shown on the
			// registration form before the avatar screen opens.
			prepareConnection();
			if (out == null) {
				alertOn(f, "无法连接到服务器！");
				return;
			}
			// The registration data is kept in GameScreen fields for the avatar screen (3), which
			// comes next.
			GameScreen.account = text(f, 0);
			GameScreen.nickName = text(f, 1);
			GameScreen.registerPassword = text(f, 2); // 密码
			GameScreen.gender = selected(f, 3) == 0 ? "男" : "女";
			showScreen((byte) 3, null, null);
			break;
		case 6: // 登录
			if (text(f, 0).length() == 0 || text(f, 1).length() == 0) {
				alertOn(f, "请输入帐号和密码！");
				return;
			}
			// userId is stored before connecting; readProfile later copies it into playerId.
			userId = text(f, 0);
			password = text(f, 1);
			prepareConnection();
			if (out == null) {
				alertOn(f, "无法连接到服务器！");
				return;
			}
			showScreen((byte) 1, "...正在登录...", null);
			sendCommand("11010" + userId + '\uFFFE' + password);
			break;
		case 14: // 好友聊天
			// Reads the untrimmed text; an empty entry sends nothing but still returns to screen
			// 13.
			s = ChatInputForm.inputField.getString();
			if (s.length() > 0) {
				sendCommand("28550" + chatKey + '\uFFFE' + s);
				ChatInputForm.inputField.setString("");
			}
			showScreen((byte) 13, null, null);
			break;
		case 15: // 添加好友
			s = text(f, 0);
			if (s.length() == 0) {
				alertOn(f, "请输入对方帐号！");
				return;
			}
			// Set before sending so the 128520 reply shows its text on the screen the player came
			// from.
			FriendInfo.resultScreen = friendReturn; // 结果回到这里
			if (!friendListFull(friendReturn)) {
				showScreen((byte) 1, "...正在添加好友...", null);
				// The verification text is appended only in mode 1; no reply is awaited when the
				// list is full, because friendListFull has already shown its notice.
				sendCommand("28520" + s + (friendMode == 1 ? "\uFFFE" + text(f, 1) : ""));
			}
			break;
		case 16: // 留言或签名
			s = text(f, 0);
			if (messageKey != null) {
				if (s.length() == 0) {
					alertOn(f, "请输入留言内容！");
					return;
				}
				sendCommand("28560" + messageKey + '\uFFFE' + s);
			} else {
				// The signature is updated locally at once; 28620 gets no handled reply.
				signature = s;
				sendCommand("28620" + s);
			}
			showScreen(messageReturn, null, null);
			break;
		case 17: // 赠送宝物
			// Uses the preset recipient key if there is one, otherwise the typed account in item 1
			// (item 0 is the item label).
			s = GiftInfo.target != null ? GiftInfo.target : text(f, 1);
			if (GiftInfo.itemName == null || s.length() == 0) {
				alertOn(f, "请选择宝物和受赠人！");
				return;
			}
			// clearGift leaves GiftInfo.itemId untouched, so formatId below still has the item id.
			clearGift();
			showScreen((byte) 1, "...正在赠送宝物...", null);
			sendCommand("28565" + formatId(GiftInfo.itemId) + s);
			break;
		case 24: // 聊天室发言
			s = MessageInputForm.inputField.getString();
			if (s.length() > 0) {
				sendCommand("20500" + (char) chatChannel + (chatTarget == null ? "" : chatTarget) + '\uFFFE' + s);
				MessageInputForm.inputField.setString("");
			}
			showScreen(chatReturn, null, null);
			break;
		default: // 25 修改资料
			try {
				age = Integer.parseInt(text(f, 0));
			} catch (NumberFormatException e) {
				age = 0;
			}
			zodiac = selected(f, 1);
			starSign = selected(f, 2);
			bloodType = selected(f, 3);
			occupation = text(f, 4);
			phoneNumber = text(f, 5);
			region = text(f, 6);
			hobby = text(f, 7);
			// Each of the four numbers goes out as one character, followed by four texts separated
			// by U+FFFE.
			sendCommand("28625" + (char) age + (char) zodiac + (char) starSign + (char) bloodType
					+ occupation + '\uFFFE' + phoneNumber + '\uFFFE' + region + '\uFFFE' + hobby);
			showScreen((byte) 9, "0", null);
			break;
		}
	}

	/**
	 * Clears the preset recipient and the item name so the next form 17 starts empty; itemId
	 * stays.
	 */
	private static void clearGift() {
		GiftInfo.target = null;
		GiftInfo.targetName = null;
		GiftInfo.itemName = null;
	}

	// 好友已满时提示并回到 screen，返回 true（这时不发 28520）
	public static boolean friendListFull(int screen) {
		// 50 friends is the limit; at that size the notice is shown on the given screen.
		if (GameScreen.friendKeys.size() >= 50) {
			showNotice((byte) screen, "好友数量已达上限，不能再添加好友！");
			return true;
		}
		return false;
	}

	// 注册成功（或可选更新之后）：进入游戏大厅
	public static void continueLogin() {
		// Shows the waiting screen before sending; the 120060 reply replaces it with the game
		// hall.
		showScreen((byte) 1, "...正在进入游戏大厅...", null);
		sendCommand("20060");
	}

	// 文字页 3 之后：回到主菜单
	public static void continueStartup() {
		showScreen((byte) 0, null, null);
	}

	// ================= 网络 =================

	// 打开与服务器的连接（已打开时什么也不做）；地址取应用属性 Server-Host / Server-Port
	public static synchronized void prepareConnection() {
		// An open connection is reused; callers check out == null afterwards to detect failure.
		if (out != null) {
			return;
		}
		// The defaults apply when the application property is missing or empty.
		String host = property("Server-Host", "127.0.0.1");
		String port = property("Server-Port", "9100");
		try {
			connection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
			in = connection.openDataInputStream();
			out = connection.openDataOutputStream();
		} catch (Exception e) {
			// Leaves out null, which the register and login forms test to show their error.
			closeConnection(); // 注册、登录窗体会提示连不上
			return;
		}
		// The thread keeps its own stream reference so it can tell later whether it still owns the
		// connection.
		final DataInputStream input = in;
		new Thread() {
			public void run() {
				readMessages(input);
			}
		}.start();
	}

	/**
	 * Returns the fallback before the MIDlet exists or when the property is empty.
	 */
	private static String property(String name, String fallback) {
		String value = midlet == null ? null : midlet.getAppProperty(name);
		return value == null || value.length() == 0 ? fallback : value;
	}

	// 读线程：每条消息一个 readUTF 字符串
	private static void readMessages(DataInputStream input) {
		try {
			while (true) {
				// Blocks until a whole message arrives. A RuntimeException in one message is
				// printed and skipped, so the loop goes on.
				String msg = input.readUTF();
				try {
					handleMessage(msg);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// 连接已断开
		}
		// Reports the loss only if no newer connection has replaced this stream, so an old reader
		// thread cannot close a new connection.
		if (in == input) {
			connectionLost();
		}
	}

	// 连接断开：提示，正在等回复时回到主菜单
	private static void connectionLost() {
		// Closes everything first so sendCommand drops further commands. The player is sent to the
		// main menu only when a reply was being awaited.
		closeConnection();
		showAlert("\1\0与服务器的连接已断开！");
		if (currentState == 1) {
			showScreen((byte) 0, null, null);
		}
	}

	// 读线程交来的一条消息："1" + 5 位命令号 + 内容（命令号见顶部的表）
	static void handleMessage(String msg) {
		// Strings shorter than six characters or not starting with '1' are ignored.
		if (msg.length() < 6 || msg.charAt(0) != '1') {
			return;
		}
		int code;
		try {
			// The leading '1' is part of the number: "1120060…" gives code 120060, and the payload
			// starts at index 6.
			code = Integer.parseInt(msg.substring(0, 6));
		} catch (NumberFormatException e) {
			return;
		}
		String p = msg.substring(6);
		// The game number is the thousands digit: 143075 gives (143075 / 1000) % 10 = 3, which
		// creates DoudizhuGame.
		if (code >= 140000 && code <= 149999) { // 游戏消息，和画面线程的一帧不交错
			synchronized (GameScreen.instance) {
				if (GameScreen.baseScreen == null) {
					// The first game message after entering a game creates the canvas; later
					// messages reuse it until something clears baseScreen.
					GameScreen.baseScreen = newGame((code / 1000) % 10);
				}
				GameScreen.baseScreen.handleMessage(code, p);
			}
			return;
		}
		// 大厅的回复在画面线程的一帧之外处理：发出命令并切到等待界面 1 的那一帧结束后才换界面
		synchronized (GameScreen.instance) {
			hallMessage(code, p);
		}
	}

	/**
	 * Dispatches hall replies by code; unknown codes are ignored.
	 */
	private static void hallMessage(int code, String p) {
		switch (code) {
		case 100100: // 提示
			showAlert(p);
			break;
		case 111000: // 注册结果
		case 111010: // 登录结果
			// A non-zero status character means failure: text page type 5 for registration, 4 for
			// login, showing the reason.
			if (p.charAt(0) != 0) {
				showScreen((byte) 4, code == 111000 ? "5" : "4", p.substring(1));
			} else {
				String[] texts = readProfile(p);
				if (code == 111000) { // 之后的文字页 14：公告和更新
					// texts[5] is the update character, texts[6] the download address and texts[7]
					// the notice.
					optionalUpdate = texts[5].charAt(0) == 1;
					hasNotice = texts[5].charAt(0) == 2 || texts[7].length() > 0;
					downloadUrl = texts[6];
					noticeText = texts[7];
					// Page type 6 shows the registration text from the profile.
					showScreen((byte) 4, "6", texts[4]);
				} else {
					continueLogin();
				}
			}
			break;
		case 120060: // 游戏大厅
			readHall(p);
			showScreen((byte) 20, null, null);
			break;
		case 120080: // 进入房间
			// A refused room entry stays in the hall and shows the reason there.
			if (p.charAt(0) != 0) {
				showNotice((byte) 20, p.substring(1));
			} else {
				readRoom(p);
				showScreen((byte) 19, null, null);
			}
			break;
		case 120090: // 房间跑马灯
			// While a game canvas exists, the notice joins the game's broadcast-bar queue rather
			// than the room list.
			if (GameScreen.baseScreen != null) {
				BaseCanvas.noticeQueue.addElement(p);
			} else {
				GameScreen.instance.addMessage(p);
			}
			break;
		case 120120: // 座位变化：事件 FFFF 即 -1
			// Casting the event character to short turns 0xFFFF into -1, the record-update event.
			GameScreen.instance.applyMessage(p.substring(1), (short) p.charAt(0));
			break;
		case 120600: // 设为默认房间
			showNotice((byte) 19, p);
			break;
		case 109300: // 玩家之间的事（见 readPlayers）
		case 109310:
		case 120500:
		case 120700:
		case 120710:
		case 120800:
		case 120900:
		case 128500:
		case 128505:
		case 128510:
		case 128520:
		case 128530:
		case 128540:
		case 128550:
		case 128570:
		case 128590:
		case 128595:
		case 128600:
		case 128625:
		case 128640:
			readPlayers(code, p);
			break;
		default:
			break;
		}
	}

	// 玩家之间的回复和推送：在线帮助、聊天室、系统消息、排行、好友、好友聊天、宝物、高级设置和扩展资料。
	// 数据在画面的锁里改，界面在锁外切换
	private static void readPlayers(int code, String p) {
		// Help lists and the equipment bar use U+FFFE between entries; every other code here uses
		// U+FFFF.
		String[] f = split(p, code == 109300 || code == 128570 ? '\uFFFE' : '\uFFFF');
		GameScreen screen = GameScreen.instance;
		// id stays -1 when the code only updates data and no screen switch is needed.
		byte id = -1; // 要显示的界面
		String a = null;
		String notice = null; // 在界面上提示的文字
		// State changes happen under the screen's lock so a frame never sees half-updated lists;
		// screen switching waits until after the lock.
		synchronized (screen) {
			switch (code) {
			case 109300: // 在线帮助列表：编号 FFFD 标题，FFFE 分隔
				onlineHelpIds = new String[f.length];
				onlineHelpList = new String[f.length];
				for (int i = 0; i < f.length; i++) {
					// Each entry must contain U+FFFD; the id is the part before it and the title
					// the part after.
					onlineHelpIds[i] = f[i].substring(0, f[i].indexOf('\uFFFD'));
					onlineHelpList[i] = f[i].substring(f[i].indexOf('\uFFFD') + 1);
				}
				// Help category 1 now lists the titles just received.
				helpTitles[1] = onlineHelpList;
				screen.helpCategory = 1;
				id = 7;
				break;
			case 109310: // 一条在线帮助
				id = 4;
				a = "8";
				break;
			case 120500: // 聊天室发言；拒绝私聊（键 5）时不显示别人的私聊
				// Shows non-private lines, and all lines while key 5 is 0 (receive). Otherwise
				// only private lines whose text after U+FFFF starts with the player's nickname
				// followed by "对" are shown.
				if (p.charAt(0) != 2 || settingValues[5] == 0
						|| p.startsWith(userNickname + "对", p.indexOf('\uFFFF') + 1)) {
					screen.appendChatMessage(p);
				}
				break;
			case 120700: // 系统消息列表（登录时），新的在前
				GameScreen.messageList.removeAllElements();
				GameScreen.unreadMessageCount = 0;
				screen.messageRow = 0;
				screen.messageTop = 0;
				// split("") returns one empty element, so the length check keeps an empty list
				// empty.
				for (int i = 0; p.length() > 0 && i < f.length; i++) {
					addMessage(f[i], false);
				}
				break;
			case 120710: // 新的系统消息：放在最前面，并作为提示显示
				addMessage(p, true);
				break;
			case 120800: // 排行榜
			case 120900: // 在线玩家
				GameScreen.rankListData = p;
				id = 21;
				a = code == 120800 ? "1" : "2";
				break;
			case 128500: // 好友列表（登录时）；上一个帐号的宝物也不再显示
				// Everything kept per account is reset here, since the friend list arrives once
				// per login.
				GameScreen.inventoryNames.removeAllElements();
				GameScreen.inventoryExtras.removeAllElements();
				screen.inventoryTab = 0;
				GameScreen.friendKeys.removeAllElements();
				GameScreen.friendData.clear();
				GameScreen.unreadCounts.clear();
				GameScreen.chatHistories.clear();
				GameScreen.unreadChatCount = 0;
				screen.friendTop = 0;
				screen.friendRow = 0;
				for (int i = 0; p.length() > 0 && i < f.length; i++) {
					putFriend(f[i]);
				}
				break;
			case 128505: // 新加的好友
				putFriend(p);
				break;
			case 128510: // 好友的在线状态
				screen.updateFriendEntry(p);
				break;
			case 128520: // 加好友的结果，回到加好友之前的界面
				// The screen recorded by the add-friend form or by the system-message handling.
				id = (byte) FriendInfo.resultScreen;
				notice = p;
				break;
			case 128530: // 已删除的好友
				GameScreen.friendKeys.removeElement(p);
				GameScreen.friendData.remove(p);
				GameScreen.chatHistories.remove(p);
				// Takes the deleted friend's unread count off the total before the entry is
				// dropped.
				if (GameScreen.unreadCounts.get(p) != null) {
					GameScreen.unreadChatCount -= Integer.parseInt((String) GameScreen.unreadCounts.remove(p));
				}
				screen.friendTop = 0;
				screen.friendRow = 0;
				id = 12;
				break;
			case 128540: // 追踪好友的结果
				id = 12;
				notice = p;
				break;
			case 128550: // 好友聊天
				// Splits into friend key, speaker key and text.
				addChatLine(split(p, '\uFFFE'));
				break;
			case 128570: // 装备栏：三条宝物记录，空栏为 ""
				// Expects exactly three slots; an empty slot is stored as null.
				for (int i = 0; i < 3; i++) {
					GameScreen.equippedItems[i] = f[i].length() > 0 ? f[i] : null;
				}
				break;
			case 128590: // 宝物属性
				id = 4;
				a = "11";
				break;
			case 128595: // 宝物箱：宝物记录 FFFD 数量，FFFF 分隔
				GameScreen.inventoryNames.removeAllElements();
				GameScreen.inventoryExtras.removeAllElements();
				for (int i = 0; p.length() > 0 && i < f.length; i++) {
					GameScreen.inventoryNames.addElement(f[i].substring(0, f[i].indexOf('\uFFFD')));
					GameScreen.inventoryExtras.addElement(f[i].substring(f[i].indexOf('\uFFFD') + 1));
				}
				// Switches to the unequipped tab and scrolls to the top, since the list was just
				// replaced.
				screen.inventoryTab = 1;
				screen.itemTop = 0;
				screen.itemRow = 0;
				id = 11;
				break;
			case 128600: // 高级设置已保存：不发给服务器的几项留在手机上，再显示一次
				// Local keys edited on the same settings screen are applied and stored only after
				// the server confirms.
				if (GameScreen.setupValues != null) {
					applySettings(GameScreen.setupKeys, GameScreen.setupValues);
					saveSettings();
				}
				// The three leading characters are option indexes for keys 3, 4 and 7, in that
				// order.
				applySettings(SERVER_SETTINGS, new int[] {p.charAt(0), p.charAt(1), p.charAt(2)});
				id = 5;
				notice = p.substring(3);
				break;
			case 128625: // 登录时：高级设置 + 扩展资料（格式同 28625）
				applySettings(SERVER_SETTINGS, new int[] {p.charAt(0), p.charAt(1), p.charAt(2)});
				age = p.charAt(3);
				zodiac = p.charAt(4);
				starSign = p.charAt(5);
				bloodType = p.charAt(6);
				// f is reused for the four texts that follow the seven leading characters.
				f = split(p.substring(7), '\uFFFE');
				occupation = f[0];
				phoneNumber = f[1];
				region = f[2];
				hobby = f[3];
				break;
			default: // 128640 好友的扩展资料
				// The record replaces the stored data for an existing friend key, then profile
				// screen 9 opens in friend mode.
				putFriend(p);
				id = 9;
				a = "1";
				break;
			}
		}
		// A notice takes priority. Otherwise the payload goes to showScreen as b, which for text
		// pages 8 and 11 becomes the page text.
		if (notice != null) {
			showNotice(id, notice);
		} else if (id >= 0) {
			showScreen(id, a, p);
		} else if (!isForm(currentState)) {
			// With no screen switch, showNotify raises the redraw flag so the new data gets drawn;
			// forms need no redraw.
			screen.showNotify(); // 画面只在标志升起时重画
		}
	}

	// 一个好友：key FFFB 好友记录；新的好友在线时放在最前面
	private static void putFriend(String entry) {
		// Everything before U+FFFB is the key; the rest, starting with the online flag character,
		// is the record.
		int k = entry.indexOf('\uFFFB');
		String key = entry.substring(0, k);
		// put returns the previous value, so a known key only has its record replaced and keeps
		// its position, unread count and history.
		if (GameScreen.friendData.put(key, entry.substring(k + 1)) == null) {
			// An odd flag character (online) inserts the new key at the front; otherwise it goes
			// to the end.
			GameScreen.friendKeys.insertElementAt(key, entry.charAt(k + 1) % 2 == 1 ? 0 : GameScreen.friendKeys.size());
			GameScreen.unreadCounts.put(key, "0");
			GameScreen.chatHistories.put(key, new Vector());
		}
	}

	// 一条系统消息：[已读][id 高][id 低][类型][种类]文字；未读的（留言除外）计数；拒绝留言（键 6）时不显示留言
	private static void addMessage(String m, boolean fresh) {
		// Kind character 10 marks a left message; these are dropped entirely while key 6 is 1
		// (reject).
		if (m.charAt(4) == '\n' && settingValues[6] == 1) {
			return;
		}
		GameScreen.messageList.insertElementAt(m, fresh ? 0 : GameScreen.messageList.size());
		// Counts only unread entries whose kind is not 10. unreadKind becomes 1 only when no
		// friend chat is unread.
		if (m.charAt(0) == 0 && m.charAt(4) != '\n') {
			GameScreen.unreadMessageCount++;
			if (GameScreen.unreadChatCount == 0) {
				GameScreen.unreadKind = 1;
			}
		}
		if (fresh) {
			// substring(3) drops the read flag and the two id characters, which leaves the
			// [type][kind]text prompt format.
			showAlert(m.substring(3));
		}
	}

	// 好友聊天的一句：f = 好友 key，说话人 key，内容；新的行在最前面，不在看这个好友时计未读
	private static void addChatLine(String[] f) {
		// Lines for an unknown friend key are dropped.
		Vector lines = (Vector) GameScreen.chatHistories.get(f[0]);
		String data = (String) GameScreen.friendData.get(f[0]);
		if (lines == null) {
			return;
		}
		// The player's own line comes back from the server too; comparing the speaker key with
		// userId finds it.
		boolean mine = f[1].equals(userId);
		// Others are labelled with field 6 of the friend record and coloured by field 3. Text is
		// wrapped at width 116 into the friend's line vector.
		GameScreen.wrapLines((mine ? userNickname : GameScreen.getField(data, (byte) 6)) + "：" + f[2], lines, 116, true,
				mine ? levelColor : Integer.parseInt(GameScreen.getField(data, (byte) 3)), true, false);
		// Keeps at most 50 lines; setSize cuts from the end of the vector.
		lines.setSize(Math.min(lines.size(), 50));
		// A line counts as unread unless screen 13 is open on this same friend.
		if (!mine && (currentState != 13 || !f[0].equals(GameScreen.chatFriendKey))) {
			GameScreen.unreadCounts.put(f[0], String.valueOf(Integer.parseInt((String) GameScreen.unreadCounts.get(f[0])) + 1));
			GameScreen.unreadChatCount++;
			GameScreen.unreadKind = 0;
		}
	}

	// 按游戏号 g 建立游戏画面
	private static BaseCanvas newGame(int g) {
		// Game numbers 9 and above all create MultiplayerGemGame.
		switch (g) {
		case 0:
			return new TetrisScreen();
		case 1:
			return new BattleScreen();
		case 2:
			return new LlkGameScreen();
		case 3:
			return new DoudizhuGame();
		case 4:
			return new BubbleGameScreen();
		case 5:
			return new BoardScreen();
		case 6:
			return new GameScreen2();
		case 7:
			return new MagicBattleCanvas();
		case 8:
			return new GameRoomCanvas();
		default:
			return new MultiplayerGemGame();
		}
	}

	// 自己的资料（注册、登录的回复），返回后面的 5 段文字
	private static String[] readProfile(String p) {
		// Character 0 is the status already checked; points, total, wins and break rounds each use
		// a pair of characters.
		gamePoints = charsToInt(p.charAt(1), p.charAt(2));
		totalRounds = charsToInt(p.charAt(3), p.charAt(4));
		winRounds = charsToInt(p.charAt(5), p.charAt(6));
		breakRounds = charsToInt(p.charAt(7), p.charAt(8));
		avatarPrefix = p.substring(9, 14);
		avatarCode = p.charAt(14);
		String[] texts = split(p.substring(15), '\uFFFE');
		userNickname = texts[0];
		gender = texts[1];
		guildName = texts[2];
		signature = texts[3];
		playerId = userId;
		// Example: gamePoints 250 gives level 5 and levelColor 5 / 3 = 1.
		playerLevel = levelForScore(gamePoints);
		levelColor = playerLevel / 3;
		return texts;
	}

	// 游戏大厅的三层列表：游戏、分区、房间
	private static void readHall(String p) {
		// The first two characters are the online count; games follow, separated by U+FFFF.
		String[] games = split(p.substring(2), '\uFFFF');
		int n = games.length;
		String[] entries = new String[n];
		String[][] areas = new String[n][];
		String[][][] rooms = new String[n][][];
		for (int i = 0; i < n; i++) {
			String[] parts = split(games[i], '\uFFFE');
			entries[i] = parts[0];
			areas[i] = new String[parts.length - 1];
			rooms[i] = new String[parts.length - 1][];
			for (int j = 1; j < parts.length; j++) {
				String[] records = split(parts[j], '\uFFFD');
				areas[i][j - 1] = records[0];
				rooms[i][j - 1] = new String[records.length - 1];
				// The room records are the part records after the first one, which is the area
				// record.
				System.arraycopy(records, 1, rooms[i][j - 1], 0, records.length - 1);
			}
		}
		// The selection is reset only on the first load or when the old index is past the new
		// list. It becomes n - 2, floored at 0: 5 games give index 3.
		if (GameScreen.serverEntries == null || GameScreen.serverState >= n) {
			GameScreen.serverState = (byte) Math.max(0, n - 2); // 第一次进入时选中第一个游戏
		}
		GameScreen.onlineCount = charsToInt(p.charAt(0), p.charAt(1));
		GameScreen.serverEntries = entries;
		GameScreen.serverRooms = areas;
		GameScreen.roomTables = rooms;
	}

	// 桌子房间：桌数、每桌座位数、队数、能否入座和每个座位的记录
	private static void readRoom(String p) {
		// Seat data is replaced under dataLock, which the field comment pairs with paint-side
		// reads.
		synchronized (dataLock) {
			GameScreen.tableCount = p.charAt(1);
			GameScreen.seatsPerTable = p.charAt(2);
			GameScreen.teamCount = p.charAt(3);
			GameScreen.seatingOpen = p.charAt(4) == 1;
			GameScreen.seatCells = split(p.substring(5), '\uFFFD');
			// One fresh state per table, all zero.
			GameScreen.tableStates = new short[GameScreen.tableCount];
			GameScreen.updateRowFlags();
			GameScreen.instance.resetSeat();
			GameScreen.instance.resetOffsets();
			GameScreen.instance.resetSelection();
		}
	}

	// 按分隔字符拆开（CLDC 没有 String.split）
	private static String[] split(String s, char separator) {
		// Example: "a" + U+FFFE + "" + U+FFFE + "b" gives ["a", "", "b"]. A string without the
		// separator gives a single element, and an empty string gives [""].
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// 发出一条命令（连接未打开时丢弃）
	public static void sendCommand(String cmd) {
		// Reads out once, so a close on another thread cannot change the stream between the null
		// check and the write.
		DataOutputStream o = out;
		if (o == null) {
			return;
		}
		try {
			// Locking the stream keeps writes from several threads from interleaving within one
			// writeUTF.
			synchronized (o) {
				o.writeUTF(cmd);
				o.flush();
			}
		} catch (IOException e) {
			// A failed write is handled like a dropped connection.
			connectionLost();
		}
	}

	// 有请求在等回复（等待界面 1 正在显示）
	public static boolean isBusy() {
		// True only while waiting screen 1 is shown.
		return currentState == 1;
	}

	/**
	 * Each close has its own try so one failure does not skip the rest; all three fields end up
	 * null.
	 */
	private static synchronized void closeConnection() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		in = null;
		out = null;
		connection = null;
	}

	// ================= 设置 =================

	// mode 0 本地设置，mode 1 服务器上的设置；keys 不为空时每个字符是一个键
	private static int[] settingKeys(int mode, String keys) {
		int[] result;
		if (keys != null && keys.length() > 0) {
			result = new int[keys.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = keys.charAt(i);
			}
		} else if (mode == 0) {
			result = new int[] {0, 1, 2};
		} else {
			result = new int[] {3, 4, 5, 6, 7};
		}
		return result;
	}

	public static int getSetting(int key) {
		// The key is an index into settingValues; keys 0–7 are valid.
		return settingValues[key];
	}

	public static void applySettings(int[] keys, int[] values) {
		for (int i = 0; i < keys.length; i++) {
			// keys and values are paired by position; values must be option indexes for their
			// keys.
			settingValues[keys[i]] = values[i];
		}
		applyFlags();
	}

	private static void applyFlags() {
		// Re-derives the boolean flags from settingValues and stops the music at once when it is
		// turned off.
		musicEnabled = settingValues[0] == 1;
		autoMagic = settingValues[1] == 1;
		GameScreen.showSeatDirections = settingValues[2] == 1; // 游戏里用方位（东南西北）称呼座位
		if (!musicEnabled) {
			stopMusic();
		}
	}

	// 本地设置存进 RecordStore
	public static void saveSettings() {
		// Stores one byte per local key in the LOCAL_SETTINGS order.
		byte[] data = new byte[LOCAL_SETTINGS.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) settingValues[LOCAL_SETTINGS[i]];
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			// The record store holds a single record, which is record id 1 once added.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	// 启动时读回本地设置
	private static void loadSettings() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				// A shorter stored record only updates the keys it has; the others keep their
				// defaults.
				for (int i = 0; i < LOCAL_SETTINGS.length && i < data.length; i++) {
					settingValues[LOCAL_SETTINGS[i]] = data[i];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
		// Runs even when loading failed, so the flags always match settingValues.
		applyFlags();
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// ================= 声音 =================

	// 由资源 "/name.mid"（或 "/name.wav"）建立播放器，n 是播放次数；没有资源时返回 null
	public static Player createPlayer(String name, int n) {
		// Tries the MIDI resource first, then WAV; a resource that fails to realize is skipped.
		String[] ext = {".mid", ".wav"};
		String[] type = {"audio/midi", "audio/x-wav"};
		for (int i = 0; i < ext.length; i++) {
			InputStream stream = GameFlow.class.getResourceAsStream("/" + name + ext[i]);
			if (stream != null) {
				try {
					Player player = Manager.createPlayer(stream, type[i]);
					player.realize();
					// n is the MMAPI loop count, so 1 plays once.
					player.setLoopCount(n);
					return player;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return null;
	}

	// 开局音乐
	public static void startMusic() {
		// The previous player is always stopped first; nothing new plays while music is disabled.
		stopMusic();
		if (musicEnabled) {
			music = createPlayer("game_start", 1);
			if (music != null) {
				try {
					music.start();
				} catch (Exception e) {
					music = null;
				}
			}
		}
	}

	public static void stopMusic() {
		// The field is cleared before stopping, so a second call finds nothing to stop; close runs
		// even when stop throws.
		Player player = music;
		music = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
		}
	}

	// ================= 图片 =================

	// 18x18 的字形图（第一次载入后保留），同时载入 wideGlyphs
	public static Image loadGlyphSheet() {
		// Both sheets are cached in static fields and loaded only while still null.
		if (glyphSheet == null) {
			glyphSheet = GameScreen.loadImage("char_sheet");
		}
		if (wideGlyphs == null) {
			wideGlyphs = GameScreen.loadImage("char_sheet_ext");
		}
		return glyphSheet;
	}

	// 17x16 的头像 / 游戏图标（每项两帧：亮、暗）
	public static Image loadAvatarSheet() {
		return GameScreen.loadImage("game_icon");
	}

	// ================= 小工具 =================

	public static void releaseArray(Object[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				array[i] = null;
			}
		}
	}

	// 两个字符拼成一个整数（高 16 位、低 16 位）
	public static int charsToInt(char hi, char lo) {
		// Example: hi = 1, lo = 2 gives 65538.
		return (hi << 16) | lo;
	}

	// charsToInt 的反过程
	public static String formatId(int value) {
		// Example: 65538 gives the two characters 1 and 2, which charsToInt turns back into 65538.
		return "" + (char) (value >>> 16) + (char) (value & 0xFFFF);
	}

	// 积分对应的等级 0-30
	public static int levelForScore(int score) {
		int level = 0;
		// The level rises while 10 × (level + 1)² ≤ score: 10 points reach level 1, 40 level 2, 90
		// level 3. The cap is 30.
		while (level < 30 && 10 * (level + 1) * (level + 1) <= score) {
			level++;
		}
		return level;
	}

	// 积分对应的称号
	public static String rankTitle(int score) {
		// Three levels share a title; level 30 maps to the last of the 11 titles.
		return RANK_TITLES[levelForScore(score) / 3];
	}

	public static String zodiacName(int code) {
		// Out-of-range codes return the index 0 name; the two lookups below do the same.
		return ZODIAC_NAMES[code >= 0 && code < ZODIAC_NAMES.length ? code : 0];
	}

	public static String starSignName(int code) {
		return STAR_SIGN_NAMES[code >= 0 && code < STAR_SIGN_NAMES.length ? code : 0];
	}

	public static String bloodTypeName(int code) {
		return BLOOD_TYPE_NAMES[code >= 0 && code < BLOOD_TYPE_NAMES.length ? code : 0];
	}

	public static int getDeviceWidth() {
		// Falls back to 128 before the GameScreen instance exists; getDeviceHeight does the same.
		return GameScreen.instance != null ? GameScreen.instance.getWidth() : 128;
	}

	public static int getDeviceHeight() {
		return GameScreen.instance != null ? GameScreen.instance.getHeight() : 128;
	}
}
