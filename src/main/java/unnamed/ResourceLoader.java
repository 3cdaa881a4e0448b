/*
 * Static helpers that load classpath resources as images, raw byte arrays or data streams;
 * loadImage and loadBytes return null when loading fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	/**
	 * Reads into 1024-byte chunks, storing each full chunk in a Vector, then joins them. Example:
	 * 2500 bytes gives two full chunks and n of 452, so the result holds 2048 plus 452 bytes.
	 */
	private static byte[] readAll(InputStream is) throws Exception {
		Vector v = new Vector();
		byte[] b = new byte[1024];
		int n = 0;
		int read = 0;
		do {
			if ((n += read) == 1024) {
				v.addElement(b);
				b = new byte[1024];
				n = 0;
			}
		} while ((read = is.read(b, n, 1024 - n)) != -1);
		int m = v.size();
		byte[] a = new byte[m * 1024 + n];
		for (int i = 0; i < m; i++) {
			byte[] chunk = (byte[]) v.elementAt(i);
			System.arraycopy(chunk, 0, a, i * 1024, 1024);
		}
		if (n > 0) {
			System.arraycopy(b, 0, a, m * 1024, n);
		}
		return a;
	}

	public static byte[] loadBytes(String name) {
		byte[] bytes = null;
		InputStream is;
		try {
			is = openStream(name);
			try {
				bytes = readAll(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
		}
		return bytes;
	}
	
	public static Image loadImage(String fileName) {
		try {
			return Image.createImage(fileName);
		} catch (Exception e) {
			return null;
		}
	}

	public static final DataInputStream openStream(String resourceName) {
		// Resolves the name through the String class, so a name without a leading '/' is looked up
		// relative to that class's package.
		InputStream is = resourceName.getClass().getResourceAsStream(resourceName);
		DataInputStream dis = new DataInputStream(is);
		return dis;
	}
}
