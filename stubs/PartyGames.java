import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 派对游戏的替身：俄罗斯方块 0、动物对对碰 1、连连看 2、泡泡龙 4、蛇梯棋 5、音乐方块 7、水管工 8、宝石竞速 9。
 * 一桌坐着的人都准备好就开一局：给每人发 14g000（g 是游戏号），把游戏里的命令转给同桌的人，收各人的结束报告；
 * 都报告了（泡泡龙只剩一人没出局时）或到了一局的时限（roundSeconds）就结算，按同步来的分数定输赢。
 * 座是桌里的座（0 到每桌座位数 - 1）。
 * 收到的命令：
 *   4g030 (c)分数        同步（对对碰、连连看、音乐方块、水管工、宝石竞速是当前值）→ 14g030 (c)座 (c)分数
 *   40030 (c)消的行数    累加 → 140030 (c)座 (c)行数 (c)收到的人要加的垃圾行（对手：行数 - 1，自己和队友 0）
 *   44020 (c)消的泡泡数  累加 → 144020 (c)座 (c)个数
 *   45020 (c)长度分      当前值 → 145020 (c)座 (c)分
 *   4g040 (c)目标座 (c)魔法 → 14g040 (c)施放的座 (c)目标座 (c)魔法
 *   47050 (c)行数        → 147050 (c)座 (c)行数（音乐方块：让对手的方块升高）
 *   4g100 (c)短语序号    → 14g100 (c)座 + 昵称：短语
 *   44010 / 45010 + 十进制数  自己出局（泡泡到底 / 蛇用完三条命）→ 144012 / 145012 (c)座
 *   20400 取消准备       → 座位变化 5
 *   30100 离开这桌       离开座位，回复 120080 房间内容（回到房间 19），房间里的其他人收到座位变化 2
 * 发给这一桌的人：
 *   14g000 开局  (c)随机种子 + 游戏参数 + (c)短语数 (c)0 + 短语，每条后面 FFFE（各游戏的参数见 layout；
 *          蛇梯棋是 设置 FFFF (c)短语数 (c)0 + 短语）
 *   14g010 胜 / 14g011 负  每人 (c)座 (c)0 胜 1 负 (c)分 FFFD；FFFE 奖励（没有）FFFE 文字（没有）
 * 胜负：还没出局的人里（都出局了或蛇梯棋时是所有人）分数最高的胜，和他同队（队号不是 0）的也胜；胜 +10 分，负 -5 分。
 * 这局里座位状态是 3（游戏中），结算后回到 0，可以再准备。
 */
final class PartyGames {

	// 一局的时限（秒）
	static int roundSeconds = 90;

	static final String[] PHRASES = {"大家好，很高兴见到各位！", "快点吧，我等得花儿都谢了！", "你玩得真好！",
			"再来一局！", "不好意思，刚才走开了。"};

	// 蛇梯棋的地图：每格一位（1 地面，2 墙，7 一对传送门），10 行 × 10 列，每 4 格一个字符
	static final String BOARD_MAP = "1111111111" + "1111111111" + "1171111211" + "1111111211" + "1111111111"
			+ "1111711111" + "1121111111" + "1121111111" + "1111111111" + "1111111111";

	private static final Random random = new Random();
	private static final Timer timer = new Timer(true);

	// 房间号.桌 → 这桌正在进行的一局
	private static final Hashtable<String, PartyGames> rounds = new Hashtable<String, PartyGames>();

	final Room room;
	final int table;
	final Client[] players; // 开局时坐着的人；离开的变 null
	final Account[] accounts;
	final boolean[] out; // 已出局
	final int[] score; // 同步来的分数

	private PartyGames(Room room, int table) {
		this.room = room;
		this.table = table;
		players = new Client[room.seats];
		accounts = new Account[room.seats];
		out = new boolean[room.seats];
		score = new int[room.seats];
	}

