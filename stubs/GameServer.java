import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/*
 * 游戏服务器的替身（stand-in）。真正的游戏服务器拿不到，这个简单的 Java 程序代替它，
 * 让程序可以在本机运行和测试。状态都在内存里：帐号、在线玩家、大厅（游戏、分区、房间）、
 * 桌子和座位；每个回复都由客户端发来的内容和这些状态生成。
 *
 * 启动：GameServer [端口]，默认 9100（客户端的默认端口）。测试在进程内用 GameServer.start(0)
 * 启动，得到空闲端口。系统属性 notice（公告）、update（新版本的下载地址）、updateRequired=true（必须更新）
 * 让注册的回复带上公告和更新，默认都没有；系统属性 club 给新帐号一个俱乐部（公会聊天），默认 "无"。
 *
 * 传输：一个连接一个 Client；每条消息一个 writeUTF / readUTF 字符串。客户端发来 5 位命令号 + 内容，
 * 这里发出 "1" + 5 位命令号 + 内容。不足 5 个字符的命令（程序里被隐藏的 "" 命令）不理会。
 *
 * 收到的命令（HallJobs）：
 *   11000 注册   "s" U+03F2 U+03E9 (c)屏宽 (c)屏高 FFFE 帐号 FFFE 昵称 FFFE 密码 FFFE 机型 FFFE (c)性别 + 6 个头像字符
 *   11010 登录   帐号 FFFE 密码
 *   20060 进入 / 返回游戏大厅（离开所在房间）
 *   20080 进入房间        (c)房间号
 *   20100 坐下            (c)座位号（桌 × 每桌座位数 + 座）
 *   20430 换座位          (c)座位号
 *   20200 离开座位
 *   2030x 准备 / 选队     (c)队（0 不分队，1-4），x 是游戏号
 *   20600 设为默认房间    (c)游戏号
 * 发出的回复和推送（与 GameFlow 顶部的表一致）。(c) 表示一个字符的数，(2c) 表示高 16 位、低 16 位两个字符：
 *   111000 注册结果    (c)0 + 资料 FFFE (c)更新 FFFE 下载地址 FFFE 公告，或 (c)1 + 原因；
 *                      更新 0 没有，1 可以跳过（可选更新或只有公告），2 必须更新
 *   111010 登录结果    同上
 *          资料 = (2c)积分 (2c)总局数 (2c)胜局 (2c)断线局 + 6 个头像字符
 *                 + 昵称 FFFE 性别 FFFE 俱乐部 FFFE 签名 FFFE 注册成功页的文字
 *   120060 游戏大厅    (2c)在线人数 + 游戏，游戏之间 FFFF；一个游戏 = 游戏记录 FFFE 分区 FFFE 分区…；
 *          一个分区 = 分区记录 FFFD 房间记录 FFFD 房间记录…
 *          游戏记录 [0 游戏号][1 图标][2 在线人数][3 0] 名称
 *          分区记录 [0 0][1 人数][2 0][3 状态 0-2] 名称
 *          房间记录 [0 房间号][1 编号][2 0][3 人数][4 上限][5 0 公开][6 状态, 2 维护][7 最低等级][8 种类, 10 聊天室][9 编号][10 0] 名称
 *   120080 进入房间    (c)0 (c)桌数 (c)每桌座位数 (c)队数 (c)可以入座(1) + 座位记录（FFFD 分隔，空座 "0"）；
 *          或 (c)1 + 原因
 *          座位记录 [0 0][1 附加头像字 FA00][2 状态: 0 坐下, 2 准备, 3 游戏中][3-4 总局数][5-6 胜局][7 胜率]
 *          [8 断线率][9-10 积分][11-12 在线分钟][13 网络 0][14 队][15 加好友 0 允许 1 验证 2 拒绝]
 *          FFFE 帐号 FFFE 昵称 FFFE 俱乐部 FFFE 身份 FFFE 性别 FFFE 头像字 FFFE (c)等级色 + 签名
 *   120090 房间跑马灯  [类型][0][颜色] FFFF 文字，发给房间里的人
 *   120120 座位变化    (c)事件 (c)座位号 + 座位记录，发给房间里的人；事件 FFFF 记录更新，0 坐下，
 *          1 座位已被占（只发给请求的人），2 离开座位，3 超时离开，4 准备，5 取消准备
 *   120600 设为默认房间的结果  文字
 *   100100 提示        [类型][种类]文字
 *
 * 玩家之间的命令（Players，已登录时才处理；回复格式与 GameFlow 顶部的表一致）：
 *   28520 加好友 帐号 [FFFE 附言] → 128520 文字；对方允许时加上（128505），对方要验证时给对方种类 4 的系统消息
 *   28610 回答好友请求 (c)0 同意 / 1 拒绝 + 请求的帐号；同意时加上，告诉请求的人（系统消息）
 *         加上以后没有加回的一方收到种类 5 的系统消息：发送人 = [加好友方式][帐号] FFFB 昵称
 *   28530 删除好友 帐号 → 128530 帐号     28540 追踪好友 帐号 → 128540 文字
 *   28550 好友聊天 帐号 FFFE 内容 → 双方 128550 好友帐号 FFFE 说话人 FFFE 内容（对方不在线或没加他时作为留言）
 *   28560 留言 帐号 FFFE 内容 → 对方的系统消息（种类 '\n'）
 *   28640 好友的扩展资料 帐号 → 128640 帐号 FFFB 好友记录      28620 签名      28625 扩展资料
 *   20700 系统消息已读 (2c)id
 *   28595 宝物箱 → 128570 装备栏 + 128595 宝物箱；28590 属性 → 128590 文字；28570 装备、28580 卸下、
 *         28585 丢弃、28565 赠送 (2c)id + 受赠人帐号 → （100100 提示）+ 128570 + 128595
 *   20800 排行榜 (c)种类 0 积分 / 1 局数 / 2 在线时长 → 120800     20900 在线玩家（同一房间）→ 120900
 *   20500 聊天室发言 (c)频道 私聊对象 FFFE 内容 → 频道里每个人 120500（私聊：对方和自己）
 *   28600 高级设置 (c)加好友 0 允许 / 1 验证 / 2 拒绝 (c)扩展资料 0 公开 / 1 隐藏 (c)在线状态 0 显示 / 1 隐藏
 *         → 128600 三项 + 文字
 *   09300 在线帮助列表 → 109300     09310 一条在线帮助 编号 → 109310 文字（这两个不登录也回答）
 * 登录时推给客户端：128500 好友列表、120700 系统消息列表、128570 装备栏、128625 高级设置 + 扩展资料；
 * 上线、下线和改在线状态时告诉把他加为好友的在线玩家：128510；改扩展资料的公开 / 隐藏时：128505 新的好友记录。
 * 新的系统消息：120710。
 * 四人牌（游戏 6）：46010 抢主、46020 扣底、46030 出牌、46075 短语、46100 再来一局 → 146000-146075，格式见 TrickGame。
 * 斗地主（游戏 3）：43010 叫分、43030 出牌、43075 短语 → 143000-143075，格式见 Doudizhu；空座是机器人。
 *
 * 派对游戏（PartyGames，g = 0 1 2 4 5 7 8 9，座是桌里的座）：开局 14g000（种子、参数、短语）；4g030、40030、44020、
 * 45020 分数 → 14g0xx (c)座 (c)值（140030 再加 (c)垃圾行）；4g040 → 14g040 (c)座 + 目标 + 魔法；47050 → 147050 (c)座
 * (c)行数；4g100 (c)短语 → 14g100 (c)座 + 昵称：短语；44010 / 45010 出局 → 14g012 (c)座；结算 14g010 胜 / 14g011 负；
 * 20400 取消准备 → 120120 事件 5；30100 离开这桌 → 120080 房间内容。格式见 PartyGames.java 顶部。
 *
 * 加处理：在 stubs/ 里另写一个类，用 GameServer.on("命令号", handler) 登记它的命令，
 * 并在下面的 static 块里调用它的 register()。一桌都准备好时调用 onAllReady（开局以后在这里接上）。
 */
