import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * The game running in the emulator inside the test JVM, started once and driven with key presses
 * through the emulator's event thread.
 */
final class Phone
{
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;

	private static DisplayAccess display;

	static synchronized void start( )
	{
		// The emulator starts once for the whole test JVM. Synchronized keeps two calls from
		// starting it twice.
		if( display == null )
		{
			Headless.main( new String[] { "--usesystemclassloader", "X" } );
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		}
	}

	static void press( final int keyCode )
	{
		// Press and release back to back. This is enough where the key event itself acts; moves
		// read once a frame need hold.
		display.keyPressed( keyCode );
		display.keyReleased( keyCode );
	}

	/** Holds the key down until the game has done what it should, as the game loop reads held keys once a frame. */
	static void hold( final int keyCode, final String what, final BooleanSupplier done )
	{
		display.keyPressed( keyCode );
		waitFor( what, done );
		display.keyReleased( keyCode );
	}

	/** Holds the key down for a few frames. */
	static void hold( final int keyCode )
	{
		display.keyPressed( keyCode );
		pause();
		display.keyReleased( keyCode );
	}

	/** Lets a few frames of the game loop pass. */
	static void pause( )
	{
		sleep( 200 );
	}

	private static void sleep( final int millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}

	/** The select key, the phone's fire game action. */
	static void fire( )
	{
		// The key code of the fire action depends on the device, so the canvas supplies it.
		press( X.canvas.getKeyCode( Canvas.FIRE ) );
	}

	static void waitFor( final String what, final BooleanSupplier condition )
	{
		// Fails after ten seconds and checks again every 20 ms.
		final long end = System.currentTimeMillis() + 10000;
		while( !condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
			sleep( 20 );
		}
	}

	static void waitForState( final int state )
	{
		waitFor( "state " + state, ( ) -> Game.state == state );
	}
}
