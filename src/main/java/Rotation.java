/**
 * Node type 15, which fills its rectangle with the colour rgb (r, g, b).
 */
public final class Rotation extends Node
{
	public short[]		rgb		= new short[ 3 ];
	
	public Rotation()
	{
		super( 15 );
	}

	public final void setRgb( short[] value )
	{
		// An unchanged colour skips invalidate, so no redraw is requested.
		final boolean skip = ( this.rgb[ 0 ] == value[ 0 ] && this.rgb[ 1 ] == value[ 1 ] && this.rgb[ 2 ] == value[ 2 ] );

		if ( !skip )
		{
			this.rgb[ 0 ] = value[ 0 ];
			this.rgb[ 1 ] = value[ 1 ];
			this.rgb[ 2 ] = value[ 2 ];
			invalidate();
		}
	}

	public final void drawAt( Node view )
	{
		final short baseX 	= this.x;
		final short w 		= this.width;
		final short h 		= this.height;
		final short left 	= ( short )( baseX + view.offsetX );
		final short top 	= ( short )( view.offsetY + this.y );
		
		view.setColor( rgb[ 0 ], rgb[ 1 ], rgb[ 2 ] );
		view.fillRect( left, top, w, h );
	}
	
	public final void readState( Node nd )
	{
		super.readState( nd );
		GameCore.readRgb( nd, this.rgb );
	}
	
	public final void applyCommand( int cmd, boolean apply, Mover mover )
	{
		switch ( cmd )
		{
			// With apply set, command 8 applies the mover's base colour, plus the stored offset
			// while state is non-zero, and each channel wraps to 0..255. Without it, the current
			// colour is saved into values 4..6.
			case 8:
			{
				if ( apply )
				{
					final int[] val = mover.values;
					setRgb
					(
					new short[] { ( short )( 0xFF & ( val[ 0 ] + ( mover.state != 0 ? val[ 4 ] : 0 ) ) ),
						( short )( 0xFF & ( val[ 1 ] + ( mover.state != 0 ? val[ 5 ] : 0 ) ) ),
						( short )( 0xFF & ( val[ 2 ] + ( mover.state != 0 ? val[ 6 ] : 0 ) ) ) }
					);
				}
				else
				{
					mover.values[ 4 ] = rgb[ 0 ];
					mover.values[ 5 ] = rgb[ 1 ];
					mover.values[ 6 ] = rgb[ 2 ];
				}
				break;
			}
			default:
			{
				super.applyCommand( cmd, apply, mover );
			}
		}
	}
}
