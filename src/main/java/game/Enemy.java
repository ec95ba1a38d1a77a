/*
 * Drives one enemy actor: load reads its spawn record, initFrames takes its stats from GameScene
 * tables indexed by typeIndex, and update runs a per-state machine on each call. States 1 and 2
 * run patrol or chase AI depending on mode, and 14 is the melee attack through the view's hit box.
 * States 25 then 27 play out death: a drop spawns, a trigger fires and the Npc listener is
 * notified once.
 */
package game;

import app.text.Rect;
import game.shop.ShopCatalog;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人
 * @see Npc
 */
public final class Enemy extends Actor {
	
	/** 游戏数据 */
	private static GameScene sharedData;

	/** 开始处 X Y 面向方向 */
	private short startX;
	private short startY;
	private byte startDirection;

	/** 巡逻范围 */
	private short minX;
	private short maxX;
	private short anchorY;

	public short dataId;
	public int typeIndex;

	public int maxHealth;
	private short moveStep = 4;
	private int damage;
	private int knockBack;

	/** single attack time delay */
	private short cooldown;

	/** 攻击后退标志 */
	private boolean retreating;

	/** 显示血条标志 */
	private boolean showBar;

	/** AI 模式: 1 巡逻, 2 追击 */
	private byte mode;

	private byte lastDirection;
	
	private static final String[] labels = {"\u7fe0\u7af9\u75af\u725b", "\u5bc6\u6797\u72c2\u725b"};
	private static final int[] colors = {0x3FB37, 0xFE0511};

	/** 已通知监听者 */
	private boolean done;
	private Npc listener;
	
	public void setListener(Npc listener) {
		this.listener = listener;
	}
	
	/**
	 * The done flag makes this run at most once, even when a null listener means nothing gets
	 * ticked.
	 */
	private void notifyListener() {
		if (!done) {
			if (listener != null) {
				listener.tickWait();
			}
			done = true;
		}
	}

	/**
	 * Default constructor
	 */
	public Enemy() {
		// The first Enemy built caches the GameScene instance in the static field, and every later
		// one shares it.
		if (sharedData == null) {
			sharedData = GameScene.getInstance();
		}
		kind = 2;
	}

	/**
	 * Read enemy's data
	 *
	 * @param src 怪物信息
	 *
	 */
	public void load(DataInputStream src) throws Exception {
		// Reads a fixed record of four shorts (delay, dataId, x, y) then one direction byte; the
		// stream must hold them in this order.
		delay = src.readShort();// 攻击时间间隔
		dataId = src.readShort();
		startX = src.readShort();// x
		startY = src.readShort();// y
		startDirection = src.readByte();// 朝向
	}

	/**
	 * typeIndex must be set first, since every stat comes from the tables at that index;
	 * setPatrolRange reads the current x, so it has to follow setCell.
	 */
	public void initFrames() {
		maxHealth = sharedData.enemyTypes[typeIndex];
		knockBack = 5;
		damage = sharedData.enemyAttack[typeIndex];
		maxStamina = sharedData.enemyHp[typeIndex];
		stamina = maxStamina;

		gotoFrame(0);
		setStateAndFacing((byte) 1, startDirection);
		setCell(startX, startY);
		setPatrolRange();
		
		mode = 1;
		unfreeze();
	}

	/**
	 * Maps each state to a view frame, so 1 and 78 share frame 0; states not listed keep their
	 * current frame.
	 */
	public void onStateChange(byte state, byte dir) {
		switch(state) {
		case 1:
			view.setFrame(0);
			break;
		case 2:
			view.setFrame(1);
			break;
		case 14:
			view.setFrame(5);
			break;
		case 24:
			view.setFrame(2);
			break;
		case 25:
			view.setFrame(3);
			showBar = false;
			break;
		case 27:
			view.setFrame(4);
			break;
		case 78:
			view.setFrame(0);
			break;
		}
		
		startRight(dir);
	}

