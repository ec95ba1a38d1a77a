package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A boss battle, read from bossType.std and found by id when the stage's boss is read.
 */
public class BattleStage {
	public short id;
	/** 1-based boss sprite set. */
	public short index;
	/** Damage and knock-back of the boss's hits. */
	public short startX;
	public short startY;
	/** Frame the boss's box is taken from at the start. */
	public short exitX;

	public void readFrom(DataInputStream in) throws IOException {
		id = in.readShort();
		index = in.readShort();
		startX = in.readShort();
		startY = in.readShort();
		exitX = in.readShort();
	}
}
