package app.text;

public final class InputState {
	
	private boolean pressed;
	private boolean released;
	private boolean held;
	
	/**
	 * setPressed and setReleased only raise pending flags; the pressed, released and held values
	 * seen by callers change only in commit.
	 */
	private boolean pressPending;
	private boolean releasePending;
	
	/* Points */
	private int[] prevPressPoint;
	private int[] prevReleasePoint;
	private int[] prevDragPoint;
	private int[] prevLatestPoint;
	private int[] pressPoint;
	private int[] releasePoint;
	private int[] dragPoint;
	private int[] latestPoint;
	
	InputState() {
		int size = 2;
		prevPressPoint = new int[size];
		prevReleasePoint = new int[size];
		prevDragPoint = new int[size];
		prevLatestPoint = new int[size];

		pressPoint = new int[size];
		releasePoint = new int[size];
		dragPoint = new int[size];
		latestPoint = new int[size];
	}
	
	/**
	 * Set touch-press point
	 * 
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public void setPressed(int x, int y) {
		pressPoint[0] = x;
		pressPoint[1] = y;
		latestPoint[0] = x;
		latestPoint[1] = y;
		pressPending = true;
	}
	
	/**
	 * Set touch-release point
	 * 
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public void setReleased(int x, int y) {
		releasePoint[0] = x;
		releasePoint[1] = y;
		latestPoint[0] = x;
		latestPoint[1] = y;
		releasePending = true;
	}
	
	/**
	 * Set touch-drag point
	 * 
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public void setDragged(int x, int y) {
		dragPoint[0] = x;
		dragPoint[1] = y;
		latestPoint[0] = x;
		latestPoint[1] = y;
	}
	
	/**
	 * Latch the pending input into the current state
	 */
	public void commit() {
		int size = 2;
		for (int point = 0; point < size; point++) {
			prevPressPoint[point] = pressPoint[point];
			prevReleasePoint[point] = releasePoint[point];
			prevDragPoint[point] = dragPoint[point];
			prevLatestPoint[point] = latestPoint[point];
		}
		
		// Release is applied after press, so a press and release in the same commit leave held
		// false while both edge flags stay true for that step.
		released = releasePending;
		pressed = pressPending;
		
		if (pressed) {
			held = true;
		}
		
		if (released) {
			held = false;
		}
		
		// Pending flags are cleared so each press or release shows up for one commit only.
		pressPending = false;
		releasePending = false;
	}

	/**
	 * Get the latest input point
	 * @return The last touch point
	 */
	public int[] currentPoint() {
		// Returns the snapshot taken at the last commit rather than the live point, so reads stay
		// fixed between commits. The array is shared, not copied.
		return prevLatestPoint;
	}

	/**
	 * Hit test input region<strong>r</strong>.
	 * @param r hit test area.
	 * @return true hit the rectangle, false otherwise.
	 */
	public boolean hitTest(Rect r) {
		int[] point = currentPoint();
		return r.containsPoint(point[0], point[1]);
	}
	
	/**
	 * Detect whether the specified touch flag is set, or not. 
	 * 
	 * @param type touch type: 0 pressed, 2 released, 3 held
	 * @return true if the flag is set, false otherwise
	 */
	public boolean isFlagSet(int type) {
		// Type 1 is not handled and returns false like any unknown value.
		switch (type) {
		case 0:
			return pressed;
			
		case 2:
			return released;
			
		case 3:
			return held;
			
		default:
			break;
		}
			
		return false;
	}
	
}
