// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Opens http: and file: URLs through java.net. */
public final class Connector {

    private Connector() {
    }

    public static InputStream openInputStream(String name) throws IOException {
        return new URL(name).openStream();
    }
}
