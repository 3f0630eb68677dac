/*
 * MIDlet lifecycle hooks: starting shows the GameCanvas and resumes play, pausing pauses it,
 * destroying just signals destruction.
 */
import javax.microedition.midlet.MIDlet;

public class JJSeedKuba extends MIDlet {
	GameCanvas canvas = new GameCanvas(this);
	
	protected final void startApp() {	
		canvas.showCanvas();
		canvas.resumeGame();
	}
	protected final void pauseApp() {
		notifyPaused();
		canvas.pauseGame();
	}
	
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();		
	}
	
}
