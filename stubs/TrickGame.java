import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 四人牌（游戏 6，GameScreen2）的替身：一副 54 张牌发给 4 个座位，0+2 对 1+3，每人 12 张，6 张底牌。
 * 没有人坐的座位由简单的机器人来打（不抢主，有首家的花色就出这门最小的，没有就出最小的），
 * 一个人也能打完一局。牌 0-51 = 花色 × 13 + 点（0 是 A），52 小王，53 大王，100 背面。
 *
 * 收到：46010 抢主 (c)级 (c)花色；46020 扣底 6 张牌；46030 出牌 (c)轮号 (c)座 原来的牌 FFFE 出的牌；
 *       46075 短语 (c)序号；46100 再来一局（准备）。座是桌内 0-3。
 * 发出（只发给这一桌坐着的人）：
 *   146000 发牌  (c)庄家 + 12 张手牌 + 6 张底牌（不是庄家时是 6 个背面 100 即 'd'）+ (c)级 (c)抢主秒数
 *                (c)短语数 (c)0 + 短语，各以 FFFE 结尾
 *   146010 定主  (c)庄家 (c)抢主的座 (c)级 (c)主花色 (c)扣底秒数 (c)超时自动定主 1
 *   146020 扣底  (c)轮号 (c)先出的座 (c)出牌秒数 + 扣下的 6 张 + (c)超时自动扣底 1
 *   146030 出牌  (c)轮号 (c)0 (c)闲家得分 (c)下一个出牌的座 (c)出牌秒数 (c)出牌的座 + 原来的牌 FFFE 出的牌
 *   146060 / 146061 胜 / 负  S FFFE B FFFE 说明 FFFF 尾；S = (c)座 (c)负 1 (c)分 FFFD …，B 空；
 *          尾 = (c)胜方的级 (c)负方的级 (c)0 (c)闲家抠底 1 (c)庄家 (c)闲家得分 (c)最后出牌的座 + 最后出的牌
 *   146075 短语  (c)座 + 昵称：短语
 * 庄家一方守底，闲家拿到 5、10、K 的分（共 100），闲家拿最后一墩时加两倍底分；闲家 40 分以上胜。
 * 胜方升一级；庄家一方胜则庄家的对家做下一局的庄，否则下家做庄。机器人入座时发 120120 事件 0。
 */
final class TrickGame {
	// 抢主、扣底、出牌的限时（秒）；机器人出牌前等待的毫秒数（测试可以改小）
	static int callSeconds = 15;
	static int burySeconds = 30;
	static int playSeconds = 30;
	static int robotWait = 700;

	private static final String[] PHRASES = {"你好，合作愉快！", "快点出牌吧！", "配合得真好！", "这牌没法打了……",
			"再来一局！"};
	private static final Hashtable<String, TrickGame> games = new Hashtable<String, TrickGame>();
	private static final Timer timer = new Timer(true);
	private static final Random random = new Random();

	private final Room room;
	private final int base; // 这一桌第一个座位号
	private final Client[] people = new Client[4]; // 开局时坐着的人，null 为机器人
	private final int[] level = {2, 2}; // 两队的级
	private int dealer = -1;
	private int trumpRank;
	private int trumpSuit;
	private final String[] hands = new String[4];
	private String bottom;
	private final String[] trick = new String[4];
	private int phase; // 0 抢主，1 扣底，2 出牌，3 结束
	private int step; // 每一步加一，过时的定时任务不再做
	private int roundId;
	private int active; // 该出牌的座
	private int leader;
	private int played; // 这一墩已出的座数
	private int score; // 闲家得分

	private TrickGame(Room room, int table) {
		this.room = room;
		base = table * room.seats;
	}

