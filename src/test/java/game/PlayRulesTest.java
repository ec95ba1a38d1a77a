/*
 * Tests play rules without the emulator. The GameScene singleton, a Hero and Enemies on an empty
 * map share one small sprite table, and each test drives updates by hand before reading stamina,
 * states and spawns. Held keys are forced through Screen's private mask.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import app.text.Screen;
import app.text.SpriteDataReader;
import app.text.TileLayer;
import game.shop.ShopCatalog;

/** The rules play rests on, off the emulator: damage and death, the combo, items and waves. */
public class PlayRulesTest {

	private GameScene scene;
	private Hero hero;
	private SpriteDataReader sprite;

	@Before
	public void setUp() throws Exception {
		// One sprite table serves the hero, the enemies and effect slot 2; as in SpriteTest, its
		// first argument gives frame 1 a hit box and frame 0 none.
		sprite = Sprites.data(new int[][] { null, { 8, -18, 20, 12 } }, new int[] { 0, 1 }, new int[] { 0, 1 }, new int[] { 0, 1 },
				new int[] { 0, 1 }, new int[] { 0, 1 }, new int[] { 0, 1, 1, 1, 0, 1 }, new int[] { 0, 1, 1, 1, 0, 1 },
				new int[] { 0, 1, 1, 1, 0, 1 });
		TileLayer map = new TileLayer(16, 16);
		map.setAnchor(0, 0, 240, 320);
		// An all-zero map of 20 rows by 60 columns, 960 by 320 pixels; the null sheet is never
		// drawn here.
		map.setData(null, new short[20][60]);
		Actor.world = map;
		Actor.initScratch();
		scene = GameScene.getInstance();
		// The scene is a singleton kept between tests, so enemies are cleared and each enemy table
		// is reset: one type, id 1, with 12 stamina and attack 2.
		scene.enemies.removeAllElements();
		scene.enemyIds = new int[] { 1 };
		scene.enemyTypes = new int[] { 0 };
		scene.enemyTypeImages = new short[] { 1 };
		scene.enemyTypeSprites = new short[] { 1 };
		scene.enemyHp = new short[] { 12 };
		scene.enemyAttack = new short[] { 2 };
		scene.enemyDeathTriggers = new short[1];
		scene.enemyPackages = new int[1];
		scene.enemyPatrolRanges = new short[] { 48 };
		scene.enemyAttackRanges = new short[1];
		scene.enemyNameKinds = new short[1];
		scene.packageIds = new int[0];
		GameScene.effectSprites[2] = sprite;
		Field enemySprites = GameScene.class.getDeclaredField("enemySprites");
		enemySprites.setAccessible(true);
		((SpriteDataReader[]) enemySprites.get(scene))[0] = sprite;
		hero = new Hero();
		hero.setImage(null, sprite);
		hero.maxStamina = 20;
		hero.stamina = 20;
		hero.setPosition(100, 304);
		hero.setStateAndFacing((byte) 1, (byte) 4);
		hero.gotoFrame(0);
		scene.hero = hero;
		Hero.loadKeyMasks();
		hold(0);
	}

	/**
	 * Writes Screen's private held mask, which isActive reads, so a key counts as held without the
	 * loop thread or key events.
	 */
	private static void hold(long keys) throws Exception {
		Field held = Screen.class.getDeclaredField("held");
		held.setAccessible(true);
		held.set(null, keys);
	}

	private Enemy enemyAt(int x) {
		// Adds an enemy of id 1 at x on the hero's row, facing 3.
		return scene.addEnemy(1, x, 304, (byte) 3);
	}

