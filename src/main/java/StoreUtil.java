/*
 * Persists byte blobs in RMS record stores, one store per zero-terminated key, and reads samples
 * out of the packed tables that Tools.newTable lays out. The other helpers work through
 * GameCore.gameNode, creating list nodes lazily in its refs, chaining nodes into the current
 * node's slot 5 and advancing the seed in its ints, so gameNode must be set first.
 */
import javax.microedition.rms.RecordStore;

public final class StoreUtil
{
	/**
	 * A write deletes the store first, so the new record is its only one, and a read takes the
	 * record with ID getNextRecordID() - 1. A failed write returns null; a failed read returns
	 * blob as passed, since opening with create set to write never creates a store for a read.
	 */
	public static byte[] accessRecord( NulString key, byte[] blob, int valLength, boolean write )
	{
		final String		keystr = Tools.bytesToString( key, 0, Tools.strLength( key.bytes ) );
		RecordStore			store;
		
		store = null;
		if ( write )
		{
			try
			{
				RecordStore.deleteRecordStore( keystr );
			}
			catch ( Exception exception )
			{
			}
		}
		try
		{
			store = RecordStore.openRecordStore( keystr, write );
			if ( write )
			{
				if ( valLength == -1 )
					valLength = blob.length;
				store.addRecord( blob, 0, valLength );
			}
			else
				blob = store.getRecord( store.getNextRecordID() - 1 );
		}
		catch ( Exception exception )
		{
			if ( write )
				blob = null;
		}
		try
		{
			if ( store != null )
				store.closeRecordStore();
		}
		catch ( Exception exception )
		{
		}
		return blob;
	}
	
	public static Node getListA()
	{
		if ( GameCore.gameNode.refs[ 4 ] == null )
			GameCore.gameNode.refs[ 4 ] = new Node( 43 );
		return ( Node )GameCore.gameNode.refs[ 4 ];
	}
	
	public static Node getListB()
	{
		final Node l = GameCore.gameNode;
		
		if ( l.refs[ 2 ] == null )
			l.refs[ 2 ] = new Node( 47 );
		return ( Node )l.refs[ 2 ];
	}
	
	public static void setEntryA( final Node n, final int a, int value )
	{
		( ( int[] )n.refs[ 0 ] )[ 3 * a ] = value;
	}
	
	public static int getEntryA( final Node n, final int a )
	{
		return ( ( int[] )n.refs[ 0 ] )[ 3 * a ];
	}
	
	public static void insertNode( byte a, Node n, int b )
	{
		final Node current = GameCore.getCurrent();
		
		if ( b == -2 )
		{
			n.refs[ 4 ] 	= current.refs[ 5 ];
			current.refs[ 5 ] 	= n;
		}
		current.flags[ 5 ] = a;
		current.update( current );
		n.post( ( Node )current.refs[ 5 ], -117, b );
	}

	public static void readSamples( int value, int[] data, int offset, short[] table )
	{
		final short n 		= table[ 0 ];
		final short bpc 	= table[ 2 ];
		final short items 	= table[ 1 ];
		final int   column 	= 7 + n;
		// Positions count bytes, and for multi-byte samples they become short indexes past the 7
		// header and n key shorts: with n=4, bpc=2, items=3 and index 2, pos is 12 bytes, which is
		// short 11 + 6 = 17.
		int			pos		= GameCore.clampIndex( value, table ) * bpc * items;
		
		if ( bpc > 1 )
			pos = column + ( pos >> 0x01 );
		// One-byte samples are packed two per short, an even pos in the high byte and an odd pos
		// in the low byte, sign-extended by the byte cast.
		for ( int i = 0; i < items; ++i )
		{
			int element;
			
			if ( bpc == 4 )
			{
				element = table[ pos++ ];
				element = element << 16 | table[ pos ] & 0xFFFF;
			}
			else if ( bpc == 2 )
				element = table[ pos ];
			else
				element = ( byte )( ( table[ column + ( pos >> 0x01 ) ] >> ( ( ~pos & 0x01 ) << 3 ) ) );
			++pos;
			data[ i + offset ] = element;
		}
	}

	// Linear congruential generator seeded in gameNode.ints[ 0 ]
	public static short randomRange( short min, short max )
	{
		// Bits 16..30 of the new seed give 0..32767, which is then reduced modulo the range: min 2
		// and max 5 give 2 plus a value in 0..3.
		return ( max == min ) ? min : ( short )( min + ( ( ( GameCore.gameNode.ints[ 0 ] = GameCore.gameNode.ints[ 0 ] * 0x343FD + 0x269EC3 ) >> 0x10 & 0x7FFF ) % ( max - min + 1 ) ) );
	}

	public static int writeString( String str, byte[] dst, int dstOffset )
	{
		final int length = str.length();

		// Each char is written big-endian as two bytes with no terminator, so dst needs 2 * length
		// bytes from dstOffset.
		for ( int i = 0; i < length; ++i )
		{
			final char c = str.charAt( i );

			dst[ dstOffset++ ] = ( byte )( c >>> 8 );
			dst[ dstOffset++ ] = ( byte )( c & 0xFF );
		}
		return dstOffset;
	}

	public static short[] copyHeader( short[] src )
	{
		final short dst[] = new short[ 2 ];
		
		dst[ 0 ] = src[ 0 ]; 
		dst[ 1 ] = src[ 1 ];
		return dst;
	}

	public static NulString readAppProperty( NulString key )
	{
		final String	keystr		= Tools.bytesToString( key, 0, Tools.strLength( key.bytes ) );
		String			valstr		= "NULL";
		
		try
		{
			valstr = GameCore.midlet.getAppProperty( keystr );
		}
		catch ( NullPointerException exception )
		{
		}
		if ( valstr == null )
			valstr = "NULL";
		return Tools.stringToBuffer( valstr );
	}

}
