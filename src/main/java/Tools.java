/**
 * Byte-string and table helpers. Strings are NulString buffers read up to their first zero byte
 * and converted to and from Java strings one byte per char. Tables from newTable keep a header, a
 * key column that findIndex searches with its last hit cached in slot 6, and packed samples that
 * writeSamples stores and StoreUtil.readSamples reads back. Others relink the current node's slot
 * 5 chain, launch URLs and classify character codes.
 */
public final class Tools
{
	/**
	 * Returns the last index whose key is at most a, relying on ascending keys in c[7..7+c[0]);
	 * the cached index and its successor are tried first, which is cheap when lookups move forward
	 * one step at a time.
	 */
	public static int findIndex( int a, short[] c )
	{
		if ( c[ 6 ] != -1 )
		{
			final short current = c[ 6 ];
			final short next 	= ( current < c[ 0 ] - 1 ) ? ( short )( current + 1 ) : 0;

			if ( c[ 7 + current ] <= a && ( ( next == 0 ) || c[ 7 + next ] > a ) )
				return current;
			final short crnext	= ( next < c[ 0 ] - 1 ) ? ( short )( next + 1 ) : 0;
			
			if ( c[ 7 + next ] <= a && ( ( crnext == 0 ) || c[ 7 + crnext ] > a ) )
			{
				c[ 6 ] = next;
				return next;
			}
		}
		// With keys 0,10,20,30 and a=25: ndx 2 holds 20 < 25, so start becomes 2 and ndx 3; 30 >
		// 25 sets limit to 2, the loop ends and 2 is returned.
		int ndx				= c[ 0 ] >> 1;
		int limit			= c[ 0 ] - 1;
		int start 			= 0;
		
		while ( limit != start )
		{
			final short currentValue = c[ 7 + ndx ];
			
			if ( currentValue < a )
			{
				start = ndx;
				ndx += ( limit - ndx >> 1 > 0 ) ? ( limit - ndx >> 1 ) : 1;
				continue;
			}
			if ( currentValue <= a )
			{
				c[ 6 ] = ( short )ndx;
				return ndx;
			}
			limit = ndx - 1;
			ndx = limit - ( limit - start >> 1 );
		}
		// start 0 is a miss only when the first key exceeds a; the cache is cleared, and if c[5]
		// is non-zero and differs from a, the search repeats with c[5] as the key.
		if ( start == 0 && c[ 7 ] > a )
		{
			c[ 6 ] = -1;
			return ( c[ 5 ] != 0 && c[ 5 ] != a ) ? findIndex( c[ 5 ], c ) : -1;
		}
		c[ 6 ] = ( short )start;
		return start;
	}
	
	public static void writeSamples( int value, short data, int[] samples, short[] table )
	{
		table[ 7 + value ] = data;
		// The samples array is shifted in place by -table[3], so the caller's values change.
		for ( int i = 0; i < table[ 1 ]; ++i )
			samples[ i ] >>= -table[ 3 ];
		final int				column	= 7 + table[ 0 ];
		final short				bpc 	= table[ 2 ];
		int						pos		= value * ( bpc * table[ 1 ] );
		
		if ( bpc > 1 )
			pos = column + ( pos >> 0x01 );
		// Packing mirrors StoreUtil.readSamples; for one-byte samples the mask keeps the other
		// byte of the shared short, and the new byte goes high for an even pos and low for an odd
		// pos.
		for ( int i = 0; i < table[ 1 ]; ++i )
		{
			final int		sample		= samples[ i ];
			
			if ( bpc == 4 )
			{
				table[ pos++ ] 	= ( short )( sample >> 16 );
				table[ pos ] 		= ( short )( sample );
			}
			else if ( bpc == 2 )
				table[ pos ] = ( short )sample;
			else
				table[ column + ( pos >> 0x01 ) ] = ( short )( ( table[ column + ( pos >> 0x01 ) ] & ( 0xFF << ( ( pos & 0x01 ) << 3 ) ) ) | ( ( sample & 0xFF ) << ( ( ~pos & 0x01 ) << 3 ) ) );
		++pos;
		}
	}

