/*
 * Checks the main menu is drawn, then picks item 5 and waits until the emulator no longer runs
 * this MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsMainMenuAndExitItemEndsTheMidlet() {
		Hall.home();
		assertTrue("main menu drawn", Hall.drawn());
		Hall.menu(5);
		Hall.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext() == null
				|| org.microemu.MIDletBridge.getMIDletContext().getMIDlet() != GameFlow.midlet);
	}
}
