import javax.microedition.lcdui.Graphics;

/**
 * What a dying enemy drops, picked up by walking over it.
 */
public class Effect extends Config2 {
    void spawn(int slot, int id, int x, int height, int depth) {
    }

    void update() {
    }

    void draw(Graphics g) {
    }
}
