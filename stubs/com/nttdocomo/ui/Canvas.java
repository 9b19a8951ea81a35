// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** A frame the application paints itself; it paints into the screen while it is current. */
public abstract class Canvas extends Frame {

    /**
     * Fixed here; a handset gives its own size.
     */
    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 240;
    }

    public abstract void paint(Graphics graphics);

    public void processEvent(int type, int param) {
    }

    public void repaint() {
        synchronized (Launcher.EVENTS) {
            if (Display.current == this) {
                draw(new Graphics(Display.screen));
            }
        }
    }

    void keyPressed(int code) {
        processEvent(0, code);
    }

    void draw(Graphics graphics) {
        paint(graphics);
    }
}
