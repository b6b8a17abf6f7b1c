import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every engine object: bounds, clip, general slots and counters. A node is also the
 * view it draws into (refs[7] Graphics), the reader of a data stream (refs[6]) and the holder
 * of the tracks running on it.
 */
public class Node
{
	public byte			type;
	public byte			dirtyTracking;
	public boolean		focused;
	public Node			parent;
	public Object[]		refs		= new Object[ 8 ];
	public int[]		counts		= new int[ 4 ];
	public byte[]		debugFlags	= new byte[ 4 ];
	public byte[]		flags		= new byte[ 8 ];
	public int[]		ints		= new int[ 2 ];
	public Vector		tracks		= new Vector();
	public short		clipX, clipY, clipW, clipH, offsetX, offsetY, x, y, width, height;
	
	public Node( int type )
	{
		this.type = ( byte )type;
	}
	
	// ----- view: viewport, dirty regions, clip and drawing
	
	public short[] getViewport()
	{
		return new short[] { x, y, width, height };
	}
	
	public void setViewport( short x, short y, short w, short h )
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}
	
	public int[] getScreenSize()
	{
		return new int[] { width, height };
	}
	
	public void addRegion( short x, short y, short w, short h )
	{
		final int n = counts[ 2 ];
		
		// The five region arrays are created, or grown together, 8 entries at a time.
		if ( refs[ 0 ] == null || n == ( ( int[] )refs[ 0 ] ).length )
		{
			refs[ 0 ] = grow( refs[ 0 ], new int[ n + 8 ], n );
			for ( int i = 2; i < 6; ++i )
				refs[ i ] = grow( refs[ i ], new short[ n + 8 ], n );
		}
		( ( int[] )refs[ 0 ] )[ n ] = w * h;
		( ( short[] )refs[ 2 ] )[ n ] = h;
		( ( short[] )refs[ 3 ] )[ n ] = x;
		( ( short[] )refs[ 4 ] )[ n ] = y;
		( ( short[] )refs[ 5 ] )[ n ] = w;
		counts[ 2 ] = n + 1;
	}
	
	public void setClip( short x, short y, short w, short h )
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		if ( refs[ 7 ] instanceof Graphics )
			( ( Graphics )refs[ 7 ] ).setClip( x, y, w, h );
	}
	
	public void paintRegion( Node root )
	{
		final Graphics g = ( Graphics )root.refs[ 7 ];
		
		// A plain node is a page with no data yet: its area is cleared to black, then the node
		// and each node of its chain draw themselves.
		g.setClip( root.clipX, root.clipY, root.clipW, root.clipH );
		g.setColor( 0 );
		g.fillRect( root.clipX, root.clipY, root.clipW, root.clipH );
		drawAt( root );
		for ( Node n = ( Node )refs[ 5 ]; n != null; n = ( Node )n.refs[ 4 ] )
			n.drawAt( root );
	}
	
	public void drawAt( Node view )
	{
	}
	
	public void setColor( int r, int g, int b )
	{
		( ( Graphics )refs[ 7 ] ).setColor( r, g, b );
	}
	
	public void fillRect( int x, int y, int w, int h )
	{
		( ( Graphics )refs[ 7 ] ).fillRect( x, y, w, h );
	}
	
	public void invalidate()
	{
		final Node view = GameCore.view;
		
		if ( view.dirtyTracking != 0 )
			view.addRegion( x, y, width, height );
	}
	
	// ----- current node, chain and level
	
	public void setLevel( int level, boolean b )
	{
		// b's meaning is unknown (the only caller passes false); it is unused.
		counts[ 3 ] = level;
		GameCore.gameNode.refs[ 1 ] = new Node( 0 );
		// The whole view is repainted for the new page.
		GameCore.view.invalidate();
	}
	
	public void update( Node n )
	{
		n.invalidate();
	}
	
	public void post( Node target, int code, int arg )
	{
		// The announcement of an inserted node is delivered as a redraw of the chain head.
		if ( target != null )
			target.invalidate();
	}
	
	public void flush()
	{
		// The deferred work is the redraw: this node and its chain are marked for the next paint.
		invalidate();
		for ( Node n = ( Node )refs[ 5 ]; n != null; n = ( Node )n.refs[ 4 ] )
			n.invalidate();
	}
	
	public void allocate( int n )
	{
		refs[ 0 ] = grow( refs[ 0 ], new int[ n ], refs[ 0 ] == null ? 0 : ( ( int[] )refs[ 0 ] ).length );
	}
	
	private static Object grow( Object old, Object fresh, int length )
	{
		if ( old != null )
			System.arraycopy( old, 0, fresh, 0, length );
		return fresh;
	}
	
	public void setLink( Node n )
	{
		parent = n;
	}
	
	public Node getParent()
	{
		return parent;
	}
	
	public void setFocused( boolean f )
	{
		focused = f;
	}
	
	// ----- tracks running on this node
	
	public boolean contains( Node n )
	{
		return tracks.contains( n );
	}
	
	public void add( Node n )
	{
		if ( !tracks.contains( n ) )
			tracks.addElement( n );
	}
	
	public void remove( Node n )
	{
		tracks.removeElement( n );
	}
	
	public void applyCommand( int cmd, boolean apply, Mover m )
	{
		final int[] v = m.values;
		
		// Command 0 is the position (x, y) and command 1 the size (width, height); others do
		// nothing. Without apply the current value is saved into values 4..5.
		if ( cmd != 0 && cmd != 1 )
			return;
		if ( apply )
		{
			final short a = ( short )( v[ 0 ] + ( m.state != 0 ? v[ 4 ] : 0 ) );
			final short b = ( short )( v[ 1 ] + ( m.state != 0 ? v[ 5 ] : 0 ) );
			
			// The old and the new rectangle are both redrawn.
			invalidate();
			if ( cmd == 0 )
			{
				x = a;
				y = b;
			}
			else
			{
				width = a;
				height = b;
			}
			invalidate();
		}
		else
		{
			v[ 4 ] = ( cmd == 0 ) ? x : width;
			v[ 5 ] = ( cmd == 0 ) ? y : height;
		}
	}
	
	// ----- stream reader: the DataInputStream in refs[6], the node table in refs[1]
	
	private int read( int size )
	{
		final DataInputStream in = ( DataInputStream )refs[ 6 ];
		
		try
		{
			return ( size == 1 ) ? in.readByte() : ( size == 2 ) ? in.readShort() : in.readInt();
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e.toString() );
		}
	}
	
	public byte readByte()
	{
		return ( byte )read( 1 );
	}
	
	public boolean readBoolean()
	{
		return read( 1 ) != 0;
	}
	
	public int readInt()
	{
		return read( 4 );
	}
	
	public void readState( Node src )
	{
		x = ( short )src.read( 2 );
		y = ( short )src.read( 2 );
		width = ( short )src.read( 2 );
		height = ( short )src.read( 2 );
	}
	
	public Object readRef( byte type, boolean b1, boolean b2 )
	{
		// An index into the node table; -1 is no node. type, b1 and b2 are unused.
		final int i = read( 2 );
		
		return ( i == -1 ) ? null : ( ( Object[] )refs[ 1 ] )[ i ];
	}
	
	public Object readField( byte type, boolean b1, boolean b2 )
	{
		// Type 89 is a short[] table (count, then the shorts; count -1 is null); any other type
		// is a node reference.
		if ( type != 89 )
			return readRef( type, b1, b2 );
		final int n = read( 2 );
		
		if ( n == -1 )
			return null;
		final short[] table = new short[ n ];
		
		for ( int i = 0; i < n; ++i )
			table[ i ] = ( short )read( 2 );
		return table;
	}
}
