public final class TextMetrics {

	/**
	 * Pixel width of count characters from start, in font 1, the font the name is drawn with.
	 */
	public static int offset(Font text, int start, int count) {
		return GameCanvas.fontOf(1).substringWidth(text.toString(), start, count);
	}
}