	@Test
	public void hitsHurtDefenceAbsorbsAndNoStaminaIsDeath() throws Exception {
		hero.drainStamina(4);
		// A 4-point hit takes 20 to 16 and puts the hero in state 24, where it cannot act.
		assertEquals(16, hero.stamina);
		assertEquals(24, hero.state);
		assertFalse(hero.canAct());

		hero.stopTimer();
		hero.setState((byte) 3);
		// In state 3 a 5-point hit leaves 16 and a 9-point hit takes 4; both match 5 points
		// absorbed per hit.
		hero.drainStamina(5);
		assertEquals(16, hero.stamina);
		hero.drainStamina(9);
		assertEquals(12, hero.stamina);

		int score = ShopCatalog.maxBuyCount;
		Enemy enemy = enemyAt(300);
		// The kill adds 100 to ShopCatalog.maxBuyCount; the loop caps the wait at 40 updates.
		enemy.drainStamina(20);
		assertEquals(25, enemy.state);
		for (int i = 0; i < 40 && !enemy.dead; i++) {
			enemy.update();
		}
		assertTrue(enemy.dead);
		assertEquals(score + 100, ShopCatalog.maxBuyCount);

		hero.stopTimer();
		hero.setState((byte) 1);
		hero.drainStamina(30);
		for (int i = 0; i < 10 && !hero.dead; i++) {
			hero.update();
		}
		assertTrue(hero.dead);
	}

	@Test
	public void aTurnOnTheSpotMirrorsTheBoxAndAHeavyBlowHitsTwoAtMost() throws Exception {
		Enemy enemy = enemyAt(125);
		enemy.setBox(0, -20, 10, 20);
		// With offset 0 and width 10 the box starts at 125; facing 4 mirrors it to 125 - 10 = 115.
		assertEquals(125, enemy.getBox().x);
		enemy.setFacing((byte) 4);
		assertEquals(115, enemy.getBox().x);

		enemyAt(125);
		enemyAt(125);
		// Three enemies stand in the 100..200 blow area, yet only two lose stamina.
		Actor.hitTargets(hero, new app.text.Rect(100, 250, 100, 100), Actor.pair(1, 0), true);
		int hit = 0;
		for (int i = 0; i < 3; i++) {
			hit += ((Enemy) scene.enemies.elementAt(i)).stamina < 12 ? 1 : 0;
		}
		assertEquals(2, hit);
	}

	/** Runs the hero until it is idle again and tells whether it reached the combo's last blow. */
	private boolean comboReachesTheLastBlow() throws Exception {
		hold(Screen.keyNum5);
		hero.setState((byte) 14);
		boolean last = false;
		// With 5 held from state 14, up to 20 updates run until the hero is idle in state 1,
		// noting any pass through state 16.
		for (int i = 0; i < 20 && hero.state != 1; i++) {
			hero.update();
			last |= hero.state == 16;
		}
		hold(0);
		return last;
	}

	@Test
	public void theComboChainsOnlyWhileItHits() throws Exception {
		assertFalse(comboReachesTheLastBlow());
		Enemy enemy = enemyAt(125);
		enemy.maxStamina = enemy.stamina = 100;
		assertTrue(comboReachesTheLastBlow());
		// The three blows take 4, 7 and 9; the raised stamina keeps the enemy alive through them.
		assertEquals(100 - 4 - 7 - 9, enemy.stamina);
	}

	@Test
	public void itemsHealRaiseSkillStaminaAndBoostBlows() throws Exception {
		scene.itemKinds = new short[] { 3, 5, 9 };
		scene.itemEffects = new int[][] { { 6 }, { 4 }, { 0 } };
		hero.stamina = 10;
		hero.stamina2 = 0;
		hero.maxStamina2 = 15;
		for (int kind = 0; kind < 3; kind++) {
			Effect item = Effect.createBasic();
			item.resIndex = kind;
			item.playEffect();
			assertTrue(item.dead);
		}
		// Kind 3 adds 6 to stamina, taking it from 10 to 16, and kind 5 adds 4 to stamina2. The
		// next item, with resIndex 0 again, would give 22 but stops at the maximum of 20.
		assertEquals(16, hero.stamina);
		assertEquals(4, hero.stamina2);
		Effect heal = Effect.createBasic();
		heal.playEffect();
		assertEquals(20, hero.stamina);

		Enemy enemy = enemyAt(300);
		enemy.attack(Actor.pair(4, 0), hero);
		// After the items above, the enemy loses 2 more than the blow's 4.
		assertEquals(12 - 4 - 2, enemy.stamina);
		hero.stopTimer();
		hero.drainStamina(30);
		for (int i = 0; i < 10 && !hero.dead; i++) {
			hero.update();
		}
		hero.update();
		assertTrue(hero.finished);

		scene.itemKeys = new int[] { 5, 6 };
		scene.itemSpriteSets = new short[] { 1, 1 };
		scene.itemViewFrames = scene.itemBoxFrames = new short[2];
		scene.itemSprites[0] = sprite;
		scene.packageIds = new int[] { 1 };
		scene.packageCounts = new short[] { 1 };
		scene.packageWeights = new short[][] { { 100 } };
		scene.packageItems = new int[][] { { 6 } };
		// Package 1 has one entry of weight 100, item key 6, which is index 1 in itemKeys.
		assertEquals(1, scene.spawnRandom(1, 10, 304, (byte) 3, true).resIndex);
	}

