import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A choice group whose shown labels can differ from the values it submits. The values are kept in
 * the same order as the labels.
 */
public final class ValueChoiceGroup extends ChoiceGroup implements NamedValue
{
    private final Vector values;
    private final String name;
    
    public ValueChoiceGroup(final String name) {
        // Choice type 4 is POPUP.
        super((String)null, 4);
        this.values = new Vector();
        this.name = name;
    }
    
    public final int append(final String s, final Image image) {
        return this.appendWithValue(s, image, s);
    }
    
    public final int appendWithValue(final String s, final Image image, final String s2) {
        this.values.addElement(s2);
        return super.append(s, image);
    }
    
    @Override
    public final String getValue() {
        final int selectedIndex;
        if ((selectedIndex = this.getSelectedIndex()) == -1) {
            // With no selection, it submits an empty string.
            return "";
        }
        return this.values.elementAt(selectedIndex).toString();
    }
    
    @Override
    public final String getName() {
        return this.name;
    }
}
