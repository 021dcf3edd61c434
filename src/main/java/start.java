/*
 * The MIDlet entry point creates the GameEngine and gives it this MIDlet, gives it again on start
 * if the engine is not initialized, passes the display, and shuts the engine down on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start
        extends MIDlet {

    public start() {
        engine = new GameEngine();
        engine.setMidlet(this);
    };

    public void startApp() {
        if( !engine.initialized )
            engine.setMidlet(this);
        engine.setDisplay(display);
    };

    public void pauseApp() {
    };

    public void destroyApp(boolean destroy) {
        engine.shutdown();
    };

    GameEngine engine;
    Display    display = Display.getDisplay(this);
}
