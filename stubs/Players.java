import java.util.Hashtable;
import java.util.Vector;

/*
 * 替身服务器上玩家之间的事（命令和回复的格式见 GameServer 顶部）：好友（加、验证、删除、追踪、
 * 在线状态、聊天、留言）、好友的扩展资料、自己的签名和扩展资料、系统消息、宝物（宝物箱、属性、
 * 装备、卸下、丢弃、赠送）、排行榜和在线玩家、聊天室（大厅、公会、私聊）、高级设置、在线帮助。
 * 登录时（HallJobs.login）把好友列表、系统消息、装备栏、扩展资料和高级设置推给客户端，
 * 并告诉把他加为好友的在线玩家；下线时（HallJobs.logout）也告诉他们。
 */
final class Players {

	// 一件宝物（同名的放在一起计数）
	static final class Item {
		final int id;
		final String name;
		final boolean wear; // 可以装备
		final String info;
		int count;

		Item(String name, boolean wear, String info, int count) {
			id = nextItem++;
			this.name = name;
			this.wear = wear;
			this.info = info;
			this.count = count;
		}

		// [可装备][id 高][id 低]名称
		String record() {
			return (char) (wear ? 1 : 0) + GameServer.twoChars(id) + name;
		}
	}

	// 一条系统消息：prompt = [类型][种类]文字
	static final class Message {
		final int id;
		final String prompt;
		boolean read;

		Message(int id, String prompt) {
			this.id = id;
			this.prompt = prompt;
		}

		// [已读][id 高][id 低][类型][种类]文字
		String record() {
			return (char) (read ? 1 : 0) + GameServer.twoChars(id) + prompt;
		}
	}

	private static int nextItem = 1;

	// 需要验证的加好友请求：被请求的帐号 → 请求的帐号
	private static final Hashtable<String, Vector<String>> requests = new Hashtable<String, Vector<String>>();

	// 在线帮助：编号、标题、内容
	private static final String[][] HELP = {
			{"1", "宝物有什么用？", "可以装备的宝物装备后显示在“我的宝物”的已装备物品里；其他宝物可以赠送给好友。"},
			{"2", "好友请求在哪里看？", "好友请求会弹出提示，也保存在“系统消息”里，打开未读的请求可以再次回答。"},
			{"3", "如何私聊？", "在聊天室的私聊频道选择在线玩家，或者在房间里选择座位上的玩家发送私聊。"}};

	private Players() {
	}

	// 新帐号的宝物箱
	static Vector<Item> starterItems() {
		Vector<Item> items = new Vector<Item>();
		items.addElement(new Item("护身符", true, "装备后保佑平安。", 1));
		items.addElement(new Item("幸运星", true, "装备后带来好运。", 1));
		items.addElement(new Item("玫瑰花", false, "送给好友表达心意。", 3));
		return items;
	}

