// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

/** A list of items, one of them chosen. */
public final class ListBox extends Component {
    public static final int SINGLE_SELECT = 2;
    final List<String> items = new ArrayList<String>();
    int selected;

    /**
     * The type is ignored here; on DoJa it picks the list's style.
     */
    public ListBox(int type) {
    }

    public void append(String item) {
        items.add(item);
    }
}
