package orig;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one image and a frame table read from a .dat resource. Each frame has a draw
 * offset, a size and a source rectangle in the image, and is drawn through the RegionDrawer.
 */
public class Archive {
   public RegionDrawer drawer;
   public Image image;
   // tile size from the table header
   public int width;
   public int height;
   // when false, frames are drawn without their x offset and never flipped
   public boolean useOffsetX = true;
   private short[] offsetX;
   private short[] offsetY;
   private short[] frameW;
   private short[] frameH;
   private short[] srcX;
   private short[] srcY;

   public Archive(RegionDrawer drawer) {
      this.drawer = drawer;
   }

   /**
    * Format: short frame count, one short that is skipped, unsigned byte tile width and height,
    * then per frame short offsetX, short offsetY, unsigned byte width and height, short srcX and
    * short srcY.
    */
   public final boolean load(String datPath) {
      try {
         DataInputStream in = ImageLoader.openResource(datPath);

         try {
            int count = in.readShort();
            in.readShort();
            this.width = in.readByte() & 255;
            this.height = in.readByte() & 255;
            this.offsetX = new short[count];
            this.offsetY = new short[count];
            this.frameW = new short[count];
            this.frameH = new short[count];
            this.srcX = new short[count];
            this.srcY = new short[count];

            for(int i = 0; i < count; ++i) {
               this.offsetX[i] = in.readShort();
               this.offsetY[i] = in.readShort();
               this.frameW[i] = (short)(in.readByte() & 255);
               this.frameH[i] = (short)(in.readByte() & 255);
               this.srcX[i] = in.readShort();
               this.srcY[i] = in.readShort();
            }
         } finally {
            in.close();
         }

         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * The palette file holds raw RGB triples that replace the PNG's palette entries in order.
    * Without a palette file, or for a PNG with no palette, the plain PNG is returned.
    */
   public static Image loadWithPalette(String pngPath, String palPath) {
      byte[] pal = ImageLoader.readResourceBytes(palPath);
      byte[] png = pal == null ? null : ImageLoader.readResourceBytes(pngPath);
      if (png != null) {
         // Chunks follow the 8-byte signature: length, type, data and a CRC over type and data.
         for(int p = 8; p + 8 <= png.length; p += readInt(png, p) + 12) {
            int len = readInt(png, p);
            if (png[p + 4] == 80 && png[p + 5] == 76 && png[p + 6] == 84 && png[p + 7] == 69) {
               System.arraycopy(pal, 0, png, p + 8, Math.min(len, pal.length));
               int crc = -1;

               for(int i = p + 4; i < p + 8 + len; ++i) {
                  crc ^= png[i] & 255;

                  for(int k = 0; k < 8; ++k) {
                     crc = (crc & 1) != 0 ? crc >>> 1 ^ -306674912 : crc >>> 1;
                  }
               }

               crc = ~crc;
               for(int i = 0; i < 4; ++i) {
                  png[p + 8 + len + i] = (byte)(crc >>> 24 - i * 8);
               }

               return Image.createImage(png, 0, png.length);
            }
         }
      }

      return ImageLoader.loadImage(pngPath);
   }

   private static int readInt(byte[] b, int p) {
      return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
   }

   /**
    * Moves the pivot of every frame to dx, dy.
    */
   public final void setCenter(int dx, int dy) {
      for(int i = 0; i < this.offsetX.length; ++i) {
         this.offsetX[i] = (short)(this.offsetX[i] - dx);
         this.offsetY[i] = (short)(this.offsetY[i] - dy);
      }
   }

   public final int frameWidth(int index) {
      return this.frameW[index];
   }

   public final int frameHeight(int index) {
      return this.frameH[index];
   }

   /**
    * Left edge of the frame drawn at x; flipped, the frame is mirrored about x.
    */
   public final int frameLeft(int x, int index, boolean flip) {
      if (!this.useOffsetX) {
         return x;
      }

      return flip ? x - this.offsetX[index] - this.frameW[index] : x + this.offsetX[index];
   }

   /**
    * Top edge of the frame drawn at y.
    */
   public final int frameTop(int y, int index) {
      return y + this.offsetY[index];
   }

   /**
    * Draws with the frame's own offset. A negative index draws nothing.
    */
   public final void drawFrame(Graphics g, int index, int x, int y, boolean flip) {
      if (index < 0) {
         return;
      }

      this.drawer.drawRegion(g, this.image, this.srcX[index], this.srcY[index], this.frameW[index], this.frameH[index], this.frameLeft(x, index, flip), this.frameTop(y, index));
   }

   /**
    * Draws without the frame's offset, aligned by the anchor bits: 2 centres on both axes, 4
    * aligns the bottom, 8 the right edge, 16 centres horizontally and 128 vertically.
    */
   public final void drawFrame(Graphics g, int index, int x, int y, int anchor) {
      if (index < 0) {
         return;
      }

      int w = this.frameW[index];
      int h = this.frameH[index];
      if ((anchor & 2) != 0) {
         x -= w >> 1;
         y -= h >> 1;
      }

      if ((anchor & 4) != 0) {
         y -= h;
      }

      if ((anchor & 8) != 0) {
         x -= w;
      }

      if ((anchor & 16) != 0) {
         x -= w >> 1;
      }

      if ((anchor & 128) != 0) {
         y -= h >> 1;
      }

      this.drawer.drawRegion(g, this.image, this.srcX[index], this.srcY[index], w, h, x, y);
   }
}
