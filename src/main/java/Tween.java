public final class Tween extends Mover {

	public final void readState(Node source) {
		super.readState(source);
		this.coefficients = (short[]) source.readField((byte) 89, false, false);
	}
	
	public short[] coefficients;

	public final void act(int offset, int dt) {
		if (this.target == null) return;
		short[] data = this.coefficients;
		int[] res1 = this.values;
		int time = offset;
		int pk = data[1]; //dim
		int cyc = data[5];
		int[] nums = GameCore.counters;
		// With a nonzero cycle length the time wraps into [0, cyc); e.g. offset -3 with cyc 10
		// gives 7.
		if (cyc != 0) {
			int t = offset % cyc;
			if (t < 0) t += cyc;
			time = t;
		}
		int ind = Tools.findIndex(time, data);
		StoreUtil.readSamples(ind, nums, 0, data);
		applied: {
			if (data[4] == 1) {
				StoreUtil.readSamples(ind + 1, nums, 4, data);
				if (data[2] > 2) {
					// линейная интерполяция между соседними ключами
					int i2 = ind + 1;
					int time9 = time;
					int time1 = data[7 + ind];
					int pc = 0;
					// Past the last key, the span wraps to the first key when cycling; otherwise
					// pc stays 0 and the later key is taken in full.
					if (i2 >= data[0]) {
						if (data[5] != 0) {
							pc = data[5] - time1 + data[7];
							if (time < time1) time9 = time + data[5];
						}
					} else {
						pc = data[7 + i2] - time1;
					}
					int normtime;
					if (pc == 0) normtime = 1 << 16;
					else normtime = (time9 - time1 << 16) / pc;
					for(int j = 0; j < pk; j++) {
						int v1 = nums[j];
						int v2 = nums[4 + j];
						// Blends the two keys with a 16.16 weight in long to avoid overflow.
						res1[j] = (int) ((v1 * (long) ((1 << 16) - normtime) + v2 * (long) normtime) >> 16);
					}
					break applied;
				}
				int i1 = GameCore.clampIndex(ind, data);
				int i2 = GameCore.clampIndex(ind + 1, data);
				int time1 = data[7 + i1];
				int time2 = data[7 + i2];
				// A wrapped pair of keys has its end and the current time moved one cycle forward,
				// so the span stays positive.
				if (i1 > i2) {
					if (time < time2) time += cyc;
					time2 += cyc;
				}
				int szh = time2 - time1;
				if (szh != 0) {
					// половина делителя для округления
					int half = szh >> 1;
					if (half < 0) half = -half;
					for(int j = 0; j < pk; j++) {
						int sum = (time2 - time) * nums[j] + (time - time1) * nums[4 + j];
						nums[j] = (sum + (sum < 0 ? -half : half)) / szh;
					}
				}
			}
			for(int j = 0; j < pk; j++)
				res1[j] = nums[j];
		}
		if (this.target == null) return;
		if (this.frame == 0) {
			this.target.applyCommand(this.offset, false, this);
			this.frame = 1;
		}
		// Commands are applied on the first phase or when any of the first four values differ from
		// the copy at 8..11, which is then updated.
		boolean b = this.phase == 0;
		if (!b) for(int i=0; i<4; i++) {
			if (this.values[8+i] != this.values[i]) {
				b = true;
				break;
			}
		}
		if (b) {
			this.target.applyCommand(this.offset, true, this);
			for(int i=0; i<4; i++) {
				this.values[8+i] = this.values[i];
			}
			this.phase = 1;
		}
	}

}
