import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

// The 4-seat trick game (GameScreen2, 146xxx): one whole round against the in-process stand-in with
// robots in the empty seats, then the rules GameScreen2 checks, driven by messages given to GameFlow.
public class TrickGameTest {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	@Test
	public void onePersonPlaysAWholeRoundWithRobots() {
		Hall.startOnline();
		TrickGame.robotWait = 0;
		TrickGame.callSeconds = 0;
		GameFlow.out = null; // a rule test may have left its capture in place
		Hall.sitReady(6); // robots sit down in the three empty seats and the cards are dealt
		int seat = GameScreen.mySeat % 4;
		Hall.waitFor(() -> GameFlow.currentState == 18 && game() != null && game().state == 1);
		GameScreen2 g = game();
		assertEquals(seat, g.dealerSeat); // the only person deals
		assertEquals("机器人" + ((seat + 1) % 4 + 1), ((String[]) field(g, "seatNames"))[(seat + 1) % 4]);

		tap(Hall.SOFT_RIGHT); // quick phrase 1, relayed to the table
		tap(Hall.RIGHT);
		tap(Hall.FIRE);
		Hall.waitFor(() -> (GameFlow.userNickname + "：快点出牌吧！").equals(BaseCanvas.scrollText));

		Hall.waitFor(() -> g.callCount > 0 || g.trumpCalled);
		if (!g.trumpCalled) {
			tap(Hall.FIRE); // 46010; otherwise the stand-in picks the trump when the time is up
		}
		Hall.waitFor(() -> g.trumpCalled && g.hand.size() == 18); // the bottom joins the dealer's hand
		int out = g.hand.indexOf(g.pickedBottom.elementAt(0));
		int in = 0;
		while (g.pickedBottom.contains(g.hand.elementAt(in))) {
			in++;
		}
		Object kept = g.hand.elementAt(out);
		pick(g, out);
		pick(g, in);
		while (g.pickRow != 0) {
			tap(Hall.UP);
		}
		tap(Hall.FIRE); // 46020
		Hall.waitFor(() -> g.dealingDone);
		assertEquals(12, g.hand.size());
		assertTrue(g.hand.contains(kept));
		for (int i = 0; i < 6; i++) {
			assertFalse(g.hand.contains(g.bottomCards.elementAt(i)));
		}

		boolean refused = false;
		int rounds = GameFlow.gamesPlayed;
		while (!g.roundEnded) {
			Hall.waitFor(() -> g.roundEnded || myTurn(g));
			if (g.roundEnded) {
				break;
			}
			int size = g.hand.size();
			if (!refused) { // the dealer leads first: two cards of different kinds are refused
				int other = 1;
				while (kind(g, card(g, other)) == kind(g, card(g, 0))) {
					other++;
				}
				select(g, 0);
				select(g, other);
				tap('*');
				Hall.waitFor(() -> "必须是全主牌或同一花色副牌.".equals(field(g, "statusMessage")));
				assertFalse(g.playSent);
				refused = true;
			}
			select(g, legal(g));
			tap('*'); // 46030
			Hall.waitFor(() -> g.hand.size() < size || g.roundEnded);
		}
		Hall.waitFor(() -> (Byte) field(g, "subState") == 9); // the bottom cards and the score
		tap(Hall.FIRE);
		Hall.waitFor(() -> g.state == (g.isWin ? 3 : 4));
		assertTrue(((Vector<?>) field(g, "resultLines")).toString().contains("闲家得分"));
		assertTrue(Hall.drawn());
		tap(Hall.FIRE); // the round's text
		tap(Hall.FIRE); // the list of seats and points
		assertTrue((Boolean) field(g, "listOpen"));
		tap(Hall.FIRE);
		assertEquals(5, g.state);
		assertEquals(rounds + 1, GameFlow.gamesPlayed);
		assertEquals(0, g.hand.size());
	}

