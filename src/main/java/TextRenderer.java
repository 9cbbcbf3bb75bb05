import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers: outlined text, street names along a road and thick lines.
 */
public final class TextRenderer
{
    /** Draws text with a 1-pixel halo of the outline colour. */
    public static void drawOutlined(String text, int x, int y, int anchor, int color, int outlineColor, Graphics g)
    {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        // The main colour goes on last so it covers the halo, and it stays set on g afterwards.
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Names a street once, at the middle of the first leg of the polyline that is long enough. */
    public static void drawText(String name, short[] xs, short[] ys, int count, Graphics g)
    {
        if (name == null || name.length() == 0)
        {
            return;
        }
        Font font = Fonts.plainMediumFont;
        int width = font.stringWidth(name);
        for (int i = 1; i < count; i++)
        {
            if (Geometry.distance(xs[i - 1], ys[i - 1], xs[i], ys[i]) >= width)
            {
                g.setFont(font);
                // Half the font height below the middle of the leg puts the baseline so the text
                // sits about centred on the road.
                drawOutlined(name, (xs[i - 1] + xs[i]) / 2, (ys[i - 1] + ys[i]) / 2 + font.getHeight() / 2,
                        Graphics.BASELINE | Graphics.HCENTER, 0x333333, 0xffffff, g);
                return;
            }
        }
    }

    /** Draws a line of the given width in the current colour, with round ends so that segments join smoothly. */
    public static void drawThickLine(int x1, int y1, int x2, int y2, int width, Graphics g)
    {
        if (width <= 1)
        {
            g.drawLine(x1, y1, x2, y2);
            return;
        }
        int length = Geometry.distance(x1, y1, x2, y2);
        // A zero-length line draws only the round cap.
        if (length > 0)
        {
            // (ox, oy) is the perpendicular to the line, scaled to half the width. From (0,0) to
            // (10,0) at width 4 it is (0, 2), so the two triangles cover y -2..2.
            int ox = -(y2 - y1) * width / (2 * length);
            int oy = (x2 - x1) * width / (2 * length);
            g.fillTriangle(x1 + ox, y1 + oy, x2 + ox, y2 + oy, x2 - ox, y2 - oy);
            g.fillTriangle(x1 + ox, y1 + oy, x1 - ox, y1 - oy, x2 - ox, y2 - oy);
        }
        g.fillArc(x1 - width / 2, y1 - width / 2, width, width, 0, 360);
        g.fillArc(x2 - width / 2, y2 - width / 2, width, width, 0, 360);
    }
}
