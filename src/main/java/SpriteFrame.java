/*
 * Draws a group of images at per-image offsets and exposes one bounds rectangle. drawImages skips
 * any image lying wholly outside the area from 0,0 to 240,320. getBounds returns a new array, or
 * null when the bounds have zero size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
	public Image[] images;
	public int[] offsetX;
	public int[] offsetY;
	public byte count;
	public byte collisionType;
	public int boundsX;
	public int boundsY;
	public int boundsWidth;
	public int boundsHeight;
	TileMap map;

	public SpriteFrame(TileMap map) {
		this.map = map;
	}

	public void drawImages(Graphics g, int x, int y) {
		// An image is kept if any part overlaps the area; at x = -30, a 40 px wide image is still
		// drawn.
		for (int index = 0; index < count; index++)
			if (((x + offsetX[index]) + images[index].getWidth()) >= 0
					&& (x + offsetX[index]) <= 240
					&& ((y + offsetY[index]) + images[index].getHeight()) >= 0
					&& (y + offsetY[index]) <= 320)
				g.drawImage(images[index], x + offsetX[index], y
						+ offsetY[index], 0);
	}

	public int[] getBounds() {
		if (boundsWidth == 0 || boundsHeight == 0)
			return null;
		int[] bounds = new int[4];
		bounds[0] = boundsX;
		bounds[1] = boundsY;
		bounds[2] = boundsWidth;
		bounds[3] = boundsHeight;
		return bounds;
	}

}