public final class GameServer {

	// 所有处理都在这把锁里进行，状态不用再加锁
	static final Object LOCK = new Object();

	// 命令号 → 处理
	private static final Hashtable<String, Handler> handlers = new Hashtable<String, Handler>();

	// 帐号 → 资料；在线的连接
	static final Hashtable<String, Account> accounts = new Hashtable<String, Account>();
	static final Vector<Client> online = new Vector<Client>();

	// 大厅：游戏号 = 下标
	static final String[] GAMES = {"俄罗斯方块", "动物对对碰", "连连看", "斗地主", "泡泡龙",
			"蛇梯棋", "四人牌", "音乐方块", "水管工", "宝石竞速"};
	static final Vector<Room> rooms = new Vector<Room>();

	// 一桌坐下的玩家都准备好时调用（null 时不开局）
	interface TableHook {
		void allReady(Room room, int table);
	}

	static TableHook onAllReady;

	// 注册成功时发出的公告和更新（见顶部的 111000）
	static String notice = System.getProperty("notice", "");
	static String update = System.getProperty("update", "");
	static boolean updateRequired = Boolean.getBoolean("updateRequired");

	// 新帐号的俱乐部（系统属性 club），"无" 表示没有
	static String club = System.getProperty("club", "无");

	// 打印收到的命令
	static boolean verbose;

