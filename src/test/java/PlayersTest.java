import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

// The hall jobs between players (my zone, profiles, friends, friend chat, system messages, inventory and
// gifts, rankings, hall chat, advanced settings, online help) through GameFlow and GameScreen against the
// in-process stand-in; the other players are plain socket clients (Hall.Peer).
public class PlayersTest {
	private static int accounts;

	@Before
	public void start() {
		Hall.startOnline();
	}

	@Test
	public void friendsShowOnlineStateFollowStatusTrackAndDelete() throws Exception {
		Account me = account(), b = account(), c = account();
		me.friends.addElement(b.id);
		me.friends.addElement(c.id);
		try (Hall.Peer peer = new Hall.Peer(b.id)) {
			login(me);
			assertEquals(b.id, GameScreen.friendKeys.elementAt(0)); // online friends first
			assertEquals("1", friend(b.id, 0));
			assertEquals("0", friend(c.id, 0));
			try (Hall.Peer other = new Hall.Peer(c.id)) {
				Hall.waitFor(() -> "1".equals(friend(c.id, 0)) && c.id.equals(GameScreen.friendKeys.elementAt(0)));
			}
			Hall.waitFor(() -> "0".equals(friend(c.id, 0)) && b.id.equals(GameScreen.friendKeys.elementAt(0)));
			zone(1);
			select(b.id);
			friendMenu(0, 2); // track
			assertTrue(prompt(Hall.FIRE).contains("正在游戏大厅"));
			friendMenu(0, 3); // delete, after the prompt
			prompt(Hall.FIRE);
			Hall.waitFor(() -> GameFlow.currentState == 12 && !GameScreen.friendKeys.contains(b.id));
			assertFalse(me.friends.contains(b.id));
		}
	}

	@Test
	public void addFriendThroughFormRefusesUnknownAccount() {
		Account me = account(), b = account();
		login(me);
		zone(1);
		friendMenu(2, 0);
		fill("nobody");
		Hall.command("okCommand");
		assertTrue(prompt(Hall.FIRE).contains("不存在"));
		assertEquals(12, GameFlow.currentState);
		friendMenu(2, 0);
		fill(b.id);
		Hall.command("okCommand");
		assertTrue(prompt(Hall.FIRE).contains("加为好友"));
		assertTrue(GameScreen.friendKeys.contains(b.id));
	}

	@Test
	public void friendRequestIsAnsweredAndAddedBack() throws Exception {
		Account me = account(), a = account();
		me.friendPolicy = 1; // needs verification
		login(me);
		try (Hall.Peer peer = new Hall.Peer(a.id)) {
			peer.send("28520" + me.id + '\uFFFE' + "hello");
			assertTrue(peer.await("128520").contains("验证"));
			assertTrue(prompt(Hall.FIRE).contains("hello")); // kind 4: accept (28610)
			assertTrue(peer.await("128505").startsWith(me.id + '\uFFFB'));
			assertTrue(prompt(Hall.FIRE).contains("把您加为好友")); // kind 5: add back (28520)
			assertTrue(prompt(Hall.FIRE).contains("加为好友"));
			assertTrue(GameScreen.friendKeys.contains(a.id));
			assertEquals(10, GameFlow.currentState);
		}
	}

	@Test
	public void chatWithFriendBothWays() throws Exception {
		Account me = account(), b = account();
		me.friends.addElement(b.id);
		b.friends.addElement(me.id);
		try (Hall.Peer peer = new Hall.Peer(b.id)) {
			login(me);
			zone(1);
			Hall.key(Hall.FIRE); // chat 13
			Hall.key(Hall.FIRE); // form 14
			ChatInputForm.inputField.setString("hi<1>");
			Hall.command("okCommand");
			assertEquals(me.id + '\uFFFE' + me.id + '\uFFFE' + "hi<1>", peer.await("128550"));
			peer.send("28550" + me.id + '\uFFFE' + "yo");
			Vector lines = (Vector) GameScreen.chatHistories.get(b.id);
			Hall.waitFor(() -> lines.size() == 2);
			assertTrue(((String) lines.elementAt(0)).endsWith(b.nickname + "：yo")); // newest first
			assertTrue(((String) lines.elementAt(1)).endsWith("hi\uFDE9"));
			assertEquals("0", GameScreen.unreadCounts.get(b.id)); // read while shown
		}
	}

