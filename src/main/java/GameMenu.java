import javax.microedition.lcdui.Graphics;

/**
 * Drawn over the play screen each frame. Every other screen draws its own soft-key labels; play
 * draws none, so this draws the label of the left soft key, which opens the game menu in play.
 */
public class GameMenu {
    void draw(Graphics g) {
        // The left soft key opens the menu only after the new-game intro, and it is the shop's
        // confirm key while the shop is open.
        if (GameCanvas.introPlaying || GameCanvas.shopOpen) {
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        // The score row takes the bottom 17 px at the left, so the label sits just above it.
        int y = GameCanvas.screenHeight - 19;
        // A black copy 1 px down and right gives the gold label a shadow.
        g.setColor(0);
        g.drawString("Menu", 6, y + 1, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(0xc8b860);
        g.drawString("Menu", 5, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * The menu label keeps no state between frames.
     */
    void reset() {
    }
}
