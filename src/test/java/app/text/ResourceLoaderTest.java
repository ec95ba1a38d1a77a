/*
 * Checks that ResourceLoader.readManyFromArchive returns the entries asked for whole and steps
 * over the others when the stream moves one byte per read or skip. The loader's private tables are
 * filled by reflection.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class ResourceLoaderTest {

	/** A stream that, as streams may, moves one byte per read or skip. */
	static class OneByteAtATime extends FilterInputStream {
		OneByteAtATime(InputStream in) {
			super(in);
		}

		/**
		 * Each read and skip is capped at one byte, so code that takes one short count as the
		 * whole would come back short.
		 */
		public int read(byte[] b, int off, int len) throws java.io.IOException {
			return super.read(b, off, Math.min(len, 1));
		}

		public long skip(long n) throws java.io.IOException {
			return super.skip(Math.min(n, 1));
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = ResourceLoader.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void archiveEntriesAreReadWholeAndSkippedWholeFromAStreamThatDeliversLittleAtATime() throws Exception {
		// Entry "a" is a PNG stored without signature and tags, "b" and "c" are raw bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] ihdr = new byte[17];
		Arrays.fill(ihdr, (byte) 5);
		out.writeShort(1);
		out.writeByte(0);
		out.write(ihdr);
		out.writeInt(3);
		out.write(new byte[] { 1, 2, 3, 9, 9, 9, 9 });
		// Each offset is taken from the stream size just before its entry is written, so the
		// offsets table points at the real starts of b and c.
		int b = out.size();
		out.write(new byte[] { 4, 4 });
		int c = out.size();
		out.write(new byte[] { 6, 7, 8 });

		ResourceLoader loader = ResourceLoader.open("r", true);
		set(loader, "input", new DataInputStream(new OneByteAtATime(new ByteArrayInputStream(bytes.toByteArray()))));
		set(loader, "keyHashes", new int[] { "a".hashCode(), "b".hashCode(), "c".hashCode() });
		set(loader, "sizes", new int[] { 60, 2, 3 });
		set(loader, "offsets", new int[] { 0, b, c });
		set(loader, "types", new byte[] { 3, 0, 0 });
		Method read = ResourceLoader.class.getDeclaredMethod("readManyFromArchive", String[].class);
		read.setAccessible(true);
		// Asking for a and c makes the loader step over b's two bytes; the cast to Object passes
		// the array as the one vararg.
		byte[][] entries = (byte[][]) read.invoke(loader, (Object) new String[] { "a", "c" });

		// Entry a comes back rebuilt: the 17 written bytes start at 16, and the bytes 1, 2, 3, 9
		// start at 41.
		assertArrayEquals(ihdr, Arrays.copyOfRange(entries[0], 16, 33));
		assertArrayEquals(new byte[] { 1, 2, 3, 9 }, Arrays.copyOfRange(entries[0], 41, 45));
		assertArrayEquals(new byte[] { 6, 7, 8 }, entries[1]);
	}
}
