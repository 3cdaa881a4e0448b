/*
 * Static helpers for resources. openResource wraps a MediaStore stream in a DataInputStream,
 * readResourceBytes drains such a stream into one byte array, and loadImage delegates to
 * MediaStore. Both loaders turn any exception into a null result instead of throwing.
 */
package orig;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

   private static byte[] readAll(InputStream in)
      throws Exception {
      Vector v = new Vector();
      byte[] b = new byte[1024];
      int count = 0, n = 0;
      // Reads into 1024-byte chunks; each time the current chunk fills, it is parked in the vector
      // and a fresh one is started, so a 2500-byte stream ends as two stored chunks plus a count
      // of 452.
      do {
         if ((count += n) == 1024) {
            v.addElement(b);
            b = new byte[1024];
            count = 0;
         }
      } while ((n = in.read(b, count, 1024 - count)) != -1);
      byte[] ret = new byte[v.size() * 1024 + count];
      for (int i = 0, s = v.size(); i < s; ++i) {
         System.arraycopy((byte[])v.elementAt(i), 0, ret, i * 1024, 1024);
      }
      if (count > 0) System.arraycopy(b, 0, ret, v.size() * 1024, count);
      return ret;
   }


   public static byte[] readResourceBytes(String name) {
      byte[] ret = null;
      try {
		   InputStream is = openResource(name);
		   try {
		   	ret = readAll(is);
		   }
		   finally {
		   	// Closing in finally releases the stream even when reading throws; the outer catch
		   	// then leaves ret null.
		   	is.close();
		   }
	   }
	   catch (Exception e){}
      return ret;
   }

  /**
   * Loads an <code>Image</code> from the given resource name.
   * @param filename The name of the resource that contains the image.
   * @return the image, or null if it could not be loaded.
   */
   public static Image loadImage(String filename) {
   	Image image = null;
   	try {
         image = MediaStore.loadImage(filename);
	   }
	   catch (Exception e){
	   	image = null;
	   }
	   return image;
	 }

   public static final DataInputStream openResource(String name) {
   	InputStream is = MediaStore.openResource(name.getClass(), name);
   	return new DataInputStream(is);
   }
}
