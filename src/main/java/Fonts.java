import javax.microedition.lcdui.Font;

/**
 * Centralized font definitions for UI text rendering.
 * Provides three fonts and the spacing constants (gap, rowHeight).
 */
public final class Fonts
{
    public static final Font boldSmallFont;
    public static final Font plainSmallFont;
    public static final Font boldMediumFont;

    public static int gap;
    public static int rowHeight;

    static
    {
        Fonts.gap = 4;
        Fonts.rowHeight = 16;
        Font.getFont(0, 0, 8);
        boldSmallFont = Font.getFont(0, 1, 8);
        plainSmallFont = Font.getFont(0, 0, 0);
        boldMediumFont = Font.getFont(0, 1, 0);
    }
}
