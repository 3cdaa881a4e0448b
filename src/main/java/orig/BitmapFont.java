/*
 * Draws and measures text using glyph frames from an Archive atlas over one image, where a
 * character's frame index is its position in charset. If either resource fails to load, height
 * stays 0. drawText walks the characters through drawGlyph. With a null Graphics the same walk
 * only sums advances, which measureText and the alignment step rely on.
 */
package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   public final int height;
   private final String charset;
   private final int spacing;
   private final Archive glyphs;
   public int fixedWidth;
   public int fixedCharacter;

   public BitmapFont(String imagePath, String atlasPath, String charset, int spacing) {
      this.charset = charset;
      this.spacing = spacing;
      Image image = ImageLoader.loadImage(imagePath);
      this.glyphs = new Archive((DogGame)App.getGame());
      if(image != null && this.glyphs.load(atlasPath)) {
         this.glyphs.image = image;
         int cellW = this.glyphs.frameLeft(0, 0, false);
         int cellH = this.glyphs.frameTop(0, 0);
         this.glyphs.setCenter(cellW, cellH);
         this.glyphs.useOffsetX = false;

         for(int i = 0; i < charset.length(); ++i) {
            this.measureGlyph(charset.charAt(i));
         }

         this.height = this.glyphs.frameHeight(0);
      } else {
         this.height = 0;
      }

      // -1 matches no char, so while fixedWidth is positive every character takes the fixed
      // advance.
      this.fixedCharacter = -1;
   }

   public final int measureText(char[] text, int offset, int count) {
      return this.drawText(null, text, offset, count, 0, 0, 0);
   }

   public final int drawText(Graphics graphics, char[] text, int offset, int count, int x, int y, int align) {
      if(graphics != null) {
         switch(align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
         case Graphics.HCENTER:
            // Measures with left alignment from 0, then starts half that width further left.
            x -= this.drawText(null, text, offset, count, 0, y, Graphics.LEFT) / 2;
            break;
         case Graphics.RIGHT:
            x -= this.drawText(null, text, offset, count, 0, y, Graphics.LEFT);
         }
      }

      int advance;
      int cursorX = x;

      for(int index = offset; index < offset + count; ++index) {
         char ch = text[index];
         advance = this.drawGlyph(graphics, ch, cursorX, y);
         if(this.fixedWidth > 0 && ch != this.fixedCharacter) {
            advance = this.fixedWidth;
         }

         cursorX += advance;
      }

      // Each advance includes spacing, so the trailing one is dropped: glyph widths 5 and 6 with
      // spacing 1 advance 6 and 7 and return x+12. The result is an end position, equal to the
      // width only when x is 0.
      return cursorX - this.spacing;
   }

   public final int drawGlyph(Graphics graphics, char ch, int x, int y) {
      // Space and no-break space advance by frame 0's width without spacing and are not drawn;
      // characters not in charset advance 0.
      if(ch != 32 && ch != 160) {
         int index;
         if((index = this.charset.indexOf(ch)) == -1) {
            return 0;
         } else {
            int width = this.glyphs.frameWidth(index) + this.spacing;
            if(graphics != null) {
               this.glyphs.drawFrame(graphics, index, x, y, false);
            }

            return width;
         }
      } else {
         return this.glyphs.frameWidth(0);
      }
   }

   private int measureGlyph(char ch) {
      return this.drawGlyph(null, ch, 0, 0);
   }

   public final int getHeight() {
      return this.height;
   }
}
