/**
 * The working character: appearance values 0..9, the active item and up to five chosen parts.
 * Items, parts and preset looks come from /profile.txt, read once for all profiles.
 */
public final class Profile {

	// /profile.txt: item count, then per item name id, description id, stat 0, stat 1, flag id;
	// part count, then per part name id, stat 0, stat 1; preset count, then 12 bytes per preset.
	private static final int[] data = readNumbers("/profile.txt");
	private static final int itemAt = 1;
	private static final int partAt = itemAt + 5 * data[0] + 1;
	private static final int presetAt = partAt + 3 * data[partAt - 1] + 1;

	public int presetCount = data[presetAt - 1];
	public int activeItem = -1;
	public int editFlag;
	private final int[] values = new int[10];
	private final int[] parts = { -1, -1, -1, -1, -1 };

	// The set argument is always 0: a profile holds one set.
	public final int getValue(int set, int index) {
		return this.values[index];
	}

	public final void setValue(int index, int value) {
		this.values[index] = value;
	}

	// Back to a new profile's state: values 0, no item, no parts.
	public final void clear() {
		this.activeItem = -1;
		this.editFlag = 0;
		for (int i = 0; i < 10; i++) {
			this.values[i] = 0;
		}
		for (int r = 0; r < 5; r++) {
			this.parts[r] = -1;
		}
	}

	public final byte[] readPreset(int i) {
		byte[] bs = new byte[12];
		for (int k = 0; k < 12; k++) {
			bs[k] = (byte) data[presetAt + 12 * i + k];
		}
		return bs;
	}

	// editFlag is the active item's flag id (a placeholder text id).
	public final void useItem(int i) {
		this.activeItem = i;
		this.editFlag = data[itemAt + 5 * i + 4];
	}

	public final int itemCount() {
		return data[0];
	}

	public final short getItemId(int i) {
		return (short) data[itemAt + 5 * i];
	}

	public final int getItemDescription(int i) {
		return data[itemAt + 5 * i + 1];
	}

	public static int partCount() {
		return data[partAt - 1];
	}

	public final short getPartId(int i) {
		return (short) data[partAt + 3 * i];
	}

	public final int findSlot(int set, int part) {
		for (int r = 0; r < 5; r++) {
			if (this.parts[r] == part) {
				return r;
			}
		}
		return -1;
	}

	// Takes the first free slot; with five parts chosen there is none and nothing changes.
	public final void addPart(int part) {
		int r = findSlot(0, -1);
		if (r != -1) {
			this.parts[r] = part;
		}
	}

	public final void removePart(int part) {
		int r = findSlot(0, part);
		if (r != -1) {
			this.parts[r] = -1;
		}
	}

	public final int chosenParts() {
		int n = 0;
		for (int r = 0; r < 5; r++) {
			if (this.parts[r] != -1) {
				n++;
			}
		}
		return n;
	}

	public final int getSlot(int set, int row) {
		return this.parts[row];
	}

	// A stat is the active item's value plus those of the chosen parts. Texts are placeholders
	// drawn as their number, so the totals are returned as the text ids to draw.
	public final int statValue() {
		return total(0);
	}

	public final int getStat(int i) {
		return total(i + 1);
	}

	public final int formatStat(int v) {
		return v;
	}

	private int total(int stat) {
		int sum = this.activeItem == -1 ? 0 : data[itemAt + 5 * this.activeItem + 2 + stat];
		for (int r = 0; r < 5; r++) {
			if (this.parts[r] != -1) {
				sum += data[partAt + 3 * this.parts[r] + 1 + stat];
			}
		}
		return sum;
	}

	// Reads a plain text data file as numbers: '#' starts a comment up to the line end, and a
	// 0x prefix marks a hexadecimal number.
	static int[] readNumbers(String path) {
		String text = SpriteSheet.readText(path);
		int[] nums = new int[text.length() / 2 + 1];
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '#') {
				while (i < text.length() && text.charAt(i) != '\n') {
					i++;
				}
			} else if (text.charAt(i) > ' ') {
				int start = i;
				while (i < text.length() && text.charAt(i) > ' ') {
					i++;
				}
				String s = text.substring(start, i);
				nums[n++] = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
			}
		}
		return nums;
	}
}
