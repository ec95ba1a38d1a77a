/*
 * Hero is the player-controlled actor. Each update ticks a finish timeout and the skill cooldown,
 * advances the animation, then dispatches on the numeric state: states 1 and 2 read movement and
 * attack keys, 3 holds while defend is held, 7 is the skill, 14 to 16 form an attack chain, and
 * 24, 25 and 27 lead to death. onStateChange picks the view frame for each state. Stamina and
 * stamina2 pass between scenes through GameScene.savedStamina and savedStamina2, which init reads
 * and restoreGlobals and resetGlobals write. A TreeNode event of value 100 walks the hero to an x
 * position.
 */
package game;

import java.io.DataInputStream;

public final class Hero extends Actor {
	private boolean comboPressed;
	private boolean comboHit;
	/**
	 * The key masks are static, so every Hero shares them, and they stay zero until loadKeyMasks
	 * copies them from app.text.Screen.
	 */
	public static long keyLeftMask;
	public static long keyRightMask;
	public static long keyUpMask;
	public static long keyDefendMask;
	public static long keyAttackMask;
	public static long keySkillMask;
	/**
	 * checkSkillReady subtracts this from stamina2. With the default of 0, its stamina2 check
	 * passes whenever stamina2 is not negative.
	 */
	public static int staminaCost = 0;
	private int targetX;
	/**
	 * Passed to gotoFrame on every state change.
	 */
	public static short boxFrame = 0;
	public static short stepSize = 5;
	public static short runSpeed = 10;
	public static short defaultStamina = 20;
	public static short defaultStamina2 = 15;
	/**
	 * Damage and knockback for combo states 14, 15 and 16 in that order. resolveHitTarget also
	 * marks state 16 as heavy.
	 */
	public static short combo1Damage = 4;
	public static short combo1KnockBack = 1;
	public static short combo2Damage = 7;
	public static short combo2KnockBack = 2;
	public static short combo3Damage = 9;
	public static short combo3KnockBack = 3;
	/**
	 * Timer length started on entering state 24. It is not assigned here, so it defaults to 0.
	 */
	public static short hurtTicks;
	/**
	 * Spawn id that moveToSpawn uses when it is given -1. It stays 0 unless readExtra reads one.
	 */
	private int startSpawnId;
	public int stamina2;
	public int maxStamina2;
	public int charges = 5;
	/**
	 * Counts down once per live update. It is set to cooldownDuration (120) when the skill
	 * animation ends, and checkSkillReady refuses the skill while it is above zero.
	 */
	public int cooldownTimer;
	public int cooldownDuration = 120;
	/**
	 * Becomes true through tickTimeout, and only reset clears it.
	 */
	public boolean finished;
	private int timeout;

	public static void loadKeyMasks() {
		keyLeftMask = app.text.Screen.leftAnyKey;
		keyRightMask = app.text.Screen.rightAnyKey;
		keyUpMask = app.text.Screen.upAnyKey;
		keyDefendMask = app.text.Screen.downAnyKey;
		// The attack mask ORs two masks, so either input counts as attack. checkSkillReady tests
		// keyNum0 directly rather than keySkillMask.
		keyAttackMask = app.text.Screen.keyNum5 | app.text.Screen.gameFire;
		keySkillMask = app.text.Screen.keyNum0;
	}

	/**
	 * The flag is read first. The spawn id byte is read only when the flag is true; otherwise
	 * startSpawnId keeps its previous value.
	 */
	public void readExtra(DataInputStream stream) throws Exception {
		if (stream.readBoolean()) {
			startSpawnId = stream.readByte();
		}
	}

	public Hero() {
		kind = 1;
	}

	/**
	 * Stamina values come back from GameScene.savedStamina2/savedStamina. A saved stamina of zero
	 * or less is treated as "nothing saved" and refilled to defaultStamina.
	 */
	public void init() {
		stamina2 = GameScene.savedStamina2;
		// Maximums always come from the defaults. stamina2 is taken as saved and is not refilled
		// when it is zero.
		maxStamina2 = defaultStamina2;
		maxStamina = defaultStamina;
		stamina = GameScene.savedStamina;
		if (stamina <= 0) {
			stamina = defaultStamina;
		}
		// Placement depends on moveToSpawn resolving a spawn definition; a lastTarget of -1 makes
		// it fall back to startSpawnId.
		moveToSpawn(GameScene.lastTarget);
		unfreeze();
		stopTimer();
		dead = false;
	}

