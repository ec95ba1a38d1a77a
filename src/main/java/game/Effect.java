/*
 * Effect serves several uses in one class, told apart by kind. Kind 7 item pickups wait in the
 * scene, can blink out after a timeout, and apply their item when the hero's box overlaps them.
 * Kind 11 one-shot sprite effects play until their animation finishes. Kind 11 with kind3 99
 * labels rise for ten updates and then die. A further use holds a target effect and an hp counter,
 * painted through drawTarget. Every instance reads item tables and the hero through one static
 * GameScene reference, and update and draw do nothing once dead is set.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.SpriteDataReader;

public final class Effect
        extends Actor {

    private short posX;
    private short posY;
    private byte actionType;
    private short effectId;
    private byte phase;
    private int timer2;
    public int resIndex;
    public boolean looping;

    /**
     * Shared by every instance and set once, by the first constructor call.
     */
    private static GameScene resources;

    private byte kind3;
    private byte frame;
    private int damage;
    private String text;
    private int color;
    public Effect target;
    public short hp;

    private Effect() {
        if (Effect.resources == null) {
            Effect.resources = GameScene.getInstance();
        }
    }

    public static Effect createBasic() {
        Effect e = new Effect();
        e.kind = 7;

        return e;
    }

    /**
     * Fields come in fixed stream order: delay, item id mapped to a table index, x, y, the action
     * type narrowed to a byte, one ignored short, then the trigger id that playEffect passes to
     * fireTrigger.
     */
    public void readState(DataInputStream dis)
            throws Exception {
        this.delay = dis.readShort();
        int itemId = dis.readInt();
        this.resIndex = resources.getItemIndex(itemId);
        this.posX = dis.readShort();
        this.posY = dis.readShort();
        this.actionType = (byte) dis.readShort();

        // Read and discarded so that effectId is taken from the right place in the stream.
        dis.readShort();

        this.effectId = dis.readShort();
    }

    /**
     * Uses values stored by readState, so it must run after it. On a fresh effect the phase is 0,
     * so setPhase(1) runs and timer2 stays 0, which means phase 1 never expires.
     */
    public void start() {
        this.setFacing(actionType);
        this.gotoFrame(resources.itemBoxFrames[this.resIndex]);
        this.setCell(this.posX, this.posY);
        this.timer2 = 0;
        this.setPhase((byte) 1);
        this.looping = true;
    }

    public static Effect fromResource(int id) {
        Effect e = new Effect();

        e.kind = 7;

        GameScene gr = GameScene.getInstance();
        e.resIndex = gr.getItemIndex(id);

        return e;
    }

    /**
     * When expires is true the pickup lasts 60 ticks in phase 1, then 30 blinking ticks in phase 2,
     * then disappears.
     */
    public void setup(int x, int y, byte facing, boolean expires) {
        // Order matters: setPhase(1) zeroes timer2 on a fresh pickup, so the 60 has to be assigned
        // afterwards.
        this.setFacing(facing);

        this.gotoFrame(resources.itemBoxFrames[this.resIndex]);

        this.setPosition(x, y);

        this.setPhase((byte) 1);

        this.looping = false;

        if (expires) {
            // Example: 60 updates in phase 1, then setPhase(2) sets 30 more, giving 90 updates
            // before dead is set.
            this.timer2 = 60;
        }
    }

    /**
     * Applies the pickup by item kind; kinds other than 3, 5 and 9 only fire the pickup trigger.
     */
    public void playEffect() {
        Hero player = resources.hero;

        // The amount comes from the item table at resIndex; fireTrigger below runs for every kind
        // before the pickup is marked dead.
        int amount = resources.getItemEffect(this.resIndex);

        switch (resources.itemKinds[this.resIndex]) {
            case 3:
                player.addStamina(amount);
                break;
            case 5:
                player.addStamina2(amount);
                break;
            case 9:
                player.reset();
                break;
        }

        resources.fireTrigger(this.effectId);

        this.dead = true;
    }

    /**
     * Only a real change resets the timer, so asking again for the current phase keeps its
     * countdown running.
     */
    private void setPhase(byte newPhase) {
        if (this.phase != newPhase) {
            switch (newPhase) {
                case 1:
                    this.timer2 = 0;
                    break;
                case 2:
                    this.timer2 = 30;
            }

            this.phase = newPhase;
        }
    }

    public void onStateChange(byte oldState, byte newState) {
        // Kind 11 effects show their own frame field, which createByType sets to 0; pickups use
        // their item's view frame.
        if (this.kind == 11) {
            this.view.setFrame(this.frame);
        } else {
            this.view.setFrame(resources.itemViewFrames[this.resIndex]);
        }

        this.startLeft(newState);
    }

    public void update() {
        if (this.dead) {
            return;
        }
        if (this.kind == 11) {
            // Clearing moving right before the check below makes the sprite advance one step on
            // each update.
            this.setMoving(false);

            // floating number/text rises until its timer runs out
            if (this.kind3 == 99) {
                this.setY(this.y - 3);
                --this.timer2;
                if (this.timer2 <= 0) {
                    this.dead = true;
                }
            } else {
                // Sprite effects die once their animation reports done, not on a timer.
                if (this.view.isAnimationDone()) {
                    this.dead = true;
                }
                if (!this.moving) {
                    this.view.advance();
                }
            }
        } else {
            this.updatePhase();
        }
    }

    private void updatePhase() {
        switch (this.phase) {
            case 1:
                // A timer of 0 in phase 1 means no expiry, because counting happens only while the
                // value is positive.
                if (this.timer2 > 0) {
                    --this.timer2;

                    if (this.timer2 <= 0) {
                        this.setPhase((byte) 2);
                    }
                }

                break;
            case 2:
                if (this.timer2 > 0) {
                    --this.timer2;

                    if (this.timer2 <= 0) {
                        this.dead = true;
                    }
                }
        }

        // Collision is tested after the countdown, so a pickup that expired this tick cannot be
        // collected.
        if (!this.dead) {
            Actor player = resources.hero;

            if (this.collidesWith(player.getBox())) {
                this.playEffect();
                int xx = player.getBoxCenterX();
                int yy = player.getBoxCenterY();
                // Type 34 selects sprite set 0 in createByType and is placed at the centre of the
                // hero's box.
                GameScene.addEffect((byte) 34, player.facing, xx,
                        yy);
                this.dead = true;
            }
        }
    }

    public void draw(Graphics g) {
        if (this.dead) {
            return;
        }
        if (this.kind == 11) {
            switch (this.kind3) {
                case 99:
                    this.drawText(g);
                    break;
                default:
                    super.draw(g);
            }

        } else {
            this.drawBlink(g);
        }
    }

    private void drawBlink(Graphics g) {
        boolean f = true;

        if (this.phase == 2) {
            // Odd counts hide the sprite, so it flickers on alternate updates during the last 30.
            if ((this.timer2 % 2) == 0) {

                f = true;
            } else {
                f = false;
            }
        }

        if (f) {
            super.draw(g);
        }
    }

    /**
     * Types 34, 35 and 47 select effect sprite sets 0, 1 and 2; any other type returns null.
     */
    private static Effect createByType(byte type) {
        Effect e = new Effect();

        e.kind = 11;
        e.kind3 = type;

        Image src = null;
        SpriteDataReader readSpriteData = null;

        int frame = 0;

        switch (e.kind3) {
            case 34:
                frame = 0;
                break;
            case 35:
                frame = 1;
                break;
            case 47:
                frame = 2;
                break;
            default:
                return null;
        }

        src = GameScene.effectImages[frame];
        readSpriteData = GameScene.effectSprites[frame];

        // every effect type starts from the first frame of its sprite set
        e.frame = 0;
        e.setImage(src, readSpriteData);
        e.setState((byte) 1);
        e.resetToStart();

        return e;
    }

    public static Effect createWithFrame(byte type, byte frame, int x, int y) {
        Effect e = createByType(type);
        e.kind = 11;

        e.setFacing(frame);
        e.setPosition(x, y);

        return e;
    }

    /**
     * The timer of 10 and the rise of 3 per update lift the label 30 units before it dies.
     */
    public static Effect createDamageNumber(int damage, int x, int y, int color) {
        Effect e = new Effect();
        e.color = color;
        e.kind = 11;
        e.kind3 = 99;
        e.damage = damage;
        e.setPosition(x, y);
        e.dead = false;
        e.timer2 = 10;

        return e;
    }

    public static Effect createText(String text, int x, int y, int color) {
        Effect e = new Effect();
        e.color = color;
        e.kind = 11;
        e.kind3 = 99;
        e.text = text;
        e.setPosition(x, y);
        e.dead = false;
        e.timer2 = 10;
        return e;
    }

    private void drawText(Graphics g) {
        g.setColor(this.color);

        String label = "";

        // Non-empty text takes priority over damage. Otherwise damage 5 draws "+5", 0 draws "0"
        // and -5 draws "-5".
        if ((this.text != null) && (!this.text.equals(""))) {
            label = text;
        } else {
            if (this.damage > 0) {
                label = "+" + this.damage;
            } else {
                label = new StringBuffer().append("").append(new Integer(this.damage)).toString();
            }
        }

        // 33 is HCENTER plus BOTTOM, so the label's bottom centre sits at the screen position.
        g.drawString(label, this.getScreenX(), this.getScreenY(), 33);
    }

    public static Effect createEmpty() {
        Effect e = new Effect();
        e.target = null;
        e.hp = 0;

        return e;
    }

    /**
     * Returns -1 when there is no target, otherwise the target's resIndex.
     */
    public int getTargetId() {
        if (this.target == null) {
            return -1;
        }
        return this.target.resIndex;
    }

    /**
     * Zero clears the target; any other value, negative ones included, keeps it.
     */
    public void setHp(int hp2) {
        this.hp = (short) hp2;
        if (this.hp == 0) {
            this.target = null;
        }
    }

    public void reduceHp(int v) {
        // An hp of -1 is left unchanged by damage.
        if (this.hp == -1) {
            return;
        }

        this.hp -= v;
        // Clamps at 0, so isDead holds after overkill: for example, hp 5 minus 8 ends at 0 and the
        // target is cleared.
        if (this.hp <= 0) {
            this.hp = 0;
            this.target = null;
        }

    }

    public int getHp() {
        return this.hp;
    }

    public void drawTarget(Graphics g) {
        if (this.target == null) {
            return;
        }


        // The target is painted at this effect's position, and its animation advances once per
        // draw call.
        this.target.view.paint(g, this.x,
                this.y);


        this.target.view.advance();
    }

    /**
     * Depends only on hp, not on the dead flag that update and draw check.
     */
    public boolean isDead() {
        return this.hp == 0;
    }

}
