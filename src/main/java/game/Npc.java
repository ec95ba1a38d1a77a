/*
 * Npc is a map object whose behaviour is chosen by kind2, which the create factories set to 12,
 * 14, 22, 23, 50 or 55. readFields reads per-kind data, enterState turns stored points into
 * positions and crossing-trigger zones, and update runs handleStep, which watches the hero
 * entering and leaving those zones. handleCase applies numeric commands per kind. Kind 50 runs a
 * spawner: the busy flag and sub-state state2 walk through group lists in GameScene's factory
 * tables and release enemies through addEnemy, registering this object as their listener. gameRef
 * is shared by every instance.
 */
package game;

import app.text.TileLayer;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Npc extends Actor {
	/**
	 * Cached from GameScene.getInstance by the first constructor call and reused by all later
	 * instances.
	 */
	private static GameScene gameRef;
	/**
	 * Set only by the factory methods. An unset 0 falls to the default readHeader and the default
	 * draw.
	 */
	protected short kind2;
	protected byte variant;
	public short spanCount;
	public boolean fixedPosition;
	public short lastIndex;
	public short[][] points;
	protected short startPoint;
	/**
	 * update returns early while this is false. handleEnterCase and the default branch of
	 * resumeWay change it.
	 */
	protected boolean active;
	public short targetId;
	private short zoneId;
	private CrossingTrigger trigger;
	public short factoryId;
	private short moveX;
	private short moveY;
	private boolean reacts;
	private int ownX;
	private int ownY;
	/**
	 * Kind 50 sub-state: 0 means finished, 1 waits between groups, 2 releases spawns.
	 */
	private byte state2;
	private short counter;
	public int typeIndex;
	public boolean firstRun;
	private boolean busy;
	/**
	 * Position in the factory's group list, starting at -1 before the first group.
	 */
	private short wayIndex;
	/**
	 * Row into GameScene's group tables, or -1 when there is no current group.
	 */
	public int currentStep;
	/**
	 * Spawns still queued in the current group. fired counts released spawns, and elapsed counts
	 * tickWait calls.
	 */
	public short pending;
	private short fired;
	private short elapsed;
	private boolean waiting;
	private short waitTicks;
	private short sequence;
	private short sequenceIndex;
	public byte gridX;
	public byte gridY;
	public short eventId;
	private short textId;

	public Npc() {
		active = true;
		firstRun = true;
		if (gameRef == null) {
			gameRef = GameScene.getInstance();
		}

		kind = 6;
	}

	/**
	 * The stream layout depends on kind2. Kind 55 skips the header and supplies the position,
	 * facing and targetId that Hero.moveToSpawn reads.
	 */
	public void readFields(DataInputStream stream) throws Exception {
		switch (kind2) {
		case 12:
			readHeader(stream);
			targetId = stream.readShort();
			zoneId = stream.readShort();
			break;
		case 14:
			readHeader(stream);
			reacts = stream.readBoolean();
			gridX = stream.readByte();
			gridY = stream.readByte();
			eventId = stream.readShort();
			zoneId = stream.readShort();
			break;
		case 23:
			readHeader(stream);
			textId = stream.readShort();
			break;
		case 50:
			readHeader(stream);
			factoryId = stream.readShort();
			moveX = stream.readShort();
			moveY = stream.readShort();
			zoneId = stream.readShort();
			reacts = stream.readBoolean();
			// For kind 50 the maximum stamina is read here, and enterState copies it into stamina.
			maxStamina = stream.readShort();
			targetId = stream.readShort();
			break;
		case 55:
			delay = stream.readShort();
			targetId = stream.readShort();
			setPosition(stream.readShort(), stream.readShort());
			setFacing(stream.readByte());
			break;
		default:
			readHeader(stream);
		}
	}

	/**
	 * Reads the shared header: delay, width, spanCount, flags, a jagged points table of count rows
	 * each with its own length, and then startPoint.
	 */
	private void readHeader(DataInputStream stream) throws Exception {
		delay = stream.readShort();
		width = stream.readShort();
		spanCount = stream.readShort();
		fixedPosition = stream.readBoolean();
		// Stored one below the read value, so a stored 3 becomes 2.
		lastIndex = (short) (stream.readShort() - 1);
		visible = stream.readBoolean();
		short count = stream.readShort();
		points = new short[count][];
		for (int k = 0; k < count; k++) {
			short len = stream.readShort();
			points[k] = new short[len];
			for (int j = 0; j < len; j++) {
				points[k][j] = stream.readShort();
			}
		}

		startPoint = stream.readShort();
	}

	/**
	 * setAnchor, through shiftPoints, converts points to pixels before snapToStart and placeAt
	 * read them. Kind 50 converts points in moveTo and builds its zone from the first two rows, so
	 * it needs at least two rows.
	 */
	public void enterState() {
		switch (kind2) {
		case 12:
			setAnchor(20);
			placeAt(0, 0);
			trigger = Npc.gameRef.createTrigger(zoneId);
			trigger.zone.copyFrom(getBox());
			break;
		case 14:
			setAnchor(20);
			snapToStart();
			placeAt(0, 0);
			trigger = Npc.gameRef.createTrigger(zoneId);
			trigger.zone.copyFrom(getBox());
			break;
		case 22:
			setAnchor(20);
			break;
		case 50: {
			stamina = maxStamina;
			moveTo(moveX, moveY);
			setState((byte) 1);
			placeCenter();
			computeOwnCenter();
			// typeIndex selects this spawner's row in every factory table used below.
			typeIndex = GameScene.indexOf(factoryId, Npc.gameRef.factoryIds);
			wayIndex = -1;
			resetCounters();
			app.text.Rect bounds = new app.text.Rect(points[0][0], points[0][1], points[1][0], points[1][1]);
			trigger = Npc.gameRef.createTrigger(zoneId);
			trigger.zone.copyFrom(bounds);
		}
		}

		return;
	}

	/**
	 * Only kind 50 reacts, forwarding the new state to sendFrame. extraCode is not used.
	 */
	public void onStateChange(byte frame, byte extraCode) {
		switch (kind2) {
		case 50:
			sendFrame(frame);
		}

		return;
	}

	public void update() {
		if (dead || !visible) {
			return;
		}

		if (!active) {
			return;
		}

		setMoving(false);
		handleStep();
	}

	public void draw(Graphics graphics) {
		switch (kind2) {
		case 12:
		case 14:
		case 22:
			break;
		default:
			super.draw(graphics);
		}

		return;
	}

	protected void handleStep() {
		// Kinds 12 and 14, and kind 50 in state 1, react only while the hero has stamina.
		Actor board = gameRef.hero;
		switch (kind2) {
		case 12:
			if (!board.hasStamina()) {
				return;
			}

			// disabled is set when the hero enters the zone and cleared when the hero leaves it.
			if (trigger.isEntered(board)) {
				trigger.disabled = true;
				gameRef.fireTrigger(targetId);
			} else if (trigger.isLeft(board)) {
				trigger.disabled = false;
			}
			break;
		case 14:
			if (!board.hasStamina()) {
				return;
			}

			if (!reacts) {
				return;
			}

			if (trigger.isEntered(board)) {
				trigger.disabled = true;
				// The delay field read from the header is passed as the selection argument.
				gameRef.selectTarget(delay);
			} else if (trigger.isLeft(board)) {
				trigger.disabled = false;
			}
			break;
		case 50: {
			byte state = this.state;
			switch (state) {
			case 1:
				if (!board.hasStamina()) {
					return;
				}

				if (!reacts) {
					return;
				}

				if (trigger.isEntered(board)) {
					trigger.disabled = true;
					gameRef.fireTrigger(targetId);
				} else if (trigger.isLeft(board)) {
					trigger.disabled = false;
				}
				break;
			case 3:
				advanceFrame(prevState);
				break;
			case 4:
				// Once its animation ends, state 4 fires targetId and marks the object dead, so
				// later updates return at once.
				if (view.isAnimationDone()) {
					gameRef.fireTrigger(targetId);
					dead = true;
				}
			}

			// The spawner logic runs in every state except 1 and 4.
			if (state != 1 && state != 4) {
				updateBusy();
			}
		}
		}

		return;
	}

	public short getKind() {
		return kind2;
	}

	/**
	 * For example, spanCount 10 maps index 0 to frame 9. sendFrame uses indices 0 to 3.
	 */
	protected int offsetIndex(int index) {
		return index + spanCount - 1;
	}

	/**
	 * Kind 50 ignores the call while busy. The first run starts from wayIndex -1 and finishes at
	 * once if there is no group; later runs continue the current group when currentStep is valid.
	 * Other kinds simply become active.
	 */
	public void resumeWay() {
		switch (kind2) {
		case 50:
			if (busy) {
				return;
			}

			busy = true;
			if (firstRun) {
				wayIndex = -1;
				firstRun = false;
				if (advanceWay()) {
					setState2((byte) 2);
				} else {
					setState2((byte) 0);
				}
			} else if (currentStep != -1) {
				advanceOrFinish();
			}
			break;
		default:
			active = true;
		}

		return;
	}

	/**
	 * Bit 4 gives x offset 0, otherwise bit 1 gives half a tile and bit 8 a full tile. Bit 16
	 * gives y offset 0, otherwise bits 2 or 64 give half a tile and bit 32 a full tile. For
	 * example, 20 = 16 | 4 gives offsets 0 and 0.
	 */
	protected void setAnchor(int anchor) {
		int offX = 0;
		int offY = 0;
		if ((anchor & 4) != 0) {
			offX = 0;
		} else if ((anchor & 1) != 0) {
			offX = Actor.world.getTileWidth() / 2;
		} else if ((anchor & 8) != 0) {
			offX = Actor.world.getTileWidth();
		}

		if ((anchor & 16) != 0) {
			offY = 0;
		} else if ((anchor & 2) == 0 && (anchor & 64) == 0) {
			if ((anchor & 32) != 0) {
				offY = Actor.world.getTileHeight();
			}
		} else {
			offY = Actor.world.getTileHeight() / 2;
		}

		shiftPoints(offX, offY);
	}

	/**
	 * With fixedPosition the values are used as they stand. Otherwise tile coordinates are
	 * converted, the position is moved one tile lower, and the second point is extended by a tile
	 * so the area covers whole tiles.
	 */
	protected void moveTo(int px, int py) {
		if (fixedPosition) {
			setPosition(px, py);
		} else {
			short tileW = (short) Actor.world.getTileWidth();
			short tileH = (short) Actor.world.getTileHeight();
			setPosition(TileLayer.tileToPixel(px), TileLayer.cellToPixel(py) + tileH);
			points[0][0] = (short) TileLayer.tileToPixel(points[0][0]);
			points[0][1] = (short) TileLayer.cellToPixel(points[0][1]);
			points[1][0] = (short) (TileLayer.tileToPixel(points[1][0]) + tileW);
			points[1][1] = (short) (TileLayer.cellToPixel(points[1][1]) + tileH);
		}
	}

	/**
	 * The box runs from point 0 to point 1 plus one tile, grown by px and py on each side. For
	 * example, with 16-pixel tiles and points (32,48) and (64,48) at margin 0, the position is
	 * (32,48) and the box is 48 by 16.
	 */
	protected void placeAt(int px, int py) {
		int tileW = Actor.world.getTileWidth();
		int tileH = Actor.world.getTileHeight();
		short x0 = points[0][0];
		short y0 = points[0][1];
		int rawW = points[1][0] - x0 + tileW;
		int rawH = points[1][1] - y0 + tileH;
		int offX = x0 - px;
		int offY = y0 - py;
		int boxW = rawW + px * 2;
		int boxH = rawH + py * 2;
		setPosition(offX, offY);
		setBox(0, 0, boxW, boxH);
	}

	/**
	 * 1 resumes only when inactive, 2 deactivates only when active, and 3 toggles and always
	 * reports handled.
	 */
	protected boolean handleEnterCase(int value) {
		boolean handled = false;
		switch (value) {
		case 1:
			if (!active) {
				resumeWay();
				handled = true;
			}
			break;
		case 2:
			if (active) {
				active = false;
				handled = true;
			}
			break;
		case 3:
			if (active) {
				active = false;
			} else {
				resumeWay();
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * Kind 55 and any kind not listed always return false.
	 */
	public boolean handleCase(int value) {
		boolean handled = false;
		switch (kind2) {
		case 12:
			handled = handleEnterCase(value);
			break;
		case 14:
			if (value == 1) {
				gameRef.selectTarget(delay);
				handled = true;
			}
			break;
		case 22:
			handled = handleBoundsAction(value);
			break;
		case 23:
			if (value == 1) {
				GameScene.getInstance().startText(textId);
				handled = true;
			}
			break;
		case 50:
			handled = handleSpawnerAction(value);
		}

		return handled;
	}

	/**
	 * Converts the points in place, so it has to run only once per loaded point table.
	 */
	protected void shiftPoints(int dx, int dy) {
		if (fixedPosition) {
			return;
		}

		for (int k = 0; k < points.length; k++) {
			points[k][0] = (short) (TileLayer.tileToPixel(points[k][0]) + dx);
			points[k][1] = (short) (TileLayer.cellToPixel(points[k][1]) + dy);
		}

		return;
	}

	protected void snapToStart() {
		// startPoint must be a valid row of points.
		setPosition(points[startPoint][0], points[startPoint][1]);
	}

	public static Npc createTalker() {
		Npc npc = new Npc();
		npc.kind2 = 12;
		npc.variant = 0;
		return npc;
	}

	public static Npc createIdle() {
		Npc npc = new Npc();
		npc.kind2 = 22;
		npc.variant = 0;
		return npc;
	}

	/**
	 * 1 bounds the world from point 0 to point 1 plus one tile, and 2 restores the default bounds.
	 */
	private boolean handleBoundsAction(int action) {
		boolean handled = false;
		switch (action) {
		case 1: {
			int endX = points[1][0] + Actor.world.getTileWidth();
			int endY = points[1][1] + Actor.world.getTileHeight();
			Actor.world.setBounds(points[0][0], points[0][1], endX, endY);
			handled = true;
			break;
		}
		case 2:
			Actor.world.resetBounds();
			handled = true;
		}

		return handled;
	}

	public static Npc createWalker() {
		Npc npc = new Npc();
		npc.kind2 = 50;
		npc.variant = 0;
		return npc;
	}

	/**
	 * Counts one tick of the current group. In queue mode 1, while the group is unfinished, one
	 * more spawn is queued, capped at the group's size. Progress continues only while busy.
	 */
	public void tickWait() {
		++elapsed;
		if (!isWaitOver() && gameRef.factoryQueueModes[typeIndex] == 1) {
			++pending;
			if (pending > gameRef.groupCounts[currentStep]) {
				pending = gameRef.groupCounts[currentStep];
			}
		}

		if (!busy) {
			return;
		}

		this.advanceOrFinish();
	}

	/**
	 * This is the spawn origin used when the factory has no position cycle: half a tile right of x
	 * without a view, otherwise view position 0.
	 */
	private void computeOwnCenter() {
		if (view == null) {
			int tileWidth = Actor.world.getTileWidth();
			ownX = x + tileWidth / 2;
			ownY = y;
		} else {
			int[] pos = view.getPosition(0);
			ownX = pos[0];
			ownY = pos[1];
		}

		return;
	}

	private void placeCenter() {
		if (view == null) {
			int tileWidth = Actor.world.getTileWidth();
			int tileHeight = Actor.world.getTileHeight();
			setBox(0, -tileHeight, tileWidth, tileHeight);
		} else {
			resetToStart();
		}

		return;
	}

	private void sendFrame(byte frame) {
		if (view == null) {
			return;
		}

		switch (frame) {
		case 1:
			view.setFrame(offsetIndex(0));
			break;
		case 2:
			view.setFrame(offsetIndex(1));
			break;
		case 3:
			view.setFrame(offsetIndex(2));
			break;
		case 4:
			view.setFrame(offsetIndex(3));
		}

		return;
	}

	/**
	 * 1 starts the spawner when idle and enters state 2, 2 stops it when busy and enters state 1,
	 * and 3 toggles it.
	 */
	private boolean handleSpawnerAction(int key) {
		boolean handled = false;
		switch (key) {
		case 1:
			if (!busy) {
				resumeWay();
				setState((byte) 2);
				handled = true;
			}
			break;
		case 2:
			if (busy) {
				stopBusy();
				setState((byte) 1);
				handled = true;
			}
			break;
		case 3:
			if (busy) {
				stopBusy();
				setState((byte) 1);
			} else {
				resumeWay();
				setState((byte) 2);
			}

			handled = true;
		}

		return handled;
	}

	public void stopBusy() {
		if (!busy) {
			return;
		}

		busy = false;
	}

	/**
	 * Sub-state 1 waits factoryWaitTicks ticks between waypoints, and sub-state 2 releases queued spawns
	 * on their delay.
	 */
	protected void updateBusy() {
		if (busy) {
			switch (state2) {
			case 1:
				++counter;
				// For example, with a wait of 30 ticks, the 30th busy update switches to sub-state
				// 2, which starts the next phase.
				if (counter >= gameRef.factoryWaitTicks[typeIndex]) {
					counter = 0;
					setState2((byte) 2);
				}
				break;
			case 2:
				if (waiting) {
					tickCounter();
				}
			}
		}

		return;
	}

	private void setState2(byte newState) {
		switch (newState) {
		// Sub-state 0 ends the run by clearing busy and firing targetId.
		case 0: {
			stopBusy();
			gameRef.fireTrigger(targetId);
			break;
		}
		case 1:
			counter = 0;
			break;
		case 2:
			startPhase();
		}

		state2 = newState;
		return;
	}

	/**
	 * Maps a position in the factory's group list to a row of groupIds, or -1 when it is out of
	 * range.
	 */
	private int wayTargetId(int index) {
		if (index >= 0 && index < gameRef.factoryGroupCounts[typeIndex]) {
			short groupId = gameRef.factoryGroups[typeIndex][index];
			return GameScene.indexOf(groupId, gameRef.groupIds);
		} else {
			return -1;
		}
	}

	/**
	 * Mode 1 always picks the last group. Mode 2 cycles, so with 3 groups wayIndex goes -1, 0, 1,
	 * 2, 0. Mode 3 runs once and reaches -1 after the last group, which ends the spawner. Other
	 * modes leave wayIndex unchanged.
	 */
	private boolean advanceWay() {
		if (gameRef.factoryWayModes[typeIndex] == 1) {
			wayIndex = (short) (gameRef.factoryGroupCounts[typeIndex] - 1);
		} else if (gameRef.factoryWayModes[typeIndex] == 2) {
			++wayIndex;
			wayIndex %= gameRef.factoryGroupCounts[typeIndex];
		} else if (gameRef.factoryWayModes[typeIndex] == 3) {
			++wayIndex;
			if (wayIndex >= gameRef.factoryGroupCounts[typeIndex]) {
				wayIndex = -1;
			}
		}

		currentStep = wayTargetId(wayIndex);
		if (currentStep != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mode 1 starts with one queued spawn and lets tickWait add more. Mode 2 queues the whole
	 * group at once.
	 */
	private void resetWait() {
		if (gameRef.factoryQueueModes[typeIndex] == 1) {
			pending = 1;
		} else if (gameRef.factoryQueueModes[typeIndex] == 2) {
			pending = gameRef.groupCounts[currentStep];
		}

		fired = 0;
	}

	/**
	 * resetCounters zeroes pending before resetWait refills it; the reverse order would discard
	 * the queue.
	 */
	private void startPhase() {
		resetCounters();
		resetWait();
		runSteps(true);
	}

	private void resetCounters() {
		pending = 0;
		fired = 0;
		elapsed = 0;
		waiting = false;
		waitTicks = 0;
		sequence = -1;
		sequenceIndex = -1;
	}

	/**
	 * When elapsed reaches the group size, the spawner moves to the next group through sub-state
	 * 1, or finishes through sub-state 0. Otherwise it releases queued spawns.
	 */
	private void advanceOrFinish() {
		if (isWaitOver()) {
			if (advanceWay()) {
				setState2((byte) 1);
			} else {
				setState2((byte) 0);
			}
		} else {
			runSteps(false);
		}

		return;
	}

	/**
	 * A delay of 0 or less releases everything now. Otherwise force presets waitTicks to the
	 * delay, so the next tickCounter fires at once. For example, with delay 20 the first spawn
	 * comes on the next tick and the rest every 20 ticks.
	 */
	private void runSteps(boolean force) {
		if (pending > 0) {
			if (gameRef.groupDelays[currentStep] <= 0) {
				flushSteps();
			} else {
				beginWait(force);
			}
		}

		return;
	}

	private void flushSteps() {
		while (pending > 0) {
			executeStep();
			--pending;
			++fired;
		}

		waiting = false;
	}

	private void beginWait(boolean force) {
		if (!waiting) {
			waitTicks = 0;
			waiting = true;
		}

		if (force) {
			waitTicks = gameRef.groupDelays[currentStep];
		}

		return;
	}

	private void tickCounter() {
		if (pending > 0) {
			++waitTicks;
			if (waitTicks >= gameRef.groupDelays[currentStep]) {
				waitTicks = 0;
				executeStep();
				--pending;
				++fired;
			}
		}

		if (pending <= 0) {
			waiting = false;
		}

		return;
	}

	private void executeStep() {
		int posX = 0;
		int posY = 0;
		byte dir;
		// With no position cycle, every spawn uses the object's own centre and the factory facing.
		// Otherwise the cycle advances from -1, so the first spawn uses entry 0.
		if (gameRef.factoryCycleLengths[typeIndex] <= 0) {
			posX = ownX;
			posY = ownY;
			dir = gameRef.factoryFacings[typeIndex];
		} else {
			++sequence;
			sequence %= gameRef.factoryCycleLengths[typeIndex];
			posX = gameRef.factoryXs[typeIndex][sequence];
			posY = gameRef.factoryYs[typeIndex][sequence];
			dir = gameRef.factoryPositionFacings[typeIndex][sequence];
		}

		++sequenceIndex;
		// Enemy choice rotates through the group's members independently of the position cycle.
		sequenceIndex %= gameRef.groupCounts[currentStep];
		short enemyId = gameRef.groupEnemies[currentStep][sequenceIndex];
		gameRef.addEnemy(enemyId, posX, posY, dir).setListener(this);
	}

	/**
	 * A group ends when elapsed, counted by tickWait, reaches its member count.
	 */
	private boolean isWaitOver() {
		return elapsed >= gameRef.groupCounts[currentStep];
	}

	public static Npc createTalkerNpc() {
		Npc npc = new Npc();
		npc.kind2 = 14;
		npc.variant = 0;
		return npc;
	}

	public static Npc createCommandNpc() {
		Npc npc = new Npc();
		npc.kind2 = 55;
		npc.variant = 0;
		return npc;
	}

	public static Npc createChestNpc() {
		Npc npc = new Npc();
		npc.kind2 = 23;
		npc.variant = 0;
		return npc;
	}
}
