/*
 * Holds one animation frame made of image parts, each clipped out of a sheet in GameCanvas.images,
 * plus frame-relative body and attack boxes. drawFrame places each part at its offset; for a
 * nonzero direction it mirrors both the part's position and its pixels. A sheet is loaded on first
 * use from its name with the last four characters stripped. The box getters return a new array, or
 * null when the box has zero width or height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class AnimFrame {
	public byte partCount;
	public byte[] imageIndices;
	public int offsetX;
	public int offsetY;
	public int[] drawX;
	public int[] drawY;
	public int[] srcX;
	public int[] srcY;
	public int[] partWidths;
	public int[] partHeights;
	public int attackX;
	public int attackY;
	public int attackW;
	public int attackH;
	public int bodyX;
	public int bodyY;
	public int bodyW;
	public int bodyH;

	public AnimFrame() {
	}

	public void drawFrame(Graphics g, int x, int y,int direction) {
		try{
		if (direction == 0){
			for (int index = 0; index < partCount; index++) {
				int _x = x + offsetX + drawX[index];
				int _y = y + offsetY + drawY[index];

				// A sheet is loaded on first use and then cached in the shared array.
				if (GameCanvas.images[imageIndices[index]] == null) {
					String imageName = GameCanvas.imageNames[imageIndices[index]]
						.substring(
							0,
							GameCanvas.imageNames[imageIndices[index]].length() - 4);
					
					GameCanvas.images[imageIndices[index]] = GameCanvas
						.loadImage(imageName);
				}
				// The clip limits drawing to the part's rectangle, and the whole sheet is shifted
				// by srcX/srcY so that the wanted region lands at _x, _y.
				g.setClip(_x, _y, partWidths[index], partHeights[index]);
				g.drawImage(GameCanvas.images[imageIndices[index]], _x
						- srcX[index], _y - srcY[index], 0);
			}
		}else{
			for (int index = 0; index < partCount; index++) {
				// mirror the part's position around the frame origin
				int dx = offsetX + offsetX - (drawX[index] + partWidths[index]);

				int _x = x + offsetX + dx;
				int _y = y + offsetY + drawY[index];

				if (GameCanvas.images[imageIndices[index]] == null) {
					String imageName = GameCanvas.imageNames[imageIndices[index]]
						.substring(
							0,
							GameCanvas.imageNames[imageIndices[index]].length() - 4);
					// For these image names, a mirrored draw stops and skips the remaining parts
					// while the image is unloaded.
					if(imageName.equals("8") ||imageName.equals("9") ||imageName.equals("7") )return;
					GameCanvas.images[imageIndices[index]] = GameCanvas
						.loadImage(imageName);
				}

				g.setClip(_x, _y, partWidths[index], partHeights[index]);
				g.drawRegion(GameCanvas.images[imageIndices[index]], srcX[index], srcY[index], partWidths[index], partHeights[index], Sprite.TRANS_MIRROR, _x, _y, 0);
			}
		}
		}catch(Exception e){
			System.out.println(e + "drawFrame = ");
		}
	}

	public int[] getBodyBox() {
		if (bodyW == 0 || bodyH == 0)
			return null;
		int[] box = new int[4];
		box[0] = bodyX;
		box[1] = bodyY;
		box[2] = bodyW;
		box[3] = bodyH;
		return box;
	}

	public int[] getAttackBox() {
		if (attackW == 0 || attackH == 0)
			return null;
		int[] box = new int[4];
		box[0] = attackX;
		box[1] = attackY;
		box[2] = attackW;
		box[3] = attackH;
		return box;
	}
}
