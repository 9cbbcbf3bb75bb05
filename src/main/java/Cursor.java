import javax.microedition.lcdui.Graphics;

public final class Cursor
{
	private GameScreen canvas;

	private boolean dirty;
	
	public boolean visible;

	public boolean enabled;

	public int x, y;

	private int lastX, lastY;

	public Cursor(GameScreen g)
	{
		canvas = g;
		
		// Minus one never matches a real position, so the first paint counts as a move.
		lastX = lastY = -1;
		x = canvas.width / 2;
		y = canvas.height / 2;
		
		visible = true;
		enabled = true;
	}

	public final void move(int deltaX, int deltaY)
	{
		if (!enabled)
		{
			return;
		}

		x += deltaX;
		y += deltaY;

		// Keep the cursor inside the view and scroll the map when it hits an edge
		if (x < 10)
		{
			x = 10;
			// Hitting an edge scrolls the map by one row height per move while the cursor stays
			// clamped.
			canvas.map.pan(-Fonts.rowHeight, 0);
		}
		else if (x > canvas.map.viewWidth - 10)
		{
			x = canvas.map.viewWidth - 10;
			canvas.map.pan(Fonts.rowHeight, 0);
		}

		if (y < 10)
		{
			y = 10;
			canvas.map.pan(0, -Fonts.rowHeight);
		}
		else if (y > canvas.map.viewHeight - 10)
		{
			y = canvas.map.viewHeight - 10;
			canvas.map.pan(0, Fonts.rowHeight);
		}
		
		// Screen position plus scroll offset gives the map pixel that toMapX and toMapY convert
		// for the label.
		int x = canvas.map.toMapX(canvas.map.scrollX + this.x);
		int y = canvas.map.toMapY(canvas.map.scrollY + this.y);
		
		canvas.leftLabel = "" + x + "," + y;
	}
	
	public final void setPosition(int x, int y)
	{
		// Resetting the last position makes the next paint count as a move, so onPointerAt fires
		// again a frame later.
		lastX = lastY = -1;
		
		this.x = x;	this.y = y;
		
		x = canvas.map.toMapX(canvas.map.scrollX + this.x);
		y = canvas.map.toMapY(canvas.map.scrollY + this.y);
		
		canvas.leftLabel = "" + x + "," + y;
	}

	/** Shifts the cursor on the screen so that it stays over the same map point. */
	public final void scroll(int deltaX, int deltaY)
	{
		x += deltaX;
		y += deltaY;
	}

	public final void paint(Graphics g)
	{
		if (!visible)
		{
			return;
		}
		
		g.setClip(0, 0, canvas.map.viewWidth, canvas.map.viewHeight);
		g.setColor(0x555555);
		g.drawLine(x, y - 15, x, y + 15);
		g.drawLine(x - 15, y, x + 15, y);
		g.drawRect(x - 5, y - 5, 10, 10);

		// Notify the map once the cursor has stayed in place for a frame
		if (lastX != x || lastY != y)
		{
			lastX = x;
			lastY = y;

			dirty = true;
		}
		else if (dirty)
		{
			// Clearing the flag reports each resting position only once.
			dirty = false;

			canvas.map.onPointerAt(x, y);
		}
	}
}
