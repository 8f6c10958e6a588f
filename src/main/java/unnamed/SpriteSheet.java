package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal cells: column frame, row row.
 */
public class SpriteSheet {
    private Image image;
    private int frameWidth;
    private int frameHeight;

    public SpriteSheet(String path, int frameWidth, int frameHeight) {
        this.image = CardGameScreen.loadImage(path);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void draw(Graphics g, int x, int y, int frame, int row) {
        CardGameScreen.drawClippedImage(g, this.image, x, y, frame * this.frameWidth, row * this.frameHeight, this.frameWidth, this.frameHeight);
    }

    /**
     * Draws value with the digit frames 0 to 9 from x, y (top-left, anchor 20). With zeroPad it
     * shows exactly digits digits, leading zeros included; without, only the value's own digits.
     * Each digit starts gap pixels after the one before ends, so -1 overlaps them by a pixel.
     */
    public void drawNumber(Graphics g, int value, int digits, int x, int y, int anchor, boolean zeroPad, int gap) {
        int shown = 1;
        int power = 1;
        while (zeroPad ? shown < digits : value / power >= 10) {
            shown++;
            power *= 10;
        }
        for (; power > 0; power /= 10) {
            this.draw(g, x, y, value / power % 10, 0);
            x += this.frameWidth + gap;
        }
    }
}
