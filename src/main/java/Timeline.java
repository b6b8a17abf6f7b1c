/**
 * A clock that tracks are scheduled on.
 */
public interface Timeline
{
	// True when no scheduled track still waits for its start.
	boolean canStart();
	
	void rewind( int t );
}
