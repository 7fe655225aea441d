import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// The party games bubble shooter (BubbleGameScreen, 144xxx) and snake board (BoardScreen, 145xxx), each started
// from a table through the program's own joining with a second client (Hall.Peer) against the in-process stand-in;
// then their rules, and the magic targets of all party games, in games started by hand (Hall.deal).
public class PartyGamesTest {
	private static int peers;
	private int mine; // my seat at the table
	private int theirs; // the peer's seat at the table

	@Before
	public void start() {
		Hall.startOnline();
		GameFlow.autoMagic = false;
		PartyGames.roundSeconds = 90;
	}

	@Test
	public void bubbleRoundFromTheTableToTheSeatScreen() throws Exception {
		try (Hall.Peer peer = join(4, "state")) {
			BubbleGameScreen g = (BubbleGameScreen) GameScreen.baseScreen;
			assertEquals((byte) 5, Hall.field(g, "minChainLen"));
			int before = bubbles(g);
			Hall.key(Hall.RIGHT);
			Hall.key(Hall.FIRE); // aim and shoot: the bubble lands on the board
			Hall.waitFor(() -> bubbles(g) != before && !(boolean) Hall.field(g, "landing"));
			int shot = bubbles(g);
			peer.send("44020" + (char) 5); // an opponent's pop of minChainLen bubbles adds a row
			Hall.waitFor(() -> ((int[]) Hall.field(g, "seatPopped"))[theirs] == 5 && bubbles(g) > shot);

			Hall.phrase(peer, "144100");
			((byte[]) Hall.field(g, "magicSlots"))[0] = 2; // as if popped from a marked bubble
			Hall.key(Hall.SOFT_LEFT);
			Hall.key('1' + theirs); // cast at the peer
			assertEquals("" + (char) mine + (char) theirs + (char) 2, peer.await("144040"));
			peer.send("44040" + (char) mine + (char) 0); // the peer casts back
			Hall.waitFor(() -> (byte) Hall.field(g, "magicReceived") == 1);

			peer.send("44010" + 9); // the peer is out: the last one in wins
			assertEquals("" + (char) theirs, peer.await("144012"));
			assertTrue(peer.await("144011").contains("" + (char) mine + (char) 0 + (char) 10 + '\uFFFD'));
			Hall.waitFor(() -> (byte) Hall.field(g, "state") == 3);
			Hall.pages(g, "state");

			Hall.key(Hall.FIRE); // ready again (20304), then take it back (20400)
			Hall.waitFor(() -> (boolean) Hall.field(g, "meReady"));
			Hall.key(Hall.FIRE);
			Hall.waitFor(() -> !(boolean) Hall.field(g, "meReady"));
			Hall.key(Hall.SOFT_RIGHT); // leave the table (30100): back in the room
			Hall.waitFor(() -> GameFlow.currentState == 19 && GameScreen.mySeat == -1 && GameScreen.baseScreen == null);
		}
	}

	@Test
	public void snakeRoundEndsWhenAllAreOutThenAtTheTimeLimit() throws Exception {
		try (Hall.Peer peer = join(5, "gameState")) {
			BoardScreen g = (BoardScreen) GameScreen.baseScreen;
			assertEquals(1, ((Vector) Hall.field(g, "snakePath")).elementAt(0).toString().charAt(1));
			Hall.key(Hall.UP); // the snake crawls up from row 5
			Hall.waitFor(() -> ((Vector) Hall.field(g, "snakePath")).elementAt(0).toString().charAt(0) < 5);

			Hall.phrase(peer, "145100");
			((byte[]) Hall.field(g, "bombSlots"))[0] = 0;
			Hall.key(Hall.SOFT_LEFT);
			Hall.key('1' + theirs);
			assertEquals("" + (char) mine + (char) theirs + (char) 0, peer.await("145040"));
			peer.send("45040" + (char) mine + (char) 1); // a super growth pill: my length score grows by 2
			Hall.waitFor(() -> ((int[]) Hall.field(g, "seatBonus"))[mine] == 2);

			peer.send("45020" + (char) 9);
			peer.send("45010" + 12); // the peer's snake is out; the round waits for mine
			assertEquals("" + (char) theirs, peer.await("145012"));
			long end = System.currentTimeMillis() + 30000;
			while ((byte) Hall.field(g, "gameState") == 1 && System.currentTimeMillis() < end) {
				Hall.key(Hall.UP); // three crashes into the top edge end my snake (45010)
			}
			assertTrue(peer.await("145010").contains("" + (char) mine + (char) 1 + (char) 5 + '\uFFFD'));
			Hall.waitFor(() -> (byte) Hall.field(g, "gameState") == 4);
			Hall.pages(g, "gameState");

			PartyGames.roundSeconds = 1;
			Hall.key(Hall.FIRE); // ready again; with the peer ready the next round starts in the same game
			peer.send("20305" + '\0');
			peer.await("145000");
			peer.await("145010"); // the time is up: even scores, both win
			Hall.waitFor(() -> (byte) Hall.field(g, "gameState") == 3);
			Hall.pages(g, "gameState");
			Hall.key(Hall.SOFT_RIGHT);
			Hall.waitFor(() -> GameFlow.currentState == 19 && GameScreen.mySeat == -1);
		}
	}