	static void register() {
		for (int g = 0; g < 10; g++) {
			if (g != 3 && g != 6) {
				GameServer.on("4" + g + "030", new Relay("14" + g + "030", g == 0 ? 2 : 1));
				GameServer.on("4" + g + "040", new Relay("14" + g + "040", 0));
				GameServer.on("4" + g + "100", new Relay("14" + g + "100", 3));
			}
		}
		GameServer.on("44020", new Relay("144020", 2));
		GameServer.on("45020", new Relay("145020", 1));
		GameServer.on("47050", new Relay("147050", 0));
		GameServer.on("44010", new Relay("144012", 4));
		GameServer.on("45010", new Relay("145012", 4));
		GameServer.on("20400", new Handler() { // 取消准备
			public void handle(Client c, String p) {
				if (c.room != null && c.seat >= 0 && c.room.state[c.seat] == 2) {
					c.room.state[c.seat] = 0;
					c.room.seatEvent(5, c.seat);
				}
			}
		});
		GameServer.on("30100", new Handler() { // 离开这桌：先给他房间内容，再告诉别人
			public void handle(Client c, String p) {
				Room room = c.room;
				if (room != null && c.seat >= 0) {
					PartyGames r = rounds.get(room.id + "." + c.seat / room.seats);
					room.inside.removeElement(c);
					room.stand(c);
					room.inside.addElement(c);
					c.send("120080", room.contents());
					if (r != null) {
						r.check();
					}
				}
			}
		});
	}

	// 一个转发的命令：kind 0 照转，1 分数（当前值），2 分数（累加），3 短语，4 出局
	private static final class Relay implements Handler {
		final String reply;
		final int kind;

		Relay(String reply, int kind) {
			this.reply = reply;
			this.kind = kind;
		}

		public void handle(Client c, String p) {
			PartyGames r = round(c);
			if (r == null || r.room.game != reply.charAt(2) - '0' || p.length() == 0) {
				return;
			}
			int seat = c.seat % r.room.seats;
			if (kind == 1) {
				r.score[seat] = p.charAt(0);
			} else if (kind == 2) {
				r.score[seat] += p.charAt(0);
			} else if (kind == 3) {
				if (p.charAt(0) >= PHRASES.length) {
					return;
				}
				p = c.account.nickname + "：" + PHRASES[p.charAt(0)];
			} else if (kind == 4) {
				r.out[seat] = true;
				p = "";
			}
			for (int s = 0; s < r.players.length; s++) {
				if (r.person(s)) {
					String garbage = reply.equals("140030") ? "" + (char) (s == seat || !r.rivals(s, seat) ? 0
							: Math.max(0, p.charAt(0) - 1)) : "";
					r.players[s].send(reply, (char) seat + p + garbage);
				}
			}
			r.check();
		}
	}