	static void register() {
		on("28520", (c, p) -> { // 加好友：帐号 [FFFE 验证信息]
			Account a = c.account;
			String[] f = HallJobs.split(p, '\uFFFE');
			Account b = GameServer.accounts.get(f[0]);
			if (b == null) {
				c.send("128520", "帐号“" + f[0] + "”不存在！");
			} else if (b == a) {
				c.send("128520", "不能把自己加为好友！");
			} else if (a.friends.contains(b.id)) {
				c.send("128520", "“" + b.nickname + "”已经是您的好友！");
			} else if (b.friendPolicy == 2) {
				c.send("128520", "添加失败！该玩家拒绝添加好友！");
			} else if (b.friendPolicy == 1) {
				Vector<String> asked = requests.get(b.id);
				if (asked == null) {
					requests.put(b.id, asked = new Vector<String>());
				}
				if (!asked.contains(a.id)) {
					asked.addElement(a.id);
				}
				message(b, (char) 4, a.id + '\uFFFC' + a.nickname + "（" + a.id + "）请求加您为好友"
						+ (f.length > 1 && f[1].length() > 0 ? "，附言：" + f[1] : "") + "。是否同意？");
				c.send("128520", "已向“" + b.nickname + "”发出好友请求，请等待对方验证。");
			} else {
				befriend(a, b);
				c.send("128520", "已将“" + b.nickname + "”加为好友！");
			}
		});
		on("28610", (c, p) -> { // 回答好友请求：(c)0 同意 / 1 拒绝 + 请求的帐号
			Account b = c.account;
			Account a = p.length() > 1 ? GameServer.accounts.get(p.substring(1)) : null;
			Vector<String> asked = requests.get(b.id);
			if (a == null || asked == null || !asked.removeElement(a.id)) {
				c.send("100100", "\1\0该好友请求已经处理过了！");
			} else if (p.charAt(0) == 0) {
				befriend(a, b);
				message(a, (char) 0, "“" + b.nickname + "”同意了您的好友请求，已加为好友。");
			} else {
				message(a, (char) 0, "“" + b.nickname + "”拒绝了您的好友请求。");
			}
		});
		on("28530", (c, p) -> { // 删除好友
			c.account.friends.removeElement(p);
			c.send("128530", p);
		});
		on("28540", (c, p) -> { // 追踪好友
			Account b = friend(c, p);
			if (b != null) {
				String head = head(b);
				c.send("128540", "“" + b.nickname + (head.charAt(0) == 0 ? "”现在不在线。"
						: "”正在" + (head.length() > 3 ? head.substring(3) : "游戏大厅") + "。"));
			}
		});
		on("28550", (c, p) -> { // 好友聊天：好友帐号 FFFE 内容
			Account a = c.account;
			int k = p.indexOf('\uFFFE');
			Account b = k > 0 ? friend(c, p.substring(0, k)) : null;
			if (b == null) {
				return;
			}
			String text = p.substring(k + 1);
			c.send("128550", b.id + '\uFFFE' + a.id + '\uFFFE' + text);
			Client d = client(b);
			if (d != null && b.friends.contains(a.id)) {
				d.send("128550", a.id + '\uFFFE' + a.id + '\uFFFE' + text);
			} else { // 对方不在线或没有把他加为好友：作为留言
				message(b, '\n', a.nickname + "对您说：" + text);
				if (d == null) {
					c.send("100100", "\1\0“" + b.nickname + "”不在线，消息已作为留言发出。");
				}
			}
		});
		on("28560", (c, p) -> { // 留言：好友帐号 FFFE 内容
			int k = p.indexOf('\uFFFE');
			Account b = k > 0 ? friend(c, p.substring(0, k)) : null;
			if (b != null) {
				message(b, '\n', c.account.nickname + "给您留言：" + p.substring(k + 1));
			}
		});
		on("28640", (c, p) -> { // 好友的扩展资料
			Account b = friend(c, p);
			if (b != null) {
				c.send("128640", b.id + '\uFFFB' + record(b, b.extHidden));
			}
		});
		on("28620", (c, p) -> c.account.signature = p); // 签名
		on("28625", (c, p) -> { // 扩展资料：(c)年龄 (c)生肖 (c)星座 (c)血型 职业 FFFE 手机号 FFFE 地区 FFFE 爱好
			if (p.length() >= 4 && HallJobs.split(p.substring(4), '\uFFFE').length == 4) {
				c.account.ext = p;
			}
		});
		on("20700", (c, p) -> { // 系统消息已读
			for (int i = 0; p.length() >= 2 && i < c.account.messages.size(); i++) {
				Message m = c.account.messages.elementAt(i);
				if (m.id == ((p.charAt(0) << 16) | p.charAt(1))) {
					m.read = true;
				}
			}
		});

		on("28595", (c, p) -> box(c)); // 宝物箱
		on("28590", (c, p) -> { // 宝物属性
			Item item = item(c.account.items, p);
			for (int i = 0; item == null && i < 3; i++) {
				Item e = c.account.equipped[i];
				item = e != null && e.id == id(p) ? e : null;
			}
			if (item == null) {
				box(c);
			} else {
				c.send("128590", item.name + "<br>数量：" + item.count + "<br>" + (item.wear ? "可以装备" : "不能装备")
						+ "<br>" + item.info);
			}
		});
		on("28570", (c, p) -> { // 装备
			Account a = c.account;
			Item item = item(a.items, p);
			int slot = 0;
			while (slot < 3 && a.equipped[slot] != null) {
				slot++;
			}
			if (item == null || !item.wear) {
				c.send("100100", "\1\0该宝物不能装备！");
			} else if (slot == 3) {
				c.send("100100", "\1\0装备栏已满，请先卸下一件宝物！");
			} else {
				a.equipped[slot] = take(a.items, item);
			}
			box(c);
		});
		on("28580", (c, p) -> { // 卸下
			Account a = c.account;
			for (int i = 0; i < 3; i++) {
				if (a.equipped[i] != null && a.equipped[i].id == id(p)) {
					put(a.items, a.equipped[i]);
					a.equipped[i] = null;
				}
			}
			box(c);
		});
		on("28585", (c, p) -> { // 丢弃
			Item item = item(c.account.items, p);
			if (item != null) {
				take(c.account.items, item);
				c.send("100100", "\1\0已丢弃一件" + item.name + "。");
			}
			box(c);
		});
		on("28565", (c, p) -> { // 赠送：formatId(宝物 id) + 受赠人帐号
			Account a = c.account;
			Item item = item(a.items, p);
			Account b = p.length() > 2 ? GameServer.accounts.get(p.substring(2)) : null;
			if (b == null || b == a) {
				c.send("100100", "\1\0" + (b == a ? "不能把宝物赠送给自己！" : "受赠人帐号不存在！"));
			} else if (item != null) {
				Item gift = take(a.items, item);
				put(b.items, new Item(gift.name, gift.wear, gift.info, 1));
				message(b, (char) 0, "“" + a.nickname + "”送给您一件宝物：" + gift.name + "。");
				c.send("100100", "\1\0已将" + gift.name + "赠送给“" + b.nickname + "”。");
			}
			box(c);
		});

		on("20800", (c, p) -> { // 排行榜：(c)0 积分 / 1 局数 / 2 在线时长
			int kind = p.length() > 0 ? p.charAt(0) : 0;
			Vector<Account> list = new Vector<Account>(GameServer.accounts.values());
			list.sort((x, y) -> rankValue(y, kind) - rankValue(x, kind));
			StringBuffer s = new StringBuffer().append((char) kind);
			int own = list.indexOf(c.account);
			s.append(rankEntry(c.account, kind, own)).append('\uFFFE');
			for (int i = 0; i < list.size() && i < 10; i++) {
				s.append(rankEntry(list.elementAt(i), kind, i)).append('\uFFFE');
			}
			c.send("120800", s.toString());
		});
		on("20900", (c, p) -> { // 同一房间（或都在大厅）的在线玩家
			StringBuffer s = new StringBuffer();
			int n = 0;
			for (int i = 0; i < GameServer.online.size(); i++) {
				Client x = GameServer.online.elementAt(i);
				if (x.room == c.room) {
					s.append(x.account.nickname).append('\uFFFE');
					n++;
				}
			}
			c.send("120900", (char) n + s.toString());
		});
		on("20500", (c, p) -> { // 聊天室：(c)频道 私聊对象 FFFE 内容
			Account a = c.account;
			int k = p.indexOf('\uFFFE');
			if (k < 1) {
				return;
			}
			char channel = p.charAt(0);
			String target = p.substring(1, k);
			Vector<Client> to = new Vector<Client>();
			for (int i = 0; i < GameServer.online.size(); i++) {
				Client x = GameServer.online.elementAt(i);
				if (channel == 0 ? x.room == c.room // 大厅：同一房间
						: channel == 1 ? !a.club.equals("无") && a.club.equals(x.account.club) // 公会：同一俱乐部
								: x != c && to.isEmpty() && x.account.nickname.equals(target)) { // 私聊：第一个同名的
					to.addElement(x);
				}
			}
			if (channel == 2 && to.isEmpty()) {
				c.send("100100", "\1\0“" + target + "”不在线，不能发送私聊信息！");
				return;
			}
			if (channel == 2) {
				to.addElement(c);
			}
			String line = "" + channel + (char) (GameServer.level(a.score) / 3) + a.avatar + '\uFFFF' + a.nickname
					+ (channel == 2 ? "对" + target + "说：" : "：") + p.substring(k + 1);
			for (int i = 0; i < to.size(); i++) {
				to.elementAt(i).send("120500", line);
			}
		});
		on("28600", (c, p) -> { // 高级设置：(c)加好友 (c)扩展资料 (c)在线状态
			Account a = c.account;
			if (p.length() >= 3) {
				int online = a.onlineHidden, ext = a.extHidden;
				a.friendPolicy = Math.min(p.charAt(0), 2);
				a.extHidden = Math.min(p.charAt(1), 1);
				a.onlineHidden = Math.min(p.charAt(2), 1);
				if (online != a.onlineHidden) {
					status(a);
				}
				if (ext != a.extHidden) { // 好友手里的记录换成新的
					status(a, "128505", record(a, a.extHidden));
				}
			}
			c.send("128600", settings(a) + "设置已保存！");
		});
		GameServer.on("09300", (c, p) -> { // 在线帮助列表
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < HELP.length; i++) {
				s.append(i > 0 ? "\uFFFE" : "").append(HELP[i][0]).append('\uFFFD').append(HELP[i][1]);
			}
			c.send("109300", s.toString());
		});
		GameServer.on("09310", (c, p) -> { // 一条在线帮助
			String text = "没有找到这条帮助。";
			for (int i = 0; i < HELP.length; i++) {
				if (HELP[i][0].equals(p)) {
					text = HELP[i][1] + "<br>" + HELP[i][2];
				}
			}
			c.send("109310", text);
		});
	}

	// 只处理已登录连接的命令
	private static void on(String code, final Handler h) {
		GameServer.on(code, (c, p) -> {
			if (c.account != null) {
				h.handle(c, p);
			}
		});
	}

	// 登录以后：好友列表、系统消息、装备栏、高级设置和扩展资料；再告诉把他加为好友的人
	static void loggedIn(Client c) {
		Account a = c.account;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < a.friends.size(); i++) {
			Account b = GameServer.accounts.get(a.friends.elementAt(i));
			s.append(i > 0 ? "\uFFFF" : "").append(b.id).append('\uFFFB').append(record(b, 2));
		}
		c.send("128500", s.toString());
		s.setLength(0);
		for (int i = 0; i < a.messages.size(); i++) {
			s.append(i > 0 ? "\uFFFF" : "").append(a.messages.elementAt(i).record());
		}
		c.send("120700", s.toString());
		c.send("128570", slots(a));
		c.send("128625", settings(a) + a.ext);
		status(a);
	}

	// 下线：累计在线时间，告诉把他加为好友的人
	static void loggedOut(Client c) {
		if (c.account != null) {
			c.account.onlineMillis += System.currentTimeMillis() - c.account.loginTime;
			status(c.account);
		}
	}

	// 把 a 的在线状态告诉把 a 加为好友的在线玩家
	private static void status(Account a) {
		status(a, "128510", head(a));
	}

	// 把 a 的在线状态（128510）或新的好友记录（128505）告诉把 a 加为好友的在线玩家
	private static void status(Account a, String code, String data) {
		for (int i = 0; i < GameServer.online.size(); i++) {
			Client x = GameServer.online.elementAt(i);
			if (x.account.friends.contains(a.id)) {
				x.send(code, a.id + '\uFFFB' + data);
			}
		}
	}

	// a 加 b 为好友；b 还没有加 a 时问 b 要不要也加 a（种类 5，发送人 = [a 的加好友方式][帐号] FFFB 昵称）
	private static void befriend(Account a, Account b) {
		Client c = client(a);
		if (!a.friends.contains(b.id)) {
			a.friends.addElement(b.id);
			if (c != null) {
				c.send("128505", b.id + '\uFFFB' + record(b, 2));
			}
		}
		if (!b.friends.contains(a.id)) {
			message(b, (char) 5, "" + (char) a.friendPolicy + a.id + '\uFFFB' + a.nickname + '\uFFFC' + "“"
					+ a.nickname + "”把您加为好友了，是否也把TA加为好友？");
		}
	}

	// 给 a 一条系统消息（类型 1：游戏中不显示），在线时立刻推送
	private static void message(Account a, char kind, String text) {
		Message m = new Message(a.messages.size() + 1, "" + (char) 1 + kind + text);
		a.messages.insertElementAt(m, 0);
		Client c = client(a);
		if (c != null) {
			c.send("120710", m.record());
		}
	}

	// 好友记录：[在线][在房间][游戏] 位置 FFFB [等级色](2c)在线分钟 昵称 FFFB 俱乐部 FFFB 身份 FFFB 头像
	// FFFB 性别 FFFB 签名 FFFA [扩展资料 0 公开，1 隐藏，2 要用 28640 取][年龄][生肖][星座][血型] 职业 FFFA 手机号
	// FFFA 地区 FFFA 爱好
	private static String record(Account b, int ext) {
		return head(b) + '\uFFFB' + (char) (GameServer.level(b.score) / 3) + GameServer.twoChars(minutes(b))
				+ b.nickname + '\uFFFB' + b.club + '\uFFFB' + "玩家" + '\uFFFB' + b.avatar + '\uFFFB' + b.gender
				+ '\uFFFB' + b.signature + '\uFFFA' + (char) ext
				+ (ext == 0 ? b.ext : "\0\0\0\0\uFFFE\uFFFE\uFFFE").replace('\uFFFE', '\uFFFA');
	}

	// 好友记录的开头：在线 1 / 不在线 0（隐藏在线状态时也是 0），在房间里时 1 + 游戏号 + 房间名
	private static String head(Account b) {
		Client c = client(b);
		if (c == null || b.onlineHidden == 1) {
			return "\0\0\0";
		}
		return c.room == null ? "\1\0\0" : "\1\1" + (char) c.room.game + GameServer.GAMES[c.room.game] + c.room.name;
	}

	// 高级设置：(c)加好友 (c)扩展资料 (c)在线状态
	private static String settings(Account a) {
		return "" + (char) a.friendPolicy + (char) a.extHidden + (char) a.onlineHidden;
	}

	// 命令里的好友帐号（不是好友时为 null）
	private static Account friend(Client c, String id) {
		return c.account.friends.contains(id) ? GameServer.accounts.get(id) : null;
	}

	private static Client client(Account a) {
		for (int i = 0; i < GameServer.online.size(); i++) {
			if (GameServer.online.elementAt(i).account == a) {
				return GameServer.online.elementAt(i);
			}
		}
		return null;
	}

	// 装备栏和宝物箱（装备栏不变时也发，客户端由宝物箱的回复离开等待界面）
	private static void box(Client c) {
		Account a = c.account;
		c.send("128570", slots(a));
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < a.items.size(); i++) {
			Item item = a.items.elementAt(i);
			s.append(i > 0 ? "\uFFFF" : "").append(item.record()).append('\uFFFD').append(item.count);
		}
		c.send("128595", s.toString());
	}

	// 三个装备栏的记录，FFFE 分隔，空栏为 ""
	private static String slots(Account a) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			s.append(i > 0 ? "\uFFFE" : "").append(a.equipped[i] == null ? "" : a.equipped[i].record());
		}
		return s.toString();
	}

	private static int id(String p) {
		return p.length() >= 2 ? (p.charAt(0) << 16) | p.charAt(1) : 0;
	}

	// 宝物箱里 id 为 p 的前两个字符的宝物
	private static Item item(Vector<Item> items, String p) {
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i).id == id(p)) {
				return items.elementAt(i);
			}
		}
		return null;
	}

	// 从宝物箱里拿出一件（不止一件时分出一件新的）
	private static Item take(Vector<Item> items, Item item) {
		if (item.count == 1) {
			items.removeElement(item);
			return item;
		}
		item.count--;
		return new Item(item.name, item.wear, item.info, 1);
	}

	// 放进宝物箱（有同名的就加数量）
	private static void put(Vector<Item> items, Item item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i).name.equals(item.name)) {
				items.elementAt(i).count += item.count;
				return;
			}
		}
		items.addElement(item);
	}

	private static int rankValue(Account a, int kind) {
		return kind == 0 ? a.score : kind == 1 ? a.rounds : minutes(a);
	}

	// 总在线分钟
	private static int minutes(Account a) {
		return (int) ((a.onlineMillis + (client(a) != null ? System.currentTimeMillis() - a.loginTime : 0)) / 60000);
	}

	// 排行的一项：(2c)数值 (c)名次 昵称
	private static String rankEntry(Account a, int kind, int index) {
		return GameServer.twoChars(rankValue(a, kind)) + (char) (index + 1) + a.nickname;
	}
}
