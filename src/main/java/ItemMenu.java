import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static single-instance vertical menu. Each row is an array of textTable indices, and rows can
 * hold several options that the player cycles with left and right.
 */
public final class ItemMenu 
{
	// -----------------------
	// Parameters
	// -----------------------
	// Text 
	public static final byte itemHeight = Renderer.defaultLineHeight, itemSpacing = (byte)(itemHeight / 3);
	/**
	 * With a defaultLineHeight of 9, spacing is 3, the highlight is 16 and the row pitch is 12. Rows are
	 * then placed 4 further apart.
	 */
	public static final byte highlightHeight = (byte)(itemHeight + (itemSpacing * 2) + 1), rowHeight = (byte)(itemHeight + (itemSpacing));
	
	// -----------------------
	// Required 
	// -----------------------
	public static byte[][] items; 
	public static String title;
	/**
	 * Holds ten row positions, so menus can have at most ten rows.
	 */
	public static short menuX, menuY, itemY[]  = new short[10];
	public static int itemX[][];
	public static int selectedIndex[];
	
	// -----------------------
	// State 
	// -----------------------
	public static int rowCount;
	public static byte currentRow;
	public static boolean itemActivated, selectionChanged;
	
	// -----------------------
	// Animation state
	// -----------------------
	public static int scrollTargetY, scrollY;
	
	// ====================================================================
	
	// -----------------------
	// Logical 
	// -----------------------
	public static boolean initialized = false;
	
	// -----------------------
	// Methods 
	// -----------------------
	public static void init( byte[][] menuItems, String menuTitle, short x, short y, int startRow ) 
	{
		initialized = true;
			 	
		int currentX, i, item, menuHeight = 0;
		
		items = menuItems;
		menuX = x;
		menuY = y;
		// Null rows still count toward rowCount but are skipped in navigation and drawing. At
		// least one row must be non-null, or up and down navigation loops forever.
		rowCount = menuItems.length;
		currentRow = (byte)startRow;
		itemActivated = false;
		selectionChanged = false;
		title = menuTitle;
		
		// compute the starting y-coordinate of the menu so that it is centered vertically
		menuHeight = 0;
		
		for (i = 0; i < (menuItems.length - 1); ++i) 
		{
			menuHeight += (rowHeight + 4);
		}
			
		// Shifts the menu up by half its total height so that y is its centre. For 4 rows, 3 gaps
		// of 20 raise it by 30.
		menuY -= (menuHeight) / 2;
		
		selectedIndex = new int[menuItems.length];			
		itemY[0] = menuY;
		itemX = new int[menuItems.length][];		
		
		currentX = menuX; 
		for( i = 0; i < menuItems.length; ++i ) 
		{
			 if( i > 0 )
			 {
				 // A null row keeps its place, so the row after it is placed one gap further.
				 itemY[i] = (short) (itemY[i - 1] + rowHeight + 4);
			 }
			if( menuItems[i] == null )
			{
				continue;
			 } 
			 itemX[i] = new int[menuItems[i].length];
			 	 
			// initialize the selection index
			 selectedIndex[i] = 0;
 			// compute the slot position for all items in this row
		 	 for( item = 0; item < menuItems[i].length; ++item) 
		 	{
				 itemX[i][item] = currentX - (rowCount - 1) / 2;
			 }	
		}
		
		// initialise the scroll position
		scrollTargetY = scrollY = itemY[startRow] - itemSpacing - itemHeight;
	}
	
	public static void update() 
	{
		if(initialized == false)
			return;
		
		selectionChanged = false;
		itemActivated = false;
					
		if(GameCanvas.isHeld( Canvas.UP, true ) || GameCanvas.isKeyPressed( Canvas.KEY_NUM2, true ) 
				&& !itemActivated) 
		{
			do 
			{
				// Wraps upward. Adding rowCount keeps the modulo operand non-negative.
				currentRow = (byte)((rowCount + currentRow - 1) % rowCount);
			} 
			while(items[currentRow] == null);
		} 
		else if(GameCanvas.isHeld( Canvas.DOWN, true) || GameCanvas.isKeyPressed( Canvas.KEY_NUM8, true ) 
				&& !itemActivated) 
		{
			do 
			{
				currentRow = (byte)((rowCount + currentRow + 1) % rowCount);
			}
			while(items[currentRow] == null);
		}
		else if( (GameCanvas.isHeld( Canvas.LEFT, true ) || GameCanvas.isKeyPressed( Canvas.KEY_NUM4, true )) 
				&& !itemActivated) 
		{
			// Assigns the wrapped index and compares it in one expression. Rows with one item
			// cannot change.
			if(selectedIndex[currentRow] != (selectedIndex[currentRow] = (items[currentRow].length + selectedIndex[currentRow] - 1) % items[currentRow].length)) 
				selectionChanged = true;
			
		} 
		else if((GameCanvas.isHeld( Canvas.RIGHT, true ) || GameCanvas.isKeyPressed( Canvas.KEY_NUM6, true )) 
				&& !itemActivated) 
		{
			if(selectedIndex[currentRow] != (selectedIndex[currentRow] = (items[currentRow].length + selectedIndex[currentRow] + 1) % items[currentRow].length)) 
				selectionChanged = true;
		}
		
		// Fire is ignored on a frame when left or right already changed the selection.
		if( (GameCanvas.isHeld( Canvas.FIRE, true ) || GameCanvas.wasPressed( 0, true )) && !selectionChanged ) 
		{
			// a single item row is activated, otherwise the row cycles to its next item
			if(items[currentRow].length == 1) 
				itemActivated = true;
			else 
			{ 
				selectedIndex[currentRow] = (items[currentRow].length + selectedIndex[currentRow] + 1) % items[currentRow].length;
				selectionChanged = true;
			}
		}
		
		// update the scroll offset
		scrollTargetY = itemY[currentRow] - itemSpacing - itemHeight;
	}
	
