/*
 * Runs a column-matching brick game on a single 176 by 204 canvas, with menus, options, help, a
 * picture gallery and saved progress. The run method is driven by callSerially. It steps the timed
 * logo, splash and loading screens, then during play calls updateFrame about every 40 ms to move
 * the paddle column, pick up or throw bricks, move particles and drop a new top row when dropTimer
 * runs out. Each key press passes through three handlers in turn (overlay, menus, game). They
 * share the held-key flags set by updateKeyFlags and change the static state that run, paint and
 * every handler branch on. The board is a 12 by 8 grid of brick values in which -1979 marks an
 * empty cell: floodFill collects matching groups into index masks, clearMatches removes them, and
 * shakeBoard closes gaps so that combos can follow. Settings are kept in record store A and the
 * saved game in C, top scores are read from B, and text comes from the key/value resource read by
 * getString.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the display's callSerially queue can drive run as the frame loop, and
 * PlayerListener so playerUpdate can track whether a sound effect is playing.
 */
public final class Game extends GameCanvas implements Runnable, PlayerListener
{

	/**
	 * Full-screen picture drawn centred behind the logo, splash, loading and menu screens; the old
	 * picture is set to null and collected before the next one is loaded.
	 */
	public static Image background;

	public static final Runtime runtime = Runtime.getRuntime();

	public static final StringBuffer textBuffer = new StringBuffer();

	//*****************************************
	//* LOADING
	//*****************************************
	public Image[] images = new Image[12];
	/**
	 * imageCount and loadIndex feed the loading bar in paintOverlay: loadImages sets the total,
	 * then the index of the image about to load before each repaint.
	 */
	public int imageCount = 0;
	public int loadIndex = 0;
	/**
	 * Memo for getCachedString, keyed by resource key, so repeated menu titles don't rescan the
	 * string resource.
	 */
	public Hashtable stringCache = new Hashtable();

	public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Row height shared by menus and labels: font baseline plus 2 px; boxed items add 1 more px
	 * per row.
	 */
	public static int lineHeight = font.getBaselinePosition() + 2;

	//============================================
	//==== CONSTANTS & VARIABLES
	//============================================

	//== STATE

	public static final int STATE_LOGO           =  1;
	/**
	 * State values that run, paint and the key handlers switch on; the opening sound question uses
	 * the literal 19, and 0 marks the Menu being shown or the app quitting, neither with a
	 * constant.
	 */
	public static final int STATE_SPLASH         =  2;
	public static final int STATE_MAIN_MENU      =  3;
	public static final int STATE_IN_GAME        =  5;
	public static final int STATE_LEVEL_DONE     =  6;
	public static final int STATE_OPTIONS        =  8;
	public static final int STATE_HELP           = 11;
	public static final int STATE_WAIT_START     = 12;
	public static final int STATE_WAIT_LEVEL     = 13;
	public static final int STATE_GAME_END       = 14;
	public static final int STATE_GAME_OVER      = 15;
	public static final int STATE_LOADING        = 16;
	public static final int STATE_INGAME_MENU    = 17;
	public static final int STATE_INGAME_OPTIONS = 18;
	public static final int STATE_PICTURES       = 20;


	//== MISC

	public static int state;
	/**
	 * Milliseconds left on a timed screen; run takes 40 off per frame, so 3000 lasts 75 frames.
	 */
	public static int stateTimer = 3000;

	/**
	 * End time of the last frame that did work in run, used to keep frames at least 40 ms apart.
	 */
	private static long lastFrameTime = 0;

	/**
	 * Held-key flags rebuilt by updateKeyFlags on every press and release; all of them are false
	 * while keyDown is false.
	 */
	public static boolean softLeftHeld;
	public static boolean softRightHeld;
	public static boolean fireHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean upHeld;
	public static boolean downHeld;

	/**
	 * Left edge of the menu boxes; paintMenuBackground sets it to 35 and menuWidthPad to 70,
	 * giving boxes 106 px wide. Screens that don't call paintMenuBackground, such as the in-game
	 * menu, reuse whatever values were last set (0 until the first menu screen).
	 */
	public int menuX = 0;
	public int menuWidthPad = 0;
	public int panelBottom = 170;

	// audio
	public static boolean sfxEnabled;
	/**
	 * Effect and music volumes are percentages that the options screen changes in steps of 5
	 * between 0 and 100; each is stored as one byte in the settings record.
	 */
	public static byte sfxVolume;

	public static boolean musicEnabled;
	public static byte musicVolume;

	public static boolean vibrationEnabled;

	// settings store
	public static RecordStore settingsStore = null;

	// saved game store
	public static RecordStore saveStore = null;


	//============================================
	//==== TOP SCORE
	//============================================

	public Vector topScoreNames = new Vector();
	/**
	 * Parallel to topScoreNames: index i of both vectors forms one entry, and sortTopScores keeps
	 * them in step, best first, at most five.
	 */
	public Vector topScores = new Vector();


	//============================================
	//==== PARTICLES
	//============================================

	public int[] particleX = new int[200];
	/**
	 * Particle pool of 200 slots held in parallel arrays, where particleX equal to -1979 marks a
	 * free slot. The arrays start at 0, so every slot first looks live with zero life, and the
	 * first updateParticles pass frees it.
	 */
	public int[] particleY = new int[200];
	public int[] particleVelX = new int[200];
	public int[] particleVelY = new int[200];
	public int[] particleAccelX = new int[200];
	public int[] particleAccelY = new int[200];
	public int[] particleColor = new int[200];
	public int[] particleSize = new int[200];
	public int[] particleLife = new int[200];

	//============================================
	//==== SOUND & MUSIC
	//============================================

	public static final int SOUND_PADDLE = 0;
	/**
	 * Sound ids are mapped to resources by soundPath; any other id gets an empty path.
	 */
	public static final int SOUND_EXPLOSION = 1;
	public static final int SOUND_LINE = 2;

	public static final Random random = new Random();

	/**
	 * Priority of the effect started last; playSound drops a new effect of equal or lower priority
	 * while soundStarted is true.
	 */
	private int soundPriority = 0;

	/**
	 * Id of the effect loaded in soundPlayer, so playing the same effect again reuses the
	 * prefetched player.
	 */
	private int currentSoundId = -1;

	private Player soundPlayer = null;

	/**
	 * Set by playerUpdate on STARTED and cleared on END_OF_MEDIA.
	 */
	private boolean soundStarted;

	/**
	 * Non-null only between playMusic and stopMusic, which closes the player and clears this
	 * field.
	 */
	private Player musicPlayer = null;

	//============================================
	//==== MENU
	//============================================

	public Menu menu = null;

	//============================================
	//==== GRAPHICS
	//============================================

	public Sprite[] sprites = null;

	/**
	 * Set when loadResources finishes, so the loading state loads the images once.
	 */
	public static boolean imagesLoaded = false;

	/**
	 * Refreshed by enterMainMenu. When false, the first main menu item is hidden and the lowest
	 * selectable menuStep is 1.
	 */
	public static boolean hasSavedGame;

	/**
	 * Height of the top score panel: the digit image height plus 6. The board is drawn below it.
	 */
	public static int hudHeight;

	/**
	 * Picture shown on the level-done screen or in the gallery; null tells paintPreview to load it
	 * again.
	 */
	public static Image levelImage;
	public static boolean bannerHidden;

	/**
	 * Gallery position and number of unlocked pictures; the count is saved with the settings and
	 * capped at 8 by updateGame.
	 */
	public static int pictureIndex = 0;
	public static int unlockedPictures = 0;

	/**
	 * Snapshot of keyMask that updateBoardLogic takes once per frame.
	 */
	public static boolean moveLeft;
	public static boolean moveRight;
	public static boolean moveUp;
	public static boolean moveDown;
	public static boolean firePressed;

	/**
	 * Size of one glyph in images[0], which holds the ten digits side by side.
	 */
	public static int digitWidth;
	public static int digitHeight;

	public static int bonusWidth;
	public static int bonusHeight;

	/**
	 * Brick cell size set by initBoard; 8 cells of 22 px fill the 176 px width, so boardX comes
	 * out as 0.
	 */
	public static int cellWidth;
	public static int cellHeight;
	public static int boardX;

	public static int paddleWidth;
	public static int paddleHeight;
	public static int shadowHeight;
	public static int ballWidth;
	public static int ballHeight;

	/**
	 * Zero-based level number; it is shown as level + 1 and stored as one byte in the save.
	 */
	public static int level;

	/**
	 * Milliseconds until the next row drops; refilled from computeSpeed each time a row drops.
	 */
	public static int dropTimer;

	/**
	 * Rows dropped since the level started; each one makes computeSpeed return 50 ms less.
	 */
	public static int rowCounter;

	/**
	 * Countdown to the level goal. It starts at levelScoreGoal, loses one per cleared brick and 5
	 * times comboCount per combo, and the level ends at zero or below.
	 */
	public static int bricksRemaining;

	// board
	public static int[][] board = new int[12][8];

	/**
	 * Cell indexes (row * 8 + column) to clear, with -1979 in unused slots; 96 slots are enough
	 * for every cell once.
	 */
	public static int[] matchMask = new int[96];

	/**
	 * Temporary mask that measures a group before it is added to matchMask.
	 */
	public static int[] scratchMask = new int[96];

	/**
	 * Cells where shakeBoard closed a gap; the combo search starts its flood fills from them.
	 */
	public static int[] shakeMask = new int[96];

	/**
	 * Tells paintBoard to redraw the HUD; paintBoard clears it once drawn.
	 */
	public static boolean needsRedraw;

	public static int score;

	/**
	 * Paddle column from 0 to 7; moving past either end wraps around.
	 */
	public static int cursorColumn;

	/**
	 * Wobble in pixels, swinging between -2 and 2, applied to the held bricks and the paddle
	 * halves; shakeDirection 2 means it is rising.
	 */
	public static int shakeOffset;

	public static int shakeDirection;

	// bricks held by the paddle
	public static int[] heldBricks = new int[12];

	/**
	 * Position of the combo bonus sprite; paintBoard moves bonusX on each paint.
	 */
	public static int bonusX;
	public static int bonusY;

	/**
	 * Combos in the current throw; it scales the combo points, the bricksRemaining cut and the
	 * number of top rows removed.
	 */
	public static int comboCount;

	/**
	 * Milliseconds the bonus sprite stays on screen: 2000 per combo, lowered by 40 each frame.
	 */
	public static int bonusTimer;

	/**
	 * Four colour tables indexed by brick value 0 to 10, used by initSprites to paint each tile.
	 */
	public static int[] edgeTopColors = { 14855955, 14839059, 14816065, 14816207, 7214050, 1262306, 1286626, 1303252, 4776467,
			7763574, 4605510 };
	public static int[] fillColors = { 16762905, 16744217, 16718155, 16718312, 10295807, 1658111, 1684991, 1703843, 12910361,
			9145227, 0 };
	public static int[] highlightColors = { 16766547, 16752723, 16733049, 16733166, 10507263, 5470719, 5490943, 5505013, 8322899,
			11382189, 11382189 };
	public static int[] shadowColors = { 11961610, 11947530, 11930168, 11930285, 5114550, 669878, 688822, 702116, 4044298,
			5789784, 0 };


	//============================================
	//==== INPUT
	//============================================

	private int lastGameAction = 9999;

	/**
	 * In-game key bits, read and cleared each frame: 0x02 up, 0x04 left, 0x20 right, 0x40 down,
	 * 0x100 fire.
	 */
	private int keyMask = 0;
	/**
	 * True between keyPressed and keyReleased; every held flag requires it.
	 */
	private boolean keyDown = false;

	/**
	 * Help text split into lines by wrapText, with the page size, current page and page count used
	 * by paintHelpText.
	 */
	public Vector wrappedLines;
	public int linesPerPage;
	public int pageIndex;
	public int pageCount;

	// selected item of the main / in-game menu
	public static int menuStep;

	// selected row of the options screen
	public static int submenuIndex;

	/**
	 * Labels of the seven main menu entries, built in the constructor; the index of each entry
	 * equals its menuStep.
	 */
	private Vector mainMenuItems = null;

	/**
	 * Labels of the four in-game menu entries, in the order activateInGameMenu expects.
	 */
	private Vector ingameMenuItems = null;

	/**
	 * Strip of 11 brick tiles drawn by initSprites; tileSprite shows one tile per frame, and the
	 * frame index equals the brick value.
	 */
	public Image tilesImage = null;
	public Sprite tileSprite = null;

	/**
	 * Loads /<id>.png into images[id] for each id, repainting before each load so the loading bar
	 * advances; an image that fails is logged and its slot left as it was.
	 */
	private void loadImages( final byte[] ids )
	{
		final int count = ids.length;
		imageCount = count;

		for( int i = 0; i < count; i++ )
		{
			loadIndex = i;
			repaintNow();
			collectGarbage();
			try
			{
				images[ids[i]] = Image.createImage( new StringBuffer().append( "/" ).append( ids[i] ).append( ".png" ).toString() );
			}
			catch( Exception e )
			{
				System.err.println( e.toString() );
			}
		}
	}

	/**
	 * Starts the menu music, then loads every image slot except 8 and marks the images loaded; the
	 * caller is blocked until loading is done.
	 */
	private void loadResources( )
	{
		System.err.println( "loadResources() - in" );

		startMusic();

		loadImages( new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11 } );

		imagesLoaded = true;

