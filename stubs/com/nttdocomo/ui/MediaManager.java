// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

import java.io.InputStream;
import javax.imageio.ImageIO;

/** Makes pictures from the program's own resources and sounds from bytes. */
public final class MediaManager {

    private MediaManager() {
    }

    /** Reads a resource:/// location from the program's own resources. */
    public static MediaImage getImage(String location) throws Exception {
        // The picture is read at once here, not at use() as on DoJa.
        InputStream in = MediaManager.class.getResourceAsStream(location.substring("resource://".length()));
        try {
            return new MediaImage(new Image(ImageIO.read(in)));
        } finally {
            in.close();
        }
    }

    public static MediaSound getSound(byte[] data) {
        return new MediaSound(data);
    }
}
