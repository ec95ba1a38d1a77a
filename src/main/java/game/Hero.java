package game;

import java.io.DataInputStream;

/**
 * Player-controlled entity. Movement, the three-stage melee combo, the cooldown-gated skill and
 * the dying sequence are all driven from update() by the byte state.
 */
public final class Hero extends Actor {
	private boolean comboStepA;
	private boolean comboStepB;
	public static long keyUpMask;
	public static long keyDownMask;
	public static long keyLeftMask;
	public static long keyFireMask;
	public static long keyActionMask;
	public static long keyJumpMask;
	public static int staminaCost = 0;
	private int targetTile;
	public static short idleCode = 0;
	public static short stepSize = 5;
	public static short runSpeed = 10;
	public static short attackRange = 20;
	public static short defaultMaxStamina = 15;
	public static short comboWindowA = 4;
	public static short comboWindowB = 1;
	public static short comboStepAId = 7;
	public static short comboStepBId = 2;
	public static short finishId = 9;
	public static short finishStep = 3;
	public static short defaultPos;
	private int pendingItem;
	public int stamina2;
	public int maxStamina2;
	public int charges = 5;
	public int cooldownTimer;
	public int cooldownDuration = 120;
	public boolean finished;
	private int timeout;

	/**
	 * The mask names do not match their sources: keyUpMask holds the left keys and keyDownMask the
	 * right keys, and handleIdle/handleReady use these two for horizontal movement.
	 */
	public static void loadKeyMasks() {
		keyUpMask = app.text.Screen.leftAnyKey;
		keyDownMask = app.text.Screen.rightAnyKey;
		keyLeftMask = app.text.Screen.upAnyKey;
		keyFireMask = app.text.Screen.downAnyKey;
		keyActionMask = app.text.Screen.keyNum5 | app.text.Screen.gameFire;
		keyJumpMask = app.text.Screen.keyNum0;
	}

	public void readExtra(DataInputStream stream) throws Exception {
		if (stream.readBoolean()) {
			pendingItem = stream.readByte();
		}
	}

	public Hero() {
		kind = 1;
	}

	/**
	 * Stamina values come back from GameScene.savedX/savedY. A saved stamina of zero or less is
	 * treated as "nothing saved" and refilled to attackRange.
	 */
	public void init() {
		stamina2 = GameScene.savedX;
		maxStamina2 = defaultMaxStamina;
		maxStamina = attackRange;
		stamina = GameScene.savedY;
		if (stamina <= 0) {
			stamina = attackRange;
		}
		// Placement depends on dropItem resolving a spawn definition; a lastTarget of -1 makes it
		// fall back to pendingItem.
		dropItem(GameScene.lastTarget);
		unfreeze();
		stopTimer();
		dead = false;
	}

