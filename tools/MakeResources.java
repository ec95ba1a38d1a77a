import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the game's resource archives r0.xdf ... r15.xdf into the folder given as the argument.
 * The build runs it (pom.xml). Art is blank: plain one-colour PNGs. The data is the smallest set
 * that runs every job: grid 1_1 with the hero's start, an enemy, an item, a text box, a spawner
 * with one wave, camera bounds and a door; grid 1_2 with the boss and the quest that ends the game.
 * Positions are in 16-pixel tiles; row 19 is the ground, so actors stand on row 18.
 */
public class MakeResources {

	/**
	 * Row 19 is the ground, so an actor's feet sit at 19 * 16 = 304 pixels.
	 */
	static final int ROW = 18;

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();

		// Order here does not matter; archive sorts by the names' hash.
		Map<String, byte[]> r0 = new TreeMap<>();
		r0.put("GLogo.png", png(120, 60, 0xFFFFFF));
		for (int i = 0; i < 6; i++) {
			// 0x4060C0 + i * 0x101000 stays within each channel for i up to 5: the last is
			// 0x90B0C0.
			r0.put("logo" + i + ".png", png(40, 40, 0x4060C0 + i * 0x101000));
		}
		r0.put("bg.png", png(240, 320, 0x102040));
		r0.put("logo51.png", png(40, 40, 0xC0C040));
		r0.put("logo52.png", png(40, 40, 0xC04040));
		r0.put("logoEnd.png", png(200, 100, 0xE0C080));
		archive(dir, "r0", r0);

		Map<String, byte[]> r1 = new TreeMap<>();
		r1.put("menu.png", png(48, 16, 0xE0B030));
		// Nine frames with only the body box.
		r1.put("menu.sprite", sprite(48, 16, -24, -8, new int[9][], new int[][] { { 0, 1 } }));
		r1.put("ui12.png", png(120, 40, 0x806040));
		r1.put("ui12.sprite", sprite(120, 40, -60, -20, new int[1][], new int[][] { { 0, 1 } }));
		r1.put("ui24.png", png(8, 8, 0xFFFF00));
		r1.put("ui24.sprite", sprite(8, 8, -4, -4, new int[1][], new int[][] { { 0, 1 } }));
		r1.put("uif10.png", png(10, 120, 0xFFFFFF));
		r1.put("ui48.png", png(24, 24, 0x40A0E0));
		r1.put("ui49.png", png(40, 12, 0xA0A0A0));
		r1.put("ui50.png", png(8, 8, 0xA0A0A0));
		r1.put("mainBg.png", png(240, 320, 0x203050));
		r1.put("mainBg.sprite", sprite(240, 320, -120, -160, new int[1][], new int[][] { { 0, 1 } }));
		archive(dir, "r1", r1);

		Map<String, byte[]> r2 = new TreeMap<>();
		r2.put("bg.png", png(48, 304, 0x304860));
		r2.put("bg.sprite", sprite(48, 304, 0, -288, new int[1][], new int[][] { { 0, 1 } }));
		archive(dir, "r2", r2);

		archive(dir, "r5", stages());

		// The hero: frame 1 hits in front (the art faces right). Animations by Hero.onStateChange:
		// 0 idle, 1 walk, 2 hurt, 3 dying, 4 dead, 5-7 the combo, 8 the skill, 10 defend.
		Map<String, byte[]> r6 = new TreeMap<>();
		r6.put("player1.png", png(24, 40, 0xE03030));
		// The hit box starts 8 pixels in front of the anchor, as the art faces right.
		r6.put("player1.sprite", sprite(24, 40, -12, -40, new int[][] { null, { 8, -32, 24, 20 } }, new int[][] {
				{ 0, 1 }, { 0, 1 }, { 0, 4 }, { 0, 6 }, { 0, 6 },
				{ 0, 2, 1, 1, 0, 2 }, { 0, 2, 1, 1, 0, 2 }, { 0, 2, 1, 1, 0, 2 },
				{ 0, 2, 1, 1, 0, 1, 1, 1, 0, 2 }, { 0, 1 }, { 0, 1 } }));
		archive(dir, "r6", r6);

