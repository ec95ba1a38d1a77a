package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	
	private static GameMidlet instance;
	
	protected Display display;
	protected GameCanvas engine;
	
	public GameMidlet() {
		instance = this;
		// The Display is tied to this MIDlet and obtained once, so setScreen always targets this
		// instance.
		display = Display.getDisplay(this);
		engine = new GameCanvas();
	}
	
	protected void startApp() {
		try {
			// Failures while starting are printed and not rethrown, so startApp does not stop the
			// MIDlet from launching.
			engine.start();
			setScreen(engine);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void pauseApp() {
		engine.stop();
	}
	
	/**
	 * Exit the program
	 */
	public void exit() {
		// destroyApp is called by hand first because notifyDestroyed alone does not make the
		// platform call it.
		destroyApp(true);
		notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) {
		engine.clearThread();
	}
	
	/**
	 * get application's instance.Get the current game object instance.
	 * @return instance
	 */
	public static GameMidlet getInstance() {
		return instance;
	}
	
	/**
	 * Set game screen. 
	 * @param nextDisplay
	 */
	public void setScreen(Displayable nextDisplay) {
		display.setCurrent(nextDisplay);
	}
	
	/**
	 * Vibrate a specified period of time
	 * 
	 * @param mode vibrate period of time
	 */
	public boolean vibrate(int mode) {
        // Vibration happens only while debugOverlay is set; otherwise this returns false without
        // touching the Display.
        if (GameCanvas.debugOverlay) {
	    	return display.vibrate(mode);
	    }
        return false;
	}
}
