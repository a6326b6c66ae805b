/**
 * Plain data record; every field is public and unchecked.
 */
public class TileInfo{
	public String label;
	public String fileName;
	public String altText;
	public int x;
	public int y;
	public int width;
	public int height;
	public int frameIndex;
	public int duration;
}
