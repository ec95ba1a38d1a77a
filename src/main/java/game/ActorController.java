/*
 * Runs an enemy actor from small scripts built out of tree nodes. readFromStream loads its
 * settings and looks up its battle stage. reset then builds the opcode nodes, chains them into one
 * sequence per state keyed by frame code, and enters state 1. Each update, runNode steps the
 * current state's chain: it starts a child once through runOp, polls it through acceptsEvent until
 * it reports done, then moves to the index stored in that child's width. When a chain ends,
 * onStateEnd sends states 1, 5, 31 and 32 to state 31, and state 6 marks the actor dead and ends
 * the battle.
 */
package game;

import app.text.Rect;
import app.text.Screen;
import app.text.TileLayer;
import app.text.TreeNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ActorController extends Actor {
	
	protected TreeNode stand;
	
	protected TreeNode hurt;
	
	protected TreeNode jump;
	
	protected TreeNode walk;
	
	protected TreeNode fall;
	
	protected TreeNode attackRange;
	
	protected TreeNode run;
	
	protected TreeNode crouch;
	
	protected TreeNode guard;
	
	protected TreeNode dodge;
	
	/**
	 * Set only by switchState, so it stays null until reset calls switchState(1); runStep,
	 * acceptsEvent and canAct all read it without a null check.
	 */
	protected Step currentState;
	
	/**
	 * Maps an Integer frame code to its Step; each reset rebuilds every state, and a repeated code
	 * replaces the earlier Step.
	 */
	private Hashtable states;
	
	public short posX;
	
	public short posY;
	
	public byte startFacing;
	
	public short velX;
	
	public short velY;
	
	public int timer3;
	
	public short hitPoints;
	
	public boolean damaged;
	
	public boolean finished;
	
	public int counter;
	
	public int distance;
	
	public int level;
	
	public byte nextAction;
	
	public BattleStage stage;
	
	private int ticks;
	
	public int maxValue;
	
	/**
	 * Counter for countTicks: clearTally zeroes it and each countTicks poll adds one.
	 */
	private int tally;
	
	protected void registerState(int frameCode, Step step) {
		// The frame code is written again here so the Hashtable key and the value onStateEnd
		// switches on always agree.
		step.frameCode = frameCode;
		Integer key = new Integer(frameCode);
		this.states.put(key, step);
	}
	
	public void switchState(int index) {
		// An index that was never registered gives null, and the following line then throws
		// NullPointerException. Resetting to child 0 makes every entry start at the head of the
		// chain, which matters when state 31 re-enters itself.
		Integer key = new Integer(index);
		this.currentState = (Step) this.states.get(key);
		this.currentState.event.setChildIndex(0);
	}
	
	protected Step createState(int frameCode) {
		Step step = new Step();
		step.frameCode = frameCode;
		return step;
	}
	
	protected void setStateNode(Step step, TreeNode node) {
		step.event = node;
	}
	
	protected void setStateFlags(Step step, boolean visible, boolean enabled, int posX, int posY) {
		step.visible = visible;
		step.enabled = enabled;
		step.posX = posX;
		step.posY = posY;
	}
	
	protected void setStateFlag(Step step, boolean active) {
		step.active = active;
	}
	
	/**
	 * The attack and hurt builders copy the stage's damage and knockBack into the Step's posX and
	 * posY; acceptsEvent later passes these as the hit target, so stage must already be set.
	 */
	protected void buildStates() {
		this.buildIdleState();
		this.buildWalkState();
		this.buildJumpState();
		this.buildAttackState();
		this.buildHurtState();
	}
	
	private void buildIdleState() {
		Step step = this.createState(1);
		this.setStateNode(step, this.chainSequence(new TreeNode[] { this.stand }));
		this.setStateFlag(step, true);
		this.registerState(1, step);
	}
	
	private void buildWalkState() {
		Step step = this.createState(5);
		this.setStateNode(step, this.chainSequence(new TreeNode[] { this.hurt }));
		this.setStateFlag(step, true);
		this.registerState(5, step);
	}
	
	private void buildJumpState() {
		Step step = this.createState(6);
		this.setStateNode(step, this.chainSequence(new TreeNode[] { this.jump }));
		this.setStateFlag(step, false);
		this.registerState(6, step);
	}
	
	private void buildAttackState() {
		// Runs fall, walk, run and crouch in order; onStateEnd maps 31 back to 31, so this
		// sequence repeats.
		Step step = this.createState(31);
		this.setStateNode(step, this.chainSequence(new TreeNode[] { this.fall, this.walk, this.run, this.crouch }));
		this.setStateFlags(step, true, false, this.stage.damage, this.stage.knockBack);
		this.registerState(31, step);
	}
	
	private void buildHurtState() {
		// Visible but not active, so canAct, and with it canDrain, isHittable and isSolid, return
		// false for as long as this chain runs.
		Step step = this.createState(32);
		this.setStateNode(step, this.chainSequence(new TreeNode[] { this.walk, this.guard, this.dodge }));
		this.setStateFlags(step, true, false, this.stage.damage, this.stage.knockBack);
		this.setStateFlag(step, false);
		this.registerState(32, step);
	}
	
	public TreeNode chainSequence(TreeNode[] nodes) {
		// Example: three nodes give copies at children 0, 1 and 2 with width 1, 2 and -1, so
		// runNode walks 0 to 1 to 2 and then reports the chain done.
		int length = nodes.length;
		TreeNode head = TreeNode.createWithChildren(length);
		for (int i = 0; i < length; ++i) {
			linkNode(head, nodes[i], i, length);
		}
		return head;
	}
	
	// Each copied node points to the next index; the last one ends the chain with -1.
	private static void linkNode(TreeNode head, TreeNode node, int index, int count) {
		TreeNode copy = copyNode(node);
		if (index == count - 1) {
			copy.width = -1;
		}
		else {
			copy.width = (short) (index + 1);
		}
		head.setChild(index, copy);
	}
	
	private static TreeNode copyNode(TreeNode source) {
		// The copy shares the source's children array, so a later write such as computeOffset's
		// into children[1] is seen by the source and by every other copy of it.
		TreeNode copy = new TreeNode();
		copy.children = source.children;
		copy.value = source.value;
		return copy;
	}
	
	public ActorController() {
		this.states = new Hashtable();
		this.level = 1;
		this.maxValue = 100;
		this.kind = 3;
	}
	
	/**
	 * createInstructions must run before buildStates because the builders chain the nodes it
	 * creates, and switchState(1) comes last so currentState is set before update runs.
	 */
	public void reset() {
		this.createInstructions();
		this.buildStates();
		this.stamina = this.maxStamina;
		this.setStateAndFacing((byte) 1, this.startFacing);
		this.gotoFrame(this.stage.startFrame);
		this.setCell(this.posX, this.posY);
		this.unfreeze();
		this.switchState(1);
	}
	
	public void readFromStream(DataInputStream stream) throws IOException {
		// Fields are read in a fixed order: shorts, one int for timer3, then more shorts; any
		// change to this order breaks every stored actor.
		this.delay = stream.readShort();
		short stageId = stream.readShort();
		// The stage is resolved while reading, and buildStates later reads its damage and
		// knock-back, so this lookup must succeed before reset is called.
		this.stage = GameScene.getInstance().findMonsterBattle(stageId);
		this.posX = stream.readShort();
		this.posY = stream.readShort();
		this.startFacing = (byte) stream.readShort();
		this.maxStamina = stream.readShort();
		// Raw stamina is halved and raised by 150; for example, a raw value of 100 gives 50 and
		// then 200.
		this.maxStamina /= 2;
		this.maxStamina += 150;
		this.stamina = this.maxStamina;
		this.distance = stream.readShort();
		this.velX = stream.readShort();
		this.velY = stream.readShort();
		this.timer3 = stream.readInt();
		this.hitPoints = stream.readShort();
		// Velocities are stored in tiles and converted to pixels here, after both values have been
		// read.
		this.velX = (short) TileLayer.tileToPixel(this.velX);
		this.velY = (short) TileLayer.tileToPixel(this.velY);
		this.level = stream.readShort();
		// two trailing values are read and ignored
		stream.readShort();
		stream.readShort();
	}
	
	protected void onStateEnd() {
		switch (this.currentState.frameCode) {
			case 1:
			case 5:
			case 31:
			case 32: {
				this.switchState(31);
				break;
			}
			case 6: {
				this.dead = true;
				this.endBattle();
				break;
			}
		}
	}
	
	public void update() {
		// A dead actor stops running its script, and ticks stops counting.
		if (this.dead) {
			return;
		}
		this.runStep();
		++this.ticks;
	}
	
	private void runStep() {
		// Friction is applied before the script step, so any velocity set by the step is damped
		// from the next update on.
		this.applyFriction();
		boolean done = false;
		if (this.currentState.event != null) {
			done = this.runNode(this.currentState.event);
			// A slot of -1 leaves nextAction unchanged.
			if (this.currentState.slot != -1) {
				this.nextAction = this.currentState.slot;
			}
		}
		if (!done) {
			return;
		}
		this.onStateEnd();
		// The flags are cleared only after onStateEnd has chosen the next state, so that state
		// starts with them false.
		this.damaged = false;
		this.finished = false;
	}
	
	protected void createInstructions() {
		this.stand = this.makeOp((byte) 1);
		this.run = this.makeOp((byte) 72);
		this.crouch = this.makeOp((byte) 73);
		this.guard = this.makeOp((byte) 81);
		this.dodge = this.makeOp((byte) 82);
		// fall gets children [distance, 3, level, 0] from makeCountNode; read by moveTowards,
		// these are the speed, the state to set and the offset from the hero.
		this.fall = this.makeCountNode(3, this.level, this.distance);
		this.walk = this.makeEmptyNode();
		this.jump = this.makeInstruction((byte) 25);
		this.hurt = this.makeOp((byte) 24);
		this.attackRange = this.makeCountNode(2, this.level, 48);
	}
	
	public void runOp(TreeNode node) {
		// Called once when a child is first entered; values with no case do nothing.
		switch (node.value) {
			case 1: {
				this.pushOp(node);
				break;
			}
			case 2: {
				this.startJump(node);
				break;
			}
			case 3: {
				this.jumpToState(node);
				break;
			}
			case 4: {
				this.pushState(node);
				break;
			}
			case 5: {
				this.branchByDistance(node);
				break;
			}
			case 6: {
				this.computeOffset(node);
				break;
			}
			case 7: {
				this.moveTowards(node);
				break;
			}
			case 8: {
				this.clearTally(node);
				break;
			}
			case 9: {
				this.resetCounter(node);
				break;
			}
			case 10: {
				this.syncCamera(node);
				break;
			}
			case 11: {
				this.jumpToTarget(node);
				break;
			}
		}
	}
	
	public boolean acceptsEvent(TreeNode node) {
		// Movement is cleared on every poll; a handler that moves, such as waitAndCheck or
		// moveUntilClose, has to set it again.
		this.setMoving(false);
		int i = 0;
		boolean done;
		switch (node.value) {
			case 1: {
				done = this.checkCondition(node);
				break;
			}
			case 2: {
				done = this.checkPosition(node);
				break;
			}
			case 3: {
				done = this.waitTrigger(node);
				break;
			}
			case 4: {
				done = this.waitAndPush(node);
				break;
			}
			case 5: {
				done = this.isReady(node);
				break;
			}
			case 6: {
				done = this.checkDirection(node);
				break;
			}
			case 7: {
				done = this.moveUntilClose(node);
				break;
			}
			case 8: {
				done = this.countTicks(node);
				break;
			}
			case 9: {
				done = this.countdown(node);
				break;
			}
			case 11: {
				done = this.waitAndCheck(node);
				break;
			}
			default: {
				done = true;
				break;
			}
		}
		// Carries the current Step's posX and posY, which the attack and hurt states fill from the
		// stage.
		int[] target = Actor.pair(this.currentState.posX, this.currentState.posY);
		// A visible Step hits the hero only when hit box 0 exists; otherwise an enabled Step
		// passes the box without that null check.
		if (this.currentState.visible) {
			this.applyTargets(target);
		}
		else if (this.currentState.enabled) {
			Actor.hitOne(this, GameScene.getInstance().hero, this.view.getHitBox(0), target);
		}
		this.notifyView(done);
		return done;
	}
	
	private void applyTargets(int[] target) {
		Rect area = this.view.getHitBox(0);
		if (area != null) {
			Actor.hitOne(this, GameScene.getInstance().hero, area, target);
		}
	}
	
	private void jumpToState(TreeNode node) {
		this.setState((byte) node.children[0]);
	}
	
	private boolean waitTrigger(TreeNode node) {
		boolean result = false;
		if (this.view.isLastFrame()) {
			return true;
		}
		return result;
	}
	
	public TreeNode makeInstruction(byte op) {
		TreeNode node = new TreeNode(4);
		node.children = new int[1];
		node.children[0] = op;
		return node;
	}
	
	private void pushState(TreeNode node) {
		this.setStateAndFacing((byte) node.children[0], this.facing);
	}
	
	private boolean waitAndPush(TreeNode node) {
		if (this.view.isLastFrame()) {
			// On the last animation frame the actor switches to state 27 before the poll reports
			// done.
			this.setStateAndFacing((byte) 27, this.facing);
			return true;
		}
		return false;
	}
	
	protected void endBattle() {
		GameCanvas.getInstance().setState((byte) 20);
		GameScene.getInstance().updateScroll();
	}
	
	public TreeNode makeOp(byte op) {
		TreeNode node = new TreeNode(1);
		node.children = new int[2];
		node.children[0] = op;
		return node;
	}
	
	public void pushOp(TreeNode node) {
		this.setStateAndFacing((byte) node.children[0], this.facing);
	}
	
	public boolean checkCondition(TreeNode node) {
		boolean result = false;
		if (this.view.isLastFrame())
			result = true;
		return result;
	}
	
	private void resetCounter(TreeNode node) {
		this.setStateAndFacing((byte) node.children[0], this.facing);
		this.counter = 0;
	}
	
	private boolean countdown(TreeNode node) {
		// Example: after resetCounter sets counter to 0 with a limit of 3, polls one and two
		// return false and poll three returns true; while waiting, each animation end restarts
		// state children[0].
		boolean result = false;
		short limit = (short) node.children[1];
		++this.counter;
		if (this.counter >= limit)
			result = true;
		else if (this.view.isLastFrame())
			this.setStateAndFacing((byte) node.children[0], this.facing);
		return result;
	}
	
	public void branchByDistance(TreeNode node) {
		byte action = (byte) node.children[0];
		Hero hero = GameScene.getInstance().hero;
		short heroX = hero.x;
		// Direction 3 gives a negative velocity in computeDistance, so an actor at or right of the
		// hero faces toward smaller x.
		byte dir = (this.x >= heroX) ? (byte) 3 : (byte) 4;
		this.setStateAndFacing(action, dir);
	}
	
	public boolean isReady(TreeNode node) {
		return this.view.isLastFrame();
	}
	
	private void jumpToTarget(TreeNode node) {
		this.setState((byte) node.children[0]);
	}
	
	private boolean waitAndCheck(TreeNode node) {
		int speed = Actor.applyDirection(node.children[1], this.facing);
		this.moveIfNonZero(speed);
		return this.view.isLastFrame();
	}
	
	public TreeNode makeEmptyNode() {
		TreeNode node = new TreeNode(10);
		node.children = new int[0];
		return node;
	}
	
	public void syncCamera(TreeNode node) {
		Actor hero = GameScene.getInstance().hero;
		this.faceRelative(hero);
	}
	
	public void computeOffset(TreeNode node) {
		int destX = this.computeDistance(GameScene.getInstance().hero, node.children[3], node.children[0]);
		// The destination is stored in children[1], where checkDirection and checkPosition read
		// it; since the array is shared, the source node sees it too.
		node.children[1] = destX;
		this.setStateAndFacing((byte) node.children[2], this.facing);
	}
	
	// Faces the target, sets the velocity for that direction and returns the x offset from it.
	private int computeDistance(Actor target, int offset, int speed) {
		// Example: target x 100, offset 20, speed 5; facing 3 gives vel -5 and 80, and facing 4
		// gives vel 5 and 120.
		this.faceRelative(target);
		short targetX = target.x;
		int velocity;
		int result;
		if (this.facing == 3) {
			velocity = -speed;
			result = targetX - offset;
		}
		else {
			result = targetX + offset;
			velocity = speed;
		}
		this.vel = velocity;
		return result;
	}
	
	public boolean checkDirection(TreeNode node) {
		return this.stepAndCheck(node.children[1], true, this.facing == 4);
	}
	
	public TreeNode makeCountNode(int first, int second, int third) {
		TreeNode node = new TreeNode(7);
		node.children = new int[4];
		node.children[0] = third;
		node.children[1] = first;
		node.children[2] = second;
		node.children[3] = 0;
		return node;
	}
	
	public void moveTowards(TreeNode node) {
		Actor hero = GameScene.getInstance().hero;
		this.computeDistance(hero, node.children[2], node.children[0]);
		this.setStateAndFacing((byte) node.children[1], this.facing);
	}
	
	public boolean moveUntilClose(TreeNode node) {
		Actor hero = GameScene.getInstance().hero;
		int dist = this.distanceTo(hero);
		// Done once the horizontal gap is at most children[2]; otherwise it steps one update
		// toward the point that offset away.
		if (dist <= node.children[2]) {
			return true;
		}
		int destX = this.computeDistance(hero, node.children[2], node.children[0]);
		this.stepAndCheck(destX, true, this.facing == 4);
		return false;
	}
	
	public void clearTally(TreeNode node) {
		this.tally = 0;
	}
	
	// A limit of -1 waits for input instead of counting ticks.
	public boolean countTicks(TreeNode node) {
		// Example: a limit of 2 gives false at tally 1 and 2 and true at 3; the -1 case ends on
		// the last animation frame.
		++this.tally;
		boolean result = false;
		if (node.children[0] == -1) {
			if (this.view.isLastFrame())
				result = true;
		}
		else if (this.tally > node.children[0])
			result = true;
		return result;
	}
	
	private int distanceTo(Actor target) {
		int dx = target.x - this.x;
		return Math.abs(dx);
	}
	
	public boolean canAct() {
		// This one check gates canDrain, isHittable and isSolid, as well as stamina loss in
		// drainStamina.
		if (this.dead || !this.hasStamina()) {
			return false;
		}
		return this.currentState.active;
	}
	
	public void onStateChange(byte state, byte direction) {
		// Maps state codes to view frames; states 2 and 82 share frame 7, and unknown codes keep
		// the current frame but still apply the direction.
		switch (state) {
			case 1: {
				this.view.setFrame(0);
				break;
			}
			case 3: {
				this.view.setFrame(1);
				break;
			}
			case 25: {
				this.view.setFrame(3);
				break;
			}
			case 2: {
				this.view.setFrame(7);
				break;
			}
			case 27: {
				this.view.setFrame(4);
				break;
			}
			case 72: {
				this.view.setFrame(5);
				break;
			}
			case 73: {
				this.view.setFrame(6);
				break;
			}
			case 24: {
				this.view.setFrame(2);
				break;
			}
			case 81: {
				this.view.setFrame(8);
				break;
			}
			case 82: {
				this.view.setFrame(7);
				break;
			}
		}
		this.startRight(direction);
	}
	
	public void draw(Graphics graphics) {
		super.draw(graphics);
		if (!this.hasStamina()) {
			return;
		}
		// The 60-pixel bar is centred horizontally, 10 pixels above the bottom of the screen, and
		// drawn only while stamina remains.
		int barWidth = 60;
		GameScene.drawBars(graphics, Screen.fitHalfWidth - barWidth / 2, Screen.fitHeight - 10, barWidth, this.stamina, this.maxStamina, GameScene.colorsB, 8421504, 16777215, false);
	}
	
	public void drainStamina(int amount) {
		// Example: with stamina 200, a drain of 50 leaves 150 and sets state 24; a drain of 200 or
		// more clamps stamina to 0 and enters state 6, whose end marks the actor dead.
		if (!this.canAct()) {
			return;
		}
		this.stamina -= amount;
		this.drawBar(amount);
		this.damaged = true;
		if (this.stamina <= 0) {
			this.stamina = 0;
			this.switchState(6);
		}
		else {
			this.setState((byte) 24);
		}
	}
	
	// Runs the current child of the node; returns true once the last child in the chain has finished.
	protected boolean runNode(TreeNode node) {
		// state is read before setStateActive, so the update that runs an op does not poll it;
		// polling starts on the next update, and state 2 counts as done at once.
		boolean done = false;
		TreeNode next = node.currentChild();
		// A child value of zero or less ends the chain without running anything.
		if (next.value <= 0) {
			return true;
		}
		byte state = node.state;
		if (state == 0) {
			this.runOp(next);
			node.setStateActive();
		}
		boolean advanced = false;
		if (state == 1) {
			advanced = this.acceptsEvent(next);
		}
		else if (state == 2) {
			advanced = true;
		}
		TreeNode current = node.currentChild();
		// Moves on only if the op left the same child current; a width of -1 or out of range
		// finishes the chain.
		if (next.value == current.value && advanced) {
			node.setStateDone();
			short nextIndex = next.width;
			if (nextIndex >= 0 && nextIndex < node.childNodes.length) {
				node.setChildIndex(nextIndex);
			}
			else {
				done = true;
			}
		}
		return done;
	}
	
	protected void startJump(TreeNode node) {
		// Heads toward limitX: at or left of it, direction 4 gives a positive speed; acceleration
		// is zeroed so only this velocity applies.
		byte action = (byte) node.children[0];
		short x = this.x;
		int limitX = node.children[1];
		int speed = node.children[2];
		byte dir = (x <= limitX) ? (byte) 4 : (byte) 3;
		int velocity = Actor.applyDirection(speed, dir);
		this.setStateAndFacing(action, dir);
		this.vel = velocity;
		this.accel = 0;
	}
	
	protected boolean checkPosition(TreeNode node) {
		return this.stepAndCheck(node.children[1], true, this.facing == 4);
	}
	
	public boolean canDrain() {
		return this.canAct();
	}
	
	public boolean isHittable() {
		return this.canAct();
	}
	
	public boolean isSolid() {
		return this.canAct();
	}
}
