package app.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A tile map with a view window. The view (viewX, viewY, viewW, viewH) is in world pixels and is
 * drawn at anchorX, anchorY on the screen; the bounds keep the view inside a part of the map.
 */
public final class TileLayer {
	/**
	 * These are static. Every new TileLayer overwrites them, so all layers and tileToPixel use the
	 * last tile size given.
	 */
	private static int tileWidth = 16;
	private static int tileHeight = 16;

	public int viewX, viewY, viewW, viewH;
	public int anchorX, anchorY;
	public int boundLeft, boundTop, boundRight, boundBottom;

	private TileSheet sheet;
	/** Tile numbers by row and column; 0 is an empty cell, n is tile n - 1 of the sheet. */
	private short[][] cells;

	public TileLayer(int tileWidth, int tileHeight) {
		TileLayer.tileWidth = tileWidth;
		TileLayer.tileHeight = tileHeight;
	}

	public static int tileToPixel(int column) {
		return column * tileWidth;
	}

	public static int cellToPixel(int row) {
		return row * tileHeight;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	/**
	 * Map file: short layer count, short rows, short columns, then per layer rows x columns shorts.
	 */
	public static short[][][] parseMap(byte[] map) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(map));
			// Java evaluates the dimensions left to right, so the reads follow the file order:
			// layers, rows, columns.
			short[][][] layers = new short[in.readShort()][in.readShort()][in.readShort()];
			for (int l = 0; l < layers.length; l++) {
				for (int r = 0; r < layers[l].length; r++) {
					for (int c = 0; c < layers[l][r].length; c++) {
						layers[l][r][c] = in.readShort();
					}
				}
			}
			return layers;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setAnchor(int x, int y, int width, int height) {
		anchorX = x;
		anchorY = y;
		viewW = width;
		viewH = height;
	}

	public void setData(TileSheet sheet, short[][] cells) {
		this.sheet = sheet;
		this.cells = cells;
		resetBounds();
	}

	public void setBounds(int left, int top, int right, int bottom) {
		boundLeft = left;
		boundTop = top;
		boundRight = right;
		boundBottom = bottom;
	}

	/** Bounds back to the whole map. */
	public void resetBounds() {
		// cells needs at least one row. The width is taken from the first row.
		setBounds(0, 0, tileToPixel(cells[0].length), cellToPixel(cells.length));
	}

	public void clampView() {
		// min runs before max, so when the view is wider than the bounds the left bound wins. With
		// bounds 0 to 320 and viewW 240, viewX ends up between 0 and 80.
		viewX = Math.max(boundLeft, Math.min(viewX, boundRight - viewW));
		viewY = Math.max(boundTop, Math.min(viewY, boundBottom - viewH));
	}

	/** A new rect of the view in world pixels. */
	public Rect getViewport() {
		return new Rect(viewX, viewY, viewW, viewH);
	}

	public int toScreenX(int x) {
		return x - viewX + anchorX;
	}

	public int toScreenY(int y) {
		return y - viewY + anchorY;
	}

	public void drawLayer(Graphics g) {
		// Only tiles touching the view are drawn, including the partly shown tile at the far edge.
		// With viewX 20, viewW 240 and 16-pixel tiles, columns 1 to 16 are drawn.
		int c0 = Math.max(0, viewX / tileWidth);
		int r0 = Math.max(0, viewY / tileHeight);
		int c1 = Math.min(cells[0].length - 1, (viewX + viewW) / tileWidth);
		int r1 = Math.min(cells.length - 1, (viewY + viewH) / tileHeight);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				// 0 and negative cells are skipped.
				if (cells[r][c] > 0) {
					sheet.draw(g, cells[r][c] - 1, toScreenX(tileToPixel(c)), toScreenY(cellToPixel(r)));
				}
			}
		}
	}

	public void clear() {
		sheet = null;
		cells = null;
	}
}
