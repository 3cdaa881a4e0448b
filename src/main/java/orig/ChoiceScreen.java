/*
 * Lays out and paints a menu screen whose layout is chosen by the TileMap's getStride() code.
 * layoutMenu sets itemY, the bottom of the item or text area, which drawState and paintItems then
 * measure against. layoutMenu also calls popScroll and pushScroll for the inherited scroll setup.
 * drawState paints a background, a header box of labels, then either wrapped text through
 * drawLines or the item list through paintItems, plus scroll markers and soft keys, and always
 * ends with the two side frames. paintBackground scrolls a tiled image by advancing bgOffsetX and
 * bgOffsetY on each call.
 */
package orig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ChoiceScreen extends ScoreMenu {
   /**
    * Bottom edge, in pixels from the top, of the area left for items or text. layoutMenu sets it,
    * and drawState reads it to centre text and passes it to paintItems as the list height.
    */
   public int itemY;

   /**
    * Sets itemY, the bottom of the item area: screenHeight minus the label block, one font line
    * and any banner or rank lines. With font height 12, two labels and screenHeight 320, case -3
    * gives 320 - 12 - 30 = 278.
    */
   public final void layoutMenu(TileMap m, int previousStride) {
      int bannerHeight = 0;
      int lineHeight = 0;
      int labelsHeight = 0;
      // Strides with no case here, such as -1, -6 and -7, leave itemY at its previous value.
      switch(m.getStride()) {
      case -10:
      case -3:
         // Each label takes one font line plus a 3-pixel gap, and with no labels the block is 0:
         // three labels at height 10 give 30 + 9 = 39.
         labelsHeight = m.getLabels() == null?0:this.getMenuFont().height * m.getLabels().length + 3 * m.getLabels().length;
         lineHeight = this.getMenuFont().height;
         this.itemY = this.screenHeight - lineHeight - labelsHeight;
         break;
      case -9:
      case -8:
         labelsHeight = m.getLabels() == null?0:this.getMenuFont().height * m.getLabels().length + 3 * m.getLabels().length;
         int rankHeight = 0;
         if(m.getStride() == -9) {
            // Rank lines are reserved only for -9, the only stride for which drawState draws
            // them.
            rankHeight = super.rankLines.length * (this.getMenuFont().height + 3);
         }

         lineHeight = this.getMenuFont().height;
         this.itemY = this.screenHeight - labelsHeight - lineHeight - rankHeight;
         break;
      case -5:
      case -4:
      case -2:
         // The banner height, plus a 3-pixel gap, is reserved only when loadBanner() returns an
         // image.
         if((m.getStride() == -2 || m.getStride() == -4 || m.getStride() == -5) && this.loadBanner() != null) {
            bannerHeight = this.loadBanner().getHeight() + 3;
         }

         // This label block counts one extra 3-pixel gap, matching the boxHeight that drawState
         // fills: two labels at height 12 give 24 + 9 = 33.
         labelsHeight = (m.getLabels() == null?0:m.getLabels().length * this.getMenuFont().height + (m.getLabels().length + 1) * 3);
         lineHeight = this.getMenuFont().height;
         this.itemY = this.screenHeight - labelsHeight - lineHeight - bannerHeight;
      }

      // popScroll runs only when the previous stride was outside -1, -2, -4 and -5. Those are the
      // same codes for which pushScroll() is skipped below, so popScroll follows only a layout that
      // called pushScroll().
      if(previousStride != -1 && previousStride != -2 && previousStride != -4 && previousStride != -5) {
         this.popScroll();
      }

      if(m.getStride() != -1 && m.getStride() != -2 && m.getStride() != -4 && m.getStride() != -5) {
         // One font line is left above and below the list for the scroll markers. With itemY 278
         // and height 12 the list gets 254 pixels, with rows spaced 15 apart.
         int listHeight = this.itemY - 2 * this.getMenuFont().height;
         this.pushScroll(listHeight, m.rowCount(), this.getMenuFont().height + 3, 0, false);
      }

   }

   /**
    * Paints one frame for the map's stride; a stride with no case paints only the side frames. The
    * state value 55, 56 or 57 switches to the tiled background and, for the list strides, leaves
    * the header box unfilled.
    */
   public final void drawState(Graphics g, TileMap m, int state) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      switch(m.getStride()) {
      case -10:
      case -3: {
         this.paintBackground(g, state);
         int top = 0;
         if(m.getLabels() != null) {
            int count = m.getLabels().length;
            int boxHeight = count * this.getMenuFont().height + (count + 1) * 3;
            g.setColor(13415083);
            g.fillRect(0, 0, this.screenWidth, boxHeight);
            g.setColor(9857132);
            g.fillRect(0, boxHeight, this.screenWidth, 3);
            // top works out equal to boxHeight, count * (height + 3) + 3, so the text area starts
            // at the 3-pixel rule under the box: two labels at height 12 give 33.
            top = m.getLabels().length * (this.getMenuFont().height + 3) + 3;
            g.setColor(16777215);
            int labelY = 3;

            for(int i = 0; i < m.getLabels().length; ++i) {
               this.getMenuFont().drawText(g, m.getLabels()[i], 0, m.getLabels()[i].length, this.screenWidth / 2, labelY, Graphics.TOP | Graphics.HCENTER);
               labelY += this.getMenuFont().height + 3;
            }
         }

         int textHeight;
         // The text block is capped at getVisibleRows() lines, with no trailing gap. With 5 lines, a step
         // of 3 and height 12 it is 3 * 15 - 3 = 42.
         if(m.getFrames()[0].length > this.getVisibleRows()) {
            textHeight = this.getVisibleRows() * (this.getMenuFont().height + 3) - 3;
         } else {
            textHeight = m.getFrames()[0].length * (this.getMenuFont().height + 3) - 3;
         }

         // The text block is centred between top and itemY: with top 33, itemY 278 and textHeight
         // 42 it starts at 33 + 118 = 151.
         int textY = top + (this.itemY - textHeight) / 2;
         drawLines(g, this.getMenuFont(), m.getFrames()[0], 0, textY, this.screenWidth, this.getFirstRow(), this.getVisibleRows(), true);
         int arrowWidth = this.getMenuFont().measureText(this.upMarker(), 0, this.upMarker().length);
         int arrowX = this.screenWidth - arrowWidth;
         int upY = top;
         // The down marker sits one font line above itemY, shifted down by top like the text
         // block.
         int downY = this.itemY - this.getMenuFont().height + top;
         // The up marker is drawn only while isAtStart() is false, and the down marker only
         // while isAtEnd() is false.
         if(!this.isAtStart()) {
            this.getMenuFont().drawText(g, this.upMarker(), 0, this.upMarker().length, arrowX, upY, Graphics.TOP | Graphics.LEFT);
         }

         if(!this.isAtEnd()) {
            this.getMenuFont().drawText(g, this.downMarker(), 0, this.downMarker().length, arrowX, downY, Graphics.TOP | Graphics.LEFT);
         }

         this.drawSoftKeys(g, (char[])this.leftCommand, (char[])this.rightCommand);
         break;
      }
      case -9:
      case -8:
      case -5:
      case -4:
      case -2: {
         this.paintBackground(g, state);
         int top = 0;
         // Strides -8 and -9 start the labels 3 pixels down. The other list strides start 4 pixels
         // below the subclass's getHeaderHeight().
         if(m.getStride() == -8 || m.getStride() == -9) {
            top = top + 3;
         } else {
            top = 4 + this.getHeaderHeight();
         }

         if(m.getLabels() != null) {
            // In states 55, 56 and 57 the box is skipped, so the labels are drawn straight over
            // the tiled background.
            if(state != 55 && state != 57 && state != 56) {
               int count = m.getLabels().length;
               int boxHeight = count * this.getMenuFont().height + (count + 1) * 3;
               g.setColor(13415083);
               g.fillRect(0, 0, this.screenWidth, boxHeight);
               g.setColor(9857132);
               g.fillRect(0, boxHeight, this.screenWidth, 3);
            }

            g.setColor(16777215);

            for(int i = 0; i < m.getLabels().length; ++i) {
               this.getMenuFont().drawText(g, m.getLabels()[i], 0, m.getLabels()[i].length, this.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
               top += this.getMenuFont().height + 3;
            }
         }

         if(m.getFrames() != null) {
            // itemY is passed as paintItems' height, so the list runs from below the labels down
            // to that limit.
            this.paintItems(g, 0, top, this.itemY, m, this.screenWidth);
         }

         if(m.getStride() == -9) {
            g.setColor(16777215);
            // Rank lines start at itemY - 3 below the end of the label block and step down by one
            // font line plus 3.
            int rankY = top + (this.itemY - 3);

            for(int i = 0; i < super.rankLines.length; ++i) {
               this.getMenuFont().drawText(g, super.rankLines[i], 0, super.rankLines[i].length, this.screenWidth / 2, rankY, Graphics.TOP | Graphics.HCENTER);
               rankY += this.getMenuFont().height + 3;
            }
         }

         this.drawSoftKeys(g, (char[])this.leftCommand, (char[])this.rightCommand);
         break;
      }
      case -7: {
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // The anchor is the top-left corner, so half the icon size is subtracted to centre it.
         g.drawImage(super.icon, this.screenWidth / 2 - super.icon.getWidth() / 2, this.screenHeight / 2 - super.icon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
         if(super.promptVisible) {
            // The prompt is placed by counting whole font lines up from the screen bottom: two
            // lines at height 12 on a 320-pixel screen start at 296.
            int textY = this.screenHeight - this.getMenuFont().height * m.getFrames()[0].length;
            drawLines(g, this.getMenuFont(), m.getFrames()[0], 0, textY, this.screenWidth, this.getFirstRow(), this.getVisibleRows(), true);
         }

         this.drawSoftKeys(g, (char[])this.leftCommand, (char[])this.rightCommand);
         break;
      }
      case -6: {
         g.drawImage(this.getLogoImage(), this.screenWidth / 2 - this.getLogoImage().getWidth() / 2, this.screenHeight / 2 - this.getLogoImage().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
         int top = 3 + this.getHeaderHeight();
         // Text starts halfway down the space below the header: a header of 20 on a 320-pixel
         // screen gives top 23 and textY 23 + 148 = 171.
         int textY = top + (this.screenHeight - top) / 2;
         drawLines(g, this.getMenuFont(), m.getFrames()[0], 0, textY, this.screenWidth, this.getFirstRow(), this.getVisibleRows(), true);
         this.drawSoftKeys(g, (char[])this.leftCommand, (char[])this.rightCommand);
         break;
      }
      default:
         break;
      }

      // The two side frames are painted for every stride, including unmatched ones.
      ScoreMenu.paintRightFrame(g, state);
      ScoreMenu.paintLeftFrame(g, state);
   }

   public abstract int getHeaderHeight();

   public abstract Image getLogoImage();

   /**
    * States 55, 56 and 57 tile GameScene.tileImage from the top-left corner without moving it.
    * Other states draw the scrolling menuImage() or, when it is null, a flat fill.
    */
   public final void paintBackground(Graphics g, int state) {
      if(state == 55 || state == 57 || state == 56) {
         for(int tileY = 0; tileY < this.screenHeight; tileY += GameScene.tileImage.getHeight()) {
            for(int tileX = 0; tileX < this.screenWidth; tileX += GameScene.tileImage.getWidth()) {
               g.drawImage(GameScene.tileImage, tileX, tileY, 0);
            }
         }

      } else {
         if(this.menuImage() != null) {
            Image image = this.menuImage();
            if(image != null) {
               int width = image.getWidth();
               int height = image.getHeight();

               // Tiles the menu image and scrolls it one pixel per frame in both directions
               for(int col = -1; col <= this.screenWidth / width; ++col) {
                  for(int row = -1; row <= this.screenHeight / height; ++row) {
                     g.drawImage(image, width * col + this.bgOffsetX, height * row + this.bgOffsetY, Graphics.TOP | Graphics.LEFT);
                  }
               }

               // Each offset wraps back to 0 on reaching the image size, so it stays between 0 and
               // the width or height minus 1.
               ++this.bgOffsetX;
               if(this.bgOffsetX >= width) {
                  this.bgOffsetX = 0;
               }

               ++this.bgOffsetY;
               if(this.bgOffsetY >= height) {
                  this.bgOffsetY = 0;
               }
            }
         } else {
            g.setColor(12878977);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         }

      }
   }

   /**
    * Current pixel shift of the scrolling background. paintBackground advances it by one on each
    * call.
    */
   public int bgOffsetX;
   public int bgOffsetY;

   /**
    * Draws every row of m.getFrames() as centred lines, starting one font line below y and clipped
    * to the list area. The list is shifted so the current or inserted row stays in view, and up
    * and down markers are drawn at the area's top and bottom.
    */
   public final void paintItems(Graphics g, int x, int y, int height, TileMap m, int width) {
      int listHeight = height - 2 * this.getMenuFont().height;
      int itemTop = y + this.getMenuFont().height;
      boolean showUp = false;
      boolean showDown = false;
      int visibleRows;
      // In menuState 40 the clip keeps one font line free above and below and holds only whole
      // rows. With height 278 and font 12, 16 rows fit and the clip is 16 * 15 - 3 = 237 high.
      // Otherwise the clip covers the full height from y.
      if(this.menuState == 40) {
         visibleRows = listHeight / (this.getMenuFont().height + 3);
         g.clipRect(x, itemTop, width, visibleRows * (this.getMenuFont().height + 3) - 3);
      } else {
         visibleRows = height / (this.getMenuFont().height + 3);
         g.clipRect(x, y, width, height);
      }

      if(m.getStride() != -8 && m.getStride() != -9) {
         if(m.rowCount() > visibleRows) {
            int total = m.getRowOffset();
            // offset converts getRowOffset() rows into pixels. Take height 12, 16 visible rows, 30
            // rows and a row offset of 20: offset is 300, which is past half the list (127).
            // firstRow is then 12 and scroll is 180 for a one-line entry. That is under maxScroll
            // 210, so the list moves up 180.
            int offset = (this.getMenuFont().height + 3) * total;
            showDown = true;
            showUp = true;
            // Scroll so that the current entry stays near the middle of the list
            if(offset > listHeight / 2) {
               int firstRow = total - visibleRows / 2;
               int halfEntry = (m.getFrames()[m.getCurrent()].length - 1) * (this.getMenuFont().height + 3) / 2;
               int scroll = (this.getMenuFont().height + 3) * firstRow + halfEntry;
               int maxScroll = (m.rowCount() - visibleRows) * (this.getMenuFont().height + 3);
               if(scroll < maxScroll) {
                  itemTop -= scroll;
               } else {
                  itemTop -= maxScroll;
               }
            }
         }
      } else {
         // For -8 and -9 the scroll comes from getScrollOffset(), and the markers follow isAtStart() and
         // isAtEnd().
         int rows = listHeight / (this.getMenuFont().height + 3);
         // clipRect intersects with the clip set above, so the smaller of the two areas is the one
         // that applies.
         g.clipRect(x, itemTop, width, rows * (this.getMenuFont().height + 3) - 3);
         itemTop -= this.getScrollOffset();
         if(!this.isAtStart()) {
            showUp = true;
         }

         if(!this.isAtEnd()) {
            showDown = true;
         }
      }

      for(int row = 0; row < m.getFrames().length; ++row) {
         // Only stride -2 highlights the current row. Strides -8 and -9 highlight row insertIndex
         // - 1 instead, so an insertIndex of 0 highlights nothing.
         boolean selected = m.getCurrent() == row && m.getStride() == -2;
         if(m.getStride() == -8 || m.getStride() == -9) {
            selected = row == super.insertIndex - 1;
         }

         int maxWidth = 0;

         for(int line = 0; line < m.getFrames()[row].length; ++line) {
            maxWidth = Math.max(maxWidth, this.getMenuFont().measureText(m.getFrames()[row][line], 0, m.getFrames()[row][line].length));
         }

         // The highlight fills one font line per text line, with no gaps between lines. Rules are
         // drawn 2 pixels above the row and 1 pixel below its last fill.
         if(selected) {
            int lineHeight = this.getMenuFont().height;
            int lineY = itemTop;
            g.setColor(14857611);

            for(int line = 0; line < m.getFrames()[row].length; ++line) {
               g.fillRect(0, lineY, this.screenWidth, lineHeight);
               lineY += this.getMenuFont().height;
            }

            g.drawLine(0, itemTop - 2, this.screenWidth, itemTop - 2);
            g.drawLine(0, lineY + 1, this.screenWidth, lineY + 1);
         }

         g.setColor(selected?0:16777215);
         int textY = itemTop;

         for(int line = 0; line < m.getFrames()[row].length; ++line) {
            this.getMenuFont().drawText(g, m.getFrames()[row][line], 0, m.getFrames()[row][line].length, this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += this.getMenuFont().height;
         }

         // Lines inside a row are stacked at the plain font height, but the next row starts after
         // the row's line count times height + 3.
         itemTop += m.getFrames()[row].length * (this.getMenuFont().height + 3);
      }

      // The clip is reset so the markers can be drawn outside the list area, right-aligned at y
      // and at y + height minus one font line.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      if(showUp) {
         int arrowX = x + width - this.getMenuFont().measureText(this.upMarker(), 0, this.upMarker().length);
         this.getMenuFont().drawText(g, this.upMarker(), 0, this.upMarker().length, arrowX, y, Graphics.TOP | Graphics.LEFT);
      }

      if(showDown) {
         int arrowX = x + width - this.getMenuFont().measureText(this.downMarker(), 0, this.downMarker().length);
         int arrowY = y + height - this.getMenuFont().height;
         this.getMenuFont().drawText(g, this.downMarker(), 0, this.downMarker().length, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
      }

   }

   public final char[][] resolveNames(char[] text, char[][] lines) {
      return GameScreen.wrapMenuText(this.getMenuFont(), text, this.screenWidth, lines);
   }

   /**
    * Draws at most maxLines lines starting at index first, each one font height plus 3 below the
    * last. It returns the y just past the last gap, so a first at or beyond lines.length draws
    * nothing and returns y unchanged. A centred line is shifted by half the spare width: width 240
    * and text 100 give x + 70.
    */
   public static int drawLines(Graphics g, BitmapFont font, char[][] lines, int x, int y, int width, int first, int maxLines, boolean centered) {
      int length = lines.length;
      int lineY = y;
      int index = first;

      for(int drawn = 0; index < length && drawn < maxLines; ++drawn) {
         int lineX = x;
         if(centered) {
            lineX = x + (width - font.measureText(lines[index], 0, lines[index].length) >> 1);
         }

         font.drawText(g, lines[index], 0, lines[index].length, lineX, lineY, Graphics.TOP | Graphics.LEFT);
         lineY += font.height + 3;
         ++index;
      }

      return lineY;
   }

   /**
    * Counts whole lines that fit at the height + 3 step: 100 pixels at font height 12 give 6.
    */
   public static int visibleLines(BitmapFont font, int height) {
      return height / (font.height + 3);
   }
}
