// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

public interface ComponentListener {
    int SELECTION_CHANGED = 1;

    void componentAction(Component source, int type, int param);
}
