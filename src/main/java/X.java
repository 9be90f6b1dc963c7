/*
 * Shows one shared Game canvas, built and given its background on its first start; destroyApp
 * stops its music, and quitApp ends the app through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet {
    public static X instance;
    public static Game canvas = null;

    public X() {
        instance = this;
    }

    public void startApp() {
        // Only the first start builds the canvas, and later starts reuse it.
        if (canvas == null) {
            canvas = new Game();
        	try {
        		// If the image fails to load, the error is ignored and Game.background stays
        		// unchanged.
        		Game.background = Image.createImage("/pow.png");
        	} catch (Throwable t) {
        	}
        }
        Display.getDisplay(instance).setCurrent(canvas);
        
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopMusic();
        }
    }

    public static void quitApp() {
        System.err.println("quitApp() - in");
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        System.err.println("quitApp() - out");
    }
}
