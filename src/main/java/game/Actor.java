/*
 * Base class for positioned game objects that hold a sprite view, a state and facing pair,
 * horizontal velocity with deceleration, stamina with damage reactions, and a countdown timer used
 * for blinking. Position, box and transform setters mark a cached collision box dirty, and getBox
 * rebuilds it on demand. Static helpers update, cull and draw actor lists against scratchBox, a
 * padded viewport that initScratch refreshes from world. Damage flows from hitTargets through
 * hitNearby or hitOne into attack, drainStamina and applyDrain, which picks the next state.
 * Subclasses supply update and onStateChange.
 */
package game;

import app.text.Rect;
import app.text.ResourceLoader;
import app.text.Sprite;
import app.text.SpriteDataReader;
import app.text.TileLayer;
import app.text.TreeNode;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
    
    public byte facing;
    
    private Rect baseBox;
    
    private Rect boxCache;
    
    private boolean boxDirty;
    
    public byte state;
    
    public byte prevState;
    
    public Sprite view;
    
    /**
     * A shared culling rectangle that starts as a default Rect and is replaced by initScratch.
     * Until then, intersectsScratch tests against that default.
     */
    private static Rect scratchBox = new Rect();
    
    public short layer;
    
    public short x;
    
    public short y;
    
    public short prevX;
    
    public short width;
    
    public boolean dead;
    
    protected byte kind;
    
    protected short delay;
    
    protected boolean visible;
    
    /**
     * The deceleration step used for the knockback that bumpOther applies.
     */
    public static byte baseStep = 2;
    
    public boolean moving;
    
    public int animTick;
    
    public int vel;
    
    public int accel;
    
    public short speedMax;
    
    public short lastSpeed;
    
    public boolean frozen;
    
    public int stamina;
    
    public int maxStamina;
    
    protected boolean timed;
    
    /**
     * Counts down once per tickTimer call while timed is set.
     */
    protected byte timer;
    
    private int transform;
    
    /**
     * The shared tile layer that supplies move bounds, screen conversion and the viewport. It must
     * be set before moveSteps on kinds 1 to 3, getScreenX/Y or initScratch run.
     */
    public static TileLayer world;
    
    /**
     * Creates a new Actor.
     */
    public Actor() {
        
        this.visible = true;
        this.baseBox = new Rect();
        this.boxCache = new Rect();
        this.boxDirty = false;
        this.frozen = false;
        this.x = 0;
        this.y = 0;
        this.prevX = 0;
        this.state = 0;
        this.prevState = 0;
        this.moving = false;
        this.vel = 0;
        this.accel = 0;
    }
    
    /**
     * The loop runs backwards so that removeElementAt(i) never shifts an element that has not been
     * visited yet. Every actor updates, whether or not it is on screen.
     */
    public static void updateAll(Vector nonHeroActors) {
        for (int i = nonHeroActors.size() - 1; i >= 0; i--) {
            Actor act = (Actor)nonHeroActors.elementAt(i);
            act.update();
            if (act.dead) {
                
                nonHeroActors.removeElementAt(i);
            }
        }
    }
    
    /**
     * Only actors whose box meets scratchBox are updated, but a dead actor is removed even when it
     * is off screen.
     */
    public static void updateActive(Vector actors) {
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor a = (Actor)actors.elementAt(i);
            if (a.intersectsScratch()) {
                
                a.update();
            }
            if (a.dead) {
                
                actors.removeElementAt(i);
            }
        }
    }
    
    /**
     * Nothing is removed here; actors outside scratchBox are only skipped.
     */
    public static void drawAll(Graphics g, Vector actorList) {
        int n = actorList.size();
        for (int i = 0; i < n; i++) {
            
            Actor actor = (Actor)actorList.elementAt(i);
            if (actor.intersectsScratch()) {
                
                actor.draw(g);
            }
        }
    }
    
    public void setNode(TreeNode node) {
        
    }
    
    public boolean acceptsEvent(TreeNode node) {
        
        return true;
    }
    
    protected void setMoving(boolean on) {
        this.moving = on;
        if (this.moving) {
            
            this.animTick = 0;
        }
    }
    
    /**
     * The counter wraps before Integer.MAX_VALUE, so the increment can never overflow to a
     * negative value.
     */
    protected void tickAnim() {
        this.animTick = this.animTick + 1;
        if (this.animTick >= 2147483637) {
            
            this.animTick = 0;
        }
    }
    
    /**
     * The view advances one frame only while moving is false and keepFrame is not set.
     */
    protected void notifyView(boolean keepFrame) {
        if (!this.moving && !keepFrame) {
            
            if (this.view != null) {
                
                this.view.nextFrame();
            }
        }
    }
    
    /**
     * Velocity gets its sign from applyDirection, and acceleration always gets the opposite sign,
     * so that applyFriction slows the actor down to a stop.
     */
    public void moveAlong(byte dir, int distance, int accelStep) {
        if (distance <= 0) {
            
            return;
        }
        int a = Actor.applyDirection(distance, dir);
        this.setVelocity(a, a > 0 ? -accelStep : accelStep);
    }
    
    public boolean moveIfNonZero(int dist) {
        if (dist == 0) {
            
            return false;
        }
        return this.moveSteps(dist);
    }
    
    /**
     * The actor moves by its current vel, then accel is added with no stop check. reverseCheck
     * decides whether arrival means reaching the limit from below (x >= limit) or from above. On
     * arrival x snaps to the limit.
     */
    public boolean stepAndCheck(int limit, boolean flash, boolean reverseCheck) {
        boolean arrived = false;
        this.moveIfNonZero(this.vel);
        this.vel = this.vel + this.accel;
        if (reverseCheck) {
            
            if (this.x >= limit) {
                
                this.setX(limit);
                arrived = true;
            }
        } else if (this.x <= limit) {
            
            this.setX(limit);
            arrived = true;
        }
        return arrived;
    }
    
    protected void setVelocity(int v, int a) {
        this.vel = v;
        this.accel = a;
    }
    
    /**
     * This acts only while accel opposes vel. For example, vel 6 with accel -2 moves 6, 4 and then
     * 2 pixels over three calls, and the third call clears both (12 px in total). When the two
     * share a sign or either is zero, nothing moves.
     */
    protected void applyFriction() {
        boolean stoppingFromLeft = this.accel > 0 && this.vel < 0;
        boolean stoppingFromRight = this.accel < 0 && this.vel > 0;
        if (stoppingFromLeft || stoppingFromRight) {
            
            this.moveIfNonZero(this.vel);
            int next = this.vel + this.accel;
            if ((stoppingFromLeft && next < 0) || (stoppingFromRight && next > 0)) {
                
                this.vel = next;
            } else {
                
                this.clearVelocity();
            }
        }
    }
    
    protected void clearVelocity() {
        this.vel = 0;
        this.accel = 0;
    }
    
    /**
     * Direction 3 makes the amount negative. Directions 1, 2 and 4, and any other value, keep it
     * non-negative.
     */
    public static int applyDirection(int amount, byte dir) {
        int a = Math.abs(amount);
        switch (dir) {
            case 1:
            case 2:
                
                break;
            case 3:
                
                a = -a;
                break;
        }
        return a;
    }
    
    public void syncSpeed() {
        this.lastSpeed = this.speedMax;
    }
    
    public void unfreeze() {
        this.frozen = false;
    }
    
    /**
     * An index of -1 means the current frame. The box becomes region 0 of that frame, made one
     * pixel shorter.
     */
    public void gotoFrame(int idx) {
        int index = idx == -1 ? this.view.getCurrentFrame() : idx;
        Rect r = this.view.data.frameRegion(index, 0);
        r.h--;
        this.setBoxFrom(r);
    }
    
    protected void resetToStart() {
        int index = this.view.getCurrentFrame();
        this.setBoxFrom(this.view.data.frameBounds(index));
    }
    
    /**
     * The state switches only once the view is on its last frame, and setState ignores the call if
     * endFrame is already the state.
     */
    public void advanceFrame(byte endFrame) {
        if (this.view.isLastFrame()) {
            
            this.setState(endFrame);
        }
    }
    
    /**
     * The move is clamped only when the actor starts inside the bounds, each inset by half its box
     * width, and is not frozen. An actor that is already outside, or frozen, moves by dx
     * unclamped. For example, with left 0, right 100 and width 20 the bounds are 10 to 90, so x 85
     * with dx 10 lands on 90 and returns true.
     */
    protected boolean clampMove(int dx, int left, int right) {
        boolean edged = false;
        int halfWidth = this.getBox().w >> 1;
        int leftBound = left + halfWidth;
        int rightBound = right - halfWidth;
        int targetX = this.x + dx;
        if (this.x >= leftBound && this.x <= rightBound && !this.frozen) {
            
            if (targetX < leftBound) {
                
                targetX = leftBound;
                edged = true;
            } else if (targetX > rightBound) {
                
                targetX = rightBound;
                edged = true;
            }
        }
        this.setX(targetX);
        return edged;
    }
    
    /**
     * The subclass hooks feed applyDrain: canDrain becomes repeatAnim and isSolid becomes restart.
     */
    public void drainStamina(int dmg) {
        this.applyDrain(dmg, this.isBlocked(), this.canDrain(), this.isSolid());
    }
    
    /**
     * Non-positive damage only reports a state-24 change through onStateChange when blocked, and
     * leaves state unchanged. In state 3 the first 5 points are absorbed: dmg 8 drains 3 and skips
     * the state-24 reaction, while dmg 5 or less returns before onDrained. Stamina at 0 or below
     * sets state 25. onDrained receives the reduced damage.
     */
    private void applyDrain(int dmg, boolean blockedState, boolean repeatAnim, boolean restart) {
        if (dmg <= 0) {
            
            if (blockedState) {
                
                this.onStateChange((byte)24, this.facing);
            }
        } else {
            
            if (this.state == 3) {
                
                if (dmg <= 5) {
                    
                    return;
                }
                dmg -= 5;
                restart = false;
            }
            this.stamina -= dmg;
            if (this.stamina > 0) {
                
                if (restart) {
                    
                    if (repeatAnim) {
                        
                        this.setState((byte)24);
                    } else {
                        
                        this.onStateChange((byte)24, this.facing);
                    }
                }
            } else {
                
                this.setState((byte)25);
            }
            this.onDrained(dmg);
        }
    }
    
    public boolean canAct() {
        return true;
    }
    
    public boolean isBlocked() {
        return false;
    }
    
    public boolean isSolid() {
        return true;
    }
    
    public boolean canDrain() {
        return true;
    }
    
    public void onDrained(int amount) {
        
    }
    
    /**
     * Only the upper bound is enforced, so a negative amount can push stamina below zero.
     */
    public void addStamina(int amount) {
        this.stamina += amount;
        if (this.stamina > this.maxStamina) {
            
            this.stamina = this.maxStamina;
        }
    }
    
    public boolean hasStamina() {
        return this.stamina > 0;
    }
    
    /**
     * This reports the end once friction has stopped the actor and the view is on its last frame.
     * The view also steps back one frame whenever it is on the last one, which keeps the animation
     * at its end across repeated calls.
     */
    protected boolean checkArrival() {
        boolean ended = false;
        this.applyFriction();
        if (this.vel == 0 && this.view.isLastFrame()) {
            
            ended = true;
        }
        if (this.view.isLastFrame()) {
            
            this.view.previousFrame();
        }
        return ended;
    }
    
    /**
     * The state is chosen only on the call where checkArrival reports the end.
     */
    protected void setStateByStamina(byte idleState, byte emptyState) {
        if (this.checkArrival()) {
            
            if (this.stamina > 0) {
                
                this.setState(idleState);
            } else {
                
                this.setState(emptyState);
            }
        }
    }
    
    /**
     * The magnitude comes from randomRange(level*5, level*10+1); level 2 gives the arguments 10
     * and 21. It is shown negated, centred on the box, eight pixels above the box top.
     */
    public void drawBar(int level) {
        int magnitude = ResourceLoader.randomRange(level * 5, level * 10 + 1);
        int cx = this.getBoxCenterX();
        int topY = this.y - this.getBox().h;
        topY = topY - 8;
        GameScene.getInstance().addDamageNumber(-magnitude, cx, topY, 16776960);
    }
    
    /**
     * frames is cast to byte, so a value above 127 wraps negative and the first tick stops the
     * timer.
     */
    public void startTimer(int frames) {
        this.timed = true;
        this.timer = (byte)frames;
    }
    
    public void stopTimer() {
        this.timed = false;
        this.timer = 0;
        if (this.view != null) {
            
            this.view.visible = true;
        }
    }
    
    public boolean isTimed() {
        return this.timed;
    }
    
    /**
     * The view is visible on even timer values. A timer of 3 lasts four ticks (hidden, shown,
     * hidden, shown), and then stopTimer restores visibility.
     */
    protected void tickTimer(boolean playBlink) {
        if (this.timed) {
            
            if (playBlink) {
                
                boolean blinkOn = this.timer % 2 == 0;
                if (this.view != null) {
                    
                    this.view.visible = blinkOn;
                }
            }
            this.timer = (byte)(this.timer - 1);
            if (this.timer < 0) {
                
                this.stopTimer();
            }
        }
    }
    
    /**
     * A source of kind 1 adds the hero's lastSpeed to the damage. The return value reports whether
     * that damage was positive, even when state 3 absorbed all of it.
     */
    public boolean attack(int[] params, Actor src) {
        int dmg = params[0];
        if (src.kind == 1) {
            
            dmg = dmg + GameScene.getInstance().hero.lastSpeed;
        }
        this.drainStamina(dmg);
        if (dmg > 0) {
            
            return true;
        }
        return false;
    }
    
    /**
     * maxHits drops after each hit and the loop breaks once it is negative. So one=true allows up
     * to 2 hits and one=false up to 6. Knockback is applied only to hittable enemies, but attack
     * is applied to every overlapping one.
     */
    public static boolean hitNearby(Actor src, Rect box, int[] params, boolean one) {
        boolean hit = false;
        Vector enemies = GameScene.getInstance().enemies;
        int n = enemies.size();
        int maxHits = one ? 1 : 5;
        for (int i = 0; i < n; i++) {
            
            Enemy e = (Enemy)enemies.elementAt(i);
            if (e.canAct() && box.intersects(e.getBox())) {
                
                if (e.isHittable()) {
                    
                    src.bumpOther(e, params[1], true);
                }
                GameScene.addEffect((byte)47, e.facing, e.x, e.getBoxCenterY());
                e.attack(params, src);
                maxHits--;
                hit = true;
                if (maxHits < 0) {
                    
                    break;
                }
            }
        }
        return hit;
    }
    
    /**
     * Unlike hitNearby, this adds no hit effect; hitTargets adds one for the boss.
     */
    public static boolean hitOne(Actor src, Actor dest, Rect box, int[] params) {
        boolean b = false;
        if (dest.canAct() && box.intersects(dest.getBox())) {
            
            if (dest.isHittable()) {
                
                src.bumpOther(dest, params[1], true);
            }
            dest.attack(params, src);
            b = true;
        }
        return b;
    }
    
    public boolean isHittable() {
        return true;
    }
    
    /**
     * A source of kind 1 strikes the enemies and the boss; any other kind strikes only the hero.
     */
    public static boolean hitTargets(Actor src, Rect box, int[] params, boolean one) {
        boolean b1 = false;
        boolean b2 = false;
        boolean b3 = false;
        if (src.kind == 1) {
            
            b1 = Actor.hitNearby(src, box, params, one);
            Actor boss = GameScene.getInstance().bossSprite;
            if (boss != null) {
                
                b3 = Actor.hitOne(src, boss, box, params);
                if (b3) {
                    
                    GameScene.addEffect((byte)47, boss.facing, boss.x, boss.getBoxCenterY());
                }
            }
        } else {
            
            b2 = Actor.hitOne(src, GameScene.getInstance().hero, box, params);
        }
        return b1 || b2 || b3;
    }
    
    /**
     * With swap set, faceOther sets dest's facing first, so the knockback direction is the mirror
     * of that new facing. For example, a dest at or right of this faces 3, mirrors to 4 and gets a
     * positive velocity, which pushes it away toward higher x.
     */
    public void bumpOther(Actor dest, int bumpPx, boolean swap) {
        if (swap) {
            
            this.faceOther(dest);
        }
        if (bumpPx <= 0) {
            
            return;
        }
        byte dir = Actor.mirrorDirection(dest.facing);
        dest.moveAlong(dir, bumpPx, Actor.baseStep);
    }
    
    public void faceOther(Actor dest) {
        if (dest.x >= this.x) {
            
            dest.setFacing((byte)3);
        } else {
            
            dest.setFacing((byte)4);
        }
    }
    
    public void faceRelative(Actor ref) {
        if (this.x >= ref.x) {
            
            this.setFacing((byte)3);
        } else {
            
            this.setFacing((byte)4);
        }
    }
    
    /**
     * Any value other than 1 to 4 maps to 0.
     */
    public static byte mirrorDirection(byte dir) {
        byte r = 0;
        if (dir == 3) {
            
            r = (byte)4;
        } else if (dir == 4) {
            
            r = (byte)3;
        } else if (dir == 1) {
            
            r = (byte)2;
        } else if (dir == 2) {
            
            r = (byte)1;
        }
        return r;
    }
    
    /**
     * prevX is saved before x is overwritten. CrossingTrigger.isEntered compares the two to detect
     * an edge crossing, and the new value is truncated to a short.
     */
    protected void updateX(int nValue) {
        this.prevX = this.x;
        this.x = (short)nValue;
        if (this.view != null) {
            
            this.view.offsetX = nValue;
        }
        this.boxDirty = true;
    }
    
    protected void updateY(int nValue) {
        this.y = (short)nValue;
        if (this.view != null) {
            
            this.view.offsetY = nValue;
        }
        this.boxDirty = true;
    }
    
    /**
     * The sprite is mirrored (transform 2) when the requested side is 3; getBox applies the same
     * transform to the box.
     */
    public void startLeft(byte offs) {
        this.transform = offs == 3 ? 2 : 0;
        this.view.setTransform(this.transform);
        this.boxDirty = true;
    }
    
    public void startRight(byte offs) {
        this.transform = offs == 4 ? 2 : 0;
        this.view.setTransform(this.transform);
        this.boxDirty = true;
    }
    
    public void setPosition(int px, int py) {
        this.setX(px);
        this.setY(py);
    }
    
    /**
     * When the value is unchanged, updateX is skipped, so prevX keeps the older position.
     */
    public void setX(int nValue) {
        if (this.x != nValue) {
            
            this.updateX(nValue);
        }
    }
    
    public void setY(int nValue) {
        if (this.y != nValue) {
            
            this.updateY(nValue);
        }
    }
    
    public static int[] pair(int tid, int inc) {
        return new int[]{tid, inc};
    }
    
    /**
     * This pads the Rect returned by getViewport by 20 pixels on every side, editing that Rect in
     * place.
     */
    public static void initScratch() {
        (Actor.scratchBox = Actor.world.getViewport()).x = Actor.scratchBox.x - 20;
        Actor.scratchBox.w = Actor.scratchBox.w + 40;
        Actor.scratchBox.y = Actor.scratchBox.y - 20;
        Actor.scratchBox.h = Actor.scratchBox.h + 40;
    }
    
    /**
     * Kinds 1 to 3 are clamped to the world bounds and report contact with an edge. Other kinds
     * move freely and return false.
     */
    public boolean moveSteps(int step) {
        boolean flag = false;
        if (step != 0) {
            
            switch (this.kind) {
                case 1:
                case 2:
                case 3:
                    
                    flag = this.clampMove(step, Actor.world.boundLeft, Actor.world.boundRight);
                    break;
                default:
                    
                    this.setX(this.x + step);
                    break;
            }
        }
        return flag;
    }
    
    public int getScreenX() {
        return Actor.world.toScreenX(this.x);
    }
    
    public int getScreenY() {
        return Actor.world.toScreenY(this.y);
    }
    
    public void setCell(int col, int row) {
        this.setPosition(Actor.toTileX(col), Actor.toTileY(row));
    }
    
    public static int toTileX(int col) {
        return TileLayer.tileToPixel(col);
    }
    
    public static int toTileY(int row) {
        return TileLayer.cellToPixel(row + 1);
    }
    
    public boolean intersectsScratch() {
        return this.getBox().intersects(Actor.scratchBox);
    }
    
    public boolean collidesWith(Rect other) {
        return other.intersects(this.getBox());
    }
    
    public void setBox(int x, int y, int w, int h) {
        this.baseBox.set(x, y, w, h);
        this.boxDirty = true;
    }
    
    public void setBoxFrom(Rect src) {
        this.setBox(src.x, src.y, src.w, src.h);
    }
    
    /**
     * Rebuilt only when boxDirty is set, so every change to x, y, baseBox or transform must set
     * boxDirty or callers get a stale box. A fresh Rect is made each rebuild, so a box returned
     * earlier keeps its old values.
     */
    public Rect getBox() {
        if (this.boxDirty) {
            
            this.boxCache = new Rect(this.baseBox);
            this.boxCache.transform(this.transform);
            this.boxCache.translate(this.x, this.y);
            this.boxDirty = false;
        }
        return this.boxCache;
    }
    
    public int getBoxCenterX() {
        return this.getBox().centerX();
    }
    
    public int getBoxCenterY() {
        return this.getBox().centerY();
    }
    
    public void setImage(Image img, SpriteDataReader sd) {
        this.view = new Sprite(img, sd);
    }
    
    public void setFacing(byte nValue) {
        this.setStateAndFacing(this.state, nValue);
    }
    
    public void setState(byte nValue) {
        this.setStateAndFacing(nValue, this.facing);
    }
    
    /**
     * The change is applied only when the state or the facing differs.
     */
    public void setStateAndFacing(byte aValue, byte bValue) {
        boolean changed = this.state != aValue || this.facing != bValue;
        if (changed) {
            
            this.applyStateChange(aValue, bValue);
        }
    }
    
    /**
     * onStateChange runs before the fields change, so a subclass sees the old state and facing in
     * the fields and the new ones as arguments. Afterwards animTick resets through
     * setMoving(true), and the old state is kept in prevState.
     */
    public void applyStateChange(byte aValue, byte bValue) {
        this.onStateChange(aValue, bValue);
        this.setMoving(true);
        this.prevState = this.state;
        this.facing = bValue;
        this.state = aValue;
    }
    
    /**
     * Dead or hidden actors are skipped. The view is painted at the world position converted to
     * screen coordinates.
     */
    public void draw(Graphics g) {
        if (this.dead) {
            
            return;
        }
        if (!this.visible) {
            
            return;
        }
        if (this.view != null) {
            
            int sx = this.getScreenX();
            int sy = this.getScreenY();
            this.view.paint(g, sx, sy);
        }
    }
    
    public abstract void update();
    
    public abstract void onStateChange(byte newState, byte newFacing);
}
