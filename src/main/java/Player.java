import javax.microedition.media.Manager;

/**
 * The program's sound: keeps the current sound and the mute setting, and plays a sound through
 * javax.microedition.media when its resource /<id>.mid exists (none ship yet).
 */
public final class Player {

	public int current = -1;
	public boolean muted;
	private javax.microedition.media.Player player;

	public final void play(int id) {
		stop();
		this.current = id;
		if (this.muted) {
			return;
		}
		try {
			java.io.InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
			if (in == null) {
				return;
			}
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.setLoopCount(-1);
			this.player.start();
		} catch (Exception e) {
			this.player = null;
		}
	}

	public final void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

	public final void setMuted(boolean b) {
		this.muted = b;
		if (b) {
			stop();
		}
	}
}
