/*
 * Groups counters with three 256-entry tables, two 16-entry tables and a private two-entry
 * history, all zeroed when constructed.
 */
package app.codec;

/**
 * Holds counters and integer tables, all cleared on construction.
 */
public final class ModelState {

    public int position;
    public int[] histogram = new int[256];
    public int[] slots = new int[16];
    public int[] counts = new int[16];
    private int[] history = new int[2];
    public int index;
    public int[] ageTable = new int[256];
    public int[] weights = new int[256];

    public ModelState() {
        reset();
    }

    /**
     * Being private, reset runs only from the constructor, so a used instance cannot be cleared
     * again.
     */
    private void reset() {
        position = 0;
        for (int i = 0; i < 256; i++) {
            histogram[i] = 0;
            ageTable[i] = 0;
            weights[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            slots[i] = 0;
            counts[i] = 0;
        }
        history[1] = 0;
        history[0] = 0;
        index = 0;
    }
}
