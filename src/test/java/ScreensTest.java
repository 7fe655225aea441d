/*
 * Drives the main-menu screens through Hall, which presses keys and waits on the shared static
 * state of GameScreen and GameFlow. Each test opens an item by its menu index, waits for the
 * screen number it expects, and leaves with a key back to screen 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The hall's screens that need no server, reached from the main menu.
public class ScreensTest {
	@Test
	public void settingsAreSavedAndReadBackAfterRestart() throws Exception {
		Hall.menu(2);
		Hall.waitFor(() -> GameScreen.screenState == 5);
		assertTrue(Hall.drawn());
		boolean before = GameFlow.autoMagic;
		Hall.key(Hall.DOWN); // 自动发送魔法
		Hall.key(before ? Hall.LEFT : Hall.RIGHT);
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameScreen.screenState == 0);
		assertEquals(!before, GameFlow.autoMagic);
		// The flag is set back before the restart, so the wait below passes only when the
		// restarted MIDlet loads the flipped value it saved.
		GameFlow.autoMagic = before;
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameFlow"});
		Hall.waitFor(() -> GameFlow.autoMagic != before);
	}

	@Test
	public void helpShowsFaqPageAndGoesBack() {
		Hall.menu(3);
		Hall.waitFor(() -> GameScreen.screenState == 7);
		assertTrue(Hall.drawn());
		Hall.key(Hall.DOWN);
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameScreen.screenState == 4);
		assertEquals(8, GameScreen.pageType);
		assertTrue(GameScreen.pageText.startsWith(GameFlow.helpQuestions[1]));
		assertTrue(Hall.drawn());
		Hall.key(Hall.SOFT_RIGHT);
		Hall.waitFor(() -> GameScreen.screenState == 7);
		Hall.key(Hall.SOFT_RIGHT);
		Hall.waitFor(() -> GameScreen.screenState == 0);
	}

	@Test
	public void aboutPageShowsAndGoesBack() {
		Hall.menu(4);
		Hall.waitFor(() -> GameScreen.screenState == 4);
		assertEquals(1, GameScreen.pageType);
		assertTrue(Hall.drawn());
		Hall.key(Hall.SOFT_RIGHT);
		Hall.waitFor(() -> GameScreen.screenState == 0);
	}
}
