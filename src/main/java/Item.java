/*
 * Holds one chart entry's color, label and value, plus a saved previous value and a min and max,
 * all starting at zero.
 */
import java.awt.Color;

class Item {
    public Color color;
    public String label;
    public double value, previousValue, maxValue, minValue;

    public Item() {
        this(Color.black, "");
    }

    /**
     * Keeps the current value in previousValue before clearing it to zero.
     */
    public void copyValueAndReset() {
        previousValue = value;
        value = 0;
    }

    public void copyValue() {
        previousValue = value;
    }

    public Item(Color color, String label) {
        this.color = color;
        this.label = label;
        this.value = 0;
        this.previousValue = 0;
        this.maxValue = 0;
        this.minValue = 0;
    }

    public Item(String label) {
        this(Color.black, label);
    }
}
