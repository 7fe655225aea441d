import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

// Dou Di Zhu (DoudizhuGame, 143xxx) through GameFlow and GameScreen against the stand-in
// (stubs/Doudizhu), one person and two robots; and the card rules the game checks plays with.
public class DoudizhuTest {

	@Test
	public void wholeDealWithTwoRobots() throws Exception {
		Hall.startOnline();
		Doudizhu.robotMillis = 50;
		Hall.sitReady(3);
		Hall.waitFor(() -> GameFlow.currentState == 18 && GameScreen.baseScreen instanceof DoudizhuGame);
		DoudizhuGame game = (DoudizhuGame) GameScreen.baseScreen;
		Vector<?> hand = (Vector<?>) get(game, "handCards");
		Hall.waitFor(() -> game.gameState == 2 && myTurn(game)); // 143000, the robots bid nothing
		assertEquals(17, hand.size());
		assertTrue(Hall.drawn());
		Hall.key(Hall.FIRE); // 43010: 1
		Hall.waitFor(() -> game.gameState == 3 && myTurn(game)); // 143020: landlord, with the bottom cards
		assertEquals(20, hand.size());
		Hall.key('*'); // the hint: the lowest card; then the highest
		Hall.key(Hall.FIRE);
		Hall.key('7'); // refused, not sent
		Hall.waitFor(() -> get(game, "statusMessage").equals("不符合出牌规则"));
		Hall.key(Hall.FIRE);
		Hall.key('7'); // 43030
		Hall.waitFor(() -> hand.size() == 19 && myTurn(game) && (Integer) get(game, "lastHandType") == 0); // passed
		Hall.key(Hall.SOFT_RIGHT);
		Hall.key(Hall.RIGHT);
		Hall.key(Hall.FIRE); // 43075
		Hall.waitFor(() -> BaseCanvas.scrollText != null && BaseCanvas.scrollText.endsWith(Doudizhu.PHRASES[1]));
		Doudizhu.turnSeconds = 1; // the next turn times out: the stand-in plays on for me
		Hall.key(Hall.FIRE);
		Hall.key('7');
		Hall.waitFor(() -> (Boolean) get(game, "trusteeship"));
		Hall.waitFor(() -> game.gameState == 4);
		Hall.waitFor(() -> game.phase == 3 && game.gameState == 5); // 143060
		String[] rest = (String[]) get(game, "playedCards");
		int me = (Integer) get(game, "mySeat");
		assertEquals(17, rest[(me + 1) % 3].length());
		assertEquals(17, rest[(me + 2) % 3].length());
		assertTrue(Hall.drawn());
		Hall.key(Hall.FIRE); // the result pages
		assertTrue(get(game, "lines").toString().contains("地主获胜"));
		assertTrue(Hall.drawn());
		Hall.key(Hall.FIRE);
		Hall.key(Hall.FIRE);
		assertTrue(Hall.drawn());
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> game.phase == 5);
		assertTrue(Hall.drawn());
		Hall.key(Hall.FIRE); // ready again: 143050
		Hall.waitFor(() -> game.phase == 1 && game.gameState == 2 && hand.size() == 17);
		assertSame(game, GameScreen.baseScreen);
	}

	@Test
	public void acceptsTheCombinations() throws Exception {
		String[] plays = {"3", "b", "33", "333", "3334", "33344", "34567", "TJQKA", "334455", "333444", "33344456",
				"3334445566", "333345", "33334455", "3333", "sb"};
		for (String play : plays) {
			assertTrue(play, type(play) != 0);
		}
	}

	@Test
	public void refusesTheRest() throws Exception {
		String[] plays = {"34", "3s", "3456", "JQKA2", "3344", "335577", "KKAA22", "333555", "222AAA", "33345",
				"3333444"};
		for (String play : plays) {
			assertEquals(play, 0, type(play));
		}
	}

	@Test
	public void beatsOnlyTheSameKindHigherOrABomb() throws Exception {
		String[][] beats = {{"A", "2"}, {"2", "s"}, {"s", "b"}, {"AA", "22"}, {"34567", "45678"}, {"3334", "4443"},
				{"333444", "444555"}, {"22", "3333"}, {"TJQKA", "3333"}, {"3333", "4444"}, {"2222", "sb"}};
		for (String[] p : beats) {
			assertEquals(p[0] + " " + p[1], 0, beat(p[0], p[1]));
		}
		String[][] fails = {{"4", "3"}, {"4", "4"}, {"3", "44"}, {"34567", "456789"}, {"3334", "44455"},
				{"4444", "3333"}, {"sb", "2222"}, {"3333", "22"}};
		for (String[] p : fails) {
			assertEquals(p[0] + " " + p[1], 1, beat(p[0], p[1]));
		}
	}

	// Is it my turn, with my input open?
	private static boolean myTurn(DoudizhuGame game) {
		return get(game, "currentPlayer").equals(get(game, "mySeat")) && !(Boolean) get(game, "waitingServer");
	}

	private static Object get(Object game, String name) {
		try {
			Field f = DoudizhuGame.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// canBeat(type of last, type of play): 0 when play beats last
	private static int beat(String last, String play) throws Exception {
		return (Integer) call("canBeat", new Class<?>[] {int.class, int.class}, type(last), type(play));
	}

	// evaluateHand(countRanks(cards)); faces 3-9 T J Q K A 2, s and b the jokers, suits in turn
	private static int type(String faces) throws Exception {
		Vector<String> cards = new Vector<String>();
		for (int i = 0; i < faces.length(); i++) {
			char f = faces.charAt(i);
			int suit = faces.substring(0, i).replaceAll("[^" + f + "]", "").length();
			cards.addElement(String.valueOf(f == 's' ? 52 : f == 'b' ? 53 : "A23456789TJQK".indexOf(f) + 13 * suit));
		}
		Object counts = call("countRanks", new Class<?>[] {Vector.class}, cards);
		return (Integer) call("evaluateHand", new Class<?>[] {int[].class}, counts);
	}

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = DoudizhuGame.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}
}
