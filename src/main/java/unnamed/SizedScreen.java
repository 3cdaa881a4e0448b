/*
 * Records the canvas width and height once, at construction. sizeChanged ignores later changes, so
 * both values stay fixed.
 */
package unnamed;

public abstract class SizedScreen extends BaseScreen {

    public final int screenWidth;
    public final int screenHeight;
    public SizedScreen() {
        super();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void sizeChanged(int w, int h) {
    }
}
