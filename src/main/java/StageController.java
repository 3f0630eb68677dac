import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the stages listed in stages in order and switches to GameLoader mode 0 once the last one
 * finishes. Stage ids are 0 for the opening animation, 1 for the splash and 2 for the sound
 * prompt.
 */
public final class StageController
{
	private byte[] stages;
	
	private byte stageIndex;
	
	private byte stage;
	
	private int frameCounter;
	
	private Image splashImage;
	
	private SpriteAnimation openingAnimation;
	
	private int partGroup;
	
	private int rowIndex;
	
	private int rowFrames;
	
	public StageController ( GameCanvas canvas )
	{
		stageIndex = 0;
		
		frameCounter = 0;
		
		// The order is splash, then opening, then sound prompt. With an empty array, mode 0 starts
		// at once.
		stages =
		new byte[]
		{ 1, 0, 2 };
		
		if ( stages.length > 0 )
		{
			this.stage = stages[ this.stageIndex ];
			
			this.enterStage( this.stage );
		}
		
		else
		{
			GameLoader.beginMode( (byte) 0 );
		}
	}
	
	public final void render ( Graphics graphics )
	{
		GameCanvas.fillScreen( 0, graphics );
		
		switch ( this.stage )
		{
		case 0:
			this.renderOpening ( graphics );
			
			return;
			
		case 1:
			this.renderSplash ( graphics );
			
			return;
			
		case 2:
			this.renderSoundPrompt ( graphics );
			
			return;
			
		default:
			return;
		}
	}
	
	private void renderSplash ( Graphics graphics )
	{
		if ( this.splashImage != null )
		{
			GameCanvas.fillScreen( 0xffa200, graphics );
			
			graphics.drawImage
			(
				this.splashImage,
				160,
				120,
				Graphics.VCENTER | Graphics.HCENTER
			);
			
			// The splash stays up for 31 frames (counter 0 through 30). Frames are counted only
			// while the image is present.
			if ( this.frameCounter < 30 )
			{
				++this.frameCounter;
			}
			else
			{
				this.advanceStage ( );
			}
		}
	}
	
	private void loadOpening()
	{
		openingAnimation = new SpriteAnimation();
		try
		{
			openingAnimation.load("/washinature.bin");
			openingAnimation.tryLoadImage("/washinature.seed");
		} catch (final Exception ex)
		{
			ex.printStackTrace();
		}
		
		rowIndex = 0;
		partGroup = openingAnimation.getCellX(0, rowIndex);
		rowFrames = 0;
	}
	
	private void renderOpening(Graphics g)
	{
		GameCanvas.fillScreen(0x000000, g);
		
		// rowFrames counts the frames shown for the current row. Once it passes the row's Y cell,
		// the next row is taken and its X cell becomes the part group to draw.
		if (this.rowFrames > openingAnimation.getCellY(0, this.rowIndex))
		{
			++this.rowIndex;
			this.rowFrames = 0;
			this.partGroup = openingAnimation.getCellX(0, this.rowIndex);
		}
		
		// A negative X cell ends the opening. The counters are cleared before moving to the next
		// stage.
		if (this.partGroup < 0)
		{
			this.partGroup = 0;
			this.rowFrames = 0;
			this.rowIndex = 0;
			
			this.advanceStage();
			return;
		}
		// Anchored at (120, 160), which is half of 240 and half of 320.
		openingAnimation.drawPartGroup(240 >> 1, 320 >> 1, false, false, this.partGroup, g);
		++this.rowFrames;
	}
	
	private void reset()
	{
		this.partGroup = 0;
		this.rowFrames = 0;
		this.rowIndex = 0;
		if (openingAnimation != null)
		{
			openingAnimation.image = null;
			openingAnimation = null;
		}
	}
	
	private void renderSoundPrompt ( Graphics g )
	{
		g.setColor(0xffffff);
		
		GameCanvas.drawCenteredMessage
		(
			GameCanvas.systemStrings[6],
			2,
			3,
			g
		);
		
		// 393216 is 0x60000, which covers 131072 (0x20000) and 0x40000. Either key advances. Only
		// 131072 sets soundOn, and MusicPlayer.play needs that flag to start.
		if (GameCanvas.isKeyPressed(393216))
		{
			if (GameCanvas.isKeyPressed(131072))
			{
				GameCanvas.soundOn = true;
			}
			else
			{
				GameCanvas.soundOn = false;
			}
			this.advanceStage();
		}
	}
	
	private void advanceStage()
	{
		this.frameCounter = 0;
		
		if ( this.stageIndex < ( this.stages.length - 1 ) )
		{
			++this.stageIndex;
			
			this.stage = this.stages[ this.stageIndex ];
			
			this.enterStage ( this.stage );
		}
		
		else
		{
			GameLoader.beginMode ( (byte) 0 );
		}
	}
	
	private void enterStage(byte i)
	{
		switch(i)
		{
			case 0:
				loadOpening();
				break;
	
			case 1:
				splashImage = GameCanvas.loadSeedImage("/sp.seed");
				break;
		}
	}
	
	public final void release()
	{
		this.splashImage = null;
		
		this.stages = null;
		
		this.stageIndex = 0;
		
		this.stage = 0;
		
		this.frameCounter = 0;
		
		this.reset();
	}
}
