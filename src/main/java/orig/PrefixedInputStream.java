package orig;

import java.io.IOException;
import java.io.InputStream;

public class PrefixedInputStream extends InputStream {
   private InputStream wrapped;
   private byte[] prefix;
   public int position;

   public PrefixedInputStream(InputStream wrapped, byte[] prefix) {
      this.wrapped = wrapped;
      this.prefix = prefix;
      this.position = 0;
   }

   // Serves the prefix bytes first, then reads from the wrapped stream
   public int read() throws IOException {
      // & 0xFF keeps prefix bytes in 0..255, so only the wrapped stream can return -1.
      return this.position < this.prefix.length?this.prefix[this.position++] & 0xFF:this.wrapped.read();
   }
}
