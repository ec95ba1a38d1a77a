/*
 * A rectangular trigger zone that reports when an actor enters it. Entry means any overlap, or,
 * when checkCrossing is set, a last horizontal move that crossed a zone edge in an allowed
 * direction. readFields loads the delay and the crossing flags from a stream. isLeft gives an
 * answer only while the trigger is disabled.
 */
package game;

import app.text.Rect;

import java.io.DataInputStream;

public class CrossingTrigger extends Npc {
    
    public boolean disabled;
    
    public Rect zone;
    
    public boolean checkCrossing;
    
    public boolean crossesLeft;
    
    public boolean crossesRight;
    
    public CrossingTrigger() {
        
        this.kind2 = 57;
        this.variant = 0;
        this.delay = 0;
        this.zone = new Rect();
        this.checkCrossing = false;
        this.crossesLeft = true;
        this.crossesRight = true;
    }
    
    /**
     * The zone is copied into a new Rect, and disabled is not copied, so it starts false.
     */
    public CrossingTrigger(CrossingTrigger src) {
        
        this.kind2 = 57;
        this.variant = 0;
        this.delay = src.delay;
        this.zone = new Rect(src.zone);
        this.checkCrossing = src.checkCrossing;
        this.crossesLeft = src.crossesLeft;
        this.crossesRight = src.crossesRight;
    }
    
    public void readFields(DataInputStream in) throws Exception {
        this.delay = in.readShort();
        this.checkCrossing = in.readBoolean();
        this.crossesLeft = in.readBoolean();
        this.crossesRight = in.readBoolean();
    }
    
    /**
     * For example, a zone at x 100 with width 40 has edges 100 and 140. A prevX of 95 with x 102
     * passes the left test, and a prevX of 150 with x 138 passes the right test. The box must also
     * overlap the zone.
     */
    public boolean isEntered(Actor a) {
        boolean entered = false;
        if (!this.disabled && a.collidesWith(this.zone)) {
            
            if (!this.checkCrossing) {
                
                entered = true;
            } else {
                
                short currentX = a.x;
                short priorX = a.prevX;
                int left = this.zone.x;
                int right = this.zone.x + this.zone.w;
                if ((this.crossesLeft && priorX < left && currentX >= left) || (this.crossesRight && priorX > right && currentX <= right)) {
                    
                    entered = true;
                }
            }
        }
        return entered;
    }
    
    /**
     * While the trigger is enabled this always returns false.
     */
    public boolean isLeft(Actor a) {
        if (this.disabled) {
            
            return !a.collidesWith(this.zone);
        }
        return false;
    }
}