	/**
	 * Only the frame choice depends on the state. Every state change still rewinds to idleCode and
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
			// Each combo stage clears both combo flags, so a follow-up needs a new hit and a new
			// press within that stage.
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
			startTimer(defaultPos);
			break;
		case 25:
			view.setFrame(3);
			stopTimer();
			break;
		case 27:
			view.setFrame(4);
		}
		gotoFrame(idleCode);
		startLeft(dir);
	}

	public void update() {
		// tickTimeout runs before the dead check, so finished is set on the first tick after dead
		// becomes true.
		tickTimeout();
		if (dead) {
			return;
		}

		// The cooldown counts down by one per update, so cooldownDuration is measured in frames.
		// For example, 120 gives 120 updates before the skill is ready again.
		if (cooldownTimer > 0) {
			cooldownTimer--;
		}

		tickAnim();
		// Movement handlers call setMoving again when they move. Clearing it here lets
		// view.advance() run only on frames without movement.
		setMoving(false);
		switch (state) {
		case 1:
			handleIdle();
			break;
		case 2:
			handleReady();
			break;
		case 3:
			// Flick state 3 lasts only while the fire key is held and drops back to idle on
			// release.
			if (!handleFlick()) {
				setState((byte) 1);
			}

			applyFriction();
			break;
		// Skill state: the hit is re-checked every frame while the hero drifts 2 pixels per frame
		// toward facing. The cooldown starts only once the animation ends.
		case 7: {
			resolveHitTarget();
			moveIfNonZero(facing == 4 ? 2 : -2);
			if (view.isAnimationDone()) {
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
			// Presumably returns to idle while stamina remains, otherwise moves to 25, the start
			// of the dying sequence. This reading comes from the names alone.
			setStateByStamina((byte) 1, (byte) 25);
			break;
		case 25:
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

		if (hasStamina()) {
			tickTimer(true);
		}

		if (!moving) {
			view.advance();
		}
	}

	public boolean handleFlick() {
		if (app.text.Screen.isActive(keyFireMask)) {
			setState((byte) 3);
			return true;
		}
		return false;
	}

	/**
	 * From idle, one press of a direction already steps, using the slower stepSize. Skill checks
	 * always come first so the skill pre-empts every other input.
	 */
	private void handleIdle() {
		if (checkSkillReady()) {
			return;
		}
		if (app.text.Screen.isActive(keyActionMask)) {
			setStateAndFacing((byte) 14, facing);
		} else if (app.text.Screen.isActive(keyUpMask)) {
			setStateAndFacing((byte) 2, (byte) 3);
			moveIfNonZero(-stepSize);
		} else if (app.text.Screen.isActive(keyDownMask)) {
			setStateAndFacing((byte) 2, (byte) 4);
			moveIfNonZero(stepSize);
		} else if (handleFlick()) {
			return;
		}
	}

	/**
	 * Running keeps the current state and only re-enters state 2 when the direction flips, so the
	 * run animation is not restarted every frame.
	 */
	private void handleReady() {
		if (checkSkillReady()) {
			return;
		}
		if (app.text.Screen.isActive(keyActionMask)) {
			setStateAndFacing((byte) 14, facing);
		} else if (app.text.Screen.isActive(keyUpMask)) {
			if (facing != 3) {
				setStateAndFacing((byte) 2, (byte) 3);
			}
			moveIfNonZero(-runSpeed);
		} else if (app.text.Screen.isActive(keyDownMask)) {
			if (facing != 4) {
				setStateAndFacing((byte) 2, (byte) 4);
			}
			moveIfNonZero(runSpeed);
		} else {
			if (handleFlick()) {
				return;
			}

			setStateAndFacing((byte) 1, facing);
		}
	}

	private void resetCombo() {
		comboStepA = false;
		comboStepB = false;
	}

