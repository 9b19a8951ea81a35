// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** A box of text; a Panel shows its last lines that fit. */
public final class TextBox extends Component {
    public static final int DISPLAY_ANY = 0;
    String text;

    /**
     * Columns, rows and mode are ignored here; on DoJa they set the box's size and input mode.
     */
    public TextBox(String text, int columns, int rows, int mode) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