	public static boolean openUrl( NulString urlBuffer, boolean quit, Node node )
	{
		String	urlStr;
		boolean launched = false;

		if ( urlBuffer.bytes[ 0 ] == 0 )
			return launched;
		urlStr = Tools.bytesToString( urlBuffer, 0, Tools.strLength( urlBuffer.bytes ) );
		final Bejeweled midlet = GameCore.midlet;
		// An empty URL returns false at once; otherwise the launch runs only when the
		// Browser-Launch-Enabled property reads exactly 1, and launched is set once the request or
		// quit returns without throwing.
		final NulString browserFlagBuffer = StoreUtil.readAppProperty( stringToBuffer( "Browser-Launch-Enabled" ) );
		final String browserFlag = Tools.bytesToString( browserFlagBuffer, 0, Tools.strLength( browserFlagBuffer.bytes ) );
		
		if ( "1".equals( browserFlag ) )
		{
			try
			{
				// With quit set, the URL is stored and the app quits. Otherwise platformRequest
				// runs, and the app quits only if that call reports it must exit first.
				if ( quit )
				{
					midlet.launchPending = true;
					midlet.pendingUrl = urlStr;
					midlet.quit();
				}
				else if ( midlet.platformRequest( urlStr ) )
					midlet.quit();
				launched = true;
			}
			catch ( Throwable t )
			{
			}
		}
		return launched;
	}

	public static int strLength( byte[] str )
	{
		int i = 0;
		
		// The buffer must contain a zero byte, or the scan runs past its end and throws
		// ArrayIndexOutOfBoundsException.
		while ( str[ i ] != 0 )
			++i;
		return i;
	}

	public static void toUpper( NulString str )
	{
		final int length = strLength( str.bytes );
		
		for ( int i = 0; i < length; ++i )
		{
			final byte c = str.bytes[ i ];
			
			if ( c >= 'a' && c <= 'z' )
				str.bytes[ i ] = ( byte )( c - ( 'a' - 'A' ) );
		}
	}

	public static void copyBytes( byte[] dst, byte[] src, int dstOffset, int srcOffset, int length )
	{
		for ( int i = 0; i < length; ++i )
		{
			dst[ dstOffset + i ] = src[ srcOffset + i ];

			// The zero byte itself is copied before stopping, so a copied string stays terminated.
			if ( src[ srcOffset + i ] == 0 )
				return;
		}
	}
	
	public static void resizeTable( Node node, int size )
	{
		// Capacity only grows, at three ints per entry as setEntryA and setEntryB index: size 5
		// with 12 ints asks for 15, and with 20 ints keeps 20.
		final int length 	= node.refs[ 0 ] == null ? 0 : ( ( int[] )node.refs[ 0 ] ).length ;
		final int ndx		= size * 3;
		node.allocate( length > ndx ? length : ndx );
		node.ints[ 1 ] = length > ndx ? length : ndx;
	}

	public static void releaseNode( int a )
	{
		final Node current = GameCore.getCurrent();
		final Node node = ( Node )current.refs[ 5 ];
		final Node ch   = ( Node )node.refs[ 4 ] ;
		
		// The next chained node is promoted if there is one; otherwise the chain is cleared.
		// The released node leaves the chain first; with -2, insertNode puts ch back in front
		// of the rest.
		if ( ch != null )
		{
			current.refs[ 5 ] = a == -2 ? ch.refs[ 4 ] : ch;
			node.refs[ 4 ] = null;
			node.setLink( null );
			StoreUtil.insertNode( ( byte )1, ch, a );
		}
		else
		{
			current.update( current );
			current.refs[ 5 ] = null;
			node.setLink( null );
		}
	}

	public static Node getPoolNode()
	{
		if ( GameCore.gameNode.refs[ 5 ] == null )
			GameCore.gameNode.refs[ 5 ] = new Node( 67 );
		return ( Node )GameCore.gameNode.refs[ 5 ];
	}
	
	public static void setEntryB( final Node n, final int a, int value )
	{
		( ( int[] )n.refs[ 0 ] )[ 3 * a + 1 ] = value;
	}

