import java.util.Vector;

/*
 * 替身服务器上的一个桌子房间：tables 张桌子，每桌 seats 个座位；座位号 = 桌 × seats + 座。
 */
final class Room {
	final int id; // 房间号（进入房间 20080 发来的字符）
	final int game; // 游戏号 0-9
	final String name;
	final int tables;
	final int seats;
	final int teams; // 队数，0 表示不分队
	final int capacity = 50;

	final Client[] seated; // 座位上的玩家
	final int[] state; // 0 坐下，2 准备，3 游戏中
	final int[] team;
	final Vector<Client> inside = new Vector<Client>(); // 房间里的玩家

	Room(int id, int game, String name, int tables, int seats, int teams) {
		this.id = id;
		this.game = game;
		this.name = name;
		this.tables = tables;
		this.seats = seats;
		this.teams = teams;
		seated = new Client[tables * seats];
		state = new int[tables * seats];
		team = new int[tables * seats];
	}

	// 大厅里的房间记录；number 是分区里的编号
	String record(int number) {
		return "" + (char) id + (char) number + (char) 0 + (char) inside.size() + (char) capacity
				+ (char) 0 + (char) (inside.size() >= capacity ? 1 : 0) + (char) 0 + (char) 0
				+ (char) number + (char) 0 + name;
	}

	// 进入房间的回复
	String contents() {
		StringBuffer s = new StringBuffer();
		s.append((char) 0).append((char) tables).append((char) seats).append((char) teams).append((char) 1);
		for (int i = 0; i < seated.length; i++) {
			if (i > 0) {
				s.append('\uFFFD');
			}
			s.append(seatRecord(i));
		}
		return s.toString();
	}

	// 座位记录，空座为 "0"
	String seatRecord(int seat) {
		if (seated[seat] == null) {
			return "0";
		}
		Account a = seated[seat].account;
		int minutes = (int) ((System.currentTimeMillis() - a.loginTime) / 60000);
		return "" + (char) 0 + '\uFA00' + (char) state[seat] + GameServer.twoChars(a.rounds)
				+ GameServer.twoChars(a.wins) + (char) percent(a.wins, a.rounds)
				+ (char) percent(a.breaks, a.rounds) + GameServer.twoChars(a.score)
				+ GameServer.twoChars(minutes) + (char) 0 + (char) team[seat] + (char) a.friendPolicy
				+ '\uFFFE' + a.id + '\uFFFE' + a.nickname + '\uFFFE' + a.club + '\uFFFE' + "玩家"
				+ '\uFFFE' + a.gender + '\uFFFE' + a.avatar + '\uFFFE' + (char) (GameServer.level(a.score) / 3)
				+ a.signature;
	}

	private static int percent(int part, int total) {
		return total == 0 ? 0 : part * 100 / total;
	}

	// 发给房间里的每个人
	void sendAll(String code, String payload) {
		for (int i = 0; i < inside.size(); i++) {
			inside.elementAt(i).send(code, payload);
		}
	}

	// 座位变化：事件 -1 记录更新，0 坐下，2 离开，3 超时离开，4 准备，5 取消准备
	void seatEvent(int event, int seat) {
		sendAll("120120", "" + (char) event + (char) seat + seatRecord(seat));
	}

	// 跑马灯
	void marquee(String text) {
		sendAll("120090", "" + (char) 0 + (char) 0 + (char) 0 + '\uFFFF' + text);
	}

	// 坐到空座位上
	void sit(Client c, int seat) {
		seated[seat] = c;
		state[seat] = 0;
		team[seat] = 0;
		c.seat = seat;
		seatEvent(0, seat);
	}

	// 离开座位
	void stand(Client c) {
		int seat = c.seat;
		if (seat >= 0) {
			seated[seat] = null;
			state[seat] = 0;
			team[seat] = 0;
			c.seat = -1;
			seatEvent(2, seat);
		}
	}

	// 离开房间
	void leave(Client c) {
		stand(c);
		inside.removeElement(c);
		c.room = null;
	}

	// 这一桌坐着的人（牌类游戏 3、6 至少一人，空座由机器人打；其余至少两人）都准备好了
	boolean allReady(int table) {
		int count = 0;
		for (int s = table * seats; s < table * seats + seats; s++) {
			if (seated[s] != null) {
				if (state[s] != 2) {
					return false;
				}
				count++;
			}
		}
		return count >= (game == 3 || game == 6 ? 1 : 2);
	}
}
