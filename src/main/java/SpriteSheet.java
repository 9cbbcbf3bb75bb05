/*
 * Cuts one horizontal strip image into equal-width frames and draws a chosen frame at a top-left
 * point with drawRegion, using the given transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private Image[] images;
	
	private int[] frameOffsets;
	
	public int frameWidth, frameHeight;
	
	public int frameCount;

	private int imageWidth;

	public SpriteSheet(Image image, int frameW, int frameH)
	{
		images = new Image[4];
		images[0] = image;
		
		frameWidth = frameW;
		frameHeight = frameH;
		
		imageWidth = image.getWidth();
		// Integer division drops any partial frame at the right edge; for example, a 160-pixel
		// strip with 22-pixel frames gives 7 frames.
		frameCount = imageWidth / frameWidth;
		
		frameOffsets = new int[frameCount];
		for(int i= 0; i< frameCount; i++)
		{
			frameOffsets[i] = i * frameWidth;
		}
	}
	
	/**
	 * The index must be below frameCount or the offset lookup throws; only the first image slot is
	 * drawn from.
	 */
	public final void drawFrame(int index, int x, int y, int transform, Graphics g)
	{
		g.drawRegion(images[0], 
					frameOffsets[index], 0, 
					frameWidth, frameHeight, 
					transform, 
					x, y,
					Graphics.TOP|Graphics.LEFT);
	}
}
