/*
 * Runs the MIDlet in MicroEmulator, walks the main menu by key presses, and checks canvas states,
 * help pages, settings and the save record through reflected fields.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 10: help, about, exit, more games and settings from the main menu. */
public class MenuTest {

	/** Main menu positions: new game, continue, more games, help, about, exit. */
	private static void select(int index) throws Exception {
		// RIGHT moves the highlight until it sits on index, and then FIRE chooses that entry.
		Object menu = get(canvas(), "mainMenu");
		while (number(menu, "mSelectedIndex") != index) {
			key(RIGHT);
		}
		key(FIRE);
	}

	private static boolean ended() {
		return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.GameMidlet");
	}

	@Test
	public void helpTurnsAPageInColourAndExitSavesTheRecord() throws Exception {
		// A new emulator starts with empty record stores, so the one save record found later comes
		// from this run's exit.
		start(true);
		awaitCanvas(5);
		select(3);
		awaitCanvas(10);
		// Help lines are read as vectors of Cell: the first cell's character and RGB colour are
		// checked.
		Vector line = ((Vector[]) get("game.GameScene", "wrappedLines"))[0];
		Object first = line.elementAt(0);
		assertEquals('【', get(first, "ch"));
		assertEquals(16646037, get(first, "color"));
		key(RIGHT);
		assertEquals(1, number(canvas(), "helpPage"));
		key(SOFT_RIGHT);
		assertEquals(5, canvasState());

		// Exit waits in state 31 for FIRE before the MIDlet ends.
		select(5);
		assertEquals(31, canvasState());
		key(FIRE);
		await("the MIDlet ended", 5000, MenuTest::ended);
		RecordStore save = RecordStore.openRecordStore("save", false);
		assertEquals(1, save.getNumRecords());
		save.closeRecordStore();
	}

	@Test
	public void helpPagesStopAtBothEndsAboutReturnsAndCancelKeepsTheGame() throws Exception {
		start(true);
		awaitCanvas(5);
		select(3);
		// LEFT on page 0 stays there, and seven RIGHTs from page 0 still stop at page 5.
		key(LEFT);
		assertEquals(0, number(canvas(), "helpPage"));
		for (int i = 0; i < 7; i++) {
			key(RIGHT);
		}
		assertEquals(5, number(canvas(), "helpPage"));
		key(SOFT_RIGHT);
		select(4);
		assertEquals(11, canvasState());
		key(SOFT_RIGHT);
		assertEquals(5, canvasState());
		select(5);
		key(SOFT_RIGHT);
		assertEquals(5, canvasState());
		assertTrue(!ended());
	}

	@Test
	public void settingsToggleVibrationInTheDebugLayoutAndMoreGamesExits() throws Exception {
		start(true);
		// The overlay is set before the menu appears, which gives seven entries with settings at
		// index 3.
		Emulator.set("app.text.Screen", "debugOverlay", true);
		awaitCanvas(5);
		assertEquals(7, ((byte[]) get("game.GameCanvas", "mainMenuIds")).length);
		Object menu = get(canvas(), "mainMenu");
		while (number(menu, "mSelectedIndex") != 3) {
			key(RIGHT);
		}
		key(FIRE);
		assertEquals(9, canvasState());
		boolean before = (Boolean) get("game.GameScene", "soundEnabled");
		key(RIGHT);
		key(SOFT_RIGHT);
		assertEquals(5, canvasState());
		assertNotEquals(before, get("game.GameScene", "soundEnabled"));

		while (number(menu, "mSelectedIndex") != 2) {
			key(RIGHT);
		}
		// System.out is captured so the printed text can be checked, and it is restored in finally
		// for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			key(FIRE);
			await("the MIDlet ended", 5000, MenuTest::ended);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("http://games.example/gamecms/go/jpgd"));
	}
}
