/*
 * Draws a row of 22-pixel buttons along the bottom of the screen and maps taps on it to key codes
 * stored on the GameScreen; paint redraws only while dirty is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Toolbar
{
	private GameScreen canvas;

	private SpriteSheet buttons;

	private int top;

	private int left;

	private int buttonSize;

	private int width;
	
	private boolean extraVisible;

	private int lastButtonX;
	
	public boolean dirty;

	public Toolbar(GameScreen g)
	{
		canvas = g;

		width = canvas.width;
		
		lastButtonX = width - 22;

		buttonSize = 22;
		left = 0;
		top = canvas.height - 22;

		buttons = new SpriteSheet(ResourceLoader.loadImage("/button.png"), 22,22);
		
		dirty = true;
	}

	public final void paint(Graphics g)
	{
		int x = left;
		
		if(!dirty)
		{
			return;
		}
		dirty = false;
		
		// Frames 0 to 5 are the fixed buttons, frame 7 fills the remaining width, and frame 6 is
		// drawn over the last slot when the extra button is visible.
		for(int i= 0; i< 6; i++)
		{
			buttons.drawFrame(i, x, top, 0, g);
			x += buttonSize;
		}
		while (x < width)
		{
			buttons.drawFrame(7, x, top, 0, g);
			x += buttonSize;			
		}
		if (extraVisible)
		{
			buttons.drawFrame(6, lastButtonX, top, 0, g);
		}
		
		System.out.println("draw toolbar");
	}
	
	public final void setExtraVisible(boolean b)
	{
		extraVisible = b;
		dirty = true;
	}

	public final boolean handleTouch(int x, int y)
	{
		if (x < left || y < top || x >= left +width || y >= top + buttonSize)
		{
			return false;
		}

		// Translate the touched button into the key code it stands for
		switch (x / buttonSize)
		{
		case 2:
			canvas.keyCode = Canvas.KEY_NUM1;
			break;
		case 3:
			canvas.keyCode = Canvas.KEY_NUM3;
			break;
		case 4:
			canvas.keyCode = Canvas.KEY_NUM7;
			break;
		case 5:
			canvas.keyCode = Canvas.KEY_NUM9;
			break;
		case 0:
		case 1:
			// left soft key
			canvas.keyCode = -6;
			break;
		default:
			// Other columns act as the right soft key only if the extra button is shown and the
			// tap reaches its slot; the tap is consumed either way.
			if (extraVisible && x >= lastButtonX)
			{
				// right soft key
				canvas.keyCode = -7;
			}
			break;
		}
		
		return true;
	}
}
