// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of components, shown as lines of text: a list box's items with the chosen one marked,
 * a text box's last lines that fit, and the soft key labels at the bottom.
 */
public class Panel extends Frame {
    private final List<Component> components = new ArrayList<Component>();
    private SoftKeyListener softKeyListener;
    private ComponentListener componentListener;

    public void add(Component component) {
        components.add(component);
    }

    public void setSoftKeyListener(SoftKeyListener listener) {
        softKeyListener = listener;
    }

    public void setComponentListener(ComponentListener listener) {
        componentListener = listener;
    }

    /** UP and DOWN move a list box's choice, SELECT reports it, the soft keys go to their listener. */
    void keyPressed(int code) {
        for (Component component : components) {
            if (component instanceof ListBox) {
                ListBox list = (ListBox) component;
                if (code == 17 || code == 19) {
                    list.selected = Math.max(0, Math.min(list.items.size() - 1, list.selected + code - 18));
                } else if (code == 20 && componentListener != null) {
                    componentListener.componentAction(list, ComponentListener.SELECTION_CHANGED, list.selected);
                }
            }
        }
        if ((code == 21 || code == 22) && softKeyListener != null) {
            // Here the release follows the press at once; on the phone it comes when the key is
            // let go.
            softKeyListener.softKeyPressed(code - 21);
            softKeyListener.softKeyReleased(code - 21);
        }
    }

    void draw(Graphics graphics) {
        List<String> lines = new ArrayList<String>();
        for (Component component : components) {
            if (component instanceof ListBox) {
                ListBox list = (ListBox) component;
                for (int i = 0; i < list.items.size(); i++) {
                    lines.add((i == list.selected ? "> " : "  ") + list.items.get(i));
                }
            } else if (((TextBox) component).text != null) {
                String[] text = ((TextBox) component).text.split("\n");
                int fit = Math.max(0, 21 - lines.size());
                for (int i = Math.max(0, text.length - fit); i < text.length; i++) {
                    lines.add(text[i]);
                }
            }
        }
        graphics.setColor(Graphics.getColorOfName(Graphics.WHITE));
        graphics.fillRect(0, 0, 240, 240);
        graphics.setColor(Graphics.getColorOfName(Graphics.BLACK));
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(lines.get(i), 2, 10 + 10 * i);
        }
        for (int key = 0; key < 2; key++) {
            if (softLabels[key] != null) {
                graphics.drawString(softLabels[key], 2 + 160 * key, 236);
            }
        }
    }
}
