import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the engine's nodes and the canvas, starts the menu and runs the game loop.
 */
public final class Bejeweled extends MIDlet implements Runnable {

	public boolean flushRequested;
	public boolean stopped = true;
	public boolean launchPending;
	public String pendingUrl;
	/** The running loop's thread: an older loop that wakes after a quick pause and resume ends. */
	private Thread loop;

	protected final void startApp() {
		if (GameCore.game != this) {
			GameCore.midlet = GameCore.game = this;
			final Node view = GameCore.view = new Node(0);
			GameCore.gameNode = new Node(0);
			GameCore.mainNode = new Node(0);
			// No level is shown yet.
			GameCore.mainNode.counts[3] = -1;
			final GameCanvas canvas = GameCore.canvas = new GameCanvas();
			view.setViewport((short) 0, (short) 0, (short) canvas.getWidth(), (short) canvas.getHeight());
			// Two dirty regions are merged when their union wastes at most 1024 px².
			view.counts[1] = 1024;
			final MenuScreen menu = new MenuScreen(canvas);
			GameCore.gameNode.refs[1] = GameCore.screen = menu;
			menu.enter(5);
		}
		Display.getDisplay(this).setCurrent(GameCore.canvas);
	}

	protected final void pauseApp() {
		pause();
	}

	protected final void destroyApp(boolean unconditional) {
		this.stopped = true;
	}

	public final void quit() {
		if (this.launchPending) {
			this.launchPending = false;
			try {
				platformRequest(this.pendingUrl);
			} catch (Exception e) {
			}
		}
		destroyApp(true);
		notifyDestroyed();
	}

	public final void resume() {
		if (this.stopped) {
			this.stopped = false;
			(this.loop = new Thread(this)).start();
		}
	}

	public final void pause() {
		this.stopped = true;
		synchronized (GameCore.lock) {
			final BaseScreen s = current();
			if (s != null)
				s.onHide();
		}
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (!this.stopped && this.loop == Thread.currentThread()) {
			final long now = System.currentTimeMillis();
			step((int) (now - last));
			last = now;
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One tick: a pending switch, then the elapsed ms to the current screen, then a repaint. */
	public final void step(int dt) {
		synchronized (GameCore.lock) {
			final BaseScreen s = current();
			if (s != null) {
				if (GameCore.canvas.switchPending)
					s.onKeys(0, 0);
				s.onEvent(dt);
			}
		}
		GameCore.canvas.repaint();
	}

	/** Key down and up (kinds 1 and 2, the key code in a and b) and canvas shown (7) reach the current screen. */
	public final void dispatchEvent(short kind, short a, short b, short c) {
		synchronized (GameCore.lock) {
			final BaseScreen s = current();
			if (s == null)
				return;
			if (kind == 7) {
				s.onShow();
				return;
			}
			final GameCanvas canvas = GameCore.canvas;
			final int action = canvas.mapKeyToAction(a << 16 | b & 0xffff);
			int bit = 0;
			if (action >= 7 && action <= 16)
				bit = 1 << action - 7;
			else if (action == GameCanvas.code_ENTER)
				bit = 0x1000;
			else if (action >= GameCanvas.code_DIR_UP && action <= GameCanvas.code_DIR_RIGHT)
				bit = 0x1000 << action;
			else if (action == GameCanvas.code_CLEAR)
				bit = 0x80000;
			if (kind == GameCanvas.EVENTKIND_KEYBOARD_UP) {
				canvas.keys &= ~bit;
				return;
			}
			// The left soft key gives the command setView placed second, the right one the first.
			final int cmd = action == GameCanvas.code_COMMAND_L ? canvas.posCmd : action == GameCanvas.code_COMMAND_R ? canvas.negCmd : 0;
			canvas.keys |= bit;
			if ((bit | cmd) != 0)
				s.onKeys(canvas.keys, cmd);
		}
	}

	private static BaseScreen current() {
		final Object n = GameCore.getCurrent();
		return n instanceof BaseScreen ? (BaseScreen) n : null;
	}
}
