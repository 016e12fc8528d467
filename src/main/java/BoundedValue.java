/**
 * Holds an int that starts at max; setValue clamps any new value into 0..max, so with max 10 an
 * input of 15 stores 10 and -3 stores 0.
 */
public final class BoundedValue {
    public int value;
    private int maxValue;

    public BoundedValue(int place1, int place2, int place3, int place4,
                        int place5, int place6, int place7, int place8,
                        int place9, int place10, int max) {
        this.maxValue = max;
        value = this.maxValue;
    }

    public final void setValue(int newValue) {
        value = newValue;
        if (value < 0)
            value = 0;
        if (value > maxValue)
            value = maxValue;
    }
}
