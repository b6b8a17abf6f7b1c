/*
 * Растущий String. Заканчивается нулевым байтом
 */
public final class NulString {
	public NulString() {
		this.setBytes(new byte[] { 0 }, 0, 0);
	}


	private void ensureCapacity(final int length) {
		if (length + 1 > this.bytes.length) {
			final byte[] b = this.bytes;
			// The new size is the smallest multiple of 16 above length + 1, e.g. length 20 gives
			// 32. The copy stops after the old terminating zero.
			this.bytes = new byte[((length + 1 >> 4) + 1) << 4];
			for(int i=0;; i++)
				if ((this.bytes[i] = b[i]) == 0) 
					break;
		}
	}

	public final void setBytes(final byte[] bytes, final int offset, final int len) {
		// Given this string's own array, nothing changes. Otherwise len bytes from offset go into
		// a fresh array of len + 1 whose last byte is the terminator.
		if (this.bytes == bytes)
			return;
		this.bytes = new byte[len + 1];
		Tools.copyBytes(this.bytes, bytes, 0, offset, len);
		this.bytes[this.bytes.length-1] = 0;
	}


	public NulString(final String s) {
		this.bytes = Tools.stringToBuffer(s).bytes;
	}
	
	public NulString(final byte[] b) {
		this.setBytes(b, 0, Tools.strLength(b));
	}
	
	public NulString(NulString lf) {
		this.setBytes(lf.bytes, 0, Tools.strLength(lf.bytes));
	}

	public NulString(NulString lf, final int begin, final int length) {
		this.setBytes(lf.bytes, begin, length);
	}

	public NulString(final byte b) {
		final byte[] buffer = new byte[16];
		// Only the bytes from begin to the end of the 16-byte buffer are kept as the text.
		final int begin  = Tools.formatInt(buffer, b);
		this.setBytes(buffer, begin, 16-begin);  
	}

	public NulString(final short s) {
		final byte[] buffer = new byte[16];
		final int begin  = Tools.formatInt(buffer, s);
		this.setBytes(buffer, begin, 16-begin);  
	}


	public NulString(final int i) {
		final byte[] buffer = new byte[16];
		final int begin  = Tools.formatInt(buffer, i);
		this.setBytes(buffer, begin, 16-begin);  
	}


	/*
	 * Assign
	 */
	public final NulString assign(final NulString ls) {
		this.setBytes(ls.bytes, 0, Tools.strLength(ls.bytes));
		return this;
	}

	/*
	 * Append
	 */
	public final NulString append(final byte[] bs) {
		if (this.bytes == bs) return this;
		// size counts the terminator, so the copy places the closing zero too, and the buffer is
		// first grown to the joined length.
		final int offset = Tools.strLength(this.bytes),
				size = Tools.strLength(bs) + 1;
		this.ensureCapacity(offset + size - 1);
		Tools.copyBytes(this.bytes, bs, offset, 0, size);
		return this;
	}

	/*
	 * Concat (создаёт новый)
	 */
	public final NulString concat(final byte bs[]) {
		// Works on a copy of this string, so this is left as it was.
		NulString s = new NulString(this.bytes);
		return s.append(bs);
	}


	
	/*
	 * оператор ==
	 */
	public final boolean equals(final Object s) {
		return s instanceof NulString &&
			this.contentEquals((NulString) s);
	}

	public final boolean contentEquals(final NulString ls) {
		// Only bytes before the first zero are compared; whatever lies after the terminator is
		// ignored.
		int len = Tools.strLength(this.bytes);
		if (Tools.strLength(ls.bytes) != len) return false;
		byte r[] = ls.bytes;
		for (int i=0; i<len; i++)
			if (this.bytes[i] != r[i]) return false;
		return true;
	}
	
	
	public final int toInt() {
		int len = Tools.strLength(this.bytes);
		if (len == 0) return 0;
		// factor starts at 10^len, a long for ten characters; e.g. "-42" gives factor 1000,
		// the minus takes 100 and 4*10+2 = 42 becomes -42.
		long factor = 1; for (int i=0; i<len; i++) factor *= 10;
		int res=0;
		int r = 0;
		int i=0;
		do {
			byte b = this.bytes[i++];
			factor /= 10;
			if (b == '-')
				r = 1;
			else
				res += (b - 48) * factor;
		} while (factor != 1);
		if (r != 0) res = -res;
		return res;
	}

	/*
	 * Массив хранит последовательность значений типа byte,
	 * завершающихся нулём.
	 */
	public byte[] bytes;

	/**
	 * Удаляет len байт начиная со смещения pos. pos+len < bytes.length
	 */
	public final void deleteAt(int pos, int len) { 
		// Each step copies the byte len places ahead and stops once the zero has moved, e.g.
		// deleting 2 at 1 from "abcde" leaves "ade".
		do {
			bytes[pos] = bytes[pos+len];
			if (bytes[pos++] == 0) return;
		} while (true); 
	}

	/**
	 * Вставка байта в строку, индекс не больше длины строки (вставка нулевого в конец получит нулевой)
	 */
	public final void insertByte(int pos, byte b) {
		int len = Tools.strLength(bytes);
		// A position past the end is ignored. The loop starts at len + 1 so the terminator also
		// moves, e.g. 'x' at 1 in "ab" gives "axb".
		if (pos > len) return;
		this.ensureCapacity(len+1);
		for (int i=len+1; i>pos; i--)
			bytes[i] = bytes[i-1];
		bytes[pos] = b;
	}

}
