/*
 * Draws a map made of three byte layers of the same size: tiles, groundTiles and topTiles. A
 * nonzero code n draws sprites[n-1], and 0 draws nothing. drawFirstLayer computes the visible
 * window, clears the drawn flags and draws tiles. drawGroundAndTopLayers then draws every ground
 * cell, followed by top tiles in that same window, so it relies on drawFirstLayer having run first
 * that frame. The first draw of each sprite in a pass passes freeze false and moves it; later
 * draws pass true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public String[] imageFiles;
	public byte mapWidth;
	public byte mapHeight;
	public int doorCount = 0;
	public MovingSprite[] sprites;
	public byte[][] tiles;
	public byte[][] topTiles;
	public byte[][] groundTiles;
	public boolean[] drawn;
	/**
	 * The map starts scrolled 40 px to the left.
	 */
	public int offsetX = -30 - 10;
	public int offsetY = 0;
	public int firstCol;
	public int firstRow;
	public int lastCol;
	public int lastRow;
	public Image[] images;
	public TileInfo[] doors;
	public byte[][] spawnTiles;
	public TileMap() {
	}

	public void drawFirstLayer(Graphics g) {
		// Visible window in tiles of 16 px, padded four tiles back so sprites drawn from earlier
		// cells still show. With offsetX = -40 it starts at column 2 - 4, clamped to 0.
		firstCol = -offsetX / GameCanvas.TILE_SIZE - 4;
		if (firstCol < 0)
			firstCol = 0;
		firstRow = -offsetY / GameCanvas.TILE_SIZE - 4;
		if (firstRow < 0)
			firstRow = 0;
		// The window is 20 columns by 25 rows from the padded start, cut at the map edge.
		lastCol = firstCol + 20;
		if (lastCol > mapWidth)
			lastCol = mapWidth;

		lastRow = firstRow + 25;
		if (lastRow > mapHeight)
			lastRow = mapHeight;

		// only the first draw of a sprite in a pass moves it along its path
		for (int index = 0; index < drawn.length; index++)
			drawn[index] = false;
		try {
			for (int row = firstRow; row < lastRow; row++)
				for (int col = firstCol; col < lastCol; col++) {
					byte tile = tiles[row][col];
					// Cells whose tile matches groundTiles are skipped here, since drawGroundAndTopLayers
					// draws them from groundTiles.
					if (tile != 0 && groundTiles[row][col] != tiles[row][col]) {
						int x = col * GameCanvas.TILE_SIZE + offsetX;
						int y = row * GameCanvas.TILE_SIZE + offsetY + GameCanvas.shakeOffset;
						sprites[tile - 1].draw(g, x, y, drawn[tile - 1]);
						if (!drawn[tile - 1])
							drawn[tile - 1] = true;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error in drawMap0" + e);
		}

	}

	/**
	 * Strips the last four characters of the file name before loading.
	 */
	public void loadImage(int index) {
		String imageFile = imageFiles[index].substring(0,
				imageFiles[index].length() - 4);
		this.images[index] = GameCanvas.loadImage(imageFile);
	}

	public void drawGroundAndTopLayers(Graphics g) {
		// The ground layer is drawn across the whole map, not just the visible window.
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (groundTiles[row][col] > 0) {
					int x = col * GameCanvas.TILE_SIZE + offsetX;
					int y = row * GameCanvas.TILE_SIZE + offsetY;
					sprites[groundTiles[row][col] - 1].draw(g, x, y
							+ GameCanvas.shakeOffset, drawn[groundTiles[row][col] - 1]);
					if (!drawn[groundTiles[row][col] - 1])
						drawn[groundTiles[row][col] - 1] = true;
				}
			}
		}
		try {
			for (int row = firstRow; row < lastRow; row++) {

				for (int col = firstCol; col < lastCol; col++) {
					// Top cells that match the ground layer are skipped, since the loop above has
					// already drawn them.
					if (topTiles[row][col] != 0 && groundTiles[row][col] != topTiles[row][col]) {
						int x = col * GameCanvas.TILE_SIZE + offsetX;
						int y = row * GameCanvas.TILE_SIZE + offsetY;
						
						sprites[topTiles[row][col] - 1].draw(g, x, y
								+ GameCanvas.shakeOffset, drawn[topTiles[row][col] - 1]);
						if (!drawn[topTiles[row][col] - 1])
							drawn[topTiles[row][col] - 1] = true;
						
					}
				}
			}
		} catch (Exception e) {
			System.out.println("error in drawMap1" + e);
		}
	}
}
