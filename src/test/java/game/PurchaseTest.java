/*
 * Checks the purchase dialog at canvas state 100, reached by walking through the door in a new
 * game with GameInfo.state 3. buyAtTheDoor opens the dialog and confirms it twice; only the second
 * test marks Billing as paid first. Unpaid ends in dialog state 5 and SOFT_RIGHT leaves to canvas
 * state 5. Paid ends in state 4 with the activation record, and play goes on at canvas state 8.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Issue 14: the purchase dialog of canvas state 100, with the billing stand-in. */
public class PurchaseTest {

	private static Object dialog() throws Exception {
		return call(call("game.shop.DialogManager", "getInstance"), "getDialog");
	}

	/** A new game with GameInfo.state 3, through the door and both confirmations; paid is the test's own call. */
	private static void buyAtTheDoor(boolean paid) throws Exception {
		start(true);
		set("game.GameInfo", "state", (byte) 3);
		if (paid) {
			// Billing.pay returns whatever setPaid last stored, so this must happen before the
			// purchase.
			type("billing.Billing").getMethod("setPaid", boolean.class).invoke(null, true);
		}
		awaitCanvas(5);
		newGame();
		walkThroughDoor();
		awaitCanvas(100);
		await("the purchase dialog", 5000, () -> number(dialog(), "state") == 1);
		assertEquals("关卡激活", ((String[]) get(dialog(), "lines"))[0]);
		key(SOFT_LEFT);
		// The first SOFT_LEFT moves the dialog from state 1 to 2; the second confirms the
		// purchase.
		assertEquals(2, number(dialog(), "state"));
		key(SOFT_LEFT);
	}

	@Test
	public void anUnpaidPurchaseFailsAndCancelGoesToTheMenu() throws Exception {
		buyAtTheDoor(false);
		await("the error", 5000, () -> number(dialog(), "state") == 5);
		assertEquals("购买失败！", ((String[]) get(dialog(), "lines"))[0]);
		key(SOFT_RIGHT);
		awaitCanvas(5);
	}

	@Test
	public void aPaidPurchaseIsRecordedAndPlayGoesOn() throws Exception {
		buyAtTheDoor(true);
		await("the finish text", 5000, () -> number(dialog(), "state") == 4);
		assertEquals(Boolean.TRUE, call(dialog(), "isConfirmed"));
		RecordStore record = RecordStore.openRecordStore("activation", false);
		// A paid purchase stores the single byte 1 as record 1 of the activation store.
		assertArrayEquals(new byte[] { 1 }, record.getRecord(1));
		record.closeRecordStore();
		key(SOFT_LEFT);
		awaitCanvas(8);
		await("the score question", 5000, () -> Boolean.TRUE.equals(get("game.score.MessageDialog", "visible")));
	}
}
