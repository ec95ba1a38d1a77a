/*
 * Follows grid 1_1 to its door. The scene clears its enemies, offers to upload the score, appends
 * the send to the outbox file named by sms.outbox, and then grid 1_2's quest ends at canvas state
 * 20. The second test makes the send fail and expects the offer to send again.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** Issue 13: the door, the score sent by SMS, and the ending. */
public class StageChangeTest {

	private static Object dialog() throws Exception {
		return call("game.score.MessageDialog", "getInstance");
	}

	private static void awaitMessage(String text) throws Exception {
		await(text, 20000, () -> Boolean.TRUE.equals(get("game.score.MessageDialog", "visible")) && text.equals(get(dialog(), "message")));
	}

	@Test
	public void theDoorLeadsOnTheScoreIsSentAndTheQuestEndsTheGame() throws Exception {
		File outbox = new File("target/sms-outbox.txt");
		// Each send is appended to this file, so it is deleted first to allow an exact check of
		// its contents.
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath());
		start(true);
		awaitCanvas(5);
		newGame();
		Vector enemies = (Vector) get(scene(), "enemies");
		placeHero(number(enemies.elementAt(0), "x") - 20);
		for (int i = 0; i < 30 && enemies.size() > 0; i++) {
			hold('5', 200);
		}
		// Clearing the enemies must raise maxBuyCount to 200, which the upload question then shows
		// as the score.
		assertEquals(200, number("game.shop.ShopCatalog", "maxBuyCount"));

		placeHero(860);
		hold(RIGHT, 600);
		// Any of scene states 5, 70 or 17 counts as the door transition having started.
		await("the banner and the wipe", 5000, () -> sceneState() == 5 || sceneState() == 70 || sceneState() == 17);
		awaitMessage("您当前的积分为200分。\n是否上传积分？");
		assertEquals(2, number(scene(), "gridY"));
		assertEquals(0, ((Vector) get(scene(), "zoneDefs")).size());
		key(SOFT_LEFT);
		awaitMessage("积分上传成功！");
		assertEquals("1065000015\t#YOUR_SERVICE_ID#200#\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
		key(SOFT_LEFT);
		// After the upload and its confirmation, maxBuyCount drops back to 100.
		assertEquals(100, number("game.shop.ShopCatalog", "maxBuyCount"));

		enterLoadedGrid();
		placeHero(560);
		hold(RIGHT, 400);
		awaitCanvas(20);
		await("the record wiped", 5000, () -> Boolean.FALSE.equals(get("game.GameScene", "hasRecord")));
		// The ending counts as finished when introY reaches GameCanvas.minY.
		await("the ending stopped scrolling", 10000, () -> number(canvas(), "introY") == number("game.GameCanvas", "minY"));
		key(FIRE);
		awaitCanvas(5);
	}

	@Test
	public void aFailedSendOffersToSendAgain() throws Exception {
		// Naming a folder as the outbox makes the file open, and so the send, fail.
		System.setProperty("sms.outbox", "target");
		start(true);
		awaitCanvas(5);
		newGame();
		walkThroughDoor();
		awaitMessage("您当前的积分为100分。\n是否上传积分？");
		key(SOFT_LEFT);
		awaitMessage("积分上传失败！");
		key(SOFT_LEFT);
		awaitMessage("是否重新上传积分？");
	}
}
