// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** What plays a media resource and reports to a MediaListener. */
public interface MediaPresenter {
    void setMediaListener(MediaListener listener);
}
