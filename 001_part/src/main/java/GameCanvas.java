import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	
	/**
	 * Вьюпорт уже прочитан
	 */
	public boolean initialized;
	
	public GameCanvas() {
		this.setFullScreenMode(true);
		this.engine = GameCore.selected;
	}
	 
	
	public final void paint(final Graphics g) {
		synchronized(GameCore.lock) {
			// The viewport is read once; later frames reuse the stored values.
			if (!this.initialized) {
				short po[] = GameCore.selected.getViewport();
				this.originX = po[0];
				this.originY = po[1];
				this.boundW = po[2];
				this.boundH = po[3];
				this.initialized = true;
			}
			this.engine.setViewport(this.originX, this.originY, this.boundW, this.boundH);
			this.engine.slots[7] = g;
			// ----- заказ кадра
			final Node root = GameCore.selected;
			// Without dirty tracking the list is reset to one region covering the whole screen.
			if (root.dirtyTracking == 0) {
				// без учёта изменений перерисовывается весь экран
				root.counts[2] = 0;
				root.addRegion((short) 0, (short) 0, (short) root.getScreenSize()[0], (short) root.getScreenSize()[1]);
			}
			// объединяем регионы, если объединение добавляет не больше counts[1] лишней площади
			final int[] areas = (int[]) root.slots[0];
			final short[] xs = (short[]) root.slots[3];
			final short[] ys = (short[]) root.slots[4];
			final short[] ws = (short[]) root.slots[5];
			final short[] hs = (short[]) root.slots[2];
			// Any pair whose bounding box adds no more than counts[1] extra area is merged into
			// slot i and the later entries shift down; j-- retests the entry that moved into j
			// against the grown box.
			for (int i = 0; i < root.counts[2] - 1; i++) {
				short x = xs[i];
				short y = ys[i];
				short w = ws[i];
				short height = hs[i];
				for (int j = i + 1; j < root.counts[2]; j++) {
					short left = xs[j];
					if (x < left) left = x;
					short top = ys[j];
					if (y < top) top = y;
					short right = (short) (xs[j] + ws[j]);
					if ((short) (x + w) > right) right = (short) (x + w);
					short mergedW = (short) (right - left);
					short bottom = (short) (ys[j] + hs[j]);
					if ((short) (y + height) > bottom) bottom = (short) (y + height);
					short mergedH = (short) (bottom - top);
					int area = mergedW * mergedH;
					if (area - (areas[i] + areas[j]) <= root.counts[1]) {
						xs[i] = left;
						ys[i] = top;
						ws[i] = mergedW;
						hs[i] = mergedH;
						areas[i] = area;
						for (int n = j + 1; n < root.counts[2]; n++) {
							xs[n - 1] = xs[n];
							ys[n - 1] = ys[n];
							ws[n - 1] = ws[n];
							hs[n - 1] = hs[n];
							areas[n - 1] = areas[n];
						}
						x = xs[i];
						y = ys[i];
						w = ws[i];
						height = hs[i];
						root.counts[2]--;
						j--;
					}
				}
			}
			// ----- отрисовка регионов
			root.counts[0] = 0;
			final short OX = root.clipX;
			final short OY = root.clipY;
			final short OW = root.clipW;
			final short OH = root.clipH;
			// counts[0] is the index of the region being drawn; each region narrows the clip to
			// its overlap with the original clip, which is restored after each paint.
			while (root.counts[0] < root.counts[2]) {
				final int n = root.counts[0];
				final short x = ((short[]) root.slots[3])[n];
				final short y = ((short[]) root.slots[4])[n];
				final int right = x + ((short[]) root.slots[5])[n];
				int clipRight = root.clipX + root.clipW;
				final int bottom = y + ((short[]) root.slots[2])[n];
				int clipBottom = root.clipY + root.clipH;
				if (x > root.clipX) root.clipX = x;
				if (y > root.clipY) root.clipY = y;
				if (right < clipRight) clipRight = right;
				if (bottom < clipBottom) clipBottom = bottom;
				root.clipW = (short) (clipRight - root.clipX);
				root.clipH = (short) (clipBottom - root.clipY);
				root.counts[0]++;
				if (root.clipW > 0 && root.clipH > 0)
					GameCore.getCurrent().paintRegion(root);
				root.setClip(OX, OY, OW, OH);
			}
			// After drawing, counts[0] is set to -1 and the region list is emptied for the next
			// frame.
			root.counts[0] = -1;
			root.counts[2] = 0;
			// отладочный вывод строк текущего узла
			if (GameCore.getCurrent().debugFlags[3] != 0) {
				Node m = GameCore.getCurrent();
				int th = GameCore.font.getHeight() + 1;
				g.setFont(GameCore.font);
				// In debug mode counts[0] is the number of lines shown, changed with the star and
				// hash keys.
				g.setClip(0, 0, this.getWidth(), th * m.counts[0]);
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), th * m.counts[0]);
				g.setColor(0xffffff);
				for(int i = m.counts[0]-1; i>=0; i--) {
					g.drawString(((String[]) m.slots[7])[i], 0, th * (m.counts[0] - i-1), 0);
				}
			}
		}
		
		// The flush runs after the lock is released, with enabled set only while it runs.
		GameCore.enabled = false;
		if (GameCore.game.flushRequested) {
			GameCore.enabled = true;
			((Node) GameCore.gameNode.slots[1]).flush();
			GameCore.game.flushRequested = false;
		}
	}

	
	public final void keyPressed(final int keyCode) {
		final Node startNode = GameCore.getCurrent();
		
		if (startNode.debugFlags[3] != 0) {
			if (keyCode == '*')
				startNode.counts[0]--;
			if (keyCode == '#')
				startNode.counts[0]++;
		}
		// The key code is split into high and low 16-bit halves for the event.
		GameCore.game.dispatchEvent((short) GameCanvas.EVENTKIND_KEYBOARD, (short) (keyCode >>> 16), (short) (keyCode & 0xffff), (short) 0);
		 
	}  
	
	public final void keyReleased(final int keyCode) {
		GameCore.game.dispatchEvent((short) GameCanvas.EVENTKIND_KEYBOARD_UP, (short) (keyCode >>> 16), (short) (keyCode & 0xffff), (short) 0);
	}  
	
	public final void showNotify() {
		GameCore.game.resume();
		
		GameCore.game.dispatchEvent((short) 7, (short) 0, (short) 0, (short) 0);
	}

	public final void hideNotify() {
		GameCore.game.pause();
		GameCore.game.stopped = true;
	}

	public static void selectLevel(int gotoLevel) {
		if (GameCore.mainNode.counts[3] != gotoLevel)
			GameCore.mainNode.setLevel(gotoLevel, false);
	}

	public Node engine;
	
	public short originX, originY, boundW, boundH;
	
	
	public final void sizeChanged(final int width, final int height) {
	}
	
	
	/**
	 * Fixed codes are tried first; the digits 0 to 9 map to 7 to 16, and any other key goes
	 * through the platform game action, giving 0 if none matches or it throws.
	 */
	public final int mapKeyToAction(final int defaultAction) {
		if (defaultAction == -9996)
			return GameCanvas.code_DIR_UP;
		if (defaultAction == -9997)
			return GameCanvas.code_DIR_DOWN;
		if (defaultAction == -9998)
			return GameCanvas.code_DIR_LEFT;
		if (defaultAction == -9999)
			return GameCanvas.code_DIR_RIGHT;
		if (defaultAction == 99999)
			return GameCanvas.code_MUSIC;
		if (defaultAction == -8) //delete
			return GameCanvas.code_SPATIUM;
		if (defaultAction == 42) // asterisk
			return GameCanvas.code_TOUCH_FIRST; 
		if (defaultAction == 35)
			return GameCanvas.code_TOUCH_LAST;
		if (defaultAction == -5)
			return GameCanvas.code_ENTER;
		if (defaultAction == -6) // direct soft key names
			return GameCanvas.code_COMMAND_L;
		if (defaultAction == -7)
			return GameCanvas.code_COMMAND_R;
		
		if (defaultAction == 99999)
			return 0;
		if (defaultAction == 99999)
			return 0;
		if (defaultAction == 99999)
			return 0;
		if (defaultAction == 99999)
			return 0;
		if (defaultAction == 99999)
			return 0;
		if (defaultAction == 99999)
			return 0;
		
		int f;
		if (defaultAction >= 48 && defaultAction <= 57)
			f = 7 + defaultAction - 48;
		else switch(defaultAction) {
		case 0: f = 0; break; // явный отказ 
		case '#': f = GameCanvas.code_TOUCH_LAST; break;
		case '*': f = GameCanvas.code_TOUCH_FIRST; break;
		default: {
			int r;
			// Digits and the star and hash keys were handled in the outer switch, so only 8 can
			// match here.
			if (defaultAction >= 48 && defaultAction <= 57)
				r = 7 + defaultAction - 48;
			else switch(defaultAction) {
			case 8: r = GameCanvas.code_SPATIUM; break;
			case '#': r = GameCanvas.code_TOUCH_LAST; break;
			case '*': r = GameCanvas.code_TOUCH_FIRST; break;
			default: r = 0; break;
			}
			if (r != 0) {
				f = r;
				break;
			}
			try {
				switch(((Canvas) GameCore.canvas).getGameAction(defaultAction)) {
				case GameCanvas.UP: r = GameCanvas.code_DIR_UP; break;
				case GameCanvas.LEFT: r = GameCanvas.code_DIR_LEFT; break;
				case GameCanvas.RIGHT: r = GameCanvas.code_DIR_RIGHT; break;
				case GameCanvas.DOWN: r = GameCanvas.code_DIR_DOWN; break;
				case GameCanvas.FIRE: r = GameCanvas.code_ENTER; break;
				}
			} catch(Exception exc) {
			}
			f = r;
			break;
		}
		}
		return f;
	}

	public static final int
	code_SPATIUM = 23,
	code_TOUCH_FIRST = 17,
	code_TOUCH_LAST = 18,
	code_MUSIC = 22,
	code_COMMAND_L = 26,
	code_COMMAND_R = 27,
	code_ENTER = 20,
	code_DIR_DOWN = 2,
	code_DIR_UP = 1,
	code_DIR_RIGHT = 4,
	code_DIR_LEFT = 3;

	public static final int
		EVENTKIND_KEYBOARD = 1, 
		EVENTKIND_KEYBOARD_UP = 2;

}
