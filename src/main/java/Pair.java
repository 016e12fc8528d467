/**
 * The value is the key and the label is the value.
 */
public final class Pair extends ValueItem {
    public String key, value;

    public final String getValue() {
        return key;
    }

    public final String getLabel() {
        return value;
    }

    public Pair(UiElement parent) {
        super(parent, 36);
    }
}
