/*
 * Serves the bytes of a prefix array first, then continues with the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PrefixedInputStream extends InputStream {
	
	private InputStream source;
	private byte[] prefix;
	public int position;
	
	public PrefixedInputStream(InputStream is, byte[] data) {
		source = is;
		prefix = data;
		position = 0;
	}

	public final int read() throws IOException {
		if (position < prefix.length) {
			// Masked to 0..255 so a prefix byte never reads as -1.
			return prefix[position++] & 0xff;
		}
		return source.read();
	}
}
