/*
 * Loads binary resources either as separate files under a base path or from one indexed archive
 * file, and also carries static helpers for drawing, fonts, clipping, digits, record stores, SMS
 * and platform requests. An instance comes from open; in archive mode every readBytes or
 * readResources call reopens the archive stream, reads the index on the first call only, moves
 * forward to the wanted entries and closes the stream again. Entries are found by binary search on
 * the hashCode of their path, and image entries are rebuilt into full PNG bytes. The fonts, clip
 * stack and random generator are static and shared by all callers.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ResourceLoader implements Runnable {

	public static Font smallFont;
	private static Font defaultFont;
	/**
	 * Both are refreshed by setFont from the font passed in.
	 */
	public static int cjkCharWidth,  fontHeight;
	/**
	 * Holds Rect snapshots pushed by pushClip; being static, one stack serves every Graphics, so
	 * pushes and pops must pair up.
	 */
	private static Vector clipStack = new Vector();
	private static Random rand = new Random();
	private MIDlet midlet;
	private String url;

	/**
	 * Fixed byte sequences that buildPng copies around the chunks it reads from the archive.
	 */
	private static final byte[] PNG = new byte[]{ -119, 80, 78, 71, 13, 10, 26, 10};
	private static final byte[] IHDR = new byte[]{0, 0, 0, 13, 'I', 'H', 'D', 'R'};
	private static final byte[] IEND = new byte[]{0, 0, 0, 0, 'I', 'E', 'N', 'D', -82, 66, 96, -126};
	private static final byte[] T_IHDR = "IHDR".getBytes(),  T_PLTE = "PLTE".getBytes(),  T_TRNS = "tRNS".getBytes(),  T_IDAT = "IDAT".getBytes();
	private static final byte[] T_RIFF = new byte[]{'R', 'I', 'F', 'F'},  T_WAVE = new byte[]{'W', 'A', 'V', 'E'},  T_FMT = new byte[]{'f', 'm', 't', ' '},  T_MTHD = new byte[]{'M', 'T', 'h', 'd'};
	private static final byte[] SIX_LENGTH = new byte[]{0, 0, 0, 6};

	/**
	 * Index arrays filled by readIndex are parallel, one slot per entry; keyHashes must be
	 * ascending for findIndex, and offsets count bytes from the start of the archive stream.
	 */
	private int entryCount;
	private int[] keyHashes,  sizes,  extras,  offsets;
	private byte[] types;
	private boolean indexLoaded;
	/**
	 * Open only between openArchive and closeArchive.
	 */
	private DataInputStream input;
	private boolean archived;
	private String basePath;

	/**
	 * When true, open builds an archive loader whatever the caller asked for.
	 */
	public static boolean forceArchive;

	private ResourceLoader() {
	}

	public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
			int transform, int destX, int destY, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, Screen.fitWidth, Screen.fitHeight);
	}

	public static void clearScreen(Graphics g) {
		fillScreen(g, 0x000000);
	}

	/**
	 * Draws the text in borderColor at all eight one-pixel neighbours, then in fillColor on top,
	 * and finally restores the caller's color.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int fillColor, int borderColor, int anchor) {
		int oldColor = g.getColor();
		g.setColor(borderColor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}

	public static void initDefaultFont() {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void setFont(Font font) {
		defaultFont = font;
		cjkCharWidth = defaultFont.charWidth('\u8def');
		fontHeight = defaultFont.getHeight();
	}

	public static Font getFont() {
		return defaultFont;
	}

	public static void setClip(Graphics g, Rect rect) {
		g.setClip(rect.x, rect.y, rect.w, rect.h);
	}

	public static void pushClip(Graphics g) {
		Rect rect = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		clipStack.addElement(rect);
	}

	/**
	 * An empty stack leaves the clip unchanged instead of failing.
	 */
	public static void popClip(Graphics g) {
		int size = clipStack.size();

		if (size > 0) {
			int last = size - 1;
			Rect rect = (Rect) clipStack.elementAt(last);
			g.setClip(rect.x, rect.y, rect.w, rect.h);
			clipStack.removeElementAt(last);
		}
	}

	/**
	 * LEFT wins over the other bits; with no horizontal bit the x is kept. Example: x 100, width
	 * 30, HCENTER gives 85, RIGHT gives 70.
	 */
	public static int alignX(int x, int width, int anchor) {
		int i = x;

		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				i = x - (width >> 1);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				i = x - width;
			}
		}

		return i;
	}

	public static int alignY(int y, int height, int anchor, Font font) {
		int i = y;

		// TOP keeps y as is; BASELINE lifts the box so its bottom sits at the font's descent
		// (height minus baseline position) below y.
		if ((anchor & Graphics.TOP) != 0) {
		} else if ((anchor & Graphics.VCENTER) != 0) {
			i = y - (height >> 1);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			i = y - height;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			i = y - (height - (font.getHeight() - font.getBaselinePosition()));
		}

		return i;
	}

	/**
	 * Returns the floor of the base-2 logarithm by counting right shifts, e.g. 10 shifts to 5, 2,
	 * 1, 0 and gives 3; zero or negative input gives Integer.MIN_VALUE.
	 */
	public static int log2(long value) {
		if (value <= 0) {
			return Integer.MIN_VALUE;
		}

		int i = 0;

		while ((value >>= 1) != 0) {
			i++;
		}

		return i;
	}

	/**
	 * Linear scan, so every element already in the Vector must be a Short.
	 */
	public static boolean addUniqueShort(Vector v, short e) {
		int size = v.size();

		for (int i = 0; i < size; i++) {
			if (e == ((Short) v.elementAt(i)).shortValue()) {
				return false;
			}
		}

		v.addElement(new Short(e));
		return true;
	}

	/**
	 * Selection sort of whole rows by one column, ascending when order is true; the row width
	 * comes from table[0], so an empty outer array throws. Returns false for a null table or a
	 * column outside that width.
	 */
	public static boolean sortRowsByColumn(int[][] table, int column, boolean order) {
		if (table == null) {
			return false;
		}

		int length = table[0].length;

		if ((column >= 0) && (column <= length - 1)) {
			int[] swap = new int[length];

			for (int i = 0; i < table.length - 1; i++) {
				int j = i;

				for (int k = i + 1; k < table.length; k++) {
					if (order ? (table[j][column] > table[k][column]) : (table[j][column] < table[k][column])) {
						j = k;
					}
				}

				for (int m = 0; m < length; m++) {
					swap[m] = table[i][m];
					table[i][m] = table[j][m];
					table[j][m] = swap[m];
				}
			}

			return true;
		}

		return false;
	}

	public static void saveRecord(String name, byte[] data) {
		try {
			// Opening with true creates the store when it is missing; the data always lives in
			// record ID 1, which is overwritten once it exists.
			RecordStore store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns null when the store holds no records or any step fails, since errors are only
	 * printed.
	 */
	public static byte[] loadRecord(String name) {
		byte[] result = null;

		try {
			RecordStore store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() > 0) {
				result = store.getRecord(1);
			}

			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return result;
	}

	public static void fillArray(Object[] array, Object value) {
		for (int i = array.length - 1; i >= 0; i--) {
			array[i] = value;
		}
	}

	/**
	 * Shifting left then unsigned right clears the sign bit, so the remainder is non-negative and
	 * the result lies in [min, max); e.g. min 3, max 7 yields 3 to 6, and equal bounds divide by
	 * zero.
	 */
	public static int randomRange(int min, int max) {
		return (rand.nextInt() << 1 >>> 1) % (max - min) + min;
	}

	/**
	 * Fills digits least significant first, pads missing high places with 0 and drops digits that
	 * do not fit; 1234 into three slots gives 4, 3, 2.
	 */
	public static void copyDigits(int value, int[] digits) {
		int[] v = toDigits(value);

		for (int count = digits.length, i = 0; i < count; i++) {
			if (i < v.length) {
				digits[i] = v[i];
			} else {
				digits[i] = 0;
			}
		}
	}

	public static int[] digitsOf(int value, int magnitude) {
		int[] digits = new int[magnitude];
		copyDigits(value, digits);
		return digits;
	}

	// Decimal digits of the absolute value, least significant first.
	public static int[] toDigits(int value) {
		int absolute = Math.abs(value);
		int length = 0;

		for (int order = absolute; order > 0; order /= 10) {
			length++;
		}

		// Zero has no digits in the counting loop, so at least one slot is kept and holds 0; -405
		// gives 5, 0, 4.
		int[] digits = new int[length > 0 ? length : 1];
		int pos = 0;
		digits[pos++] = absolute % 10;

		for (int order = absolute; (order /= 10) > 0; pos++) {
			digits[pos] = order % 10;
		}

		return digits;
	}

	/**
	 * Runnable entry point so the platform request can be made off the calling thread.
	 */
	public void run() {
		openPlatformUrl();
	}

	private void openPlatformUrl() {
		try {
			midlet.platformRequest(url);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Archive loaders get ".xdf" appended to the path; a null or empty path leaves only that
	 * suffix or an empty base path.
	 */
	public static ResourceLoader open(String path, boolean isArchive) {
		ResourceLoader loader = new ResourceLoader();

		if (forceArchive) {
			isArchive = true;
		}

		StringBuffer path2 = new StringBuffer();

		if ((path != null) && (path.length() != 0)) {
			path2.append(path);
		}

		if (isArchive) {
			path2.append(".xdf");
		}

		loader.basePath = path2.toString();
		loader.archived = isArchive;
		return loader;
	}

	/**
	 * Returns null when the archive is not valid, the path is not in it, or any read fails; the
	 * stream is closed after every call.
	 */
	public byte[] readBytes(String path) {
		byte[] result = null;

		try {
			if (archived) {
				if (openArchive()) {
					result = readFromArchive(path);
				}

				closeArchive();
			} else {
				result = readResource(resolvePath(path));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * Resolves each path against the base path in file mode; in archive mode missing paths leave
	 * null slots in the result.
	 */
	public byte[][] readResources(String[] path) {
		byte[][] result = null;

		try {
			if (archived) {
				if (openArchive()) {
					result = readManyFromArchive(path);
				}

				closeArchive();
			} else {
				int count = path.length;
				String[] resolved = new String[count];

				int i;

				for (i = 0; i < count; i++) {
					resolved[i] = resolvePath(path[i]);
				}

				result = readResourcesArray(resolved);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * After the first index read the stream already sits at the first entry; later opens start at
	 * byte 0 and skip offsets[0] bytes to reach the same spot, so skipEntries can treat positions
	 * as entry starts.
	 */
	private boolean openArchive() throws Exception {
		input = new DataInputStream(new Object().getClass().getResourceAsStream(basePath));

		if (!isIndexLoaded()) {
			indexLoaded = readIndex();
			return indexLoaded;
		}

		input.skipBytes(offsets[0]);
		return true;
	}

	private void closeArchive() throws Exception {
		if (input != null) {
			input.close();
			input = null;
		}
	}

	// Reads the archive header and its index of key hashes, sizes, offsets and types.
	private boolean readIndex() throws Exception {
		// The header must carry the tag "XDF" and the version 256, otherwise no index is kept and
		// the next open tries again.
		if (!input.readUTF().equals("XDF")) {
			return false;
		}

		int version = input.readInt();

		if (version != 256) {
			return false;
		}

		entryCount = input.readInt();
		// The int after the entry count is read and discarded so the entry records line up.
		input.readInt();
		keyHashes = new int[entryCount];
		sizes = new int[entryCount];
		extras = new int[entryCount];
		offsets = new int[entryCount];
		types = new byte[entryCount];

		for (int i = 0; i < entryCount; i++) {
			keyHashes[i] = input.readInt();
			sizes[i] = input.readInt();
			offsets[i] = input.readInt();
			types[i] = input.readByte();
		}

		return true;
	}

	private boolean isIndexLoaded() {
		return indexLoaded;
	}

	/**
	 * A fresh stream sits at entry 0, so skipping offsets[index] - offsets[0] bytes lands on the
	 * entry.
	 */
	private byte[] readFromArchive(String path) throws Exception {
		byte[] result = null;
		int hash = hashKey(path);
		int index = findIndex(hash);

		if (index != -1) {
			skipEntries(0, index);
			result = readEntry(index);
		}

		return result;
	}

	// Reads the entries in archive order so the stream only moves forward.
	private byte[][] readManyFromArchive(String[] paths) throws Exception {
		int count = paths.length;
		byte[][] results = new byte[count][];
		// Each row pairs the caller's position (column 0) with the entry index (column 1), so
		// results can be put back in request order after sorting.
		int[][] order = new int[count][2];

		int k;

		for (k = 0; k < count; k++) {
			int hash = hashKey(paths[k]);
			order[k][1] = findIndex(hash);
			order[k][0] = k;
		}

		sortRowsByColumn(order, 1, true);

		for (k = 0; k < count; k++) {
			int pos;

			if (order[k][1] != -1) {
				// After reading an entry the stream sits at the next one, hence the previous index
				// plus one; a preceding -1 row gives 0, the untouched start. Example: requests
				// mapping to 5, -1, 2 sort to -1, 2, 5; entry 2 skips from 0, entry 5 from 3.
				pos = k == 0 ? 0 : (order[k - 1][1] + 1);
				int index = order[k][1];
				skipEntries(pos, index);
				byte[] data = readEntry(index);
				results[order[k][0]] = data;
			}
		}

		return results;
	}

	public static int hashKey(String key) {
		return key.hashCode();
	}

	/**
	 * Binary search over keyHashes; returns -1 when the hash is absent, and paths with equal
	 * hashCode values cannot be told apart.
	 */
	private int findIndex(int key) {
		int start = 0;
		int end = keyHashes.length - 1;
		int found;

		for (found = -1; start <= end;) {
			int mid = (start + end) >> 1;

			if (keyHashes[mid] == key) {
				found = mid;
				break;
			} else if (keyHashes[mid] < key) {
				start = mid + 1;
			} else {
				end = mid - 1;
			}
		}

		return found;
	}

	/**
	 * Negative indices are clamped to 0 and a non-forward range skips nothing, so the stream never
	 * needs to move back.
	 */
	private void skipEntries(int startIndex, int endIndex) throws Exception {
		if (startIndex < 0) {
			startIndex = 0;
		}

		if (endIndex < 0) {
			endIndex = 0;
		}

		if (endIndex > startIndex) {
			input.skipBytes(offsets[endIndex] - offsets[startIndex]);
		}
	}

	private byte[] readEntry(int index) throws Exception {
		byte[] result = null;

		if (index >= 0) {
			// sizes holds the length of the finished data, which for PNG entries is the rebuilt
			// file, not the stored bytes.
			int length = sizes[index];
			byte type = types[index];
			result = new byte[length];

			switch (type) {
				case 1:
				case 2:
					break;
				case 3:
					buildPng(input, result);
					break;
				default:
					readRaw(input, result);
					break;
			}
		}

		return result;
	}

	// Rebuilds a PNG file from chunks stored without signature, type tags and IEND.
	private void buildPng(DataInputStream input, byte[] buffer) throws Exception {
		// Stored form: IDAT chunk count, a flag byte (bit 0 PLTE present, bit 1 tRNS present), the
		// IHDR data and CRC, then each further chunk as length, data and CRC.
		short idatCount = input.readShort();
		byte flags = input.readByte();
		boolean plte = false;
		boolean trns = false;

		if ((flags & 0x01) != 0) {
			plte = true;
		}

		if ((flags & 0x02) != 0) {
			trns = true;
		}

		int offset = 0;
		int contentLength = 0;
		byte[] content = PNG;
		writeBytes(buffer, offset, content);
		offset += content.length;
		// IHDR data is always 13 bytes, so its length is not stored; the extra 4 bytes copied
		// after each chunk's data are its CRC.
		int headerlen = 13;
		content = T_IHDR;
		writeInt(buffer, offset, headerlen);
		offset += 4;
		writeBytes(buffer, offset, content);
		offset += 4;
		input.readFully(buffer, offset, headerlen + 4);
		offset += headerlen + 4;

		if (plte) {
			contentLength = input.readInt();
			writeInt(buffer, offset, contentLength);
			offset += 4;
			writeBytes(buffer, offset, T_PLTE);
			offset += 4;
			input.readFully(buffer, offset, contentLength + 4);
			offset += contentLength + 4;
		}

		if (trns) {
			contentLength = input.readInt();
			writeInt(buffer, offset, contentLength);
			offset += 4;
			writeBytes(buffer, offset, T_TRNS);
			offset += 4;
			input.readFully(buffer, offset, contentLength + 4);
			offset += contentLength + 4;
		}

		// Each IDAT chunk gets its length and type tag written back before its data and CRC are
		// copied.
		for (int i = 0; i < idatCount; i++) {
			contentLength = input.readInt();
			writeInt(buffer, offset, contentLength);
			offset += 4;
			writeBytes(buffer, offset, T_IDAT);
			offset += 4;
			input.readFully(buffer, offset, contentLength + 4);
			offset += contentLength + 4;
		}

		// The buffer must be exactly as long as all pieces written, or the arraycopy runs past its
		// end.
		content = IEND;
		writeBytes(buffer, offset, content);
	}

	private void readRaw(DataInputStream input, byte[] buffer) throws Exception {
		input.readFully(buffer);
	}

	/**
	 * Big-endian, as PNG chunk lengths are; 13 becomes 0, 0, 0, 13.
	 */
	private void writeInt(byte[] target, int position, int value) {
		target[position] = (byte) ((value >>> 24) & 0xFF);
		target[position + 1] = (byte) ((value >>> 16) & 0xFF);
		target[position + 2] = (byte) ((value >>> 8) & 0xFF);
		target[position + 3] = (byte) (value & 0xFF);
	}

	private void writeBytes(byte[] target, int position, byte[] buffer) {
		System.arraycopy(buffer, 0, target, position, buffer.length);
	}

	private byte[] readResource(String name) throws Exception {
		DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(name));
		byte[] bytes = new byte[dis.available()];
		dis.read(bytes);
		dis.close();
		return bytes;
	}

	private byte[][] readResourcesArray(String[] name) throws Exception {
		int count = name.length;
		byte[][] result = new byte[count][];

		for (int i = 0; i < count; i++) {
			result[i] = readResource(name[i]);
		}

		return result;
	}

	/**
	 * Adds a '/' between base path and name unless the name starts with one; "/img" and "a.png"
	 * give "/img/a.png", and an empty name throws.
	 */
	private String resolvePath(String path) {
		StringBuffer sb = new StringBuffer(basePath);

		if (path.charAt(0) != '/') {
			sb.append('/');
		}

		sb.append(path);
		return sb.toString();
	}

	/**
	 * Returns null when the bytes cannot be decoded, since errors are only printed.
	 */
	public static Image createImage(byte[] data) {
		Image result = null;

		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			result = Image.createImage(dis);
			dis.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * Rewrites the point in place by negating and/or swapping its coordinates; a transform outside
	 * 1 to 7 leaves it unchanged. Example: (2, 3) with case 5 becomes (-3, 2).
	 */
	public static void transformCoords(int[] point, int transform) {
		int x = point[0];
		int y = point[1];

		switch (transform) {
			case 1:
				x = point[0];
				y = -point[1];
				break;
			case 2:
				x = -point[0];
				y = point[1];
				break;
			case 3:
				x = -point[0];
				y = -point[1];
				break;
			case 4:
				x = point[1];
				y = point[0];
				break;
			case 5:
				x = -point[1];
				y = point[0];
				break;
			case 6:
				x = point[1];
				y = -point[0];
				break;
			case 7:
				x = -point[1];
				y = -point[0];
		}

		point[0] = x;
		point[1] = y;
	}

	public static void sendSms(String number, String message) throws Exception {
		sendSmsMessage(number, message);
	}

	/**
	 * The connection is closed in finally even when send fails, and the exception still reaches
	 * the caller.
	 */
	private static void sendSmsMessage(String number, String message) throws Exception {
		String address = new StringBuffer().append("sms://").append(number).toString();
		MessageConnection conn = null;

		try {
			conn = (MessageConnection) Connector.open(address);
			TextMessage txt = (TextMessage) conn.newMessage("text");
			txt.setPayloadText(message);
			conn.send(txt);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
}
