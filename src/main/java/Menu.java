import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The top-score screen: the five best names and scores, and the name entry for a new top score.
 */
public final class Menu extends Canvas
{

	// the box of the screen, as Game.paintMenuScreen draws it
	public int left;
	public int top;
	public int width;
	public int height;

	// top of the box's content
	public int baseY;

	public int innerLeft;
	public int innerWidth;

	public int itemLeft;
	public int itemWidth;

	public int borderColor;
	public int highlightColor;

	// gap between the columns of a row
	public int columnGap;

	// bottom of the list, where the name entry panel starts
	public int bottomY;

	public int buttonWidth;
	public int buttonColor;

	private final Game game;
	private final Font font;
	private final String defaultName;
	private final int leftKey;
	private final int rightKey;
	private final int borderWidth;

	private int titleHeight;
	private int textY;

	// rank of the entry whose name is typed, -1 when the list is only shown
	private int slot = -1;
	private final StringBuffer name = new StringBuffer();

	// multi-tap: the digit key pressed last, how often, and when
	private int lastKey = -1;
	private int tapCount;
	private long lastKeyTime;

	public Menu( final String defaultName, final Game game, final Font font, final int leftKey, final int rightKey, final int borderWidth, final int left, final int top, final int width, final int height )
	{
		setFullScreenMode( true );
		this.defaultName = defaultName;
		this.game = game;
		this.font = font;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.borderWidth = borderWidth;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		baseY = top;
		innerLeft = left;
		innerWidth = width;
		itemLeft = left;
		itemWidth = width;
		buttonWidth = width;
	}

	/**
	 * Sets the height of the name entry panel below the list.
	 */
	public final void setTitleHeight( final int titleHeight )
	{
		this.titleHeight = titleHeight;
	}

	/**
	 * Sets the top of the first row of the list.
	 */
	public final void setTextY( final int textY )
	{
		this.textY = textY;
	}

	/**
	 * A score earns a slot while the list has fewer than five entries, or when it beats the lowest.
	 */
	public final boolean hasSlot( final int score )
	{
		final int count = game.topScores.size();
		// A score equal to the lowest of a full list earns no slot. The count test comes first, so
		// the lowest is only read once five entries exist.
		return (count < 5) || (score > ((Integer)game.topScores.elementAt( count - 1 )).intValue());
	}

	/**
	 * Puts the score at its rank, below equal scores, and starts the name entry there. The list
	 * keeps the best five.
	 */
	public final void selectSlot( final int score )
	{
		// The rank passes every score that is greater or equal, so a new score sits below its
		// ties. With [20000, 15000, 10000, 5000, ...] a score of 12345 gets rank 2.
		int rank = 0;
		while( (rank < game.topScores.size()) && (((Integer)game.topScores.elementAt( rank )).intValue() >= score) )
		{
			rank++;
		}
		// Entry starts from the default name, which the player deletes with the left key.
		name.setLength( 0 );
		name.append( defaultName );
		// Scores and names are parallel lists, so they are inserted and trimmed together to keep
		// each name at its score's index.
		game.topScores.insertElementAt( new Integer( score ), rank );
		game.topScoreNames.insertElementAt( defaultName, rank );
		if( game.topScores.size() > 5 )
		{
			game.topScores.setSize( 5 );
			game.topScoreNames.setSize( 5 );
		}
		slot = rank;
	}

	public final void reset( )
	{
		// Forgetting the last key hides that key's characters and makes the next digit start a new
		// character.
		lastKey = -1;
		repaint();
	}

	protected final void keyPressed( final int keyCode )
	{
		// While the list is only shown, only the left key acts, and it goes back.
		if( slot < 0 )
		{
			if( keyCode == leftKey )
			{
				game.showMainMenu();
			}
			return;
		}
		if( (keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9) )
		{
			final int key = keyCode - Canvas.KEY_NUM0;
			final String chars = game.getMenuTitle( key );
			final long now = System.currentTimeMillis();
			// The same key pressed again within a second replaces the last character by the next
			// one of the key; otherwise a new character is added.
			if( (key == lastKey) && (now - lastKeyTime < 1000) )
			{
				tapCount++;
				// The taps wrap around the key's characters: on a three-character key the fourth
				// tap gives index 3 % 3 = 0, the first again.
				name.setCharAt( name.length() - 1, chars.charAt( tapCount % chars.length() ) );
			}
			else
			{
				tapCount = 0;
				name.append( chars.charAt( 0 ) );
			}
			lastKey = key;
			lastKeyTime = now;
		}
		else if( keyCode == leftKey )
		{
			if( name.length() > 0 )
			{
				name.setLength( name.length() - 1 );
			}
			// A delete ends the multi-tap run so the next digit appends. Otherwise the same key
			// within a second would overwrite the character before the deleted one, or hit index
			// -1 on an empty name.
			lastKey = -1;
		}
		else if( keyCode == rightKey )
		{
			// The slot is cleared before the save and the switch, so the list counts as only shown
			// from here on. The return skips repainting a screen being left.
			game.topScoreNames.setElementAt( name.toString(), slot );
			slot = -1;
			writeTopScores();
			game.showMainMenu();
			return;
		}
		repaint();
	}

