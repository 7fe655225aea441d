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

	// Starts the stand-in game server in-process on a free port, then the MIDlet with its
	// Server-Port application property (from a JAD given to MicroEmulator) pointing at it.
	static synchronized int startOnline() {
		if (serverPort == 0) {
			try {
				serverPort = GameServer.start(0);
				java.io.File jad = java.io.File.createTempFile("hall", ".jad");
				jad.deleteOnExit();
				java.nio.file.Files.write(jad.toPath(), ("Server-Port: " + serverPort + "\n").getBytes("UTF-8"));
				System.setProperty("java.awt.headless", "true");
				org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
						"--propertiesjad", jad.getPath(), "GameFlow"});
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
		start();
		return serverPort;
	}

	private static int serverPort;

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

	// One key stroke; the frame thread polls the flags every 100 ms. It is pressed between two frames: a press
	// while a game's update runs may come after the game read the keys and before it clears them.
	static void key(int code) {
		synchronized (GameScreen.instance) {
			GameScreen.instance.keyPressed(code);
		}
		sleep(250);
		GameScreen.instance.keyReleased(code);
		sleep(100);
	}

	// Goes back to the main menu from any screen.
	static void home() {
		start();
		if (GameFlow.currentState != 0) {
			GameFlow.showScreen((byte) 0, null, null);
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

	// Logs a fresh account (made in the stand-in, password "pw") in through the login form, enters the
	// first room of game g from the hall, sits down and presses ready.
	static void sitReady(int game) {
		String id = "seat" + (++logins);
		GameServer.accounts.put(id, new Account(id, "pw", id, "男", "\0\4\1\7\uFA00\uFA00"));
		menu(0);
		waitFor(() -> GameFlow.currentState == 6);
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
		((javax.microedition.lcdui.TextField) form.get(0)).setString(id);
		((javax.microedition.lcdui.TextField) form.get(1)).setString("pw");
		command("okCommand");
		waitFor(() -> GameFlow.currentState == 20);
		while ((GameScreen.serverState + 2) % GameScreen.serverEntries.length != game) {
			key(DOWN);
			sleep(300); // the list turns for five frames and drops keys meanwhile
		}
		sleep(300);
		key(FIRE);
		key(FIRE); // 20080
		waitFor(() -> GameFlow.currentState == 19);
		key(FIRE);
		key(FIRE); // 20100
		waitFor(() -> GameScreen.mySeat >= 0);
		key(FIRE); // 20300 + g
	}

	private static int logins;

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

	// A second client speaking the protocol on a plain socket, logged in as an account of the stand-in.
	static final class Peer implements AutoCloseable {
		private final java.net.Socket socket;
		private final java.io.DataInputStream in;
		private final java.io.DataOutputStream out;

		Peer(String id) throws java.io.IOException {
			socket = new java.net.Socket("127.0.0.1", serverPort);
			socket.setSoTimeout(10000);
			in = new java.io.DataInputStream(socket.getInputStream());
			out = new java.io.DataOutputStream(socket.getOutputStream());
			send("11010" + id + '\uFFFE' + "pw");
			await("111010");
		}

		void send(String command) throws java.io.IOException {
			out.writeUTF(command);
			out.flush();
		}

		// Reads until a message with this 6-digit code arrives; returns its payload.
		String await(String code) throws java.io.IOException {
			String msg;
			while (!(msg = in.readUTF()).startsWith(code)) {
			}
			return msg.substring(6);
		}

		public void close() throws java.io.IOException {
			socket.close();
		}
	}

	// Party games: the program sits at a table of game g and gets ready, then a peer (a fresh account) sits next
	// to it and gets ready: the game starts on screen 18. At the table the program sits at mySeat % 4, the peer
	// at (mySeat ^ 1) % 4. Returns the peer.
	static Peer join(int game) throws java.io.IOException {
		sitReady(game);
		int seat = GameScreen.mySeat;
		waitFor(() -> "2".equals(GameScreen.extractField(GameScreen.seatCells[seat], 2)));
		String id = "peer" + (++logins);
		GameServer.accounts.put(id, new Account(id, "pw", id, "女", "\0\4\1\7\uFA00\uFA00"));
		Peer peer = new Peer(id);
		peer.send("20080" + (char) (2 * game + 1));
		peer.await("120080");
		peer.send("20100" + (char) (seat ^ 1));
		peer.send("2030" + game + '\0');
		peer.await("14" + game + "000");
		waitFor(() -> GameFlow.currentState == 18 && GameScreen.baseScreen != null);
		return peer;
	}

	// A party game started by hand, as the server's 14g000 would start it, with the program at seat 0 of a
	// 4-seat table (or one of that many seats) and someone at seat 1.
	static BaseCanvas deal(String code, String layout) {
		return deal(code, layout, 4);
	}

	static BaseCanvas deal(String code, String layout, int seats) {
		startOnline();
		home();
		GameScreen.baseScreen = null;
		GameScreen.seatsPerTable = seats;
		GameScreen.mySeat = 0;
		GameScreen.glyphImage = GameFlow.loadGlyphSheet(); // as the table room leaves it
		String seat = "\0\uFA00\3\0\0\0\0\0\0\0\0\0\0\0\0\0\uFFFEme\uFFFE我\uFFFE无\uFFFE玩家\uFFFE男\uFFFE"
				+ "\0\1\1\1\uFA00\uFA00\uFFFE\0";
		GameScreen.seatCells = java.util.Arrays.copyOf(new String[] {seat, seat, "0", "0"}, seats);
		GameFlow.handleMessage(code + layout);
		waitFor(() -> GameFlow.currentState == 18);
		return GameScreen.baseScreen;
	}

	// A quick phrase picked in a party game comes back from the peer's table on the chat line of both.
	static void phrase(Peer peer, String code) throws java.io.IOException {
		key(SOFT_RIGHT);
		key(RIGHT);
		key(FIRE);
		String text = GameFlow.userNickname + "：" + PartyGames.PHRASES[1];
		org.junit.Assert.assertEquals((char) (GameScreen.mySeat % 4) + text, peer.await(code));
		waitFor(() -> text.equals(BaseCanvas.scrollText));
	}

	// Waits for the round's time limit: the won (3) or lost (4) page of a party game with this phase field.
	static void ended(Object g, String phase) {
		long end = System.currentTimeMillis() + 40000;
		while ((byte) field(g, phase) < 3 && System.currentTimeMillis() < end) {
			sleep(100);
		}
	}

	// Pages through the result (the summary, the list of seats) to the seat screen 5.
	static void pages(Object g, String phase) {
		while ((byte) field(g, phase) != 5) {
			key(FIRE);
		}
	}

	// A game's private field.
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// Sets a game's private field.
	static void set(Object o, String name, Object value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// Calls a game's private method by its name.
	static Object call(Object o, String name, Object... args) {
		for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				try {
					m.setAccessible(true);
					return m.invoke(o, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(name);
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
