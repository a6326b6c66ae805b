/*
 * Plays a sequence of AnimFrames, moving to the next frame at most once per 60 ms, and only while
 * draw is being called. Mode 0 loops, mode 1 plays once and rests on frame 0, mode 2 holds the
 * last frame, and mode 3 draws the given frame without advancing. Actor reads playing to tell when
 * an attack is over.
 */
import javax.microedition.lcdui.Graphics;

public class Animation{
	public AnimFrame[] frames;
	public int frameIndex = 0;
	public byte frameCount;
	
	long lastFrameTime = 0;
	boolean playing = true;
	public void draw(Graphics g, int x, int y,int playMode,int index,int direction ) {
		if(playMode == 3){//draw a fixed frame
		    frames[index].drawFrame(g,x, y,direction);
				return;
			}
    frames[frameIndex].drawFrame(g,x, y,direction);
	    
	    if(System.currentTimeMillis() - lastFrameTime > 60){
	      lastFrameTime = System.currentTimeMillis();
	      if(playMode == 0){//loop forever
	      frameIndex++;
	      if (frameIndex >= frameCount)
	        frameIndex = 0;
	      }else if(playMode == 1){//play once, then rest on the first frame
	      if(playing)
	        frameIndex++;
	      if (frameIndex >= frameCount)
	      {
	        frameIndex = 0;
	        playing = false;
	      }
	      }else if(playMode == 2){//play once and stay at the last frame.
	        // In mode 2, playing turns false one tick after the last frame is reached.
	        if(frameIndex < frameCount -1)
	          frameIndex++;
	        else
	          playing  = false;	      
        }
	    }
	    
	}
	public boolean isPlaying(){
		
		return this.playing;
	}
	public void reset(){
		this.frameIndex = 0;
		playing = true;
	}
	public int[] getAttackBox(){
		return frames[frameIndex].getAttackBox();
	}
	public int[] getBodyBox(){
	    return frames[frameIndex].getBodyBox();
	  }
}
