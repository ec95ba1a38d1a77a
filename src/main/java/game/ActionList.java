/*
 * Reads one trigger record from a stream and, when fired, runs each of its stored actions against
 * the game scene, reporting whether any of them took effect. readFrom must run before fire,
 * because fire walks the arrays that readFrom allocates. usesLeft gates each fire and drops by one
 * only after a fire that triggered something.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class ActionList {
    public short triggerId;
    public short usesLeft;
    public short[] actionTypes;
    public short[] actionArgs;
    public byte[] actionValues;
    
    public void readFrom(DataInputStream in) throws IOException {
        this.triggerId = in.readShort();
        this.usesLeft = in.readShort();
        // The count is a signed short, so a negative value makes the array allocation below throw
        // NegativeArraySizeException.
        short n = in.readShort();
        this.actionTypes = new short[n];
        this.actionArgs = new short[n];
        this.actionValues = new byte[n];
        for (int i = 0; i < n; i++) {
            
            this.actionTypes[i] = in.readShort();
            this.actionArgs[i] = in.readShort();
            this.actionValues[i] = in.readByte();
        }
    }
    
    public boolean fire() {
        boolean triggered = false;
        if (this.usesLeft == -1 || this.usesLeft > 0) {
            
            for (int i = 0; i < this.actionTypes.length; i++) {
                
                // Type 51 looks up a quest by its arg in questKeys. Every other type resolves a
                // definition from its type and arg and hands it the byte value.
                if (this.actionTypes[i] == 51) {
                    
                    int idx = GameScene.indexOf((int)this.actionArgs[i], GameScene.getInstance().questKeys);
                    if (idx != -1) {
                        
                        triggered |= GameScene.getInstance().runQuest(idx);
                    }
                } else {
                    
                    Npc def = GameScene.getInstance().findDef(this.actionTypes[i], this.actionArgs[i]);
                    if (def != null) {
                        
                        triggered |= def.handleCase(this.actionValues[i]);
                    }
                }
            }
            // A usesLeft of -1 is never decremented. For example, 2 becomes 1 after a fire that
            // triggered, and 0 blocks any later fire.
            if (triggered && this.usesLeft > 0) {
                
                this.usesLeft = (short)(this.usesLeft - 1);
            }
        }
        return triggered;
    }
}
