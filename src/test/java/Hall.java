import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Test helper: starts the MIDlet once per JVM in MicroEmulator's headless device and drives its keys.
final class Hall {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static synchronized void start() {
		if (GameFlow.midlet == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameFlow"});
		}
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.isShown());
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// One key stroke; the frame thread polls the flags every 100 ms.
	static void key(int code) {
		GameScreen.instance.keyPressed(code);
		sleep(250);
		GameScreen.instance.keyReleased(code);
		sleep(100);
	}

	// Goes back to the main menu from any screen.
	static void home() {
		start();
		if (GameFlow.currentState != 0) {
			GameFlow.showDialog((byte) 0, null, null);
		}
		waitFor(() -> GameScreen.screenState == 0 && GameScreen.instance.isShown());
	}

	// Picks main-menu item i (0 login, 1 register, 2 settings, 3 help, 4 about, 5 exit).
	static void menu(int item) {
		home();
		while (GameScreen.instance.selectedIndex != item) {
			key(DOWN);
		}
		key(FIRE);
	}

	static javax.microedition.lcdui.Displayable current() {
		return javax.microedition.lcdui.Display.getDisplay(GameFlow.midlet).getCurrent();
	}

	// Presses a form's command: "okCommand" or "backCommand".
	static void command(String name) {
		try {
			java.lang.reflect.Field f = GameFlow.class.getDeclaredField(name);
			f.setAccessible(true);
			GameFlow.midlet.commandAction((javax.microedition.lcdui.Command) f.get(null), current());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// True when the current screen draws something besides white.
	static boolean drawn() {
		int[] rgb = draw();
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}

	// Draws the current screen off-screen and returns its pixels.
	static int[] draw() {
		Image image = Image.createImage(128, 128);
		Graphics g = image.getGraphics();
		synchronized (GameScreen.instance) {
			GameScreen.instance.showNotify(); // raises the redraw flags
			GameScreen.instance.paint(g);
		}
		int[] rgb = new int[128 * 128];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		return rgb;
	}
}
