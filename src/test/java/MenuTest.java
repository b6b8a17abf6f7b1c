/*
 * Checks the menu screen's first states: the sound prompt (5), loading (1, then 6), the intro
 * waiting at phase 13, the main menu (7), its option list (8), the link prompt (9) and the exit
 * prompt (19). Each test starts through Harness, drives keys and reads state and selection fields
 * of the menu screen by reflection or directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void noOnTheSoundPromptUnmutesAndLeadsToLoading() throws Exception {
		Harness.start();
		// The right soft key answers no, which leaves sound unmuted and starts loading.
		Harness.press(Harness.SOFT_R);
		assertFalse(GameCore.canvas.sound.muted);
		assertEquals(1, Harness.state());
		Harness.waitState(6);
		// Entered again after the first loader thread has ended, the menu loads again.
		Thread.sleep(100);
		((MenuScreen) GameCore.screen).enter(-1);
		Harness.waitState(7);
	}

	@Test
	public void theIntroWaitsAtPhase13ForFireThenShowsTheMainMenu() throws Exception {
		MenuScreen menu = Harness.start();
		Harness.press(Harness.FIRE);
		assertTrue(GameCore.canvas.sound.muted);
		Harness.waitState(6);
		while (menu.phase != 13)
			Harness.tick(500);
		// Neither time nor UP moves phase 13; a digit key moves it on to 14, and the intro then
		// ends at phase 18 in state 7.
		Harness.tick(5000);
		assertEquals(13, menu.phase);
		Harness.press(Harness.UP);
		assertEquals(13, menu.phase);
		Harness.press('5');
		assertEquals(14, menu.phase);
		while (Harness.state() == 6)
			Harness.tick(300);
		assertEquals(7, Harness.state());
		assertEquals(18, menu.phase);
	}

	@Test
	public void theMainMenuMovesAndOpensItsOptions() throws Exception {
		Harness.toMenu();
		short[] data = (short[]) Harness.field("stateData");
		assertEquals(6, data[0]);
		// stateData[0] holds 6 rows and stateData[2] the selected row: up from row 0 wraps to 5,
		// and two downs go 5, 0, 1.
		Harness.press(Harness.UP);
		assertEquals(5, data[2]);
		Harness.press(Harness.DOWN, Harness.DOWN);
		assertEquals(1, data[2]);
		Harness.press(Harness.FIRE);
		assertEquals(8, Harness.state());
		Harness.press(Harness.SOFT_R);
		assertEquals(7, Harness.state());
		// Three downs from row 1 reach row 4, and the left soft key opens it as fire would; four
		// ups then return to row 0.
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.SOFT_L);
		assertEquals(9, Harness.state());
		Harness.press(Harness.SOFT_R);
		Harness.press(Harness.UP, Harness.UP, Harness.UP, Harness.UP, Harness.FIRE);
		assertEquals(14, Harness.state());
	}

	@Test
	public void theOptionListScrollsAndBackReturns() throws Exception {
		MenuScreen menu = Harness.toMenu();
		Harness.press(Harness.DOWN, Harness.FIRE);
		assertEquals(8, Harness.state());
		Harness.paint();
		// Eleven downs reach the last of the 12 options and scroll the list; a further down stays
		// put.
		for (int i = 0; i < 11; i++)
			Harness.press(Harness.DOWN);
		Harness.paint();
		assertEquals(11, menu.selectedItem);
		assertTrue(menu.firstItem > 0);
		Harness.press(Harness.DOWN);
		assertEquals(11, menu.selectedItem);
		Harness.press(Harness.SOFT_R);
		assertEquals(7, Harness.state());
	}

	@Test
	public void yesOnTheExitPromptQuitsAndNoReturns() throws Exception {
		Harness.toMenu();
		// Up from row 0 wraps to row 5, the exit prompt; no keeps row 5, so fire reopens it before
		// yes quits.
		Harness.press(Harness.UP, Harness.FIRE);
		assertEquals(19, Harness.state());
		Harness.press(Harness.SOFT_R);
		assertEquals(7, Harness.state());
		Harness.press(Harness.FIRE);
		Harness.press(Harness.SOFT_L);
		assertEquals(3, Harness.state());
		assertTrue(GameCore.game.stopped);
	}
}