	public void update() {
		// 已死亡不做处理
		if(dead) {
			return;
		}
		// 动画
		tickAnim();
		// 速度衰减
		applyFriction();
		setMoving(false);

		switch(state) {
		case 14:
			Rect hitzone = view.getHitBox(0);
			if( hitzone != null ) {
				Actor.hitTargets(this, hitzone, Actor.pair(damage, knockBack), false);
			}
			advanceFrame((byte) 1);
			break;
		case 78:
			advanceFrame((byte) 2);
			break;
		// State 1 advances its frame and then falls through to run the same AI as state 2.
		case 1:
			advanceFrame((byte) 1);
		case 2:
			switch(mode) {
			case 1:
				handlePatrol();
				break;
			case 2:
				handleChase();
				break;
			}
			break;
		case 24:
			// Entered from moveAlong; setStateByStamina picks between state 1 and the death state
			// 25 based on stamina.
			setStateByStamina((byte) 1, (byte) 25);
			break;
		case 25:
			// Once the death animation ends, a 15-tick timer starts and a drop from enemyPackages
			// spawns at the enemy's position before state 27 waits out the timer.
			if(view.isAnimationDone()) {
				startTimer(15);
				
				GameScene.getInstance().spawnRandom(
						sharedData.enemyPackages[typeIndex],
						x,
						y,
						facing,
						true);
				
				setState((byte) 27);
				ShopCatalog.maxBuyCount += 100; 
			}
			break;
		case 27:
			tickTimer(true);
			if(!isTimed()) {// 时间归0
				dead = true;
				notifyListener();
				sharedData.fireTrigger(sharedData.enemyDeathTriggers[typeIndex]);
			}
			break;
		}
		
		// The cooldown drops by one per update while the enemy lives, so a value of 20 means 20
		// updates before the next melee attack.
		if (!dead && hasStamina()) {
			tickCooldown();
		}

		if(!moving) {
			view.advance();
		}
	}

	private void handleChase() {
		Actor player = sharedData.hero;// 主角

		switch(state) {
		case 1:
		case 2:
			if (hasTarget()) {
				showBar = true;
				faceRelative(player);

				boolean meleeZone = false;// 近战区域
				// Within 25 units horizontally the enemy attacks if cooldown is 0, and otherwise
				// stands in state 1 instead of moving closer.
				if (Math.abs(x - player.x) <= 25) {// 近战初始距离
					meleeZone = true;

					// 若cd=0 则 攻击
					if (cooldown == 0) {
						cooldown = 20;// 重置计时器
						setState((byte) 14);
						return;
					}
				}

				// Chases only outside melee range and only while the move step is positive.
				if (!meleeZone && moveStep > 0) {
					moveOrTurn((byte) 2);
				} else {// 近战区域内或无法移动
					setState((byte) 1);
				}
			} else {
				// 脱离AI 重置类型 回到巡逻
				if(y != anchorY) {
					setPatrolRange();
				}
				mode = 1;
				showBar = false;
			}

			break;

		default:
			break;
		}
	}

	private void handlePatrol() {
		byte current = state;
		byte direction = facing;

		boolean change = true;

		switch (current) {
		case 1:
			// After idling for three times the view's limit in animTick, the enemy turns to the
			// mirrored direction and takes one step.
			if (moveStep > 0 && animTick >= view.getLimit() * 3) {
				// 转向
				setStateAndFacing((byte) 2, mirrorDirection(direction));

				moveIfNonZero(Actor.applyDirection(moveStep, facing));
			}
			break;

		case 2:
			if (moveStep > 0) {// 可以移动

				int dx = Actor.applyDirection(moveStep, direction);

				// Direction 3 is bounded by minX and 4 by maxX; at a bound, a retreating enemy
				// re-centres its patrol range, otherwise it stops in state 1.
				if ((direction == 4 && x >= maxX) ||
						(direction == 3 && x <= minX)) {
					if (retreating) {
						retreating = false;
						setPatrolRange();
					} else {
						setState((byte) 1);
					}
					break;// 禁止移动
				}

				if(moveIfNonZero(dx)) {
					setState((byte) 1);
				}
			} else {// 无法移动 站位
				setState((byte) 1);
			}
			break;

		default:
			change = false;
			break;
		}

		// 发现主角时切换到追击模式
		if (change && hasTarget()) {
			mode = 2;
			cooldown = 20;
			showBar = true;
		}
	}

