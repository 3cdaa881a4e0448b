package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unity.Bundlet;

public final class GameCanvas2 extends Canvas {

    /**
     * Constructing it makes this canvas current on the display returned for b.
     */
    public GameCanvas2(Bundlet b){
        Bundlet.getDisplay(b).setCurrent(this);
    }

    public final void paint(Graphics g){

    }
    public final void hideNotify(){

    }
    public final void showNotify(){

    }
}
