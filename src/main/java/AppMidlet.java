/*
 * Builds the display and GameScreen in the constructor and passes the screen twice to
 * SmsRegistration; startApp and pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet
{
	public Display display;
	
    private GameScreen canvas;

    public AppMidlet() {
    	
    	display = Display.getDisplay(this);
    	canvas = new GameScreen(this);
    	
    	new SmsRegistration(this, canvas, canvas);
    }

    

    public void startApp() {
    	
    }


    public void pauseApp() {
    }


    public void destroyApp(boolean unconditional) {
    	System.out.println("exit");
    	canvas.stop();
    }



    /**
     * Stops the canvas through destroyApp before notifyDestroyed tells the platform the MIDlet has
     * ended.
     */
    public final void exit() {
    	destroyApp(false);
    	notifyDestroyed();
    }
}
