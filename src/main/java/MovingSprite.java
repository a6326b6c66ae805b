/*
 * Animates one map tile kind through its SpriteFrames and walks it along a looping list of
 * waypoints. On each tick, more than 10 ms apart, it moves speed/4+1 px per axis toward the
 * current target, clamped so it never passes the target. freeze suppresses movement, so a sprite
 * drawn at many cells moves only once per pass, while the frame still advances.
 */
import javax.microedition.lcdui.Graphics;

public class MovingSprite {
  public int x;

  public int y;

  public SpriteFrame[] frames;

  public byte frameCount;

  public byte frameIndex;

  public byte stepCount;

  public byte stepIndex;

  public int[] targetX;

  public int[] targetY;

  public int[] speeds;

  private long lastStepTime;
  
  public TileMap map;
  public MovingSprite(TileMap map){
  	this.map = map;
  }

  public void draw(Graphics g, int originX, int originY, boolean freeze) {
    frames[frameIndex].drawImages(g,x+originX,y+originY);
    // Within 10 ms of the last tick the sprite is only drawn.
    if (System.currentTimeMillis() - lastStepTime <= 10)
      return;   
    lastStepTime = System.currentTimeMillis(); 
    if ((!freeze)) {
      advanceTowardTarget();
    }
    frameIndex++;
    if (frameIndex >= frameCount)
      frameIndex = 0;
  }

  public SpriteFrame getCurrentFrame() {
    return frames[frameIndex];
  }

  private void advanceTowardTarget() {
    if(stepCount <= 0) return;
    if(x > targetX[stepIndex]){
      // Example: speed 6 gives 6/4+1 = 2 px per tick; the clamp below stops it exactly on the
      // target.
      x -= speeds[stepIndex]/4 + 1;
      if(x < targetX[stepIndex])
        x = targetX[stepIndex];
    }else if(x < targetX[stepIndex]){
      x += speeds[stepIndex]/4 + 1;
      if(x > targetX[stepIndex])
        x = targetX[stepIndex];
    }
    if(y > targetY[stepIndex]){
      y -= speeds[stepIndex]/4 + 1;
      if(y < targetY[stepIndex])
        y = targetY[stepIndex];
    }else if(y < targetY[stepIndex]){
      y += speeds[stepIndex]/4 + 1;
      if(y > targetY[stepIndex])
        y = targetY[stepIndex];
    }
    // Once both axes match the target, the sprite heads for the next waypoint, wrapping to the
    // first.
    if(x == targetX[stepIndex] && y == targetY[stepIndex]){
      stepIndex++;
      if(stepIndex >= stepCount)
        stepIndex = 0;
    }
  }
}