	/**
	 * Only the frame choice depends on the state. Every state change still rewinds to boxFrame and
	 * restarts in dir.
	 */
	public void onStateChange(byte newState, byte dir) {
		switch (newState) {
		case 1:
			view.setFrame(0);
			break;
		case 2:
			view.setFrame(1);
			break;
		case 3:
			view.setFrame(10);
			break;
		case 7:
			view.setFrame(8);
			break;
		case 14:
			// Each combo stage clears both latches, so chaining again needs a fresh hit and a
			// fresh press during this stage.
			resetCombo();
			view.setFrame(5);
			break;
		case 15:
			resetCombo();
			view.setFrame(6);
			break;
		case 16:
			resetCombo();
			view.setFrame(7);
			break;
		case 24:
			view.setFrame(2);
			// Only state 24 starts a timer, and state 25 stops it.
			startTimer(hurtTicks);
			break;
		case 25:
			view.setFrame(3);
			stopTimer();
			break;
		case 27:
			view.setFrame(4);
		}
		// After the frame is chosen, every state rewinds to boxFrame and restarts in dir.
		gotoFrame(boxFrame);
		startLeft(dir);
	}

	public void update() {
		// tickTimeout runs before the dead check, so finished is set on the first tick after dead
		// becomes true.
		tickTimeout();
		if (dead) {
			return;
		}

		// Because of the early return above, the cooldown freezes once the hero is dead.
		if (cooldownTimer > 0) {
			cooldownTimer--;
		}

		tickAnim();
		// moving is cleared before the handlers run, and the closing view.advance happens only
		// while it is still false at the end of the tick.
		setMoving(false);
		switch (state) {
		case 1:
			handleIdle();
			break;
		case 2:
			handleRun();
			break;
		case 3:
			// Defend lasts only while the defend key is held; otherwise the hero drops back to
			// state 1.
			if (!handleDefend()) {
				setState((byte) 1);
			}

			applyFriction();
			break;
		case 7: {
			resolveHitTarget();
			// handleIdle pairs facing 4 with positive movement, so the skill pushes the hero 2
			// pixels forward each tick.
			moveIfNonZero(facing == 4 ? 2 : -2);
			if (view.isAnimationDone()) {
				// When the skill animation finishes, the game is resumed, the cooldown starts and
				// the hero goes back to state 1.
				GameScene.getInstance().resumeGame();
				cooldownTimer = cooldownDuration;
				setState((byte) 1);
			}

			break;
		}
		case 14:
		case 15:
		case 16:
			handleCombo();
			break;
		case 24:
			// setStateByStamina chooses between state 1 and state 25.
			setStateByStamina((byte) 1, (byte) 25);
			break;
		case 25:
			// Death runs 25 to 27 to dead, with each step waiting for its animation to finish.
			if (view.isAnimationDone()) {
				setStateAndFacing((byte) 27, facing);
			}
			break;
		case 27:
			if (view.isAnimationDone()) {
				dead = true;
			}
			break;
		}

		// The timer ticks only while the hero has stamina.
		if (hasStamina()) {
			tickTimer(true);
		}

		if (!moving) {
			view.advance();
		}
	}

	public boolean handleDefend() {
		if (app.text.Screen.isActive(keyDefendMask)) {
			setState((byte) 3);
			return true;
		}
		return false;
	}

	private void handleIdle() {
		// Input is checked in priority order: skill, attack, left, right, then defend. A
		// successful skill skips the rest of the tick.
		if (checkSkillReady()) {
			return;
		}
		if (app.text.Screen.isActive(keyAttackMask)) {
			setStateAndFacing((byte) 14, facing);
		} else if (app.text.Screen.isActive(keyLeftMask)) {
			setStateAndFacing((byte) 2, (byte) 3);
			// The first left or right press takes a stepSize (5) step and enters state 2, where
			// later ticks move by runSpeed (10).
			moveIfNonZero(-stepSize);
		} else if (app.text.Screen.isActive(keyRightMask)) {
			setStateAndFacing((byte) 2, (byte) 4);
			moveIfNonZero(stepSize);
		} else if (handleDefend()) {
			return;
		}
	}

