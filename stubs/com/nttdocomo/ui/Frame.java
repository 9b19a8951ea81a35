// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** A screen that Display can show; the launcher hands it the keys while it is current. */
public abstract class Frame {
    public static final int SOFT_KEY_1 = 0;
    public static final int SOFT_KEY_2 = 1;
    String[] softLabels = new String[2];

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label;
    }

    abstract void keyPressed(int code);

    abstract void draw(Graphics graphics);
}