		// The enemy (art faces left): 0 stand, 1 walk, 2 hurt, 3 dying, 4 dead, 5 attack.
		Map<String, byte[]> r7 = new TreeMap<>();
		r7.put("emy8.png", png(24, 32, 0x3050E0));
		// The hit box starts at -30, in front of an enemy whose art faces left.
		r7.put("emy8.sprite", sprite(24, 32, -12, -32, new int[][] { null, { -30, -26, 22, 18 } }, new int[][] {
				{ 0, 4 }, { 0, 4 }, { 0, 3 }, { 0, 4 }, { 0, 4 }, { 0, 3, 1, 1, 0, 3 } }));
		archive(dir, "r7", r7);

		// The boss (art faces left), animations by ActorController.onStateChange: 0 stand, 1 walk,
		// 2 hurt, 3 dying, 4 dead, 5 wind-up, 6 strike, 7 and 8 unused moves.
		Map<String, byte[]> r8 = new TreeMap<>();
		r8.put("boss1.png", png(40, 48, 0x9030C0));
		r8.put("boss1.sprite", sprite(40, 48, -20, -48, new int[][] { null, { -50, -40, 32, 30 } }, new int[][] {
				{ 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1, 0, 1, 0, 1, 0, 1 }, { 0, 1 },
				{ 0, 1, 0, 1, 0, 1 }, { 0, 1, 1, 1, 0, 1 }, { 0, 1 }, { 0, 1 } }));
		archive(dir, "r8", r8);

		// e1..e3: the pick-up, the unused and the hit effects; p1..p3: the item pictures.
		Map<String, byte[]> r10 = new TreeMap<>();
		for (int i = 1; i <= 3; i++) {
			r10.put("e" + i + ".png", png(12, 12, 0xFFFFA0));
			r10.put("e" + i + ".sprite", sprite(12, 12, -6, -12, new int[1][], new int[][] { { 0, 3 } }));
			r10.put("p" + i + ".png", png(12, 12, 0x30E030));
			r10.put("p" + i + ".sprite", sprite(12, 12, -6, -12, new int[1][], new int[][] { { 0, 1 } }));
		}
		archive(dir, "r10", r10);