	private void handleRun() {
		if (checkSkillReady()) {
			return;
		}
		if (app.text.Screen.isActive(keyAttackMask)) {
			setStateAndFacing((byte) 14, facing);
		} else if (app.text.Screen.isActive(keyLeftMask)) {
			// The state is changed only when the direction reverses. Holding the same direction
			// keeps the current state and just moves.
			if (facing != 3) {
				setStateAndFacing((byte) 2, (byte) 3);
			}
			moveIfNonZero(-runSpeed);
		} else if (app.text.Screen.isActive(keyRightMask)) {
			if (facing != 4) {
				setStateAndFacing((byte) 2, (byte) 4);
			}
			moveIfNonZero(runSpeed);
		} else {
			if (handleDefend()) {
				return;
			}

			// With no key held the hero returns to state 1.
			setStateAndFacing((byte) 1, facing);
		}
	}

	private void resetCombo() {
		comboPressed = false;
		comboHit = false;
	}

	/**
	 * comboHit and comboPressed latch if any tick of the stage hit or held attack. At the
	 * animation end both must be set to chain 14 to 15 or 15 to 16. State 16, or a missing latch,
	 * always ends in state 1. Example: a hit on frame 2 plus attack held on frame 4 of stage 14
	 * leads to stage 15.
	 */
	private void handleCombo() {
		if (resolveHitTarget()) {
			comboHit = true;
		}

		if (app.text.Screen.isActive(keyAttackMask)) {
			comboPressed = true;
		}

		if (view.isAnimationDone()) {
			if (comboHit && comboPressed) {
				if (state == 14) {
					setStateAndFacing((byte) 15, facing);
					return;
				}

				if (state == 15) {
					setStateAndFacing((byte) 16, facing);
					return;
				}
			}

			setStateAndFacing((byte) 1, facing);
		}
	}

