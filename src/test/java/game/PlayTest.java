/*
 * Plays grid 1_1 through the emulator helpers, reading and writing game fields by their names. The
 * first test pages the opening text away, hurts the first enemy, presses 0 until a cooldown effect
 * appears, then checks that the in-game menu toggles and is open again after a pause and resume.
 * The second test drops the hero's stamina to 1 beside an enemy and answers the continue question
 * both ways.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Issue 12: play grid 1_1, the in-game menu and the continue prompt. */
public class PlayTest {

	@Test
	public void readsTheTextHitsAnEnemyAndUsesTheInGameMenu() throws Exception {
		start(true);
		awaitCanvas(5);
		newGame();
		// Walking right must open the text box; up to 8 FIRE presses page it closed, so a box that
		// stays open fails the assert instead of hanging.
		hold(RIGHT, 800);
		assertTrue(number(scene(), "textState") != 0);
		for (int i = 0; i < 8 && number(scene(), "textState") != 0; i++) {
			key(FIRE);
		}
		assertEquals(0, number(scene(), "textState"));
		Object enemy = ((Vector) get(scene(), "enemies")).elementAt(0);
		placeHero(number(enemy, "x") - 20);
		// Each loop stops as soon as its value changes; 12 is the enemy's stamina before it is
		// hit.
		for (int i = 0; i < 20 && number(enemy, "stamina") == 12; i++) {
			hold('5', 200);
		}
		assertTrue(number(enemy, "stamina") < 12);

		for (int i = 0; i < 20 && number(hero(), "cooldownTimer") == 0; i++) {
			key('0');
		}
		// The first loop sets cooldownTimer, so these further presses land during the cooldown and
		// must add an effect with this text.
		Vector effects = (Vector) get("game.GameScene", "effects");
		boolean cooling = false;
		for (int tries = 0; tries < 5 && !cooling; tries++) {
			key('0');
			for (Object effect : effects.toArray()) {
				cooling |= "技能冷却中".equals(get(effect, "text"));
			}
		}
		assertTrue(cooling);

		key(SOFT_RIGHT);
		assertEquals(Boolean.TRUE, get(canvas(), "menuOpen"));
		key(SOFT_RIGHT);
		assertEquals(Boolean.FALSE, get(canvas(), "menuOpen"));

		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		midlet.startApp();
		// The menu is expected to be open after the resume, and the two presses must leave it
		// closed with the scene back in state 2.
		assertEquals(Boolean.TRUE, get(canvas(), "menuOpen"));
		key(SOFT_RIGHT);
		key(SOFT_RIGHT);
		assertEquals(Boolean.FALSE, get(canvas(), "menuOpen"));
		assertEquals(2, sceneState());
	}

	@Test
	public void aDeadHeroIsOfferedToContinue() throws Exception {
		start(true);
		awaitCanvas(5);
		newGame();
		Object enemy = ((Vector) get(scene(), "enemies")).elementAt(0);
		set(hero(), "stamina", 1);
		placeHero(number(enemy, "x") - 20);
		await("the continue question", 20000, () -> sceneState() == 6);
		key(FIRE);
		await("the retried grid", 20000, () -> sceneState() == 2);
		// The retry restores stamina to 20 although it was set to 1 before dying.
		assertEquals(20, number(hero(), "stamina"));

		enemy = ((Vector) get(scene(), "enemies")).elementAt(0);
		set(hero(), "stamina", 1);
		placeHero(number(enemy, "x") - 20);
		await("the continue question", 20000, () -> sceneState() == 6);
		// Declining the continue question returns to canvas state 5.
		key(SOFT_RIGHT);
		awaitCanvas(5);
	}
}
