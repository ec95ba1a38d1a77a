/*
 * Tests Sprite's frame timing and its world-space hit boxes and points, on tables built by
 * Sprites.data.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Sprites;

public class SpriteTest {

	@Test
	public void anAnimationKeepsEachFrameForItsTicksLoopsAndIsDoneOnceItWrapped() throws Exception {
		Sprite s = new Sprite(null, Sprites.data(new int[2][], new int[] { 0, 1 }, new int[] { 0, 2, 1, 1 }));
		s.setFrame(1);
		// Frame 0 lasts 2 ticks and frame 1 lasts 1, so the limit is 3; the third advance wraps to
		// step 0 and sets done, which setFrame clears.
		assertEquals(3, s.getLimit());
		s.advance();
		assertEquals(0, s.getCurrentFrame());
		s.advance();
		assertEquals(1, s.getCurrentFrame());
		assertTrue(s.isLastFrame());
		assertFalse(s.isAnimationDone());
		s.advance();
		assertEquals(0, s.getCurrentFrame());
		assertTrue(s.isAnimationDone());
		s.setFrame(1);
		assertFalse(s.isAnimationDone());
	}

	@Test
	public void hitBoxesAndPointsAreInWorldSpaceAndFollowTheMirror() throws Exception {
		Sprite s = new Sprite(null, Sprites.data(new int[][] { null, { 5, -15, 10, 5 } }, new int[] { 0, 1, 1, 1 }));
		s.offsetX = 100;
		s.offsetY = 200;
		s.setFrame(0);
		assertNull(s.getHitBox(0));
		assertNull(s.data.frameRegion(0, 1));
		// Frame 0 has no hit box; its point 0 lies at 3, -5 from the offsets.
		assertArrayEquals(new int[] { 103, 195 }, s.getPosition(0));
		s.advance();
		Rect hit = s.getHitBox(0);
		assertEquals(105, hit.x);
		assertEquals(185, hit.y);
		assertEquals(10, hit.w);
		s.setTransform(2);
		// Transform 2 mirrors x: the box at 5..15 becomes -15..-5, so 100 - 15 = 85, and the
		// point's 3 becomes -3.
		assertEquals(85, s.getHitBox(0).x);
		assertArrayEquals(new int[] { 97, 195 }, s.getPosition(0));
		assertEquals(-10, s.getCurrentBox().x);
	}
}
