/**
 * Turns a keyframe table in coefficients into current values and pushes them to target through
 * applyCommand. act wraps the given time into the cycle length data[5] when that is nonzero and
 * looks up the key index. It then copies that key's samples into values, or blends them with the
 * next key's when data[4] is 1. coefficients comes from field 89 of the source Node in readState,
 * or is assigned directly.
 */
public final class Tween extends Mover {

	public final void readState(Node source) {
		super.readState(source);
		this.coefficients = (short[]) source.readField((byte) 89, false, false);
	}
	
	public short[] coefficients;

	public final void act(int offset, int dt) {
		if (this.target == null) return;
		short[] data = this.coefficients;
		int time = offset;
		int dim = data[1];
		int cyc = data[5];
		int[] nums = GameCore.counters;
		if (cyc != 0) {
			// Java's % keeps the sign of offset, so a negative remainder is lifted into range,
			// e.g. offset -5 with cycle 100 gives 95.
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
					int spanTime = time;
					int time1 = data[7 + ind];
					int span = 0;
					// Past the last key, the span wraps to the first key when cycling; otherwise
					// span stays 0 and the later key is taken in full.
					if (i2 >= data[0]) {
						if (data[5] != 0) {
							span = data[5] - time1 + data[7];
							if (time < time1) spanTime = time + data[5];
						}
					} else {
						span = data[7 + i2] - time1;
					}
					int weight;
					if (span == 0) weight = 1 << 16;
					else weight = (spanTime - time1 << 16) / span;
					for(int j = 0; j < dim; j++) {
						int v1 = nums[j];
						int v2 = nums[4 + j];
						this.values[j] = (int) ((v1 * (long) ((1 << 16) - weight) + v2 * (long) weight) >> 16);
					}
					break applied;
				}
				int i1 = GameCore.clampIndex(ind, data);
				int i2 = GameCore.clampIndex(ind + 1, data);
				int time1 = data[7 + i1];
				int time2 = data[7 + i2];
				// When the next key wraps to an earlier index, the cycle is added so time2 follows
				// time1 and the span stays positive.
				if (i1 > i2) {
					if (time < time2) time += cyc;
					time2 += cyc;
				}
				int span = time2 - time1;
				if (span != 0) {
					// половина делителя для округления
					int half = span >> 1;
					if (half < 0) half = -half;
					for(int j = 0; j < dim; j++) {
						int sum = (time2 - time) * nums[j] + (time - time1) * nums[4 + j];
						nums[j] = (sum + (sum < 0 ? -half : half)) / span;
					}
				}
			}
			for(int j = 0; j < dim; j++)
				this.values[j] = nums[j];
		}
		if (this.target == null) return;
		if (this.frame == 0) {
			this.target.applyCommand(this.command, false, this);
			this.frame = 1;
		}
		// values[8..11] hold the last sent values, so after phase 0 applyCommand(true) fires only
		// when one of the first four changes.
		boolean b = this.phase == 0;
		if (!b) for(int i=0; i<4; i++) {
			if (this.values[8+i] != this.values[i]) {
				b = true;
				break;
			}
		}
		if (b) {
			this.target.applyCommand(this.command, true, this);
			for(int i=0; i<4; i++) {
				this.values[8+i] = this.values[i];
			}
			this.phase = 1;
		}
	}

}
