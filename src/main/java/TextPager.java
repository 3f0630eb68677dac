/*
 * Splits text into display lines and paints them in a 320-wide area, either plain or with a
 * one-pixel outline, and either paged line by line or auto-scrolled. setText (splitting by star
 * separators or by width) prepares the paging state used by paintLines, pageUp, pageDown and
 * paintScrollArrows. setWrappedText prepares the clip and text position that paintScrolling moves
 * each frame, and paintList draws a given array after resetting the paging counters. scrollOffset
 * and lineHeight are static, so every instance shares them: constructing a pager sets lineHeight
 * for all, and setText, paintList, setWrappedText or resetScroll on one pager resets the offset of
 * the others.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

	/**
	 * A null font falls back to the small plain system font. avgCharWidth is measured from one
	 * sample character and serves as the per-character estimate in countWrappedLines.
	 */
	public TextPager(Font f)
	{
		if(f == null)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		else
			font = f;
		// Writes the static lineHeight that all instances share.
		lineHeight = font.getHeight();
		avgCharWidth = font.stringWidth("\u811a");
		lineSpacing = 2;
		lineGap = 2;
	}

	public TextPager()
	{
		this(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	public final void applyFont(Graphics g) { g.setFont(font); }

	public final int getCharWidth(char c) { return font.charWidth(c); }

	public final int getAvgCharWidth() { return avgCharWidth; }

	public final int getLineHeight() { return lineHeight; }

	public final int getStringWidth(String s) { return font.stringWidth(s); }

	public final int getLineStep() { return lineGap + lineHeight; }

	/**
	 * The last line needs no trailing gap, so lineGap is added before dividing. For example,
	 * lineHeight 14 and lineGap 2 give (46 + 2) / 16 = 3 lines for a height of 46.
	 */
	public final int getLinesForHeight(int h) { return (h + lineGap) / getLineStep(); }

	/**
	 * Estimates the line count from a fixed character width plus lineSpacing, rounded up. With
	 * maxW 100 and avgCharWidth 12, 7 characters fit per line, so 15 characters need 3 lines. A
	 * maxW below avgCharWidth + lineSpacing makes charsPerLine zero, and the division throws
	 * ArithmeticException.
	 */
	public final int countWrappedLines(String s, int maxW)
	{
		int charsPerLine = maxW / (avgCharWidth + lineSpacing);
		int lineCount = s.length() / charsPerLine;
		if(charsPerLine * lineCount < s.length())
			lineCount++;
		return lineCount;
	}

	/**
	 * Each '*' ends a line and is dropped, so the array has one slot more than the number of
	 * stars. "a*b" gives {"a", "b"}, and adjacent stars give an empty string. Text ending in '*',
	 * or empty text, leaves the last slot null.
	 */
	public final String[] splitStars(String text)
	{
		int count = 1;
		char chars[] = text.toCharArray();
		wordBuffer = new StringBuffer();
		for(int i = 0; i < chars.length; i++)
			if(chars[i] == '*')
				count++;

		String lines[] = new String[count];
		int idx = 0;
		for(int i = 0; i < chars.length; i++) {
			if(chars[i] == '*') {
				lines[idx] = wordBuffer.toString();
				wordBuffer.delete(0, wordBuffer.length());
				idx++;
			} else {
				wordBuffer.append(chars[i]);
			}
		}

		if(wordBuffer.length() != 0)
		{
			lines[idx] = wordBuffer.toString();
			wordBuffer.delete(0, wordBuffer.length());
		}

		wordBuffer = null;
		System.gc();
		return lines;
	}

	/**
	 * A line ends at a '*' (dropped), at the last character (kept even if it overflows), or when
	 * the width from segStart through character i reaches maxWidth - 4; in that last case
	 * character i begins the next line. With 12-pixel characters and maxWidth 100, the eighth
	 * character brings the width to 96, so the line holds seven characters. Empty text yields an
	 * empty array.
	 */
	public final String[] wrapText(String text, int maxWidth)
	{
		int segStart = 0;
		int segEnd = 0;
		int segLen = 0;
		int textLen = text.length();
		lineBuffer = new Vector();

		for(int i = 0; i < textLen; i++)
		{
			boolean breakFlag = false;
			if(i == textLen - 1 && text.charAt(i) != '*')
			{
				segEnd = i + 1;
				breakFlag = true;
			} else
			if(text.charAt(i) == '*')
			{
				segEnd = i;
				breakFlag = true;
			} else
			{
				segLen = font.substringWidth(text, segStart, (i - segStart) + 1);
				if(segLen >= maxWidth - 4)
				{
					segEnd = i;
					breakFlag = true;
				}
			}

			if(breakFlag)
			{
				lineBuffer.addElement(text.substring(segStart, segEnd));
				// After a star break, segStart skips the star; after a width break, it stays on
				// the character that overflowed. The bound check covers the end-of-text break,
				// where segEnd equals textLen.
				if(segEnd < textLen && text.charAt(segEnd) == '*')
					segStart = segEnd + 1;
				else
					segStart = segEnd;
			}
		}

		String[] result = new String[lineBuffer.size()];
		lineBuffer.copyInto(result);
		lineBuffer = null;
		System.gc();
		return result;
	}

	/**
	 * starSep picks splitStars, whose lines are not width-checked, instead of wrapText.
	 * linesPerPage is capped at the line count, and the shared scrollOffset returns to 0.
	 */
	public final void setText(String rawText, int x, int y, int w, int visLines, boolean starSep)
	{
		textX = x;
		textY = y;
		textWidth = w;
		if(starSep)
			wrappedText = splitStars(rawText);
		else
			wrappedText = wrapText(rawText, textWidth);
		scrollOffset = 0;
		totalLines = wrappedText.length;
		linesPerPage = visLines >= wrappedText.length ? wrappedText.length : visLines;
		System.gc();
	}

	/**
	 * textColor -1 draws with the Graphics object's current color and no outline; any other value
	 * draws each line through paintOutlinedLine. Align 0 draws left at textX, 1 right-aligns to
	 * textX + textWidth and 2 centers within textWidth; any other align draws nothing.
	 */
	public final void paintLines(Graphics g, int align, int textColor, int outlineColor)
	{
		g.setClip(0, 0, 320, 240);
		for(int i = 0; i < linesPerPage; i++)
		{
			// Guards the last page, where scrollOffset + i can pass the final line.
			if(scrollOffset + i >= totalLines)
				continue;

			if(textColor == -1)
			{
				switch(align)
				{
				case 0: 
					g.drawString(wrappedText[scrollOffset + i], textX, textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;

				case 1: 
					g.drawString(wrappedText[scrollOffset + i], (textX + textWidth) - getStringWidth(wrappedText[scrollOffset + i]), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;

				case 2: 
					g.drawString(wrappedText[scrollOffset + i], textX + ((textWidth - getStringWidth(wrappedText[scrollOffset + i])) >> 1), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;
				}
				continue;
			}
			switch(align)
			{
			case 0: 
				paintOutlinedLine(g, wrappedText[scrollOffset + i], textColor, outlineColor, textX, textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, true);
				break;

			case 1: 
				paintOutlinedLine(g, wrappedText[scrollOffset + i], textColor, outlineColor, (textX + textWidth) - getStringWidth(wrappedText[scrollOffset + i]), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, true);
				break;

			case 2: 
				paintOutlinedLine(g, wrappedText[scrollOffset + i], textColor, outlineColor, textX + ((textWidth - getStringWidth(wrappedText[scrollOffset + i])) >> 1), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, true);
				break;
			}
		}

		// While arrows are shown, each paint also steps one line in the direction last set by
		// pageUp or pageDown. The text therefore keeps moving each frame until hideArrows is
		// called or an end is reached.
		if(showArrows)
			if(scrollUp)
				pageUp(true);
			else
				pageDown(true);
	}

	public final void paintLineAligned(Graphics g, String text, int x, int y, int anchor)
	{
		// Right, centered, bottom and vcenter anchors become a top-left point, because drawing
		// always uses TOP|LEFT.
		if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= getStringWidth(text);
		else
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= getStringWidth(text) >> 1;
		if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= lineHeight;
		else
		if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= lineHeight >> 1;
		// The clip spans two line heights from y across the full 320-pixel width.
		g.setClip(0, y, 320, lineHeight << 1);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the text in outlineColor shifted one pixel right, left, down and up, then in textColor
	 * on top, so the outline shows only around the glyphs. The Graphics color is left at
	 * textColor. withClip false keeps the caller's clip, as paintScrolling needs.
	 */
	public final void paintOutlinedLine(Graphics g, String text, int textColor, int outlineColor, int x, int y, int anchor, boolean withClip)
	{
		if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= getStringWidth(text);
		else
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= getStringWidth(text) >> 1;
		if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= lineHeight;
		else
		if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= lineHeight >> 1;
		// The clip starts 2 pixels above y so the upward outline copy is not cut off.
		if(withClip)
			g.setClip(0, y - 2, 320, lineHeight << 1);
		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the same four-offset outline as paintOutlinedLine for a char range, always clipped and
	 * with no anchor adjustment.
	 */
	public final void paintOutlinedChars(Graphics g, char c[], int offset, int length, int x, int y, int textColor, int outlineColor)
	{
		g.setClip(0, y - 2, 320, lineHeight << 1);
		g.setColor(outlineColor);
		g.drawChars(c, offset, length, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawChars(c, offset, length, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawChars(c, offset, length, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawChars(c, offset, length, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawChars(c, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws nothing when everything fits on one page. Mode 0 places arrows 20 pixels inside each
	 * side of a 320-wide span around midX: code 3 on the right while at the top, code 2 on the
	 * left at the end, and both in between. Any other mode stacks them 5 pixels below and above
	 * arrowY, with codes 1 and 0.
	 */
	public final void paintScrollArrows(Graphics g, int midX, int arrowY, int mode)
	{
		if(linesPerPage >= totalLines)
			return;
		if(mode == 0)
		{
			if(scrollOffset <= 0)
				GameCanvas.drawArrow(midX + 160 - 20, arrowY, 3);
			else
			if(scrollOffset + linesPerPage >= totalLines)
				GameCanvas.drawArrow((midX - 160) + 20, arrowY, 2);
			else
			{
				GameCanvas.drawArrow(midX + 160 - 20, arrowY, 3);
				GameCanvas.drawArrow((midX - 160) + 20, arrowY, 2);
			}
		} else
		{
			if(scrollOffset <= 0)
				GameCanvas.drawArrow(midX, arrowY + 5, 1);
			else
			if(scrollOffset + linesPerPage >= totalLines)
				GameCanvas.drawArrow(midX, arrowY - 5, 0);
			else
			{
				GameCanvas.drawArrow(midX, arrowY + 5, 1);
				GameCanvas.drawArrow(midX, arrowY - 5, 0);
			}
		}
	}

	/**
	 * Moves one line, not a page, and stops at 0. It also records the direction and whether
	 * paintLines should keep stepping.
	 */
	public final void pageUp(boolean drawArrows)
	{
		if(scrollOffset > 0)
			scrollOffset--;
		showArrows = drawArrows;
		scrollUp = true;
	}

	/**
	 * Stops once the last line is on the page, that is, when scrollOffset + linesPerPage equals
	 * totalLines.
	 */
	public final void pageDown(boolean drawArrows)
	{
		if(scrollOffset + linesPerPage < totalLines)
			scrollOffset++;
		showArrows = drawArrows;
		scrollUp = false;
	}

	public final void hideArrows() { showArrows = false; }

	/**
	 * Draws every item from startY with no paging. It overwrites totalLines and linesPerPage set
	 * by setText and resets the shared scrollOffset. Left align uses x 8, while right and centered
	 * use the full 320 width. The outlined variant draws white text with a red outline.
	 */
	public final void paintList(String items[], int startY, int pageSize, int align, Graphics g, boolean withOutline)
	{
		totalLines = items.length;
		linesPerPage = totalLines;
		scrollOffset = 0;
		g.setClip(0, 0, 320, 240);
		for(int i = 0; i < linesPerPage; i++)
		{
			if(scrollOffset >= totalLines)
				continue;
			if(withOutline) {
				switch(align) {
				case 0: 
					paintOutlinedLine(g, items[scrollOffset + i], 0xffffff, 0xff0000, 8, startY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, true);
					break;

				case 1: 
					paintOutlinedLine(g, items[scrollOffset + i], 0xffffff, 0xff0000, 320 - getStringWidth(items[scrollOffset + i]), startY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, true);
					break;

				case 2: 
					paintOutlinedLine(g, items[scrollOffset + i], 0xffffff, 0xff0000, (320 - getStringWidth(items[scrollOffset + i])) >> 1, startY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, true);
					break;
				}
			} else {
				switch(align)
				{
				case 0: 
					g.drawString(items[scrollOffset + i], 8, startY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;

				case 1: 
					g.drawString(items[scrollOffset + i], 320 - getStringWidth(items[scrollOffset + i]), startY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;

				case 2: 
					g.drawString(items[scrollOffset + i], (320 - getStringWidth(items[scrollOffset + i])) >> 1, startY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}

	}

	/**
	 * Resets the offset that every instance shares.
	 */
	public static final void resetScroll()
	{
		scrollOffset = 0;
	}


	private int textX;
	private int textY;
	private int textWidth;
	/**
	 * Static, so all instances page from the same first-line index.
	 */
	public static int scrollOffset;
	private int totalLines;
	private int linesPerPage;
	private boolean showArrows;
	private boolean scrollUp;
	private String wrappedText[];
	private int avgCharWidth;
	/**
	 * Static and set by every constructor, so the most recent font's height applies to all
	 * instances.
	 */
	public static int lineHeight;
	/**
	 * Horizontal spacing per character used by countWrappedLines; lineGap is the vertical space
	 * between lines.
	 */
	private int lineSpacing;
	private int lineGap;
	private Font font;
	/**
	 * Temporary buffers for wrapText and splitStars respectively, set to null once those methods
	 * finish.
	 */
	private Vector lineBuffer;
	private StringBuffer wordBuffer;

	
	/**
	 * Places text one pixel below startY. clipHeight fits whole lines: lineHeight 14, lineGap 2
	 * and visibleHeight 46 give 3 * 16 - 2 + 2 = 48. lineCount holds every wrapped line, because
	 * paintScrolling draws all of them and relies on the clip to hide the rest.
	 */
	public final void setWrappedText(String s, int startX, int startY, int width, int visibleHeight)
	{
		textX = startX;
		textY = startY + 1;
		clipY = startY + 1;
		clipHeight = getLinesForHeight(visibleHeight) * (lineHeight + lineGap) - lineGap + 2;
		scrollTick = 0;
		textWidth = width;
		wrappedText = wrapText(s, textWidth);
		scrollOffset = 0;
		lineCount = wrappedText.length;
		System.gc();
	}

	/**
	 * Scrolls by moving textY, not scrollOffset, while the clip keeps lines inside the window.
	 * Here outlineColor -1 selects plain text, whereas paintLines tests textColor.
	 */
	public final void paintScrolling(Graphics g, int align, int textColor, int outlineColor)
	{
		g.setClip(0, clipY, 320, clipHeight);
		for(int i = 0; i < lineCount; i++)
			if(outlineColor == -1)
				switch(align)
				{
				case 0:
					g.drawString(wrappedText[scrollOffset + i], textX, textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;

				case 1:
					g.drawString(wrappedText[scrollOffset + i], (textX + textWidth) - getStringWidth(wrappedText[scrollOffset + i]), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;

				case 2:
					g.drawString(wrappedText[scrollOffset + i], textX + ((textWidth - getStringWidth(wrappedText[scrollOffset + i])) >> 1), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT);
					break;
				}
			else
				switch(align)
				{
				case 0:
					paintOutlinedLine(g, wrappedText[scrollOffset + i], textColor, outlineColor, textX, textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, false);
					break;

				case 1:
					paintOutlinedLine(g, wrappedText[scrollOffset + i], textColor, outlineColor, (textX + textWidth) - getStringWidth(wrappedText[scrollOffset + i]), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, false);
					break;

				case 2:
					paintOutlinedLine(g, wrappedText[scrollOffset + i], textColor, outlineColor, textX + ((textWidth - getStringWidth(wrappedText[scrollOffset + i])) >> 1), textY + i * (lineGap + lineHeight), Graphics.TOP | Graphics.LEFT, false);
					break;
				}

		// While GameLoader.active is true, neither the position nor the tick count changes.
		if(!GameLoader.active)
		{
			// start scrolling only when the text overflows the clip area, after a delay
			if(clipHeight <= getLineStep() * (lineCount - 1) && scrollTick > (getLinesForHeight(clipHeight) + 1 >> 1) * 15)
			{
				// The delay is half the visible lines, rounded up, times 15 ticks. A 48-pixel clip
				// holds 3 lines, so scrolling starts once scrollTick passes 30; each tick then
				// moves 2 pixels, or 6 when fast scrolling is set.
				if(scrollFast)
					textY -= scrollStep * 3;
				else
					textY -= scrollStep;
				// When the bottom of the last line passes above the clip top, the text restarts 20
				// pixels below the clip bottom, so the scroll loops.
				if(textY + getLineStep() * lineCount < clipY)
					textY = clipY + clipHeight + 20;
			}
			scrollTick++;
		}
	}

	/**
	 * scrollFast is static, so this speeds up every pager.
	 */
	public final void setFastScroll()
	{
		scrollFast = true;
	}

	public final void clearFastScroll()
	{
		scrollFast = false;
	}

	private int clipHeight;
	private int clipY;
	private int lineCount;
	/**
	 * Pixels moved per tick at normal speed.
	 */
	private int scrollStep = 2;
	private int scrollTick;
	private static boolean scrollFast;


}
