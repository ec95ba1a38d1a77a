package app.text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Sprite resource reader. Sprite data is composed of 3 tables:
 * <p>
 * 1. rects — four values per entry.
 * <p>
 * 2. frames — per frame: the entry counts, the frame bounds (top, bottom, left, right)
 * followed by the model, block and collision entries.
 * <p>
 * 3. compactFrames — sequences of frame indices, optionally with a time per frame.
 */
public final class SpriteDataReader {
	/** 所有 各自独立的精灵动画 / the rect list of every sprite */
	short[][] rects;
	int rectCount;

	/** 每帧动画包 / The frames set of a whole sprite */
	short[][] frames;
	int frameCount;
	
	/** 动画 */
	short[][] compactFrames;
	int compactFrameCount;
	
	/**
	 * Construct a SpriteDataReader with given source data array
	 * 
	 * @param src 动画资源数组 / Source data array
	 *  
	 */
	public SpriteDataReader(byte[] src) {
		parse(src);
	}

	/**
	 * Parse sprite data
	 * @param sprite_ 源数据 - The source sprite data array
	 * 
	 */
	void parse(byte[] sprite_) {
		DataInputStream data = null;
		try {
			data = new DataInputStream(new ByteArrayInputStream(sprite_));
			// Skips the header fields: one int and two bytes that are read but not kept.
			data.readInt();
			data.readByte();
			data.readByte();

			rectCount = data.readInt();
			rects = new short[rectCount][4];

			for (int i = 0; i < rectCount; i++) {
				// Every value is stored as an int and narrowed to short; values outside the short
				// range lose their high bits.
				rects[i][0] = (short) data.readInt();
				rects[i][1] = (short) data.readInt();
				rects[i][2] = (short) data.readInt();
				rects[i][3] = (short) data.readInt();
			}

			frameCount = data.readInt();
			frames = new short[frameCount][];

			/* t精灵帧pack */
			for (int i = 0; i < frameCount; i++) {
				int modelCount = data.readInt();
				int blockCount = data.readInt();
				int collisionCount = data.readInt();
				// Frame layout: 8 header shorts (length, three counts, top, bottom, left, right),
				// then 4 per model, 4 per block and 2 per collision; e.g. 1 model, 2 blocks, 1
				// collision gives 8+4+8+2 = 22.
				int len = 8 + 4 * modelCount + 4 * blockCount + 2 * collisionCount;
				frames[i] = new short[len];
				frames[i][0] = (short) len;
				frames[i][1] = (short) modelCount;
				frames[i][2] = (short) blockCount;
				frames[i][3] = (short) collisionCount;
				frames[i][4] = (short) data.readInt();// top 精灵上边
				frames[i][5] = (short) data.readInt();// bottom 精灵底边
				frames[i][6] = (short) data.readInt();// left 精灵左边
				frames[i][7] = (short) data.readInt();// right 精灵右边

				int off = 8;
				for (int ii = 0; ii < modelCount; ii++) {
					// 模型index,x,y
					frames[i][0 + off] = (short) data.readInt();// index顺序
					frames[i][1 + off] = (short) data.readInt();// x
					frames[i][2 + off] = (short) data.readInt();// y
					frames[i][3 + off] = (short) data.readInt();// block index
					off += 4;
				}

				for (int ii = 0; ii < blockCount; ii++) {
					frames[i][0 + off] = (short) data.readInt();// x
					frames[i][1 + off] = (short) data.readInt();// y
					frames[i][2 + off] = (short) data.readInt();// w
					frames[i][3 + off] = (short) data.readInt();// h
					off += 4;
				}

				for (int ii = 0; ii < collisionCount; ii++) {
					frames[i][0 + off] = (short) data.readInt();// index ccdID
					frames[i][1 + off] = (short) data.readInt();// type ccdtype
					off += 2;
				}
			}

			/* Load the actions pack */
			compactFrameCount = data.readInt();
			compactFrames = new short[compactFrameCount][];

			/* Parse the action with the meta frames */
			for (int i = 0; i < compactFrameCount; i++) {
				int cFraming = data.readInt();
				byte compactType = data.readByte();
				// Type 1 stores an index and a time per frame; any other type stores only the
				// index. Both have a 4-short header: e.g. 3 frames of type 1 give 4+6 = 10.
				int compactFrameDataCount = (compactType == 1) ? (4 + cFraming * 2)
						: (4 + cFraming);

				compactFrames[i] = new short[compactFrameDataCount];
				compactFrames[i][0] = (short) compactFrameDataCount;// compactFrames[i]的长度-len
				compactFrames[i][1] = (short) cFraming;// frames中的精灵帧总数
				compactFrames[i][2] = (short) compactType;// 压缩类型
				compactFrames[i][3] = (short) data.readInt();// 合并后的持续总时间

				int off = 4;
				if (compactType == 1) {
					for (int ii = 0; ii < cFraming; ii++) {
						compactFrames[i][0 + off] = (short) data.readInt();// 帧index
						compactFrames[i][1 + off] = (short) data.readInt();// 帧时间
						off += 2;
					}
				} else {
					for (int ii = 0; ii < cFraming; ii++) {
						compactFrames[i][0 + off] = (short) data.readInt();// 合并到的精灵帧index
						off++;
					}
				}
			}

			// Only reached when parsing succeeds. Any exception, such as running out of data, is
			// swallowed and leaves the fields partly filled.
			if (data != null) {
				data.close();
				data = null;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Get the idx-th block defined in frame act
	 * @param act action index
	 * @param idx block index
	 * @return 块 / the rect of idx-th block defined in action act, or null if there is none
	 */
	public Rect frameRegion(int act, int idx){

		// Blocks start after the header and the model entries (4 shorts each), so block idx is at
		// 8 + 4*models + 4*idx.
		int off = 8 + (frames[act][1] << 2) + (idx << 2);

		// Returns null past the frame's block count, so collision entries are never read as a rect.
		if (idx >= frames[act][2]) {
			return null;
		}

		short x = frames[act][off + 0];
		short y = frames[act][off + 1];
		short w = frames[act][off + 2];
		short h = frames[act][off + 3];
		Rect rect = new Rect(x, y, w, h);

		return rect;
	}

	/**
	 * Get the bounds of a specified frame
	 * @param act the action index
	 * @return 碰撞区域 / The bounding rectangle of specified frame
	 */
	public Rect frameBounds(int act) {
		short x = frames[act][6];// left
		short y = frames[act][4];// top
		// Width and height come from the stored edges; a right below left gives a negative width.
		int w = frames[act][7] - frames[act][6];// right - left
		int h = frames[act][5] - frames[act][4];// bottom - top

		return new Rect(x, y, w, h);
	}

}
