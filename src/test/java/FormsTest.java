/*
 * Opens the register form (state 2) and the login form (state 6) from the main menu through Hall's
 * key strokes. Each test types into a field, then presses the back command and waits for state 0
 * with the main canvas shown again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// The register and login forms open from the main menu, take input and go back.
public class FormsTest {
	@Test
	public void registerFormTakesInputAndGoesBack() {
		Hall.menu(1);
		// Waits for the form itself as well as the state, so the cast on the next line only runs
		// once a Form is on screen.
		Hall.waitFor(() -> GameFlow.currentState == 2 && Hall.current() instanceof Form);
		Form form = (Form) Hall.current();
		((TextField) form.get(0)).setString("newuser");
		assertEquals("newuser", ((TextField) form.get(0)).getString());
		Hall.command("backCommand");
		Hall.waitFor(() -> GameFlow.currentState == 0 && Hall.current() == GameScreen.instance);
	}

	@Test
	public void loginFormTakesInputAndGoesBack() {
		Hall.menu(0);
		Hall.waitFor(() -> GameFlow.currentState == 6 && Hall.current() instanceof Form);
		Form form = (Form) Hall.current();
		((TextField) form.get(1)).setString("secret");
		Hall.command("backCommand");
		Hall.waitFor(() -> GameFlow.currentState == 0 && Hall.current() == GameScreen.instance);
	}
}
