package app.text;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDP canvas: the fitted screen size, the loop thread and the key and touch state.
 * Keys are kept as long bit masks: one bit per key code in KEY_CODES.
 */
public abstract class Screen extends Canvas implements Runnable {

	/**
	 * Set in the constructor after full-screen mode is on, so they give the full-screen size. They
	 * are static, so the last Screen built sets them for everyone.
	 */
	public static int fitWidth, fitHeight, fitHalfWidth, fitHalfHeight;

	/** Soft key sides swapped: OK on the right, cancel on the left. */
	public static boolean swapSoftKeys = false;

	/** The in-game menu and its hint sit on the right soft key, as the help text says. */
	public static boolean menuOnRight = true;

	public static byte screenMode = 0;

	/** Debug layout: settings in the menus and vibration. */
	public static boolean debugOverlay = false;

	/** True while the loop thread runs. */
	public static boolean running;

	/** Loop period in ms. */
	public static int frameTime = 50;

	/** Ticks a hit hero blinks and cannot be hit again. */
	public static int hurtBlinkTicks = 20;

	/** Key codes MicroEmulator sends: digits '0'..'9', arrows -1..-4, centre -5, soft keys -6, -7. */
	private static final int[] KEY_CODES = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', -1, -2, -3, -4, -5, -6, -7 };

	/**
	 * Bit i stands for KEY_CODES[i]. Bit 14 is the centre key (-5), 15 is the -6 soft key and 16
	 * is the -7 soft key. Each direction mask pairs a digit with an arrow: up is '2' (bit 2) and
	 * -1 (bit 10).
	 */
	public static final long keyNum0 = 1L;
	public static final long keyNum5 = 1L << 5;
	public static final long gameFire = 1L << 14;
	public static final long keyLeft = 1L << 15;
	public static final long keyRight = 1L << 16;
	public static final long upAnyKey = 1L << 2 | 1L << 10;
	public static final long downAnyKey = 1L << 8 | 1L << 11;
	public static final long leftAnyKey = 1L << 4 | 1L << 12;
	public static final long rightAnyKey = 1L << 6 | 1L << 13;
	/**
	 * Fire also takes the -6 soft key. Cancel is only the -7 soft key.
	 */
	public static final long fireAnyKey = keyNum5 | gameFire | keyLeft;
	public static final long cancelAnyKey = keyRight;

	/**
	 * held is what is down now. pending collects presses from the event thread since the last
	 * frame. pressed is the frame's snapshot of pending. All three are guarded by the Screen.class
	 * lock.
	 */
	private static long held, pending, pressed;

	protected static InputState touch = new InputState();

	private Thread thread;

	protected Screen() {
		// Full-screen mode is set before reading the size, so the area the system bars would take
		// is included.
		setFullScreenMode(true);
		fitWidth = getWidth();
		fitHeight = getHeight();
		fitHalfWidth = fitWidth / 2;
		fitHalfHeight = fitHeight / 2;
	}

	public void start() {
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		onStart();
	}

	public void stop() {
		clearThread();
		onStop();
	}

	/** Ends the loop without waiting for it, since the loop thread itself may call this. */
	public void clearThread() {
		running = false;
		// A null thread lets start create a new one, and the old loop sees thread != self and
		// exits.
		thread = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		// Checking thread == self ends an old loop after stop and start, so two loops never keep
		// running.
		while (running && thread == self) {
			long start = System.currentTimeMillis();
			synchronized (Screen.class) {
				// The swap is done under the lock, so a press that arrives between the read and
				// the clear is not lost.
				pressed = pending;
				pending = 0;
			}
			touch.commit();
			repaint();
			// serviceRepaints waits for paint, so update and render finish inside this frame
			// before the sleep.
			serviceRepaints();
			// The sleep is shortened by the frame's own work. With a 50 ms period and 30 ms of
			// work it sleeps 20 ms. At least 1 ms is slept even when a frame overruns.
			long wait = frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * render runs the frame's update, so the frame's presses are spent here: a paint the system
	 * asks for between frames must not handle the same press again.
	 */
	protected void paint(Graphics g) {
		render(g);
		pressed = 0;
	}

	protected abstract void onStart();

	protected abstract void onStop();

	protected abstract void update();

	protected abstract void render(Graphics g);

	private static long maskOf(int keyCode) {
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (KEY_CODES[i] == keyCode) {
				return 1L << i;
			}
		}
		// Keys not in the table give 0, so they change no state.
		return 0;
	}

	protected void keyPressed(int keyCode) {
		long mask = maskOf(keyCode);
		synchronized (Screen.class) {
			pending |= mask;
			// held is set too, so a key released before the next frame still counts through
			// pressed.
			held |= mask;
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (Screen.class) {
			held &= ~maskOf(keyCode);
		}
	}

	protected void pointerPressed(int x, int y) {
		touch.setPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		touch.setReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		touch.setDragged(x, y);
	}

	/** Pressed since the last frame. */
	public static boolean wasPressed(long mask) {
		return (pressed & mask) != 0;
	}

	/** Held down; a key pressed and released within one frame counts for that frame. */
	public static boolean isActive(long mask) {
		return ((held | pressed) & mask) != 0;
	}

	public static boolean anyPressed() {
		return pressed != 0;
	}

	public static void clearKeys() {
		synchronized (Screen.class) {
			// held is cleared as well, so a key still down reads as up until it is pressed again.
			held = 0;
			pending = 0;
			pressed = 0;
		}
	}
}
