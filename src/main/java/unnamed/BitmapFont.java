/*
 * Draws and measures text with glyphs cut from one sprite sheet, using each character's position
 * in the charset string as its frame index. measure and drawText share one loop: a null Graphics
 * only sums widths, so a centred or right-aligned draw first measures the text and then shifts x
 * back by half or all of that width. Each glyph advances the pen by its frame width plus spacing,
 * and one trailing spacing is taken off the total.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public final int lineHeight;
    private final String charset;
    private final int spacing;
    private final FrameSet glyphs;
    private int fixedWidth;
    public int fallbackChar;

    public BitmapFont(String imagePath, String framesPath, String charset, int spacing) {
        this.charset = charset;
        this.spacing = spacing;
        final Image img = ResourceLoader.loadImage(imagePath);
        glyphs = new FrameSet(AppHolder.getMain());
        // If the image or the frame data fails to load, the glyph setup is skipped and the line
        // height is 0.
        if (img != null && glyphs.loadFrames(framesPath)) {
            glyphs.sheet = img;
            int x = glyphs.computeX(0, 0, false);
            int y = glyphs.computeY(0, 0);
            glyphs.offsetAll(x, y);
            glyphs.transformEnabled = false;
            for (int i = 0; i < charset.length(); i++) {
                charWidth(charset.charAt(i));
            }

            // Line height comes from frame 0 alone.
            lineHeight = glyphs.getFrameHeight(0);
        } else {
            lineHeight = 0;
        }
        fallbackChar = -1;
    }

    /**
     * Compute width of given text.
     */
    public final int measure(char[] text, int offset, int length) {
        return drawText(null, text, offset, length, 0, 0, 0);
    }

	public final int drawText(Graphics graphics, char[] text, int offset, int length, int x, int y, int anchor) {
        int penX;
        if (graphics != null) {
            switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                case Graphics.HCENTER:
                    // Example: text 40 wide drawn HCENTER at x 100 starts at 80.
                    penX = drawText(null, text, offset, length, 0, y, Graphics.LEFT) / 2;
                    x -= penX;
                    break;
                case Graphics.RIGHT:
                    penX = drawText(null, text, offset, length, 0, y, Graphics.LEFT);
                    x -= penX;
                    break;
                default:
            }
        }
        penX = x;
        for (int i = offset; i < offset + length; i++) {
            char c = text[i];
            int w = drawChar(graphics, c, penX, y);
            // A positive fixedWidth replaces each glyph's width except for the fallback character,
            // and fallbackChar -1 matches no char.
            if (fixedWidth > 0 && c != fallbackChar) {
                w = fixedWidth;
            }

            penX += w;
        }

        // Example: glyphs 5 and 6 wide with spacing 1 advance the pen by 6 and 7, so drawing from
        // x 0 returns 12. With length 0 the result is x minus spacing.
        return penX - spacing;
	}

    /**
     * Draw a single char at given position, and return its width. If g is null, nothing is drawn, and width of character is returned.
     */
    private int drawChar(Graphics g, char ch, int px, int py) {
        // Plain and non-breaking spaces draw nothing and advance by frame 0's width, with no
        // spacing added.
        if (ch != ' ' && ch != '\u00A0') {
            int idx = charset.indexOf(ch);
            // Characters missing from the charset draw nothing and take no width.
            if (idx == -1) {
                return 0;
            } else {
                int w = glyphs.getFrameWidth(idx) + spacing;
                if (g != null) {
                    glyphs.drawFrame(g, idx, px, py, false);
                }

                return w;
            }
        } else {
            return glyphs.getFrameWidth(0);
        }
    }

    private int charWidth(char c) {
        return drawChar(null, c, 0, 0);
    }

    public final int getLineHeight() {
        return lineHeight;
    }
}
