import java.util.Hashtable;

/**
 * A node with its own clock: each track runs only inside its time window.
 */
public class Stage extends Node implements Timeline
{
	public int			time;
	// Track -> int[] { start, end } in stage time
	public Hashtable	windows		= new Hashtable();
	
	public Stage( int type )
	{
		super( type );
	}
	
	public void schedule( Mover track, int from, int to )
	{
		open( track, time + from, time + to );
	}
	
	public void add( Node n )
	{
		open( n, time, time + 32767 );
	}
	
	private void open( Node n, int start, int end )
	{
		super.add( n );
		windows.put( n, new int[] { start, end } );
	}
	
	public void remove( Node n )
	{
		super.remove( n );
		windows.remove( n );
	}
	
	public void tick( int dt )
	{
		time += dt;
		// A track gets the time since its window opened.
		for ( int i = 0; i < tracks.size(); ++i )
		{
			final Mover m = ( Mover )tracks.elementAt( i );
			final int[] w = ( int[] )windows.get( m );
			
			if ( w[ 0 ] <= time && time <= w[ 1 ] )
				m.act( time - w[ 0 ], dt );
		}
	}
	
	public void rewind( int t )
	{
		time = t;
	}
	
	public boolean canStart()
	{
		for ( int i = 0; i < tracks.size(); ++i )
			if ( ( ( int[] )windows.get( tracks.elementAt( i ) ) )[ 0 ] > time )
				return false;
		return true;
	}
}