	static void register() {
		GameServer.on("46010", new Handler() { // 抢主
			public void handle(Client c, String p) {
				TrickGame g = of(c);
				int s = c.seat % 4;
				if (g != null && g.phase == 0 && p.length() >= 2 && p.charAt(0) == g.trumpRank && p.charAt(1) < 4
						&& g.hands[s].indexOf(p.charAt(1) * 13 + g.trumpRank - 1) >= 0) {
					g.callTrump(s, p.charAt(1), 0);
				}
			}
		});
		GameServer.on("46020", new Handler() { // 扣底
			public void handle(Client c, String p) {
				TrickGame g = of(c);
				if (g != null && g.phase == 1 && c.seat % 4 == g.dealer && p.length() == 6 && g.holds(g.dealer, p)) {
					g.bury(p, 0);
				}
			}
		});
		GameServer.on("46030", new Handler() { // 出牌
			public void handle(Client c, String p) {
				TrickGame g = of(c);
				int sep = p.indexOf('\uFFFE');
				if (g != null && g.phase == 2 && c.seat % 4 == g.active && sep >= 2 && p.charAt(0) == g.roundId) {
					String cards = p.substring(sep + 1);
					if (cards.length() > 0 && g.holds(g.active, cards)
							&& (g.played == 0 || cards.length() == g.trick[g.leader].length())) {
						g.play(p.substring(2, sep), cards);
					}
				}
			}
		});
		GameServer.on("46075", new Handler() { // 短语
			public void handle(Client c, String p) {
				TrickGame g = of(c);
				if (g != null && p.length() > 0 && p.charAt(0) < PHRASES.length) {
					g.send("146075", "" + (char) (c.seat % 4) + c.account.nickname + "：" + PHRASES[p.charAt(0)]);
				}
			}
		});
		GameServer.on("46100", new Handler() { // 再来一局
			public void handle(Client c, String p) {
				TrickGame g = of(c);
				if (g != null && g.phase == 3 && c.room.state[c.seat] != 2) {
					c.room.state[c.seat] = 2;
					c.room.seatEvent(4, c.seat);
					if (c.room.allReady(c.seat / 4)) {
						start(c.room, c.seat / 4);
					}
				}
			}
		});
	}

	// 这一桌都准备好了：发牌
	static void start(Room room, int table) {
		String key = room.id + "," + table;
		TrickGame g = games.get(key);
		if (g == null) {
			g = new TrickGame(room, table);
			games.put(key, g);
		}
		g.deal();
	}

	// 这个人所在的、他开局时坐着的那一桌
	private static TrickGame of(Client c) {
		if (c.room == null || c.room.game != 6 || c.seat < 0) {
			return null;
		}
		TrickGame g = games.get(c.room.id + "," + c.seat / 4);
		return g != null && g.people[c.seat % 4] == c ? g : null;
	}

	private void deal() {
		String deck = "";
		for (int card = 0; card < 54; card++) {
			deck += (char) card;
		}
		for (int i = 0; i < 4; i++) {
			people[i] = room.seated[base + i];
			if (people[i] != null) {
				room.state[base + i] = 3;
				if (dealer < 0) {
					dealer = i;
				}
			} else {
				room.sendAll("120120", "" + (char) 0 + (char) (base + i) + robotRecord(i));
			}
		}
		for (int i = 0; i < 4; i++) {
			hands[i] = "";
			for (int k = 0; k < 12; k++) {
				int at = random.nextInt(deck.length());
				hands[i] += deck.charAt(at);
				deck = deck.substring(0, at) + deck.substring(at + 1);
			}
		}
		bottom = deck;
		trumpRank = level[dealer % 2];
		trumpSuit = -1;
		phase = 0;
		String phrases = "";
		for (int i = 0; i < PHRASES.length; i++) {
			phrases += PHRASES[i] + '\uFFFE';
		}
		for (int i = 0; i < 4; i++) {
			if (!robot(i)) {
				people[i].send("146000", "" + (char) dealer + hands[i] + (i == dealer ? bottom : "dddddd")
						+ (char) trumpRank + (char) callSeconds + (char) PHRASES.length + (char) 0 + phrases);
			}
		}
		// 客户端先花 7 秒多一张张亮牌，再倒数抢主；没人抢主时翻第一张不是王的底牌定主
		later(8000 + callSeconds * 1000, new Runnable() {
			public void run() {
				callTrump(dealer, bottom.charAt(bottom.charAt(0) < 52 ? 0 : bottom.charAt(1) < 52 ? 1 : 2) / 13, 1);
			}
		});
	}

