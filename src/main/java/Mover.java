/**
 * Base for node type 74 that drives a target node with a command: readState loads target, command
 * and an active flag, attach sets them directly, and subclasses implement act. State 0 means
 * active, and only a real change resets frame.
 */
public abstract class Mover extends Node
{
	public int						command;
	public Node						target;
	public byte						state;
	public byte						phase;
	public byte						frame;
	public int[]					values	= new int[ 12 ];
	
	public Mover()
	{
		super( 74 );
	}

	public final void setActive( boolean active )
	{
		final boolean isActive = this.state == 0;
		
		if ( active != isActive )
		{
			this.state = ( byte )( active ? 0 : 1 );
			this.frame = 0;
		}
	}

	public void readState( Node node )
	{
		target = ( Node )node.readRef( ( byte )0, true, false );
		command = node.readInt();
		setActive( node.readBoolean() );
	}
	
	public final void attach( Node a, int v )
	{
		target = a;
		command = v;
		frame  = 0;
		phase  = 0;
	}
	
	public abstract void act( final int time, final int dt );
}
