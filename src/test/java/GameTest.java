import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the game, each through X and Game as the emulator runs them. The tests run in name
 * order on one running game.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest
{
	@BeforeClass
	public static void startPhone( )
	{
		Phone.start();
	}

	/** Builds a Game as the MIDlet does at start, to read the stored settings, and keeps the running state. */
	private static void reloadSettings( )
	{
		final int state = Game.state;
		final int timer = Game.stateTimer;
		new Game();
		Game.state = state;
		Game.stateTimer = timer;
	}

	@Test
	public void test01StartAnswersSoundQuestionAndReachesMainMenu( )
	{
		Phone.waitForState( 19 );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitForState( Game.STATE_LOGO );
		Game.musicEnabled = true;
		reloadSettings();
		assertFalse( Game.musicEnabled );
		assertFalse( Game.sfxEnabled );

		Game.state = 19;
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_LOGO );
		Game.musicEnabled = false;
		reloadSettings();
		assertTrue( Game.musicEnabled );
		assertTrue( Game.sfxEnabled );

		Phone.fire();
		Phone.waitForState( Game.STATE_SPLASH );
		Phone.fire();
		Phone.waitForState( Game.STATE_LOADING );
		Phone.fire();
		Phone.waitForState( Game.STATE_MAIN_MENU );
	}
}
