// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** The application the runtime starts; the launcher hands it its source URL and parameters. */
public abstract class IApplication {
    String sourceURL;
    String[] args;

    public abstract void start();

    public final String getSourceURL() {
        return sourceURL;
    }

    public final String[] getArgs() {
        return args;
    }
}