	/**
	 * Store "B" holds one record per entry: the UTF name, then the int score.
	 */
	private void writeTopScores( )
	{
		try
		{
			// Deleting first leaves no earlier records beside the new ones. On the first save
			// there is no store, and that failure is ignored.
			RecordStore.deleteRecordStore( "B" );
		}
		catch( Exception e )
		{
		}
		try
		{
			final RecordStore rs = RecordStore.openRecordStore( "B", true );
			for( int i = 0; i < game.topScores.size(); i++ )
			{
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream( bos );
				dos.writeUTF( (String)game.topScoreNames.elementAt( i ) );
				dos.writeInt( ((Integer)game.topScores.elementAt( i )).intValue() );
				// One record per entry, in rank order.
				rs.addRecord( bos.toByteArray(), 0, bos.size() );
			}
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			// A failed save is only logged, and the list in memory stays as it is.
			System.err.println( e.toString() );
		}
	}

	protected final void paint( final Graphics g )
	{
		// A screen the game has left may still be painted once before the display switches back.
		if( game.menu != this )
		{
			return;
		}
		g.setFont( font );
		game.paintMenuScreen( g );

		final int padding = game.getMenuPadding();
		final int lineHeight = font.getHeight();
		final int columns = game.getMenuColumns();
		// With itemWidth 150, two columns and a gap of 10: (150 - 10) / 2 = 70.
		final int columnWidth = (itemWidth - (columns - 1) * columnGap) / columns;

		g.setClip( 0, 0, 176, 204 );
		game.paintPanel( g, innerLeft, textY - padding, innerWidth, bottomY - textY + 2 * padding );

		int y = textY;
		for( int i = 0; i < game.topScores.size(); i++ )
		{
			game.paintMenuButton( g, itemLeft + (itemWidth - buttonWidth) / 2, y, buttonWidth, lineHeight, false, i == slot );
			if( i == slot )
			{
				g.setColor( highlightColor );
			}
			final String entry = (i == slot) ? name.toString() : (String)game.topScoreNames.elementAt( i );
			// the name in the first column, the score at the right end of the last
			g.setClip( itemLeft, y, columnWidth, lineHeight );
			g.drawString( entry, itemLeft + padding, y, Graphics.TOP | Graphics.LEFT );
			// The clip goes back to the whole 176 by 204 screen so the score is not cut to the
			// name's column.
			g.setClip( 0, 0, 176, 204 );
			// This is the right edge of the last column less padding. With the numbers above:
			// itemLeft + 2 * 80 - 10 - padding = itemLeft + 150 - padding.
			g.drawString( game.topScores.elementAt( i ).toString(), itemLeft + columns * (columnWidth + columnGap) - columnGap - padding, y, Graphics.TOP | Graphics.RIGHT );
			y += lineHeight + game.getMenuGap();
		}

		if( slot < 0 )
		{
			game.paintButton( g, game.getMenuTitle( 10 ) );
			return;
		}

		// name entry panel: the name with a cursor, and the characters of the key pressed last
		final int panelX = left + (width - buttonWidth) / 2;
		final int panelY = bottomY + padding;
		g.setColor( buttonColor );
		g.fillRect( panelX, panelY, buttonWidth, titleHeight );
		g.setColor( borderColor );
		for( int i = 0; i < borderWidth; i++ )
		{
			// Each pass draws one pixel further in, giving a border borderWidth pixels thick.
			// drawRect covers width + 1 pixels, hence the - 1.
			g.drawRect( panelX + i, panelY + i, buttonWidth - 1 - 2 * i, titleHeight - 1 - 2 * i );
		}
		g.setColor( highlightColor );
		g.drawString( name.toString() + "_", panelX + buttonWidth / 2, panelY + padding, Graphics.TOP | Graphics.HCENTER );
		if( lastKey >= 0 )
		{
			g.drawString( game.getMenuTitle( lastKey ), panelX + buttonWidth / 2, panelY + padding + lineHeight, Graphics.TOP | Graphics.HCENTER );
		}

		game.paintButton( g, game.getMenuTitle( 11 ) );
		game.paintLabel( g, game.getMenuTitle( 12 ) );
	}

}
