package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates AppMain, shows it and runs its frame loop.
 */
public final class AppHolder extends MIDlet {

    private static AppHolder app;

    public AppHolder() {
        app = this;
    }

    public static AppHolder getApp() {
        return app;
    }

    public static AppHolder getInstance() {
        return app;
    }

    public static AppMain getMain() {
        return (AppMain) AppMain.instance;
    }

    /** The first call creates AppMain and starts its loop; a later call resumes it. */
    public final void startApp() {
        if (AppMain.instance == null) {
            AppMain main = new AppMain();
            Display.getDisplay(this).setCurrent(main);
            main.start();
        } else {
            AppMain.instance.start();
        }
    }

    public final void pauseApp() {
        AppMain.instance.pause();
    }

    /** Stops the loop, which saves and then ends the MIDlet. */
    public final void destroyApp(boolean unconditional) {
        AppMain.instance.stop();
    }
}
