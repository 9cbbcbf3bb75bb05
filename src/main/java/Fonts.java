import javax.microedition.lcdui.Font;

/**
 * Centralized font definitions for UI text rendering.
 * Provides three fonts and the spacing constants (gap, rowHeight).
 */
public final class Fonts
{
    /**
     * Each font is the closest match the device offers for system face, style and size.
     */
    public static final Font boldSmallFont;
    public static final Font plainMediumFont;
    public static final Font boldMediumFont;

    public static int gap;
    public static int rowHeight;

    static
    {
        // Spacing values are non-final statics, so any class may overwrite them at run time.
        Fonts.gap = 4;
        Fonts.rowHeight = 16;
        boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
}