	// 一桌都准备好了：开一局
	static void start(Room room, int table) {
		final PartyGames r = new PartyGames(room, table);
		final String key = room.id + "." + table;
		for (int s = 0; s < room.seats; s++) {
			r.players[s] = room.seated[table * room.seats + s];
			r.accounts[s] = r.players[s] == null ? null : r.players[s].account;
		}
		rounds.put(key, r);
		r.seatState(3);
		String layout = layout(room.game, 1 + random.nextInt(32767));
		for (int s = 0; s < room.seats; s++) {
			if (r.person(s)) {
				r.players[s].send("14" + room.game + "000", layout);
			}
		}
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (GameServer.LOCK) {
					if (rounds.get(key) == r) {
						r.end();
					}
				}
			}
		}, roundSeconds * 1000L);
	}

	// 开局的内容：(c)种子 + 各游戏的参数 + 短语
	static String layout(int game, int seed) {
		StringBuffer p = new StringBuffer().append((char) PHRASES.length).append((char) 0);
		for (int i = 0; i < PHRASES.length; i++) {
			p.append(PHRASES[i]).append('\uFFFE');
		}
		String s = "" + (char) seed;
		switch (game) {
		case 0: // 最多加几个杂块，加杂块的机会 %
			return s + (char) 3 + (char) 30 + p;
		case 1: // 出魔法宝石的最少连击数，每多一级连击的机会 %
			return s + (char) 2 + (char) 25 + p;
		case 2: // 一局最多几个魔法牌
			return s + (char) 8 + p;
		case 4: // 让对手加一行的最少消除数，宝物泡泡上限，宝物泡泡的机会 %
			return s + (char) 5 + (char) 5 + (char) 20 + p;
		case 5: // 蛇梯棋，见 board
			return board(s) + '\uFFFF' + p;
		case 7: // 出魔法的最少连消数、机会 %、每多一次的机会 %，第七种音符能出现的机会 %（开局、升起一行的头两块），开局的行数
			return s + (char) 3 + (char) 20 + (char) 10 + (char) 10 + (char) 10 + (char) 5 + (char) 5 + p;
		case 8: // 出魔法的最少得分行数（右边得了分的行）、机会 %、每多一行的机会 %
			return s + (char) 2 + (char) 10 + (char) 5 + p;
		default: // 宝石竞速：出魔法的最少连击数，每多一级的机会 %
			return s + (char) 2 + (char) 20 + p;
		}
	}

	// 蛇梯棋的设置：种子，出宝物的机会 %、最多几个宝物、药水时间 / 10，五种宝物的累计机会 %、存在时间 / 10，
	// 蛇头的行、列，蛇长，方向（1 上 2 下 3 左 4 右），地图 25 个字符，提示
	private static String board(String seed) {
		StringBuffer s = new StringBuffer(seed).append((char) 30).append((char) 3).append((char) 10);
		s.append((char) 40).append((char) 60).append((char) 75).append((char) 90).append((char) 100);
		s.append((char) 10).append((char) 10).append((char) 10).append((char) 10).append((char) 10);
		s.append((char) 5).append((char) 1).append((char) 3).append((char) 4);
		for (int i = 0; i < 100; i += 4) {
			s.append((char) Integer.parseInt(BOARD_MAP.substring(i, i + 4)));
		}
		return s.append("方向键控制蛇的爬行").toString();
	}

	// c 坐的这桌正在进行、c 在其中的一局
	private static PartyGames round(Client c) {
		PartyGames r = c.room == null || c.seat < 0 ? null : rounds.get(c.room.id + "." + c.seat / c.room.seats);
		return r != null && r.person(c.seat % r.room.seats) && r.players[c.seat % r.room.seats] == c ? r : null;
	}

	// 座 s 还是开局时坐在这里的人
	private boolean person(int s) {
		if (players[s] != null && (room.seated[table * room.seats + s] != players[s] || players[s].account != accounts[s])) {
			players[s] = null;
		}
		return players[s] != null;
	}

	// 座 a、b 不同队（队号 0 是不分队）
	private boolean rivals(int a, int b) {
		int ta = room.team[table * room.seats + a];
		return ta == 0 || ta != room.team[table * room.seats + b];
	}

	// 都出局了（泡泡龙：只剩一人）就结算
	private void check() {
		int playing = 0;
		for (int s = 0; s < players.length; s++) {
			if (person(s) && !out[s]) {
				playing++;
			}
		}
		if (playing <= (room.game == 4 ? 1 : 0)) {
			end();
		}
	}

	// 结算：发 14g010 / 14g011，座位状态回到 0
	private void end() {
		rounds.remove(room.id + "." + table);
		boolean any = false; // 还有人没出局（蛇梯棋不算）
		for (int s = 0; s < players.length; s++) {
			any |= person(s) && !out[s] && room.game != 5;
		}
		int best = -1;
		for (int s = 0; s < players.length; s++) {
			if (person(s) && !(any && out[s]) && score[s] > best) {
				best = score[s];
			}
		}
		boolean[] won = new boolean[players.length];
		for (int s = 0; s < players.length; s++) {
			if (person(s) && !(any && out[s]) && score[s] == best) {
				for (int t = 0; t < players.length; t++) {
					won[t] |= t == s || person(t) && !rivals(t, s);
				}
			}
		}
		StringBuffer scores = new StringBuffer();
		for (int s = 0; s < players.length; s++) {
			if (person(s)) {
				scores.append((char) s).append((char) (won[s] ? 0 : 1)).append((char) (won[s] ? 10 : 5)).append('\uFFFD');
				Account a = accounts[s];
				a.rounds++;
				a.wins += won[s] ? 1 : 0;
				a.score = Math.max(0, a.score + (won[s] ? 10 : -5));
			}
		}
		String result = scores + "\uFFFE\uFFFE";
		for (int s = 0; s < players.length; s++) {
			if (person(s)) {
				players[s].send("14" + room.game + (won[s] ? "010" : "011"), result);
			}
		}
		seatState(0);
	}

	// 桌上的人的座位状态改成 state（3 游戏中，0 坐下），告诉房间里不在这桌的人（这桌的人在游戏画面里，
	// 座位记录更新会让游戏清掉那个座位）
	private void seatState(int state) {
		for (int s = table * room.seats; s < table * room.seats + room.seats; s++) {
			if (person(s - table * room.seats)) {
				room.state[s] = state;
				for (int i = 0; i < room.inside.size(); i++) {
					Client o = room.inside.elementAt(i);
					if (o.seat < 0 || o.seat / room.seats != table) {
						o.send("120120", "" + '\uFFFF' + (char) s + room.seatRecord(s));
					}
				}
			}
		}
	}
}