	public static void render(Graphics g) 
	{
		if(initialized == false || Main.textTable[items[currentRow][selectedIndex[currentRow]]] == null ||  Main.textTable[items[currentRow][selectedIndex[currentRow]]] == "" )
			return;
			
		// draw the background for the current row
		drawHighlight( g, scrollY, highlightHeight );
		
		// ease towards the target offset
		if ( Math.abs( ( scrollTargetY - scrollY ) ) <= 1 )
		{
			scrollY = scrollTargetY;
		}
		// Halves the remaining distance each frame. The snap above only takes effect when both
		// values agree.
		scrollY = ( scrollTargetY + scrollY ) >> 1;
		
		// draw all items
		int i, x, width;
		short y;
		
		for ( int row = 0; row < rowCount; ++row ) 
		{
			if ( items[row] == null ) 
			{
				continue;
			}
			
			i = selectedIndex[row];
			x = itemX[row][i];
			y = itemY[row];
			
			// if this is the current row, draw a scroller
			if( row == currentRow && items[row].length > 1 )
			{			
				width = Renderer.stringWidth( 0,  Main.textTable[items[currentRow][selectedIndex[currentRow]]], 0);
				width /= 2;
				
				int opt = 1;
				// Makes the arrows pulse once per second, 4 px out for the first half and 1 px for
				// the second.
				if( (Main.ms_iFrame % Main.targetFPS) < ( Main.targetFPS / 2) )
				{
					opt = 4;
				}
				
				g.setColor(0xf5, 0xff, 0xf5 );
				for( int step = 0; step < (Renderer.defaultLineHeight / 2); step++ )
				{
					g.fillRect( x - 2 - width - step - opt, y + step - Renderer.defaultLineHeight, 1, Renderer.defaultLineHeight - step - step );				
					g.fillRect( x + 1 + width + step + opt, y + step - Renderer.defaultLineHeight, 1, Renderer.defaultLineHeight - step - step );
				}
			}
			
			// draw the text for the current item
			Renderer.drawText( g, 0, Main.textTable[items[row][i]], x, y, 0, 9 );
		}
		
		if ( title != null ) 
		{
			Renderer.drawText( g, 0, title, 88, itemY[0] - rowHeight - 4 - (rowHeight - 2), 0, 9);
		}
	}
	
	public static void drawHighlight( Graphics g, int y, int wantedHeight ) 
	{	
		int j;
		int offset;
		
		// draw the background+ the top and bottom highlight bars
		g.setColor( 0x1f, 0x25, 0x16 ); // dark green
		g.fillRect( 0, y, 176, wantedHeight );
		g.setColor( 143, 194, 104 ); // light green		
		g.fillRect( 0, y - 1, 176, 1 );
		g.fillRect( 0, ( y + wantedHeight - 1), 176, 1 );
		g.setColor( 0 ); // black
		g.fillRect( 0, y, 176, 1 );
		g.fillRect( 0, ( y + wantedHeight), 176, 1 );
 
		// draw a moving highlight
		offset = ((236 * (Main.ms_iFrame % 300)) / 200) - 30;
		
		for( j = 0; j < 6; ++j ) 
		{				
			g.setColor(255 - j * 20, 255 - j * 10, 255 - j * 30);
			g.fillRect( offset - (j<<2) - j,         y - 1, 5, 1);
			g.fillRect( offset + 5 + (j<<2) + j,     y - 1, 5, 1);
			g.fillRect( 176 - ( offset - (j<<2) - j ),         y - 1 + wantedHeight, 5, 1);
			g.fillRect( 176 - ( offset + 5 + (j<<2) + j ),     y - 1 + wantedHeight, 5, 1);
		}
	}
	
	/**
	 * Has no bounds check. The value must be a valid index into that row.
	 */
	public static void setSelectedIndex(int row, int value) 
	{
		selectedIndex[row] = value;
	}
}
