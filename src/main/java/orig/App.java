package orig;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It holds the one DogGame canvas, whose thread runs the game.
 */
public final class App extends MIDlet
{
    private static App instance;
    private DogGame canvas;

    public App() {
        super();
        instance = this;
    }

    public static App getMidlet() {
        return instance;
    }

    public static App getApp() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public static TextFactory getScreen() {
        return DogGame.instance;
    }

    public static TextFactory getCurrentScreen() {
        return DogGame.instance;
    }

    public static TextFactory getGame() {
        return DogGame.instance;
    }

    public static TextFactory getCanvas() {
        return DogGame.instance;
    }

    /**
     * The first call creates the canvas and starts its thread; later calls resume it.
     */
    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new DogGame();
            Display.getDisplay(this).setCurrent(this.canvas);
        }
        this.canvas.start();
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.suspend();
        }
    }

    /**
     * Stopping saves progress and options. The loop then ends and calls notifyDestroyed.
     */
    public void destroyApp(final boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }
}
