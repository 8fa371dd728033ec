/*
 * Wires the MIDlet lifecycle to one GameCanvas. The constructor builds the canvas and starts its
 * static game thread, startApp shows it, pauseApp forwards to hideNotify, and destroyApp stops the
 * thread and clears the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
	public static GameCanvas mainScreen;
	public static Display display;
	private static MIDlet thisRef;

	public final void startApp() {
		display.setCurrent(mainScreen);
	}

	public final void pauseApp() {
		if (mainScreen != null) {
			mainScreen.hideNotify();
		}
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		if (mainScreen != null) {
			GameCanvas.stopGameThread();
		}
		mainScreen = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}

	public final void exitApp() {
		destroyApp(false);
	}

	public MainMidlet() {
		thisRef = this;
		display = Display.getDisplay(this);
		try {
			mainScreen = new GameCanvas(this);
			// The thread starts in the constructor, so calling startApp again after a pause does
			// not start it a second time.
			GameCanvas.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
