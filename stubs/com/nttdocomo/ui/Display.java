// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/** The phone's 240x240 screen and the frame it shows. */
public final class Display {
    static final BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    static Frame current;

    private Display() {
    }

    public static void setCurrent(Frame frame) {
        current = frame;
        frame.draw(new Graphics(screen));
    }
}
