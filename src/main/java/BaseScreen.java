import javax.microedition.lcdui.Graphics;

/**
 * A screen of the menu: the current node that the canvas paints and the game loop drives.
 */
public abstract class BaseScreen extends Node {

	protected GameCanvas canvas;
	protected Font font = new Font("");
	protected int fontHeight;
	protected int lineHeight;
	protected int[] scratch = new int[4];
	protected int selectedItem;
	protected int firstItem;
	protected int itemCount;
	protected Sprite leftArrow = new Sprite();
	protected Sprite rightArrow = new Sprite();
	private int rowHeight = 15, visibleRows = 1;
	private int promptText, promptTitle;
	private int[] options;

	public BaseScreen(GameCanvas canvas) {
		super(0);
		this.canvas = canvas;
		this.fontHeight = canvas.lineHeightOf(1);
		this.lineHeight = this.fontHeight + 1;
		this.leftArrow.load(671, 20);
		this.rightArrow.load(673, 20);
	}

	public abstract void enter(int target);

	public abstract void render(Graphics g);

	public abstract void onKeys(int keys, int cmds);

	public abstract void onEvent(int dt);

	public abstract void onShow();

	public abstract void onHide();

	public abstract void paintItemList(Graphics g, int x, int y, int w, int h);

	public abstract void paintPartList(Graphics g, int x, int y, int w, int h);

	public abstract int paintDescription(Graphics g, int x, int y, int w);

	/** Draws the screen inside the view's clip, on a black ground. */
	public void paintRegion(Node view) {
		Graphics g = (Graphics) view.refs[7];
		g.setClip(view.clipX, view.clipY, view.clipW, view.clipH);
		this.canvas.graphics = g;
		SpriteSheet.setColor(g, 0);
		g.fillRect(view.clipX, view.clipY, view.clipW, view.clipH);
		render(g);
	}

	public final boolean hit(int keys, int cmds, int keyMask, int cmdMask) {
		return (keys & keyMask) != 0 || (cmds & cmdMask) != 0;
	}

	public final void resetScreen() {
		this.selectedItem = this.firstItem = this.itemCount = 0;
		this.promptText = this.promptTitle = -1;
	}

	// ----- the yes/no prompt

	public final void setPrompt(int textId, int titleId) {
		this.promptText = textId;
		this.promptTitle = titleId;
	}

	public final void paintPrompt(Graphics g) {
		int w = this.canvas.getWidth() - 16;
		int h = 22 + 3 * this.lineHeight + 8;
		int y = (this.canvas.getHeight() - 15 - h) >> 1;
		drawTitledPanel(g, 8, y, w, h, this.promptTitle, 1);
		this.canvas.drawWrapped(0, this.promptText, 1, w - 8, 12, y + 26, 20);
	}

	// ----- lists (states 8, 11 and 12)

	public final void setupList(int count, int rowHeight, int first) {
		this.itemCount = count;
		this.rowHeight = rowHeight;
		this.selectedItem = this.firstItem = first;
	}

	/** UP/'2' and DOWN/'8' move the selection within the list and scroll it into view. */
	public final void moveSelection(int keys, int cmds) {
		if (hit(keys, 0, 0x2004, 0) && this.selectedItem > 0) {
			this.selectedItem--;
		} else if (hit(keys, 0, 0x4100, 0) && this.selectedItem < this.itemCount - 1) {
			this.selectedItem++;
		}
		if (this.selectedItem < this.firstItem) {
			this.firstItem = this.selectedItem;
		}
		if (this.selectedItem >= this.firstItem + this.visibleRows) {
			this.firstItem = this.selectedItem - this.visibleRows + 1;
		}
	}

	/** Kind 0x12 is the item list with its description below, 19 the part list; the heading is font. */
	public final void drawListScreen(Graphics g, int kind) {
		int w = this.canvas.getWidth();
		int top = 4 + this.lineHeight;
		int bottom = this.canvas.getHeight() - 15;
		if (kind == 0x12) {
			bottom -= paintDescription(null, 0, 0, w) + 2;
		}
		this.canvas.drawLabel(this.font, 1, w >> 1, 2, 17);
		this.visibleRows = Math.max(1, (bottom - top) / this.rowHeight);
		int clX = g.getClipX(), clY = g.getClipY(), clW = g.getClipWidth(), clH = g.getClipHeight();
		g.clipRect(0, top, w, bottom - top);
		if (kind == 0x12) {
			paintItemList(g, 0, top, w, bottom - top);
		} else {
			paintPartList(g, 0, top, w, bottom - top);
		}
		g.setClip(clX, clY, clW, clH);
		if (kind == 0x12) {
			paintDescription(g, 0, bottom + 2, w);
		}
	}