	@Test
	public void dealerCallsTrumpFromSeveralSuitsAndMustBuryExactlySix() {
		// trump rank 2 (cards % 13 == 1): the 2 of suit 1 and of suit 3 can be called
		GameScreen2 g = deal(0, cards(14, 40, 0, 5, 12, 13, 20, 26, 30, 45, 50, 39), cards(52, 53, 2, 3, 28, 29));
		Hall.waitFor(() -> g.callCount == 2);
		tap(Hall.RIGHT);
		tap(Hall.FIRE);
		assertEquals("46010" + cards(2, 3), next());
		feed("146010", cards(0, 0, 2, 3, 30, 0));
		Hall.waitFor(() -> g.hand.size() == 18);
		// jokers, the trump suit's 2, the other 2, the trump suit (ace first), then suits 0, 1, 2
		assertEquals(Arrays.asList(53, 52, 40, 14, 39, 50, 45, 0, 12, 5, 3, 2, 13, 20, 26, 30, 29, 28), g.hand);
		tap(Hall.FIRE); // puts the big joker back: five cards picked
		tap(Hall.UP);
		tap(Hall.FIRE);
		Hall.waitFor(() -> "".equals(field(g, "statusMessage")));
		assertFalse(g.bottomSubmitted);
		tap(Hall.DOWN); // the 5 of suit 0 instead
		tap(Hall.FIRE);
		tap(Hall.UP);
		tap(Hall.UP);
		tap(Hall.FIRE);
		assertEquals("46020" + cards(52, 2, 3, 28, 29, 5), next());
		feed("146020", cards(0, 0, 30, 52, 2, 3, 28, 29, 5, 0));
		Hall.waitFor(() -> g.hand.size() == 12);
		assertEquals(Arrays.asList(53, 40, 14, 39, 50, 45, 0, 12, 13, 20, 26, 30), g.hand);
	}

	@Test
	public void followerMustPlayTheLedSuitOrTrumpsWhileHeHasThem() {
		GameScreen2 g = deal(1, cards(1, 3, 7, 15, 20, 40, 44, 30, 31, 32, 33, 34), cards(100, 100, 100, 100, 100, 100));
		feed("146010", cards(1, 1, 2, 3, 30, 0)); // trump suit 3
		feed("146020", cards(0, 1, 30, 8, 9, 10, 11, 12, 13, 0));
		feed("146030", cards(0, 0, 0, 2, 30, 1, 5, 0xFFFE, 5)); // seat 1 leads the 6 of suit 0
		feed("146030", cards(0, 0, 0, 3, 30, 2, 6, 0xFFFE, 6));
		feed("146030", cards(0, 0, 0, 0, 30, 3, 4, 0xFFFE, 4));
		Hall.waitFor(() -> myTurn(g));
		selectCard(g, 15); // another suit
		tap('*');
		Hall.waitFor(() -> "请出本轮花色牌".equals(field(g, "statusMessage")));
		selectCard(g, 1); // the trump rank's 2 of the led suit counts as a trump
		tap('*');
		Hall.waitFor(() -> g.selectedCards.isEmpty());
		selectCard(g, 3);
		selectCard(g, 7); // two cards for one
		tap('*');
		Hall.waitFor(() -> "1".equals(field(g, "statusMessage")));
		assertTrue(sent().isEmpty());
		selectCard(g, 3);
		tap('*');
		assertEquals("46030" + cards(0, 0, 3, 0xFFFE, 3), next());
		feed("146030", cards(0, 0, 0, 1, 30, 0, 3, 0xFFFE, 3));
		feed("146030", cards(1, 0, 0, 2, 30, 1, 53, 0xFFFE, 53)); // trick 2: the big joker leads
		feed("146030", cards(1, 0, 0, 3, 30, 2, 52, 0xFFFE, 52));
		feed("146030", cards(1, 0, 0, 0, 30, 3, 41, 0xFFFE, 41));
		Hall.waitFor(() -> myTurn(g) && g.trickStep == 3);
		selectCard(g, 7);
		tap('*');
		Hall.waitFor(() -> "请出本轮花色牌".equals(field(g, "statusMessage")) && g.selectedCards.isEmpty());
		assertTrue(sent().isEmpty());
		selectCard(g, 44);
		tap('*');
		assertEquals("46030" + cards(1, 0, 44, 0xFFFE, 44), next());
	}

