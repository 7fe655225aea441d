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
