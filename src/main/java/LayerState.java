/**
 * Tracks one layer's transition. activate raises state and loads new coefficients into the two
 * Tween tracks, attach hands the tracks to a context Node according to state, and reset pulls them
 * back out and returns every field to its idle value (state -1, offset and minValue 32767).
 * accumulate gathers x, y and the smallest offset only while idle, and attach clears those sums
 * after placing the tracks.
 */
public final class LayerState {
	public int index, typeCode;
	/**
	 * отслеживает изменение значений переменных, указанных в переход.
	 */
	public Tween primaryTrack, secondaryTrack;
	public Timeline timeline;
	public Node context; // контекст в котором находится для обновления
	public int accumX, accumY, minValue=32767, offset;
	public int state;

	public LayerState(int index, int typeCode) {
		this.index = index;
		this.typeCode = typeCode;
		this.state = -1;
		this.offset = 32767;
	}
	
	/**
	 * Ignored once a state is set. minValue keeps the smallest offset seen, which attach uses as
	 * the start time for state 7.
	 */
	public final void accumulate(int x, int y, int offset) {
		if (this.state != -1) return; 
		this.accumX += x;
		this.accumY += y;
		if (offset < this.minValue)
			this.minValue = offset;
	}
	
	public final void reset() {
		if (this.context != null) {
			int far = 0;
			// For these four states the primary track is driven to 32767 before it is removed; for
			// all others it is driven to 0. The secondary track's timeline is rewound to 0 either
			// way.
			if (this.state == 10 || state == 11 || this.state == 8 || this.state == 4)
				far = 32767;
			if (this.primaryTrack != null && this.context.contains(this.primaryTrack)) {
				this.primaryTrack.act(far, 0);
				this.context.remove(this.primaryTrack);
			}
			if (this.secondaryTrack != null && this.context.contains(this.secondaryTrack)) {
				this.timeline.rewind(0);
				this.context.remove(this.secondaryTrack);
			}
		}
		this.accumX = 0;
		this.accumY = 0;
		this.minValue = 32767;
		this.offset = 32767;
		this.context = null;
		this.state = -1;
	}
	
	/**
	 * 
	 * @param newState
	 * @param primaryData
	 * @param secondaryData
	 * @return true, если был фактический переход (состояние изменилось)
	 */
	public final boolean activate(int newState, short primaryData[], short secondaryData[]) {
		// Only a strictly higher state is taken, so an equal or lower request returns false. An
		// active state is reset first, so its tracks leave the old context.
		if (newState > this.state && this.timeline.canStart()) {
			if (this.state != -1) this.reset();
			this.state = newState;
			if (primaryData != null) {
				this.primaryTrack.coefficients = primaryData;
				this.primaryTrack.setActive(true);
				this.primaryTrack.setActive(false);
				this.primaryTrack.act(0, 0); // переключили значения
			}
			if (secondaryData != null) {
				this.secondaryTrack.coefficients = secondaryData;
				this.secondaryTrack.setActive(true);
				this.secondaryTrack.setActive(false);
				this.secondaryTrack.act(0, 0);
			}
			return true;
		}
		return false;
	}

	public final void attach(Node context) {
		this.context = context;
		switch(this.state) {
		case 2: case 4:
			((Stage) context).schedule(this.secondaryTrack, this.offset, 32767);
			((Stage) context).schedule(this.primaryTrack, this.offset, 32767);
			break;
		case 3: case 6: case 8:
			((Stage) context).schedule(this.primaryTrack, this.offset, 32767);
			break;
		case 5: case 9:
			((Stage) context).schedule(this.secondaryTrack, this.offset, 32767);
			break;
		case 7:
			((Stage) context).schedule(this.primaryTrack, this.minValue, 32767);
			this.minValue = 32767;
			break;
		case 10: case 11:
			context.add(this.primaryTrack);
			break;
		case 0: case 1: 
			context.add(this.secondaryTrack);
			break;
		}
		this.accumX = 0;
		this.accumY = 0;
		this.offset = 32767;
	}

	
}
