/**
 * 16.16 fixed point (65536 = 1.0).
 */
public final class MathUtil {

	public static int ratio(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	public static int mul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	/* Where t lies between lo and hi: 0 at lo, 65536 at hi. */
	public static int lerpRange(int lo, int hi, int t) {
		return ratio(t - lo, hi - lo);
	}

	/* The lower bound wins when the bounds cross. */
	public static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(v, hi));
	}

	/* Angle in radians (16.16; 205887 = pi), from GameCore's quarter-wave table in degrees. */
	public static int sine(int rad16) {
		int d = (int) (((long) rad16 * 180 + 102943) / 205887 % 360);
		if (d < 0) {
			d += 360;
		}
		int q = d % 180;
		int s = GameCore.sines[q <= 90 ? q : 180 - q] << 6;
		return d < 180 ? s : -s;
	}

	public static int cosine(int rad16) {
		return sine(rad16 + 102944);
	}
}
