/*
 * Turns strings into lines of colored Cell objects, measures them, splits them into pages and
 * draws them character by character. wrapLines builds the lines, reading color escapes from the
 * static table set by registerEscapeCodes, which must be filled before wrapping for escapes to
 * count. setLines must run before drawing, as drawLines reads the per-line widths and total height
 * it stores. The cursor methods move a vertical position relative to the bounds rectangle, and
 * drawWithBlink keeps a blink counter before drawing.
 */
package app.text;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	private Font font;
	private int letterSpacing;
	private int lineSpacing;
	public int totalHeight;
	public int color = 0xFFFFFF;
	private Vector[] lines;
	private short[] lineWidths;
	private Rect bounds = new Rect();
	private int cursorY;
	private int blinkCounter;
	private int blinkPeriod;
	private boolean blinkOn;
	private byte blinkDuration;
	private static Hashtable escapeCodes;

	public TextLayout(Font font, int charSpacing, int lineSpacing, int color) {
		this.font = font;
		this.letterSpacing = charSpacing;
		this.lineSpacing = lineSpacing;
		this.color = color;
	}

	/**
	 * Each line's width adds letterSpacing after every character, the last one included, and is
	 * stored as a short.
	 */
	public void setLines(Vector[] vctLines) {
		lines = vctLines;
		lineWidths = new short[vctLines.length];

		for (int i = 0; i < vctLines.length; i++) {
			for (int j = 0; j < vctLines[i].size(); j++) {
				Cell cell = (Cell) vctLines[i].elementAt(j);
				lineWidths[i] += (short) (font.charWidth(cell.ch) + letterSpacing);
			}
		}

		// n lines take n heights and n - 1 gaps: 3 lines of height 12 with spacing 2 give 40.
		totalHeight = vctLines.length * font.getHeight() + (vctLines.length - 1) * lineSpacing;
	}

	public Vector[] wrap(String text, int maxWidth) {
		return wrapLines(new String[]{
			text
		}, maxWidth);
	}

	// A backslash followed by a registered two-character code switches the color of the following characters.
	public Vector[] wrapLines(String[] text, int maxWidth) {
		// Each input string starts in the layout's default color and always ends at least one
		// line, possibly empty.
		Vector lines = new Vector();

		for (int i = 0; i < text.length; i++) {
			int currentColor = color;
			Vector line = new Vector();
			int lineWidth = 0;
			String element = text[i];
			int pos = 0;

			for (int j = element.length(); pos < j; pos++) {
				char ch = element.charAt(pos);
				Integer escapeColor = null;

				if (ch == '\n') {
					lines.addElement(line);
					line = new Vector();
					lineWidth = 0;
				} else {
					if (ch == '\\') {
						escapeColor = lookupEscape(element, pos + 1);
					}

					if (escapeColor != null) {
						currentColor = escapeColor.intValue();
						// Skips the two code characters; the loop's own increment then skips the
						// backslash, so no escape character becomes a Cell.
						pos += 2;
					} else {
						Cell cell = new Cell();
						cell.color = currentColor;
						cell.ch = ch;
						lineWidth += font.charWidth(ch);

						// Width is checked without letterSpacing; the overflowing character starts
						// the next line, but a character on an empty line stays so a very wide one
						// cannot loop.
						if (lineWidth > maxWidth && line.size() > 0) {
							lines.addElement(line);
							line = new Vector();
							lineWidth = font.charWidth(ch);
						}

						line.addElement(cell);
					}
				}
			}

			lines.addElement(line);
		}

		Vector[] vctLines = new Vector[lines.size()];

		for (int m = 0; m < vctLines.length; m++) {
			vctLines[m] = (Vector) lines.elementAt(m);
		}

		return vctLines;
	}

	public Vector[][] paginate(Vector[] lines, int availableHeight) {
		Vector pages = new Vector();
		// Each line needs its height plus one gap; a page holds at least one line, so every chunk
		// advances.
		int maxLines = Math.max(1, availableHeight / (lineSpacing + font.getHeight()));
		int lineIndex = 0;

		while (lineIndex < lines.length) {
			int length = lines.length - lineIndex;
			Vector[] chunk;

			if (length > maxLines) {
				chunk = new Vector[maxLines];
			} else {
				chunk = new Vector[length];
			}

			for (int i = 0; i < chunk.length; i++) {
				chunk[i] = lines[lineIndex++];
			}

			pages.addElement(chunk);
		}

		Vector[][] page = new Vector[pages.size()][];

		for (int j = 0; j < page.length; j++) {
			page[j] = (Vector[]) pages.elementAt(j);
		}

		return page;
	}

	public void setBounds(int x, int y, int width, int height) {
		bounds.set(x, y, width, height);
	}

	public Rect getBounds() {
		return bounds;
	}

	public int getCursorY() {
		return cursorY;
	}

	public void resetCursor() {
		// Places the cursor at the bottom edge of the bounds.
		cursorY = bounds.y + bounds.h;
	}

	public void centerCursor() {
		cursorY = bounds.y + bounds.h / 2;
	}

	public void advanceCursor(int dy) {
		cursorY += dy;
	}

	public boolean isBeyondBounds() {
		// True once the whole text block, starting at the cursor, lies above the top of the
		// bounds.
		return cursorY + totalHeight < bounds.y;
	}

	public void startBlink() {
		// Sets the counter past the switch-on threshold that drawWithBlink checks.
		blinkCounter = blinkPeriod + blinkDuration + 1;
		blinkOn = true;
	}

	public boolean isBlinkOn() {
		return blinkOn;
	}

	public void drawWithBlink(Graphics g, int x, int y, int anchor, Rect subBounds) {
		// The counter only runs while the blink is off; passing blinkPeriod - 1 + blinkDuration
		// turns it on.
		if (!blinkOn && ++blinkCounter > blinkPeriod - 1 + blinkDuration) {
			startBlink();
		}

		drawLines(g, x, y, anchor, subBounds);
	}

	private void drawLines(Graphics g, int x, int y, int anchor, Rect subBounds) {
		int charAnchor = Graphics.BOTTOM | Graphics.LEFT;
		// lineY is the top of the current line; characters are anchored at its bottom edge.
		int lineY = ResourceLoader.alignY(y, totalHeight, anchor, font);
		int clipTop = Integer.MIN_VALUE;
		int clipBottom = Integer.MAX_VALUE;

		if (subBounds != null) {
			clipTop = subBounds.y;
			clipBottom = subBounds.y + subBounds.h;
		}

		for (int i = 0; i < lines.length; i++) {
			boolean visible = true;

			// Lines fully below or above subBounds are not drawn, but their x and y still advance
			// so later lines keep their places.
			if (lineY > clipBottom) {
				visible = false;
			}

			// Each line is aligned by its own width, so centered text centers line by line.
			int lineX = ResourceLoader.alignX(x, lineWidths[i], anchor);
			int lineBottom = lineY + font.getHeight();

			if (lineBottom < clipTop) {
				visible = false;
			}

			int charX = lineX;
			Vector line = lines[i];

			for (int j = 0, count = line.size(); j < count; j++) {
				Cell cell = (Cell) line.elementAt(j);
				int width = font.charWidth(cell.ch);
				if (visible) {
					g.setColor(cell.color);
					g.drawChar(cell.ch, charX, lineBottom, charAnchor);
				}
				charX += width + letterSpacing;
			}

			lineY = lineBottom + lineSpacing;
		}
	}

	/**
	 * Replaces any earlier table; the loop runs over values, so keys needs at least as many
	 * entries, and only two-character keys can match.
	 */
	public static final void registerEscapeCodes(String[] keys, int[] values) {
		escapeCodes = new Hashtable();

		for (int i = 0; i < values.length; i++) {
			escapeCodes.put(keys[i], new Integer(values[i]));
		}
	}

	private static final Integer lookupEscape(String text, int pos) {
		// No table, or fewer than two characters after the backslash, means the backslash is drawn
		// as text.
		if (escapeCodes == null || pos + 2 > text.length()) {
			return null;
		}
		String code = text.substring(pos, pos + 2);
		return (Integer) escapeCodes.get(code);
	}
}
