package game;

import app.text.ResourceLoader;
import app.text.Screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The player's progress kept inside the save record: the furthest grid of the stage reached.
 */
public class PlayerProgress {
	private static PlayerProgress instance;

	private int reached;

	public static PlayerProgress getInstance() {
		if (instance == null) {
			instance = new PlayerProgress();
		}
		return instance;
	}

	public void readState(DataInputStream in) throws IOException {
		reached = in.readByte();
	}

	/** Writes the furthest grid, counting the one the record now saves. */
	public void writeState(DataOutputStream out) throws IOException {
		// Taking the max means saving an earlier grid again never lowers the progress shown.
		reached = Math.max(reached, GameScene.savedGrid);
		// One byte each way, and readByte reads it back signed, so a value above 127 would come
		// back negative.
		out.writeByte(reached);
	}

	public void reset() {
		reached = 0;
	}

	/** Any key goes back to play. */
	public void update() {
		if (Screen.anyPressed()) {
			GameScene.getInstance().setState((byte) 2);
		}
	}

	/** Lists the names of the grids reached. */
	public void render(Graphics g) {
		ResourceLoader.clearScreen(g);
		g.setColor(0xFFFFFF);
		String[] names = GameScene.menuLabels[0];
		// The loop is bounded by both reached and the label count, so a reached value beyond the
		// labels draws only the names there are.
		for (int i = 0; i < reached && i < names.length; i++) {
			g.drawString(names[i], Screen.fitHalfWidth, 20 + i * 2 * ResourceLoader.fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
