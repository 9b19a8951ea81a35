// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** A sound file from MediaManager; use() makes it ready to play. */
public class MediaSound {
    final byte[] data;

    MediaSound(byte[] data) {
        this.data = data;
    }

    /**
     * This does nothing here; on DoJa, use() loads the sound before it plays.
     */
    public void use() {
    }
}
