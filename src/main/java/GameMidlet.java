import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
	static GameMidlet instance;
	public GameCanvas gameCanvas;
	private static Display display;
	/**
	 * Builds the canvas and shows it here, so startApp has nothing left to do.
	 */
	public GameMidlet(){
       instance = this;
       gameCanvas = new GameCanvas(instance);
			 gameCanvas.setFullScreenMode(true);
		  
       display = Display.getDisplay(instance);
       display.setCurrent(gameCanvas);
	}
	public void startApp(){
		
	}
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
	}
	public void exit(){
		// run() calls this once its loop has ended; the thread's reference is dropped before the
		// display is cleared and the MIDlet destroyed.
		gameCanvas.stopThread();
		display.setCurrent((Displayable)null);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	  System.gc();
	  System.gc();
	}
	public static void setScreen(Displayable d){
		display.setCurrent(d);
	}
}