	@Test
	public void failedThrowPlaysItsLowestCardAndTopCardsMayBeThrown() {
		GameScreen2 g = deal(0, cards(0, 11, 53, 52, 20, 21, 22, 23, 24, 25, 45, 46), cards(30, 31, 32, 33, 34, 35));
		feed("146010", cards(0, 1, 2, 3, 30, 0)); // called by seat 1
		Hall.waitFor(() -> g.hand.size() == 18);
		feed("146020", cards(0, 0, 30, 30, 31, 32, 33, 34, 35, 1)); // time up: the stand-in buried the bottom
		Hall.waitFor(() -> myTurn(g));
		assertEquals("超时,系统生成底牌.", field(g, "statusMessage"));
		selectCard(g, 0);
		selectCard(g, 11); // the ace and queen of suit 0 while the king is out
		tap('*');
		assertEquals("46030" + cards(0, 0, 0, 11, 0xFFFE, 11), next());
		feed("146030", cards(0, 0, 0, 1, 30, 0, 0, 11, 0xFFFE, 11));
		Hall.waitFor(() -> "甩牌失败,出小牌".equals(field(g, "statusMessage")));
		assertEquals(0, g.trickCards[0][0]); // the attempted throw is shown first
		assertTrue(g.hand.contains(0) && !g.hand.contains(11));
		Hall.waitFor(() -> !g.restoreNeeded);
		assertArrayEquals(new int[] {11, -1}, g.trickCards[0]);
		feed("146030", cards(0, 0, 0, 2, 30, 1, 1, 0xFFFE, 1));
		feed("146030", cards(0, 0, 0, 3, 30, 2, 2, 0xFFFE, 2));
		feed("146030", cards(0, 0, 0, 0, 30, 3, 3, 0xFFFE, 3));
		Hall.waitFor(() -> myTurn(g) && g.trickStep == 0);
		selectCard(g, 53);
		selectCard(g, 52); // both jokers are the top trumps
		tap('*');
		assertEquals("46030" + cards(1, 0, 53, 52, 0xFFFE, 53, 52), next());
	}

	@Test
	public void lostRoundTakesPointsButNotBelowZeroAndShowsTheLastPlay() {
		GameScreen2 g = deal(1, cards(1, 3, 7, 15, 20, 40, 44, 30, 31, 32, 33, 34), cards(100, 100, 100, 100, 100, 100));
		feed("146010", cards(1, 1, 2, 3, 30, 0));
		feed("146020", cards(0, 1, 30, 8, 9, 10, 11, 12, 13, 0));
		feed("146030", cards(0, 0, 0, 2, 30, 1, 5, 0xFFFE, 5));
		GameFlow.myScore = 1;
		int losses = GameFlow.lossCount;
		feed("146061", cards(0, 1, 2, 0xFFFD, 1, 0, 2, 0xFFFD, 2, 1, 2, 0xFFFD, 3, 0, 2, 0xFFFD, 0xFFFE, 0xFFFE) + "闲家获胜"
				+ cards(0xFFFF, 3, 2, 0, 1, 1, 50, 0, 3));
		assertEquals(0, GameFlow.myScore);
		assertEquals(losses + 1, GameFlow.lossCount);
		assertFalse(g.hand.contains(3));
		assertEquals(3, g.trickCards[0][0]);
		Hall.waitFor(() -> (Byte) field(g, "subState") == 9);
		tap(Hall.FIRE);
		Hall.waitFor(() -> g.state == 4);
		assertTrue(((Vector<?>) field(g, "resultLines")).toString().contains("闲家获胜"));
	}

	// ---- rule tests: a game dealt by hand at seat 0 of table 0; what it sends is kept ----

