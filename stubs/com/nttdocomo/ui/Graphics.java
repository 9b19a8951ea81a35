// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Draws into the screen image through Java 2D. */
public class Graphics {
    public static final int BLACK = 0;
    public static final int WHITE = 7;
    /** The colours by name: black, blue, lime, aqua, red, fuchsia, yellow, white. */
    private static final int[] NAMED = {0x000000, 0x0000ff, 0x00ff00, 0x00ffff, 0xff0000, 0xff00ff, 0xffff00, 0xffffff};
    private final Graphics2D target;

    Graphics(BufferedImage image) {
        target = image.createGraphics();
        target.setFont(Font.getFont(0).font);
    }

    public static int getColorOfName(int name) {
        return NAMED[name];
    }

    /**
     * Empty here: drawing goes straight to the screen, without DoJa's buffering between lock and
     * unlock.
     */
    public void lock() {
    }

    public void unlock(boolean forced) {
    }

    public void setColor(int color) {
        target.setColor(new Color(color));
    }

    public void setFont(Font font) {
        target.setFont(font.font);
    }

    public void clearRect(int x, int y, int width, int height) {
        fillRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    public void fillPolygon(int[] xs, int[] ys, int count) {
        target.fillPolygon(xs, ys, count);
    }

    public void drawString(String text, int x, int y) {
        target.drawString(text, x, y);
    }

    public void drawImage(Image image, int x, int y) {
        target.drawImage(image.image, x, y, null);
    }
}