	@Test
	public void snakeCrawlsThroughTheTeleportEatsAnItemAndLosesALifeAtTheWall() {
		BoardScreen g = (BoardScreen) Hall.deal("145000", PartyGames.layout(5, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "gameState") == 1);
		Vector food = (Vector) Hall.field(g, "foodMarks");
		synchronized (GameScreen.instance) {
			food.removeAllElements();
			food.addElement("\u0002\u0004\u0003\u00ff"); // a speed-up potion at row 2, column 4
		}
		Hall.key(Hall.RIGHT); // from (5,1) right: the teleport at (5,4) leads out of (2,2) to (2,3)
		Hall.waitFor(() -> (byte) Hall.field(g, "livesLeft") == 2);
		assertEquals("\u0002\u0006", ((Vector) Hall.field(g, "snakePath")).elementAt(0)); // stopped by the wall at (2,7)
		assertEquals((short) 1, Hall.field(g, "scoreCount"));
		assertEquals((byte) 3, ((byte[]) Hall.field(g, "bombSlots"))[0]);
	}

	@Test
	public void bubbleRowsComeOnlyFromRivalsBigPopsAndMagicOnlyHitsItsTargetWhileIn() {
		BubbleGameScreen g = (BubbleGameScreen) Hall.deal("144000", PartyGames.layout(4, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1);
		GameFlow.handleMessage("144020" + (char) 1 + (char) 4); // below minChainLen
		assertEquals((byte) 0, Hall.field(g, "newRowPending"));
		((int[]) Hall.field(g, "seatColors"))[0] = ((int[]) Hall.field(g, "seatColors"))[1] = 2;
		GameFlow.handleMessage("144020" + (char) 1 + (char) 6); // a teammate's
		assertEquals((byte) 0, Hall.field(g, "newRowPending"));
		assertEquals(10, ((int[]) Hall.field(g, "seatPopped"))[1]);
		GameFlow.handleMessage("144040" + (char) 1 + (char) 2 + (char) 0); // at someone else
		GameFlow.handleMessage("144012" + (char) 0); // I am out: no more magic reaches me
		GameFlow.handleMessage("144040" + (char) 1 + (char) 0 + (char) 0);
		assertEquals(0, ((Vector) Hall.field(g, "pendingHits")).size());
		assertTrue(((boolean[]) Hall.field(g, "seatKnockedOut"))[0]);
	}

	@Test
	public void bubblesAtTheLeftEdgeOfAnEvenRowAndBubblesHeldFromTheSide() {
		BubbleGameScreen g = (BubbleGameScreen) Hall.deal("144000", PartyGames.layout(4, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1);
		byte[][] board = (byte[][]) Hall.field(g, "board");
		synchronized (GameScreen.instance) {
			lay(board, "\0\1", "\0\1\0\2", "\0\0\1\1"); // (2,3) hangs from (1,3), a dead end, and from (2,2)
			Hall.call(g, "markFloating");
			assertFalse(java.util.Arrays.deepToString((boolean[][]) Hall.field(g, "removing")).contains("true"));
			for (byte kind = 10; kind <= 11; kind++) { // a crystal, then a bomb lands at row 2, column 0
				lay(board, "\0\0\0\0\0\3", "\3", "\0\4");
				Hall.set(g, "shootColor", kind);
				Hall.set(g, "bubbleX", 59);
				Hall.set(g, "bubbleY", 25);
				Hall.set(g, "bubbleVX", 0);
				Hall.set(g, "bubbleVY", -1);
				Hall.set(g, "bubbleActive", true);
				Hall.set(g, "landing", false);
				Hall.call(g, "moveBubble");
				assertEquals(8, board[1][0]); // the one above it goes; the crystal takes its colour everywhere
				assertEquals(kind == 10 ? 8 : 3, board[0][5]);
			}
		}
	}

	// At a two-seat table the keys of seats 3 and 4 pick nobody in the magic target mode of each party game.
	@Test
	public void atATwoSeatTableTheKeysOfSeatsThreeAndFourPickNobody() {
		String[][] games = {{"0", "handleInput", "subState"}, {"1", "handleInput", "panelMode"},
				{"2", "handleInput", "subState"}, {"4", "handleGameKeys", "mode"}, {"5", "handleInput", "subState"},
				{"7", "handleInput", "subState"}, {"8", "handleKeys", "subState"}};
		for (String[] game : games) {
			BaseCanvas g = Hall.deal("14" + game[0] + "000", PartyGames.layout(game[0].charAt(0) - '0', 1), 2);
			if (g instanceof LlkGameScreen) {
				Hall.waitFor(() -> (boolean) Hall.field(g, "inputEnabled"));
			}
			for (int key = '3'; key <= '4'; key++) {
				synchronized (GameScreen.instance) {
					Hall.set(g, game[2], (byte) 1);
					GameScreen.lastKeyPressed = key;
					Hall.call(g, game[1]);
					assertEquals(game[0], (byte) 1, Hall.field(g, game[2]));
				}
			}
		}
	}

	// An automatic magic goes to the rival with the most points who is still in (Tetris, the music tiles).
	@Test
	public void automaticMagicPassesARivalWhoIsOut() throws Exception {
		String[][] games = {{"0", "useMagicSlot", "magicSlots", "slotDead", "slotLines"},
				{"7", "castQueuedSpell", "spellSlots", "slotLost", "slotPoints"}};
		java.io.DataOutputStream connection = GameFlow.out;
		for (String[] game : games) {
			BaseCanvas g = Hall.deal("14" + game[0] + "000", PartyGames.layout(game[0].charAt(0) - '0', 1));
			Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1);
			java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
			synchronized (GameScreen.instance) {
				((boolean[]) Hall.field(g, "slotEmpty"))[2] = false; // seat 2 is taken as well
				((boolean[]) Hall.field(g, game[3]))[1] = true; // seat 1 is out, with more points
				((int[]) Hall.field(g, game[4]))[1] = 9;
				((byte[]) Hall.field(g, game[2]))[0] = 2;
				GameFlow.out = new java.io.DataOutputStream(sent);
				Hall.call(g, game[1], -1);
				GameFlow.out = connection;
			}
			assertEquals("4" + game[0] + "040" + (char) 2 + (char) 2,
					new java.io.DataInputStream(new java.io.ByteArrayInputStream(sent.toByteArray())).readUTF());
		}
	}

	// Clears the bubble board and lays rows from the top, a character a bubble kind (0 none).
	private static void lay(byte[][] board, String... rows) {
		for (int r = 0; r < board.length; r++) {
			for (int c = 0; c < board[r].length; c++) {
				board[r][c] = (byte) (r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : 0);
			}
		}
	}

	// The program sits at a table of game g and gets ready, a peer sits next to it and gets ready: the game
	// starts on screen 18 and runs (phase field 1). Returns the peer.
	private Hall.Peer join(int game, String phase) throws Exception {
		Hall.sitReady(game);
		int seat = GameScreen.mySeat;
		Hall.waitFor(() -> "2".equals(GameScreen.extractField(GameScreen.seatCells[seat], 2)));
		String id = "party" + (++peers);
		GameServer.accounts.put(id, new Account(id, "pw", id, "女", "\0\4\1\7\uFA00\uFA00"));
		Hall.Peer peer = new Hall.Peer(id);
		peer.send("20080" + (char) (2 * game + 1));
		peer.await("120080");
		peer.send("20100" + (char) (seat ^ 1));
		peer.send("2030" + game + '\0');
		peer.await("14" + game + "000");
		mine = seat % 4;
		theirs = (seat ^ 1) % 4;
		Hall.waitFor(() -> GameFlow.currentState == 18 && GameScreen.baseScreen != null
				&& (byte) Hall.field(GameScreen.baseScreen, phase) == 1);
		return peer;
	}

	// Bubbles on the board.
	private static int bubbles(Object g) {
		int n = 0;
		for (byte[] row : (byte[][]) Hall.field(g, "board")) {
			for (byte b : row) {
				n += b != 0 ? 1 : 0;
			}
		}
		return n;
	}
}
