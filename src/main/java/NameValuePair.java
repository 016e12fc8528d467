/**
 * Holds a fixed name and value and exposes them as a NamedValue, the kind of element
 * FormSubmitListener encodes.
 */
public final class NameValuePair implements NamedValue
{
    private final String name;
    private final String value;
    
    public NameValuePair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
    
    @Override
    public final String getName() {
        return this.name;
    }
    
    @Override
    public final String getValue() {
        return this.value;
    }
}