	@Test
	public void systemMessagesListMarkReadAndPrompt() throws Exception {
		Account me = account(), a = account(), r = account();
		me.friendPolicy = 1;
		a.friends.addElement(me.id);
		try (Hall.Peer peerA = new Hall.Peer(a.id); Hall.Peer peerR = new Hall.Peer(r.id)) {
			peerA.send("28560" + me.id + '\uFFFE' + "first note");
			peerA.send("28540" + me.id);
			peerA.await("128540");
			peerR.send("28520" + me.id); // a request, kept while me is offline
			peerR.await("128520");
		}
		login(me);
		assertEquals(2, GameScreen.messageList.size());
		assertEquals(1, GameScreen.unreadMessageCount); // notes are not counted
		zone(3);
		Hall.key(Hall.FIRE); // the request: marked read (20700), its prompt again
		assertTrue(prompt(Hall.SOFT_RIGHT).contains("请求加您为好友")); // refuse (28610)
		Hall.key(Hall.DOWN);
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameFlow.currentState == 4);
		assertTrue(GameScreen.pageText.contains("first note"));
		login(me); // the stand-in kept what was read
		assertEquals(1, ((String) GameScreen.messageList.elementAt(0)).charAt(0));
		assertEquals(1, ((String) GameScreen.messageList.elementAt(1)).charAt(0));
		assertEquals(0, GameScreen.unreadMessageCount);
	}

	@Test
	public void ownProfileEditedAndFriendsExtendedProfile() throws Exception {
		Account me = account(), b = account(), h = account();
		b.ext = "\u0014\1\2\3教师\uFFFE123\uFFFE北京\uFFFE下棋";
		h.extHidden = 1;
		me.friends.addElement(b.id);
		me.friends.addElement(h.id);
		b.friends.addElement(me.id);
		login(me);
		zone(0); // own profile 9
		Hall.key(Hall.FIRE); // form 25
		Form form = (Form) Hall.current();
		((TextField) form.get(0)).setString("30");
		((TextField) form.get(4)).setString("厨师");
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 9 && me.ext.contains("厨师"));
		assertTrue(get("infoLines").toString().contains("职业：厨师"));
		try (Hall.Peer peer = new Hall.Peer(b.id)) { // the friend sees it
			peer.send("28640" + me.id);
			assertTrue(peer.await("128640").contains("\uFFFA\0\u001e\0\0\0厨师\uFFFA"));
		}
		Hall.key(Hall.SOFT_RIGHT);
		zone(1);
		select(b.id);
		friendMenu(0, 1); // b's profile (28640)
		Hall.waitFor(() -> GameFlow.currentState == 9 && GameScreen.profileMode == 1);
		assertTrue(get("infoLines").toString().contains("职业：教师"));
		Hall.key(Hall.SOFT_RIGHT);
		select(h.id);
		friendMenu(0, 1); // h hides it
		Hall.waitFor(() -> GameFlow.currentState == 9 && get("infoLines").toString().contains(h.nickname));
		assertFalse(get("infoLines").toString().contains("扩展信息"));
	}

	@Test
	public void inventoryOpenEquipAttributesDiscardUnequip() {
		login(account());
		zone(2); // equipped items
		boxMenu(2); // the treasure box (28595)
		Hall.waitFor(() -> GameFlow.currentState == 11 && GameScreen.inventoryNames.size() == 3);
		boxMenu(1); // equip the first (28570)
		Hall.waitFor(() -> GameScreen.equippedItems[0] != null && GameScreen.inventoryNames.size() == 2);
		assertTrue(GameScreen.equippedItems[0].endsWith("护身符"));
		boxMenu(0); // attributes (28590)
		Hall.waitFor(() -> GameFlow.currentState == 4);
		assertTrue(GameScreen.pageText.contains("幸运星"));
		Hall.key(Hall.FIRE);
		Hall.key(Hall.DOWN);
		boxMenu(3); // discard one rose (28585)
		Hall.waitFor(() -> "2".equals(GameScreen.inventoryExtras.elementAt(1)));
		prompt(Hall.FIRE);
		Hall.key(Hall.SOFT_RIGHT); // equipped items
		boxMenu(1); // unequip (28580)
		Hall.waitFor(() -> GameScreen.equippedItems[0] == null && GameScreen.inventoryNames.size() == 3);
	}

	@Test
	public void giftToFriendChecksRecipient() throws Exception {
		Account me = account(), b = account();
		me.friends.addElement(b.id);
		try (Hall.Peer peer = new Hall.Peer(b.id)) {
			login(me);
			zone(2);
			boxMenu(2);
			Hall.waitFor(() -> GameScreen.inventoryNames.size() == 3);
			Hall.key(Hall.DOWN);
			Hall.key(Hall.DOWN); // the roses
			boxMenu(2); // give
			prompt(Hall.SOFT_RIGHT); // type the recipient: form 17
			fill("", "nobody");
			Hall.command("okCommand");
			assertTrue(prompt(Hall.FIRE).contains("不存在"));
			Hall.key(Hall.DOWN);
			Hall.key(Hall.DOWN);
			boxMenu(2);
			prompt(Hall.FIRE); // choose from the friends (12)
			Hall.key(Hall.FIRE); // b: form 17
			Hall.command("okCommand"); // 28565
			assertTrue(prompt(Hall.FIRE).contains(b.nickname));
			assertEquals("2", GameScreen.inventoryExtras.elementAt(2));
			assertTrue(peer.await("120710").endsWith("玫瑰花。"));
		}
	}

	@Test
	public void rankingsOfThreeKinds() {
		Account me = account(), top = account();
		top.score = 99999;
		me.rounds = 99999;
		login(me);
		Hall.key(Hall.FIRE);
		Hall.key(Hall.FIRE); // the first room (20080)
		Hall.waitFor(() -> GameFlow.currentState == 19);
		GameFlow.showScreen((byte) 21, "0", null); // the room menu's ranking item
		for (int kind = 0; kind < 3; kind++) {
			for (int i = 0; i <= kind; i++) {
				Hall.key(Hall.DOWN);
			}
			Hall.key(Hall.FIRE); // 20800
			int k = kind;
			Hall.waitFor(() -> GameScreen.rankListMode == 1 && GameScreen.rankListData.charAt(0) == k);
			String list = get("rankLines").toString();
			assertTrue(list.contains(me.nickname + ",您当前处于排行榜"));
			assertTrue(kind != 0 || list.contains("1." + top.nickname + "     99999"));
			assertTrue(kind != 1 || list.contains("1." + me.nickname + "     99999"));
			Hall.key(Hall.SOFT_RIGHT);
			Hall.waitFor(() -> GameScreen.rankListMode == 0);
		}
	}

	@Test
	public void hallChatReachesHallGuildAndWhisperChannels() throws Exception {
		GameServer.club = "棋友会"; // the stand-in started with a club: the accounts it makes are in it
		Account me = account(), a = account();
		GameServer.club = "无";
		Account b = account();
		try (Hall.Peer peerA = new Hall.Peer(a.id); Hall.Peer peerB = new Hall.Peer(b.id)) {
			login(me);
			room(me, peerA, peerB);
			Hall.key('7'); // chat 22
			Hall.key(Hall.FIRE); // hall tab: form 24
			MessageInputForm.inputField.setString("hi");
			Hall.command("emotionCommand"); // emotion picker 23
			Hall.waitFor(() -> GameFlow.currentState == 23);
			Hall.key(Hall.FIRE); // inserts <0>, back to 24
			Hall.waitFor(() -> GameFlow.currentState == 24);
			Hall.command("okCommand"); // 20500
			String line = peerA.await("120500");
			assertTrue(line.contains(me.nickname + "：") && line.contains("hi") && line.contains("<0>"));
			assertTrue(peerB.await("120500").startsWith("\0"));
			Vector hall = (Vector) get("hallChat");
			Hall.waitFor(() -> hall.size() > 0 && ((String) hall.elementAt(0)).contains("\uFDE8"));
			Hall.key(Hall.RIGHT); // guild tab
			Hall.key(Hall.FIRE);
			MessageInputForm.inputField.setString("club only");
			Hall.command("okCommand");
			assertTrue(peerA.await("120500").startsWith("\1"));
			Hall.key(Hall.RIGHT); // whisper tab: online players (20900)
			Hall.key(Hall.FIRE);
			Hall.waitFor(() -> GameScreen.rankListMode == 2 && GameScreen.onlinePlayers.contains(b.nickname));
			for (int i = 0; !GameScreen.onlinePlayers.elementAt((Integer) get("rankTop") + (Integer) get("rankRow"))
					.equals(b.nickname); i++) {
				assertTrue(i < 5);
				Hall.key(Hall.DOWN);
			}
			Hall.key(Hall.FIRE); // whisper to b: form 24
			MessageInputForm.inputField.setString("psst");
			Hall.command("okCommand");
			assertTrue(peerB.await("120500").endsWith(me.nickname + "对" + b.nickname + "说：psst")); // not the guild line
		}
	}

	@Test
	public void advancedSettingsSavedAndShownAgain() {
		Account me = account();
		login(me);
		zone(4); // advanced settings 5
		Hall.key(Hall.RIGHT); // add friend: verify
		Hall.key(Hall.FIRE); // 28600
		assertTrue(prompt(Hall.FIRE).contains("设置已保存"));
		assertEquals(5, GameFlow.currentState);
		assertEquals(1, GameScreen.setupValues[0]);
		GameFlow.applySettings(new int[] {3}, new int[] {0});
		login(me); // the stand-in sends it again
		assertEquals(1, GameFlow.getSetting(3));
	}

	@Test
	public void advancedRowsKeptOnThePhoneAndActingHiddenProfileToldToFriends() throws Exception {
		Account me = account(), b = account();
		b.friends.addElement(me.id);
		try (Hall.Peer peer = new Hall.Peer(b.id)) {
			login(me);
			zone(4); // advanced settings 5
			for (int row = 1; row <= 3; row++) { // extended profile: hide; whispers, leave-messages: refuse
				while ((Integer) get("settingRow") + (Integer) get("settingTop") != row) {
					Hall.key(Hall.DOWN);
				}
				Hall.key(Hall.RIGHT);
			}
			Hall.key(Hall.FIRE); // 28600
			assertTrue(prompt(Hall.FIRE).contains("设置已保存"));
			assertTrue(peer.await("128505").matches(me.id + "\uFFFB.*\uFFFA\u0001.*"));
			GameFlow.applySettings(new int[] {5, 6}, new int[] {0, 0});
			Hall.call(GameFlow.midlet, "loadSettings"); // as at start
			assertEquals(1, GameFlow.getSetting(5));
			assertEquals(1, GameFlow.getSetting(6));
			int whispers = ((Vector) get("whisperChat")).size();
			peer.send("20500" + (char) 2 + me.nickname + '\uFFFE' + "psst");
			peer.send("28560" + me.id + '\uFFFE' + "note");
			peer.send("20500" + (char) 0 + '\uFFFE' + "ok1"); // a hall line after both
			Vector hall = (Vector) get("hallChat");
			Hall.waitFor(() -> hall.toString().contains("ok1"));
			GameFlow.applySettings(new int[] {5, 6}, new int[] {0, 0});
			assertEquals(whispers, ((Vector) get("whisperChat")).size());
			assertEquals(0, GameScreen.messageList.size());
		}
	}

	@Test
	public void seatRecordCarriesAddFriendModeAndRefusalShows() throws Exception {
		Account me = account(), b = account();
		b.friendPolicy = 2;
		try (Hall.Peer peer = new Hall.Peer(b.id)) {
			login(me);
			room(me, peer);
			peer.send("20100" + (char) 1); // b sits at the first table
			Hall.waitFor(() -> !GameScreen.seatCells[1].equals("0"));
			Hall.key(Hall.FIRE); // the table's seats
			while ((Integer) get("seatCol") != 1) {
				Hall.key(Hall.RIGHT);
			}
			while ((Integer) get("seatMenuIndex") != 2) {
				Hall.key(Hall.DOWN);
			}
			Hall.key(Hall.FIRE); // add friend
			assertTrue(prompt(Hall.FIRE).contains("拒绝添加好友"));
		}
	}

	@Test
	public void onlineHelpFromMyZoneGoesBackToMyZone() {
		login(account());
		GameFlow.onlineHelpList = null;
		zone(5); // help 7
		onlineHelpList();
		Hall.key(Hall.SOFT_RIGHT);
		Hall.waitFor(() -> GameFlow.currentState == 8);
	}

	@Test
	public void onlineHelpFromMainMenuBeforeLogin() {
		Hall.set(GameFlow.midlet, "in", null); // the reader then takes the close for ours, with no "lost" alert
		Hall.call(GameFlow.midlet, "closeConnection"); // not logged in: no connection
		GameFlow.onlineHelpList = null;
		Hall.menu(3); // help 7
		onlineHelpList();
		Hall.key(Hall.DOWN);
		Hall.key(Hall.FIRE); // 09310
		Hall.waitFor(() -> GameFlow.currentState == 4);
		assertTrue(GameScreen.pageText.contains("好友请求"));
		Hall.key(Hall.SOFT_RIGHT);
		Hall.waitFor(() -> GameFlow.currentState == 7);
		Hall.key(Hall.SOFT_RIGHT);
		Hall.waitFor(() -> GameFlow.currentState == 0);
	}

	// On the help screen 7: the online help list (09300) arrives.
	private static void onlineHelpList() {
		Hall.waitFor(() -> GameFlow.currentState == 7);
		Hall.key(Hall.SOFT_LEFT);
		while ((Integer) get("helpPanelCursor") != 1) {
			Hall.key(Hall.DOWN);
		}
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameFlow.currentState == 7 && GameFlow.onlineHelpList != null);
		assertEquals(3, GameFlow.helpTitles[1].length);
	}

	// An account in the stand-in (password "pw").
	private static Account account() {
		String id = "pl" + (++accounts);
		Account a = new Account(id, "pw", "玩家" + accounts, "男", "\0\4\1\7\uFA00\uFA00");
		GameServer.accounts.put(id, a);
		return a;
	}

	// Logs in through the login form; the hall (20) is shown.
	private static void login(Account a) {
		GameScreen.promptQueue.removeAllElements(); // no prompt left over from an earlier test
		GameScreen.promptOpen = false;
		Hall.menu(0);
		Hall.waitFor(() -> GameFlow.currentState == 6);
		fill(a.id, "pw");
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 20);
	}

	// From the hall: a room (20080); the peers come into the same room.
	private static void room(Account me, Hall.Peer... peers) throws java.io.IOException {
		Hall.key(Hall.FIRE);
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameFlow.currentState == 19);
		for (Client c : new java.util.Vector<Client>(GameServer.online)) {
			for (int i = 0; c.account == me && i < peers.length; i++) {
				peers[i].send("20080" + (char) c.room.id);
			}
		}
		for (Hall.Peer peer : peers) {
			peer.await("120080");
		}
	}

	// From the hall: my zone (8), then its entry i.
	private static void zone(int i) {
		Hall.key('*');
		Hall.waitFor(() -> GameFlow.currentState == 8);
		while (GameScreen.instance.zoneCursor != i) {
			Hall.key(Hall.RIGHT);
		}
		Hall.key(Hall.FIRE);
	}

	// Moves the friend list's cursor to this friend.
	private static void select(String key) {
		Hall.waitFor(() -> GameFlow.currentState == 12);
		GameScreen screen = GameScreen.instance;
		while (screen.friendTop + screen.friendRow > 0) {
			Hall.key(Hall.UP);
		}
		for (int i = 0; !GameScreen.friendKeys.elementAt(screen.friendTop + screen.friendRow).equals(key); i++) {
			assertTrue(i < GameScreen.friendKeys.size());
			Hall.key(Hall.DOWN);
		}
	}

	// The friend list's action menu: group g, item i.
	private static void friendMenu(int g, int i) {
		Hall.key(Hall.SOFT_LEFT);
		while ((Integer) get("friendMenuGroup") != g) {
			Hall.key(Hall.RIGHT);
		}
		while ((Integer) get("friendMenuItem") != i) {
			Hall.key(Hall.DOWN);
		}
		Hall.key(Hall.FIRE);
	}

	// The inventory's action menu, item i.
	private static void boxMenu(int i) {
		Hall.key(Hall.SOFT_LEFT);
		while (GameScreen.instance.itemMenuIndex != i) {
			Hall.key(Hall.DOWN);
		}
		Hall.key(Hall.FIRE);
	}

	// Waits for the next prompt, closes it with key and returns its text (the next prompt may follow at once).
	private static String prompt(int key) {
		Hall.waitFor(() -> GameScreen.promptOpen);
		Hall.sleep(150); // a key pressed while the frame that opened it still runs is cleared by it
		String text = String.join("", GameScreen.promptLines);
		Hall.key(key);
		Hall.waitFor(() -> !GameScreen.promptOpen || !text.equals(String.join("", GameScreen.promptLines)));
		Hall.sleep(150);
		return text;
	}

	private static String friend(String key, int field) {
		return GameScreen.getField((String) GameScreen.friendData.get(key), (byte) field);
	}

	// A private member of the canvas.
	private static Object get(String name) {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			Object value = f.get(GameScreen.instance);
			return value instanceof Byte ? Integer.valueOf((Byte) value) : value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void fill(String... texts) {
		Form form = (Form) Hall.current();
		for (int i = 0; i < texts.length; i++) {
			if (form.get(i) instanceof TextField) {
				((TextField) form.get(i)).setString(texts[i]);
			}
		}
	}
}
