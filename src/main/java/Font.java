/**
 * The program's text object: its characters and, in value, their count.
 */
public final class Font {

	public int value;

	public final NulString text = new NulString();

	public Font(String s) {
		set(s);
	}

	public final void set(String s) {
		this.text.assign(Tools.stringToBuffer(s));
		this.value = s.length();
	}

	public final String toString() {
		return Tools.bytesToString(this.text, 0, this.value);
	}
}