	private boolean checkSkillReady() {
		// The skill fires on a keyNum0 press or a pointer inside the 50 by 50 square at the
		// top-right corner, from x = fitWidth - 50 and y = 0.
		if (app.text.Screen.wasPressed(app.text.Screen.keyNum0) || GameCanvas.isPointerInArea(new app.text.Rect(app.text.Screen.fitWidth - 50, 0, 50, 50), 0)) {
			// On cooldown or low stamina2, a text effect is shown and false is returned, so the
			// caller still processes the other inputs this tick.
			if (cooldownTimer > 0) {
				GameScene.getInstance().addTextEffect("\u6280\u80fd\u51b7\u5374\u4e2d", x, y - getBox().h / 2, 16766720);
				return false;
			} else if (stamina2 >= staminaCost) {
				consumeStamina(staminaCost);
				setState((byte) 7);
				return true;
			} else {
				GameScene.getInstance().addTextEffect("\u4f53\u529b\u4e0d\u8db3", x, y - getBox().h / 2, 16766720);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Damage and knockback depend on the state. In state 7, frame 58 gives 11 and 4 and is heavy,
	 * and other frames give 10 and 3. States outside 7 and 14 to 16 never hit, and a null hit box
	 * gives false.
	 */
	private boolean resolveHitTarget() {
		boolean hit = false;
		boolean heavy = false;
		short damage;
		short knockBack;
		switch (state) {
		case 7:
			if (view.getCurrentFrame() == 58) {
				damage = 11;
				knockBack = 4;
				heavy = true;
			} else {
				damage = 10;
				knockBack = 3;
			}
			break;
		case 14:
			damage = combo1Damage;
			knockBack = combo1KnockBack;
			break;
		case 15:
			damage = combo2Damage;
			knockBack = combo2KnockBack;
			break;
		case 16:
			damage = combo3Damage;
			knockBack = combo3KnockBack;
			heavy = true;
			break;
		default:
			return false;
		}

		app.text.Rect hitBox = view.getHitBox(0);
		if (hitBox != null) {
			hit = Actor.hitTargets(this, hitBox, Actor.pair(damage, knockBack), heavy);
		}
		return hit;
	}

	public boolean canAct() {
		// The hero can act only with stamina, no running timer, and outside the skill state.
		return hasStamina() && !timed && state != 7;
	}

	public void handleEvent(app.text.TreeNode event) {
		switch (event.value) {
		case 100:
			applyTargetEvent(event);
		}

		return;
	}

	/**
	 * Event 100 is accepted only once walkToTarget reports arrival, while other values are
	 * accepted at once. Every call notifies the view and clears moving.
	 */
	public boolean acceptsEvent(app.text.TreeNode node) {
		boolean ok = false;
		switch (node.value) {
		case 100:
			ok = walkToTarget(node);
			break;
		default:
			ok = true;
		}

		notifyView(ok);
		setMoving(false);
		return ok;
	}

	/**
	 * values must hold at least four entries. Entry 0 is the x target, entry 2 the velocity and
	 * entry 3 a flag read by applyTargetEvent.
	 */
	public app.text.TreeNode createEvent(int[] values) {
		app.text.TreeNode node = new app.text.TreeNode(100);
		node.children = new int[4];
		node.children[0] = values[0];
		node.children[1] = values[1];
		node.children[2] = values[2];
		node.children[3] = values[3];
		return node;
	}

	protected void applyTargetEvent(app.text.TreeNode node) {
		// A nonzero children[3] means children[0] is used as it stands; zero means it is first
		// converted with Actor.toTileX.
		boolean hasPos = node.children[3] != 0;
		int rawX = node.children[0];
		int tileX = rawX;
		if (!hasPos) {
			tileX = Actor.toTileX(rawX);
		}

		targetX = tileX;
		// The hero faces 4 when the target is at or right of x, and 3 otherwise.
		applyStateChange((byte) 2, x <= targetX ? (byte) 4 : (byte) 3);
	}

	/**
	 * Applies velocity from children[2] and steps toward the stored targetX. On arrival it
	 * snaps exactly onto the target and goes idle.
	 */
	protected boolean walkToTarget(app.text.TreeNode node) {
		boolean moved = false;
		int target = targetX;
		vel = node.children[2];
		moved = stepAndCheck(target, true, true);
		if (moved) {
			setState((byte) 1);
			// Snapping with setX removes any overshoot left by the last step.
			setX(target);
		}
		if (hasStamina()) {
			tickTimer(true);
		}

		return moved;
	}

	/**
	 * amount is not used. Every drain starts the blink timer, plays sound 500 and resets the
	 * flash.
	 */
	public void onDrained(int amount) {
		startTimer(app.text.Screen.hurtBlinkTicks);
		GameScene.playSound(500);
		GameScene.getInstance().resetFlash();
	}

	/**
	 * A spawnId of -1 means use the spawn point read by readExtra. This requires a type-55 definition
	 * with that id to exist, otherwise npc is dereferenced while null.
	 */
	public void moveToSpawn(int spawnId) {
		int id = spawnId == -1 ? startSpawnId : spawnId;
		Npc npc = GameScene.getInstance().findDef(55, id);
		setCell(npc.x, npc.y);
		setStateAndFacing((byte) 1, npc.facing);
		// After placement, the spawn definition's targetId is fired as a trigger.
		GameScene.getInstance().fireTrigger(npc.targetId);
	}

	/**
	 * Clamped only at the top. For example, 14 + 3 with a maximum of 15 gives 15.
	 */
	public void addStamina2(int amount) {
		stamina2 += amount;
		if (stamina2 > maxStamina2) {
			stamina2 = maxStamina2;
		}

		return;
	}

	/**
	 * Clamped at zero. For example, 3 - 5 gives 0.
	 */
	public void consumeStamina(int amount) {
		stamina2 -= amount;
		if (stamina2 < 0) {
			stamina2 = 0;
		}

		return;
	}

	/**
	 * Writing the defaults makes the next init start with full stamina. restoreGlobals instead
	 * carries the current values into the next init.
	 */
	public static void resetGlobals() {
		GameScene.savedStamina = defaultStamina;
		GameScene.savedStamina2 = defaultStamina2;
	}

	public void restoreGlobals() {
		GameScene.savedStamina = stamina;
		GameScene.savedStamina2 = stamina2;
	}

	public void reset() {
		finished = false;
		// The timeout gives 100 ticks before finished is set.
		timeout = 100;
		syncSpeed();
		lastSpeed += 2;
	}

	public void tickTimeout() {
		if (finished) {
			return;
		}

		timeout--;
		// After reset, the 100th call brings timeout to 0 and sets finished. Without reset,
		// timeout starts at 0 and the first call finishes.
		if (dead || timeout <= 0) {
			finished = true;
			syncSpeed();
		}
	}
}
