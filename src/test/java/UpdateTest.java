import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// The notice and update page 14 after registering, as the stand-in offers them (the required update ends the MIDlet).
public class UpdateTest {
	@Test
	public void optionalUpdateIsSkippedIntoHallRequiredOneOnlyDownloads() {
		Hall.startOnline();
		String[] requested = new String[1];
		// The test needs only the last message text that MicroEmulator reports, so the single-slot
		// array keeps just that text.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> requested[0] = text);
		// These statics must be set before register, because the register reply is built from
		// them.
		GameServer.notice = "新版本公告";
		GameServer.update = "http://127.0.0.1/hall.jad";
		register("upd1");
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameFlow.currentState == 4 && GameScreen.pageType == 14);
		assertEquals("新版本公告", GameScreen.pageText);
		Hall.key(Hall.SOFT_RIGHT); // skip
		Hall.waitFor(() -> GameFlow.currentState == 20);

		GameServer.updateRequired = true;
		register("upd2");
		Hall.key(Hall.FIRE);
		Hall.waitFor(() -> GameFlow.currentState == 4 && GameScreen.pageType == 14);
		Hall.key(Hall.SOFT_RIGHT); // no skip
		// Still being in state 4 shows that the soft key was ignored once the update is required.
		assertEquals(4, GameFlow.currentState);
		Hall.key(Hall.FIRE); // download
		Hall.waitFor(() -> requested[0] != null && requested[0].endsWith(GameServer.update));
		// The test passes once no MIDlet context is left or a different MIDlet runs, so the game
		// has exited.
		Hall.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext() == null
				|| org.microemu.MIDletBridge.getMIDletContext().getMIDlet() != GameFlow.midlet);
	}

	// Registers through the form and the avatar builder: the register-success page 6 shows.
	private static void register(String id) {
		Hall.menu(1);
		Hall.waitFor(() -> GameFlow.currentState == 2);
		Form form = (Form) Hall.current();
		// Each of the form's first three items is a TextField, and each gets the same id.
		for (int i = 0; i < 3; i++) {
			((TextField) form.get(i)).setString(id);
		}
		Hall.command("okCommand");
		Hall.waitFor(() -> GameFlow.currentState == 3);
		Hall.key(Hall.FIRE); // 11000
		Hall.waitFor(() -> GameFlow.currentState == 4 && GameScreen.pageType == 6);
	}
}
