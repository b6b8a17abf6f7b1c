/*
 * Drives the menu screen through Harness key presses and exact ticks, then checks its state
 * numbers, intro phases, a fade colour and its scroll fields. The Harness loop is stopped, so
 * every millisecond here is a deliberate step. paintAfter joins keys, state and painting, so every
 * state reached is painted at least once and a failing paint fails the test. Private fields are
 * read by name through reflection on the current menu screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArtTest {

	/**
	 * Reflection gives a boxed value, so the cast fails if the named field is not an int.
	 */
	static int at(String name) throws Exception {
		return ((Integer) Harness.field(name)).intValue();
	}

	/** Presses the keys, then paints the state the menu should be in. */
	static void paintAfter(int state, int... keys) throws Exception {
		Harness.press(keys);
		// Harness.press has already ticked 40 ms per key; this extra 40 ms lets a transition
		// started by the last key settle before the state is read.
		Harness.tick(40);
		assertEquals(state, Harness.state());
		Harness.paint();
	}

	@Test
	public void everyMenuStatePaints() throws Exception {
		MenuScreen menu = Harness.start();
		paintAfter(5);
		paintAfter(1, Harness.SOFT_L);
		Harness.waitState(6);
		// The intro runs phases -1 to 17, and each phase is painted at its start and 100 ms in.
		// Phase 13 waits for fire rather than for time, so it gets fire, while every other phase
		// gets 3000 ms to reach the next one.
		for (int phase = -1; phase < 18; phase++) {
			assertEquals(phase, menu.phase);
			Harness.paint();
			Harness.tick(100);
			Harness.paint();
			if (phase == 13)
				Harness.press(Harness.FIRE);
			else
				Harness.tick(3000);
		}
		paintAfter(7);
		paintAfter(8, Harness.DOWN, Harness.FIRE);
		paintAfter(7, Harness.SOFT_R);
		paintAfter(9, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
		paintAfter(7, Harness.SOFT_R);
		paintAfter(19, Harness.DOWN, Harness.FIRE);
		paintAfter(7, Harness.SOFT_R);
		paintAfter(14, Harness.DOWN, Harness.FIRE);
		paintAfter(10, Harness.FIRE);
		paintAfter(17, Harness.SOFT_R);
		paintAfter(10, Harness.SOFT_R);
		paintAfter(11, Harness.SOFT_L);
		paintAfter(12, Harness.FIRE, Harness.SOFT_L);
		// Five fire/down pairs choose the five parts the part list wants before its left soft key
		// leads on to the name entry.
		paintAfter(13, Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.DOWN,
				Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.SOFT_L);
		paintAfter(18, '2', Harness.FIRE);
		paintAfter(2, Harness.SOFT_L);
		// The left soft key in state 18 saved a character, so after the restart fire opens the
		// slot list with slot 0 filled.
		Harness.toMenu();
		paintAfter(14, Harness.FIRE);
		paintAfter(15, Harness.UP, Harness.FIRE);
		paintAfter(16, Harness.FIRE);
	}

	@Test
	public void theIntroAndTheEditorsScrollsFollowTheirTimings() throws Exception {
		MenuScreen menu = Harness.start();
		Harness.press(Harness.SOFT_L);
		Harness.waitState(6);
		// Phase i - 1 lasts durations[i], so one ms short of it the phase is unchanged; for
		// example, after 1999 ms it is still -1 and at 2000 ms it becomes 0.
		int[] durations = {2000, 500, 1000, 2000};
		for (int i = 0; i < durations.length; i++) {
			Harness.tick(durations[i] - 1);
			assertEquals(i - 1, menu.phase);
			Harness.tick(1);
		}
		// Phase 3 fades the carrier screen (colour 60) to black.
		assertEquals(3, menu.phase);
		int start = Harness.pixel(Harness.paint(), 0, 0);
		Harness.tick(300);
		int half = Harness.pixel(Harness.paint(), 0, 0);
		Harness.tick(299);
		int end = Harness.pixel(Harness.paint(), 0, 0);
		// Only the green byte is compared: it must have fallen at 300 ms and be at most 3 by 599
		// ms.
		assertTrue((half & 0xff00) < (start & 0xff00) && (end & 0xff00) <= 0x0300);

		Harness.toMenu();
		Harness.press(Harness.FIRE, Harness.FIRE);
		// Going down the rows scrolls the list towards its target, by 8/1000 of the way a ms.
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN);
		int target = at("targetListScroll");
		int before = at("listScroll");
		assertTrue(target < before);
		Harness.tick(50);
		// 50 ms at 8/1000 a ms covers 400/1000 of the gap, so a gap of -100 moves by -40, with
		// delta 1 for rounding; the following 125 ms must land on the target exactly.
		assertEquals(before + (target - before) * 400 / 1000, at("listScroll"), 1);
		Harness.tick(125);
		assertEquals(target, at("listScroll"));
		// The value strip of a colour row does the same.
		Harness.press(Harness.RIGHT, Harness.RIGHT);
		Harness.tick(125);
		assertEquals(at("targetValueScroll"), at("valueScroll"));
	}
}
