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
		// Stops the game thread before the display is cleared and the MIDlet destroyed, so the
		// loop never draws to a released screen.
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
