import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 斗地主（游戏 3，每桌 3 座）的替身：发牌、叫分、轮流出牌、快捷短语和结算，格式与 DoudizhuGame 读的相同。
 * 牌是一个字符：0-51 = 花色 × 13 + 点（0 是 A，1 是 2，2 是 3 … 12 是 K），52、53 是小王、大王。
 * 收到的命令：
 *   43010 叫分      (c)分，0 不叫
 *   43030 出牌      (c)轮次 + 牌，没有牌是不出；轮次不对（已超时代打）的不理会
 *   43075 快捷短语  (c)序号
 * 发给这一桌的人：
 *   143000 第一局   (c)先叫的座 (c)秒数 (c)自己的座 + 17 张牌 + (c)短语数 (c)0 + 短语，每条后面 FFFE
 *   143050 新一局   同 143000 的前 20 个字符（客户端已有这局游戏时；三家都不叫也重新发牌）
 *   143010 叫分     (c)类型（0 超时代叫，1）(c)秒数 (c)不叫的家数 (c)座 (c)分
 *   143020 地主     (c)分 (c)秒数 (c)地主的座 + 3 张底牌（地主拿走）
 *   143030 出牌     (c)轮次 (c)类型（0 超时代打、托管，1，10 托管中代打）(c)秒数 (c)分（炸弹翻倍）
 *                   (c)座 (c)剩下的张数 + 牌（没有牌是不出）
 *   143075 短语     (c)座 + 昵称：短语
 *   143060 胜 / 143061 负  结算：每座 (c)座 (c)0 胜 1 负 (c)分 FFFD；FFFE 奖励（没有）FFFE 文字 FFFE
 *                   三家剩下的牌，每家后面 FFFE
 * 没人坐的座位是机器人（不叫，能不出就不出，该它先出时出最小的一张）；给这桌的人发机器人的座位记录（120120
 * 事件 0），好显示名字。人超时由替身照机器人的打法代打，出牌超时后这局一直托管。
 * 一桌有人准备好就开局（Room.allReady）；这局里座位状态是 3（游戏中），打完回到 0，可以再准备。
 */
final class Doudizhu {

	// 每步的秒数；机器人和托管的出手间隔（毫秒）
	static int turnSeconds = 20;
	static int robotMillis = 1000;

	static final String[] PHRASES = {"大家好，很高兴见到各位！", "快点吧，我等得花儿都谢了！", "你的牌打得太好了！",
			"和你合作真是太愉快了！", "不要走，决战到天亮！", "再见了，我会想念大家的！"};

	private static final Random random = new Random();
	private static final Timer timer = new Timer(true);

	// 房间号.桌 → 这桌最近的一局
	private static final Hashtable<String, Doudizhu> deals = new Hashtable<String, Doudizhu>();

	final Room room;
	final int table;
	final Client[] players = new Client[3]; // 人；null 是机器人（或人已离开）
	final Account[] accounts = new Account[3];
	final boolean[] trusteed = new boolean[3];
	final String[] hands = new String[3];
	String bottom;
	int stage; // 0 叫分，1 出牌，2 打完
	int turn; // 该谁
	int bids; // 已叫的家数
	int passes; // 不叫的家数
	int highest; // 最高的分
	int landlord = -1;
	int leader; // 最后出牌的座；轮回到他时重新出
	int moves; // 出牌的轮次
	int score; // 分（叫分 × 炸弹翻倍）
	int serial; // 局面每变一次加一，过时的定时不做

	private Doudizhu(Room room, int table) {
		this.room = room;
		this.table = table;
	}

	static void register() {
		GameServer.on("43010", new Handler() { // 叫分
			public void handle(Client c, String p) {
				Doudizhu d = deal(c);
				int bid = p.length() > 0 ? p.charAt(0) : -1;
				if (d != null && d.stage == 0 && d.turn == c.seat % 3 && (bid == 0 || bid > d.highest && bid <= 3)) {
					d.bid(bid, 1);
				}
			}
		});
		GameServer.on("43030", new Handler() { // 出牌
			public void handle(Client c, String p) {
				Doudizhu d = deal(c);
				if (d != null && d.stage == 1 && d.turn == c.seat % 3 && p.length() > 0 && p.charAt(0) == d.moves
						&& (p.length() > 1 || d.leader != d.turn) && d.take(p.substring(1)) != null) {
					d.play(p.substring(1), 1);
				}
			}
		});
		GameServer.on("43075", new Handler() { // 快捷短语
			public void handle(Client c, String p) {
				Doudizhu d = deal(c);
				if (d != null && p.length() > 0 && p.charAt(0) < PHRASES.length) {
					d.sendAll("143075", (char) (c.seat % 3) + c.account.nickname + "：" + PHRASES[p.charAt(0)]);
				}
			}
		});
	}

