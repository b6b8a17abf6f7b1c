import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Images by id and colours by index. The metrics come from /sprites.txt and the colours from
 * /palette.txt; the art itself is a blank placeholder. An id with bit 0x4000 is the image
 * (id & 0x3fff) mirrored in x.
 */
public final class SpriteSheet {

	/* Image id -> int[][] frames; a frame is {w, h, n, n reference points (x, y), rectangles (x, y, w, h)}. */
	private static final Hashtable images = new Hashtable();
	private static final int[] palette = new int[256];

	static {
		Vector v = lines("/sprites.txt");
		for (int i = 0; i < v.size(); i++) {
			String s = (String) v.elementAt(i);
			int c = s.indexOf(':');
			Vector frames = new Vector();
			for (int p = c + 1, e; p < s.length(); p = e + 1) {
				if ((e = s.indexOf(';', p)) < 0) {
					e = s.length();
				}
				String g = s.substring(p, e);
				int r = g.indexOf('/');
				int[] a = numbers(r < 0 ? g : g.substring(0, r));
				int[] b = numbers(r < 0 ? "" : g.substring(r + 1));
				// a = {count, w, h, reference points...}; the count repeats the frame.
				int[] f = new int[a.length + b.length];
				f[0] = a[1];
				f[1] = a[2];
				f[2] = (a.length - 3) >> 1;
				System.arraycopy(a, 3, f, 3, a.length - 3);
				System.arraycopy(b, 0, f, a.length, b.length);
				for (int k = 0; k < a[0]; k++) {
					frames.addElement(f);
				}
			}
			int[][] all = new int[frames.size()][];
			frames.copyInto(all);
			images.put(new Integer(Integer.parseInt(s.substring(0, c).trim())), all);
		}
		v = lines("/palette.txt");
		for (int i = 0; i < v.size(); i++) {
			int[] n = numbers((String) v.elementAt(i));
			palette[n[0]] = n[1] << 16 | n[2] << 8 | n[3];
		}
	}

	/* The whole text of a resource (one byte a character). */
	public static String readText(String name) {
		StringBuffer b = new StringBuffer();
		try {
			InputStream in = SpriteSheet.class.getResourceAsStream(name);
			for (int c; (c = in.read()) >= 0; ) {
				b.append((char) c);
			}
			in.close();
		} catch (IOException e) {
			/* An unreadable file leaves what was read. */
		}
		return b.toString();
	}

	/* The lines of a text resource, without '#' comments and blank lines. */
	private static Vector lines(String name) {
		Vector v = new Vector();
		String t = readText(name) + '\n';
		for (int p = 0, e; (e = t.indexOf('\n', p)) >= 0; p = e + 1) {
			String s = t.substring(p, e);
			if (s.indexOf('#') >= 0) {
				s = s.substring(0, s.indexOf('#'));
			}
			if ((s = s.trim()).length() != 0) {
				v.addElement(s);
			}
		}
		return v;
	}

	/* The integers in s, in order; any other character separates them. */
	private static int[] numbers(String s) {
		int[] v = new int[(s.length() + 1) >> 1];
		int n = 0;
		for (int i = 0, j; i < s.length(); i = j) {
			char c = s.charAt(i);
			j = i + 1;
			if (c == '-' || Character.isDigit(c)) {
				while (j < s.length() && Character.isDigit(s.charAt(j))) {
					j++;
				}
				v[n++] = Integer.parseInt(s.substring(i, j));
			}
		}
		int[] r = new int[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	private static int[] frame(int imageId, int frame) {
		return ((int[][]) images.get(new Integer(imageId & 0x3fff)))[frame];
	}

	public static void setColor(Graphics g, int colourIdx) {
		g.setColor(palette[colourIdx]);
	}

	public static void drawFrame(Graphics g, int imageId, int frame, int x, int y) {
		/* The placeholder art has no pixels. */
	}

	public static int frameCount(int imageId) {
		int[][] f = (int[][]) images.get(new Integer(imageId & 0x3fff));
		return f == null ? 0 : f.length;
	}

	public static int frameHeight(int imageId, int frame) {
		return frame(imageId, frame)[1];
	}

	public static int frameWidth(int imageId, int frame) {
		return frame(imageId, frame)[0];
	}

	/* out[0..1] = reference point index, relative to the frame's anchor. */
	public static void getOffsets(int[] out, int imageId, int frame, int index) {
		int[] f = frame(imageId, frame);
		out[0] = (imageId & 0x4000) != 0 ? -f[3 + 2 * index] : f[3 + 2 * index];
		out[1] = f[4 + 2 * index];
	}

	/* out[0..3] = x, y, w, h of rectangle index, relative to the frame's anchor. */
	public static void getBounds(int[] out, int imageId, int frame, int index) {
		int[] f = frame(imageId, frame);
		System.arraycopy(f, 3 + 2 * f[2] + 4 * index, out, 0, 4);
		if ((imageId & 0x4000) != 0) {
			out[0] = -out[0] - out[2];
		}
	}
}