		archive(dir, "r15", tables());
	}

	/** The tables read while loading (GameCanvas.runLoadStep). */
	static Map<String, byte[]> tables() throws IOException {
		Map<String, byte[]> r15 = new TreeMap<>();
		// bossType.std: id, sprite set, damage, knock-back, first frame.
		Out o = new Out();
		o.shorts(1, 1, 1, 2, 4, 0);
		r15.put("bossType.std", o.bytes());
		// enemyType.std: key, image 8, sprite 8 (emy8).
		o = new Out();
		o.writeShort(1);
		o.writeInt(1001);
		o.shorts(8, 8);
		r15.put("enemyType.std", o.bytes());
		// enemyData.std: id 1 of type 1001 with 12 stamina, 2 damage, no death trigger, drop
		// package 1, a patrol of 3 tiles each side, no attack range and name 0.
		o = new Out();
		o.shorts(1, 1);
		o.writeInt(1001);
		o.shorts(12, 2, 0);
		o.writeInt(1);
		// A patrol of 3 tiles is 48 pixels.
		o.shorts(3, 0, 0);
		r15.put("enemyData.std", o.bytes());
		// enemyGroup.std: group 1, 10 ticks apart, two of enemy 1.
		o = new Out();
		o.shorts(1, 1, 10, 2, 1, 1);
		r15.put("enemyGroup.std", o.bytes());
		// enemyFactory.std: factory 1 runs its one group once, all of it, at two places.
		o = new Out();
		o.shorts(1, 1);
		o.writeByte(3);
		o.shorts(0);
		o.writeByte(2);
		o.writeByte(3);
		o.shorts(1, 1, 2, 2);
		// The two places: tiles 33 and 40 on the standing row, facing 3.
		o.shorts(33, ROW);
		o.writeByte(3);
		o.shorts(40, ROW);
		o.writeByte(3);
		r15.put("enemyFactory.std", o.bytes());
		// propType.std: item 103465 heals (kind 3) 5, drawn with sprite set p1.
		o = new Out();
		o.writeShort(1);
		o.writeInt(103465);
		o.writeUTF("回复药");
		o.shorts(3, 1, 1, 1);
		o.writeUTF("回复体力");
		o.writeShort(1);
		o.writeInt(5);
		r15.put("propType.std", o.bytes());
		// package.std: package 1 always drops item 103465.
		o = new Out();
		o.writeShort(1);
		o.writeInt(1);
		o.writeShort(1);
		o.writeInt(103465);
		o.writeShort(100);
		r15.put("package.std", o.bytes());
		return r15;
	}

	/** The two grids and their tables, text and map. */
	static Map<String, byte[]> stages() throws IOException {
		Map<String, byte[]> r5 = new TreeMap<>();
		r5.put("tiles.png", png(16, 16, 0x806030));
		// 60 columns for grid 1_1 (960 pixels), 40 for grid 1_2 (640).
		r5.put("m1_1.map", map(60));
		r5.put("m1_2.map", map(40));

		// Grid 1_1: start 1 at tile 3, an enemy at 12, a healing item at 8.
		Out o = new Out();
		o.writeUTF("tiles.png");
		o.writeUTF("m1_1.map");
		o.writeShort(1);
		o.writeUTF("t1_1.txt");
		o.writeShort(1);
		o.writeUTF("q1_1.tbl");
		o.writeShort(1);
		o.writeUTF("l1_1.tbl");
		o.writeBoolean(true);
		o.writeByte(1);
		o.shorts(0);
		o.writeBoolean(false);
		o.shorts(1, 0, 1, 12, ROW);
		o.writeByte(3);
		o.shorts(1, 0);
		o.writeInt(103465);
		o.shorts(8, ROW, 4, 0, 0);
		r5.put("m1_1.gdf", o.bytes());

		o = new Out();
		o.shorts(1, 1, 2);
		o.writeUTF("圣殿祸起/击败魔物，走出圣殿。");
		o.writeUTF("按确定键继续。");
		r5.put("t1_1.txt", o.bytes());

		o = new Out();
		o.shorts(0, 0);
		r5.put("q1_1.tbl", o.bytes());

		// Triggers: 10 shows text 1; 20 locks the camera and starts spawner 1; 21, which the
		// spawner fires when its wave is over, frees the camera.
		o = new Out();
		o.shorts(3);
		o.shorts(10, 1, 1, 23, 1);
		o.writeByte(1);
		o.shorts(20, 1, 2, 22, 1);
		o.writeByte(1);
		o.shorts(50, 1);
		o.writeByte(1);
		o.shorts(21, 1, 1, 22, 1);
		o.writeByte(2);
		// One crossing zone definition (kind 57), id 5, that this grid does not use.
		o.shorts(1, 5);
		o.write(new byte[3]);
		spawnPoint(o, 1);
		o.shorts(0);
		o.shorts(2);
		// As in l1_2.tbl, each kind-12 zone is followed by the trigger it fires: tile 5 fires 10,
		// tile 30 fires 20.
		npc(o, 12, 1, 5, 0, 5, ROW);
		o.shorts(10, 0);
		npc(o, 12, 2, 30, 0, 30, ROW);
		o.shorts(20, 0);
		o.shorts(1);
		// StageChangeTest walks into the object over tiles 57 and 58 to change grid.
		npc(o, 14, 1, 57, 0, 58, ROW);
		o.writeBoolean(true);
		o.writeByte(1);
		o.writeByte(2);
		o.shorts(2, 0);
		o.shorts(1);
		npc(o, 22, 1, 26, 0, 44, ROW + 1);
		o.shorts(1);
		o.shorts(23, 1, 0, 1);
		o.writeBoolean(false);
		o.shorts(1);
		o.writeBoolean(true);
		o.shorts(0, 0, 1);
		o.shorts(1);
		npc(o, 50, 1, 30, 0, 44, ROW + 1);
		o.shorts(1, 37, ROW - 1, 0);
		o.writeBoolean(false);
		o.shorts(1, 21);
		r5.put("l1_1.tbl", o.bytes());

		// Grid 1_2: start 2 at tile 3, the boss at 25.
		o = new Out();
		o.writeUTF("tiles.png");
		o.writeUTF("m1_2.map");
		o.shorts(0, 1);
		o.writeUTF("q1_2.tbl");
		o.writeShort(1);
		o.writeUTF("l1_2.tbl");
		o.writeBoolean(true);
		o.writeByte(2);
		o.shorts(1, 1);
		o.writeBoolean(true);
		o.shorts(1, 1, 25, ROW, 3, 0, 3, 0, 0);
		o.writeInt(0);
		o.shorts(0, 40, 0, 0);
		o.shorts(0, 0);
		r5.put("m1_2.gdf", o.bytes());

		// Quest 1: freeze the hero, walk it to tile 38, then item event 1 ends the game.
		o = new Out();
		o.shorts(1, 1, 3, 1);
		o.writeBoolean(false);
		o.writeShort(2);
		o.writeBoolean(false);
		o.writeShort(3);
		o.writeBoolean(false);
		o.writeShort(3);
		o.writeInt(1);
		o.shorts(0x04, 1);
		o.writeInt(1);
		o.writeInt(2);
		o.shorts(0x01, 4);
		o.writeInt(38);
		o.writeInt(0);
		o.writeInt(2);
		o.writeInt(0);
		o.writeInt(3);
		o.shorts(0x24, 1);
		o.writeInt(1);
		r5.put("q1_2.tbl", o.bytes());

		// Trigger 30 runs quest 1; the zone at tile 36 fires it.
		o = new Out();
		o.shorts(1, 30, 1, 1, 51, 1);
		o.writeByte(0);
		o.shorts(0);
		spawnPoint(o, 2);
		o.shorts(0);
		o.shorts(1);
		npc(o, 12, 1, 36, 0, 36, ROW);
		o.shorts(30, 0);
		o.shorts(0, 0, 0, 0);
		r5.put("l1_2.tbl", o.bytes());
		return r5;
	}

	/** One start point (kind 55) with this id at tile 3, facing right. */
	static void spawnPoint(Out o, int id) throws IOException {
		o.shorts(1, id, 0, 3, ROW);
		o.writeByte(4);
	}

	/** A map object's type and header: id, no sprite, and the tile rectangle x0,y0 - x1,y1. */
	static void npc(Out o, int type, int id, int x0, int y0, int x1, int y1) throws IOException {
		o.shorts(type, id, 0, 1);
		o.writeBoolean(false);
		o.writeShort(1);
		o.writeBoolean(true);
		o.shorts(2, 2, x0, y0, 2, x1, y1, 0);
	}

	/** One layer of 20 rows, ground (tile 1) on the last row. */
	static byte[] map(int columns) throws IOException {
		Out o = new Out();
		o.shorts(1, 20, columns);
		for (int r = 0; r < 20; r++) {
			for (int c = 0; c < columns; c++) {
				// Tile 1 on row 19 only; every other cell is 0.
				o.writeShort(r == 19 ? 1 : 0);
			}
		}
		return o.bytes();
	}

	/**
	 * A sprite of one w x h picture drawn at x, y from the anchor. Frame i's block 0 is the body
	 * box; hits[i], where set, is its hit box. Each animation lists frame, ticks, frame, ticks...
	 */
	static byte[] sprite(int w, int h, int x, int y, int[][] hits, int[][] animations) throws IOException {
		Out o = new Out();
		o.writeInt(0);
		o.writeByte(0);
		o.writeByte(0);
		o.ints(1, 0, 0, w, h);
		o.writeInt(hits.length);
		for (int[] hit : hits) {
			o.ints(1, hit == null ? 1 : 2, 0, y, y + h, x, x + w);
			o.ints(0, x, y, 0);
			o.ints(x, y, w, h);
			if (hit != null) {
				o.ints(hit);
			}
		}
		o.writeInt(animations.length);
		for (int[] a : animations) {
			// Each pair is frame and ticks, so half the array.
			o.writeInt(a.length / 2);
			o.writeByte(1);
			// The tick total goes after the frame count: { 0, 2, 1, 1, 0, 2 } gives 5.
			int total = 0;
			for (int i = 1; i < a.length; i += 2) {
				total += a[i];
			}
			o.writeInt(total);
			o.ints(a);
		}
		return o.bytes();
	}

	/** A PNG of one colour, RGB with 8 bits a sample. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(pixels);
		for (int r = 0; r < h; r++) {
			// Every scanline starts with PNG filter type 0 (None).
			z.write(0);
			for (int c = 0; c < w; c++) {
				// write keeps the low 8 bits, so the shifts give red, green and blue.
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		// Closing finishes the deflate stream before its bytes are read.
		z.close();
		Out ihdr = new Out();
		ihdr.ints(w, h);
		// Bit depth 8, colour type 2 (RGB), default compression and filter, no interlace.
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		Out o = new Out();
		// The PNG signature; -119 is the byte 0x89.
		o.write(new byte[] { -119, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(o, "IHDR", ihdr.bytes());
		chunk(o, "IDAT", pixels.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.bytes();
	}

	static void chunk(Out o, String type, byte[] data) throws IOException {
		// PNG's CRC covers the chunk type and data, not the length.
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		// The cast keeps the CRC's low 32 bits as the signed int writeInt takes.
		o.writeInt((int) crc.getValue());
	}

	/**
	 * Writes an .xdf archive: "XDF", version 256, the entry count and an unused int, then per entry
	 * the name's hash, size, offset and type 0 (raw), sorted by hash, then the entries in that order.
	 */
	static void archive(File dir, String name, Map<String, byte[]> entries) throws IOException {
		// Entries are keyed by String.hashCode, where put would replace an entry on a clash, so a
		// clash throws instead; the TreeMap also sorts the index by hash.
		TreeMap<Integer, byte[]> byHash = new TreeMap<>();
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			if (byHash.put(e.getKey().hashCode(), e.getValue()) != null) {
				throw new IOException("two names with one hash in " + name);
			}
		}
		Out o = new Out();
		o.writeUTF("XDF");
		o.ints(256, byHash.size(), 0);
		// Header: writeUTF of "XDF" is 5 bytes plus three ints, 17; each index entry is three ints
		// and a byte, 13. Two entries start data at 43.
		int offset = 17 + 13 * byHash.size();
		for (Map.Entry<Integer, byte[]> e : byHash.entrySet()) {
			o.ints(e.getKey(), e.getValue().length, offset);
			o.writeByte(0);
			offset += e.getValue().length;
		}
		// Data follows in the index's hash order, matching the offsets.
		for (byte[] data : byHash.values()) {
			o.write(data);
		}
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".xdf"));
		out.write(o.bytes());
		out.close();
	}

	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		void shorts(int... values) throws IOException {
			for (int v : values) {
				writeShort(v);
			}
		}

		void ints(int... values) throws IOException {
			for (int v : values) {
				writeInt(v);
			}
		}

		byte[] bytes() {
			// out is the ByteArrayOutputStream given to super in the constructor.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
