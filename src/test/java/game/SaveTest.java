/*
 * Exercises the save record in two ways. The first test drives the menus: continue is refused
 * without a record, a new game plus the door creates one, and the game quits and starts again with
 * continue. The second test calls writeSave and loadSave directly, then checks the new-game
 * question and clearRecord. Both test bodies depend on step order, because each key press assumes
 * the screen the previous step left.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 11: new game and continue, with the save record. */
public class SaveTest {

	@Test
	public void continueNeedsARecordAndReturnsToTheSavedGridAfterARestart() throws Exception {
		start(true);
		awaitCanvas(5);
		key(RIGHT);
		key(FIRE);
		// Without a record, continue opens dialog type 2 at canvas state 31, and FIRE closes it
		// back to state 5.
		assertEquals(31, canvasState());
		assertEquals(2, number("game.GameCanvas", "dialogType"));
		key(FIRE);
		assertEquals(5, canvasState());

		key(LEFT);
		newGame();
		// Starting a new game already sets hasRecord before the door is used.
		assertEquals(Boolean.TRUE, get("game.GameScene", "hasRecord"));
		walkThroughDoor();
		await("the score question", 20000, () -> Boolean.TRUE.equals(get("game.score.MessageDialog", "visible")));
		key(SOFT_RIGHT);
		enterLoadedGrid();
		key(SOFT_RIGHT);
		for (int i = 0; i < 3; i++) {
			key(DOWN);
		}
		key(FIRE);
		key(FIRE);
		awaitCanvas(5);
		key(LEFT);
		key(FIRE);
		key(FIRE);
		// The game counts as ended once the current MIDlet is no longer game.GameMidlet.
		await("the MIDlet ended", 5000, () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.GameMidlet"));

		start(false);
		awaitCanvas(5);
		key(RIGHT);
		key(FIRE);
		// The save must survive the restart: continue is expected to load gridY 2 at step 100,
		// with gridX 1.
		await("the saved grid loaded", 20000, () -> number(scene(), "gridY") == 2 && number(scene(), "step") == 100);
		assertEquals(1, number(scene(), "gridX"));
	}

	@Test
	public void newGameOverARecordAsksFirstAndTheRecordReadsBackWhatWasWritten() throws Exception {
		start(true);
		awaitCanvas(5);
		set("game.GameScene", "savedStamina", 7);
		set("game.GameScene", "savedStamina2", 9);
		set("game.GameScene", "savedGrid", 3);
		set("game.GameScene", "hasRecord", true);
		set("game.GameScene", "savedLevel", (byte) 42);
		set("game.GameScene", "soundEnabled", false);
		call("game.GameScene", "writeSave");
		set("game.GameScene", "savedStamina", 0);
		set("game.GameScene", "savedGrid", 0);
		set("game.GameScene", "hasRecord", false);
		set(call("game.PlayerProgress", "getInstance"), "reached", 0);
		// The fields were zeroed after writeSave, so each value here must come back from the
		// record; reached follows savedGrid, 3.
		call("game.GameScene", "loadSave");
		assertEquals(7, number("game.GameScene", "savedStamina"));
		assertEquals(9, number("game.GameScene", "savedStamina2"));
		assertEquals(3, number("game.GameScene", "savedGrid"));
		assertEquals(42, number("game.GameScene", "savedLevel"));
		assertEquals(Boolean.FALSE, get("game.GameScene", "soundEnabled"));
		assertEquals(3, number(call("game.PlayerProgress", "getInstance"), "reached"));

		key(FIRE);
		// With a record present, a new game asks first with dialog type 1; SOFT_RIGHT declines and
		// the record stays.
		assertEquals(1, number("game.GameCanvas", "dialogType"));
		key(SOFT_RIGHT);
		assertEquals(5, canvasState());
		assertEquals(Boolean.TRUE, get("game.GameScene", "hasRecord"));

		call("game.GameScene", "clearRecord");
		try {
			RecordStore.openRecordStore("save", false);
			fail("the record is still there");
		} catch (RecordStoreNotFoundException expected) {
		}
		// clearRecord also resets savedGrid to 1, savedStamina to 20 and reached to 0.
		assertEquals(1, number("game.GameScene", "savedGrid"));
		assertEquals(20, number("game.GameScene", "savedStamina"));
		assertEquals(0, number(call("game.PlayerProgress", "getInstance"), "reached"));
	}
}
