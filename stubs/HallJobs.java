/*
 * 替身服务器的注册、登录、大厅和桌子房间的命令（命令和回复的格式见 GameServer 顶部）。
 */
final class HallJobs {

	private HallJobs() {
	}

	static void register() {
		GameServer.on("11000", new Handler() { // 注册
			public void handle(Client c, String p) {
				String[] f = split(p, '\uFFFE');
				if (f.length < 6 || f[5].length() < 7) {
					return;
				}
				String id = f[1];
				if (id.length() == 0 || f[2].length() == 0 || f[3].length() == 0) {
					c.send("111000", (char) 1 + "请填写完整的注册信息！");
				} else if (GameServer.accounts.get(id) != null) {
					c.send("111000", (char) 1 + "帐号“" + id + "”已经被注册，请换一个帐号！");
				} else {
					char g = f[5].charAt(0);
					Account a = new Account(id, f[3], f[2], g == 1 ? "男" : g == 2 ? "女" : "保密",
							f[5].substring(1, 7));
					GameServer.accounts.put(id, a);
					login(c, a);
					int update = GameServer.update.length() > 0 ? (GameServer.updateRequired ? 2 : 1)
							: GameServer.notice.length() > 0 ? 1 : 0;
					c.send("111000", (char) 0 + a.profile("恭喜您注册成功！<br>帐号：" + id + "<br>昵称："
							+ a.nickname + "<br>请记住您的密码。") + '\uFFFE' + (char) update + '\uFFFE'
							+ GameServer.update + '\uFFFE' + GameServer.notice);
				}
			}
		});
		GameServer.on("11010", new Handler() { // 登录
			public void handle(Client c, String p) {
				String[] f = split(p, '\uFFFE');
				Account a = GameServer.accounts.get(f[0]);
				if (a == null) {
					c.send("111010", (char) 1 + "帐号“" + f[0] + "”不存在，请先注册！");
				} else if (f.length < 2 || !a.password.equals(f[1])) {
					c.send("111010", (char) 1 + "密码错误，请重新登录！");
				} else {
					Client other = online(a);
					if (other != null && other != c) { // 同一帐号在别处登录：让先前的连接下线
						other.send("100100", "" + (char) 0 + (char) 0 + "您的帐号已在别处登录！");
						logout(other);
					}
					login(c, a);
					c.send("111010", (char) 0 + a.profile(""));
				}
			}
		});
		GameServer.on("20060", new Handler() { // 游戏大厅
			public void handle(Client c, String p) {
				if (c.account != null) {
					leaveRoom(c);
					c.send("120060", hall());
				}
			}
		});
		GameServer.on("20080", new Handler() { // 进入房间
			public void handle(Client c, String p) {
				Room room = p.length() > 0 ? GameServer.room(p.charAt(0)) : null;
				if (c.account == null || room == null) {
					return;
				}
				if (room != c.room) {
					if (room.inside.size() >= room.capacity) {
						c.send("120080", (char) 1 + "该房间人数已达到上限，请选择其他的房间！");
						return;
					}
					leaveRoom(c);
					room.inside.addElement(c);
					c.room = room;
				}
				c.send("120080", room.contents());
				room.marquee("欢迎" + c.account.nickname + "进入" + GameServer.GAMES[room.game] + room.name + "！");
			}
		});
		GameServer.on("20100", new Handler() { // 坐下
			public void handle(Client c, String p) {
				int seat = seat(c, p);
				if (seat >= 0 && c.seat < 0) {
					c.room.sit(c, seat);
				}
			}
		});
		GameServer.on("20430", new Handler() { // 换座位
			public void handle(Client c, String p) {
				int seat = seat(c, p);
				if (seat >= 0) {
					c.room.stand(c);
					c.room.sit(c, seat);
				}
			}
		});
		GameServer.on("20200", new Handler() { // 离开座位
			public void handle(Client c, String p) {
				if (c.room != null) {
					c.room.stand(c);
				}
			}
		});
		Handler ready = new Handler() { // 准备 / 选队
			public void handle(Client c, String p) {
				Room room = c.room;
				if (room == null || c.seat < 0 || room.state[c.seat] == 3) {
					return;
				}
				int team = p.length() > 0 ? p.charAt(0) : 0;
				room.state[c.seat] = 2;
				room.team[c.seat] = team <= room.teams ? team : 0;
				room.seatEvent(4, c.seat);
				int table = c.seat / room.seats;
				if (GameServer.onAllReady != null && room.allReady(table)) {
					GameServer.onAllReady.allReady(room, table);
				}
			}
		};
		for (int x = 0; x < 10; x++) {
			GameServer.on(String.valueOf(20300 + x), ready);
		}
		GameServer.on("20600", new Handler() { // 设为默认房间
			public void handle(Client c, String p) {
				if (c.room != null) {
					c.account.defaultRoom = c.room.id;
					c.send("120600", "已将" + GameServer.GAMES[c.room.game] + c.room.name + "设为默认房间！");
				}
			}
		});
	}

	// 空座位号；座位已被占时告诉请求的人，返回 -1
	private static int seat(Client c, String p) {
		Room room = c.room;
		if (room == null || p.length() == 0 || p.charAt(0) >= room.seated.length) {
			return -1;
		}
		int seat = p.charAt(0);
		if (room.seated[seat] != null) {
			c.send("120120", "" + (char) 1 + (char) seat + room.seatRecord(seat));
			return -1;
		}
		return seat;
	}

	// 这个帐号所在的连接
	private static Client online(Account a) {
		for (int i = 0; i < GameServer.online.size(); i++) {
			if (GameServer.online.elementAt(i).account == a) {
				return GameServer.online.elementAt(i);
			}
		}
		return null;
	}

	private static void login(Client c, Account a) {
		logout(c);
		c.account = a;
		a.loginTime = System.currentTimeMillis();
		GameServer.online.addElement(c);
		Players.loggedIn(c);
	}

	// 下线（换帐号登录或连接断开）
	static void logout(Client c) {
		leaveRoom(c);
		GameServer.online.removeElement(c);
		Players.loggedOut(c);
		c.account = null;
	}

	private static void leaveRoom(Client c) {
		if (c.room != null) {
			c.room.leave(c);
		}
	}

	// 游戏大厅：每个游戏一个分区，分区里是它的房间
	static String hall() {
		StringBuffer s = new StringBuffer(GameServer.twoChars(GameServer.online.size()));
		for (int g = 0; g < GameServer.GAMES.length; g++) {
			int players = 0;
			StringBuffer area = new StringBuffer();
			int number = 0;
			for (int i = 0; i < GameServer.rooms.size(); i++) {
				Room room = GameServer.rooms.elementAt(i);
				if (room.game == g) {
					players += room.inside.size();
					area.append('\uFFFD').append(room.record(++number));
				}
			}
			if (g > 0) {
				s.append('\uFFFF');
			}
			s.append((char) g).append((char) g).append((char) players).append((char) 0).append(GameServer.GAMES[g]);
			s.append('\uFFFE').append((char) 0).append((char) players).append((char) 0).append((char) 0)
					.append("新手区").append(area);
		}
		return s.toString();
	}

	static String[] split(String s, char separator) {
		return s.split(String.valueOf(separator), -1);
	}
}
