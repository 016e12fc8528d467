/**
 * A form field that is sent as name=value.
 */
public interface NamedValue
{
    String getName();

    String getValue();
}
