// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** A picture from MediaManager; use() makes it ready to draw. */
public class MediaImage {
    private final Image image;

    MediaImage(Image image) {
        this.image = image;
    }

    /**
     * This does nothing here, since the picture was read already; on DoJa, use() loads it.
     */
    public void use() {
    }

    public Image getImage() {
        return image;
    }
}