	// 一桌都准备好了：开一局
	static void start(Room room, int table) {
		String key = room.id + "." + table;
		Doudizhu last = deals.get(key);
		if (last != null && last.stage < 2) {
			return;
		}
		Doudizhu d = new Doudizhu(room, table);
		for (int s = 0; s < 3; s++) {
			d.players[s] = room.seated[table * 3 + s];
			d.accounts[s] = d.players[s] == null ? null : d.players[s].account;
		}
		deals.put(key, d);
		d.seatState(3);
		for (int s = 0; s < 3; s++) {
			if (d.players[s] == null) {
				d.sendAll("120120", "" + (char) 0 + (char) (table * 3 + s) + robot(s));
			}
		}
		d.dealCards(last);
	}

	// c 坐的这桌正在打、c 在其中的一局
	private static Doudizhu deal(Client c) {
		Doudizhu d = c.room == null || c.seat < 0 ? null : deals.get(c.room.id + "." + c.seat / 3);
		return d != null && d.person(c.seat % 3) && d.players[c.seat % 3] == c ? d : null;
	}

	// 座 s 还是坐在这里的人
	private boolean person(int s) {
		if (players[s] != null && (room.seated[table * 3 + s] != players[s] || players[s].account != accounts[s])) {
			players[s] = null;
		}
		return players[s] != null;
	}

	void sendAll(String code, String payload) {
		for (int s = 0; s < 3; s++) {
			if (person(s)) {
				players[s].send(code, payload);
			}
		}
	}

	// 洗牌发牌；上一局 last 里同一个人还在同一座时发 143050（他的游戏画面还在），否则 143000
	private void dealCards(Doudizhu last) {
		StringBuffer deck = new StringBuffer();
		for (int card = 0; card < 54; card++) {
			deck.insert(random.nextInt(card + 1), (char) card);
		}
		for (int s = 0; s < 3; s++) {
			hands[s] = deck.substring(s * 17, s * 17 + 17);
		}
		bottom = deck.substring(51);
		stage = 0;
		bids = 0;
		passes = 0;
		highest = 0;
		landlord = -1;
		int first = random.nextInt(3);
		for (int s = 0; s < 3; s++) {
			if (person(s)) {
				String start = "" + (char) first + (char) turnSeconds + (char) s + hands[s];
				if (last != null && last.players[s] == players[s] && last.accounts[s] == accounts[s]) {
					players[s].send("143050", start);
				} else {
					StringBuffer phrases = new StringBuffer().append((char) PHRASES.length).append((char) 0);
					for (int i = 0; i < PHRASES.length; i++) {
						phrases.append(PHRASES[i]).append('\uFFFE');
					}
					players[s].send("143000", start + phrases);
				}
			}
		}
		turn(first);
	}

	// 轮到 seat：等人出手（超时代打），机器人和托管的人过一会儿自动出手
	private void turn(int seat) {
		turn = seat;
		if (!person(0) && !person(1) && !person(2)) { // 人都走了
			stage = 2;
			return;
		}
		final int type = !person(seat) ? 1 : trusteed[seat] ? 10 : 0;
		later(type == 0 ? (turnSeconds + 2) * 1000L : robotMillis, () -> {
			if (stage == 0) {
				bid(0, type == 0 ? 0 : 1);
			} else {
				trusteed[turn] |= person(turn);
				play(leader != turn ? "" : lowest(hands[turn]), type);
			}
		});
	}

