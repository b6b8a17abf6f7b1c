/*
 * Checks how the MIDlet starts: on the sound prompt, state 5, as the current node with its
 * soft-key bar painted. Rapid show, hide and show notifications must leave exactly one game loop
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletStartsOnTheSoundPromptAndPaintsIt() throws Exception {
		MenuScreen menu = Harness.start();
		assertSame(menu, GameCore.getCurrent());
		assertEquals(5, Harness.state());
		// The prompt's soft-key bar: black with a white line on top.
		int y = GameCore.canvas.getHeight() - 15;
		javax.microedition.lcdui.Image frame = Harness.paint();
		assertEquals(0xffffff, Harness.pixel(frame, 50, y));
		assertNotEquals(Harness.pixel(frame, 50, y), Harness.pixel(frame, 50, y + 5));
	}

	@Test
	public void aQuickHideAndShowLeavesOneLoopRunning() throws Exception {
		Harness.start();
		GameCore.canvas.showNotify();
		GameCore.canvas.hideNotify();
		GameCore.canvas.showNotify();
		Thread.sleep(200);
		// Counts threads whose stack runs Bejeweled.run after 200 ms, long enough for a second
		// loop to have started.
		int loops = 0;
		for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
			for (StackTraceElement e : trace)
				if (e.getClassName().equals("Bejeweled") && e.getMethodName().equals("run"))
					loops++;
		// The loop is stopped before the assertion, so it ends even when the test fails.
		GameCore.game.stopped = true;
		assertEquals(1, loops);
	}
}
