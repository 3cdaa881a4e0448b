/*
 * A canvas that makes itself the MIDlet's current display when it is built, while its painting and
 * visibility callbacks do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas {

    public GameCanvas2(MIDlet b){
        Display.getDisplay(b).setCurrent(this);
    }

    public final void paint(Graphics g){

    }
    public final void hideNotify(){

    }
    public final void showNotify(){

    }
}