		System.err.println( "loadResources() - out" );
	}

	/**
	 * Scans the /s.b resource on every call. The resource is an int count followed by that many
	 * UTF key and value pairs, and the method returns the trimmed value of the first matching key.
	 * A missing resource, a read error or an absent key logs a warning and returns null.
	 */
	private String getString( final String key )
	{
		InputStream is = null;
		DataInputStream dis = null;
		try
		{
			is = getClass().getResourceAsStream( "/s.b" );
			if( is == null )
			{
				System.err.println( "/s.b not found!" );
			}
			dis = new DataInputStream( is );
			int len = dis.readInt();
			// Counts down the pairs not yet read, so the scan stops after the stated count even if
			// more bytes follow.
			while( len > 0 )
			{
				// reads key...
				final String k = dis.readUTF();

				// reads value...
				final String value = dis.readUTF();

				if( k.equals( key ) )
				{
					return value.trim();
				}

				len--;
			}
		}
		catch( Throwable t )
		{
			System.err.print( "ERROR executing getString: " );
			System.err.println( t.toString() );
		}
		finally
		{
			// The stream is closed on every path, including the early return of a found value.
			try
			{
				if( is != null )
				{
					is.close();
				}
			}
			catch( Throwable dummy )
			{
			}
		}

		System.err.print( "WARNING getString(" );
		System.err.print( key );
		System.err.println( ") returns null!" );
		return null;
	}

	/**
	 * Returns the cached value when the key was seen before; otherwise it reads the value once
	 * through getString and stores it.
	 */
	private String getCachedString( final String key )
	{
		if( stringCache.containsKey( key ) )
		{
			return (String)stringCache.get( key );
		}
		else
		{
			final String value = getString( key );
			stringCache.put( key, value );
			return value;
		}
	}

	/**
	 * Checks each id in turn, leaving the empty path for ids that match none.
	 */
	private static String soundPath( final int soundId )
	{
		String s = "";
		if( soundId == SOUND_PADDLE )
		{
			s = "/p.wav";
		}
		if( soundId == SOUND_EXPLOSION )
		{
			s = "/e.wav";
		}
		if( soundId == SOUND_LINE )
		{
			s = "/b.wav";
		}
		return s;
	}

	/**
	 * Stops the music and plays the paddle effect, as a preview after the effect setting changes.
	 */
	private void restartSound( )
	{
		stopMusic();
		playSound( SOUND_PADDLE, 0 );
	}

	/**
	 * Starts the looping menu tune only when nothing is playing, so repeated calls don't restart
	 * it.
	 */
	private void startMusic( )
	{
		if( !isMusicPlaying() )
		{
			playMusic( "/mm.mid", -1 );
		}
	}

	/**
	 * Centres the text within the current clip rectangle, so callers set the clip to the target
	 * box first; e.g. a clip from 106 to 176 with 30 px of text puts it at 106 + 20 = 126.
	 */
	private static void drawCenteredText( final String text, final int y, final Graphics g )
	{
		g.drawString( text, g.getClipX() + (g.getClipWidth() - font.stringWidth( text )) / 2, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Centres on the canvas width offset by half the clip x; with the clip at x 0 this is the
	 * screen centre.
	 */
	private static void drawCenteredTextOnCanvas( final String text, final int y, final Graphics g, final Canvas canvas )
	{
		g.drawString( text, (g.getClipX() + canvas.getWidth() - font.stringWidth( text )) / 2, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Left-aligns the text 3 px inside the clip's left edge.
	 */
	private static void drawLeftText( final String text, final int y, final Graphics g )
	{
		g.drawString( text, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Right-aligns the text 3 px inside the clip's right edge.
	 */
	private static void drawRightText( final String text, final int y, final Graphics g )
	{
		g.drawString( text, g.getClipX() + (g.getClipWidth() - font.stringWidth( text ) - 3), y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws each digit by clipping to one glyph cell and shifting the digit strip left by charw *
	 * digit; e.g. with charw 8, digit 3 draws the strip at x - 24. Other characters leave a 3 px
	 * gap. The clip is left on the last glyph, so callers reset it afterwards.
	 */
	private void drawDigits( final String text, int x, final int y, final Graphics g )
	{
		final String DIGITS = "0123456789";
		final Image glyphs = images[0];
		final int charw = images[0].getWidth() / 10;
		final int height = images[0].getHeight();
		int i = 0;
		while( i < text.length() )
		{
			final int digit;
			if( (digit = DIGITS.indexOf( text.charAt( i ) )) < 0 )
			{
				x += 3;
			}
			else
			{
				g.setClip( x, y, charw, height );
				g.drawImage( glyphs, x - charw * digit, y, Graphics.TOP | Graphics.LEFT );
				x += charw + 1;
			}
			i++;
		}
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars and drops the byte order mark;
	 * e.g. bytes C3 A9 give (3 << 6) | 0x29 = 0xE9. Lead bytes from 224 up are read as three-byte
	 * sequences.
	 */
	private static String decodeUtf8( final byte[] bytes )
	{
		// Decoding never produces more chars than input bytes, so an array the size of the input
		// is enough.
		final char[] value = new char[bytes.length];
		final int count = bytes.length;
		int i = 0;
		int offset = 0;
		int c;
		while( i < count )
		{
			if( (c = bytes[i] & 0xff) >= 128 )
			{
				if( c < 224 )
				{
					c = (c & 31) << 6 | (bytes[++i] & 63);
				}
				else if( (c = (c & 15) << 12 | (bytes[++i] & 63) << 6 | bytes[++i] & 63) == 65279 )
				{
					// skips the byte order mark
					i++;
					continue;
				}
			}
			value[offset++] = (char)c;
			i++;
		}
		return new String( value, 0, offset );
	}

	/**
	 * Frame loop. While a timed screen or play is active, each pass re-queues itself with
	 * callSerially and waits until 40 ms have passed since the last frame. It stops when another
	 * displayable is current, and showNotify restarts it. States outside the switch, such as the
	 * menus, end the loop after one pass; the key handlers restart it through finishKeyRelease.
	 */
	public final void run( )
	{
		Thread.yield();

		// not yet time for the next frame
		if( System.currentTimeMillis() - lastFrameTime < 40 )
		{
			Display.getDisplay( X.instance ).callSerially( this );
			return;
		}

		final Display display = Display.getDisplay( X.instance );

		// the canvas is not shown: stop the loop
		if( display.getCurrent() != this )
		{
			return;
		}

		switch( state )
		{

		// Counts the 3000 ms down, then swaps in the splash picture; the old picture is released
		// and collected before the next one loads.
		case STATE_LOGO:

			if( stateTimer > 0 )
			{
				stateTimer -= 40;
			}
			else
			{
				background = null;
				collectGarbage();
				background = loadImage( "/l.png" );
				state = STATE_SPLASH;
				stateTimer = 3000;
				repaintNow();
			}
			display.callSerially( this );
			break;

		case STATE_SPLASH:
			if( stateTimer > 0 )
			{
				stateTimer -= 40;
			}
			else
			{
				background = null;
				collectGarbage();
				background = loadImage( "/s.png" );

				state = STATE_LOADING;
				stateTimer = 3000;
				repaintNow();
			}
			display.callSerially( this );
			break;

		case STATE_IN_GAME:
			updateFrame();
			repaint();
			display.callSerially( this );
			break;

		// The first pass blocks in loadResources; the 3000 ms timer runs afterwards, so the splash
		// stays at least that long after loading.
		case STATE_LOADING:
			if( !imagesLoaded )
			{
				startMusic();
				loadResources();
			}
			if( stateTimer > 0 )
			{
				stateTimer -= 40;
				display.callSerially( this );
				break;
			}
			// enterMainMenu re-queues run itself, so this branch returns without calling
			// callSerially or setting lastFrameTime.
			enterMainMenu();
			return;
		}

		// Set only after a frame did its work, so the 40 ms gap counts from the end of that frame.
		lastFrameTime = System.currentTimeMillis();

	}

	/**
	 * Rebuilds every held flag from the raw key code and lastGameAction, so either the number key
	 * or the matching game action sets a flag; e.g. KEY_NUM4 or a LEFT action sets leftHeld. Key
	 * codes of magnitude 21 or 22 set softLeftHeld and softRightHeld.
	 */
	private void updateKeyFlags( final int keyCode )
	{
		softLeftHeld = (keyDown) && (Math.abs( keyCode ) == 21);
		softRightHeld = (keyDown) && (Math.abs( keyCode ) == 22);
		fireHeld = (keyDown) && ((keyCode == Canvas.KEY_NUM5) || (lastGameAction == Canvas.FIRE));
		leftHeld = (keyDown) && ((keyCode == Canvas.KEY_NUM4) || (lastGameAction == Canvas.LEFT));
		rightHeld = (keyDown) && ((keyCode == Canvas.KEY_NUM6) || (lastGameAction == Canvas.RIGHT));
		upHeld = (keyDown) && ((keyCode == Canvas.KEY_NUM2) || (lastGameAction == Canvas.UP));
		downHeld = (keyDown) && ((keyCode == Canvas.KEY_NUM8) || (lastGameAction == Canvas.DOWN));
	}

	/**
	 * Passes 9999, a code that matches no key, with lastGameAction also 9999, so every flag
	 * becomes false.
	 */
	private void resetKeyCode( )
	{
		lastGameAction = 9999;
		updateKeyFlags( 9999 );
	}

	/**
	 * Clears the flags, repaints at once and restarts the run loop. Because lastGameAction is
	 * cleared, handlers called later in the same keyPressed see only number-key matches.
	 */
	private void finishKeyRelease( )
	{
		System.err.println( "finishKeyRelease() - in" );
		resetKeyCode();
		repaintNow();
		Display.getDisplay( X.instance ).callSerially( this );
		System.err.println( "finishKeyRelease() - out" );
	}

	private void handleGameKey( final int keyCode )
	{
		// Flags are rebuilt from this key code; in play the keys also set keyMask bits, which
		// updateBoardLogic reads on the next frame.
		updateKeyFlags( keyCode );

		switch( state )
		{

		case STATE_IN_GAME:
		{
			// updates the mask of the held keys
			if( keyCode == Canvas.KEY_NUM9 )
			{
				// Diagonal keys set two direction bits and clear the opposite two; e.g. KEY_NUM9
				// sets down and right (0x60) and clears up and left (0x06).
				keyMask |= 0x060;
				keyMask &= 0xFFFFFFF9;
			}
			else if( keyCode == Canvas.KEY_NUM3 )
			{
				keyMask |= 0x022;
				keyMask &= 0xFFFFFFBB;
			}
			else if( keyCode == Canvas.KEY_NUM7 )
			{
				keyMask |= 0x044;
				keyMask &= 0xFFFFFFDD;
			}
			else if( keyCode == Canvas.KEY_NUM1 )
			{
				keyMask |= 0x006;
				keyMask &= 0xFFFFFF9F;
			}
			else if( (keyCode == Canvas.KEY_NUM8) || (lastGameAction == Canvas.DOWN) )
			{
				keyMask |= 0x40;
			}
			else if( (keyCode == Canvas.KEY_NUM2) || (lastGameAction == Canvas.UP) )
			{
				keyMask |= 0x2;
			}
			else if( (keyCode == Canvas.KEY_NUM4) || (lastGameAction == Canvas.LEFT) )
			{
				keyMask |= 0x4;
				keyMask &= 0xFFFFFFDF;
			}
			else if( (keyCode == Canvas.KEY_NUM6) || (lastGameAction == Canvas.RIGHT) )
			{
				keyMask |= 0x20;
				keyMask &= 0xFFFFFFFB;
			}
			else if( (keyCode == Canvas.KEY_NUM5) || (lastGameAction == Canvas.FIRE) )
			{
				keyMask += 0x100;
			}
		}
		// Either soft flag pauses the game by opening the in-game menu.
		if( softLeftHeld || softRightHeld )
		{
			showIngameMenu();
			return;
		}
		break;

		case STATE_LEVEL_DONE:
		{
			if( softRightHeld || fireHeld )
			{
				// the first key press only hides the banner over the picture
				if( (levelImage != null) && (!bannerHidden) )
				{
					bannerHidden = true;
					repaintNow();
					return;
				}
				// prepareGame builds the level that was already incremented and waits for fire.
				// The save then stores that fresh board, and saving the settings keeps any newly
				// unlocked picture.
				prepareGame();
				saveGame();
				saveSettings();
				return;
			}
		}
		break;

		case STATE_WAIT_START:
			if( fireHeld )
			{
				initGame();
				state = STATE_IN_GAME;
				finishKeyRelease();
				return;
			}
			break;

		case STATE_WAIT_LEVEL:
			if( fireHeld )
			{
				state = STATE_IN_GAME;
				finishKeyRelease();
				return;
			}
			break;

		case STATE_GAME_END:
		{
			// Frees the game sprites, then offers the score to a new Menu when menu.hasSlot
			// accepts it; otherwise the Menu is dropped. menuStep is set after enterMainMenu
			// because enterMainMenu only moves an invalid 0 to 1.
			if( softRightHeld )
			{
				freeGame();
				initMenu();
				if( menu.hasSlot( score ) )
				{
					menu.selectSlot( score );
					Display.getDisplay( X.instance ).setCurrent( menu );
					menu.reset();
					Thread.yield();
				}
				else
				{
					menu = null;
					collectGarbage();
				}
				enterMainMenu();
				menuStep = (hasSavedGame) ? 0 : 1;
				return;
			}
		}
		break;

		case STATE_GAME_OVER:
		{
			if( softRightHeld )
			{
				freeGame();
				initMenu();
				if( menu.hasSlot( score ) )
				{
					menu.selectSlot( score );
					Display.getDisplay( X.instance ).setCurrent( menu );
					menu.reset();
					Thread.yield();
				}
				else
				{
					menu = null;
					collectGarbage();
				}
				enterMainMenu();
				menuStep = (hasSavedGame) ? 0 : 1;
				return;
			}
		}
		break;
		}
	}

	private void handleKeyRelease( final int keyCode )
	{
		updateKeyFlags( keyCode );
	}

	/**
	 * Key codes of magnitude 21 or 22 get no game action. The three handlers run in order on the
	 * same code, so a state set by one is seen by the next: a KEY_NUM5 press that starts a new
	 * game from the main menu reaches handleGameKey in STATE_WAIT_LEVEL and starts play at once.
	 */
	public final void keyPressed( final int keyCode )
	{
		keyDown = true;
		lastGameAction = 9999;

		if( (Math.abs( keyCode ) != 21) && (Math.abs( keyCode ) != 22) )
		{
			lastGameAction = getGameAction( keyCode );
		}
		handleOverlayKey( keyCode );
		handleMenuKey( keyCode );
		handleGameKey( keyCode );
	}

	/**
	 * Fire on the logo, splash or loading screen zeroes the timer, so run moves on at its next
	 * pass.
	 */
	private void handleOverlayKey( final int keyCode )
	{
		switch( state )
		{

		case STATE_LOGO:
		case STATE_SPLASH:
		case STATE_LOADING:
			updateKeyFlags( keyCode );
			if( fireHeld )
			{
				// skips the rest of the logo / loading screen
				stateTimer = 0;
				return;
			}
			break;

		// sound on/off question shown at start
		case 19:

			// In the sound question, magnitude 21 turns music and effects on and 22 turns them
			// off. Either choice is saved and leads to the logo; any other key keeps the question.
			if( Math.abs( keyCode ) == 21 )
			{
				musicEnabled = true;
				sfxEnabled = true;
				saveSettings();

				// Go to logo
				state = STATE_LOGO;
				stateTimer = 3000;
			}

			if( Math.abs( keyCode ) == 22 )
			{
				musicEnabled = false;
				sfxEnabled = false;
				saveSettings();

				// Go to logo
				state = STATE_LOGO;
				stateTimer = 3000;
			}

			finishKeyRelease();
			return;
		}
	}

	/**
	 * Acts on menuStep in main menu order. Step 0 has no return, so after loadGame the later tests
	 * still run, but none of them match.
	 */
	private void activateMainMenu( )
	{
		if( menuStep == 0 )
		{
			stopMusic();
			loadGame();
		}
		if( menuStep == 1 )
		{
			stopMusic();
			newGame();
			return;
		}
		if( menuStep == 2 )
		{
			pictureIndex = 0;
			levelImage = null;
			state = STATE_PICTURES;
			return;
		}
		if( menuStep == 3 )
		{
			// Drops the old lines before the help resource is read into textBuffer, so the two
			// copies aren't held at the same time.
			wrappedLines = null;

			collectGarbage();

			loadTextResource( "/ins.d" );

			// How many lines in a page?
			final int lineMargin = 1;
			final int pageDrawY = 2 * (lineHeight + lineMargin);

			// Lines per page leave room for the title row and one spare row; e.g. lineHeight 14
			// gives item 15 and (204 - 30) / 15 - 1 = 10 lines.
			linesPerPage = (204 - pageDrawY) / (lineHeight + lineMargin) - 1;

			wrappedLines = wrapText( textBuffer.toString(), 150 );
			// Rounds up, so 23 lines at 10 per page give 3 pages.
			pageCount = (wrappedLines.size() / linesPerPage) + ((wrappedLines.size() % linesPerPage) > 0 ? 1 : 0);
			pageIndex = 0;
			state = STATE_HELP;
			return;
		}
		if( menuStep == 4 )
		{
			state = STATE_OPTIONS;
			return;
		}
		if( menuStep == 5 )
		{
			// State 0 matches no handler or painter while the Menu is current; handleMenuKey sees
			// it and skips finishKeyRelease.
			state = 0;

			initMenu();
			Display.getDisplay( X.instance ).setCurrent( menu );
			menu.reset();
			Thread.yield();
			return;
		}
		if( menuStep == 6 )
		{
			state = 0;
			X.quitApp();
		}
	}

	/**
	 * Steps in order: resume play, restart at level 0, in-game options, save and go to the main
	 * menu.
	 */
	private void activateInGameMenu( )
	{
		if( menuStep == 0 )
		{
			state = STATE_IN_GAME;
			repaintNow();
			Display.getDisplay( X.instance ).callSerially( this );
		}
		if( menuStep == 1 )
		{
			freeGame();
			level = 0;
			restartGame();
			repaintNow();
			Display.getDisplay( X.instance ).callSerially( this );
		}
		if( menuStep == 2 )
		{
			state = STATE_INGAME_OPTIONS;
			repaintNow();
			Display.getDisplay( X.instance ).callSerially( this );
		}
		if( menuStep == 3 )
		{
			// Saving before leaving lets enterMainMenu find the store, so the main menu opens with
			// its continue entry available.
			saveGame();
			freeGame();
			stopMusic();
			enterMainMenu();
			menuStep = (hasSavedGame) ? 0 : 1;
		}
	}

	/**
	 * Runs after handleOverlayKey on the same key and handles the main menu, both options screens,
	 * the gallery, help and the in-game menu.
	 */
	private void handleMenuKey( final int keyCode )
	{

		updateKeyFlags( keyCode );

		switch( state )
		{

		case STATE_MAIN_MENU:
			if( upHeld )
			{
				// The lowest selectable entry is 0 with a saved game and 1 without; moving up from
				// it wraps to the last entry, e.g. from 1 to 6.
				if( menuStep > (hasSavedGame ? 0 : 1) )
				{
					menuStep--;
				}
				else
				{
					menuStep = mainMenuItems.size() - 1;
				}
				finishKeyRelease();
				return;
			}
			if( downHeld )
			{
				// Moving down past the last entry wraps to the lowest selectable one.
				menuStep = (menuStep < mainMenuItems.size() - 1) ? menuStep + 1 : (hasSavedGame ? 0 : 1);
				finishKeyRelease();
				return;
			}
			if( fireHeld )
			{
				activateMainMenu();
				// After showing the Menu or quitting, state is 0, and the loop isn't restarted
				// then.
				if( state != 0 )
				{
					finishKeyRelease();
					return;
				}
			}
			break;

		case STATE_OPTIONS:
		case STATE_INGAME_OPTIONS:
		{
			// Rows 0 to 3 follow the painted order: vibration, music on/off, music volume, effects
			// on/off; up and down wrap around.
			if( upHeld )
			{
				if( submenuIndex > 0 )
				{
					submenuIndex--;
				}
				else
				{
					submenuIndex = 3;
				}
				finishKeyRelease();
			}
			if( downHeld )
			{
				if( submenuIndex < 3 )
				{
					submenuIndex++;
				}
				else
				{
					submenuIndex = 0;
				}
				finishKeyRelease();
			}
			// Right changes the current row: it toggles a switch, or raises the music volume by 5
			// up to 100 and applies it to the playing music.
			if( rightHeld )
			{
				if( submenuIndex == 1 )
				{
					musicEnabled = !musicEnabled;
					if( !musicEnabled )
					{
						stopMusic();
					}
					else if( state == STATE_OPTIONS )
					{
						// Music restarts only from the main menu options; in the in-game options
						// it isn't started.
						startMusic();
					}
				}
				if( submenuIndex == 2 )
				{
					if( musicVolume < 100 )
					{
						musicVolume += 5;
					}
					setMusicVolume( musicVolume );
				}
				if( submenuIndex == 3 )
				{
					sfxEnabled = !sfxEnabled;
					restartSound();
				}
				if( submenuIndex == -1 )
				{
					if( sfxVolume < 100 )
					{
						sfxVolume += 5;
					}
					restartSound();
				}
				if( submenuIndex == 0 )
				{
					vibrationEnabled = !vibrationEnabled;
					if( vibrationEnabled )
					{
						vibrate( 200 );
					}
				}
				finishKeyRelease();
			}
			// Left mirrors right, but lowers the music volume by 5 down to 0.
			if( leftHeld )
			{
				if( submenuIndex == 1 )
				{
					musicEnabled = !musicEnabled;
					if( !musicEnabled )
					{
						stopMusic();
					}
					else if( state == STATE_OPTIONS )
					{
						startMusic();
					}
				}
				if( submenuIndex == 2 )
				{
					if( musicVolume > 0 )
					{
						musicVolume -= 5;
					}
					setMusicVolume( musicVolume );
				}
				if( submenuIndex == 3 )
				{
					sfxEnabled = !sfxEnabled;
				}
				if( submenuIndex == -1 )
				{
					if( sfxVolume > 0 )
					{
						sfxVolume -= 5;
					}
					restartSound();
				}
				if( submenuIndex == 0 )
				{
					vibrationEnabled = !vibrationEnabled;
				}
				finishKeyRelease();
			}
			// Fire toggles rows 0, 1 and 3; the volume row ignores it.
			if( fireHeld )
			{
				if( submenuIndex == 0 )
				{
					vibrationEnabled = !vibrationEnabled;
					if( vibrationEnabled )
					{
						vibrate( 200 );
					}
				}
				if( submenuIndex == 1 )
				{
					musicEnabled = !musicEnabled;
					if( !musicEnabled )
					{
						stopMusic();
					}
					else if( state == STATE_OPTIONS )
					{
						startMusic();
					}
				}
				if( submenuIndex == 3 )
				{
					sfxEnabled = !sfxEnabled;
				}
				finishKeyRelease();
			}
			// back: drops the changes by reloading the stored settings
			if( softLeftHeld )
			{
				stopMusic();
				// Reloading overwrites every setting with the stored record. Music was stopped
				// first, so a changed switch or volume takes effect when the main menu starts it
				// again.
				loadSettings();
				if( state == STATE_OPTIONS )
				{
					// menuStep 4 keeps the options entry selected on return.
					menuStep = 4;
					enterMainMenu();
				}
				if( state == STATE_INGAME_OPTIONS )
				{
					showIngameMenu();
				}
				finishKeyRelease();
			}
			// ok: stores the settings
			if( softRightHeld )
			{
				saveSettings();
				if( state == STATE_OPTIONS )
				{
					menuStep = 4;
					enterMainMenu();
				}
				if( state == STATE_INGAME_OPTIONS )
				{
					showIngameMenu();
				}
			}
		}
		break;

		case STATE_PICTURES:
			// Left and right stop at the ends instead of wrapping; clearing levelImage makes
			// paintPreview load the new picture.
			if( leftHeld )
			{
				if( pictureIndex > 0 )
				{
					pictureIndex--;
					levelImage = null;
					finishKeyRelease();
					return;
				}
				break;
			}
			if( rightHeld )
			{
				if( pictureIndex < unlockedPictures - 1 )
				{
					pictureIndex++;
					levelImage = null;
					finishKeyRelease();
					return;
				}
				break;
			}
			if( fireHeld || softLeftHeld )
			{
				menuStep = 2;
				enterMainMenu();
				finishKeyRelease();
				return;
			}
			break;

		case STATE_HELP:
			// Down?
			if( downHeld )
			{
				// Paging stops at the first and last page.
				if( pageIndex < pageCount - 1 )
				{
					pageIndex++;
					finishKeyRelease();
					return;
				}
				break;
			}
			// Up?
			if( upHeld )
			{
				if( pageIndex > 0 )
				{
					pageIndex--;
					finishKeyRelease();
					return;
				}
				break;
			}
			if( fireHeld || softLeftHeld )
			{
				menuStep = 3;
				enterMainMenu();
				finishKeyRelease();
				return;
			}
			break;

		case STATE_INGAME_MENU:
			// Up and down wrap across all four entries, since the in-game menu has no hidden item.
			if( upHeld )
			{
				if( menuStep > 0 )
				{
					menuStep--;
				}
				else
				{
					menuStep = ingameMenuItems.size() - 1;
				}
				finishKeyRelease();
			}
			if( downHeld )
			{
				if( menuStep < ingameMenuItems.size() - 1 )
				{
					menuStep++;
				}
				else
				{
					menuStep = 0;
				}
				finishKeyRelease();
			}
			if( fireHeld )
			{
				activateInGameMenu();
				finishKeyRelease();
				return;
			}
			break;
		}
	}

	/**
	 * Clears the bits that the matching keyPressed branch set, with diagonals clearing both of
	 * theirs. The flags are then rebuilt with keyDown false, so all of them become false.
	 */
	public final void keyReleased( final int keyCode )
	{
		lastGameAction = 9999;

		if( (Math.abs( keyCode ) != 21) && (Math.abs( keyCode ) != 22) )
		{
			lastGameAction = getGameAction( keyCode );
		}

		if( keyCode == Canvas.KEY_NUM9 )
		{
			keyMask &= 0xFFFFFF9F;
		}
		else if( keyCode == Canvas.KEY_NUM3 )
		{
			keyMask &= 0xFFFFFFDD;
		}
		else if( keyCode == Canvas.KEY_NUM7 )
		{
			keyMask &= 0xFFFFFFBB;
		}
		else if( keyCode == Canvas.KEY_NUM1 )
		{
			keyMask &= 0xFFFFFFF9;
		}
		else if( (keyCode == Canvas.KEY_NUM8) || (lastGameAction == Canvas.DOWN) )
		{
			keyMask &= 0xFFFFFFBF;
		}
		else if( (keyCode == Canvas.KEY_NUM2) || (lastGameAction == Canvas.UP) )
		{
			keyMask &= 0xFFFFFFFD;
		}
		else if( (keyCode == Canvas.KEY_NUM4) || (lastGameAction == Canvas.LEFT) )
		{
			keyMask &= 0xFFFFFFFB;
		}
		else if( (keyCode == Canvas.KEY_NUM6) || (lastGameAction == Canvas.RIGHT) )
		{
			keyMask &= 0xFFFFFFDF;
		}
		else if( (keyCode == Canvas.KEY_NUM5) || (lastGameAction == Canvas.FIRE) )
		{
			keyMask &= 0xFFFFFEFF;
		}

		keyDown = false;
		handleKeyRelease( keyCode );
	}

	/**
	 * Draws a line with random jags; a new jag is placed every random number of steps below segment.
	 */
	private static void drawJaggedLine( final Graphics g, final int segment, int x1, int y1, final int x2, final int y2 )
	{
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		int steps;
		if( Math.abs( dx ) > Math.abs( dy ) )
		{
			steps = Math.abs( dx );
		}
		else
		{
			steps = Math.abs( dy );
		}
		// Steps to walk before the next jag, from 0 to segment - 1; segment must be positive.
		int countdown = randomInt( segment );
		// 8.8 fixed point steps
		final int stepX = (dx << 8 << 8) / (steps << 8);
		final int stepY = (dy << 8 << 8) / (steps << 8);
		// Example: dx 22 over 22 steps gives stepX = (22 << 16) / (22 << 8) = 256, one pixel per
		// step. A zero-length line would have steps 0 and make the division above throw, so
		// callers pass distinct ends.
		int fx = x1 << 8;
		int fy = y1 << 8;
		g.drawLine( x1, y1, x1, y1 );
		for( int i = 1; i <= steps; i++ )
		{
			fx += stepX;
			fy += stepY;
			if( countdown > 0 )
			{
				countdown--;
			}
			else
			{
				countdown = randomInt( segment );
				// Each jag joins the previous jag point to the current position moved by up to 3
				// px either way, so the drawn line ends at the last jag point.
				final int nextX = (fx >> 8) + randomSigned( 4 );
				final int nextY = (fy >> 8) + randomSigned( 4 );
				g.drawLine( x1, y1, nextX, nextY );
				x1 = nextX;
				y1 = nextY;
			}
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so the screen is up to date before slow work
	 * such as image loading.
	 */
	private void repaintNow( )
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws the full-screen logo, splash, loading and sound-question screens, which paint calls
	 * last.
	 */
	private void paintOverlay( final Graphics g )
	{
		switch( state )
		{

		case STATE_LOADING:
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 176, 204 );
			if( background != null )
			{
				g.drawImage( background, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
			}

			// The bar shows only while images remain to load; with a single image, imageCount - 1
			// is 0 and the test fails before any division.
			if( (imageCount > 0) && (loadIndex < imageCount - 1) )
			{
				g.setColor( 0 );
				g.fillRect( 0, 204 - lineHeight - 2, 176, lineHeight + 2 );

				// progress is loadIndex / (imageCount - 1) in 8.8 fixed point, and progressW
				// scales 176 by it; e.g. index 5 of 11 gives progress 128 and width 88.
				final int progress = (loadIndex << 8 << 8) / ((imageCount - 1) << 8);
				final int progressW = (((176 << 8) * progress) >> 8) >> 8;

				g.setColor( 0x008C2B51 );
				g.fillRect( 0, 204 - lineHeight - 2, progressW, lineHeight + 2 ); // filled part

				g.setColor( 0x00FFFFFF );
				drawCenteredTextOnCanvas( getString( "25" ), 204 - lineHeight - 1, g, this );

				// The label is drawn a second time, clipped to the filled part of the bar.
				g.setClip( 0, 0, progressW, 204 );

				g.setColor( 0x00FFFFFF );
				drawCenteredTextOnCanvas( getString( "25" ), 204 - lineHeight - 1, g, this );

				g.setColor( 0 );
				g.drawRect( 0, 204 - lineHeight - 2, 176, lineHeight + 2 );
			}
			break;
		}

		case STATE_LOGO:
		case STATE_SPLASH:
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 176, 204 );
			if( background != null )
			{
				g.drawImage( background, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
				return;
			}
		}
		break;

		case 19:
		{
			// Sound question: the prompt is centred, with the two choices at the bottom left and
			// bottom right.
			g.setColor( 0 );
			g.fillRect( 0, 0, 176, 204 );
			g.setColor( 0x00FFFFFF );
			drawCenteredText( getString( "31" ), (204 - lineHeight) / 2, g );

			textBuffer.setLength( 0 );
			textBuffer.append( getString( "32" ) );
			drawLeftText( textBuffer.toString(), 204 - lineHeight - 1, g );

			textBuffer.setLength( 0 );
			textBuffer.append( getString( "33" ) );
			drawRightText( textBuffer.toString(), 204 - lineHeight - 1, g );

			return;
		}

		}
	}

	private void paintScene( final Graphics g )
	{
		// Runs after paintState, so the in-game menu and in-game options are drawn on top of the
		// board.
		switch( state )
		{

		case STATE_MAIN_MENU:
		{
			paintMenuBackground( g );
			paintMainMenu( g );
			return;
		}

		case STATE_OPTIONS:
		{
			paintMenuBackground( g );
			paintOptions( g );
			break;
		}

		case STATE_HELP:
		{
			paintMenuBackground( g );
			paintHelpText( g );
			return;
		}

		case STATE_INGAME_MENU:
			paintIngameMenu( g );
			return;

		case STATE_INGAME_OPTIONS:
		{
			paintOptions( g );
			return;
		}

		case STATE_PICTURES:
		{
			paintPreview( g );
			return;
		}
		}
	}

	/**
	 * Draws a soft key label in the bottom left or bottom right corner.
	 */
	private void paintCornerLabel( final Graphics g, final String title, final boolean left )
	{
		final int lineGap = 2;
		// The box is 70 px wide at x 0 or 106, flush with either edge of the 176 px screen, and
		// lineHeight + 2 tall at the bottom.
		final int bottomY = 204 - (lineHeight + lineGap);
		final int boxWidth = 70;
		final int boxLeft = left ? 0 : 106;
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0x008C2B51 );
		g.fillRect( boxLeft, bottomY, boxWidth, lineHeight + lineGap );
		// The clip is set to the box so that drawCenteredText centres the label inside it.
		g.setClip( boxLeft, bottomY, boxWidth, lineHeight + lineGap );
		g.setColor( 0x00FFFFFF );
		drawCenteredText( title.toLowerCase(), bottomY + 1, g );
		g.setColor( 0 );
		g.drawRect( boxLeft, bottomY, boxWidth - 1, lineHeight + lineGap - 1 );
	}


	private void paintBackLabel( final Graphics g )
	{
		paintCornerLabel( g, getString( "17" ), true );
	}

	/**
	 * Draws a full-width band centred vertically, with the lower-cased text centred in it.
	 */
	private void paintBanner( final Graphics g, final String text )
	{
		final int bannerY = (204 - lineHeight) / 2;
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0x008C2B51 );
		g.fillRect( 0, bannerY - 1, 176, lineHeight + 2 );
		g.setColor( 0x00FFFFFF );
		drawCenteredText( text.toLowerCase(), bannerY, g );
		g.setColor( 0 );
		g.drawRect( 0, bannerY - 1, 176 - 1, lineHeight + 2 );
	}

	private void paintMenuBackground( final Graphics g )
	{
		System.err.println( "paintMenuBackground() - in" );
		// These values set the horizontal layout of every menu box drawn later.
		menuX = 35;
		menuWidthPad = menuX * 2;
		g.setClip( 0, 0, 176, 204 );

		g.setColor( 0 );
		g.fillRect( 0, 0, 176, 204 );

		if( background != null )
		{
			g.drawImage( background, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
		}

		System.err.println( "paintMenuBackground() - out" );
	}

	/**
	 * Right-aligns the lower-cased title inside the column from x to x + width by clipping to that
	 * column.
	 */
	private void paintMenuHeader( final Graphics g, final String text, final int y, final int x, final int width )
	{
		System.err.println( "paintMenuHeader() - in" );
		g.setClip( x, 0, width, 204 );
		textBuffer.setLength( 0 );
		textBuffer.append( text.toLowerCase() );
		g.setColor( 0x00FFFFFF );
		g.setFont( font );
		drawRightText( textBuffer.toString(), y + 1, g );
		System.err.println( "paintMenuHeader() - out" );
	}

	private void paintMenuLabel( final Graphics g, final String text, final int y )
	{
		paintMenuHeader( g, text, y, menuX, 176 - menuWidthPad );
	}

	/**
	 * Selected and unselected rows differ only in fill colour; both get the same dark outline.
	 */
	private void paintMenuItem( final Graphics g, final String text, final int y, final boolean selected )
	{
		if( selected )
		{
			g.setColor( 0x008C2B51 );
			g.fillRect( menuX, y - 1, 176 - menuWidthPad, lineHeight + 1 );
			g.setColor( 0x00FFFFFF );
		}
		else
		{
			g.setColor( 0x00B6698B );
			g.fillRect( menuX, y - 1, 176 - menuWidthPad, lineHeight + 1 );
			g.setColor( 0x00FFFFFF );
		}
		drawCenteredText( text.toLowerCase(), y, g );
		g.setColor( 0 );
		g.drawRect( menuX, y - 1, 176 - menuWidthPad, lineHeight + 1 );
	}


	/**
	 * The label is drawn at the left and the value at the right of the same clipped row, and the
	 * row is filled only when selected.
	 */
	private void paintOptionRow( final Graphics g, final String label, final String value, final int y, final boolean selected )
	{
		// Name
		g.setClip( menuX, 0, 176 - menuWidthPad, 204 );
		g.setColor( 0x00FFFFFF );
		if( selected )
		{
			g.setColor( 0x008C2B51 );
			g.fillRect( menuX, y - 1, 176 - menuWidthPad, lineHeight + 1 );
			g.setColor( 0x00FFFFFF );
		}
		drawLeftText( label.toLowerCase(), y, g );

		// Value
		g.setClip( menuX, 0, 176 - menuWidthPad, 204 );
		drawRightText( value.toLowerCase(), y, g );

		g.setColor( 0 );
		g.drawRect( menuX, y - 1, 176 - menuWidthPad, lineHeight + 1 );
		g.setColor( 0x00FFFFFF );
	}

	/**
	 * The box holds a title row plus one row per visible item; e.g. seven items, item 15 and no
	 * save give 120 - 15 = 105 px, starting at y 49.
	 */
	private void paintMainMenu( final Graphics g )
	{
		System.err.println( "paintMainMenu() - in" );
		final int optionCount = mainMenuItems.size();
		final int item = lineHeight + 1;
		final int fullHeight = optionCount * item + item;
		// the "continue" item is hidden when there is no saved game
		final int overlayHeight = fullHeight - (hasSavedGame ? 0 : item);
		final int overlayY = (204 - overlayHeight) / 2;
		// Box
		g.setColor( 0 );
		// A dark rectangle 4 px larger than the box sits behind it and is outlined again at the
		// end.
		g.fillRect( menuX, overlayY, 176 - menuWidthPad + 4, overlayHeight + 4 );
		g.setColor( 0x00B6698B );
		g.fillRect( menuX, overlayY, 176 - menuWidthPad, overlayHeight );

		// Title
		g.setColor( 0x00000000 );
		g.fillRect( menuX, overlayY, 176 - menuWidthPad, item );
		paintMenuLabel( g, getString( "0" ), overlayY );

		int Y = overlayY + item;

		// Items
		g.setClip( 0, 0, 176, 204 );
		for( int i = 0; i < optionCount; i++ )
		{
			// Row positions advance only for drawn items, so without a save the first visible item
			// sits right under the title.
			if( i >= ((hasSavedGame) ? 0 : 1) )
			{
				final String label = mainMenuItems.elementAt( i ).toString();
				paintMenuItem( g, label, Y + 1, i == menuStep );
				Y += item;
			}
		}
		// Border
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0 );
		g.drawRect( menuX, overlayY, 176 - menuWidthPad + 4, overlayHeight + 4 );
		System.err.println( "paintMainMenu() - out" );
	}

	/**
	 * Loads picture pictureIndex only when levelImage is null, then shows the page count and the
	 * back label.
	 */
	private void paintPreview( final Graphics g )
	{
		g.setClip( 0, 0, 176, 204 );

		g.setColor( 0x00B6698B );
		g.fillRect( 0, 0, 176, 204 );
		if( unlockedPictures > 0 )
		{
			if( levelImage == null )
			{
				try
				{
					levelImage = Image.createImage( new StringBuffer().append( "/b" ).append( pictureIndex ).append( ".png" ).toString() );
				}
				catch( Exception e )
				{
				}
			}

			g.drawImage( levelImage, 0, 0, Graphics.TOP | Graphics.LEFT );

			textBuffer.setLength( 0 );
			// The page label is the 1-based position over the unlocked count, e.g. 3/8.
			textBuffer.append( pictureIndex + 1 );
			textBuffer.append( "/" );
			textBuffer.append( unlockedPictures );

			g.setColor( 0x00555555 );
			g.fillRect( 0, 204 - lineHeight - 2, font.stringWidth( textBuffer.toString() ) + 4, lineHeight + 2 );
			g.setColor( 0x00FFFFFF );
			paintCornerLabel( g, textBuffer.toString(), false );
		}
		else
		{
			paintBanner( g, getString( "24" ) );
		}

		paintBackLabel( g );
	}

	private void paintHelpText( final Graphics g )
	{
		final int line = pageIndex * linesPerPage;
		final int lineCount = wrappedLines.size();
		final int item = lineHeight + 1;

		// The box fits a full page, or on the last page only the remaining lines plus the title;
		// e.g. 10 per page and 23 lines leave 3 lines on page 3, giving (3 + 1) * item.
		int overlayHeight = (linesPerPage + 1) * item + 2;
		if( (lineCount - line) < linesPerPage )
		{
			overlayHeight = ((lineCount - line) + 1) * item;
		}

		// Box
		final int pageDrawY = 5;
		g.setClip( 0, 0, 176, 204 );

		g.setColor( 0 );
		g.fillRect( 0, pageDrawY, 180, overlayHeight + 4 );

		g.setColor( 0x00B6698B );
		g.fillRect( 0, pageDrawY, 176, overlayHeight );

		g.setColor( 0 );
		g.fillRect( 0, pageDrawY, 176, item );

		// Content
		paintMenuHeader( g, getString( "5" ), pageDrawY, 0, 176 );

		final int drawY = item;
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0x00FFFFFF );
		for( int i = line; (i < lineCount) && (i < line + linesPerPage); i++ )
		{
			final String text = (String)wrappedLines.elementAt( i );
			drawCenteredText( text, pageDrawY + drawY + ((i - line) * item), g );
		}
		// Border
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0 );
		g.drawRect( 0, pageDrawY, 180, overlayHeight + 4 );

		paintBackLabel( g );

		if( pageCount > 1 )
		{
			textBuffer.setLength( 0 );
			textBuffer.append( pageIndex + 1 );
			textBuffer.append( "/" );
			textBuffer.append( pageCount );
			paintCornerLabel( g, textBuffer.toString(), false );
		}
	}

	/**
	 * Draws the four setting rows inside a titled box, with back and confirm labels in the
	 * corners; it serves both options states.
	 */
	private void paintOptions( final Graphics g )
	{
		System.err.println( "Game.paintOptions() - in" );

		final int item = lineHeight + 1;

		paintBackLabel( g );

		paintCornerLabel( g, getString( "16" ), false );

		g.setClip( menuX, 0, 176 - menuX, 204 );

		final int optionCount = 4;
		final int fullHeight = (optionCount + 1) * item;
		final int overlayY = (204 - fullHeight) / 2;

		// Box
		g.setColor( 0 );
		g.fillRect( menuX, overlayY, 176 - menuWidthPad + 4, fullHeight + 4 );
		g.setColor( 0x00B6698B );
		g.fillRect( menuX, overlayY, 176 - menuWidthPad, fullHeight );
		// Title
		g.setColor( 0x00000000 );
		g.fillRect( menuX, overlayY, 176 - menuWidthPad, item );
		paintMenuLabel( g, getString( "4" ), overlayY );

		int Y = overlayY + item;

		// top of the selected row
		final int cursorY = Y + submenuIndex * item - 1;

		g.setColor( 0x00FFFFFF );
		// A row counts as selected when its y lies within one item of cursorY; e.g. with item 15
		// and submenuIndex 1, cursorY is 14 below the first row, so only the second row, 15 below,
		// matches.
		paintOptionRow( g, getString( "11" ), (vibrationEnabled) ? getString( "18" ) : getString( "19" ), Y, Y >= cursorY && Y <= cursorY + item );
		Y += item;

		paintOptionRow( g, getString( "12" ), (musicEnabled) ? getString( "18" ) : getString( "19" ), Y, Y >= cursorY && Y <= cursorY + item );
		Y += item;

		paintOptionRow( g, getString( "13" ), new StringBuffer().append( musicVolume ).append( "%" ).toString(), Y, Y >= cursorY && Y <= cursorY + item );
		Y += item;

		paintOptionRow( g, getString( "14" ), (sfxEnabled) ? getString( "18" ) : getString( "19" ), Y, Y >= cursorY && Y <= cursorY + item );

		// Border
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0 );
		g.drawRect( menuX, overlayY, 176 - menuWidthPad + 4, fullHeight + 4 );

		System.err.println( "Game.paintOptions() - out" );
	}

	/**
	 * Sizes the box for the title plus every item and marks the item equal to menuStep.
	 */
	private void paintIngameMenu( final Graphics g )
	{
		System.err.println( "Game.paintIngameMenu() - in" );
		final int linew = lineHeight + 1;
		final int rows = ingameMenuItems.size() + 1;
		final int boxY = (204 - (rows * linew)) / 2;
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0 );
		g.fillRect( menuX, boxY, 176 - menuWidthPad + 4, (rows * linew) + 4 );

		g.setColor( 0x00B6698B );
		g.fillRect( menuX, boxY, 176 - menuWidthPad, rows * linew );

		g.setColor( 0 );
		g.fillRect( menuX, boxY, 176 - menuWidthPad, linew );
		paintMenuLabel( g, getString( "1" ), boxY );

		int Y = boxY + linew;

		for( int i = 0; i < rows - 1; i++ )
		{
			final String label = ingameMenuItems.elementAt( i ).toString();
			paintMenuItem( g, label, Y, i == menuStep );
			Y += linew;
		}

		// Border
		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0 );
		g.drawRect( menuX, boxY, 176 - menuWidthPad + 4, (rows * linew) + 4 );
		System.err.println( "Game.paintIngameMenu() - out" );
	}

	/**
	 * Draws the board for every in-game state, then any banner the state needs; the game-end
	 * screen uses the menu background instead.
	 */
	private void paintState( final Graphics g )
	{
		switch( state )
		{

		case STATE_IN_GAME:
		case STATE_INGAME_MENU:
		case STATE_INGAME_OPTIONS:
		{
			paintBoard( g );
			return;
		}

		case STATE_LEVEL_DONE:
		{
			paintBoard( g );
			paintLevelDone( g );
			return;
		}

		case STATE_WAIT_LEVEL:
		{
			paintBoard( g );
			paintBanner( g, getString( "26" ) );
			return;
		}

		case STATE_GAME_END:
		{
			paintGameEnd( g );
			break;
		}

		case STATE_GAME_OVER:
		{
			paintBoard( g );
			paintGameOver( g );
			return;
		}
		}
	}

	/**
	 * Draws in order: the HUD (only when needsRedraw), the playfield, the column highlight, the
	 * danger line, the bricks, the paddle, the held bricks, particles and the bonus sprite. It
	 * needs sprites and tileSprite from initSprites.
	 */
	private void paintBoard( final Graphics g )
	{
		g.setClip( 0, 0, 176, 204 );

		final int textY = ((hudHeight - digitHeight) / 2);

		// the top panel is drawn only when something changed
		if( needsRedraw )
		{
			g.setClip( 0, 0, 176, hudHeight );
			g.setColor( 0x00862C52 );
			g.fillRect( 0, 0, 176, hudHeight );

			// border
			g.setColor( 0x002B2E35 );
			g.fillRect( 0, 0, 176, 1 );
			g.fillRect( 0, hudHeight - 1, 176, 1 );
			g.setColor( 0x00BC4C7E );
			g.fillRect( 0, 1, 176, 1 );

			// bricksRemaining
			g.drawImage( images[9], 10, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
			// A negative count is shown as 0.
			int remaining = 0;
			textBuffer.setLength( 0 );
			if( bricksRemaining < 0 )
			{
				remaining = 0;
			}
			else
			{
				remaining = bricksRemaining;
			}
			textBuffer.append( remaining );
			drawDigits( textBuffer.toString(), 20, textY, g );

			// level
			g.setClip( 0, 0, 176, 204 );
			g.drawImage( images[10], 60, hudHeight / 2 + 1, Graphics.HCENTER | Graphics.VCENTER );

			textBuffer.setLength( 0 );
			textBuffer.append( level + 1 );
			drawDigits( textBuffer.toString(), 70, textY, g );

			// score
			textBuffer.setLength( 0 );
			textBuffer.append( score );
			// The score is right-aligned with about one digit of margin; e.g. 4 digits with
			// digitWidth 8 start at 176 - 40 = 136.
			drawDigits( textBuffer.toString(), 176 - ((textBuffer.length() + 1) * digitWidth), textY, g );

			needsRedraw = false;
		}

		// Background of the playground
		g.setClip( 0, hudHeight, 176, 204 );
		// The playfield fill is clipped below hudHeight, so the HUD from an earlier frame survives
		// frames in which needsRedraw is false.
		g.setColor( 0x009A345D );
		g.fillRect( 0, hudHeight, 176, 204 );

		// Current column
		int cellX = boardX + cursorColumn * cellWidth;
		g.setColor( 0x00C85E8B );
		g.fillRect( cellX, hudHeight, cellWidth, 204 );

		// Danger line
		int cy = hudHeight + 12 * cellHeight;

		// The line sits just under row 11; a brick still in row 11 when a row drops ends the game.
		g.setColor( 0x00FF0000 );
		g.setStrokeStyle( Graphics.DOTTED );
		g.drawLine( 0, cy, 176, cy );

		g.setStrokeStyle( Graphics.SOLID );

		sprites[7].setFrame( 0 );
		sprites[7].setPosition( 0, cy - (ballHeight / 2) );
		sprites[7].paint( g );

		sprites[7].setFrame( 1 );
		sprites[7].setPosition( 176 - ballWidth, cy - (ballHeight / 2) );
		sprites[7].paint( g );

		int drawY = hudHeight;
		// Row 0 is drawn at the top, right under the HUD, and each row sits cellHeight lower.
		for( int row = 0; row < 12; row++ )
		{
			int drawX = 0;
			for( int column = 0; column < 8; column++ )
			{
				final int value = board[row][column];
				if( value != -1979 )
				{
					tileSprite.setFrame( value );
					tileSprite.setPosition( boardX + drawX, drawY );
					tileSprite.paint( g );
				}
				drawX += cellWidth;
			}
			drawY += cellHeight;
		}

		// Held bricks and paddle
		final int heldCount = countValues( heldBricks );
		cellX = boardX + cursorColumn * cellWidth;
		cy = 204 - cellHeight;

		// Paddle shadow
		g.setClip( cellX, 0, cellWidth, 204 );
		g.drawImage( images[3], cellX, cy + (paddleHeight / 2) - shadowHeight, Graphics.TOP | Graphics.LEFT );

		g.setClip( 0, hudHeight, 176, 204 );

		// With nothing held, the two paddle halves meet at the column centre; while bricks are
		// held they spread to the column edges, moved by half the wobble.
		int paddleX = (cellX - paddleWidth) + ((heldCount > 0) ? (shakeOffset / 2) : (cellWidth / 2));

		sprites[2].setFrame( 0 );
		sprites[2].setPosition( paddleX, cy - (paddleHeight / 2) );
		sprites[2].paint( g );

		sprites[2].setFrame( 1 );

		paddleX = (cellX + cellWidth) - ((heldCount > 0) ? (shakeOffset / 2) : (cellWidth / 2));

		sprites[2].setPosition( paddleX, cy - (paddleHeight / 2) );
		sprites[2].paint( g );

		// Held bricks stack upward from the cell above the paddle, each shifted by the wobble.
		cy = cy - cellHeight;
		int maxY = cy;

		switch( paddleHeight )
		{
		case 16:
			maxY += 2;
			break;
		case 21:
			maxY += 4;
			break;
		}

		drawY = cy;
		for( int i = 0; i < heldCount; i++ )
		{
			final int value = heldBricks[i];
			if( value != -1979 )
			{
				tileSprite.setFrame( value );
				tileSprite.setPosition( cellX, drawY - shakeOffset );
				tileSprite.paint( g );
			}
			drawY -= cellHeight;
		}

		// A jagged line crosses the column while bricks are held; it spans cellWidth, so its step
		// count isn't zero.
		if( (heldCount > 0) && (paddleHeight > 9) )
		{
			g.setColor( 0x0000FFFF );
			drawJaggedLine( g, 3, cellX, maxY, (cellX + cellWidth), maxY );
		}

		paintParticles( g );

		// combo bonus flying to the middle of the screen
		if( bonusTimer > 0 )
		{
			// The sprite flies in 15 px per paint until it reaches the centre x 88 and holds
			// there, e.g. 75, 90, then 88. In its last 400 ms it keeps moving right off the
			// screen. Its motion follows paints, not bonusTimer.
			if( bonusTimer < 400 )
			{
				bonusX += 15;
			}
			else if( bonusX < 88 )
			{
				bonusX += 15;
			}
			else
			{
				bonusX = 88;
			}

			final Sprite sprite = sprites[11];

			sprite.setPosition( bonusX - (bonusWidth / 2), bonusY - (sprite.getHeight() / 2) );
			sprite.paint( g );
		}
	}

	/**
	 * Shows the unlocked picture when one was loaded; once bannerHidden is set, only the picture
	 * is shown.
	 */
	private void paintLevelDone( final Graphics g )
	{
		System.err.println( "paintLevelDone() - in" );
		g.setClip( 0, 0, 176, 204 );
		if( levelImage != null )
		{
			g.drawImage( levelImage, 0, 0, Graphics.TOP | Graphics.LEFT );
			if( bannerHidden )
			{
				return;
			}
		}

		g.setColor( 0x00FFFFFF );

		// level has already been incremented here, so 16 means the sixteenth level was just
		// finished.
		if( level == 16 )
		{
			paintBanner( g, getString( "30" ) );
		}
		else
		{
			paintBanner( g, getString( "27" ) );
		}

		System.err.println( "paintLevelDone() - out" );
	}

	/**
	 * Draws the menu background with a centred banner and a right corner label.
	 */
	private void paintGameEnd( final Graphics g )
	{
		System.err.println( "paintGameEnd() - in" );
		paintMenuBackground( g );
		System.err.println( "1" );
		g.setClip( 0, 0, 176, 204 );
		paintBanner( g, getString( "29" ) );
		textBuffer.setLength( 0 );
		System.err.println( "2" );
		textBuffer.append( getString( "3" ) );
		System.err.println( "3" );
		paintCornerLabel( g, textBuffer.toString().toLowerCase(), false );

		System.err.println( "paintGameEnd() - out" );
	}

	/**
	 * Draws a banner and a right corner label over the board.
	 */
	private void paintGameOver( final Graphics g )
	{
		g.setClip( 0, 0, 176, 204 );
		paintBanner( g, getString( "28" ) );
		textBuffer.setLength( 0 );
		textBuffer.append( getString( "3" ) );
		paintCornerLabel( g, textBuffer.toString().toLowerCase(), false );
	}

	/**
	 * Each painter draws only for its own states, so one frame stacks the board, a menu and an
	 * overlay as needed.
	 */
	public final void paint( final Graphics g )
	{
		g.setFont( font );

		paintState( g );
		paintScene( g );
		paintOverlay( g );
	}

	/**
	 * Defaults: effects on at 25, music on at 50, vibration on; unlockedPictures is not touched.
	 */
	private static void applyDefaultSettings( )
	{
		System.err.println( "Game.applyDefaultSettings() - in" );

		sfxEnabled = true;
		sfxVolume = 25;

		musicEnabled = true;
		musicVolume = 50;

		vibrationEnabled = true;

		System.err.println( "Game.applyDefaultSettings() - out" );
	}

	/**
	 * Creates store A with one record built from the current fields when the store is empty;
	 * errors are ignored, leaving the settings only in memory.
	 */
	private static void createSettingsRecord( )
	{
		System.err.println( "Game.createSettingsRecord() - in" );
		try
		{
			// Settings record layout: int unlockedPictures, boolean sfxEnabled, byte sfxVolume,
			// boolean musicEnabled, byte musicVolume, boolean vibrationEnabled. loadSettings and
			// saveSettings use the same order.
			settingsStore = RecordStore.openRecordStore( "A", true );
			if( settingsStore.getNumRecords() == 0 )
			{
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream( bos );
				dos.writeInt( unlockedPictures );
				dos.writeBoolean( sfxEnabled );
				dos.writeByte( sfxVolume );
				dos.writeBoolean( musicEnabled );
				dos.writeByte( musicVolume );
				dos.writeBoolean( vibrationEnabled );
				final byte[] data = bos.toByteArray();
				settingsStore.addRecord( data, 0, data.length );
			}
			settingsStore.closeRecordStore();
		}
		catch( Exception e )
		{
		}
		System.err.println( "Game.createSettingsRecord() - out" );
	}

	/**
	 * Reads the first record of store A in the layout written by createSettingsRecord. If the
	 * store is missing or the read fails, the defaults are applied and a new record is created.
	 */
	private void loadSettings( )
	{
		System.err.println( "Game.loadSettings() - in" );
		boolean found = true;
		try
		{
			settingsStore = RecordStore.openRecordStore( "A", false );
			final RecordEnumeration re = settingsStore.enumerateRecords( null, null, false );
			final int id = re.nextRecordId();
			final byte[] data = settingsStore.getRecord( id );
			final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
			unlockedPictures = dis.readInt();
			sfxEnabled = dis.readBoolean();
			sfxVolume = dis.readByte();
			musicEnabled = dis.readBoolean();
			musicVolume = dis.readByte();
			vibrationEnabled = dis.readBoolean();
			settingsStore.closeRecordStore();
		}
		catch( Exception e )
		{
			found = false;
		}
		if( !found )
		{
			applyDefaultSettings();
			createSettingsRecord();
		}
		System.err.println( "Game.loadSettings() - out" );
	}

	/**
	 * Rewrites record id 1, the id that MIDP gives the first record of a new store; if the store
	 * doesn't exist, nothing is saved.
	 */
	private static void saveSettings( )
	{
		System.err.println( "Game.saveSettings() - in" );
		try
		{
			settingsStore = RecordStore.openRecordStore( "A", false );
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( bos );
			dos.writeInt( unlockedPictures );
			dos.writeBoolean( sfxEnabled );
			dos.writeByte( sfxVolume );
			dos.writeBoolean( musicEnabled );
			dos.writeByte( musicVolume );
			dos.writeBoolean( vibrationEnabled );
			final byte[] data = bos.toByteArray();
			settingsStore.setRecord( 1, data, 0, data.length );
			settingsStore.closeRecordStore();
		}
		catch( Exception e )
		{
		}
		System.err.println( "Game.saveSettings() - out" );
	}


	/**
	 * Writes 463 bytes: 3 single bytes, 7 ints of counters and bonus state, 12 held ints and 96
	 * board ints.
	 */
	private static void saveGame( final DataOutputStream dos ) throws IOException
	{
		System.err.println( "saveGame(data) - in" );
		// Field order must match loadGame exactly. Level, cursorColumn and comboCount are stored as
		// single bytes.
		dos.writeByte( level );
		// A byte keeps the low 8 bits and loadGame's readByte sign-extends it, so these values
		// must stay within 0 to 127 to come back unchanged.
		dos.writeInt( score );
		dos.writeByte( cursorColumn );
		dos.writeInt( dropTimer );
		dos.writeInt( rowCounter );
		dos.writeInt( bricksRemaining );
		for( int i = 0; i < 12; i++ )
		{
			dos.writeInt( heldBricks[i] );
		}
		for( int i = 0; i < 12; i++ )
		{
			for( int j = 0; j < 8; j++ )
			{
				dos.writeInt( board[i][j] );
			}
		}
		dos.writeInt( bonusX );
		dos.writeInt( bonusY );
		dos.writeByte( comboCount );
		dos.writeInt( bonusTimer );
		System.err.println( "saveGame(data) - out" );
	}

	private void saveGame( )
	{
		System.err.println( "saveGame() - in" );
		// The store is deleted first, so it never holds more than the one newest record, the one
		// loadGame reads.
		deleteSavedGame();
		try
		{
			saveStore = RecordStore.openRecordStore( "C", true );
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( bos );
			saveGame( dos );
			saveStore.addRecord( bos.toByteArray(), 0, bos.toByteArray().length );
			saveStore.closeRecordStore();
		}
		catch( Exception ex )
		{
			// On any failure the store is deleted, so canLoadGame reports no save.
			deleteSavedGame();
		}
		finally
		{
			// saveStore is closed again on every path; closing a store that is already closed
			// throws, and that is ignored.
			if( saveStore != null )
			{
				try
				{
					saveStore.closeRecordStore();
				}
				catch( Exception e )
				{
				}
			}
		}
		System.err.println( "saveGame() - out" );
	}

	/**
	 * Deleting a store that doesn't exist throws, which is only logged.
	 */
	private static void deleteSavedGame( )
	{
		System.err.println( "deleteSavedGame() - in" );
		try
		{
			RecordStore.deleteRecordStore( "C" );
		}
		catch( Exception ex )
		{
			System.err.println( ex.toString() );
		}
		System.err.println( "deleteSavedGame() - out" );
	}

	/**
	 * Reads the fields in saveGame's order and asks for a HUD redraw.
	 */
	private static void loadGame( final DataInputStream dis ) throws IOException
	{
		System.err.println( "loadGame(data) - in" );

		level = dis.readByte();

		score = dis.readInt();

		cursorColumn = dis.readByte();

		dropTimer = dis.readInt();
		rowCounter = dis.readInt();

		bricksRemaining = dis.readInt();

		for( int i = 0; i < 12; i++ )
		{
			heldBricks[i] = dis.readInt();
		}
		for( int i = 0; i < 12; i++ )
		{
			for( int j = 0; j < 8; j++ )
			{
				board[i][j] = dis.readInt();
			}
		}

		bonusX = dis.readInt();
		bonusY = dis.readInt();
		comboCount = dis.readByte();
		bonusTimer = dis.readInt();

		needsRedraw = true;

		System.err.println( "loadGame(data) - out" );
	}

	/**
	 * Builds a fresh level-0 game first, which creates the sprites and sets STATE_WAIT_LEVEL, then
	 * overwrites level, score, board and counters from the record. If reading fails, the fresh
	 * game remains.
	 */
	private void loadGame( )
	{
		System.err.println( "loadGame() - in" );
		freeGame();
		restartGame();
		try
		{
			saveStore = RecordStore.openRecordStore( "C", false );
			final RecordEnumeration re = saveStore.enumerateRecords( null, null, false );
			final int id = re.nextRecordId();
			final byte[] data = saveStore.getRecord( id );
			final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
			loadGame( dis );
			saveStore.closeRecordStore();
		}
		catch( Exception ex )
		{
		}
		finally
		{
			if( saveStore != null )
			{
				try
				{
					saveStore.closeRecordStore();
				}
				catch( Exception e )
				{
				}
			}
		}
		System.err.println( "loadGame() - out" );
	}

	/**
	 * Opens store C without creating it; a missing store throws, which counts as no save.
	 */
	private static boolean canLoadGame( )
	{
		System.err.println( "canLoadGame() - in" );
		boolean canLoad;
		try
		{
			saveStore = RecordStore.openRecordStore( "C", false );
			final RecordEnumeration re = saveStore.enumerateRecords( null, null, false );
			canLoad = re.numRecords() > 0;
			saveStore.closeRecordStore();
			saveStore = null;
			collectGarbage();
		}
		catch( Exception ex )
		{
			canLoad = false;
		}
		if( saveStore != null )
		{
			try
			{
				saveStore.closeRecordStore();
			}
			catch( Exception e )
			{
			}
		}
		saveStore = null;
		collectGarbage();
		System.err.println( "canLoadGame() - out" );
		return canLoad;
	}

	private void clearTopScores( )
	{
		topScoreNames.removeAllElements();
		topScores.removeAllElements();
	}

	/**
	 * Default table of five entries, replaced by readTopScores when store B has records.
	 */
	private void seedTopScores( )
	{
		clearTopScores();
		addTopScore( "player", 1000 );
		addTopScore( "player", 5000 );
		addTopScore( "player", 10000 );
		addTopScore( "player", 15000 );
		addTopScore( "player", 20000 );
		sortTopScores( this.topScores, this.topScoreNames );
	}

	private void addTopScore( final String name, final int score )
	{
		topScoreNames.addElement( name );
		topScores.addElement( new Integer( score ) );
	}

	private static void swapScores( final Vector scores, final Vector names, final int first, final int second )
	{
		final Integer firstScore = (Integer)scores.elementAt( first );
		final Integer secondScore = (Integer)scores.elementAt( second );
		final String firstName = (String)names.elementAt( first );
		final String secondName = (String)names.elementAt( second );
		scores.setElementAt( secondScore, first );
		names.setElementAt( secondName, first );
		scores.setElementAt( firstScore, second );
		names.setElementAt( firstName, second );
		collectGarbage();
	}

	/**
	 * Exchange sort, descending: position i swaps with any later, higher score; e.g. 1000, 5000,
	 * 20000 passes through 5000, 1000, 20000 and 20000, 1000, 5000 to reach 20000, 5000, 1000.
	 * Entries beyond five are then dropped.
	 */
	private void sortTopScores( final Vector scores, final Vector names )
	{
		int i;
		for( i = 0; i < scores.size() - 1; i++ )
		{
			for( int j = i + 1; j < scores.size(); j++ )
			{
				final Integer sco1 = (Integer)scores.elementAt( i );
				final Integer sco2 = (Integer)scores.elementAt( j );
				if( sco2.intValue() > sco1.intValue() )
				{
					swapScores( scores, names, i, j );
				}
			}
		}
		// keeps the best five
		if( scores.size() > 5 )
		{
			do
			{
				scores.removeElementAt( 5 );
				names.removeElementAt( 5 );
			}
			while( scores.size() > 5 );
		}
	}

	/**
	 * Each record of store B holds a UTF name followed by an int score. The current entries are
	 * cleared only when the store has records, so a missing or empty store keeps the seeded table.
	 */
	private void readTopScores( )
	{
		System.err.println( "Game.readTopScores() - in" );
		RecordStore rs = null;
		ByteArrayInputStream bas = null;
		DataInputStream in = null;
		try
		{
			rs = RecordStore.openRecordStore( "B", false );
			// The do-while reads at least one record, which this count guarantees exists.
			if( rs.getNumRecords() > 0 )
			{
				clearTopScores();
				try
				{
					final RecordEnumeration re = rs.enumerateRecords( null, null, false );
					do
					{
						final int id = re.nextRecordId();
						final byte buf[] = rs.getRecord( id );
						bas = new ByteArrayInputStream( buf );
						in = new DataInputStream( bas );
						addTopScore( in.readUTF(), in.readInt() );
						in = null;
						bas = null;
					}
					while( re.hasNextElement() );

					collectGarbage();
					sortTopScores( this.topScores, this.topScoreNames );
				}
				catch( RecordStoreNotOpenException e )
				{
				}
			}
		}
		catch( IOException e )
		{
		}
		catch( RecordStoreException e )
		{
		}
		finally
		{
			if( in != null )
				try
				{
					in.close();
				}
				catch( IOException e )
				{
				}
			if( bas != null )
				try
				{
					bas.close();
				}
				catch( IOException e )
				{
				}
			if( rs != null )
				try
				{
					rs.closeRecordStore();
				}
				catch( RecordStoreException e )
				{
				}
		}
		System.err.println( "Game.readTopScores() - out" );
	}

	/**
	 * Takes the first free slot and gives it a life of 5 to 9 frames; returns the slot, or -1 when
	 * all 200 are in use.
	 */
	private int spawnParticle( final int x, final int y, final int dx, final int dy, final int ax, final int ay, final int size, final int color )
	{
		for( int i = 0; i < particleX.length; i++ )
		{
			if( particleX[i] == -1979 )
			{
				particleX[i] = x;
				particleY[i] = y;
				particleVelX[i] = dx;
				particleVelY[i] = dy;
				particleAccelX[i] = ax;
				particleAccelY[i] = ay;
				particleSize[i] = size;
				particleColor[i] = color;
				particleLife[i] = 5 + randomInt( 5 );
				return i;
			}
		}
		return -1;
	}

	/**
	 * A particle with life 0 is freed on the next pass; otherwise it moves by a tenth of its
	 * velocity, and then its velocity grows by the acceleration. E.g. velocity 24 with
	 * acceleration 1 moves 2 px, then 2 px (25 / 10).
	 */
	private void updateParticles( )
	{
		for( int i = 0; i < particleX.length; i++ )
		{
			if( particleX[i] != -1979 )
			{
				if( particleLife[i] <= 0 )
				{
					particleX[i] = -1979;
				}
				else
				{
					particleLife[i]--;
					particleX[i] += particleVelX[i] / 10;
					particleY[i] += particleVelY[i] / 10;
					particleVelX[i] += particleAccelX[i];
					particleVelY[i] += particleAccelY[i];
				}
			}
		}
	}

	/**
	 * Draws each live particle as a square of its size centred on its position.
	 */
	private void paintParticles( final Graphics g )
	{
		for( int i = 0; i < particleX.length; i++ )
		{
			if( particleX[i] != -1979 )
			{
				g.setColor( particleColor[i] );
				final int w = particleSize[i] / 2;
				g.fillRect( particleX[i] - w, particleY[i] - w, particleSize[i], particleSize[i] );
			}
		}
	}

	private int countParticles( )
	{
		return countValues( particleX );
	}

	private static void collectGarbage( )
	{
		System.gc();
	}

	/**
	 * Returns null when the image can't be created; the callers check background for null before
	 * drawing it.
	 */
	private static Image loadImage( final String imagePath )
	{
		System.err.println( new StringBuffer().append( "  createImage(" ).append( imagePath ).append( ")" ).toString() );
		Image createdImage = null;
		collectGarbage();
		try
		{
			createdImage = Image.createImage( imagePath );
		}
		catch( Throwable t )
		{
			System.err.println( t.toString() );
		}
		collectGarbage();
		System.err.println( new StringBuffer().append( "  createImage(" ).append( imagePath ).append( ") - DONE!" ).toString() );
		return createdImage;
	}

	/**
	 * Splits the image into slicesX by slicesY equal frames; e.g. an image 242 px wide cut into 11
	 * slices gives 22 px frames. Any failure returns null and is logged.
	 */
	private static Sprite createSprite( final Image resImage, final int slicesX, final int slicesY )
	{
		Sprite sprite = null;
		try
		{
			final int frameWidth = resImage.getWidth() / slicesX;
			final int frameHeight = resImage.getHeight() / slicesY;
			sprite = new Sprite( resImage, frameWidth, frameHeight );
		}
		catch( Exception e )
		{
			sprite = null;
			System.err.println( new StringBuffer().append( "createSprite failed : " ).append( e.toString() ).toString() );
			System.err.println( new StringBuffer().append( "resImage : " ).append( resImage ).toString() );
			System.err.println( new StringBuffer().append( "slicesX : " ).append( slicesX ).toString() );
			System.err.println( new StringBuffer().append( "slicesY : " ).append( slicesY ).toString() );
		}
		return sprite;
	}

	/**
	 * Greedy wrap at spaces and newlines: end holds the last break that still fits, and once the
	 * text up to the current break is width px or wider, the line up to end is emitted. E.g. "aa
	 * bb cc" where only "aa bb" fits gives "aa bb" and "cc". A newline that fits ends its line at
	 * once.
	 */
	private static Vector wrapText( final String src, final int width )
	{
		final char chars[] = src.toCharArray();
		int start = 0;
		int end = 0;
		final Vector ret = new Vector();
		for( int i = 0, slen = chars.length; i < slen; i++ )
		{
			if( (chars[i] == ' ') || (chars[i] == '\n') )
			{
				if( font.charsWidth( chars, start, (i - start) ) < width )
				{
					if( chars[i] == '\n' )
					{
						ret.addElement( new String( chars, start, i - start ) );
						end = i + 1;
						start = end;
					}
					else
					{
						end = i;
					}
				}
				else
				{
					ret.addElement( new String( chars, start, end - start ) );
					start = end + 1;
					end = i;
					// the line break is handled again on the next line
					if( chars[i] == '\n' )
					{
						i--;
					}
				}
			}
		}

		// The text after the last break becomes one line if it fits; otherwise it is split at end.
		if( start < chars.length )
		{
			if( font.charsWidth( chars, start, chars.length - start ) < width )
			{
				ret.addElement( new String( chars, start, chars.length - start ) );
			}
			else
			{
				ret.addElement( new String( chars, start, end - start ) );
				ret.addElement( new String( chars, end + 1, (chars.length - end) - 1 ) );
			}
		}
		collectGarbage();
		return ret;
	}

	/**
	 * Reads the resource through a default-encoding reader into textBuffer, turns it back into
	 * bytes with the default encoding and decodes those bytes as UTF-8 with decodeUtf8. On a read
	 * error the result stays false, and whatever was read is still decoded.
	 */
	private boolean loadTextResource( final String path )
	{
		System.err.println( "loadTextResource() - in" );
		boolean result = false;
		textBuffer.setLength( 0 );
		try
		{
			final InputStream is = this.getClass().getResourceAsStream( path );
			final InputStreamReader reader = new InputStreamReader( is );
			int c = reader.read();
			while( c != -1 )
			{
				textBuffer.append( (char)c );
				c = reader.read();
			}
			reader.close();
			result = true;
			collectGarbage();
		}
		catch( Exception exception )
		{
		}
		final String decoded = decodeUtf8( textBuffer.toString().getBytes() );
		textBuffer.setLength( 0 );
		textBuffer.append( decoded );
		collectGarbage();
		System.err.println( "loadTextResource() - out" );
		return result;
	}

	/**
	 * Range -(k - 1) to k - 1, since % keeps the sign of nextInt.
	 */
	private static int randomSigned( final int k )
	{
		return random.nextInt() % k;
	}

	/**
	 * Range 0 to k - 1; k must be positive.
	 */
	private static int randomInt( final int k )
	{
		return Math.abs( random.nextInt() % k );
	}

	/**
	 * Tracks only start and end of media, which playSound reads through soundStarted.
	 */
	public final void playerUpdate( final Player player, final String event, final Object data )
	{
		if( event == PlayerListener.STARTED )
		{
			soundStarted = true;
		}

		if( event == PlayerListener.END_OF_MEDIA )
		{
			soundStarted = false;
		}

	}

	/**
	 * Priority example: an explosion (1) may cut off a paddle sound (0), but a paddle sound is
	 * dropped while an explosion is still playing. The player for the last id is kept and
	 * restarted; a different id closes it and creates a new one from soundPath.
	 */
	private void playSound( final int sound, final int priority )
	{
		if( !sfxEnabled ) // Don't play anything
		{
			return;
		}

		System.err.println( "playSound() - in" );

		final String path = soundPath( sound );
		try
		{
			// a sound of equal or higher priority is still playing
			if( soundStarted && (priority <= soundPriority) )
			{
				return;
			}

			stopPlayer( soundPlayer );

			if( (soundPlayer != null) && (currentSoundId != sound) )
			{
				// A player that didn't return to PREFETCHED after stopping is left alone, and the
				// new sound is skipped.
				if( soundPlayer.getState() != Player.PREFETCHED )
				{
					return;
				}
				soundPlayer.close();
				soundPlayer = null;
			}

			if( soundPlayer == null )
			{
				soundPlayer = Manager.createPlayer( this.getClass().getResourceAsStream( path ), "audio/x-wav" );
				soundPlayer.addPlayerListener( this );
				soundPlayer.realize();
				soundPlayer.prefetch();
			}

			if( soundPlayer.getState() != Player.PREFETCHED )
			{
				return;
			}

			soundPlayer.start();
			soundPriority = priority;
			currentSoundId = sound;
		}
		catch( Exception e )
		{
			System.err.println( "playSound Exception ..." );
			System.err.println( e.toString() );
		}

		System.err.println( "playSound() - out" );
	}

	/**
	 * A loop count of -1 repeats the tune indefinitely in MMAPI; setMusicVolume acts only once
	 * musicPlayer is assigned, so it runs after creation.
	 */
	private void playMusic( final String filename, final int loop )
	{
		if( !musicEnabled ) // Don't play anything
		{
			return;
		}

		stopMusic();
		try
		{
			// waits for the current sound effect to stop
			if( soundPlayer != null )
			{
				while( soundPlayer.getState() != Player.PREFETCHED )
				{
				}
			}

			musicPlayer = Manager.createPlayer( getClass().getResourceAsStream( filename ), "audio/midi" );
			musicPlayer.realize();
			musicPlayer.prefetch();

			setMusicVolume( musicVolume );

			musicPlayer.setLoopCount( loop );
			musicPlayer.start();
		}
		catch( Exception loadExc )
		{
			System.out.println( loadExc );
		}
	}

	/**
	 * VolumeControl levels run from 0 to 100, the same range the options screen uses.
	 */
	private void setMusicVolume( final int volume )
	{
		if( musicPlayer != null )
		{
			final VolumeControl vc = (VolumeControl)musicPlayer.getControl( "VolumeControl" );
			vc.setLevel( volume );
		}
	}

	private boolean isMusicPlaying( )
	{
		if( musicPlayer == null )
		{
			return false;
		}

		if( (musicPlayer.getState() & Player.STARTED) == Player.STARTED )
		{
			return true;
		}
		return false;
	}

	/**
	 * Does nothing while vibration is off, and display errors are ignored.
	 */
	private static void vibrate( final int len )
	{
		if( vibrationEnabled )
		{
			try
			{
				final Display d = Display.getDisplay( X.instance );
				d.vibrate( len );
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * Stops and closes the music player and clears it, so isMusicPlaying and startMusic see no
	 * music.
	 */
	public final void stopMusic( )
	{
		try
		{
			if( musicPlayer != null )
			{
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Stops a started player and then waits until its state leaves STARTED.
	 */
	private static void stopPlayer( final Player player )
	{
		if( player != null )
		{
			if( player.getState() == Player.STARTED )
			{
				try
				{
					player.stop();
				}
				catch( Exception e )
				{
					System.err.println( e );
				}
			}
			while( player.getState() == Player.STARTED )
			{
			}
		}
	}

	/**
	 * The Menu height is 140 rounded down to whole lines and centred vertically; e.g. lineHeight
	 * 13 gives 130 and a top of (204 - 130) / 2 = 37.
	 */
	private void initMenu( )
	{
		// menu height rounded down to whole text lines
		final int height = 140 / lineHeight * lineHeight;
		menu = new Menu( "MoveMe", this, font, -21, -22, 1, 5, (204 - height) / 2, 166, height );
		menu.setTitleHeight( 3 * font.getHeight() );
		menu.innerLeft += 5;
		menu.innerWidth -= 10;
		menu.itemLeft += 5;
		menu.itemWidth -= 10;
		menu.setTextY( (menu.baseY + (getMenuPadding() << 1)) + font.getHeight() );
		menu.borderColor = 0x00FFFFFF;
		menu.highlightColor = 0x00FFFFFF;
		menu.columnGap = 10;
		menu.bottomY = 102 + (2 * font.getHeight());
		menu.buttonWidth = 156;
		menu.buttonColor = 0x00C286A2;
	}

	/**
	 * Draws the background and the title box of the menu.
	 * 
	 * @param g the graphics object used to draw
	 */
	public final void paintMenuScreen( final Graphics g )
	{
		paintMenuBackground( g );

		final int item = lineHeight + 1;
		// The title row sits one item above menu.top, so the box grows upward by one row.
		final int titleY = menu.top - item;

		g.setClip( 0, 0, 176, 204 );
		g.setColor( 0 );
		g.fillRect( menu.left, titleY, menu.width + 4, menu.height + item + 4 );
		g.setColor( 0x00B6698B );
		g.fillRect( menu.left, titleY, menu.width, menu.height + item );
		// Title box
		g.setColor( 0 );
		g.fillRect( menu.left, titleY, menu.width, item );
		paintMenuHeader( g, getCachedString( "7" ), titleY, menu.left, menu.width );
	}

	/**
	 * Fills the panel inset by 2 px and outlines it 1 px in.
	 */
	public final void paintPanel( final Graphics g, final int x, final int y, final int w, final int h )
	{
		g.setColor( 0x00C286A2 );
		g.fillRect( x + 2, y + 2, w - 3, h - 3 );
		g.setColor( 0x00FFFFFF );
		g.drawRect( x + 1, y + 1, w - 2, h - 2 );
		g.setColor( 0x00FFFFFF );
	}

	/**
	 * paintButton puts its title in the bottom-left box and paintLabel in the bottom-right box.
	 */
	public final void paintButton( final Graphics g, final String buttontitle )
	{
		paintCornerLabel( g, buttontitle, true );
	}

	public final void paintLabel( final Graphics g, final String labeltitle )
	{
		paintCornerLabel( g, labeltitle, false );
	}

	/**
	 * Draws a menu button at the given position.
	 * 
	 * @param g the graphics object used to draw
	 * @param x the x position of the button
	 * @param y the y position of the button
	 * @param w the width of the button
	 * @param h the height of the button
	 * @param highlighted whether the button is highlighted
	 * @param selected whether the button is selected
	 */
	public final void paintMenuButton( final Graphics g, final int x, final int y, final int w, final int h, final boolean highlighted, final boolean selected )
	{
		// Selected takes precedence over highlighted; a 1 px dark line marks the bottom edge.
		if( selected )
		{
			g.setColor( 0x008C2B51 );
		}
		else if( highlighted )
		{
			g.setColor( 0x00C286A2 );
		}
		else
		{
			g.setColor( 0x00B6698B );
		}
		g.fillRect( x, y, w, h );
		g.setColor( 0 );
		g.fillRect( x, y + h - 1, w, 1 ); // bottom edge
		g.setColor( 0x00FFFFFF );
	}

	/**
	 * Fixed spacing values; initMenu doubles the padding when it places the text.
	 */
	public final int getMenuPadding( )
	{
		return 3;
	}

	public final int getMenuGap( )
	{
		return 3;
	}

	public final int getMenuColumns( )
	{
		return 2;
	}

	/**
	 * Maps indexes 0 to 12 to cached string keys; any other index gives null.
	 */
	public final String getMenuTitle( final int index )
	{
		switch( index )
		{

		case 0:
			return getCachedString( "37" );

		case 1:
			return getCachedString( "36" );

		case 2:
			return getCachedString( "38" );

		case 3:
			return getCachedString( "39" );

		case 4:
			return getCachedString( "35" );

		case 5:
			return getCachedString( "40" );

		case 6:
			return getCachedString( "41" );

		case 7:
			return getCachedString( "42" );

		case 8:
			return getCachedString( "43" );

		case 9:
			return getCachedString( "44" );

		case 10:
			return getCachedString( "17" );

		case 11:
			return getCachedString( "45" );

		case 12:
			return getCachedString( "46" );

		default:
			return null;

		}
	}

	/**
	 * Returns from the Menu to this canvas with menuStep 5, the entry that opened it, selected.
	 */
	public final void showMainMenu( )
	{
		Display.getDisplay( X.instance ).setCurrent( this );
		menu = null;
		collectGarbage();
		menuStep = 5;
		enterMainMenu();
	}

	/**
	 * super(false) keeps key events reaching keyPressed and keyReleased. Defaults are applied
	 * first, so loadSettings only has to override them.
	 */
	public Game( )
	{
		super( false );
		setFullScreenMode( true );

		System.err.println( "Game() - in" );

		menuStep = 0;
		submenuIndex = 0;

		applyDefaultSettings();
		loadSettings();

		mainMenuItems = new Vector();
		// The entry order must match the menuStep numbers in activateMainMenu.
		mainMenuItems.addElement( getString( "3" ) );
		mainMenuItems.addElement( getString( "2" ) );
		mainMenuItems.addElement( getString( "6" ) );
		mainMenuItems.addElement( getString( "5" ) );
		mainMenuItems.addElement( getString( "4" ) );
		mainMenuItems.addElement( getString( "7" ) );
		mainMenuItems.addElement( getString( "8" ) );

		ingameMenuItems = new Vector();
		// The entry order must match activateInGameMenu.
		ingameMenuItems.addElement( getString( "3" ) );
		ingameMenuItems.addElement( getString( "9" ) );
		ingameMenuItems.addElement( getString( "4" ) );
		ingameMenuItems.addElement( getString( "10" ) );

		seedTopScores();
		readTopScores();

		// starts with the sound on/off question
		state = 19;

		System.err.println( "Game() - out" );
	}

	/**
	 * Restarts the run loop, which stops whenever the canvas isn't current.
	 */
	public final void showNotify( )
	{
		repaint();
		Display.getDisplay( X.instance ).callSerially( this );
	}

	/**
	 * Pauses play by showing the in-game menu; needsRedraw makes the HUD reappear when the board
	 * is drawn again.
	 */
	public final void hideNotify( )
	{
		if( state == STATE_IN_GAME )
		{
			needsRedraw = true;
			showIngameMenu();
		}
	}

	private static void clearArray( final Object[] array )
	{
		if( array == null )
		{
			return;
		}
		final int len = array.length;
		for( int i = 0; i < len; i++ )
		{
			array[i] = null;
		}
	}

	/**
	 * Only the sprites are dropped; the images and tileSprite stay. The board can't be painted
	 * until initSprites runs again.
	 */
	private void freeGame( )
	{
		System.err.println( "freeGame() - in" );
		clearArray( sprites );
		sprites = null;
		collectGarbage();
		System.err.print( "free memory:" );
		System.err.println( runtime.freeMemory() );
		System.err.println( "freeGame() - out" );
	}

	private void newGame( )
	{
		System.err.println( "newGame() - in" );
		freeGame();
		restartGame();
		System.err.println( "newGame() - out" );
	}

	/**
	 * Resets level and score, then prepareGame builds level 0.
	 */
	private void restartGame( )
	{
		System.err.println( "restartGame() - in" );
		stopMusic();
		level = 0;
		score = 0;
		needsRedraw = true;
		prepareGame();
		System.err.println( "restartGame() - out" );
	}

	/**
	 * Builds the board for the current level and waits in STATE_WAIT_LEVEL for fire; it is used
	 * for new games and after a level is done, when level has already been incremented.
	 */
	private void prepareGame( )
	{
		System.err.print( "prepareGame(level=" );
		System.err.print( level );
		System.err.print( ") - in [" );
		System.err.print( Runtime.getRuntime().freeMemory() );
		System.err.println( " byte(s) free]" );
		levelImage = null;
		collectGarbage();
		initGame();
		state = STATE_WAIT_LEVEL;
		resetKeyCode();
		repaintNow();
		Display.getDisplay( X.instance ).callSerially( this );
		System.err.println( "prepareGame() - out" );
	}

	/**
	 * hasSavedGame is refreshed first so that menuStep 0 moves to 1 when there is nothing to
	 * continue.
	 */
	private void enterMainMenu( )
	{
		System.err.println( "enterMainMenu() - in" );
		hasSavedGame = canLoadGame();
		if( (menuStep == 0) && !hasSavedGame )
		{
			menuStep = 1;
		}
		startMusic();
		state = STATE_MAIN_MENU;
		repaintNow();
		Display.getDisplay( X.instance ).callSerially( this );
		System.err.println( "enterMainMenu() - out" );
	}

	/**
	 * Opens the in-game menu with its first entry selected and restarts the loop to show it.
	 */
	private void showIngameMenu( )
	{
		menuStep = 0;
		state = STATE_INGAME_MENU;
		repaintNow();
		Display.getDisplay( X.instance ).callSerially( this );
	}

	// -1979 marks an empty slot in the int arrays below

	private static void fillEmpty( final int[] dst )
	{

		final int l = dst.length;

		for( int i = 0; i < l; i++ )
		{
			dst[i] = -1979;
		}

	}

	/**
	 * Writes into the first empty slot; when none is left, the value is dropped without notice.
	 */
	private static void addToArray( final int[] dst, final int value )
	{

		final int l = dst.length;

		for( int i = 0; i < l; i++ )
		{
			if( dst[i] == -1979 )
			{
				dst[i] = value;
				return;
			}
		}
	}

	/**
	 * Returns the Nth non-empty value, counting from 0 in slot order, or -1979 when fewer exist;
	 * e.g. slots [7, -1979, 9] with N 1 give 9.
	 */
	private static int getNthValue( final int[] arr, final int N )
	{

		int p = 0;
		final int l = arr.length;

		for( int i = 0; i < l; i++ )
		{
			if( arr[i] != -1979 )
			{
				if( p == N )
				{
					return arr[i];
				}
				p++;
			}
		}
		return -1979;
	}

	private static int countValues( final int[] array )
	{
		int c = 0;
		for( final int elem : array )
		{
			if( elem != -1979 )
			{
				c++;
			}
		}
		return c;
	}

	private static boolean containsValue( final int[] array, final int value )
	{
		for( final int elem : array )
		{
			if( elem == value )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps masks free of duplicates, so countValues equals the number of distinct cells.
	 */
	private static void addUnique( final int[] dst, final int value )
	{
		if( !containsValue( dst, value ) )
		{
			addToArray( dst, value );
		}
	}

	/**
	 * Needs the images loaded, and cellWidth and cellHeight set by initBoard, before it builds the
	 * tile strip.
	 */
	private void initSprites( )
	{
		System.err.println( "initSprites() - in" );
		sprites = new Sprite[12];

		sprites[1] = createSprite( images[1], 11, 4 );

		sprites[2] = createSprite( images[2], 2, 1 );
		sprites[7] = createSprite( images[7], 2, 1 );

		paddleWidth = sprites[2].getWidth();
		paddleHeight = sprites[2].getHeight();
		shadowHeight = images[3].getHeight();

		images[4].getWidth();
		images[5].getWidth();

		ballWidth = sprites[7].getWidth();
		ballHeight = sprites[7].getHeight();

		int imgW = 0;
		int imgH = 0;
		if( sprites[1] != null )
		{
			imgW = sprites[1].getWidth();
			imgH = sprites[1].getHeight();
		}

		// one tile per brick color, side by side
		tilesImage = Image.createImage( cellWidth * 11, cellHeight );
		final Graphics tilesPainter = tilesImage.getGraphics();

		// Each tile gets a fill, the edge colour on its top and left, an inner highlight rectangle
		// and shadow lines on its bottom and right, then corner pieces from sprites[1].
		for( int i = 0; i < 11; i++ )
		{
			final int cellX = i * cellWidth;

			tilesPainter.setColor( fillColors[i] );
			tilesPainter.fillRect( cellX, 0, cellWidth, cellHeight );

			tilesPainter.setColor( edgeTopColors[i] );
			tilesPainter.drawLine( cellX, 0, cellX + cellWidth, 0 );

			tilesPainter.drawLine( cellX, 0, cellX, cellHeight );
			tilesPainter.setColor( highlightColors[i] );
			tilesPainter.drawRect( cellX + 1, 1, cellWidth - 3, cellHeight - 3 );

			tilesPainter.setColor( shadowColors[i] );
			tilesPainter.drawLine( cellX, cellHeight - 1, cellX + cellWidth - 1, cellHeight - 1 );
			tilesPainter.drawLine( cellX + cellWidth - 1, cellHeight - 1, cellX + cellWidth - 1, 0 );

			// sprites[1] has 11 columns by 4 rows of frames: row 0 top-left, 1 top-right, 2
			// bottom-left, 3 bottom-right, so frame i + 11 * r is corner r of brick i.
			if( sprites[1] != null )
			{
				// Top left
				sprites[1].setFrame( i );
				sprites[1].setPosition( cellX, 0 );
				sprites[1].paint( tilesPainter );

				// Top right
				sprites[1].setFrame( i + 11 );
				sprites[1].setPosition( (cellX + cellWidth) - imgW, 0 );
				sprites[1].paint( tilesPainter );

				// Bottom left
				sprites[1].setFrame( i + 22 );
				sprites[1].setPosition( cellX, cellHeight - imgH );
				sprites[1].paint( tilesPainter );

				// Bottom right
				sprites[1].setFrame( i + 33 );
				sprites[1].setPosition( (cellX + cellWidth) - imgW, (cellHeight - imgH) );
				sprites[1].paint( tilesPainter );
			}

			// Centered icon on the special brick
			if( i == 10 )
			{
				final int x = (cellWidth - images[6].getWidth()) / 2;
				final int y = (cellHeight - images[6].getHeight()) / 2;
				tilesPainter.drawImage( images[6], cellX + x, y, Graphics.TOP | Graphics.LEFT );
			}

		}

		// 11 frames, so the frame index equals the brick value 0 to 10.
		tileSprite = createSprite( tilesImage, 11, 1 );

		sprites[11] = createSprite( images[11], 1, 1 );

		bonusWidth = sprites[11].getWidth();
		bonusHeight = sprites[11].getHeight();

		System.err.println( "initSprites() - out" );
	}

	private static void initBoard( )
	{
		cellWidth = 22;
		// 80% of an even split of the area below the HUD over 12 rows, computed in 8.8 fixed
		// point; e.g. with hudHeight 16: 188 / 12 = 15, (15 << 8) / 10 * 8 = 3072, and >> 8 gives
		// 12.
		cellHeight = (((204 - hudHeight) / 12) << 8) / 10 * 8 >> 8;

		// 8 * 22 = 176, so boardX is 0.
		boardX = (176 - 8 * cellWidth) / 2;

		for( int i = 0; i < 12; i++ )
		{
			fillEmpty( board[i] );
		}
	}

	/**
	 * Four colours plus one for each threshold passed: levels 0 to 4 give 4, levels 5 to 9 give 5,
	 * and level 25 and above give 9.
	 */
	private static int getDifficultyLevel( )
	{
		// number of brick colors in play
		int colours = 4;
		if( level >= 5 )
		{
			colours++;
		}
		if( level >= 10 )
		{
			colours++;
		}
		if( level >= 15 )
		{
			colours++;
		}
		if( level >= 20 )
		{
			colours++;
		}
		if( level >= 25 )
		{
			colours++;
		}
		return colours;
	}

	/**
	 * Fills the row's 8 cells in order with colours from 0 to the difficulty count minus 1, then
	 * may place a special brick.
	 */
	private void fillRow( final int row )
	{
		fillEmpty( board[row] );
		for( int i = 0; i < 8; i++ )
		{
			final int pick = randomInt( getDifficultyLevel() );
			addToArray( board[row], pick );
		}

		// sometimes puts a special brick (10) in the row
		int specialChance = 60;
		if( level > 10 )
		{
			specialChance = 30;
		}

		// The special brick 10 lands at the drawn column only when the draw is below 8: a chance
		// of 8 in 60, or 8 in 30 above level 10.
		final int rndSpecial = randomInt( specialChance );
		if( rndSpecial < 8 )
		{
			board[row][rndSpecial] = 10;
		}

	}

	/**
	 * E.g. level 0 needs 50 and level 4 needs 90; level 5 drops to 100 - 50 = 50, and level 22
	 * needs 50 + 220 - 200 + 20 = 90.
	 */
	private static int levelScoreGoal( )
	{
		int goal = 50 + (level) * 10;
		goal -= (level) / 5 * 50;
		if( ((level) - 20) > 0 )
		{
			goal += ((level) - 20) * 10;
		}
		return goal;
	}

	/**
	 * Also advances rowCounter, so each call gives the next row's interval. E.g. level 0, first
	 * row: 6000 - 5 * 300 = 4500, minus 50 = 4450, above the 3500 floor. From level 5 the floor
	 * becomes (colours - 4) * 250, e.g. 250.
	 */
	private int computeSpeed( )
	{
		int wait = 6000 - ((9 - getDifficultyLevel()) * 300);
		System.err.println( "DEC1 : " + ((9 - getDifficultyLevel()) * 300) );
		wait -= ((level) / 10) * 250;
		wait -= ((level) / 5 % 5) * 100;
		// every new row makes the next one come faster
		rowCounter++;
		wait -= rowCounter * 50;
		int min = 3500;
		if( getDifficultyLevel() - 4 > 0 )
		{
			min = (getDifficultyLevel() - 4) * 250;
		}
		if( wait < min )
		{
			wait = min;
		}
		System.err.println( "levelSpeed : " + wait );
		return wait;
	}

	/**
	 * Order matters: hudHeight from the digit image feeds initBoard's cellHeight, which
	 * initSprites needs for the tile strip, and bonusHeight from initSprites places bonusY.
	 */
	private void initGame( )
	{
		System.err.println( "initGame() - in" );
		digitWidth = images[0].getWidth() / 10;
		digitHeight = images[0].getHeight();
		hudHeight = digitHeight + 6;

		initBoard();

		for( int t = 0; t < 3; t++ )
		{
			fillRow( t );
		}
		// Levels 24 and above start with four rows instead of three.
		if( level >= 24 )
		{
			fillRow( 3 );
		}

		fillEmpty( heldBricks );
		rowCounter = 0;
		dropTimer = computeSpeed();

		bricksRemaining = levelScoreGoal();

		initSprites();
		bonusX = 0;
		bonusY = 204 - bonusHeight;
		comboCount = 0;
		bonusTimer = 0;

		needsRedraw = true;

		System.err.println( "initGame() - out" );

	}

	/**
	 * Every score change also asks for a HUD redraw.
	 */
	private static void addScore( final int points )
	{
		score = score + points;
		needsRedraw = true;
	}

	private static boolean containsCell( final int[] mask, final int row, final int column )
	{
		return containsValue( mask, row * 8 + column );
	}

	/**
	 * Recursively adds the 4-connected group of cells that share the value at row, column; cells
	 * already in the mask aren't visited again, so the recursion ends. An empty start cell adds
	 * nothing.
	 */
	private void floodFill( final int[] mask, final int row, final int column )
	{
		final int unit = board[row][column];
		if( unit != -1979 )
		{
			addUnique( mask, row * 8 + column );

			if( (row > 0) && (board[row - 1][column] == unit) && !containsCell( mask, row - 1, column ) )
			{
				floodFill( mask, row - 1, column );
			}
			if( (row < 11) && (board[row + 1][column] == unit) && !containsCell( mask, row + 1, column ) )
			{
				floodFill( mask, row + 1, column );
			}
			if( (column > 0) && (board[row][column - 1] == unit) && !containsCell( mask, row, column - 1 ) )
			{
				floodFill( mask, row, column - 1 );
			}
			if( (column < 7) && (board[row][column + 1] == unit) && !containsCell( mask, row, column + 1 ) )
			{
				floodFill( mask, row, column + 1 );
			}
		}
	}

	/**
	 * Ten particles with velocities from -24 to 24 in steps of 8, each accelerating away from the
	 * centre on each axis; a zero velocity gets -1.
	 */
	private void spawnExplosion( final int centerX, final int centerY )
	{
		for( int i = 0; i < 10; i++ )
		{
			final int xVel = randomSigned( 4 ) * 8;
			final int yVel = randomSigned( 4 ) * 8;
			spawnParticle( centerX, centerY, // Position
			xVel, yVel, // Velocities
			(xVel <= 0) ? -1 : 1, // X acceleration
			(yVel <= 0) ? -1 : 1, // Y acceleration
			2 + randomInt( 3 ), // size
			0x00F3F48C );
		}
	}

	/**
	 * Empties each masked cell that still holds a brick, with an explosion at its centre, and
	 * scores every cleared brick by group size: 10 each below 6, 15 from 6, 20 from 8 and 30 from
	 * 10. E.g. 7 bricks score 105.
	 */
	private void clearMatches( )
	{
		int cleared = 0;

		final int matchCount = countValues( matchMask );
		for( int i = 0; i < matchCount; i++ )
		{
			final int cellIndex = getNthValue( matchMask, i );
			// The cell index is row * 8 + column; e.g. 29 is row 3, column 5.
			final int row = (cellIndex / 8);
			final int col = (cellIndex - (row * 8));

			if( board[row][col] != -1979 )
			{
				board[row][col] = -1979;
				// Particles start at the cell's centre on the screen.
				spawnExplosion( boardX + (col * cellWidth) + cellWidth / 2, hudHeight + (row * cellHeight) + cellHeight / 2 );
				--bricksRemaining;
				cleared++;
			}
		}

		int points = 10;
		if( cleared >= 10 )
		{
			points = 30;
			vibrate( 300 );
		}
		else if( cleared >= 8 )
		{
			points = 20;
			vibrate( 200 );
		}
		else if( cleared >= 6 )
		{
			points = 15;
			vibrate( 150 );
		}
		else
		{
			vibrate( 100 );
		}

		addScore( cleared * points );
		playSound( SOUND_EXPLOSION, 1 );
	}

	private static int countColumnCells( final int row, final int column )
	{
		int v = 0;
		for( int r = row; r < 12; r++ )
		{
			if( board[row][column] != -1979 )
			{
				v++;
			}
		}
		return v;
	}

	/**
	 * Closes gaps by moving the cells below an empty one up a row whenever countColumnCells
	 * reports bricks below it, records the gap cell in shakeMask, and restarts the scan.
	 */
	private void shakeBoard( )
	{
		System.err.println( "shakeBoard() - in" );
		fillEmpty( shakeMask );
		for( int column = 0; column < 8; column++ )
		{
			for( int row = 0; row < 12; row++ )
			{
				// closes a gap in the column and starts the scan again
				if( board[row][column] == -1979 && (countColumnCells( row + 1, column ) > 0) )
				{
					addUnique( shakeMask, row * 8 + column );
					for( int u = row + 1; u < 12; u++ )
					{
						try
						{
							board[u - 1][column] = board[u][column];
							board[u][column] = -1979;
						}
						catch( Exception e )
						{
						}
					}
					// Resetting both loops restarts the scan at row 0 of column 0 after each move.
					column = 0;
					row = -1;
				}
			}
		}
		System.err.println( "shakeBoard() - out" );
	}

	/**
	 * Runs only in play: it updates the wobble, applies this frame's keys, and picks up or throws
	 * bricks on fire.
	 */
	private void updateBoardLogic( )
	{
		if( state != STATE_IN_GAME )
		{
			return;
		}
		// wobble of the held bricks
		if( shakeDirection == 2 )
		{
			// shakeOffset runs 0, -1, -2, then rises to 2 and falls again, swinging between -2 and
			// 2.
			if( shakeOffset < 2 )
			{
				shakeOffset++;
			}
			else
			{
				shakeDirection = 3;
			}
		}
		else if( shakeOffset > -2 )
		{
			shakeOffset--;
		}
		else
		{
			shakeDirection = 2;
		}
		moveLeft = (keyMask & 0x04) != 0;
		moveRight = (keyMask & 0x20) != 0;
		moveUp = (keyMask & 0x02) != 0;
		moveDown = (keyMask & 0x40) != 0;
		firePressed = (keyMask & 0x100) != 0;

		// keyMask is cleared every frame, so each key event moves the paddle once.
		keyMask = 0;
		if( moveLeft )
		{
			if( cursorColumn > 0 )
			{
				cursorColumn--;
			}
			else
			{
				cursorColumn = 7;
			}
		}
		if( moveRight )
		{
			if( cursorColumn < 7 )
			{
				cursorColumn++;
			}
			else
			{
				cursorColumn = 0;
			}
		}

		if( firePressed )
		{
			if( countValues( heldBricks ) == 0 )
			{
				// picks up the lowest bricks of the same color
				int blocked = 0;
				int unit = -1979;
				// Scans from row 11 upward: it takes the lowest brick, then each brick above it of
				// the same colour until a different colour blocks. A held special brick 10 is
				// taken alone, and later bricks are skipped.
				for( int n = 11; n >= 0 && blocked == 0; n-- )
				{
					unit = board[n][cursorColumn];
					if( unit != -1979 )
					{
						if( countValues( heldBricks ) == 0 )
						{
							addToArray( heldBricks, unit );
							board[n][cursorColumn] = -1979;
						}
						else if( containsValue( heldBricks, 10 ) )
						{
							continue;
						}
						else if( containsValue( heldBricks, unit ) )
						{
							addToArray( heldBricks, unit );
							board[n][cursorColumn] = -1979;
						}
						else
						{
							blocked = 1;
						}
						playSound( SOUND_PADDLE, 0 );
					}
				}
			}
			else
			{
				// throws the held bricks back into the column
				int landed = 0;
				int landingRow = -1979;
				// Finds the lowest filled cell n, or row 0 of an empty column.
				for( int n = 11; n >= 0 && landed == 0; n-- )
				{
					final int unit = board[n][cursorColumn];
					if( unit != -1979 || (n == 0 && unit == -1979) )
					{
						// a special brick clears the column
						if( getNthValue( heldBricks, 0 ) == 10 )
						{
							fillEmpty( matchMask );
							// The special brick clears the column from row n up to row 0.
							for( int u = n; u >= 0; u-- )
							{
								addUnique( matchMask, u * 8 + cursorColumn );
							}
							clearMatches();

							fillEmpty( heldBricks );

							return;
						}

						int j = 1;
						final int i = countValues( heldBricks );
						// The bricks stay held when they wouldn't fit; e.g. with the lowest brick
						// at row 9 and 3 held, landingRow + 3 = 12, so nothing is thrown.
						if( (n + i) > 12 )
						{
							return;
						}
						landingRow = n;
						// In an empty column, j 0 and landingRow -1 make row 0 the first thrown
						// cell, filling down from the top.
						if( (n == 0) && (unit == -1979) )
						{
							j = 0;
							landingRow = landingRow - 1;
						}
						if( (landingRow + i) >= 12 )
						{
							return;
						}
						for( int m = 0; m < i; m++ )
						{
							// All held bricks share one colour, so every one is written as
							// heldBricks[0].
							board[n + m + j][cursorColumn] = heldBricks[0];
						}
						fillEmpty( heldBricks );
						landed = 1;

					}

				}
				// landingRow stays -1979 only when nothing was thrown.
				if( landingRow != -1979 )
				{
					fillEmpty( matchMask );
					// The fill starts at the first thrown cell, landingRow + 1, to find the group
					// the throw joined.
					floodFill( matchMask, landingRow + 1, cursorColumn );
					final int m = countValues( matchMask );
					// at least 4 bricks of a color are needed
					if( m > 3 )
					{
						clearMatches();
						// Combo loop: after each shakeBoard, any group of 4 or more touching a
						// moved cell is cleared as a combo, and the loop repeats while shakeBoard
						// moved anything. Combo n adds n * 500 points and takes 5 * n more off
						// bricksRemaining, e.g. 500 and then 1000.
						int shifted;
						do
						{
							shakeBoard();
							fillEmpty( matchMask );
							shifted = countValues( shakeMask );
							for( int u = 0; u < shifted; u++ )
							{
								final int cellIndex = getNthValue( shakeMask, u );
								final int row = (cellIndex / 8);
								final int column = (cellIndex % 8);

								fillEmpty( scratchMask );
								floodFill( scratchMask, row, column );
								if( countValues( scratchMask ) > 3 )
								{
									floodFill( matchMask, row, column );
								}
							}
							final int m2 = countValues( matchMask );
							if( m2 > 3 )
							{
								clearMatches();
								comboCount++;
								addScore( comboCount * 500 );
								playSound( SOUND_LINE, 2 );
								bricksRemaining -= comboCount * 5;
								bonusTimer = 2000;
								bonusX = 0;
							}
						}
						while( shifted > 0 );

						// each combo removes one row at the top
						for( int n2 = 0; n2 < comboCount; n2++ )
						{
							// Each pass moves every row up by one, dropping row 0 and leaving row
							// 11 empty.
							for( int r = 1; r < 12; r++ )
							{
								for( int c = 0; c < 8; c++ )
								{
									board[r - 1][c] = board[r][c];
									board[r][c] = -1979;
								}
							}
						}

					}
					else
					{
						playSound( SOUND_PADDLE, 0 );
					}
				}
			}
		}
	}

	/**
	 * Counts the timers down by the 40 ms frame. When dropTimer runs out, every row moves down one
	 * and a new row 0 is filled; a brick already in row 11 ends the game and deletes the save.
	 */
	private void updateGame( )
	{
		comboCount = 0;
		if( bonusTimer > 0 )
		{
			bonusTimer -= 40;
		}
		else
		{
			comboCount = 0;
		}
		if( dropTimer > 0 )
		{
			dropTimer -= 40;
		}
		else
		{
			dropTimer = computeSpeed();

			// moves every row down and adds a new one on top
			for( int row = 11; row >= 1; row-- )
			{
				for( int column = 0; column < 8; column++ )
				{
					// Row 11 is checked column by column before its contents are overwritten.
					if( row == 11 && board[row][column] != -1979 )
					{
						state = STATE_GAME_OVER;
						deleteSavedGame();
						repaintNow();
						return;
					}
					board[row][column] = board[row - 1][column];
				}
			}
			fillRow( 0 );
		}
		// level goal reached
		if( bricksRemaining <= 0 )
		{
			// Waits until the explosion particles are gone before leaving the board.
			if( countParticles() > 0 )
			{
				return;
			}
			bannerHidden = false;
			// Every second level (zero-based 1, 3, 5 and so on) loads picture level / 2 and
			// unlocks level / 2 + 1 pictures, up to 8; e.g. level 3 loads /b1.png and unlocks 2.
			if( ((level + 1) % 2) == 0 )
			{
				// every second level unlocks a picture
				try
				{
					final int imgid = level / 2;
					levelImage = Image.createImage( new StringBuffer().append( "/b" ).append( imgid ).append( ".png" ).toString() );
				}
				catch( Exception e )
				{
					levelImage = null;
					System.err.println( new StringBuffer().append( "Exception : " ).append( e.toString() ).toString() );
				}

				final int toUnlock = (level / 2) + 1;
				if( toUnlock > unlockedPictures )
				{
					if( toUnlock <= 8 )
					{
						unlockedPictures = toUnlock;
					}
					saveSettings();
				}
			}
			// level is incremented before STATE_LEVEL_DONE, so prepareGame later builds the next
			// level.
			level++;

			state = STATE_LEVEL_DONE;
			return;
		}
	}

	/**
	 * Board logic runs before particle movement and the timers in each frame.
	 */
	private void updateFrame( )
	{
		updateBoardLogic();
		updateParticles();
		updateGame();
	}

}
