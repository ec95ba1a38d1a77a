package app.text;

/**
 * One laid-out character of a TextLayout line and its RGB colour.
 */
public final class Cell {
	public char ch;
	/**
	 * Held as a packed 0xRRGGBB int.
	 */
	public int color;
}
