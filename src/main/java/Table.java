/**
 * The character editor's palette table: rows 0..7 list the swatches one customisable part can
 * take, and each swatch holds 4 RGB colours. Read from /table.txt.
 */
public final class Table {

	private final int[][] swatches;
	private final int[] keys = new int[32];
	private final int[][] rows = new int[8][];

	// /table.txt: swatch count, then 4 colours per swatch ([0] shade, [1] fill, [2] band,
	// [3] top band); the 32 key colours (4 per row); then per row its entry count and entries.
	public Table() {
		int[] d = Profile.readNumbers("/table.txt");
		int p = 1;
		this.swatches = new int[d[0]][];
		for (int i = 0; i < d[0]; i++, p += 4) {
			this.swatches[i] = copy(d, p, 4);
		}
		System.arraycopy(d, p, this.keys, 0, 32);
		p += 32;
		for (int r = 0; r < 8; r++, p += d[p] + 1) {
			this.rows[r] = copy(d, p + 1, d[p]);
		}
	}

	private static int[] copy(int[] d, int p, int n) {
		int[] a = new int[n];
		System.arraycopy(d, p, a, 0, n);
		return a;
	}

	public final int[] getRow(int row) {
		return this.rows[row];
	}

	public final int[] getRowItem(int entry) {
		return this.swatches[entry];
	}

	// Row r belongs to profile value 1 (r == 0) or r + 2; its chosen swatch gives the 4 colours
	// that replace the row's 4 key colours.
	public final void fill(int set, int[] from, int[] to) {
		Profile profile = GameCore.canvas.profileItems;
		System.arraycopy(this.keys, 0, from, 0, 32);
		for (int r = 0; r < 8; r++) {
			System.arraycopy(this.swatches[this.rows[r][profile.getValue(set, r == 0 ? 1 : r + 2)]], 0, to, r * 4, 4);
		}
	}
}