	public final void paintRow(Graphics g, int x, int y, int w, int h, int clipBottom, int colour, int index) {
		SpriteSheet.setColor(g, colour);
		g.fillRect(x, y, w, Math.min(h, clipBottom - y));
	}

	public static void drawSeparator(Graphics g, int x, int y, int w) {
		SpriteSheet.setColor(g, 60);
		g.drawLine(x, y - 1, x + w - 1, y - 1);
	}

	/** The state-8 list: its title, row count and rows are text ids from /options.txt. */
	public final void layoutOptions() {
		if (this.options == null) {
			this.options = Profile.readNumbers("/options.txt");
		}
		setupList(this.options[1], 20, 0);
	}

	public final void paintOptionList(Graphics g, int style) {
		int w = this.canvas.getWidth();
		int h = this.canvas.getHeight() - 15;
		drawTitledPanel(g, 0, 0, w, h, this.options[0], style);
		this.visibleRows = (h - 26) / this.rowHeight;
		for (int i = this.firstItem; i < this.itemCount && i < this.firstItem + this.visibleRows; i++) {
			drawOption(g, 4, 24 + (i - this.firstItem) * this.rowHeight, w - 8, this.rowHeight - 2, i == this.selectedItem, this.options[2 + i]);
		}
	}

	// ----- value arrows of the character editor

	public final void animateArrows(int dt) {
		this.leftArrow.update(dt);
		if (!this.leftArrow.isLoaded()) {
			this.leftArrow.load(671, 20);
		}
		this.rightArrow.update(dt);
		if (!this.rightArrow.isLoaded()) {
			this.rightArrow.load(673, 20);
		}
	}

	public final void pressRightArrow() {
		this.rightArrow.load(674, 16);
	}

	public final void pressLeftArrow() {
		this.leftArrow.load(672, 16);
	}

	/** Eases a 16.16 value towards target by rate/1000 of the distance per elapsed ms, never past it. */
	public static int approach(int cur, int target, int dt, int rate) {
		return cur + (int) ((long) (target - cur) * Math.min(dt * rate, 1000) / 1000);
	}

	// ----- boxes, panels and rows

	private static void box(Graphics g, int x, int y, int w, int h, int colour) {
		SpriteSheet.setColor(g, colour);
		g.fillRect(x, y, w, h);
		SpriteSheet.setColor(g, 1);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A panel with a 22-pixel header band holding the title (-1: none); style picks the band's colour. */
	public final void drawTitledPanel(Graphics g, int x, int y, int w, int h, int titleId, int style) {
		box(g, x, y, w, h, 0);
		box(g, x, y, w, 22, 11 + style);
		if (titleId != -1) {
			this.canvas.drawText(titleId, 0, x + (w >> 1), y + 11, 3);
		}
	}

	public final void drawOption(Graphics g, int x, int y, int w, int h, boolean selected, int textId) {
		box(g, x, y, w, h, selected ? 0x52 : 0);
		this.canvas.drawText(textId, 0, x + (w >> 1), y + (h >> 1), 3);
	}

	public final void drawOptionText(Graphics g, int x, int y, int w, int h, boolean selected, Font text) {
		box(g, x, y, w, h, selected ? 0x52 : 0);
		this.canvas.drawLabel(text, 0, x + (w >> 1), y + (h >> 1), 3);
	}

	/** A text box at the top: title, then the body (-1: an empty 16-pixel line). Returns its bottom. */
	public final int paintHelpText(Graphics g, int x, int w, int titleId, int bodyId) {
		int h = 4 + this.lineHeight + (bodyId == -1 ? 16 : 2 * this.lineHeight) + 4;
		box(g, x, 2, w, h, 0);
		this.canvas.drawText(titleId, 1, x + (w >> 1), 6, 17);
		if (bodyId != -1) {
			this.canvas.drawWrapped(0, bodyId, 1, w - 8, x + 4, 6 + this.lineHeight, 20);
		}
		return 2 + h;
	}

	public final void paintHelpRowsBox(Graphics g, int x, int y, int w, int h) {
		box(g, x, y, w, h, 0);
	}

	public final void paintStatsBox(Graphics g, int x, int y, int w, int h) {
		box(g, x, y, w, h, 0);
	}

	/** The icon beside the name: image 707. */
	public final void paintHelpIcon(Graphics g, int x, int y) {
		SpriteSheet.drawFrame(g, 707, 0, x, y);
	}

	public final int drawEditorTitle(Graphics g, int x, int w, int titleId) {
		this.canvas.drawText(titleId, 0, x + (w >> 1), 3, 17);
		return 3 + this.canvas.lineHeightOf(0);
	}
}
