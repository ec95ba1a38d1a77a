package app.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and animates an Image through a SpriteDataReader's tables. The reader is shared by many
 * sprites; each sprite keeps its own animation, transform, visibility and world offsets.
 * <p>
 * An animation is a row of compactFrames; block 0 of a frame is the body box, blocks 1.. are hit
 * boxes, and reference entries are points.
 */
public final class Sprite {

	public Image image;
	public SpriteDataReader data;
	public boolean visible = true;
	/** World position, kept by the actor that owns the sprite. */
	public int offsetX;
	public int offsetY;

	private int action;
	private int step;
	private int tick;
	private boolean done;
	private int transform;

	public Sprite(Image image, SpriteDataReader data) {
		this.image = image;
		this.data = data;
	}

	/** Starts animation n from its first frame. */
	public void setFrame(int n) {
		action = n;
		step = 0;
		tick = 0;
		done = false;
	}

	/** Sets the MIDP transform (2 mirrors) of the whole sprite. */
	public void setTransform(int transform) {
		this.transform = transform;
	}

	private short[] animation() {
		// An action past compactFrameCount has no animation. It acts as one step of one tick
		// showing frame 0.
		return action < data.compactFrameCount ? data.compactFrames[action] : null;
	}

	private int stepCount() {
		short[] a = animation();
		return a == null ? 1 : a[1];
	}

	private int stepTime(int i) {
		short[] a = animation();
		// When a[2] is 1, the steps are stored as (frame, time) pairs from a[4]. Otherwise the
		// frames are packed from a[4] and each lasts one tick.
		return a != null && a[2] == 1 ? a[5 + i * 2] : 1;
	}

	/** Index in the frames table of the frame now shown. */
	public int getCurrentFrame() {
		short[] a = animation();
		if (a == null) {
			return 0;
		}
		// In the timed layout, step 2 reads its frame from a[8]. In the packed layout it reads
		// a[6].
		return a[2] == 1 ? a[4 + step * 2] : a[4 + step];
	}

	/** Length of the current animation in ticks. */
	public int getLimit() {
		int n = 0;
		for (int i = stepCount() - 1; i >= 0; i--) {
			n += stepTime(i);
		}
		return n;
	}

	/** One tick of the animation; it loops and is done once it has wrapped. */
	public void advance() {
		// A step with time 3 moves on during the third advance.
		if (++tick >= stepTime(step)) {
			nextFrame();
		}
	}

	public void nextFrame() {
		tick = 0;
		if (++step >= stepCount()) {
			step = 0;
			// done stays true after the first wrap until setFrame starts a new animation.
			done = true;
		}
	}

	public void previousFrame() {
		tick = 0;
		if (step > 0) {
			step--;
		}
	}

	public boolean isLastFrame() {
		return step == stepCount() - 1;
	}

	public boolean isAnimationDone() {
		return done;
	}

	public Rect getCurrentBox() {
		return data.frameBounds(getCurrentFrame());
	}

	/** Hit box i of the current frame in world space, or null where the frame has none. */
	public Rect getHitBox(int i) {
		// Block 0 is the body box, so hit box i is block i + 1.
		Rect r = data.frameRegion(getCurrentFrame(), i + 1);
		if (r == null) {
			return null;
		}
		// The box is mirrored about the sprite origin first, then moved into world space. Swapping
		// the two calls would mirror around the wrong point.
		r.transform(transform);
		r.translate(offsetX, offsetY);
		return r;
	}

	/** Reference point i of the current frame in world space. */
	public int[] getPosition(int i) {
		short[] f = data.frames[getCurrentFrame()];
		// Frame layout: an 8-short header, 4 shorts per piece (f[1]), 4 per block (f[2]), then 2
		// per point. With 2 pieces and 1 block, point 0 starts at 8 + 8 + 4 = 20.
		int off = 8 + 4 * f[1] + 4 * f[2] + 2 * i;
		int[] p = { f[off], f[off + 1] };
		ResourceLoader.transformCoords(p, transform);
		p[0] += offsetX;
		p[1] += offsetY;
		return p;
	}

	public void paint(Graphics g, int x, int y) {
		if (visible) {
			drawFrame(g, getCurrentFrame(), transform, x, y);
		}
	}

	/** Draws frame f of the frames table with its pieces, under transform t, anchored at x, y. */
	public void drawFrame(Graphics g, int f, int t, int x, int y) {
		short[] frame = data.frames[f];
		for (int m = 0; m < frame[1]; m++) {
			int off = 8 + 4 * m;
			short[] src = data.rects[frame[off]];
			// The piece's offset comes from the frame and its size from the rects table. The rect
			// is transformed so a mirrored piece lands at the mirrored place.
			Rect r = new Rect(frame[off + 1], frame[off + 2], src[2], src[3]);
			r.transform(t);
			g.drawRegion(image, src[0], src[1], src[2], src[3], t, x + r.x, y + r.y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
