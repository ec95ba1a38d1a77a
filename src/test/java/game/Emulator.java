package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet in MicroEmulator inside the test JVM, presses keys through its display and
 * reads the game's state through the MIDlet's class loader.
 */
public final class Emulator {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static Common common;

	/** Ends a MIDlet a test left running and starts it anew; with a new emulator the record stores start empty. */
	public static void start(boolean newEmulator) throws Exception {
		// Only the game MIDlet is destroyed; MenuTest treats any other current MIDlet as the game
		// having ended.
		if (MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.GameMidlet")) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		if (common == null || newEmulator) {
			// Headless keeps its Common in a private field, taken here so the test can drive it
			// directly.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			common = (Common) f.get(new Headless());
			// With in-memory record stores, a new Common starts with no saved records.
			common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "game.GameMidlet")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		common.initMIDlet(true);
	}

	public static Class<?> type(String name) throws Exception {
		// Game classes are loaded through the MIDlet's own loader; the same name loaded by the
		// test's loader would be a separate class with separate statics.
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Object target, String name) throws Exception {
		// getDeclaredField sees only a class's own fields, so this walks up the superclasses and
		// rethrows once the top has been searched.
		for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** A field of an object, or a static field when target is a class name. */
	public static Object get(Object target, String name) throws Exception {
		// A String target always counts as a class name, so the fields of a String object itself
		// can't be reached this way.
		return field(target, name).get(target instanceof String ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof String ? null : target, value);
	}

	/** Calls a method without arguments, static when target is a class name. */
	public static Object call(Object target, String name) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		// getMethod finds only public methods, inherited ones included.
		Method m = c.getMethod(name);
		return m.invoke(target instanceof String ? null : target);
	}

	public static Object canvas() throws Exception {
		return call("game.GameCanvas", "getInstance");
	}

	public static Object scene() throws Exception {
		return call("game.GameScene", "getInstance");
	}

	public static int canvasState() throws Exception {
		return ((Number) get(canvas(), "state")).intValue();
	}

	public static int sceneState() throws Exception {
		return ((Number) get(scene(), "state")).intValue();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		// The pauses give the game loop time to see the press before the release and to act on it
		// afterwards.
		Thread.sleep(120);
		display().keyReleased(code);
		Thread.sleep(120);
	}

	public static void hold(int code, long millis) throws Exception {
		display().keyPressed(code);
		Thread.sleep(millis);
		display().keyReleased(code);
		Thread.sleep(100);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails after the time given. */
	public static void await(String what, long millis, Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, even when millis is 0, then polled every 20 ms.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static void awaitCanvas(int state) throws Exception {
		await("canvas state " + state, 20000, () -> canvasState() == state);
	}

	public static int number(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static Object hero() throws Exception {
		return get(scene(), "hero");
	}

	/** From the main menu: new game, wait for the load, and enter the grid. */
	public static void newGame() throws Exception {
		key(FIRE);
		enterLoadedGrid();
	}

	public static void enterLoadedGrid() throws Exception {
		// A grid counts as loaded when step reaches 100 in scene state 1 or 20.
		await("the grid loaded", 20000, () -> (sceneState() == 1 || sceneState() == 20) && number(scene(), "step") == 100);
		key(FIRE);
		await("play", 20000, () -> sceneState() == 2);
	}

	/** Puts the hero at x, as if it had walked there. */
	public static void placeHero(int x) throws Exception {
		Object hero = hero();
		hero.getClass().getMethod("setX", int.class).invoke(hero, x);
	}

	/** Walks the hero right into grid 1_1's door and waits for the score question of grid 1_2. */
	public static void walkThroughDoor() throws Exception {
		placeHero(860);
		// Starting at x 860, holding right for 600 ms must carry the hero into the door.
		hold(RIGHT, 600);
		await("the grid changed", 20000, () -> number(scene(), "gridY") == 2 && sceneState() == 1);
	}
}