	public static String bytesToString( NulString s, int b, int len )
	{
		final char[] buf = new char[ len ];

		for ( int i = 0; i < len; ++i )
			buf[ i ] = ( char )( s.bytes[ b++ ] & 0xFF );
		return new String( buf );
	}

	// Writes n as decimal text ending at index 15 and returns the index of its first character
	public static int formatInt( byte[] buf, int n )
	{
		final int	neg 	= n < 0 ? 1 : 0;
		int 		i		= ( neg != 0 ? -n : n );
		int 		idx		= 15;
		
		// buf needs at least 16 bytes: n = -42 puts 0 at index 15, '2' at 14, '4' at 13 and '-' at
		// 12, then returns 12.
		buf[ idx ] = 0x00;
		do
		{
			buf[ --idx ] = ( byte )( '0' + ( i % 10 ) );
			i /= 10;
		}
		while ( i != 0 );
		if ( neg != 0 )
		{
			buf[ --idx ] = '-';
		}
		return idx;
	}

	public static NulString stringToBuffer( String s )
	{
		final byte[] buf = new byte[ s.length() ];
		final NulString str = new NulString();
		
		for ( int i = 0; i < s.length(); ++i )
			buf[ i ] = ( byte )s.charAt( i );
		str.setBytes( buf, 0, buf.length );
		return str;
	}
	
	public static short[] newTable( short n, byte bytesPer, byte shift, byte items )
	{
		// Layout is 7 header shorts, n key shorts, then n*bytesPer*items bytes packed two per short
		// and rounded up. For example, n=4, bytesPer=1, items=3 gives 12 bytes, which is 6 shorts,
		// for 17 in all. Slot 1 holds items, the item count per entry.
		final short[] array = new short[ ( ( n * bytesPer * items + 1 ) >> 1 ) + 7 + n ];

		array[ 0 ] = n;
		array[ 2 ] = bytesPer;
		array[ 3 ] = shift;
		array[ 1 ] = items;
		// Slot 5 starts at 0, so findIndex has no fallback key and clampIndex clamps, and slot 6
		// starts at -1, so findIndex begins with no cached hit.
		array[ 4 ] = 1;
		array[ 5 ] = 0;
		array[ 6 ] = -1;
		return array;
	}

	public static int categoryOf( byte code )
	{
		// Zero and the four listed codes give 14, CR and LF give 30, and 0x1F gives 32; otherwise
		// ranges of the unsigned value decide: 0x30..0x39 give 1156, A..Z, a..z and 0xC0..0xFF
		// give 644, and the rest give 2180.
		final int	val = code & 0xFF;
		
		if ( code == 0 )
			return 14;
		else if ( ( code == 0x20 ) || ( code == 0x1D ) || ( code == ( byte )0xAD ) || ( code == 0x09 ) )
			return 14;
		else if ( ( code == 0x0D ) || ( code == 0x0A ) || ( code == 0x0D ) )
			return 30;
		else if ( code == 0x1F )
			return 32;
		else if ( code == 0x0D )
			return 30;
		else
		{
			if ( val <= 0x2F )
				return 2180;
			else if ( val <= 0x39 )
				return 1156;
			else if ( val <= 0x40 )
				return 2180;
			else if ( val <= 0x5A )
				return 644;
			else if ( val <= 0x60 )
				return 2180;
			else if ( val <= 0x7A )
				return 644;
			else if ( val <= 0xBF )
				return 2180;
			else if ( val <= 0xFF )
				return 644;
			else
				return 2180;
		}
	}

	public static short[] makeShorts4( short a, short b, short c, short d )
	{
		final short[] out = new short[ 4 ];
		
		out[ 0 ] = a;
		out[ 1 ] = b;
		out[ 2 ] = c;
		out[ 3 ] = d;
		return out;
	}

	public static short[] copyFour( short[] src )
	{
		return makeShorts4( src[ 0 ], src[ 1 ], src[ 2 ], src[ 3 ] );
	}

	public static short[] makeShorts2( short a, short b )
	{
		final short[] out = new short[ 2 ];
		
		out[ 0 ] = a;
		out[ 1 ] = b;
		return out;
	}
}