	// delay 毫秒后在锁里做 job；这期间局面变了就不做
	private void later(long delay, final Runnable job) {
		final int mark = ++serial;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (GameServer.LOCK) {
					if (mark == serial) {
						job.run();
					}
				}
			}
		}, delay);
	}

	// 该叫的座叫 bid（0 不叫）；三家叫过或叫了 3 分就定地主，都不叫就重新发牌
	private void bid(int bid, int type) {
		bids++;
		if (bid == 0) {
			passes++;
		} else {
			highest = bid;
			landlord = turn;
		}
		sendAll("143010", "" + (char) type + (char) turnSeconds + (char) passes + (char) turn + (char) bid);
		if (highest < 3 && bids < 3) {
			turn((turn + 1) % 3);
		} else if (highest == 0) {
			turn = -1;
			later(2000, () -> dealCards(this));
		} else {
			stage = 1;
			score = highest;
			hands[landlord] += bottom;
			sendAll("143020", "" + (char) highest + (char) turnSeconds + (char) landlord + bottom);
			leader = landlord;
			moves = 0;
			turn(landlord);
		}
	}

	// 该出的座出 cards（空是不出）；牌出完就结算
	private void play(String cards, int type) {
		if (cards.length() > 0) {
			hands[turn] = take(cards);
			leader = turn;
			if (bomb(cards)) {
				score *= 2;
			}
		}
		moves++;
		sendAll("143030", "" + (char) moves + (char) type + (char) turnSeconds + (char) score + (char) turn
				+ (char) hands[turn].length() + cards);
		if (hands[turn].length() > 0) {
			turn((turn + 1) % 3);
		} else {
			end();
		}
	}

	// 该出的座手里去掉 cards 后的牌；有不在手里的牌时是 null
	private String take(String cards) {
		String hand = hands[turn];
		for (int i = 0; i < cards.length(); i++) {
			int at = hand.indexOf(cards.charAt(i));
			if (at < 0) {
				return null;
			}
			hand = hand.substring(0, at) + hand.substring(at + 1);
		}
		return hand;
	}

	// 出完牌的是 turn：地主出完地主胜，否则农民胜；地主的输赢是农民的两倍
	private void end() {
		stage = 2;
		serial++;
		boolean landlordWon = turn == landlord;
		StringBuffer scores = new StringBuffer();
		StringBuffer rest = new StringBuffer();
		for (int s = 0; s < 3; s++) {
			int amount = s == landlord ? 2 * score : score;
			boolean won = (s == landlord) == landlordWon;
			scores.append((char) s).append((char) (won ? 0 : 1)).append((char) amount).append('\uFFFD');
			rest.append(hands[s]).append('\uFFFE');
			if (person(s)) {
				Account a = accounts[s];
				a.rounds++;
				a.wins += won ? 1 : 0;
				a.score = Math.max(0, a.score + (won ? amount : -amount));
			}
		}
		String result = scores + "\uFFFE\uFFFE" + (landlordWon ? "地主" : "农民") + "获胜！本局 " + score + " 分。\uFFFE" + rest;
		for (int s = 0; s < 3; s++) {
			if (person(s)) {
				players[s].send((s == landlord) == landlordWon ? "143060" : "143061", result);
			}
		}
		seatState(0);
	}

	// 这局的人的座位状态改成 state（3 游戏中，0 坐下），告诉房间里不在这桌的人（这桌的人在游戏画面里，
	// 座位记录更新会让游戏清掉那个座位）
	private void seatState(int state) {
		for (int s = 0; s < 3; s++) {
			if (person(s)) {
				room.state[table * 3 + s] = state;
				for (int i = 0; i < room.inside.size(); i++) {
					Client o = room.inside.elementAt(i);
					if (o.seat < 0 || o.seat / 3 != table) {
						o.send("120120", "" + '\uFFFF' + (char) (table * 3 + s) + room.seatRecord(table * 3 + s));
					}
				}
			}
		}
	}

	// 机器人的座位记录（格式同 Room.seatRecord，游戏中）
	private static String robot(int s) {
		return "" + (char) 0 + '\uFA00' + (char) 3 + "\0\0\0\0\0\0\0\0\0\0\0\0\0" + '\uFFFE' + "robot" + s + '\uFFFE'
				+ "机器人" + (s + 1) + '\uFFFE' + "无" + '\uFFFE' + "机器人" + '\uFFFE' + "保密" + '\uFFFE'
				+ "\u0000\u0004\u0001\u0007\uFA00\uFA00" + '\uFFFE' + (char) 0;
	}

	// 点的大小：3 是 0 … A 是 11，2 是 12，小王 13，大王 14
	static int rank(char card) {
		return card >= 52 ? card - 39 : (card % 13 + 11) % 13;
	}

	// 炸弹（四张同点）或王炸
	private static boolean bomb(String cards) {
		for (int i = 1; i < cards.length(); i++) {
			if (rank(cards.charAt(i)) != rank(cards.charAt(0))) {
				return cards.length() == 2 && rank(cards.charAt(0)) + rank(cards.charAt(1)) == 27;
			}
		}
		return cards.length() == 4;
	}

	// 最小的一张
	private static String lowest(String hand) {
		char low = hand.charAt(0);
		for (int i = 1; i < hand.length(); i++) {
			if (rank(hand.charAt(i)) < rank(low)) {
				low = hand.charAt(i);
			}
		}
		return String.valueOf(low);
	}
}