	/**
	 * The next stage starts only after the current animation ends and only if, during this stage,
	 * something was hit and the action key was pressed. Stage 16 has no successor and always
	 * returns to idle.
	 */
	private void handleCombo() {
		if (resolveHitTarget()) {
			comboStepB = true;
		}

		if (app.text.Screen.isActive(keyActionMask)) {
			comboStepA = true;
		}

		if (view.isAnimationDone()) {
			if (comboStepB && comboStepA) {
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

	/**
	 * The skill fires from key 0 or from a touch in the 50x50 square at the top-right of the
	 * screen. It fails while cooling down or when stamina2 is below staminaCost, each case showing
	 * its own text effect.
	 */
	private boolean checkSkillReady() {
		if (app.text.Screen.wasPressed(app.text.Screen.keyNum0) || GameCanvas.isPointerInArea(new app.text.Rect(app.text.Screen.fitWidth - 50, 0, 50, 50), 0)) {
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
	 * Picks the damage pair for the current attack state. Frame 58 of the skill and the combo
	 * finisher are the heavy hits. The hit only lands on frames whose view supplies a hit box.
	 */
	private boolean resolveHitTarget() {
		boolean hit = false;
		boolean heavy = false;
		short pairA;
		short pairB;
		switch (state) {
		case 7:
			if (view.getCurrentFrame() == 58) {
				pairA = 11;
				pairB = 4;
				heavy = true;
			} else {
				pairA = 10;
				pairB = 3;
			}
			break;
		case 14:
			pairA = comboWindowA;
			pairB = comboWindowB;
			break;
		case 15:
			pairA = comboStepAId;
			pairB = comboStepBId;
			break;
		case 16:
			pairA = finishId;
			pairB = finishStep;
			heavy = true;
			break;
		default:
			return false;
		}

		app.text.Rect hitBox = view.getHitBox(0);
		if (hitBox != null) {
			hit = Actor.hitTargets(this, hitBox, Actor.pair(pairA, pairB), heavy);
		}
		return hit;
	}

	public boolean canAct() {
		return hasStamina() && !timed && state != 7;
	}

	public void handleEvent(app.text.TreeNode event) {
		switch (event.value) {
		case 100:
			applyTargetEvent(event);
		}

		return;
	}

	public boolean acceptsEvent(app.text.TreeNode node) {
		boolean ok = false;
		switch (node.value) {
		case 100:
			ok = applyAttack(node);
			break;
		default:
			ok = true;
		}

		notifyView(ok);
		setMoving(false);
		return ok;
	}

	/**
	 * Requires values to have at least four entries; only the first four are copied.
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

	/**
	 * A non-zero children[3] means children[0] is already a target x. Otherwise it is converted
	 * through toTileX. The walk direction is chosen from the current x.
	 */
	protected void applyTargetEvent(app.text.TreeNode node) {
		boolean hasPos = node.children[3] != 0;
		int rawX = node.children[0];
		int tileX = rawX;
		if (!hasPos) {
			tileX = Actor.toTileX(rawX);
		}

		targetTile = tileX;
		applyStateChange((byte) 2, x <= targetTile ? (byte) 4 : (byte) 3);
	}

	/**
	 * Applies velocity from children[2] and steps toward the stored targetTile. On arrival it
	 * snaps exactly onto the target and goes idle.
	 */
	protected boolean applyAttack(app.text.TreeNode node) {
		boolean moved = false;
		int target = targetTile;
		vel = node.children[2];
		moved = stepAndCheck(target, true, true);
		if (moved) {
			setState((byte) 1);
			setX(target);
		}
		if (hasStamina()) {
			tickTimer(true);
		}

		return moved;
	}

	public void onDrained(int amount) {
		startTimer(app.text.Screen.hurtBlinkTicks);
		GameScene.playSound(500);
		GameScene.getInstance().resetFlash();
	}

	/**
	 * An itemIndex of -1 means use the item read by readExtra. This requires a type-55 definition
	 * with that id to exist, otherwise npc is dereferenced while null.
	 */
	public void dropItem(int itemIndex) {
		int itemId = itemIndex == -1 ? pendingItem : itemIndex;
		Npc npc = GameScene.getInstance().findDef(55, itemId);
		setCell(npc.x, npc.y);
		setStateAndFacing((byte) 1, npc.facing);
		GameScene.getInstance().fireTrigger(npc.targetId);
	}

	/**
	 * Adding is capped at maxStamina2 and consuming is floored at 0, so stamina2 stays within
	 * 0..maxStamina2.
	 */
	public void addStamina2(int amount) {
		stamina2 += amount;
		if (stamina2 > maxStamina2) {
			stamina2 = maxStamina2;
		}

		return;
	}

	public void consumeStamina(int amount) {
		stamina2 -= amount;
		if (stamina2 < 0) {
			stamina2 = 0;
		}

		return;
	}

	/**
	 * Writes the default values rather than the current ones, so the next init() starts fresh.
	 * restoreGlobals carries the current values over instead.
	 */
	public static void resetGlobals() {
		GameScene.savedY = attackRange;
		GameScene.savedX = defaultMaxStamina;
	}

	public void restoreGlobals() {
		GameScene.savedY = stamina;
		GameScene.savedX = stamina2;
	}

	/**
	 * Gives a 100-tick window, counted by tickTimeout, which ends early once the hero is dead.
	 */
	public void reset() {
		finished = false;
		timeout = 100;
		syncSpeed();
		lastSpeed += 2;
	}

	public void tickTimeout() {
		if (finished) {
			return;
		}

		timeout--;
		if (dead || timeout <= 0) {
			finished = true;
			syncSpeed();
		}
	}
}
