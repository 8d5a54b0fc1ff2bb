/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API), which no package registry
 * serves. Only drawImage with the horizontal and vertical flips, drawn with MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Only the two flip bits are read; rotation values in manipulation are ignored here, unlike
     * Nokia's DirectGraphics, which also rotates by 90, 180 or 270 degrees.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        int transform = h && v ? Sprite.TRANS_ROT180 : h ? Sprite.TRANS_MIRROR : v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
