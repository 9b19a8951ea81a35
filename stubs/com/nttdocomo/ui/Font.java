// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** The phone's font; every type is one small font here. */
public class Font {
    final java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);

    public static Font getFont(int type) {
        return new Font();
    }
}
