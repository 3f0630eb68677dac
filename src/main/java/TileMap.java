/*
 * Draws a scrolling two-layer tile map through a 336 by 256 off-screen buffer used as a
 * wrap-around ring. loadLevel reads the map bytes through GameCanvas.dataFile.loadMap, then
 * loadScene loads two tile sheets, the overlay sprite and the scene's music; init must run before
 * the first paint to create the buffer. Each paint compares the visible tile range with the last
 * one and draws only newly exposed columns and rows into the buffer, or all of it after a jump or
 * when fullRedraw is set. It then copies the 320 by 240 view out in up to four pieces where it
 * wraps.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Only slots 0 and 1 are filled, and loadScene loads them only while the array is null, so
	 * unload has to run before a scene change.
	 */
	public static Image[] tileSheets;
	
	public static byte[] tileData;
	
	public static int mapWidth;
	
	public static int mapHeight;
	
	public static int layerSize;
	
	public static int bufferWidth;
	
	public static int bufferHeight;
	
	public static int sheetColumns0;
	
	public static int sheetColumns1;
	
	/**
	 * Width and height of sheet 0, then of sheet 1, used by getTransform to mirror tile positions.
	 */
	public static int[] sheetSizes;
	
	private int offsetX;
	
	private int offsetY;
	
	public static boolean loaded = false;
	
	public static Image buffer;
	
	public static boolean redrawAll;
	
	public static boolean fullRedraw = true;
	
	public static Graphics bufferGraphics;
	
	private static DirectGraphics directGraphics;
	
	public static final int[] palette
	= { 0xcdf2ff, 0xc0dfff, 0x300, 0xf8ffa6, 0x8cf7ff, 0x5ce7 };
	
	/**
	 * The visible tile range from the previous paint, compared against the new one to find what
	 * changed.
	 */
	private static int lastTileX0;
	
	private static int lastTileY0;
	
	private static int lastTileX1;
	
	private static int lastTileY1;
	
	public final void paint ( int anchorX, int anchorY, Graphics graphics )
	{ drawView(anchorX, anchorY, graphics, bufferGraphics); }
	
	public final void loadScene ( int id )
		throws Exception
	{
		loaded = false;
		
		if ( tileSheets == null )
		{
			tileSheets = new Image[ 3 ];
			
			tileSheets[ 0 ]
			= GameCanvas.loadSeedImage ( "/scene/" + id + "/f.seed" );
			
			tileSheets[ 1 ]
			= GameCanvas.loadSeedImage ( "/scene/" + id + "/b.seed" );
		}
		
		GameActor.loadOverlaySprite ( id, false );
		
		sheetSizes = new int[ 4 ];
		
		sheetColumns0 = tileSheets[ 0 ].getWidth ( ) / 16;
		
		sheetColumns1 = tileSheets[ 1 ].getWidth ( ) / 16;
		
		sheetSizes[ 0 ] = tileSheets[ 0 ].getWidth ( );
		
		sheetSizes[ 1 ] = tileSheets[ 0 ].getHeight ( );
		
		sheetSizes[ 2 ] = tileSheets[ 1 ].getWidth ( );
		
		sheetSizes[ 3 ] = tileSheets[ 1 ].getHeight ( );
		
		int musicId = id;
		if (id == 0 && KubaGame.currentStage[1] == 7)
		{
			musicId = 6;
		}
		KubaGame.music.load ( "/audio/level" + musicId + ".mid" );
	}
	
	public final void loadLevel ( int worldId, int stageId )
	{
        try
        {
            GameCanvas.dataFile.loadMap
            ( "/scene/" + worldId + "/" + stageId + ".bin" );
            
            this.loadScene(worldId);
        }
        
        catch ( Exception exception )
        {
        	exception.printStackTrace ( );
        }
	}
	
	public final void unload()
	{
		if ( tileSheets != null )
		{
			int i = 0;
			while ( i < tileSheets.length )
			{
				if ( tileSheets[ i ] != null )
				{
					tileSheets[ i ] = null;
				}
				
				++i;
			}
		}
		
		GameActor.loadOverlaySprite ( 0, true );
		
		tileSheets = null;
		
		tileData = null;
		
		System.gc();
	}
	
	public final void releaseTiles()
	{
		tileData = null;
		
		System.gc();
	}
	
	/**
	 * Collision code from bits 1 to 5 of the first byte in the half drawn with sheet 0, remapped 2
	 * to 1, 1 to 3 and 3 to 6. Cells off the left or right edge give 3, and cells above or below
	 * give 1.
	 */
	public static final byte getTile(int x, int y)
	{
		if(x < 0 || x >= mapWidth)
		{
			return 3;
		}
		
		if(y < 0 || y >= mapHeight)
		{
			return 1;
		}
		
		byte tile = (byte)
		((tileData[(y * mapWidth + x) << 1] & 0x3e) >> 1);
		if(tile == 2)
		{
			return 1;
		}
		if(tile == 1)
		{
			return 3;
		}
		if(tile == 3)
		{
			return 6;
		}
		return tile;
	}
	
	private int getTileOffset ( int x, int y )
	{
		if (
			x < 0 || x >= mapWidth
			||
			y < 0 || y >= mapHeight
		)
		{
			return -1;
		}
		
		return ( ( y * mapWidth + x ) << 1 );
	}
	
	private int getTransform ( int flags, int width, int height )
	{
		int trxId = 0;
		
		// Bit 64 maps to FLIP_HORIZONTAL, bit 128 to FLIP_VERTICAL and both to ROTATE_180.
		// Flipping the whole sheet moves the tile as well: in a 128-wide sheet, a tile at x 32
		// ends up at 128 - 32 - 16 = 80.
		if ( ( flags & 64 ) != 0 )
		{
			if ( ( flags & 128 ) != 0 )
			{
				trxId = 180;
				
				this.offsetX = width - this.offsetX - 16;
				
				this.offsetY = height - this.offsetY - 16;
			}
			
			else
			{
				trxId = 8192;
				
				this.offsetX = width - this.offsetX - 16;
			}
		}
		
		else if ( ( flags & 128 ) != 0 )
		{
			trxId = 16384;
			
			this.offsetY = height - this.offsetY - 16;
		}
		
		return trxId;
	}
	
	public static final void init()
	{
		// 336 by 256 is 21 by 16 tiles, enough to hold every tile a 320 by 240 view can touch at
		// any scroll offset.
		bufferWidth = 336;
		bufferHeight = 256;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
		fullRedraw = true;
	}
	
	private static void blit
	(
		int x,
		int y,
		int w,
		int h,
		int x1,
		int y1
	)
	{
		// Clipping to the target rectangle and drawing the whole buffer offset by (x1 - x, y1 - y)
		// copies only the buffer area that starts at (x, y).
		GameCanvas.currentGraphics.setClip(x1, y1, w, h);
		
		GameCanvas.currentGraphics.drawImage
		(
			buffer,
			x1 - x,
			y1 - y,
			0
		);
	}
	
	private void drawView
	(
		int x,
		int y,
		Graphics graphics,
		Graphics bufferGraphics
	)
	{
		// This paint only clears the screen; the map is drawn again from the next call.
		if (redrawAll)
		{
			GameCanvas.fillScreen(-1, graphics);
			redrawAll = false;
			return;
		}
		
		if(y < 0)
		{
			// Shifting a negative y up by one tile makes the truncating division land on the row
			// above, so y = -5 gives row -1 instead of 0.
			y -= 16;
		}
		
		int tileX0 = x / 16;
		int tileX1 = (x + 320 - 1) / 16;
		
		// Column range that a vertical scroll still has to fill
		int drawX0 = tileX0;
		int drawX1 = tileX1;
		
		int tileY0 = y / 16;
		int tileY1 = ((y < 0 ? y + 16 : y) + 240 - 1) / 16;
		
		if(y < 0)
		{
			y += 16;
		}
		
		if ( tileX0 < 0 )
		{
			tileX0 = 0;
			
			drawX0 = 0;
		}
		
		else if ( tileX0 > ( mapWidth - 1 ) )
		{
			tileX0 = ( mapWidth - 1 );
		}
		
		if ( tileY0 < 0 )
		{
			tileY0 = 0;
		}
		
		else if ( tileY0 > ( mapHeight - 1 ) )
		{
			tileY0 = ( mapHeight - 1 );
		}
		
		// For a small horizontal scroll, only the new columns are drawn, over the full new row
		// range. drawX0 or drawX1 then shrinks so the row pass below skips them. Moving from 2..22
		// to 3..23 draws column 23 and leaves drawX1 at 22.
		if 
		( (
		! fullRedraw )
			&&
		(
			( tileX0 != lastTileX0 )
				||
			( tileX1 != lastTileX1 )
		)
		)
		{
			if
			(
				( tileX1 >= lastTileX0 )
					&&
				( tileX0 <= lastTileX1 )
			)
			{
				if ( tileX0 < lastTileX0 )
				{
					drawX0 = lastTileX0;
					
					this.drawTiles
					(
						bufferGraphics,
						tileX0,
						tileY0,
						(lastTileX0 - 1),
						tileY1
					);
				}
				
				else if ( tileX1 > lastTileX1 )
				{
					drawX1 = lastTileX1;
					
					this.drawTiles
					(
						bufferGraphics,
						(lastTileX1 + 1),
						tileY0,
						tileX1,
						tileY1
					);
				}
			}
			
			else
			{
				fullRedraw = true;
			}
		}
		
		if ( ! fullRedraw
			&&	( ( tileY0 != lastTileY0 ) || ( tileY1 != lastTileY1 ) ) )
		{
			if
			(
				( tileY1 >= lastTileY0 )
					&&
				( tileY0 <= lastTileY1 )
			)
			{
				if(tileY0 < lastTileY0)
				{
					this.drawTiles
					(
						bufferGraphics,
						drawX0,
						tileY0,
						drawX1,
						(lastTileY0 - 1)
					);
				}
				
				else if(tileY1 > lastTileY1)
				{
					this.drawTiles
					(
						bufferGraphics,
						drawX0,
						(lastTileY1 + 1),
						drawX1,
						tileY1
					);
				}
			}
			
			else
			{
				fullRedraw = true;
			}
		}
		
		if(fullRedraw)
		{
			fullRedraw = false;
			
			this.drawTiles(bufferGraphics, tileX0, tileY0, tileX1, tileY1);
		}
		
		lastTileX0 = tileX0;
		lastTileY0 = tileY0;
		lastTileX1 = tileX1;
		lastTileY1 = tileY1;
		
		if(y < 0)
		{
			// Java's % keeps the sign, so -5 becomes 251, inside the buffer.
			y = y % 256 + 256;
		}
		
		int srcX0 = x % 336;
		int srcY0 = y % 256;
		int srcX1 = (x + 320) % 336;
		int srcY1 = (y + 240) % 256;
		// srcX1 below srcX0 means the view wraps past the buffer's right edge. For x = 100, srcX0
		// is 100 and srcX1 is 84, so 236 pixels come from 100..335 and 84 from the buffer's left
		// edge.
		if ( srcX1 > srcX0 )
		{
			if ( srcY1 > srcY0 )
			{
				blit(srcX0, srcY0, 320, 240, 0, 0);
				
				return;
			}
			
			blit(srcX0, srcY0, 320, 240 - srcY1, 0, 0);
			
			blit(srcX0, 0, 320, srcY1, 0, 240 - srcY1);
			
			return;
		}
		
		else if ( srcY1 > srcY0 )
		{
			blit(srcX0, srcY0, 320 - srcX1, 240, 0, 0);
			
			blit(0, srcY0, srcX1, 240, 320 - srcX1, 0);
			
			return;
		}
		
		blit(srcX0, srcY0, 320 - srcX1, 240 - srcY1, 0, 0);
		
		blit(srcX0, 0, 320 - srcX1, srcY1, 0, 240 - srcY1);
		
		blit(0, srcY0, srcX1, 240 - srcY1, 320 - srcX1, 0);
		
		blit(0, 0, srcX1, srcY1, 320 - srcX1, 240 - srcY1);
	}
	
	private void drawTiles
	(
		Graphics graphics,
		int tileX0,
		int tileY0,
		int tileX1,
		int tileY1
	)
	{
		// Tiles go to their position modulo the buffer size, so the ring keeps each tile at a
		// fixed spot wherever scrolling started.
		int y = (tileY0 << 4) % bufferHeight;
		for ( int tileY = tileY0; tileY <= tileY1; ++tileY)
		{
			int x = (tileX0 << 4) % bufferWidth;
			for ( int tileX = tileX0; tileX <= tileX1; ++tileX )
			{
				int offset = this.getTileOffset(tileX, tileY);
				graphics.setClip(x, y, 16, 16);
				graphics.setColor(palette[KubaGame.currentStage[0]]);
				graphics.fillRect(x, y, 16, 16);
				if(offset != -1)
				{
					for ( byte layer = 0; layer <= 1; ++layer )
					{
						// The half at layerSize is drawn first with tileSheets[1]. The half at 0 is
						// drawn over it with tileSheets[0].
						int layerOffset = 0;
						if ( layer < 1 )
						{
							layerOffset = TileMap.layerSize;
						}
						// A first byte of -1 marks an empty cell in that layer.
						if(TileMap.tileData[offset + layerOffset] == -1)
						{
							continue;
						}
						int sheetColumns = 0;
						if(layer == 1)
						{
							sheetColumns = TileMap.sheetColumns0;
						}
						else
						{
							sheetColumns = TileMap.sheetColumns1;
						}
						// Nine-bit tile index in which bit 0 of the first byte is bit 8. A first
						// byte of 0x01 and a second of 0x05 give 261, which on a 16-column sheet
						// is row 16, column 5, so srcY is 256 and srcX is 80.
						int tileIndex = (TileMap.tileData[offset + layerOffset + 1] & 255)
								+ ((TileMap.tileData[offset + layerOffset] & 1) << 8);
						int srcY = tileIndex / sheetColumns * 16;
						int srcX = tileIndex % sheetColumns * 16;
						offsetX = srcX;
						offsetY = srcY;
						if(layer > 0)
						{
							// With neither flip bit (mask 192) set, the plain drawImage is used.
							if((TileMap.tileData[offset + layerOffset] & 192) == 0)
							{
								// The whole sheet is drawn shifted by the tile's source position,
								// and the 16 by 16 clip leaves only that tile visible.
								graphics.drawImage(TileMap.tileSheets[0], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
							}
							else
							{
								int transform = getTransform(TileMap.tileData[offset + layerOffset],
										TileMap.sheetSizes[0], TileMap.sheetSizes[1]);
								directGraphics.drawImage(TileMap.tileSheets[0], x - offsetX, y - offsetY,
									Graphics.TOP | Graphics.LEFT, transform);
							}
						}
						else if((TileMap.tileData[offset + layerOffset] & 192) == 0)
						{
							graphics.drawImage(TileMap.tileSheets[1], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							int transform = getTransform(TileMap.tileData[offset + layerOffset],
									TileMap.sheetSizes[2], TileMap.sheetSizes[3]);
							directGraphics.drawImage(TileMap.tileSheets[1], x - offsetX, y - offsetY,
									Graphics.TOP | Graphics.LEFT, transform);
						}
					}
				}
				
				x += 16;
				if(x >= bufferWidth)
				{
					x -= bufferWidth;
				}
			}
			y += 16;
			if(y >= bufferHeight)
			{
				y -= bufferHeight;
			}
		}
	}
}
