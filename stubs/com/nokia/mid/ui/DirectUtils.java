/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API), which no package registry
 * serves. It holds only what the game calls: getDirectGraphics, drawing through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
