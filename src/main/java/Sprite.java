import javax.microedition.lcdui.Graphics;

/**
 * An animated image: plays the frames of one SpriteSheet image, looping or once.
 */
public final class Sprite {

	/* Time each frame is shown, in ms (one value for every image). */
	private static final int FRAME_MS = 100;

	/* The loaded image id (not a frame number). */
	public int imageId;
	private int current;
	private int time;
	private boolean loop;
	private boolean running;
	private boolean visible = true;

	/* Flag bit 4 loops the animation; without it the animation ends after its last frame. */
	public final void load(int imageId, int flags) {
		this.imageId = imageId;
		this.current = 0;
		this.time = 0;
		this.loop = (flags & 4) != 0;
		this.running = true;
		this.visible = true;
	}

	/* True while an animation is loaded and still running. */
	public final boolean isLoaded() {
		return this.running;
	}

	public final void update(int dt) {
		if (!this.running) {
			return;
		}
		int n = SpriteSheet.frameCount(this.imageId);
		this.time += dt;
		if (this.time >= n * FRAME_MS) {
			if (!this.loop) {
				// A one-shot ends and keeps its last frame.
				this.running = false;
				this.current = n - 1;
				return;
			}
			this.time %= n * FRAME_MS;
		}
		this.current = this.time / FRAME_MS;
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.visible) {
			SpriteSheet.drawFrame(g, this.imageId, this.current, x, y);
		}
	}

	/* out[0..1] = reference point index of the current frame. */
	public final void getAnchor(int[] out, int index) {
		SpriteSheet.getOffsets(out, this.imageId, this.current, index);
	}

	public final void setVisible(boolean v) {
		this.visible = v;
	}
}
