/*
 * Cuts an image into equal tiles, numbered row by row from 0, and draws one of them untransformed
 * at a screen point.
 */
package app.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal tiles, numbered row by row from 0.
 */
public final class TileSheet {
	private Image image;
	private int tileWidth;
	private int tileHeight;
	private int columns;

	private TileSheet(Image image, int tileWidth, int tileHeight) {
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		columns = image.getWidth() / tileWidth;
	}

	public static TileSheet fromTileSize(Image image, int tileWidth, int tileHeight) {
		return new TileSheet(image, tileWidth, tileHeight);
	}

	public static TileSheet fromTileCount(Image image, int columns, int rows) {
		return new TileSheet(image, image.getWidth() / columns, image.getHeight() / rows);
	}

	public void draw(Graphics g, int tile, int x, int y) {
		// The % and * operators share precedence and bind left to right, so with 4 columns of
		// 16-pixel tiles, tile 5 is read from sx 16, sy 16.
		int sx = tile % columns * tileWidth;
		int sy = tile / columns * tileHeight;
		g.drawRegion(image, sx, sy, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
