/*
 * Loads a sprite set from a seed data file and draws its cells from one shared sprite sheet image.
 * load reads, in order, an animation index, a table of source rectangles, per-layer part groups
 * and per-cell coordinate lists with flags and offsets, then loads the image unless deferLoad is
 * set. drawCell draws one rectangle and drawPartGroup draws every part of a group; both mirror the
 * source rectangle inside the sheet when flipped and clip output to the vertical band 0 to 240.
 * The image must be loaded before either draw method is called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{

	/**
	 * Sheet that every rectangle in frameRects is cut from; null until a load method succeeds, and
	 * both draw methods dereference it.
	 */
	public Image image;	
	/**
	 * Read first from the data file; loadImage uses it to pick the image path from seedPaths.
	 */
	public int animIndex;	
	/**
	 * Four unsigned bytes per rectangle (x, y, width, height); rectangle n starts at index n*4.
	 */
	public byte[] frameRects;	
	/**
	 * One array per layer with four bytes per part: rectangle index, transform bits, signed x
	 * offset and signed y offset, as drawPartGroup reads them.
	 */
	public byte[][] frameParts;	
	/**
	 * Eight ints per layer, with layer n starting at n*8.
	 */
	public int[] partIndices;	
	public byte[][] cellData;	
	/**
	 * Up to four shorts per cell, with cell n starting at n*4; slots a cell does not fill stay
	 * zero.
	 */
	public short[] cellOffsets;	
	/**
	 * Coordinate pair count per cell, the bound that getCellX and getCellY check against.
	 */
	public byte[] cellCounts;	
	public byte[] cellFlags;	
	/**
	 * When true, load skips loadImage so the caller can pick the image afterwards, for example
	 * with loadImageVariant; it must be set before load is called.
	 */
	public boolean deferLoad = false;
	public static final String seedPaths[] = {
		"/anim/Kuba.seed", "/anim/NPC.seed", "/anim/event.seed",
		"/anim/Monster.seed", "/anim/Boss.seed", "/anim/Item.seed",
		"/anim/Effect.seed", "/surface/mainmenu.seed", "/anim/interface.seed", "/anim/kubaHat.seed",
		"/anim/KubaClos.seed", "/anim/KubaDum.seed", "/anim/worldMap.seed",
		"/anim/animal.seed", "/anim/status.seed", "/anim/guard.seed", "/anim/Plug1.seed",
		"/anim/Plug2.seed", "/anim/plug3.seed", "/anim/undersea.seed", "/anim/godTown.seed",
		"", "", "", "/anim/waterfall.seed", "/anim/waterfall2.seed", "/anim/Plug4.seed", "/anim/Plug5.seed",
		"/anim/Plug6.seed", "/anim/Plug7.seed", "/surface/zhulin.seed", "",
		"/anim/skill.seed","/anim/grey.seed", "/anim/KubaSword.seed"
	};


	public final void load(String path)
		throws Exception
	{
		// The stream is closed only at the end of this method, so an exception from any read
		// propagates without closeStream being reached.
		GameCanvas.dataFile.open(path, false);
		animIndex = GameCanvas.dataFile.readShort();

		int numRects = GameCanvas.dataFile.readShort();
		// Each rectangle takes four bytes, so 10 rectangles read 40 bytes.
		frameRects = new byte[numRects << 2];
		GameCanvas.dataFile.readBytes(frameRects, 0, numRects << 2);

		int numLayers = GameCanvas.dataFile.readShort();
		
		partIndices = new int[numLayers << 3];
		frameParts = new byte[numLayers][];
		for(int lyr = 0; lyr < numLayers; lyr++)
		{
			// One byte per layer is read and discarded to keep the stream aligned with the next
			// field.
			GameCanvas.dataFile.readByte(); 

			int pieceCount = GameCanvas.dataFile.readByte();
			int pieceCountBytes = pieceCount << 2;

			int idxBase = lyr << 3;

			frameParts[lyr] = new byte[pieceCountBytes];
			GameCanvas.dataFile.readBytes(frameParts[lyr], 0, pieceCountBytes);

			// Offset lyr*8 puts this layer's eight values in its own block of partIndices.
			GameCanvas.dataFile.readInts(partIndices, idxBase, 8);
		}

		int cellCount = GameCanvas.dataFile.readShort();
		cellData = new byte[cellCount << 1][];
		cellOffsets = new short[cellCount << 2];
		cellCounts = new byte[cellCount];
		cellFlags = new byte[cellCount];

		for(int cell = 0; cell < cellCount; cell++)
		{
			// Byte length of the rest of this cell's record; the number of trailing offset shorts
			// is derived from it below.
			int cellBlockLen = GameCanvas.dataFile.readByte();
			int numCoordPairs = GameCanvas.dataFile.readByte();
			int coordBytes = numCoordPairs << 1;

			cellCounts[cell] = (byte)numCoordPairs;

			cellData[cell] = new byte[coordBytes];
			GameCanvas.dataFile.readBytes(cellData[cell], 0, coordBytes);

			cellFlags[cell] = (byte)GameCanvas.dataFile.readByte();

			// Subtracting the pair-count byte, the coordinate bytes and the flag byte leaves the
			// offset bytes, two per short. For example, cellBlockLen 10 with 2 pairs gives (10 - 1
			// - 4 - 1) / 2 = 2 offsets. Each cell has only four slots, so a record must hold at
			// most four offsets.
			int remaining = (cellBlockLen - 1 - coordBytes - 1) / 2;
			int offsetBase = cell << 2;
			for(int oi = 0; oi < remaining; oi++)
				cellOffsets[offsetBase + oi] = (short)GameCanvas.dataFile.readShort();
		}

		GameCanvas.dataFile.closeStream();

		if(!deferLoad)
			loadImage();
	}

	/**
	 * Returns -1 for an id outside the loaded cells; otherwise returns that cell's coordinate pair
	 * count.
	 */
	public final int getCellCount(int animId)
	{
		if(animId < 0 || animId >= cellCounts.length)
			return -1;
		return cellCounts[animId];
	}

	public final int getCellY(int animId, int cellIdx)
	{
		if(animId < 0 || animId >= cellCounts.length)
			return -1;
		if(cellIdx < 0 || cellIdx >= cellCounts[animId])
			return -1;
		// Pairs are stored x then y, so pair k's y value sits at index 2k+1.
		return cellData[animId][(cellIdx << 1) + 1];
	}

	public final int getCellX(int animId, int cellIdx)
	{
		if(animId < 0 || animId >= cellCounts.length)
			return -1;
		if(cellIdx < 0 || cellIdx >= cellCounts[animId])
			return -1;
		return cellData[animId][cellIdx << 1];
	}

	public final boolean loadImage()
		throws IOException
	{
		// Index 2 loads no image and reports false, leaving image at its prior value.
		if(animIndex == 2)	
			return false;
		image = GameCanvas.loadSeedImage(seedPaths[animIndex]);
		return true;
	}

	/**
	 * Builds the path by dropping the last five characters of basePath (the length of ".seed") and
	 * appending the variant number and ".seed", so "/anim/Boss.seed" with variant 3 becomes
	 * "/anim/Boss3.seed"; variant 0 uses basePath as is. Any exception, including one from a
	 * basePath shorter than five characters, returns false and leaves image unchanged.
	 */
	public final boolean loadImageVariant(String basePath, int variant)
	{
		try {
			String imgPath = basePath;
			String prefix = imgPath.substring(0, imgPath.length() - 5);
			if(variant != 0)
				imgPath = prefix + variant + ".seed";
			image = GameCanvas.loadSeedImage(imgPath);
			return true;
		} catch(Exception ex) {
		}
		return false;
	}

	/**
	 * Any exception from loadSeedImage is printed and turned into false, leaving image unchanged.
	 */
	public final boolean tryLoadImage(String imgPath)
	{
		try {
			image = GameCanvas.loadSeedImage(imgPath);
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * cellIdx indexes frameRects directly. Only flipX and flipY set transform bits here, so
	 * transCode ranges from 0 to 3.
	 */
	public final void drawCell(int cellIdx, int cx, int cy, boolean flipX, boolean flipY, Graphics g)
	{
		int imgW = image.getWidth();
		int imgH = image.getHeight();

		int cfg = cellIdx << 2;
		int rx = frameRects[cfg] & 0xFF;
		int ry = frameRects[cfg + 1] & 0xFF;
		int rw = frameRects[cfg + 2] & 0xFF;
		int rh = frameRects[cfg + 3] & 0xFF;

		// A rectangle that runs past the sheet edge is trimmed; one lying wholly outside gets a
		// width or height of zero or less and draws nothing.
		if(rx + rw > imgW) rw = imgW - rx;
		if(ry + rh > imgH) rh = imgH - ry;

		if(rw <= 0 || rh <= 0)
			return;

		int originX = cx;
		int originY = cy;
		int transCode = 0;

		// transform bits: 1 = horizontal flip, 2 = vertical flip, 4 = swapped axes
		if(flipX)
			transCode |= 1;
		if(flipY)
			transCode |= 2;

		int dW, dH;
		// When axes are swapped, the drawn width and height exchange. A flip moves the origin left
		// or up by the drawn size, so the cell lies on the other side of the anchor: cx 50 with
		// width 16 covers x 34 to 50 instead of 50 to 66.
		if((transCode & 4) != 0)
		{
			if((transCode & 1) == 0)
				originX -= rh;
			if((transCode & 2) != 0)
				originY -= rw;
			dW = rh;
			dH = rw;
		} else
		{
			if((transCode & 1) != 0)
				originX -= rw;
			if((transCode & 2) != 0)
				originY -= rh;
			dW = rw;
			dH = rh;
		}

		int rotFlag;
		// The source rectangle moves to where it lies after the whole sheet is transformed. For
		// example, a horizontal flip of a 128-wide sheet moves rx 10 with rw 16 to 128 - 10 - 16 =
		// 102.
		switch(transCode)
		{
		case 0: 
		default:
			rotFlag = 0;
			break;

		case 1: 
			rotFlag = 8192;
			rx = imgW - rx - rw;
			break;

		case 2: 
			rotFlag = 16384;
			ry = imgH - ry - rh;
			break;

		case 3: 
			rotFlag = 180;
			rx = imgW - rx - rw;
			ry = imgH - ry - rh;
			break;

		case 4: 
			rotFlag = 0;
			int tmp = rx;
			rx = imgH - ry - rh;
			ry = tmp;
			break;

		case 5: 
			rotFlag = 0;
			tmp = rx;
			rx = ry;
			ry = tmp;
			break;

		case 6: 
			rotFlag = 0;
			tmp = rx;
			rx = imgH - ry - rh;
			ry = imgW - tmp - rw;
			break;

		case 7: 
			rotFlag = 0;
			tmp = rx;
			rx = ry;
			ry = imgW - tmp - rw;
			break;
		}

		// A cell wholly above 0 or at or below 240 is skipped. A partly visible cell gets a clip
		// cut to that band. The whole sheet is then drawn offset by the source position, so only
		// the clipped rectangle shows.
		if((originY + dH > 0) && (originY < 240))
		{
			if(originY < 0)
				g.setClip(originX, 0, dW, dH + originY);
			else
			if(originY + dH > 240)
				g.setClip(originX, originY, dW, 240 - originY);
			else
				g.setClip(originX, originY, dW, dH);

			// The untransformed case uses the standard Graphics call; every other case goes
			// through GameCanvas.directGraphics with rotFlag.
			if(rotFlag == 0)
				g.drawImage(image, originX - rx, originY - ry, Graphics.TOP | Graphics.LEFT);
			else
				GameCanvas.directGraphics.drawImage(image, originX - rx, originY - ry, Graphics.TOP | Graphics.LEFT, rotFlag);
		}
	}

	/**
	 * groupIdx selects a frameParts layer. Each part's own transform bits are combined with the
	 * caller's flips by XOR, so a part already mirrored in the data comes out unmirrored when the
	 * group is flipped.
	 */
	public final void drawPartGroup(int cx, int cy, boolean flipX, boolean flipY, int groupIdx, Graphics g)
	{
		byte[] parts = frameParts[groupIdx];
		int imgW = image.getWidth();
		int imgH = image.getHeight();

		for(int pi = 0; pi < parts.length; pi += 4)
		{
			int cellIdx = (parts[pi] & 0xFF) << 2;
			int transCode = parts[pi + 1] & 0xFF;
			int rx = frameRects[cellIdx] & 0xFF;
			int ry = frameRects[cellIdx + 1] & 0xFF;
			int rw = frameRects[cellIdx + 2] & 0xFF;
			int rh = frameRects[cellIdx + 3] & 0xFF;

			if(rx + rw > imgW) rw = imgW - rx;
			if(ry + rh > imgH) rh = imgH - ry;
			if(rw <= 0 || rh <= 0)
				continue;

			int originX = cx;
			int originY = cy;

			if(flipX)
			{
				// Flipping mirrors the part's offset about the anchor. With cx 100, offset 10 and
				// width 16, the unflipped part covers 110 to 126; flipped, originX becomes 90, and
				// bit 1 then subtracts 16, so the part covers 74 to 90.
				originX -= parts[pi + 2];
				transCode ^= 1;
			} else
				originX += parts[pi + 2];

			if(flipY)
			{
				originY -= parts[pi + 3];
				transCode ^= 2;
			} else
				originY += parts[pi + 3];

			int dW, dH;
			if((transCode & 4) != 0)
			{
				if((transCode & 1) == 0)
					originX -= rh;
				if((transCode & 2) != 0)
					originY -= rw;
				dW = rh;
				dH = rw;
			} else
			{
				if((transCode & 1) != 0)
					originX -= rw;
				if((transCode & 2) != 0)
					originY -= rh;
				dW = rw;
				dH = rh;
			}

			int rotFlag;
			// Uses the same source-rectangle remapping as drawCell, but cases 4 to 7 here also
			// pass a nonzero rotFlag to directGraphics.
			switch(transCode)
			{
			case 0: 
			default:
				rotFlag = 0;
				break;

			case 1:
				rotFlag = 8192;
				rx = imgW - rx - rw;
				break;

			case 2:
				rotFlag = 16384;
				ry = imgH - ry - rh;
				break;

			case 3: 
				rotFlag = 180;
				rx = imgW - rx - rw;
				ry = imgH - ry - rh;
				break;

			case 4: 
				rotFlag = 270;
				int tmp = rx;
				rx = imgH - ry - rh;
				ry = tmp;
				break;

			case 5: 
				rotFlag = 8192 | 270;
				tmp = rx;
				rx = ry;
				ry = tmp;
				break;

			case 6: 
				rotFlag = 16384 | 270;
				tmp = rx;
				rx = imgH - ry - rh;
				ry = imgW - tmp - rw;
				break;

			case 7: 
				rotFlag = 90;
				tmp = rx;
				rx = ry;
				ry = imgW - tmp - rw;
				break;
			}

			if((originY + dH > 0) && (originY < 240))
			{
				if(originY < 0)
					g.setClip(originX, 0, dW, dH + originY);
				else
				if(originY + dH > 240)
					g.setClip(originX, originY, dW, 240 - originY);
				else
					g.setClip(originX, originY, dW, dH);

				if(rotFlag == 0)
					g.drawImage(image, originX - rx, originY - ry, Graphics.TOP | Graphics.LEFT);
				else
					GameCanvas.directGraphics.drawImage(image, originX - rx, originY - ry, Graphics.TOP | Graphics.LEFT, rotFlag);
			}
		}
	}

}
