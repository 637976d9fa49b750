/*
 * MIDlet entry point that builds the game canvas once, on the first startApp, and shows it; later
 * starts reuse that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PirateInvasion128 extends MIDlet {
	private GameScreen canvas;
	private Display display;

    public void startApp() {
        if (canvas == null) {
        	canvas = new GameScreen(this);
        }
        display = Display.getDisplay(this); 
        display.setCurrent(canvas);  
    }
    
    /**
     * Relies on display, which startApp sets.
     */
    public void vibra(int duration) {
    	display.vibrate(duration);
    }
    
    public void pauseApp() {
    }
    
    
    public void destroyApp(boolean unconditional) {
    	canvas = null;
        System.gc();
    }
}