	/** A spawner of one wave of two enemies, with ticks between them. */
	private Npc spawner(int delay) throws Exception {
		// Factory 1 uses group 7, two enemies of id 1 spaced by delay ticks; the bytes follow the
		// layout that Npc.readFields reads.
		scene.factoryIds = new int[] { 1 };
		scene.factoryWayModes = new byte[] { 3 };
		scene.factoryWaitTicks = new short[1];
		scene.factoryQueueModes = new byte[] { 2 };
		scene.factoryFacings = new byte[] { 3 };
		scene.factoryGroupCounts = new short[] { 1 };
		scene.factoryGroups = new short[][] { { 7 } };
		scene.factoryCycleLengths = new short[1];
		scene.groupIds = new int[] { 7 };
		scene.groupDelays = new short[] { (short) delay };
		scene.groupCounts = new short[] { 2 };
		scene.groupEnemies = new short[][] { { 1, 1 } };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : new int[] { 1, 0, 1 }) {
			out.writeShort(v);
		}
		out.writeBoolean(false);
		out.writeShort(1);
		out.writeBoolean(true);
		for (int v : new int[] { 2, 2, 20, 0, 2, 30, 18, 0, 1, 25, 18, 0 }) {
			out.writeShort(v);
		}
		out.writeBoolean(false);
		out.writeShort(1);
		out.writeShort(0);
		Npc npc = Npc.createWalker();
		npc.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		npc.enterState();
		return npc;
	}

	private static boolean busy(Npc npc) throws Exception {
		Field busy = Npc.class.getDeclaredField("busy");
		busy.setAccessible(true);
		return busy.getBoolean(npc);
	}

	private void kill(Object enemy) {
		Enemy e = (Enemy) enemy;
		e.drainStamina(99);
		for (int i = 0; i < 40 && !e.dead; i++) {
			e.update();
		}
	}

	@Test
	public void aWaveSpawnsOnItsDelayAndEndsWhenAllItsEnemiesDied() throws Exception {
		Npc npc = spawner(3);
		// With delay 3 the case spawns nothing yet; the first update spawns one enemy, and three
		// more updates spawn the second.
		npc.handleCase(1);
		assertEquals(0, scene.enemies.size());
		npc.update();
		assertEquals(1, scene.enemies.size());
		for (int i = 0; i < 3; i++) {
			npc.update();
		}
		assertEquals(2, scene.enemies.size());
		kill(scene.enemies.elementAt(0));
		// The spawner stays busy until both enemies of the wave are dead.
		assertTrue(busy(npc));
		kill(scene.enemies.elementAt(1));
		assertFalse(busy(npc));

		scene.enemies.removeAllElements();
		npc = spawner(0);
		// Delay 0 spawns the whole wave within handleCase.
		npc.handleCase(1);
		assertEquals(2, scene.enemies.size());

		scene.enemies.removeAllElements();
		npc = spawner(0);
		// Group 7 is no longer listed, so the wave spawns nothing and the spawner is not busy.
		scene.groupIds = new int[] { 8 };
		npc.handleCase(1);
		assertFalse(busy(npc));
		assertEquals(0, scene.enemies.size());
	}
}
