// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

/** A part of a Panel, shown as lines of text. */
public abstract class Component {
}
