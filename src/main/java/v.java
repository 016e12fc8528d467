// The class is looked up by its name "v" below.
public class v extends UiElement {
    public String name, value;
    public static final Class selfClass;

    static {
        try {
            // The name must match the class name, or class loading fails with an Error.
            selfClass = Class.forName("v");
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public v(UiElement parent, String text, String name, String value) {
        super(parent, 35);
        this.name = name;
        this.value = value;
    }
}
