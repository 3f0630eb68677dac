/*
 * Stand-in for Nokia's UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only the member the game calls: drawImage with a manipulation (8192 flip horizontal,
 * 16384 flip vertical, 180 rotate by 180 degrees), drawn through MIDP 2.0 Graphics.drawRegion
 * with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        boolean flipX = (manipulation & 8192) != 0;
        boolean flipY = (manipulation & 16384) != 0;
        if ((manipulation & 0x1ff) == 180)
        {
            flipX = !flipX;
            flipY = !flipY;
        }
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
