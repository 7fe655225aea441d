import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// The animal match-3 (BattleScreen, 141xxx) and tile linking (LlkGameScreen, 142xxx), each started from a table
// through the program's own joining with a second client (Hall.Peer) against the in-process stand-in; both end
// with a hidden command, so the stand-in's round time limit ends the round. Then the rules they rest on, in games
// started by hand.
public class MatchLinkTest {

	@Test
	public void animalsSwapAndMatchWithCombosFromTheTableToTheNextRound() throws Exception {
		Hall.startOnline();
		GameFlow.autoMagic = false;
		PartyGames.roundSeconds = 25; // long enough for the moves on a busy machine
		try (Hall.Peer peer = Hall.join(1)) {
			int mine = GameScreen.mySeat % 4, theirs = (GameScreen.mySeat ^ 1) % 4;
			BattleScreen g = (BattleScreen) GameScreen.baseScreen;
			Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1 && settled(g));
			byte[][] gems = animals(g);
			gems[4][0] = gems[7][1] = gems[7][2] = 5; // the 5 above falls next to them: a cascade in row 7
			gems[5][0] = 0;
			gems[6][0] = gems[7][0] = gems[5][1] = 4; // the 4 at (5,1) swapped left makes a line in column 0
			((byte[][]) Hall.field(g, "gemPowers"))[6][0] = 2; // carrying magic 2
			for (int k : new int[] {Hall.LEFT, Hall.LEFT, Hall.LEFT, Hall.DOWN, Hall.DOWN, Hall.FIRE, Hall.RIGHT, Hall.FIRE}) {
				Hall.key(k);
			}
			Hall.waitFor(() -> (byte) Hall.field(g, "bestCombo") >= 2 && settled(g));
			assertTrue(((int[]) Hall.field(g, "slotPower"))[mine] >= 3 + 3 * 2); // three animals, then three at combo 2
			Hall.phrase(peer, "141100");

			Hall.key(Hall.SOFT_LEFT);
			Hall.key('1' + theirs); // the magic taken from the line, cast at the peer
			assertEquals("" + (char) mine + (char) theirs + (char) 2, peer.await("141040"));
			peer.send("41040" + (char) mine + (char) 2); // the peer casts it back: my keys turn round
			Hall.waitFor(() -> (boolean) Hall.field(g, "keysReversed"));
			Hall.key(Hall.LEFT);
			assertEquals((byte) 2, Hall.field(g, "cursorCol"));

			Hall.ended(g, "state"); // the time is up: my synced points win
			assertEquals((byte) 3, Hall.field(g, "state"));
			Hall.pages(g, "state");
			Hall.key(Hall.FIRE); // ready again; with the peer ready the next round starts in the same game
			peer.send("20301" + '\0');
			peer.await("141000");
			Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1 && (byte) Hall.field(g, "bestCombo") == 0);
			assertSame(g, GameScreen.baseScreen);
		}
	}

	@Test
	public void tilesLinkAndVanishTheHintTakesAPairAndTheShuffleKeepsTheTiles() throws Exception {
		Hall.startOnline();
		GameFlow.autoMagic = false;
		PartyGames.roundSeconds = 25; // long enough for the moves on a busy machine
		try (Hall.Peer peer = Hall.join(2)) {
			int mine = GameScreen.mySeat % 4, theirs = (GameScreen.mySeat ^ 1) % 4;
			LlkGameScreen g = (LlkGameScreen) GameScreen.baseScreen;
			Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1 && (boolean) Hall.field(g, "inputEnabled"));
			byte[][] board = (byte[][]) Hall.field(g, "board");
			byte[][] magic = (byte[][]) Hall.field(g, "magicGrid");
			synchronized (GameScreen.instance) { // each kind twice, four rows apart: only the edge columns link
				for (int r = 1; r < 9; r++) {
					for (int c = 1; c < 9; c++) {
						board[r][c] = (byte) (((r - 1) * 8 + c - 1) % 32);
					}
				}
				magic[4][0] = 0; // a hint on one tile of the pair, a shuffle on the other
				magic[0][0] = 3;
			}
			for (int k : new int[] {Hall.LEFT, Hall.LEFT, Hall.LEFT, Hall.UP, Hall.UP, Hall.UP, Hall.FIRE, Hall.DOWN,
					Hall.DOWN, Hall.DOWN, Hall.DOWN, Hall.FIRE}) {
				Hall.key(k);
			}
			Hall.waitFor(() -> ((int[]) Hall.field(g, "seatPower"))[mine] == 2); // linked round the left edge
			assertEquals(-2, board[1][1] + board[5][1]);
			assertEquals("[0, 3, -1, -1, -1]", Arrays.toString((byte[]) Hall.field(g, "magicSlots")));

			Hall.key(Hall.SOFT_LEFT);
			Hall.key(Hall.FIRE); // the hint links a pair for me: the 31s round the right edge
			Hall.waitFor(() -> ((int[]) Hall.field(g, "seatPower"))[mine] == 4);
			assertEquals(-2, board[4][8] + board[8][8]);
			assertEquals("" + (char) mine + (char) mine + (char) 0, peer.await("142040"));
			Hall.key(Hall.SOFT_LEFT);
			Hall.key('1' + theirs);
			assertEquals("" + (char) mine + (char) theirs + (char) 3, peer.await("142040"));

			String before = Arrays.deepToString(board);
			peer.send("42040" + (char) mine + (char) 3); // the peer shuffles my board
			Hall.waitFor(() -> !before.equals(Arrays.deepToString(board)) && !(boolean) Hall.field(g, "introActive"));
			assertEquals(tiles(before), tiles(Arrays.deepToString(board)));
			Hall.phrase(peer, "142100");

			Hall.ended(g, "state");
			assertEquals((byte) 3, Hall.field(g, "state"));
			Hall.pages(g, "state");
		}
	}

	@Test
	public void aSwapWithoutALineGoesBackAFarPickMovesAndFrozenAnimalsStay() {
		BattleScreen g = (BattleScreen) Hall.deal("141000", PartyGames.layout(1, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1 && settled(g));
		byte[][] gems = animals(g);
		String before = Arrays.deepToString(gems);
		Hall.key(Hall.FIRE);
		Hall.key(Hall.RIGHT);
		Hall.key(Hall.FIRE); // swaps (3,3) and (3,4): no line, so they go back
		Hall.waitFor(() -> !(boolean) Hall.field(g, "swapping") && (byte) Hall.field(g, "selCol") == -1);
		assertEquals(before, Arrays.deepToString(gems));
		assertEquals(0, ((int[]) Hall.field(g, "slotPower"))[0]);
		Hall.key(Hall.FIRE);
		Hall.key(Hall.DOWN);
		Hall.key(Hall.RIGHT);
		Hall.key(Hall.FIRE); // (4,5) is no neighbour of (3,4): the pick moves there
		assertEquals((byte) 5, Hall.field(g, "selCol"));
		assertEquals(before, Arrays.deepToString(gems));
		gems[4][4] += 7; // frozen: it can't be picked or swapped
		Hall.key(Hall.LEFT);
		Hall.key(Hall.FIRE);
		assertEquals((byte) 5, Hall.field(g, "selCol"));
	}

	@Test
	public void twoEqualTilesLinkByAPathOfAtMostTwoTurns() {
		LlkGameScreen g = (LlkGameScreen) Hall.deal("142000", PartyGames.layout(2, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1 && (boolean) Hall.field(g, "inputEnabled"));
		// the pattern from the board's top left corner, '.' empty, '#' and the rest a wall of kind 9
		assertTrue(link(g, "", "#aa")); // neighbours
		assertFalse(link(g, "", "#ab"));
		assertTrue(link(g, "", "#a..a")); // straight
		assertFalse(link(g, "", "#a#a"));
		assertTrue(link(g, "", "#a..", "###.", "###a")); // one turn
		assertTrue(link(g, "", "#a.##", "##.##", "##..a")); // two
		assertTrue(link(g, "", "#a#a", "#...")); // two, round a wall
		assertTrue(link(g, "a#a")); // two, round the edge
		assertFalse(link(g, "", "#a#.a", "#...#")); // three
	}

	@Test
	public void whenNoPairCanLinkTheBoardIsShuffled() {
		LlkGameScreen g = (LlkGameScreen) Hall.deal("142000", PartyGames.layout(2, 1));
		Hall.waitFor(() -> (byte) Hall.field(g, "state") == 1 && (boolean) Hall.field(g, "inputEnabled"));
		byte[][] board = (byte[][]) Hall.field(g, "board");
		synchronized (GameScreen.instance) {
			fill(board, "........", "........", "........", "...cc...", "........", ".....ab.", ".....ba.", "........");
		}
		assertEquals("\4\5", Hall.call(g, "findHint")); // the one pair: no path round a and b turns twice or less
		Hall.key(Hall.FIRE);
		Hall.key(Hall.RIGHT);
		Hall.key(Hall.FIRE); // the cs under the cursor link
		Hall.waitFor(() -> ((int[]) Hall.field(g, "seatPower"))[0] == 2);
		synchronized (GameScreen.instance) {
			assertEquals("{1=2, 2=2}", tiles(Arrays.deepToString(board)).toString());
			assertNotNull(Hall.call(g, "findHint"));
		}
	}

	// Nothing falls, clears or swaps.
	private static boolean settled(BattleScreen g) {
		return !(boolean) Hall.field(g, "clearing") && !(boolean) Hall.field(g, "shifting")
				&& !(boolean) Hall.field(g, "refilling") && !(boolean) Hall.field(g, "swapping")
				&& (int) Hall.field(g, "pendingReshuffles") == 0;
	}

	// Sets the match-3 board to rows without a line or a move, (row + 2 × column) % 7, and returns it.
	private static byte[][] animals(BattleScreen g) {
		byte[][] gems = (byte[][]) Hall.field(g, "gemTypes");
		synchronized (GameScreen.instance) {
			for (int r = 0; r < 8; r++) {
				for (int c = 0; c < 8; c++) {
					gems[r][c] = (byte) ((r + 2 * c) % 7);
				}
			}
		}
		return gems;
	}

	// Fills the linking board's inner 8 × 8 from rows ('.' empty, 'a' kind 1, 'b' 2, 'c' 3, the rest kind 9).
	private static void fill(byte[][] board, String... rows) {
		for (int r = 1; r < 9; r++) {
			for (int c = 1; c < 9; c++) {
				char t = r <= rows.length && c <= rows[r - 1].length() ? rows[r - 1].charAt(c - 1) : '#';
				board[r][c] = (byte) (t == '.' ? -1 : t == '#' ? 9 : t - 'a' + 1);
			}
		}
	}

	// Do the first and the last letter of the rows link?
	private static boolean link(LlkGameScreen g, String... rows) {
		synchronized (GameScreen.instance) {
			fill((byte[][]) Hall.field(g, "board"), rows);
			int[] at = new int[4];
			for (int r = rows.length - 1; r >= 0; r--) {
				for (int c = rows[r].length() - 1; c >= 0; c--) {
					if (Character.isLetter(rows[r].charAt(c))) {
						at[0] = at[2] == 0 ? r + 1 : at[0];
						at[1] = at[2] == 0 ? c + 1 : at[1];
						at[2] = r + 1;
						at[3] = c + 1;
					}
				}
			}
			return (boolean) Hall.call(g, "tryConnectDirect", at[2], at[3], at[0], at[1]);
		}
	}

	// The tiles of a printed board: kind → count.
	private static java.util.Map<Integer, Integer> tiles(String board) {
		java.util.Map<Integer, Integer> n = new java.util.TreeMap<Integer, Integer>();
		for (String t : board.replaceAll("[\\[\\] ]", "").split(",")) {
			if (!t.equals("-1")) {
				n.merge(Integer.valueOf(t), 1, Integer::sum);
			}
		}
		return n;
	}
}