	static {
		for (int g = 0; g < GAMES.length; g++) {
			boolean cards = g == 3 || g == 6;
			int seats = g == 3 ? 3 : 4;
			rooms.addElement(new Room(rooms.size() + 1, g, "自由房间", 10, seats, 0));
			rooms.addElement(new Room(rooms.size() + 1, g, cards ? "高手房间" : "组队房间", 10, seats, cards ? 0 : 2));
		}
		// 各文件的命令在这里登记
		HallJobs.register();
		Games.register();
		Players.register();
	}

	private GameServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		verbose = true;
		ServerSocket server = new ServerSocket(port);
		System.out.println("游戏服务器替身 stand-in: 端口 " + port);
		serve(server);
	}

	// 在本进程里启动（port 为 0 时用空闲端口），返回端口
	public static int start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port);
		Thread t = new Thread() {
			public void run() {
				serve(server);
			}
		};
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	private static void serve(ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(new Client(socket));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	// 登记一个命令的处理
	static void on(String code, Handler handler) {
		handlers.put(code, handler);
	}

	// 一条命令：5 位命令号 + 内容
	static void dispatch(Client c, String msg) {
		if (msg.length() < 5) {
			return;
		}
		if (verbose) {
			System.out.println((c.account == null ? "-" : c.account.id) + " " + msg.substring(0, 5)
					+ " " + (msg.length() - 5));
		}
		Handler h = handlers.get(msg.substring(0, 5));
		if (h != null) {
			synchronized (LOCK) {
				h.handle(c, msg.substring(5));
			}
		}
	}

	// 连接断开
	static void closed(Client c) {
		synchronized (LOCK) {
			HallJobs.logout(c);
		}
	}

	static Room room(int id) {
		for (int i = 0; i < rooms.size(); i++) {
			if (rooms.elementAt(i).id == id) {
				return rooms.elementAt(i);
			}
		}
		return null;
	}

	// 两个字符的整数（客户端的 charsToInt 反过来）
	static String twoChars(int value) {
		return "" + (char) (value >>> 16) + (char) (value & 0xFFFF);
	}

	// 积分对应的等级 0-30（与客户端相同）
	static int level(int score) {
		int level = 0;
		while (level < 30 && 10 * (level + 1) * (level + 1) <= score) {
			level++;
		}
		return level;
	}
}
