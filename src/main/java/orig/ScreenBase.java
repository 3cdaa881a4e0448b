/*
 * Records the canvas size once at construction; the empty sizeChanged leaves those values
 * unchanged afterward.
 */
package orig;

public abstract class ScreenBase extends BaseCanvas
{
    public final int screenWidth;
    public final int screenHeight;

    public ScreenBase() {
        super();
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    public final void sizeChanged(final int width, final int height) {
    }
}
