import javax.microedition.lcdui.Graphics;

/**
 * The zoom marker: for a few frames after a zoom, a rectangle around the
 * cursor point shows the area that now fills the view.
 */
public final class MarkerLayer
{
    private static final int FRAMES = 4;

    private int viewWidth, viewHeight;

    private int pointX, pointY;

    private boolean growing;

    /** Frame to draw next, -1 when idle. */
    private int frame = -1;

    public MarkerLayer(int viewWidth, int viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** From half the view to the whole view around (x, y). */
    public final void zoomedIn(int x, int y)
    {
        start(x, y, true);
    }

    /** From the whole view to half of it around (x, y). */
    public final void zoomedOut(int x, int y)
    {
        start(x, y, false);
    }

    private void start(int x, int y, boolean grow)
    {
        pointX = x;
        pointY = y;
        growing = grow;
        frame = 0;
    }

    public final void paint(int scrollX, int scrollY, Graphics g)
    {
        if (frame < 0)
        {
            return;
        }
        // the share of the view, in steps from FRAMES/2FRAMES (half) to 2FRAMES/2FRAMES (whole)
        int share = FRAMES + (growing ? frame : FRAMES - frame);
        int left = pointX - pointX * share / (2 * FRAMES);
        int top = pointY - pointY * share / (2 * FRAMES);
        g.setColor(0x555555);
        g.drawRect(scrollX + left, scrollY + top, viewWidth * share / (2 * FRAMES) - 1, viewHeight * share / (2 * FRAMES) - 1);
        frame++;
        if (frame > FRAMES)
        {
            frame = -1;
        }
    }
}
