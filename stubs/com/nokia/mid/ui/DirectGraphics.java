/*
 * Stand-in for Nokia's UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only the member the game calls: drawImage with a manipulation (8192 flip horizontal,
 * 16384 flip vertical, 90, 180 and 270 rotate counter-clockwise, a rotation being applied before
 * the flips), drawn through MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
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
        int rotation = manipulation & 0x1ff;
        // A half turn is both flips, so 180 leaves no turn and 270 leaves a quarter turn (90).
        if (rotation == 180 || rotation == 270)
        {
            flipX = !flipX;
            flipY = !flipY;
        }
        int transform;
        if (rotation == 90 || rotation == 270)
            transform = flipX ? (flipY ? Sprite.TRANS_ROT90 : Sprite.TRANS_MIRROR_ROT90)
                    : (flipY ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270);
        else
            transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                    : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
