import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

// Registration, login, the game hall and the table room through GameFlow and GameScreen against the
// in-process stand-in game server (stubs/GameServer).
public class OnlineTest {
	private static int port;
	private static int accounts;

	@Before
	public void start() {
		port = Hall.startOnline();
	}

	@Test
	public void registerNewAccount() {
		String id = "new" + (++accounts);
		Hall.menu(1);
		Hall.waitFor(() -> GameFlow.currentState == 2);
		fill(id, id + "nick", "pw");
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 3);
		Hall.key(Hall.FIRE); // 11000 from the avatar builder
		Hall.waitFor(() -> GameFlow.currentState == 4 && GameScreen.pageType == 6);
		assertTrue(GameScreen.pageText.contains(id));
		assertEquals(id + "nick", GameFlow.userNickname);
		Hall.key(Hall.FIRE); // registered means logged in: on to the hall
		Hall.waitFor(() -> GameFlow.currentState == 20);
	}

	@Test
	public void loginRefusesWrongPasswordThenEntersHall() throws IOException {
		String id = account();
		Hall.menu(0);
		Hall.waitFor(() -> GameFlow.currentState == 6);
		fill(id, "wrong");
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 4 && GameScreen.pageType == 4);
		assertTrue(GameScreen.pageText.contains("密码"));
		Hall.key(Hall.FIRE); // back to the login form
		Hall.waitFor(() -> GameFlow.currentState == 6);
		fill(id, "pw");
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 20);
		assertEquals(id, GameFlow.userId);
	}

	@Test
	public void hallListsGamesAreasAndRooms() throws IOException {
		login();
		assertEquals(10, GameScreen.serverEntries.length);
		assertTrue(GameScreen.serverEntries[3].endsWith("斗地主"));
		assertEquals(1, GameScreen.serverRooms[0].length);
		assertEquals(2, GameScreen.roomTables[0][0].length);
		assertTrue(GameScreen.roomTables[0][0][1].endsWith("组队房间"));
		assertTrue(Hall.drawn());
	}

	@Test
	public void enterRoomShowsTablesAndSeats() throws IOException {
		login();
		enterFirstRoom();
		assertEquals(4, GameScreen.seatsPerTable);
		assertEquals(10, GameScreen.tableCount);
		assertEquals(40, GameScreen.seatCells.length);
		assertEquals(-1, GameScreen.mySeat);
		assertTrue(Hall.drawn());
	}

	@Test
	public void sitMoveReadyAndStand() throws IOException {
		String id = login();
		enterFirstRoom();
		Hall.key(Hall.FIRE); // choose a seat
		Hall.key(Hall.FIRE); // sit (20100)
		Hall.waitFor(() -> GameScreen.mySeat >= 0);
		int seat = GameScreen.mySeat;
		assertEquals(id, GameScreen.extractField(GameScreen.seatCells[seat], 10));
		Hall.key(Hall.RIGHT);
		Hall.key(Hall.FIRE); // move (20430)
		Hall.waitFor(() -> GameScreen.mySeat == seat + 1 && GameScreen.seatCells[seat].equals("0"));
		Hall.key(Hall.FIRE); // ready (20300)
		Hall.waitFor(() -> GameScreen.extractField(GameScreen.seatCells[seat + 1], 2).equals("2"));
		Hall.key('*'); // my zone: leave the seat first (20200)
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameFlow.currentState == 8 && GameScreen.mySeat == -1
				&& GameScreen.seatCells[seat + 1].equals("0"));
	}

	@Test
	public void secondClientSeesSeatChanges() throws IOException {
		try (Peer peer = new Peer()) {
			peer.register("peer" + (++accounts));
			peer.send("20080" + (char) 1); // the first room
			peer.await("120080");
			String id = login();
			enterFirstRoom();
			Hall.key(Hall.FIRE);
			Hall.key(Hall.FIRE);
			Hall.waitFor(() -> GameScreen.mySeat >= 0);
			String event;
			while ((event = peer.await("120120")).charAt(0) != 0) {
			}
			assertEquals(GameScreen.mySeat, event.charAt(1));
			assertEquals(id, GameScreen.extractField(event.substring(2), 10));
			peer.send("20100" + (char) 39); // and the other way round
			Hall.waitFor(() -> !GameScreen.seatCells[39].equals("0"));
		}
	}

	// Registers a fresh account with a second connection; returns its name (password "pw").
	private static String account() throws IOException {
		String id = "player" + (++accounts);
		try (Peer peer = new Peer()) {
			peer.register(id);
		}
		return id;
	}

	// Logs a fresh account in through the login form; the hall (20) is shown.
	private static String login() throws IOException {
		String id = account();
		Hall.menu(0);
		Hall.waitFor(() -> GameFlow.currentState == 6);
		fill(id, "pw");
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 20);
		return id;
	}

	// From the hall: the first game's first area, its first room.
	private static void enterFirstRoom() {
		Hall.key(Hall.FIRE);
		Hall.key(Hall.FIRE); // 20080
		Hall.waitFor(() -> GameFlow.currentState == 19);
	}

	private static void fill(String... texts) {
		Form form = (Form) Hall.current();
		for (int i = 0; i < texts.length; i++) {
			((TextField) form.get(i)).setString(texts[i]);
		}
	}

	// A second client speaking the protocol on a plain socket.
	private static final class Peer implements AutoCloseable {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		Peer() throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		void send(String command) throws IOException {
			out.writeUTF(command);
			out.flush();
		}

		// Reads until a message with this 6-digit code arrives; returns its payload.
		String await(String code) throws IOException {
			String msg;
			while (!(msg = in.readUTF()).startsWith(code)) {
			}
			return msg.substring(6);
		}

		// 11000 as the avatar builder sends it (password "pw", male, three avatar parts).
		void register(String id) throws IOException {
			send("11000s\u03f2\u03e9" + (char) 128 + (char) 128 + '\uFFFE' + id + '\uFFFE' + id + '\uFFFE' + "pw"
					+ '\uFFFE' + "test" + '\uFFFE' + (char) 1 + "\u0000\u0004\u0001\u0007\uFA00\uFA00");
			assertEquals(0, await("111000").charAt(0));
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
