/**
 * Colour, face and size set here override the parent's. Unparsable values fall back to the
 * inherited ones.
 */
public final class StyleElement extends UiElement {
    public String colorText, fontFaceText, fontSizeText;

    public StyleElement(UiElement parent, int type) {
        super(parent, type);
    }

    public final int getForegroundColor() {
        if (colorText != null) {
            try {
                int colorValue = UiElement.parseColor(colorText);
                return colorValue;
            } catch (Exception e) {
            }
        }
        return super.getForegroundColor();
    }

    public final int getFontFace() {
        if (fontFaceText != null) {
            try {
                return UiElement.parseFontFace(fontFaceText);
            } catch (Exception e) {
            }
        }
        return super.getFontFace();
    }

    public final int getFontSize() {
        if (fontSizeText != null) {
            try {
                return UiElement.parseFontSize(fontSizeText);
            } catch (Exception e) {
            }
        }
        return super.getFontSize();
    }
}
