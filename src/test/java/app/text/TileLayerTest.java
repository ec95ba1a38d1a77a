/*
 * Tests TileLayer's view clamping, bounds and screen mapping on maps parsed from bytes built in
 * place.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TileLayerTest {

	private static TileLayer layer(int rows, int columns) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeShort(rows);
		out.writeShort(columns);
		for (int i = 0; i < rows * columns; i++) {
			out.writeShort(i);
		}
		short[][][] layers = TileLayer.parseMap(bytes.toByteArray());
		// Cells are written 0, 1, 2 and on, row by row, so the first cell of the last row holds
		// (rows - 1) * columns.
		assertEquals(rows - 1, layers[0][rows - 1][0] / columns);
		TileLayer map = new TileLayer(16, 16);
		map.setAnchor(0, 0, 240, 320);
		// The sheet is null; none of these tests draws.
		map.setData(null, layers[0]);
		return map;
	}

	@Test
	public void theViewStaysInsideTheBoundsAndTheMap() throws Exception {
		TileLayer map = layer(20, 60);
		map.viewX = 900;
		map.viewY = -30;
		map.clampView();
		// 60 columns give 960 pixels, so x stops at 960 - 240; the 320-pixel view covers all 20
		// rows, so y stops at 0.
		assertEquals(960 - 240, map.viewX);
		assertEquals(0, map.viewY);
		map.setBounds(416, 0, 720, 320);
		map.viewX = 0;
		map.clampView();
		assertEquals(416, map.viewX);
		assertEquals(16, map.toScreenX(432));
		map.resetBounds();
		assertEquals(960, map.boundRight);
	}

	@Test
	public void theViewportIsACopyInWorldPixels() throws Exception {
		TileLayer map = layer(20, 60);
		map.viewX = 100;
		Rect view = map.getViewport();
		assertEquals(100, view.x);
		view.x -= 20;
		view.w += 40;
		assertEquals(100, map.viewX);
		assertEquals(240, map.getViewport().w);
	}
}
