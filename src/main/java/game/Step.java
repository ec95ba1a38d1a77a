/*
 * Plain holder for one step's frame code, event, flags, position and slot, with slot starting at
 * -1.
 */
package game;

public class Step {
	public int frameCode;
	public app.text.TreeNode event;
	public boolean visible;
	public boolean enabled;
	public int posX;
	public int posY;
	public boolean active;
	public byte slot;

	public Step() {
		slot = -1;
		active = true;
	}
}
