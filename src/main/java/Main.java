/*
 * MIDlet entry point: builds the display and game canvas at construction, shows the canvas on
 * start, and signals destruction when asked.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private Display display = Display.getDisplay(this);
    public GameCanvas canvas = new GameCanvas(this, display);

    public Main() {
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
