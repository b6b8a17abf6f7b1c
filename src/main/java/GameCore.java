/*
 * Holds the game's shared static state and the small helpers that other classes call directly.
 * Game data is reached through gameNode, whose refs slot 1 holds the current node, so gameNode
 * must be set before getCurrent or anything built on it runs. Node types are small indexes into
 * the parents table, and moveFocus shifts focus between two nodes of one tree by climbing to their
 * common ancestor.
 */
import javax.microedition.lcdui.Font;

public final class GameCore
{
	public static Node		view;
	public static Node		cursor;
	public static Font		font			= Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	public static short		tileSize		= 16;
	
	public static Node getCurrent()
	{
		return ( Node )gameNode.refs[ 1 ];
	}
	
	public static boolean	enabled			= true;
	public static Object	lock 			= new Object();
	
	public static void readRgb( Node n, short[] rgb )
	{
		rgb[ 0 ] = ( short )( n.readByte() & 0xFF );
		rgb[ 1 ] = ( short )( n.readByte() & 0xFF );
		rgb[ 2 ] = ( short )( n.readByte() & 0xFF );
	}
	
	public static NulString openDataFile( byte a )
	{
		NulString file = new NulString();
		
		switch ( a )
		{
			case 0:
			{
				file.append( Tools.stringToBuffer( "app.bin" ).bytes );
				break;
			}
			case 1:
			{
				file.append( Tools.stringToBuffer( "n.bin" ).bytes );
				break;
			}
			case 2:
			{
				file.append( Tools.stringToBuffer( "t.bin" ).bytes );
				break;
			}
		}
		return file;
	}
	
	public static NulString createSingle( byte value )
	{
		byte[] data = new byte[ 2 ];
		
		data[ 0 ] = value;
		data[ 1 ] = 0x00;
		return new NulString( data );
	}
	
	public static long crc32( byte[] blob, int offset, int length )
	{
		// Standard reflected CRC-32: the 256-entry table is rebuilt on every call, the register
		// starts at all ones and the result is inverted.
		long[] table = new long[ 256 ];

		for ( int i = 0; i < 256; ++i )
		{
			long acc = i;

			for ( int j = 0; j < 8; ++j )
				acc = ( acc & 0x00000001 ) != 0 ? 0xEDB88320L ^ ( acc >> 0x01 ) : ( acc >> 0x01 );
			table[ i ] = acc;
		}
		long checksum = 0xFFFFFFFFL;

		for ( int k = offset; k < offset + length; ++k )
			checksum = table[ ( ( int )checksum ^ blob[ k ] ) & 0xFF ] ^ ( checksum >> 0x08 );
		return checksum ^ 0xFFFFFFFFL;
	}
	
	public static boolean rectsIntersect( short x, short y, short w, short h, short x2, short y2, short w2, short h2 )
	{
		// Edges are exclusive: x=0, w=10 and x2=10 give x + w <= x2, so rectangles that only touch
		// do not intersect.
		return !( x2 + w2 <= x || y2 + h2 <= y || x + w <= x2 || y + h <= y2 );
	}
	
	public static boolean hasNoSize( short[] c )
	{
		return c[ 2 ] <= 0 || c[ 3 ] <= 0;
	}
	
	public static short scaleDelta( byte mode, short a, short b )
	{
		short result = 0;
		
		// Mode 0 yields 0, mode 1 half of a - b rounded down by the arithmetic shift (a - b = -3
		// gives -2), and other modes the full difference.
		if ( mode != 0 )
		{
			result = ( short )( a - b );
			if ( mode == 1 )
				result >>= 1;
		}
		return result;
	}
	
	public static int clampIndex( int value, short[] data )
	{
		// data[0] is the count, and a non-zero data[5] wraps instead of clamping: with count 5, -1
		// gives 4 when wrapping and 0 otherwise, and 5 gives 0 or 4.
		final short count = data[ 0 ];
		
		if ( value < 0 )
			value = ( data[ 5 ] != 0 ) ? count - 1 : 0;
		else if ( value >= count )
			value = ( data[ 5 ] != 0 ) ? 0 : count - 1;
		return value;
	}
	
	// Walks the parent chain of type a and reports whether it reaches type b
	public static boolean isKindOf( byte a, byte b )
	{
		for ( ; a != b; a = parents[ a ] )
			if ( a == -1 )
				return false;
		return true; 
	}
	
	public static Bejeweled	midlet;
	public static Bejeweled	game;
	public static Node		gameNode;
	public static BaseScreen	screen;
	public static Node		mainNode;
	public static GameCanvas	canvas;
	public static int[]		counters		= new int[ 8 ];
	public static boolean	ready			= true;
	
	// Parent type of each node type, -1 marks a root type
	public static byte[] parents =
	{
		-1, -1, -1, 14, -1, 27, 74, -1, -1, -1, 25, -1, -1, -1, 70, 74,
		-1, 37, -1, 0, 74, 70, -1, 74, -1, 15, -1, 44, -1, -1, 3, 58,
		-1, 3, -1, -1, -1, 70, -1, 18, 49, 29, 3, -1, -1, -1, -1, -1,
		-1, 25, 3, -1, 70, -1, -1, 23, -1, -1, 70, -1, -1, 29, 33, -1,
		-1, -1, -1, -1, -1, 3, 15, -1, -1, -1, -1, -1, 3, -1, -1, 33
	};
	
	public static int[] sines;
	
	static
	{
		// Quarter-wave sine table (0..90 degrees, scaled by 1024), kept for MathUtil
		sines = new int[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299,
			316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796,
			807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016,
			1018, 1020, 1022, 1023, 1023, 1024, 1024 };
	}
	
	// Leaves the chain from t and enters the chain up to p, walking both towards their common ancestor
	public static void moveFocus( Node t, Node p, int visited )
	{
		Node last 	= null;
		Node it 	= t;
		int  depth	= visited;

		if ( t == p )
			return;
		// visited <= 0 climbs one level from t and unfocuses it, and visited >= 0 climbs one level
		// from p; each step moves visited one towards zero, so one side climbs alone until visited
		// reaches 0, then both climb together.
		if ( visited <= 0 )
		{
			t.setFocused( false );
			it = t.getParent();
			depth = visited + 1;
			if ( it == p )
				p.setFocused( true );
		}
		if ( visited >= 0 )
		{
			last = p;
			p = p.getParent();
			--depth;
		}
		moveFocus( it, p, depth );
		// Focus is set after the recursive call returns, so p's side is focused from the ancestor
		// downward while t's side was cleared from the bottom up.
		if ( last != null )
			last.setFocused( true );
	}
}
