import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet as MicroEmulator's Headless starter does, then drives it by key codes and ticks. */
final class Harness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, CLEAR = -8;

	static {
		// The record stores of one test class live in a folder of their own.
		File home = new File(System.getProperty("java.io.tmpdir"), "rms" + System.nanoTime());
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
	}

	/** Starts (or restarts) the MIDlet; its loop is stopped so that the tests give the ticks. */
	static MenuScreen start() throws Exception {
		Bejeweled old = GameCore.game;
		org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
				"--propertiesjad", "game.jad", "Bejeweled"});
		while (GameCore.game == old || GameCore.game.stopped)
			Thread.sleep(10);
		GameCore.game.stopped = true;
		Thread.sleep(100);
		return (MenuScreen) GameCore.screen;
	}

	static void press(int... codes) {
		for (int c : codes) {
			GameCore.canvas.keyPressed(c);
			GameCore.canvas.keyReleased(c);
			tick(40);
		}
	}

	static void tick(int ms) {
		GameCore.game.step(ms);
	}

	/** A field of the menu screen. */
	static Object field(String name) throws Exception {
		Field f = MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameCore.screen);
	}

	static int state() throws Exception {
		return ((Integer) field("state")).intValue();
	}

	/** Ticks until the menu is in state s; the loader thread takes up to a second a step. */
	static void waitState(int s) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (state() != s) {
			assertTrue("state " + state() + " never became " + s, System.currentTimeMillis() < end);
			tick(40);
			Thread.sleep(20);
		}
	}

	/** The frame as the canvas paints it. */
	static Image paint() {
		Image img = Image.createImage(GameCore.canvas.getWidth(), GameCore.canvas.getHeight());
		GameCore.canvas.paint(img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** From the start to the main menu: Yes on the sound prompt, the loading, the intro and fire at phase 13. */
	static MenuScreen toMenu() throws Exception {
		MenuScreen menu = start();
		press(SOFT_L);
		waitState(6);
		while (menu.phase != 13)
			tick(500);
		press(FIRE);
		while (state() != 7)
			tick(500);
		return menu;
	}
}
