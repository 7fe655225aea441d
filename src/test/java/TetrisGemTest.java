import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// Tetris (TetrisScreen, 140xxx) and the gem race (MultiplayerGemGame, 149xxx), each started from a table through
// the program's own joining with a second client (Hall.Peer) against the in-process stand-in; both send hidden
// commands at their end, so the stand-in's round time limit ends the round. Then the rules they rest on, in games
// started by hand.
public class TetrisGemTest {
	@Test
	public void tetrisRoundFromTheTableToTheSeatScreen() throws Exception {
		Hall.startOnline();
		GameFlow.autoMagic = false;
		PartyGames.roundSeconds = 20;
		try (Hall.Peer peer = Hall.join(0)) {
			int mine = GameScreen.mySeat % 4, theirs = (GameScreen.mySeat ^ 1) % 4;
			TetrisScreen g = (TetrisScreen) GameScreen.baseScreen;
			Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1 && (int) Hall.field(g, "pieceY") > 0); // it falls
			int x = (int) Hall.field(g, "pieceX");
			Hall.key(Hall.LEFT);
			assertTrue((int) Hall.field(g, "pieceX") < x);
			byte[][] cells = (byte[][]) Hall.field(g, "boardCells");
			synchronized (GameScreen.instance) { // the two bottom rows lack just the cells the piece drops into
				byte[][] shape = ((byte[][][]) Hall.field(g, "currentShapes"))[0]; // upright in columns 1-2
				int left = (int) Hall.field(g, "pieceX"), bottom = 3;
				while (shape[bottom][1] + shape[bottom][2] == 0) {
					bottom--;
				}
				for (int row = 16; row < 18; row++) {
					for (int c = 1; c < 11; c++) {
						boolean piece = c >= left && c < left + 4 && shape[bottom - 17 + row][c - left] == 1;
						cells[row][c] = (byte) (piece ? 9 : 1);
					}
					((boolean[]) Hall.field(g, "rowFull"))[row] = true;
				}
			}
			Hall.key(Hall.FIRE); // drop: two rows go, one garbage row for the peer
			assertEquals("" + (char) mine + (char) 2 + (char) 1, peer.await("140030"));
			peer.send("40030" + (char) 3); // the peer clears three: two garbage rows come up under my stack
			Hall.waitFor(() -> count(cells[17], 1) == 9 && count(cells[16], 1) == 9);
			Hall.waitFor(() -> (int) Hall.field(g, "pieceY") > 0);
			Hall.key(Hall.UP); // the next piece turns
			assertEquals(1, Hall.field(g, "rotation"));

			Hall.phrase(peer, "140100");
			((byte[]) Hall.field(g, "magicSlots"))[0] = 2; // as if cleared from a marked cell
			Hall.key(Hall.SOFT_LEFT);
			Hall.key('1' + theirs); // cast at the peer
			assertEquals("" + (char) mine + (char) theirs + (char) 2, peer.await("140040"));
			peer.send("40040" + (char) mine + (char) 3); // the peer casts back
			Hall.waitFor(() -> (byte) Hall.field(g, "receivedCount") == 1);

			Hall.ended(g, "phase"); // the time is up: the peer has more lines
			assertEquals((byte) 4, Hall.field(g, "phase"));
			Hall.pages(g, "phase");
		}
	}

	@Test
	public void gemRaceFromTheTableToTheSeatScreen() throws Exception {
		Hall.startOnline();
		PartyGames.roundSeconds = 15;
		try (Hall.Peer peer = Hall.join(9)) {
			int mine = GameScreen.mySeat % 4, theirs = (GameScreen.mySeat ^ 1) % 4;
			MultiplayerGemGame g = (MultiplayerGemGame) GameScreen.baseScreen;
			Hall.waitFor(() -> (byte) Hall.field(g, "stage") == 1 && !(boolean) Hall.field(g, "introPhase"));
			byte[][] gems = board(g);
			gems[2][3] = gems[3][4] = gems[3][5] = 4; // the 4 at row 2 swapped down makes a line in row 3
			gems[1][3] = gems[1][4] = gems[2][2] = 5; // then two 5s fall next to the 5 in row 2
			Hall.key(Hall.UP);
			Hall.key(Hall.FIRE);
			Hall.key(Hall.DOWN);
			Hall.key(Hall.FIRE);
			Hall.waitFor(() -> (byte) Hall.field(g, "bestCombo") >= 2); // a cascade
			String sync;
			do { // the score is synced
				sync = peer.await("149030");
			} while (sync.charAt(1) != ((int[]) Hall.field(g, "slotPoints"))[mine]);
			assertEquals(mine, sync.charAt(0));
			assertTrue(sync.charAt(1) >= 3 + 3 * 2); // three gems, then three at combo 2
			peer.send("49030" + (char) 50);
			Hall.waitFor(() -> ((int[]) Hall.field(g, "slotPoints"))[theirs] == 50);
			Hall.phrase(peer, "149100");

			Hall.ended(g, "stage");
			assertEquals((byte) 4, Hall.field(g, "stage"));
			Hall.pages(g, "stage");
		}
	}

	@Test
	public void onlyFullRowsGoAndGarbageOverTheTopEndsTheGame() {
		TetrisScreen g = (TetrisScreen) Hall.deal("140000", PartyGames.layout(0, 4)); // seed 4 deals the bar first
		Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1);
		byte[][] cells = (byte[][]) Hall.field(g, "boardCells");
		synchronized (GameScreen.instance) { // rows 14-17 full but column 6; row 16 lacks column 2 as well
			for (int row = 14; row < 18; row++) {
				for (int c = 1; c < 11; c++) {
					cells[row][c] = (byte) (c == 6 || row == 16 && c == 2 ? 9 : 1);
				}
				((boolean[]) Hall.field(g, "rowFull"))[row] = true;
			}
		}
		Hall.key(Hall.FIRE); // the bar drops into column 6: three rows go, row 16 falls to the bottom
		Hall.waitFor(() -> Arrays.toString(cells[17]).equals("[8, 1, 9, 1, 1, 1, 4, 1, 1, 1, 1, 8]"));
		assertEquals(3, ((int[]) Hall.field(g, "slotLines"))[0]);
		assertEquals(10, count(cells[16], 9));
		GameFlow.handleMessage("140030" + (char) 1 + (char) 0 + (char) 18);
		Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 2);
		assertTrue(((boolean[]) Hall.field(g, "slotDead"))[0]);
	}

	@Test
	public void anEmptyBoardTakesNoMagicCellAndTheRowClearMagicKeepsTheRowsMagic() throws Exception {
		TetrisScreen g = (TetrisScreen) Hall.deal("140000", PartyGames.layout(0, 4));
		Hall.waitFor(() -> (byte) Hall.field(g, "phase") == 1);
		byte[][] cells = (byte[][]) Hall.field(g, "boardCells");
		byte[][] colors = (byte[][]) Hall.field(g, "cellMagic");
		GameScreen.itemsEnabled = true; // a clear marks a cell with magic: on the empty board there is none to mark
		Thread mark = new Thread(() -> Hall.call(g, "addMagicCell"));
		mark.setDaemon(true);
		mark.start();
		mark.join(5000);
		GameScreen.itemsEnabled = false;
		assertFalse(mark.isAlive());
		synchronized (GameScreen.instance) { // the bottom row with magic 2, the one above with magic 4
			for (int row = 16; row < 18; row++) {
				java.util.Arrays.fill(cells[row], 1, 11, (byte) 1);
				((boolean[]) Hall.field(g, "rowFull"))[row] = true;
			}
			colors[17][3] = 2;
			colors[16][5] = 4;
			Hall.call(g, "triggerAttack", 1); // the bottom row goes: its magic is mine, the other row's stays
		}
		Hall.waitFor(() -> !(boolean) Hall.field(g, "rowClearActive"));
		assertEquals("[2, -1, -1, -1, -1]", Arrays.toString((byte[]) Hall.field(g, "magicSlots")));
		assertEquals(4, colors[17][5]);
	}

	@Test
	public void aSwapWithoutALineGoesBackFrozenGemsStayAndTwoHundredPointsEndMyRace() {
		MultiplayerGemGame g = (MultiplayerGemGame) Hall.deal("149000", PartyGames.layout(9, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "stage") == 1 && !(boolean) Hall.field(g, "introPhase"));
		byte[][] gems = board(g);
		String before = Arrays.deepToString(gems);
		Hall.key(Hall.FIRE);
		Hall.key(Hall.RIGHT);
		Hall.key(Hall.FIRE); // swaps (3,3) and (3,4): no line, so they go back
		Hall.waitFor(() -> !(boolean) Hall.field(g, "swapping") && (byte) Hall.field(g, "selCol") == -1);
		assertEquals(before, Arrays.deepToString(gems));
		gems[3][4] = 7 + 1; // frozen: it can't be picked
		Hall.key(Hall.FIRE);
		assertEquals((byte) -1, Hall.field(g, "selCol"));
		gems[2][3] = gems[3][4] = gems[3][5] = 4;
		((int[]) Hall.field(g, "slotPoints"))[0] = 199;
		Hall.key(Hall.LEFT);
		Hall.key(Hall.UP);
		Hall.key(Hall.FIRE);
		Hall.key(Hall.DOWN);
		Hall.key(Hall.FIRE); // a line: 202 points end my race; I wait for the others
		Hall.waitFor(() -> (byte) Hall.field(g, "stage") == 2);
	}

	// Lays out a gem board with no line and the cursor at row 3, column 3.
	private static byte[][] board(Object g) {
		byte[][] gems = (byte[][]) Hall.field(g, "gemTypes");
		synchronized (GameScreen.instance) {
			for (int r = 0; r < 8; r++) {
				for (int c = 0; c < 8; c++) {
					gems[r][c] = (byte) ((r + 2 * c) % 4);
				}
			}
		}
		return gems;
	}

	private static int count(byte[] row, int value) {
		int n = 0;
		for (byte b : row) {
			n += b == value ? 1 : 0;
		}
		return n;
	}
}
