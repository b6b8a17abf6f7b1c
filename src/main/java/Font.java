/**
 * The program's text object: its characters and, in length, their count.
 */
public final class Font {

	public int length;

	public final NulString text = new NulString();

	public Font(String s) {
		set(s);
	}

	public final void set(String s) {
		this.text.assign(Tools.stringToBuffer(s));
		this.length = s.length();
	}

	public final String toString() {
		return Tools.bytesToString(this.text, 0, this.length);
	}
}
