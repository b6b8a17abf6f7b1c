import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	
	/**
	 * Вьюпорт уже прочитан
	 */
	public boolean initialized;
	
	public GameCanvas() {
		this.setFullScreenMode(true);
		this.view = GameCore.view;
	}
	 
	
	public final void paint(final Graphics g) {
		synchronized(GameCore.lock) {
			// The viewport is read once; later frames reuse the stored values.
			if (!this.initialized) {
				short po[] = GameCore.view.getViewport();
				this.originX = po[0];
				this.originY = po[1];
				this.boundW = po[2];
				this.boundH = po[3];
				this.initialized = true;
			}
			this.view.setViewport(this.originX, this.originY, this.boundW, this.boundH);
			this.view.refs[7] = g;
			// ----- заказ кадра
			final Node root = GameCore.view;
			// Without dirty tracking the list is reset to one region covering the whole screen.
			if (root.dirtyTracking == 0) {
				// без учёта изменений перерисовывается весь экран
				root.counts[2] = 0;
				root.addRegion((short) 0, (short) 0, (short) root.getScreenSize()[0], (short) root.getScreenSize()[1]);
			}
			// объединяем регионы, если объединение добавляет не больше counts[1] лишней площади
			final int[] areas = (int[]) root.refs[0];
			final short[] xs = (short[]) root.refs[3];
			final short[] ys = (short[]) root.refs[4];
			final short[] ws = (short[]) root.refs[5];
			final short[] hs = (short[]) root.refs[2];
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
				final short x = ((short[]) root.refs[3])[n];
				final short y = ((short[]) root.refs[4])[n];
				final int right = x + ((short[]) root.refs[5])[n];
				int clipRight = root.clipX + root.clipW;
				final int bottom = y + ((short[]) root.refs[2])[n];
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
					g.drawString(((String[]) m.refs[7])[i], 0, th * (m.counts[0] - i-1), 0);
				}
			}
		}
		
		// The flush runs after the lock is released, with enabled set only while it runs.
		GameCore.enabled = false;
		if (GameCore.game.flushRequested) {
			GameCore.enabled = true;
			GameCore.getCurrent().flush();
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

	public Node view;
	
	public short originX, originY, boundW, boundH;
	
	
	public final void sizeChanged(final int width, final int height) {
	}
	
	
	/**
	 * Fixed codes are tried first; the digits 0 to 9 map to 7 to 16, and any other key goes
	 * through the platform game action, giving 0 if none matches or it throws.
	 */
	public final int mapKeyToAction(final int keyCode) {
		if (keyCode == -9996)
			return GameCanvas.code_DIR_UP;
		if (keyCode == -9997)
			return GameCanvas.code_DIR_DOWN;
		if (keyCode == -9998)
			return GameCanvas.code_DIR_LEFT;
		if (keyCode == -9999)
			return GameCanvas.code_DIR_RIGHT;
		if (keyCode == 99999)
			return GameCanvas.code_MUSIC;
		if (keyCode == -8) //delete
			return GameCanvas.code_CLEAR;
		if (keyCode == 42) // asterisk
			return GameCanvas.code_STAR; 
		if (keyCode == 35)
			return GameCanvas.code_POUND;
		if (keyCode == -5)
			return GameCanvas.code_ENTER;
		if (keyCode == -6) // direct soft key names
			return GameCanvas.code_COMMAND_L;
		if (keyCode == -7)
			return GameCanvas.code_COMMAND_R;
		
		int f;
		if (keyCode >= 48 && keyCode <= 57)
			f = 7 + keyCode - 48;
		else switch(keyCode) {
		case 0: f = 0; break; // явный отказ 
		case '#': f = GameCanvas.code_POUND; break;
		case '*': f = GameCanvas.code_STAR; break;
		default: {
			int r;
			// Digits and the star and hash keys were handled in the outer switch, so only 8 can
			// match here.
			if (keyCode >= 48 && keyCode <= 57)
				r = 7 + keyCode - 48;
			else switch(keyCode) {
			case 8: r = GameCanvas.code_CLEAR; break;
			case '#': r = GameCanvas.code_POUND; break;
			case '*': r = GameCanvas.code_STAR; break;
			default: r = 0; break;
			}
			if (r != 0) {
				f = r;
				break;
			}
			try {
				switch(GameCore.canvas.getGameAction(keyCode)) {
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
	code_CLEAR = 23,
	code_STAR = 17,
	code_POUND = 18,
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


	// ----- the menu's canvas: fields read and set by the current screen

	public int flags;
	public Player sound = new Player();
	public int modalId = -1;
	public boolean switchPending;
	public int optionId = 63, itemIndex = 990;
	public int slot;
	public Profile profileItems = new Profile();
	public Table table = new Table();
	public int profileLevel;
	public static boolean saving;

	/** Key bits held down, and the commands that setView put on the soft keys. */
	public int keys, negCmd, posCmd;
	/** Graphics of the frame being painted, for the text calls that take none. */
	public Graphics graphics;
	private int time, groups, phaseMode, editorFlag;
	private final Font name = new Font("");
	private byte[][] records;

	private static final javax.microedition.lcdui.Font[] FONTS = {
		GameCore.font,
		javax.microedition.lcdui.Font.getFont(0, 0, 8),
		javax.microedition.lcdui.Font.getFont(0, 1, 8),
		javax.microedition.lcdui.Font.getFont(64, 1, 16),
		javax.microedition.lcdui.Font.getFont(64, 0, 16)
	};

	public static javax.microedition.lcdui.Font fontOf(int index) {
		return FONTS[index];
	}

	// ----- loading and lifecycle

	public final void clearAll() {
		this.modalId = -1;
		this.switchPending = false;
		this.time = 0;
	}

	/** The loading screen's clock, advanced on every loading tick. */
	public final void setLoad(int dt) {
		this.time += dt;
	}

	/** A save runs between beginSave and the reset of saving; the loader and input wait for it. */
	public final boolean isLoading() {
		return saving;
	}

	/** The menu's data is built: its resource group 4 is ready. */
	public final void finishLoad() {
		this.groups |= 4;
	}

	public final boolean isReady(int what) {
		return (this.groups & what) == what;
	}

	/** Releases (-1) or activates (0) the resource groups in mask. */
	public final void setMode(int mask, int value) {
		if (value == -1)
			this.groups &= ~mask;
		else
			this.groups |= mask;
	}

	public final void setPhaseMode(int mode) {
		this.phaseMode = mode;
	}

	public final void drawScreen(Graphics g) {
		SpriteSheet.setColor(g, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// A bar that fills once a second while loading runs.
		SpriteSheet.setColor(g, 1);
		g.fillRect(8, getHeight() >> 1, (getWidth() - 16) * (this.time % 1000) / 1000, 4);
	}

	public final void playSound(int id) {
		if (id == -1)
			this.sound.stop();
		else
			this.sound.play(id);
	}

	public final void stopMusic() {
		this.sound.stop();
	}

	public final void tick(int dt) {
		this.time += dt;
	}

	// ----- view, soft keys, pending switch and modal

	public final void clearLayout() {
		this.negCmd = this.posCmd = 0;
	}

	/** Keys held across a state change are not seen again by the new state. */
	public final void resetLayout() {
		this.keys = 0;
	}

	public final void setView(int negCmd, int posCmd) {
		this.negCmd = negCmd;
		this.posCmd = posCmd;
	}

	public final void drawHud(Graphics g) {
		drawFooterBar(g, 0);
	}

	/** The soft-key bar, 15 pixels high, pushed down by offset: the positive command left. */
	public final void drawFooterBar(Graphics g, int offset) {
		int y = getHeight() - 15 + offset;
		SpriteSheet.setColor(g, 0);
		g.fillRect(0, y, getWidth(), 15);
		SpriteSheet.setColor(g, 1);
		g.drawLine(0, y, getWidth(), y);
		// A command's label is a text placeholder: its bit's number.
		if (this.posCmd != 0)
			drawText(this.posCmd, 1, 2, y + 1, 20);
		if (this.negCmd != 0)
			drawText(this.negCmd, 1, getWidth() - 2, y + 1, 24);
	}

	public final void dimScreen(Graphics g) {
		shade(g, 0x80000000, 0, 0, getWidth(), getHeight());
	}

	public final boolean hasSwitch() {
		return this.switchPending;
	}

	/** The screen gets onKeys(0, 0) on the next tick, which makes the switch. */
	public final void requestSwitch() {
		this.switchPending = true;
	}

	public final void consumeSwitch() {
		this.switchPending = false;
	}

	/** Any key or command closes the modal. */
	public final void modalKeys(int keys, int cmds) {
		if ((keys | cmds) != 0)
			this.modalId = -1;
	}

	public final void drawOverlay(Graphics g) {
		dimScreen(g);
		drawText(this.modalId, 0, getWidth() >> 1, getHeight() >> 1, 3);
	}

	// ----- leaving the menu: the pages are the engine's levels

	public final void setTarget(int page, int arg) {
		selectLevel(page);
	}

	public final void setPage(int page) {
		selectLevel(page);
	}

	public final void quit() {
		GameCore.game.quit();
	}

	public final void openItem(int id, boolean quit) {
		Tools.openUrl(StoreUtil.readAppProperty(Tools.stringToBuffer("Link-" + id)), quit, GameCore.getCurrent());
	}

	/** UP/'2' and DOWN/'8' move the selection data[2] over the data[0] options, wrapping. */
	public final void selectOption(short[] data, int keys) {
		if ((keys & 0x2004) != 0)
			data[2] = (short) ((data[2] + data[0] - 1) % data[0]);
		else if ((keys & 0x4100) != 0)
			data[2] = (short) ((data[2] + 1) % data[0]);
	}

	// ----- menu data: [0] option count, [2] selection, [5..14] option ids

	public static void fillData(short[] data, int a, int b) {
		for (int i = 0; i < data.length; i++)
			data[i] = 0;
	}

	public static void addOption(short[] data, int optionId) {
		data[5 + data[0]++] = (short) optionId;
	}

	/** Selects the option token, or the first when it is not there (-1). */
	public static void fillRange(short[] data, int token) {
		data[2] = 0;
		for (int i = 0; i < data[0]; i++)
			if (data[5 + i] == token)
				data[2] = (short) i;
	}

	// ----- texts: a text's placeholder is its id's number

	public final void drawText(int textId, int fontIdx, int x, int y, int anchor) {
		drawString(String.valueOf(textId), fontIdx, x, y, anchor);
	}

	/** Wraps the text at spaces to width and draws its lines from line first on. */
	public final void drawWrapped(int first, int textId, int fontIdx, int width, int x, int y, int anchor) {
		String s = String.valueOf(textId);
		javax.microedition.lcdui.Font f = FONTS[fontIdx];
		int line = 0;
		while (s.length() != 0) {
			int end = s.length();
			while (f.stringWidth(s.substring(0, end)) > width && s.lastIndexOf(' ', end - 1) > 0)
				end = s.lastIndexOf(' ', end - 1);
			if (line++ >= first) {
				drawString(s.substring(0, end), fontIdx, x, y, anchor);
				y += f.getHeight();
			}
			s = s.substring(end).trim();
		}
	}

	public final Font getFont(int textId) {
		return new Font(String.valueOf(textId));
	}

	public final void drawLabel(Font text, int fontIdx, int x, int y, int anchor) {
		drawString(text.toString(), fontIdx, x, y, anchor);
	}

	public final int textWidth(Font text, int fontIdx) {
		return FONTS[fontIdx].stringWidth(text.toString());
	}

	public final int lineHeightOf(int fontIdx) {
		return FONTS[fontIdx].getHeight();
	}

	private void drawString(String s, int fontIdx, int x, int y, int anchor) {
		Graphics g = this.graphics;
		g.setFont(FONTS[fontIdx]);
		SpriteSheet.setColor(g, 1);
		// Graphics rejects VCENTER for text, so a centred text is moved up by half its height.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= FONTS[fontIdx].getHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.drawString(s, x, y, anchor);
	}

	// ----- the name being typed

	public final Font getNameText() {
		return this.name;
	}

	public final int nameLength() {
		return this.name.length;
	}

	public final void consumeKeys(int mask) {
		this.keys &= ~mask;
	}

	public final void setChar(int pos, char c) {
		this.name.text.bytes[pos] = (byte) c;
	}

	public final void insertChar(int pos, char c) {
		this.name.text.insertByte(pos, (byte) c);
		this.name.length++;
	}

	/** Deletes the character at pos. */
	public final void deleteChar(int pos) {
		if (pos < this.name.length) {
			this.name.text.deleteAt(pos, 1);
			this.name.length--;
		}
	}

	/** Fills into with text textId (a list heading). */
	public final void loadText(int textId, int fontIdx, Font into) {
		into.set(String.valueOf(textId));
	}

	// ----- save slots: a record per slot holds values 0..9, the item, five parts and the name

	private byte[] record(int slot) {
		if (this.records == null) {
			this.records = new byte[3][];
			for (int i = 0; i < 3; i++)
				this.records[i] = StoreUtil.accessRecord(new NulString("slot" + i), null, 0, false);
		}
		return this.records[slot];
	}

	public final void selectSlot(int slot) {
		this.slot = slot;
		Profile p = this.profileItems;
		p.clear();
		byte[] r = record(slot);
		if (isSlotFilled(slot)) {
			for (int i = 0; i < 10; i++)
				p.setValue(i, r[i]);
			if (r[10] != -1)
				p.useItem(r[10]);
			for (int i = 11; i < 16; i++)
				if (r[i] != -1)
					p.addPart(r[i]);
			this.name.set(slotName(slot).toString());
		}
	}

	public final boolean isSlotFilled() {
		return isSlotFilled(this.slot);
	}

	public final boolean isSlotFilled(int slot) {
		byte[] r = record(slot);
		return r != null && r.length > 16;
	}

	public final Font slotName(int slot) {
		byte[] r = record(slot);
		return new Font(new String(r, 16, r.length - 16));
	}

	/** An empty record is a free slot. */
	public final void clearSlot(int slot) {
		store(slot, new byte[0]);
	}

	private void store(int slot, byte[] r) {
		record(slot);
		this.records[slot] = StoreUtil.accessRecord(new NulString("slot" + slot), r, -1, true);
	}

	public final void clearSelection() {
		clearCharacter();
	}

	public final void beginSave() {
		saving = true;
	}

	/** Writes the working character and the name to the selected slot. */
	public final void endSave() {
		Profile p = this.profileItems;
		byte[] r = new byte[16 + this.name.length];
		for (int i = 0; i < 10; i++)
			r[i] = (byte) p.getValue(0, i);
		r[10] = (byte) p.activeItem;
		for (int i = 0; i < 5; i++)
			r[11 + i] = (byte) p.getSlot(0, i);
		System.arraycopy(this.name.text.bytes, 0, r, 16, this.name.length);
		store(this.slot, r);
	}

	public final void clearCharacter() {
		this.profileItems.clear();
		this.name.set("");
	}

	/** A new character starts with the first preset look. */
	public final void refreshProfile() {
		byte[] bs = this.profileItems.readPreset(0);
		for (int i = 0; i < 10; i++)
			this.profileItems.setValue(i, bs[i]);
	}

	public final void fillBuffers(int group, int[] from, int[] to, int z) {
		// The character's images are blank placeholders: they have no pixels to recolour.
	}

	public final Font getSelectedFont() {
		return getFont(this.editorFlag);
	}

	public final void setEditorFlag(int f) {
		this.editorFlag = f;
	}

	// ----- drawing

	/** Mode 66 darkens towards black by 255 - v, mode 65 lightens towards white by v (v = argb's low byte). */
	public final void drawShade(Graphics g, int mode, int argb, int x, int y, int w, int h) {
		int v = argb & 0xff;
		shade(g, mode == 66 ? (255 - v) << 24 : v << 24 | 0xffffff, x, y, w, h);
	}

	private static void shade(Graphics g, int argb, int x, int y, int w, int h) {
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		// The host draws drawRGB's alpha as opaque, while an image made with alpha blends.
		final javax.microedition.lcdui.Image line = javax.microedition.lcdui.Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++)
			g.drawImage(line, x, y + j, 20);
	}

	/** The anchor of the full-screen artwork: the screen centre. */
	public final int contentWidth() {
		return getWidth() >> 1;
	}

	public final int contentHeight() {
		return getHeight() >> 1;
	}

}
