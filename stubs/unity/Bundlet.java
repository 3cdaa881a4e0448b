// Stand-in for the platform's MIDlet base class "unity.Bundlet", which no registry serves.
package unity;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Bundlet extends MIDlet {
    public static Display getDisplay(Bundlet bundlet) {
        return Display.getDisplay(bundlet);
    }
}