	public void moveAlong(byte direction, int dx, int dy) {
		super.moveAlong(direction, dx, dy);
		// Every moveAlong ends in state 24, which update resolves on the next call.
		applyStateChange((byte) 24, facing);
	}

	private void setPatrolRange() {
		// The patrol range is centered on the current x with the half-width from
		// enemyPatrolRanges; e.g. x 100 and a half-width of 30 give 70..130.
		int halfDistance = Math.abs(sharedData.enemyPatrolRanges[typeIndex]);

		minX = (short) (x - halfDistance);
		maxX = (short) (x + halfDistance);
		anchorY = y;
	}

	/**
	 * Builds a one-sided range ahead of the facing. Facing 3 with distance 40 at x 100 gives
	 * 60..100, and any other facing gives 100..140; a zero distance falls back to the centred
	 * patrol range.
	 */
	private void setAttackBounds() {
		int distance = Math.abs(sharedData.enemyAttackRanges[typeIndex]);
		if (distance == 0) {
			setPatrolRange();
			retreating = false;
			return;
		}

		byte dir = facing;
		if (dir == 3) {
			minX = (short) (x - distance);
			maxX = x;
		} else {
			minX = x;
			maxX = (short) (x + distance);
		}

		anchorY = y;// 攻击任务中使用anchorY记录进入其的点
		retreating = true;
		lastDirection = dir;
	}

	private boolean hasTarget() {
		final Actor player = sharedData.hero;// 主角
		if(player.hasStamina()) {
			// The player counts as a target only while it has stamina and is less than 70 units
			// away horizontally; y is ignored.
			return (Math.abs(player.x - x) < 70);
		}
		return false;
	}

	private void tickCooldown() {
		if (cooldown > 0)// 限时
			cooldown--;
	}

	public void moveOrTurn(byte nextState) {
		byte dir = facing;
		int dx = Actor.applyDirection(moveStep, dir);
		if (moveIfNonZero(dx)) {
			setState((byte) 1);
		} else {
			setState(nextState);
		}
	}

	/**
	 * Enemies whose name kind is 1 can't be drained and aren't solid.
	 */
	public boolean canDrain() {
		if (GameScene.getInstance().enemyNameKinds[typeIndex] == 1) {
			return false;
		}
		return true;
	}

	public boolean isSolid() {
		if (GameScene.getInstance().enemyNameKinds[typeIndex] == 1) {
			return false;
		}
		return true;
	}
	
	public boolean canAct() {
		return hasStamina();
	}
	
	public void onSpawned() {
		setState((byte) 1);
		setAttackBounds();
	}
	
	public void draw(Graphics g) {
		super.draw(g);
		drawInfo(g);
	}
	
	private void drawInfo(Graphics g) {
		if (!dead && hasStamina() && showBar) {
			int left = getScreenX() - 10;
			int top = getScreenY() - getBox().h - 8;

			GameScene.drawBars(g, left, top, 20, stamina, maxStamina,
					GameScene.colorsB,
					0x808080, 0xffffff, false);

			short nameKind = GameScene.getInstance().enemyNameKinds[typeIndex];
			// A name kind of -1 draws no name; kinds 0 and 1 index labels and colors, and each
			// kind raises the name 10 higher.
			if (nameKind != -1) {
				g.setColor(colors[nameKind]);
				int namePosY = top - nameKind * 10;
				g.drawString(labels[nameKind], getScreenX(), namePosY,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
	
	public void onDrained(int amount) {
		drawBar(amount);
	}

}
