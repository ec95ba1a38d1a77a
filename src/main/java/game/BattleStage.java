package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A boss battle, read from bossType.std and found by id when the stage's boss is read.
 */
public class BattleStage {
	public short id;
	/** 1-based boss sprite set. */
	public short spriteSet;
	/** Damage and knock-back of the boss's hits. */
	public short damage;
	public short knockBack;
	/** Frame the boss's box is taken from at the start. */
	public short startFrame;

	/**
	 * Five shorts, read in field order. The record layout in the file must match this order.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		id = in.readShort();
		spriteSet = in.readShort();
		damage = in.readShort();
		knockBack = in.readShort();
		startFrame = in.readShort();
	}
}
