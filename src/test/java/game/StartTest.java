/*
 * Starts the game and checks that it passes canvas states 30 and 4 on the way to 5. It then checks
 * that the main menu moves from index 1 left past 0 to 5. Pausing stops app.text.Screen, and FIRE
 * after resuming pauses the canvas until SOFT_RIGHT.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Issue 9: start, the main menu, pause and resume. */
public class StartTest {

	@Test
	public void startsThroughSplashAndLoadingToTheMenuAndPauses() throws Exception {
		start(true);
		assertEquals(30, canvasState());
		awaitCanvas(4);
		awaitCanvas(5);
		Object menu = get(canvas(), "mainMenu");
		key(RIGHT);
		assertEquals(1, number(menu, "mSelectedIndex"));
		key(LEFT);
		key(LEFT);
		assertEquals(5, number(menu, "mSelectedIndex"));

		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		assertEquals(Boolean.FALSE, get("app.text.Screen", "running"));
		midlet.startApp();
		key(FIRE);
		assertEquals(Boolean.TRUE, get(canvas(), "paused"));
		key(SOFT_RIGHT);
		assertEquals(Boolean.FALSE, get(canvas(), "paused"));
		assertEquals(5, canvasState());
	}
}
