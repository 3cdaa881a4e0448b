/*
 * Fixed-point math helpers: a 256-entry sine table built from a resource, an approximate
 * angle-from-vector function on the same 256-step circle, and small integer utilities for random
 * numbers, clamping and absolute value. loadSinTable must run before sin or cos.
 */
package orig;

import java.io.DataInputStream;
import java.util.Random;

public final class MathUtil {

   private static final Random random = new Random();

   private static int[] sinTable;

   // angle in 256 steps per full turn; 65536 stands for 1.0
   public static final int sin(int angle) {
      return sinTable[angle & 255];
   }

   // angle in 256 steps per full turn; 65536 stands for 1.0
   public static final int cos(int angle) {
      // Adding 64, a quarter turn, turns sine into cosine; cos(0) reads entry 64, which the loader
      // sets to 65536.
      return sinTable[(64 + angle) & 255];
   }

   public static final void loadSinTable() {
      try {
         DataInputStream input = null;
         sinTable = new int[256];
         byte[] temp = new byte[128];
         try {
            input = ImageLoader.openResource("/sin.bin");
            for (int i = 0; i < temp.length; i++) {
               temp[i] = input.readByte();
            }
            // the file holds one quarter wave; the rest is mirrored and negated
            int p = 0;
            for (int q = 0; q < 2; q++) {
               int delta = 2;
               // The 128 bytes are 64 little-endian 16-bit values; at i 64 the peak is written and
               // the step reverses, so entry 65 reuses entry 63's bytes and entry 127 reuses entry
               // 1's. The second pass writes the same 128 values negated.
               for (int i = 0, idx = 0; i < temp.length; i++, idx += delta) {
                  int v;
                  if (i == 64) {
                     v = 65536;
                     delta = -delta;
                  } else {
                     v = (temp[idx] & 255) | ((temp[idx + 1] & 255) << 8);
                  }
                  if (q == 1) {
                     v = -v;
                  }
                  sinTable[p++] = v;
               }
            }
         } finally {
            input.close();
            System.gc();
         }
      } catch (Exception e) {
      }
   }

   public static final int atan2Angle(int x, int y) {
      int ay = (y >= 0 ? y : -y);
      // Forcing ay to at least 1 keeps the divisor nonzero when x and y are both 0.
      if (ay == 0) {
         ay = 1;
      }
      int pi4 = 8192;
      int pi3 = 3 * 8192;
      int r;
      if (x >= 0) {
         // Linear in (x-|y|)/(x+|y|): x 100, y 0 gives 0; x 0, y 100 gives 64; a negative y
         // mirrors the result to 256 minus r.
         r = pi4 - ((pi4 * ((x - ay << 8) / (x + ay))) >> 8);
      } else {
         r = pi3 - ((pi4 * ((x + ay << 8) / (ay - x))) >> 8);
      }
      r >>= 8;
      return (y < 0 ? 256 - r : r);
   }

   public static int randomInt(int mod) {
      if (mod == 0) {
         return 0;
      }
      int n = random.nextInt() % mod;
      return (n > 0 ? n : -n);
   }

   public static int randomRange(int min, int max) {
      return min + randomInt(max - min);
   }

   public static int min(int a, int b) {
      if (a > b) {
         return b;
      } else {
         return a;
      }
   }

   public static int clamp(int n, int min, int max) {
      if (n < min) {
         n = min;
      }
      if (n > max) {
         return max;
      } else {
         return n;
      }
   }

   public static final int abs(int n) {
      if (n < 0) {
         return -n;
      } else {
         return n;
      }
   }
}
