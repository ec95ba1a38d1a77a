package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.text.SpriteDataReader;

/** Sprite data in SpriteDataReader's layout, for the tests that run off the emulator. */
public final class Sprites {

	/**
	 * Frame i has a 20x20 body box standing on the anchor, the reference point (3, -5) and, where
	 * hits[i] is set, that hit box; each animation lists frame, ticks, frame, ticks...
	 */
	public static SpriteDataReader data(int[][] hits, int[]... animations) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeShort(0);
		// One 20x20 image, then one frame per entry of hits.
		ints(out, 1, 0, 0, 20, 20, hits.length);
		for (int[] hit : hits) {
			ints(out, 1, hit == null ? 1 : 2, 1, -20, 0, -10, 10, 0, -10, -20, 0, -10, -20, 20, 20);
			ints(out, hit == null ? new int[0] : hit);
			ints(out, 3, -5);
		}
		out.writeInt(animations.length);
		for (int[] a : animations) {
			// Pairs of frame and ticks, so half the length.
			out.writeInt(a.length / 2);
			out.writeByte(1);
			// The tick total is written as 0 here; MakeResources.sprite writes the sum.
			ints(out, 0);
			ints(out, a);
		}
		return new SpriteDataReader(bytes.toByteArray());
	}

	private static void ints(DataOutputStream out, int... values) throws IOException {
		for (int v : values) {
			out.writeInt(v);
		}
	}
}
