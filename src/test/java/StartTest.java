import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsMainMenuAndExitItemEndsTheMidlet() {
		Hall.home();
		int[] rgb = Hall.draw();
		boolean drawn = false;
		for (int i = 0; i < rgb.length; i++) {
			drawn |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
		}
		assertTrue("main menu drawn", drawn);
		for (int i = 0; i < 5; i++) {
			Hall.key(Hall.DOWN);
		}
		assertEquals(5, GameScreen.instance.selectedIndex);
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext() == null
				|| org.microemu.MIDletBridge.getMIDletContext().getMIDlet() != GameFlow.midlet);
	}
}
