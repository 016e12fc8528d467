// The class is looked up by its name "Tag" below.
public class Tag extends UiElement {
    public String action, method;
    public static final Class selfClass;

    static {
        try {
            // The name must match the class name, or class loading fails with an Error.
            selfClass = Class.forName("Tag");
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public Tag(UiElement parent, String formName, String action, String method) {
        super(parent, 35);
        this.action = action;
        this.method = method;
    }
}
