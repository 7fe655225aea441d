/*
 * 开局：一桌都准备好时，按房间的游戏交给各游戏的替身（斗地主 3，四人牌 6，其余是派对游戏）。
 */
final class Games {
	private Games() {
	}

	static void register() {
		PartyGames.register();
		Doudizhu.register();
		TrickGame.register();
		GameServer.onAllReady = new GameServer.TableHook() {
			public void allReady(Room room, int table) {
				if (room.game == 3) {
					Doudizhu.start(room, table);
				} else if (room.game == 6) {
					TrickGame.start(room, table);
				} else {
					PartyGames.start(room, table);
				}
			}
		};
	}
}
