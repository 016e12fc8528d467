/*
 * A popup choice whose entries each carry a submit value separate from their label, exposed under
 * a field name as a NamedValue. The values vector stays index-aligned with the choices, because
 * both append paths add to it and to the group together. getValue returns the selected entry's
 * value, or an empty string when nothing is selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

public final class ValueChoiceGroup extends ChoiceGroup implements NamedValue
{
    private final Vector values;
    private final String name;
    
    public ValueChoiceGroup(final String name) {
        super(null, POPUP);
        this.values = new Vector();
        this.name = name;
    }
    
    public final int append(final String label, final Image image) {
        // Without an explicit value, the label itself is submitted.
        return this.appendWithValue(label, image, label);
    }
    
    public final int appendWithValue(final String label, final Image image, final String value) {
        this.values.addElement(value);
        return super.append(label, image);
    }
    
    @Override
    public final String getValue() {
        final int selectedIndex = this.getSelectedIndex();
        if (selectedIndex == -1) {
            return "";
        }
        return this.values.elementAt(selectedIndex).toString();
    }
    
    @Override
    public final String getName() {
        return this.name;
    }
}