	private GameScreen2 deal(int dealer, String hand, String bottom) {
		Hall.startOnline(); // the same MIDlet as the round test's; it is not logged in here
		GameScreen.baseScreen = null;
		GameFlow.out = new DataOutputStream(sent);
		GameScreen.seatsPerTable = 4;
		GameScreen.mySeat = 0;
		GameScreen.glyphImage = GameFlow.loadGlyphSheet(); // as the table room leaves it
		GameScreen.seatCells = new String[] {"\0\uFA00\3\0\0\0\0\0\0\0\0\0\0\0\0\0\uFFFEme\uFFFE我\uFFFE无\uFFFE玩家"
				+ "\uFFFE男\uFFFE\0\1\1\1\uFA00\uFA00\uFFFE\0", "0", "0", "0"};
		feed("146000", (char) dealer + hand + bottom + cards(2, 10, 1, 0) + "你好\uFFFE");
		Hall.waitFor(() -> GameFlow.currentState == 18 && game().state == 1);
		return game();
	}

	private static void feed(String code, String payload) {
		GameFlow.handleMessage(code + payload);
	}

	// The one command the game has sent since the last look.
	private String next() {
		Hall.waitFor(() -> sent.size() > 0);
		List<String> commands = sent();
		assertEquals(1, commands.size());
		return commands.get(0);
	}

	private List<String> sent() {
		List<String> commands = new ArrayList<String>();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
			while (in.available() > 0) {
				commands.add(in.readUTF());
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		sent.reset();
		return commands;
	}

	private static String cards(int... values) {
		String s = "";
		for (int v : values) {
			s += (char) v;
		}
		return s;
	}

	// ---- driving the game screen ----

	private static GameScreen2 game() {
		return GameScreen.baseScreen instanceof GameScreen2 ? (GameScreen2) GameScreen.baseScreen : null;
	}

	// Presses a key and waits until the game has taken it (it polls the keys every 100 ms).
	private static void tap(int code) {
		GameScreen.instance.keyPressed(code);
		Hall.waitFor(() -> !(GameScreen.upPressed || GameScreen.downPressed || GameScreen.leftPressed
				|| GameScreen.rightPressed || GameScreen.firePressed || GameScreen.softRightPressed
				|| game().playRequest));
		GameScreen.instance.keyReleased(code);
	}

	private static boolean myTurn(GameScreen2 g) {
		return (Byte) field(g, "subState") == 8 && g.activeSeat == GameScreen.mySeat % 4 && !g.playSent
				&& !g.restoreNeeded && g.showResult == (g.trickStep != 0);
	}

	// Moves the hand's cursor to card i and picks it.
	private static void select(GameScreen2 g, int i) {
		int size = g.hand.size();
		while (g.handCursor != i) {
			tap((i - g.handCursor + size) % size <= size / 2 ? Hall.RIGHT : Hall.LEFT);
		}
		tap(Hall.FIRE);
	}

	private static void selectCard(GameScreen2 g, int card) {
		select(g, g.hand.indexOf(card));
	}

	// Toggles card i of the dealer's 18 in the bottom-card picker (rows of 9).
	private static void pick(GameScreen2 g, int i) {
		while (g.pickRow != 1 + i / 9) {
			tap(Hall.DOWN);
		}
		while (g.pickCol != i % 9) {
			tap(Hall.RIGHT);
		}
		tap(Hall.FIRE);
	}

	private static int card(GameScreen2 g, int i) {
		return (Integer) g.hand.elementAt(i);
	}

	// 4 for a trump, else the suit
	private static int kind(GameScreen2 g, int c) {
		return c >= 52 || c % 13 == g.trumpRank - 1 || c / 13 == g.trumpSuit ? 4 : c / 13;
	}

	// A card that keeps to the lead: the lowest of the led kind, else the lowest.
	private static int legal(GameScreen2 g) {
		int last = g.hand.size() - 1;
		for (int i = last; g.trickStep != 0 && i >= 0; i--) {
			if (kind(g, card(g, i)) == kind(g, g.leadPlay[0])) {
				return i;
			}
		}
		return last;
	}

	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = GameScreen2.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
