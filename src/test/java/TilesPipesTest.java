import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The music tiles (MagicBattleCanvas, 147xxx) and the pipe puzzle (GameRoomCanvas, 148xxx), each started from a
// table through the program's own joining with a second client (Hall.Peer) against the in-process stand-in;
// then the rules their boards rest on.
public class TilesPipesTest {
	@Before
	public void start() {
		Hall.startOnline();
		GameFlow.autoMagic = false;
		PartyGames.roundSeconds = 25;
	}

	@Test
	public void musicTilesFromTheTableToTheResultPages() throws Exception {
		try (Hall.Peer peer = Hall.join(7)) {
			int mine = GameScreen.mySeat % 4, theirs = (GameScreen.mySeat ^ 1) % 4;
			MagicBattleCanvas g = (MagicBattleCanvas) GameScreen.baseScreen;
			Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1);
			assertEquals(40, tiles(g)); // the start layout's five rows
			Hall.phrase(peer, "147100");
			byte[][] grid = (byte[][]) Hall.field(g, "boardGrid");
			byte magic = (byte) Hall.call(g, "encodeMagic", (byte) 1, (byte) 26); // a row comes down on the target
			layout(g, new int[][] {{}, {}, {}, {4, 1}, {4, magic, 1, 1}, {}, {}, {}}); // the cursor is at column 3
			Hall.key(Hall.DOWN); // pick the 1
			assertEquals(4, grid[0][3]);
			assertEquals(0, grid[1][3]);
			Hall.key(Hall.RIGHT);
			Hall.key(Hall.UP); // throw it back at column 4: four 1s vanish, the magic goes to the peer
			Hall.waitFor(() -> grid[1][4] == 0 && (byte) Hall.field(g, "boardState") == 1);
			assertEquals(4, grid[0][4]);
			assertEquals("" + (char) mine + (char) theirs + (char) 26, peer.await("147040"));
			peer.send("47040" + (char) mine + (char) 26); // the peer casts it back: a new row comes down
			Hall.waitFor(() -> tiles(g) == 10);
			assertEquals(4, grid[1][4]);

			boolean[] notes = (boolean[]) Hall.field(g, "noteCollected");
			assertTrue(notes[0]);
			layout(g, new int[][] {{1}, {4}, {}, {}, {19, 19, 19}, {19}, {}, {}});
			java.util.Arrays.fill(notes, 0, 6, true);
			Hall.key(Hall.RIGHT);
			Hall.key(Hall.DOWN);
			Hall.key(Hall.LEFT);
			Hall.key(Hall.UP); // the seventh note: the board locks
			Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 6);
			Hall.key('1'); // while it is locked, a note's number takes a tile of that note
			Hall.waitFor(() -> grid[0][0] == 0);
			assertEquals(4, grid[0][1]);
			Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1); // the notes go one by one, then it unlocks
			assertFalse(notes[6]);

			peer.send("47030" + (char) 99); // the peer has more points when the time is up
			Hall.ended(g, "phase");
			assertEquals(4, (byte) Hall.field(g, "phase"));
			Hall.pages(g, "phase");
		}
	}

	@Test
	public void pipesFromTheTableToTheResultPages() throws Exception {
		try (Hall.Peer peer = Hall.join(8)) {
			int mine = GameScreen.mySeat % 4, theirs = (GameScreen.mySeat ^ 1) % 4;
			GameRoomCanvas g = (GameRoomCanvas) GameScreen.baseScreen;
			Hall.waitFor(() -> quiet(g) && active(g) == 48); // the pipes fall in
			Hall.phrase(peer, "148100");
			synchronized (GameScreen.instance) { // straight pipes, upright but in row 3, where one is upright too
				for (int c = 0; c < 48; c++) {
					g.cellType[c] = 0;
					g.cellRotation[c] = (byte) (c / 6 == 3 && c != 20 ? 0 : 1);
					g.cellState[c] = 0;
				}
				g.cellMarked[22] = true; // with the freezing magic
				g.cellMagic[22] = 1;
			}
			for (int k : new int[] {Hall.DOWN, Hall.DOWN, Hall.DOWN, Hall.RIGHT, Hall.RIGHT}) {
				Hall.key(k);
			}
			assertEquals(20, g.cursorPos);
			Hall.key(Hall.FIRE); // turn it: row 3 joins the edges, runs off, the columns close up and refill
			Hall.waitFor(() -> g.phaseIndex == 1);
			Hall.waitFor(() -> quiet(g) && active(g) == 48);
			for (int c = 6; c < 24; c++) {
				assertEquals(1, g.cellRotation[c]); // rows 0-2 came down a row
			}
			assertEquals(1, ((byte[]) Hall.field(g, "magicSlots"))[0]);
			Hall.key(Hall.SOFT_LEFT);
			Hall.key(Hall.FIRE); // cast at the strongest rival: the peer
			assertEquals("" + (char) mine + (char) theirs + (char) 1, peer.await("148040"));
			peer.send("48040" + (char) mine + (char) 1); // the peer freezes my cursor
			Hall.waitFor(() -> g.cursorFrozen);

			peer.send("48030" + (char) 99);
			Hall.ended(g, "state");
			assertEquals(4, (byte) Hall.field(g, "state"));
			Hall.pages(g, "state");
		}
	}

	@Test
	public void tilesArePickedAsARunOfOneKindAndVanishFromFourTogether() throws Exception {
		MagicBattleCanvas g = tilesGame();
		byte[][] grid = (byte[][]) Hall.field(g, "boardGrid");
		layout(g, new int[][] {{4, 1, 1}, {1}, {}, {7}, {1}, {4, 4, 4, 1, 7}, {}, {}});
		assertTrue(pick(g, 0)); // the run of two 1s under the 4
		assertEquals(4, grid[0][0]);
		assertEquals(0, grid[1][0]);
		assertFalse(pick(g, 3)); // a 7 does not go with 1s in the hand
		assertEquals(7, grid[0][3]);
		assertTrue(pick(g, 1));
		assertEquals(3, (byte) Hall.field(g, "heldCount"));
		throwAt(g, 6); // three 1s stay
		assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, column(grid, 6));
		assertTrue(pick(g, 4));
		throwAt(g, 6); // the fourth: they and the 1 of column 5 next to it vanish, the 7 closes the gap
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, column(grid, 6));
		assertArrayEquals(new byte[] {4, 4, 4, 7, 0}, column(grid, 5));
		assertTrue(((boolean[]) Hall.field(g, "noteCollected"))[0]);
		assertEquals(10, ((int[]) Hall.field(g, "slotPoints"))[0]);
		layout(g, new int[][] {{7}, {}, {1, 1, 1, 1}, {}, {}, {}, {}, {}});
		Hall.call(g, "resetPlaced");
		Hall.call(g, "addPlaced", (byte) 0, (byte) 0); // as the columns closing up leave them: a lone 7 first,
		Hall.call(g, "addPlaced", (byte) 2, (byte) 3); // then a 1 that makes four
		for (int i = 0; i < 20; i++) {
			Hall.call(g, "updateBoard");
		}
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, column(grid, 2));
	}

	@Test
	public void aRoundEndingWhileTheBoardIsLockedShowsItsPlayTime() {
		MagicBattleCanvas g = (MagicBattleCanvas) Hall.deal("147000", PartyGames.layout(7, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1);
		synchronized (GameScreen.instance) {
			Hall.set(g, "phase", (byte) 6);
			Hall.set(g, "startTime", System.currentTimeMillis() - 65000);
			GameFlow.handleMessage("147010" + "\uFFFE\uFFFE");
			assertEquals(65L, Hall.field(g, "startTime")); // seconds: 1:05
		}
	}

	@Test
	public void magicTilesBlastTheirLinesAndARowReachingThePlayerLoses() throws Exception {
		MagicBattleCanvas g = tilesGame();
		int[] full = {4, 4, 4, 4, 4, 4};
		layout(g, new int[][] {full, full, full, full, full, full, full, full});
		int[] blasts = {8, 6, 4}; // 22 the row, 23 the column, 24 the four around it
		for (int type = 22; type <= 26; type++) {
			Hall.call(g, "resetBlastBuffers");
			Hall.call(g, "triggerMagic", (byte) 3, (byte) 2, Hall.call(g, "encodeMagic", (byte) 4, (byte) type));
			assertEquals(type < 25 ? blasts[type - 22] : 0, ((byte[]) Hall.field(g, "blastCols")).length);
		}
		assertArrayEquals(new byte[] {25, 26, -1}, java.util.Arrays.copyOf((byte[]) Hall.field(g, "spellSlots"), 3));
		int[] high = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
		layout(g, new int[][] {{}, {}, high, {}, {}, {}, {}, {}});
		Hall.call(g, "checkDanger");
		assertTrue((boolean) Hall.field(g, "dangerLine")); // row 10 taken: the warning line
		Hall.call(g, "riseRow");
		Hall.call(g, "checkDanger"); // row 11 taken: out of this round
		assertEquals(2, (byte) Hall.field(g, "phase"));
		assertTrue(((boolean[]) Hall.field(g, "slotLost"))[0]);
	}

	@Test
	public void pipesTurnThroughTheirOwnOrientations() throws Exception {
		GameRoomCanvas g = pipesGame();
		String[] turns = {"0:13 1:24 0:13 1:24", "0:34 1:14 2:12 3:23", "0:123 1:234 2:134 3:124",
				"0:1234 0:1234 0:1234 0:1234"};
		for (byte type = 0; type < 4; type++) { // straight, corner, T, cross
			g.cellType[7] = type;
			g.cellRotation[7] = 0;
			String seen = "";
			for (int turn = 0; turn < 4; turn++) { // rotation: the sides it opens to (1 left, 2 down, 3 right, 4 up)
				seen += (turn == 0 ? "" : " ") + g.cellRotation[7] + ":";
				for (byte dir = 1; dir <= 4; dir++) {
					seen += (boolean) Hall.call(g, "hasOpening", (short) 7, dir) ? dir : "";
				}
				Hall.call(g, "rotateCell", (short) 7);
			}
			assertEquals(turns[type], seen);
		}
	}

	@Test
	public void flowMarksPipesJoinedToOneEdgeOrToBoth() throws Exception {
		GameRoomCanvas g = pipesGame();
		for (int c = 0; c < 48; c++) { // upright straight pipes, lying at the left of row 1, at the right of row 4
			g.cellType[c] = 0; // and in row 7 but for column 2
			g.cellRotation[c] = (byte) (c == 6 || c == 7 || c == 28 || c == 29 || c / 6 == 7 && c != 44 ? 0 : 1);
		}
		Hall.call(g, "updateFlow");
		assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(g.cellState, 6, 12));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 2}, java.util.Arrays.copyOfRange(g.cellState, 24, 30));
		assertArrayEquals(new byte[] {1, 1, 0, 2, 2, 2}, java.util.Arrays.copyOfRange(g.cellState, 42, 48));
		assertFalse(g.pulseRequested);
		Hall.call(g, "rotateCell", (short) 44); // lay it down: row 7 joins the edges and flows
		Hall.call(g, "updateFlow");
		assertArrayEquals(new byte[] {3, 3, 3, 3, 3, 3}, java.util.Arrays.copyOfRange(g.cellState, 42, 48));
		assertTrue(g.pulseRequested);
	}

	// A music-tile game off the table, in play, with an empty board.
	private static MagicBattleCanvas tilesGame() {
		MagicBattleCanvas g = new MagicBattleCanvas();
		Hall.set(g, "random", new java.util.Random(1));
		Hall.set(g, "slotPoints", new int[4]);
		Hall.set(g, "slotLost", new boolean[4]);
		Hall.set(g, "comboMinChain", (byte) 100);
		g.enter();
		Hall.set(g, "spellSlots", new byte[] {-1, -1, -1, -1, -1});
		Hall.set(g, "phase", (byte) 1);
		return g;
	}

	// A pipe game off the table with every cell in place, all blank.
	private static GameRoomCanvas pipesGame() {
		GameRoomCanvas g = new GameRoomCanvas();
		g.enter();
		java.util.Arrays.fill(g.cellActive, true);
		return g;
	}

	// Picks the tiles at the bottom of column col.
	private static boolean pick(MagicBattleCanvas g, int col) {
		Hall.set(g, "cursorX", (short) (4 + 12 * col));
		return (boolean) Hall.call(g, "pickUpColumn");
	}

	// Throws the held tiles at column col and lets the board settle.
	private static void throwAt(MagicBattleCanvas g, int col) {
		Hall.set(g, "cursorX", (short) (4 + 12 * col));
		Hall.call(g, "dropHeld");
		for (int i = 0; i < 20; i++) {
			Hall.call(g, "updateBoard");
		}
	}

	// The top five cells of column col.
	private static byte[] column(byte[][] grid, int col) {
		byte[] c = new byte[5];
		for (int r = 0; r < c.length; r++) {
			c[r] = grid[r][col];
		}
		return c;
	}

	// Lays the tiles out column by column from the top row (0); the rest of the board is empty.
	private static void layout(MagicBattleCanvas g, int[][] columns) {
		synchronized (GameScreen.instance) {
			byte[][] grid = (byte[][]) Hall.field(g, "boardGrid");
			boolean[][] dirty = (boolean[][]) Hall.field(g, "dirtyCells");
			for (int r = 0; r < 12; r++) {
				for (int c = 0; c < 8; c++) {
					grid[r][c] = (byte) (r < columns[c].length ? columns[c][r] : 0);
					dirty[r][c] = true;
				}
			}
			Hall.set(g, "riseTimer", (short) 0);
		}
	}

	private static int tiles(MagicBattleCanvas g) {
		int n = 0;
		for (byte[] row : (byte[][]) Hall.field(g, "boardGrid")) {
			for (byte b : row) {
				n += b != 0 ? 1 : 0;
			}
		}
		return n;
	}

	// The pipe board is still: nothing falls, runs or refills.
	private static boolean quiet(GameRoomCanvas g) {
		return !g.initialFill && g.fallingCells.length == 0 && g.clearingCells.length == 0 && g.phaseIndex == 0 && !g.spreadActive
				&& !g.agentsEntering && !g.pulseRequested && !g.cellsChanged;
	}

	private static int active(GameRoomCanvas g) {
		int n = 0;
		for (boolean b : g.cellActive) {
			n += b ? 1 : 0;
		}
		return n;
	}
}