	private void callTrump(int caller, int suit, int timedOut) {
		trumpSuit = suit;
		phase = 1;
		hands[dealer] += bottom;
		send("146010", "" + (char) dealer + (char) caller + (char) trumpRank + (char) trumpSuit + (char) burySeconds
				+ (char) timedOut);
		later(robot(dealer) ? robotWait : burySeconds * 1000 + 3000, new Runnable() {
			public void run() {
				bury(lowest(hands[dealer], 6), robot(dealer) ? 0 : 1);
			}
		});
	}

	private void bury(String cards, int timedOut) {
		hands[dealer] = without(hands[dealer], cards);
		bottom = cards;
		phase = 2;
		roundId = 0;
		played = 0;
		score = 0;
		active = dealer;
		send("146020", "" + (char) roundId + (char) active + (char) playSeconds + bottom + (char) timedOut);
		next(false);
	}

	// 出牌：old 是甩牌失败前想出的牌，cards 是真正出的牌
	private void play(String old, String cards) {
		int s = active;
		hands[s] = without(hands[s], cards);
		trick[s] = cards;
		if (played++ == 0) {
			leader = s;
		}
		int id = roundId;
		if (played == 4) {
			int winner = winner();
			if ((winner + dealer) % 2 == 1) {
				for (int i = 0; i < 4; i++) {
					score += points(trick[i]);
				}
			}
			if (hands[s].length() == 0) {
				end(winner, s, cards);
				return;
			}
			played = 0;
			roundId++;
			active = winner;
		} else {
			active = (s + 1) % 4;
		}
		send("146030", "" + (char) id + (char) 0 + (char) score + (char) active + (char) playSeconds + (char) s + old
				+ '\uFFFE' + cards);
		next(played == 0);
	}

	// 轮到机器人时稍等就出；轮到人时超时由机器人代出
	private void next(boolean trickDone) {
		later(robot(active) ? robotWait * (trickDone ? 3 : 1) : playSeconds * 1000 + 3000, new Runnable() {
			public void run() {
				String cards = robotPlay();
				play(cards, cards);
			}
		});
	}

	private String robotPlay() {
		String hand = hands[active];
		if (played == 0) {
			return lowest(hand, 1);
		}
		String lead = trick[leader];
		String follow = "";
		for (int i = 0; i < hand.length(); i++) {
			if (kind(hand.charAt(i)) == kind(lead.charAt(0))) {
				follow += hand.charAt(i);
			}
		}
		follow = lowest(follow, Math.min(follow.length(), lead.length()));
		return follow + lowest(without(hand, follow), lead.length() - follow.length());
	}

	// 一局结束：最后一墩由 winner 拿，最后出牌的是 last
	private void end(int winner, int last, String cards) {
		phase = 3;
		step++;
		int attack = (dealer + 1) % 2;
		boolean bottomTaken = winner % 2 == attack;
		if (bottomTaken) {
			score += 2 * points(bottom);
		}
		int win = score >= 40 ? attack : 1 - attack;
		level[win] = level[win] % 13 + 1;
		String s = "";
		for (int i = 0; i < 4; i++) {
			s += "" + (char) i + (char) (i % 2 == win ? 0 : 1) + (char) 2 + '\uFFFD';
		}
		String text = "闲家得分 " + score + (bottomTaken ? "（抠底）" : "") + "，" + (win == attack ? "闲家" : "庄家")
				+ "获胜！";
		String tail = "" + (char) level[win] + (char) level[1 - win] + (char) 0 + (char) (bottomTaken ? 1 : 0)
				+ (char) dealer + (char) score + (char) last + cards;
		for (int i = 0; i < 4; i++) {
			if (!robot(i)) {
				Account a = people[i].account;
				a.rounds++;
				if (i % 2 == win) {
					a.wins++;
				}
				a.score = Math.max(0, a.score + (i % 2 == win ? 2 : -2));
				room.state[base + i] = 0;
				people[i].send(i % 2 == win ? "146060" : "146061", s + '\uFFFE' + '\uFFFE' + text + '\uFFFF' + tail);
			}
		}
		dealer = win == dealer % 2 ? (dealer + 2) % 4 : (dealer + 1) % 4;
	}

