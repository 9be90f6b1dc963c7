/*
 * Drives one running game through key presses and checks its rules by reading and setting the
 * static fields of Game directly. The static helpers set up boards, held bricks and menu choices,
 * then wait until the game loop reacts. Each test leaves the game in a state that the next test
 * starts from. The saved game in store "C", the top scores and the options therefore carry over
 * between tests, so the tests cannot be reordered or run alone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the game and the rules they rest on, each through X and Game as the emulator runs
 * them. The tests run in name order on one running game, each starting where the one before ended.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest
{
	/**
	 * Marks an empty cell of Game.board and an empty slot of Game.heldBricks. Every helper below
	 * reads and writes empty places with this value.
	 */
	private static final int EMPTY = -1979;
	/**
	 * The digit keys stand in for directions: 2 up, 8 down, 4 left, 6 right and 5 fire.
	 */
	private static final int UP = Canvas.KEY_NUM2;
	private static final int DOWN = Canvas.KEY_NUM8;
	private static final int LEFT = Canvas.KEY_NUM4;
	private static final int RIGHT = Canvas.KEY_NUM6;
	private static final int FIRE = Canvas.KEY_NUM5;

	@BeforeClass
	public static void startPhone( )
	{
		// Phone.start only boots the emulator when it has no display yet, so the game starts once
		// for the whole class.
		Phone.start();
	}

	/** Builds a Game as the MIDlet does at start, reading the stores, and keeps the running game's state. */
	private static Game newGameInstance( )
	{
		// A new Game may overwrite these statics while it reads the stores. Saving them first and
		// writing them back keeps the running game on the screen and menu item it was on.
		final int state = Game.state;
		final int timer = Game.stateTimer;
		final int step = Game.menuStep;
		final Game game = new Game();
		Game.state = state;
		Game.stateTimer = timer;
		Game.menuStep = step;
		return game;
	}

	private static void select( final int item )
	{
		// Jumps straight to the menu item instead of stepping to it, then confirms with fire.
		Game.menuStep = item;
		Phone.fire();
	}

	private static void startNewGame( )
	{
		// New game needs two fires: one picks the item and one leaves the get-ready screen.
		select( 1 );
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
	}

	private static void backToMainMenu( )
	{
		// Pauses with the left soft key, then item 3 of the in-game menu returns to the main menu.
		// Test 14 shows that this route also writes the saved game.
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_INGAME_MENU );
		select( 3 );
		Phone.waitForState( Game.STATE_MAIN_MENU );
	}

	/** Rows from the top: a digit a colour, 'S' the special brick, '.' or nothing empty. No row drops meanwhile. */
	private static void setBoard( final String... rows )
	{
		// A huge drop timer keeps rows from dropping, and 1000 remaining bricks stop a clear from
		// ending the level. The cursor at column 0 is where a throw lands unless a test moves it.
		Game.dropTimer = 1000000;
		Game.bricksRemaining = 1000;
		Game.cursorColumn = 0;
		for( int r = 0; r < 12; r++ )
		{
			for( int c = 0; c < 8; c++ )
			{
				final char cell = ((r < rows.length) && (c < rows[r].length())) ? rows[r].charAt( c ) : '.';
				// Example: "02......" gives row 0 the values 0 and 2 in columns 0 and 1 and EMPTY
				// in the other six. Rows past the given strings are all EMPTY.
				Game.board[r][c] = (cell == '.') ? EMPTY : (cell == 'S') ? 10 : cell - '0';
			}
		}
	}

	private static void setHeld( final int colour, final int count )
	{
		// Fills the first count of the 12 slots with the colour and empties the rest, so held
		// bricks are always packed from slot 0.
		for( int i = 0; i < 12; i++ )
		{
			Game.heldBricks[i] = (i < count) ? colour : EMPTY;
		}
	}

	private static int heldCount( )
	{
		int count = 0;
		// Counts filled slots from slot 0 up to the first EMPTY. This relies on the packing that
		// setHeld keeps.
		while( (count < 12) && (Game.heldBricks[count] != EMPTY) )
		{
			count++;
		}
		return count;
	}

	private static boolean savedGameExists( )
	{
		try
		{
			// Opening without create throws when store "C" is absent. The store is closed at once,
			// so the check leaves nothing open.
			RecordStore.openRecordStore( "C", false ).closeRecordStore();
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	private static void finishLevel( )
	{
		// Zero remaining bricks is enough for the game loop to finish the level.
		Game.bricksRemaining = 0;
		Phone.waitForState( Game.STATE_LEVEL_DONE );
	}

	@Test
	public void test01StartAnswersSoundQuestionAndReachesMainMenu( )
	{
		// The game waits in state 19 for an answer. The right soft key makes a later Game read
		// music and effects as off, and the left soft key reads them as on, so the answer is
		// stored.
		Phone.waitForState( 19 );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitForState( Game.STATE_LOGO );
		Game.musicEnabled = true;
		newGameInstance();
		assertFalse( Game.musicEnabled );
		assertFalse( Game.sfxEnabled );

		Game.state = 19;
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_LOGO );
		Game.musicEnabled = false;
		newGameInstance();
		assertTrue( Game.musicEnabled );
		assertTrue( Game.sfxEnabled );

		Phone.fire();
		Phone.waitForState( Game.STATE_SPLASH );
		Phone.fire();
		Phone.waitForState( Game.STATE_LOADING );
		Phone.fire();
		Phone.waitForState( Game.STATE_MAIN_MENU );
	}

	@Test
	public void test02MainMenuWrapsPastHiddenContinue( )
	{
		// With no saved game, up from new game (1) wraps to exit (6) and down wraps back to 1,
		// skipping continue (0).
		assertFalse( Game.hasSavedGame );
		assertEquals( 1, Game.menuStep );
		Phone.press( UP );
		Phone.waitFor( "exit", ( ) -> Game.menuStep == 6 );
		Phone.press( DOWN );
		Phone.waitFor( "new game", ( ) -> Game.menuStep == 1 );
		Phone.press( DOWN );
		Phone.waitFor( "pictures", ( ) -> Game.menuStep == 2 );
	}

	@Test
	public void test03NewGameStartsLevelOneAfterGetReady( )
	{
		select( 1 );
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
		// Level 0 starts at zero points, needs 50 bricks cleared, and fills exactly the top three
		// of the 12 rows.
		assertEquals( 0, Game.level );
		assertEquals( 0, Game.score );
		assertEquals( 50, Game.bricksRemaining );
		for( int r = 0; r < 12; r++ )
		{
			for( int c = 0; c < 8; c++ )
			{
				assertEquals( "row " + r, r < 3, Game.board[r][c] != EMPTY );
			}
		}
	}

	@Test
	public void test04PaddleMovesAndWraps( )
	{
		setBoard();
		// From column 0, left wraps to column 7 and right then wraps back to 0.
		Phone.hold( LEFT, "wrap left", ( ) -> Game.cursorColumn == 7 );
		Phone.hold( RIGHT, "wrap right", ( ) -> Game.cursorColumn == 0 );
		Phone.hold( RIGHT, "move right", ( ) -> Game.cursorColumn == 1 );
	}

	@Test
	public void test05PicksUpLowestBricksOfOneColourAndThrowsThemBack( )
	{
		// Column 0 reads 0, 1, 1 from the top. Fire takes the two lowest 1s and leaves the 0, and
		// the throw at column 1 lands them under its 2 and 3 in rows 2 and 3. Two 1s form no
		// group, so the score stays 0.
		setBoard( "02......", "13......", "1......." );
		Phone.hold( FIRE, "pick up", ( ) -> (heldCount() == 2) && (Game.board[1][0] == EMPTY) );
		assertEquals( 1, Game.heldBricks[0] );
		assertEquals( 0, Game.board[0][0] );
		assertEquals( EMPTY, Game.board[1][0] );
		Phone.hold( RIGHT, "move", ( ) -> Game.cursorColumn == 1 );
		Phone.hold( FIRE, "throw", ( ) -> heldCount() == 0 );
		assertEquals( 1, Game.board[2][1] );
		assertEquals( 1, Game.board[3][1] );
		assertEquals( 0, Game.score );
	}

	@Test
	public void test06GroupsOfFourOrMoreClearAndPayByGroupSize( )
	{
		final int[][] sizeAndPoints = { { 3, 0 }, { 4, 10 }, { 6, 15 }, { 8, 20 }, { 10, 30 } };
		for( final int[] test : sizeAndPoints )
		{
			final int size = test[0];
			// size-2 ones in row 0 plus the two thrown under column 0 make a group of size.
			// Example: size 6 gives four in the row and two below, which clears for 6 times 15, so
			// 90 points and 6 fewer bricks remaining.
			setBoard( "11111111".substring( 0, size - 2 ) );
			setHeld( 1, 2 );
			Game.score = 0;
			Phone.hold( FIRE );
			assertEquals( "group of " + size, size * test[1], Game.score );
			assertEquals( "group of " + size, size < 4, Game.board[0][0] != EMPTY );
			assertEquals( "group of " + size, (size < 4) ? 1000 : 1000 - size, Game.bricksRemaining );
		}
	}

	@Test
	public void test07SpecialBrickClearsItsColumn( )
	{
		// The held special brick (10) thrown at column 0 clears all four bricks there for 40
		// points. The 5 in column 1 stays.
		setBoard( "15......", "2.......", "3.......", "4......." );
		setHeld( 10, 1 );
		Game.score = 0;
		Phone.hold( FIRE );
		assertEquals( 40, Game.score );
		for( int r = 0; r < 12; r++ )
		{
			assertEquals( EMPTY, Game.board[r][0] );
		}
		assertEquals( 5, Game.board[0][1] );
		assertEquals( 0, heldCount() );
	}

	@Test
	public void test08ChainPaysBonusPerLinkAndTakesRowsOffTheTop( )
	{
		// The thrown 1s clear; the 2s then move up and join, and after them the 3s.
		setBoard( "11223..5", ".233...6", ".2.....7", ".3.....8" );
		// The two 1s land in rows 1 and 2 of column 0, making four 1s worth 40. Next, four 2s pay
		// 40 plus a 500 bonus and four 3s pay 40 plus 1000. The remaining count falls by 4, then
		// 9, then 14.
		setHeld( 1, 2 );
		Game.score = 0;
		Phone.hold( FIRE );
		assertEquals( 40 + (40 + 500) + (40 + 1000), Game.score );
		assertEquals( 1000 - 4 - (4 + 5) - (4 + 10), Game.bricksRemaining );
		// two links take the two top rows off
		assertEquals( 7, Game.board[0][7] );
		assertEquals( 8, Game.board[1][7] );
		for( int r = 0; r < 12; r++ )
		{
			for( int c = 0; c < 7; c++ )
			{
				assertEquals( EMPTY, Game.board[r][c] );
			}
		}

		// The 3 under the cleared top of column 0 moves two rows up, past the 3s of column 1: no chain.
		setBoard( "111", "12", "33", ".3", ".3" );
		// The 1 thrown at column 2 lands in row 1 and joins four others: five 1s at 10 points each
		// make the 50 asserted.
		setHeld( 1, 1 );
		Game.cursorColumn = 2;
		Game.score = 0;
		Phone.hold( FIRE );
		assertEquals( 50, Game.score );
		assertEquals( 3, Game.board[0][0] );
		assertArrayEquals( new int[] { 2, 3, 3, 3, EMPTY }, new int[] { Game.board[0][1], Game.board[1][1], Game.board[2][1], Game.board[3][1], Game.board[4][1] } );
	}

	@Test
	public void test09ThrowWithNoRoomKeepsBricksHeld( )
	{
		// Ten bricks fill rows 0 to 9 of column 0, so only rows 10 and 11 are free for three
		// bricks. The whole throw is refused rather than split: all three stay held and row 10
		// stays empty.
		setBoard( "2", "3", "2", "3", "2", "3", "2", "3", "2", "3" );
		setHeld( 1, 3 );
		Phone.hold( FIRE );
		assertEquals( 3, heldCount() );
		assertEquals( EMPTY, Game.board[10][0] );
	}

	@Test
	public void test10RowDropsWhenTimerRunsOut( )
	{
		setBoard( "01234567" );
		// A zero timer makes the row drop on the next frames. Seeing the 7 in row 1 means the set
		// row moved down one and a new full row came in above it.
		Game.dropTimer = 0;
		Phone.waitFor( "row drop", ( ) -> Game.board[1][7] == 7 );
		Phone.pause();
		for( int c = 0; c < 8; c++ )
		{
			assertEquals( c, Game.board[1][c] );
			assertTrue( Game.board[0][c] != EMPTY );
		}
		assertTrue( Game.dropTimer > 0 );
	}

	@Test
	public void test11LevelCompleteSavesAndUnlocksPictureEverySecondLevel( )
	{
		// Finishing level 0 leads to level 1 with no picture, and its goal is 60 bricks. Entering
		// the next level writes the saved game.
		finishLevel();
		assertEquals( 1, Game.level );
		assertNull( Game.levelImage );
		Phone.fire();
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		assertEquals( 60, Game.bricksRemaining );
		Phone.waitFor( "saved game", GameTest::savedGameExists );

		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
		finishLevel();
		assertEquals( 2, Game.level );
		assertEquals( 1, Game.unlockedPictures );
		assertNotNull( Game.levelImage );
		// Clearing the count and building a new Game reads 1 back, which shows the unlock was
		// stored.
		Game.unlockedPictures = 0;
		newGameInstance();
		assertEquals( 1, Game.unlockedPictures );
		// the first key hides the banner over the picture, the second goes on
		Phone.fire();
		Phone.waitFor( "banner hidden", ( ) -> Game.bannerHidden );
		assertEquals( Game.STATE_LEVEL_DONE, Game.state );
		Phone.fire();
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
	}

	@Test
	public void test12LevelGoalsAtLevelsFourAndFive( )
	{
		// Level 4 is even, so after it a picture with a banner shows and takes two fires. Its goal
		// is 90 bricks, and level 5 drops back to 50 and needs one fire.
		Game.level = 3;
		finishLevel();
		Phone.fire();
		Phone.fire();
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		assertEquals( 4, Game.level );
		assertEquals( 90, Game.bricksRemaining );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
		finishLevel();
		Phone.fire();
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		assertEquals( 50, Game.bricksRemaining );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
	}

	@Test
	public void test13BrickInBottomRowEndsGameAndLowScoreOpensNoEntry( )
	{
		assertTrue( savedGameExists() );
		// One brick in row 11, the last of 12, ends the game once the drop timer fires. Reaching
		// game over deletes the saved game.
		setBoard( "", "", "", "", "", "", "", "", "", "", "", "1" );
		Game.score = 0;
		Game.dropTimer = 0;
		Phone.waitForState( Game.STATE_GAME_OVER );
		Phone.waitFor( "saved game deleted", ( ) -> !savedGameExists() );
		// Set to 4 to show that going back resets the menu to 1. A score of 0 opens no name entry,
		// so the right soft key returns straight to the Game canvas and Menu is dropped.
		Game.menuStep = 4;
		Phone.press( Phone.SOFT_RIGHT );
		// without a saved game the menu starts at "new game"
		Phone.waitFor( "main menu", ( ) -> (Game.state == Game.STATE_MAIN_MENU) && (Game.menuStep == 1) );
		assertSame( X.canvas, Display.getDisplay( X.instance ).getCurrent() );
		assertNull( X.canvas.menu );
	}

	@Test
	public void test14IngameMenuFromSoftKeyAndLeavingTheScreen( )
	{
		// Items of the in-game menu as used here: 0 resumes, 1 restarts with the score at 0, 2
		// opens options, and 3 saves and leaves.
		startNewGame();
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_INGAME_MENU );
		select( 0 );
		Phone.waitForState( Game.STATE_IN_GAME );

		final Display display = Display.getDisplay( X.instance );
		// Showing another screen makes the game switch itself into the in-game menu.
		display.setCurrent( new Form( "" ) );
		Phone.waitForState( Game.STATE_INGAME_MENU );
		display.setCurrent( X.canvas );
		Phone.waitFor( "game shown", ( ) -> display.getCurrent() == X.canvas );

		Game.score = 5;
		select( 1 );
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		assertEquals( 0, Game.score );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );

		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitForState( Game.STATE_INGAME_MENU );
		select( 2 );
		Phone.waitForState( Game.STATE_INGAME_OPTIONS );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitForState( Game.STATE_INGAME_MENU );

		select( 3 );
		// With a saved game present, the main menu comes back on continue (0) instead of new game.
		Phone.waitFor( "main menu at continue", ( ) -> (Game.state == Game.STATE_MAIN_MENU) && (Game.menuStep == 0) );
		assertTrue( savedGameExists() );
	}

	@Test
	public void test15ContinueRestoresSavedGame( )
	{
		// with a saved game the menu wraps to "continue"
		Phone.press( UP );
		Phone.waitFor( "exit", ( ) -> Game.menuStep == 6 );
		Phone.press( DOWN );
		Phone.waitFor( "continue", ( ) -> Game.menuStep == 0 );

		select( 0 );
		Phone.waitForState( Game.STATE_WAIT_LEVEL );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
		setBoard( "12345670", "3......." );
		// These values go into store "C" through backToMainMenu. They are cleared afterwards so
		// that matching them after continue proves they were loaded.
		Game.score = 4321;
		Game.level = 6;
		backToMainMenu();

		setBoard();
		Game.score = 0;
		Game.level = 0;
		select( 0 );
		Phone.waitFor( "saved game loaded", ( ) -> (Game.state == Game.STATE_WAIT_LEVEL) && (Game.score == 4321) );
		assertEquals( 6, Game.level );
		assertArrayEquals( new int[] { 1, 2, 3, 4, 5, 6, 7, 0 }, Game.board[0] );
		assertEquals( 3, Game.board[1][0] );
		assertEquals( EMPTY, Game.board[1][1] );
		Phone.fire();
		Phone.waitForState( Game.STATE_IN_GAME );
	}

	@Test
	public void test16TopScoreNameTypedAndStored( )
	{
		// 12345 ranks into the stored top five, so game over opens Menu for the name. Six
		// left-soft presses erase from the end of the name, and presses on an empty name do
		// nothing.
		setBoard( "", "", "", "", "", "", "", "", "", "", "", "1" );
		Game.score = 12345;
		Game.dropTimer = 0;
		Phone.waitForState( Game.STATE_GAME_OVER );
		Phone.press( Phone.SOFT_RIGHT );
		final Display display = Display.getDisplay( X.instance );
		Phone.waitFor( "name entry", ( ) -> display.getCurrent() instanceof Menu );
		for( int i = 0; i < "MoveMe".length(); i++ )
		{
			Phone.press( Phone.SOFT_LEFT );
		}
		// multi-tap: 2 twice is b, then 3 is d
		Phone.press( Canvas.KEY_NUM2 );
		Phone.press( Canvas.KEY_NUM2 );
		Phone.press( Canvas.KEY_NUM3 );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitFor( "main menu shown", ( ) -> (display.getCurrent() == X.canvas) && (Game.state == Game.STATE_MAIN_MENU) );

		// the new score takes its rank, the list keeps five
		final Game game = newGameInstance();
		// The new score sits third, and the list stays capped at five, so one old score falls off
		// the end.
		assertEquals( "[20000, 15000, 12345, 10000, 5000]", game.topScores.toString() );
		assertEquals( "bd", game.topScoreNames.elementAt( 2 ) );
	}

	@Test
	public void test17OptionsKeepOrDropChanges( )
	{
		select( 4 );
		Phone.waitForState( Game.STATE_OPTIONS );
		// Options rows 0 to 3 wrap both ways: vibration, music, music volume and sound effects.
		Game.submenuIndex = 0;
		Phone.press( UP );
		Phone.waitFor( "last row", ( ) -> Game.submenuIndex == 3 );
		Phone.press( DOWN );
		Phone.waitFor( "first row", ( ) -> Game.submenuIndex == 0 );

		final boolean vibration = Game.vibrationEnabled;
		Phone.press( RIGHT );
		Phone.waitFor( "vibration", ( ) -> Game.vibrationEnabled != vibration );
		Phone.press( DOWN );
		final boolean music = Game.musicEnabled;
		Phone.press( LEFT );
		Phone.waitFor( "music", ( ) -> Game.musicEnabled != music );
		Phone.press( DOWN );
		// 95 plus two right presses stops at 100, not 105. Later, 5 minus two left presses stops
		// at 0.
		Game.musicVolume = 95;
		Phone.press( RIGHT );
		Phone.press( RIGHT );
		Phone.press( DOWN );
		Phone.waitFor( "last row", ( ) -> Game.submenuIndex == 3 );
		assertEquals( 100, Game.musicVolume );
		final boolean sfx = Game.sfxEnabled;
		Phone.press( RIGHT );
		Phone.waitFor( "sound effects", ( ) -> Game.sfxEnabled != sfx );
		// The right soft key keeps the changes: a new Game reads them back and the menu returns to
		// options (4).
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitForState( Game.STATE_MAIN_MENU );
		assertEquals( 4, Game.menuStep );

		newGameInstance();
		assertEquals( !vibration, Game.vibrationEnabled );
		assertEquals( !music, Game.musicEnabled );
		assertEquals( 100, Game.musicVolume );
		assertEquals( !sfx, Game.sfxEnabled );

		select( 4 );
		Phone.waitForState( Game.STATE_OPTIONS );
		Game.submenuIndex = 2;
		Game.musicVolume = 5;
		Phone.press( LEFT );
		Phone.press( LEFT );
		Phone.press( DOWN );
		Phone.waitFor( "last row", ( ) -> Game.submenuIndex == 3 );
		assertEquals( 0, Game.musicVolume );
		// The left soft key drops the changes, so the volume returns to the last kept value, 100.
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_MAIN_MENU );
		assertEquals( 100, Game.musicVolume );
	}

	@Test
	public void test18HelpPagesWrappedWithinWidth( )
	{
		select( 3 );
		Phone.waitForState( Game.STATE_HELP );
		final Game game = X.canvas;
		final StringBuffer words = new StringBuffer();
		for( int i = 0; i < game.wrappedLines.size(); i++ )
		{
			final String line = (String)game.wrappedLines.elementAt( i );
			// Each line fits under 150 pixels. Joining the lines with whitespace collapsed must
			// equal the resource text, so wrapping neither loses nor adds a word.
			assertTrue( line, Game.font.stringWidth( line ) < 150 );
			words.append( line ).append( ' ' );
		}
		assertEquals( textOf( "/ins.d" ), words.toString().trim().replaceAll( "\\s+", " " ) );

		final int last = game.pageCount - 1;
		assertTrue( last > 0 );
		for( int i = 0; i <= last; i++ )
		{
			// One press more than there are steps clamps at the last page, so a single up lands on
			// last - 1. Pages do not wrap, unlike the main menu.
			Phone.press( DOWN );
		}
		Phone.press( UP );
		Phone.waitFor( "page before the last", ( ) -> game.pageIndex == last - 1 );
		for( int i = 0; i <= last; i++ )
		{
			Phone.press( UP );
		}
		Phone.press( DOWN );
		Phone.waitFor( "second page", ( ) -> game.pageIndex == 1 );
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_MAIN_MENU );
		assertEquals( 3, Game.menuStep );
	}

	private static String textOf( final String resource )
	{
		final java.util.Scanner scanner = new java.util.Scanner( GameTest.class.getResourceAsStream( resource ), "UTF-8" );
		// The \A delimiter makes the whole stream one token. Collapsing whitespace matches the
		// form compared against the joined lines.
		return scanner.useDelimiter( "\\A" ).next().trim().replaceAll( "\\s+", " " );
	}

	@Test
	public void test19PicturesShowBannerOrBrowseUnlockedOnes( )
	{
		final int unlocked = Game.unlockedPictures;
		// With nothing unlocked, the screen paints a banner. Painting into an off-screen image of
		// the screen size lets the test read a pixel in the banner's middle row.
		Game.unlockedPictures = 0;
		select( 2 );
		Phone.waitForState( Game.STATE_PICTURES );
		final Image screen = Image.createImage( 176, 204 );
		X.canvas.paint( screen.getGraphics() );
		final int[] pixel = new int[1];
		screen.getRGB( pixel, 0, 1, 5, (204 - Game.lineHeight) / 2 + 1, 1, 1 );
		assertEquals( "banner", 0x8C2B51, pixel[0] & 0xFFFFFF );
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_MAIN_MENU );

		Game.unlockedPictures = unlocked;
		// Two pictures were unlocked, at levels 2 and 4. Right, right, left ends at index 0, so
		// right stops at index 1. Then left stays at 0 and right reaches 1 and loads its image.
		assertEquals( 2, unlocked );
		select( 2 );
		Phone.waitForState( Game.STATE_PICTURES );
		Phone.press( RIGHT );
		Phone.press( RIGHT );
		Phone.press( LEFT );
		Phone.waitFor( "first picture", ( ) -> Game.pictureIndex == 0 );
		Phone.press( LEFT );
		Phone.press( RIGHT );
		Phone.waitFor( "second picture", ( ) -> (Game.pictureIndex == 1) && (Game.levelImage != null) );
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitForState( Game.STATE_MAIN_MENU );
		assertEquals( 2, Game.menuStep );
	}

	@Test
	public void test20TopScoresOpenMenuAndGoBack( )
	{
		select( 5 );
		final Display display = Display.getDisplay( X.instance );
		Phone.waitFor( "top scores", ( ) -> display.getCurrent() instanceof Menu );
		final Menu menu = X.canvas.menu;
		assertSame( menu, display.getCurrent() );
		Phone.press( Phone.SOFT_LEFT );
		// The left soft key leaves the top-score list back to the main menu on item 5, and the
		// game no longer holds a Menu.
		Phone.waitFor( "main menu shown", ( ) -> (display.getCurrent() == X.canvas) && (Game.state == Game.STATE_MAIN_MENU) );
		assertEquals( 5, Game.menuStep );
		assertNull( X.canvas.menu );
		// the left screen may still be painted once before the switch
		menu.paint( Image.createImage( 176, 204 ).getGraphics() );
	}

	@Test
	public void test99ExitDestroysMidlet( )
	{
		// Item 6 exits, and the MIDlet clears X.instance as it is destroyed.
		select( 6 );
		Phone.waitFor( "exit", ( ) -> X.instance == null );
	}
}
