/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Written for this game
 * from its one call; it holds only fillPolygon, and draws through MIDP 2.0 alone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon, its edges included, in argbColor. The top byte is the alpha: the colour is
     * laid as an image with alpha, so it blends over what is already drawn.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (covers(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x, minY + y)) {
                    rgb[y * w + x] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    /** A point on an edge is covered; one inside is found by the even-odd rule. */
    private static boolean covers(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
            if ((long) (xj - xi) * (py - yi) == (long) (yj - yi) * (px - xi)
                    && Math.min(xi, xj) <= px && px <= Math.max(xi, xj) && Math.min(yi, yj) <= py && py <= Math.max(yi, yj)) {
                return true;
            }
            if ((yi > py) != (yj > py) && px < xi + (double) (xj - xi) * (py - yi) / (yj - yi)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