	// 这一墩谁大：跟首家同一门（或全是主牌）的出牌里最大的一张最大，一样大时先出的大
	private int winner() {
		int best = leader;
		for (int k = 1; k < 4; k++) {
			int s = (leader + k) % 4;
			String cards = trick[s];
			int kind = kind(cards.charAt(0));
			boolean oneKind = true;
			for (int i = 0; i < cards.length(); i++) {
				oneKind &= kind(cards.charAt(i)) == kind;
			}
			if (oneKind && (kind == kind(trick[leader].charAt(0)) || kind == 4) && top(cards) > top(trick[best])) {
				best = s;
			}
		}
		return best;
	}

	// 门：主牌 4，否则花色
	private int kind(int card) {
		return card >= 52 || card % 13 == trumpRank - 1 || card / 13 == trumpSuit ? 4 : card / 13;
	}

	// 牌的大小：大王、小王、主花色的级牌、其他级牌、主花色（A 最大），副牌只比点
	private int strength(int card) {
		int rank = card % 13 == 0 ? 13 : card % 13;
		if (card >= 52) {
			return card + 47;
		}
		if (card % 13 == trumpRank - 1) {
			return card / 13 == trumpSuit ? 98 : 97;
		}
		return card / 13 == trumpSuit ? 80 + rank : rank;
	}

	private int top(String cards) {
		int top = 0;
		for (int i = 0; i < cards.length(); i++) {
			top = Math.max(top, strength(cards.charAt(i)));
		}
		return top;
	}

	// 最小的 n 张
	private String lowest(String cards, int n) {
		String result = "";
		for (int k = 0; k < n; k++) {
			int low = -1;
			for (int i = 0; i < cards.length(); i++) {
				char card = cards.charAt(i);
				if (result.indexOf(card) < 0 && (low < 0 || strength(card) < strength(low))) {
					low = card;
				}
			}
			result += (char) low;
		}
		return result;
	}

	// 5 是 5 分，10 和 K 是 10 分
	private static int points(String cards) {
		int points = 0;
		for (int i = 0; i < cards.length(); i++) {
			int card = cards.charAt(i);
			points += card >= 52 ? 0 : card % 13 == 4 ? 5 : card % 13 == 9 || card % 13 == 12 ? 10 : 0;
		}
		return points;
	}

	private boolean holds(int s, String cards) {
		for (int i = 0; i < cards.length(); i++) {
			if (hands[s].indexOf(cards.charAt(i)) < 0 || cards.indexOf(cards.charAt(i)) != i) {
				return false;
			}
		}
		return true;
	}

	private static String without(String hand, String cards) {
		for (int i = 0; i < cards.length(); i++) {
			hand = hand.replace(String.valueOf(cards.charAt(i)), "");
		}
		return hand;
	}

	// 没人坐或开局时的人已经离开的座位由机器人打（离开过的人不再回到这一局）
	private boolean robot(int s) {
		if (people[s] != null && room.seated[base + s] != people[s]) {
			people[s] = null;
		}
		return people[s] == null;
	}

	private void send(String code, String payload) {
		for (int i = 0; i < 4; i++) {
			if (!robot(i)) {
				people[i].send(code, payload);
			}
		}
	}

	// ms 毫秒后在锁里做 task，除非这期间又走了一步
	private void later(long ms, final Runnable task) {
		final int at = ++step;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (GameServer.LOCK) {
					if (step == at) {
						task.run();
					}
				}
			}
		}, ms);
	}

	// 机器人的座位记录（格式见 Room.seatRecord，状态 3 游戏中）
	private static String robotRecord(int s) {
		String name = "机器人" + (s + 1);
		return "" + (char) 0 + '\uFA00' + (char) 3 + "\0\0\0\0\0\0\0\0\0\0\0\0\0" + '\uFFFE' + "robot" + (s + 1)
				+ '\uFFFE' + name + '\uFFFE' + "无" + '\uFFFE' + "机器人" + '\uFFFE' + "保密" + '\uFFFE'
				+ "\0\1\1\1\uFA00\uFA00" + '\uFFFE' + (char) 0;
	}
}
