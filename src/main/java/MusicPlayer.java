/*
 * Wraps a single looping MIDI player. load builds and prefetches it from a resource, play starts
 * it from whatever state it has reached, pause stops it, and close releases it so a later load can
 * build a new one. The playing flag keeps repeated play or pause calls from acting twice, and
 * failures are printed instead of thrown.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{
	protected Player player = null;
	protected boolean playing = false;
	
	public final void load ( String fileName )
	{
		try
		{
            // With a player already held, load returns early, so close must run before another
            // file can be loaded.
            if ( this.player != null )
            { return; }
            
            player = Manager.createPlayer
            ( getClass().getResourceAsStream ( fileName ), "audio/midi" );
            
            player.realize ( );
    		
    		// A loop count of -1 repeats the MIDI without end.
    		this.player.setLoopCount   ( -1 );
    		
    		this.player.prefetch ( );
		}
		
		catch ( Exception ex )
		{ System.out.println ( "load music error!" ); }
	}

	public final void close ( )
	{
		try
		{
			if ( this.player != null )
			{
				this.player.stop ( );
				
				this.player.deallocate ( );
				
				this.player.close ( );
				
				this.playing = false;
				
				// Nulling the player is what lets the next load proceed.
				this.player = null;
				
				System.gc ( );
			}
		}
		
		catch ( Exception ex )
		{ System.out.println ( "close music error!" ); }
	}
	
	public final void play ( )
	{
		// GameCanvas.soundOn is set from the menu key, so without it nothing plays.
		if ( ! GameCanvas.soundOn )
		{ return; }
		
		try
		{
			// Each branch brings the player up to STARTED from the state it is in, setting the
			// loop count again on the way.
			if ( this.playing == false )
			{
				if ( this.player.getState ( ) == Player.UNREALIZED )
				{
					this.player.realize ( );
		    		
		    		this.player.setLoopCount   ( -1 );
		    		
		    		this.player.prefetch ( );
					
					this.player.start ( );
					
					this.playing = true;
				}
				
				else if ( this.player.getState ( ) == Player.REALIZED )
				{
					this.player.setLoopCount   ( -1 );
					
					this.player.prefetch ( );
	    					    		
					this.player.start ( );
					
					this.playing = true;
				}
				
				else if ( this.player.getState ( ) == Player.PREFETCHED )
				{
					this.player.start ( );
					
					this.playing = true;
				}
				
				else
				{
					this.player.start ( );
					
					this.playing = true;
				}
			}
		}
		
		catch ( Exception ex )
		{
			System.out.println ( "play error" + ex );
		}
	}

	public final void pause ( )
	{
		try
		{
			if ( this.playing == false )
			{ return; }
			
			// The flag is cleared before the state check, so the next play tries to start even if
			// no stop was needed.
			this.playing = false;
			
			if ( this.player != null )
			{
				if ( this.player.getState ( ) == Player.STARTED )
				{ this.player.stop ( ); }
			}
		}
		
		catch ( MediaException ex )
		{
			System.out.println ( "pause error" + ex );
		}
	}
}
