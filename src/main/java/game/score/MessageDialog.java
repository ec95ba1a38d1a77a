/*
 * Runs a single full-screen modal prompt that shows a message with optional OK and cancel soft-key
 * labels and turns the player's key press into an action code. A caller fills it through show(),
 * which stores the text and action codes and raises the shared static visible flag. Each frame,
 * handleUpdate() polls the keys and paint() draws the labels, and both do nothing while the flag
 * is down. A key press lowers the flag and passes the matching action code to
 * ScoreUploader.handleChoice, which may call show() again.
 */
package game.score;

import app.text.Screen;
import app.text.Rect;
import app.text.ResourceLoader;

import game.GameCanvas;
import game.GameScene;

import javax.microedition.lcdui.Graphics;

public class MessageDialog {
	private int width;
	private int height;
	private int okX;
	private int okY;
	private int cancelX;
	private int cancelY;
	private Rect bounds;
	private String message;
	private byte hasOk;
	private byte hasCancel;
	private byte okAction;
	private byte cancelAction;
	/**
	 * Static, so every caller sees the same value; false until the first show() and again after
	 * any OK or cancel press.
	 */
	public static boolean visible;
	private static MessageDialog instance;

	static {
		MessageDialog.visible = false;
	}

	public static MessageDialog getInstance() {
		if (MessageDialog.instance == null) {
			MessageDialog.instance = new MessageDialog();
		}
		return MessageDialog.instance;
	}

	/**
	 * The dialog is sized to the whole fit area, so the bounds and button positions below start at
	 * the origin.
	 */
	private MessageDialog() {
		super();
		this.setSize(Screen.fitWidth, Screen.fitHeight);
		GameScene.getInstance().loadFonts();
	}

	/**
	 * A flag of 0 hides that button and ignores its key. With both flags 0 no key closes the
	 * dialog, and only a later show() can replace it. The message goes to GameScene.drawString
	 * rather than being drawn in paint().
	 */
	void show(String message, byte hasOk, byte hasCancel, byte okAction,
			byte cancelAction) {
		this.message = message;
		this.hasOk = hasOk;
		this.hasCancel = hasCancel;
		this.okAction = okAction;
		this.cancelAction = cancelAction;
		GameScene.drawString(this.message);
		MessageDialog.visible = true;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.computeBounds();
		this.layoutButtons();
	}

	private void computeBounds() {
		// Centres the dialog, so with the full-screen size from the constructor both offsets are
		// 0.
		int left = (Screen.fitWidth - this.width) / 2;
		int top = (Screen.fitHeight - this.height) / 2;
		this.bounds = new Rect(left, top, this.width, this.height);
	}

	private void layoutButtons() {
		int left = (Screen.fitWidth - this.width) / 2;
		int top = (Screen.fitHeight - this.height) / 2;
		// With swapped soft keys, OK goes to the right edge and cancel to the left; otherwise they are
		// mirrored.
		if(Screen.swapSoftKeys) {
			this.okX = left + this.width;
			// Labels sit 2 pixels above the bottom edge; for example, with fitHeight 320 and top
			// 0, the y value is 318.
			this.okY = top + this.height - 2;
			this.cancelX = left;
			this.cancelY = top + this.height - 2;
		}
		else {
			this.okX = left;
			this.okY = top + this.height - 2;
			this.cancelX = left + this.width;
			this.cancelY = top + this.height - 2;
		}
	}

	public void handleUpdate() {
		if(!MessageDialog.visible) {
			return;
		}

		// The key buffer is cleared after the choice so the same press is not read again on a
		// later frame.
		if(this.hasOk != 0 && GameCanvas.isOkPressed()) {
			MessageDialog.visible = false;
			ScoreUploader.getInstance().handleChoice(this.okAction);
			Screen.clearKeys();
		}

		if(this.hasCancel != 0 && GameCanvas.isCancelPressed()) {
			MessageDialog.visible = false;
			ScoreUploader.getInstance().handleChoice(this.cancelAction);
			Screen.clearKeys();
		}
	}

	public void paint(Graphics g) {
		if(!MessageDialog.visible) {
			return;
		}

		ResourceLoader.clearScreen(g);
		GameScene.getInstance().renderBanner(g);
		if(this.hasOk != 0) {
			g.setColor(255, 255, 255);
			if(Screen.swapSoftKeys) {
				// Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so a label at the right edge
				// grows leftward and a label at the left edge grows rightward.
				g.drawString("确定", this.okX, this.okY, 40);
			}
			else {
				g.drawString("确定", this.okX, this.okY, 36);
			}
		}

		if(this.hasCancel != 0) {
			g.setColor(255, 255, 255);
			if(Screen.swapSoftKeys) {
				g.drawString("取消", this.cancelX, this.cancelY, 36);
			}
			else {
				g.drawString("取消", this.cancelX, this.cancelY, 40);
			}
		}
	}
}
