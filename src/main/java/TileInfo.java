/**
 * Plain data record: a position plus target map, spot, sub-level and labels.
 */
public class TileInfo{
	public String label;
	public String targetMap;
	public String bossRole;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int targetSubLevel;
	public int requiredSkill;
}
