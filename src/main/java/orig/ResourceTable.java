/*
 * Reads a table of key, name, value and label records from a stream into four parallel arrays
 * indexed by entry.
 */
package orig;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceTable {
    public int version;
    public int count;
    public String[] names;
    public int[] values;
	public int[] keys;
	public String[] labels;

	// Returns the number of entries read, or -1 on a read error.
	public final int readFrom(DataInputStream dis) {
		int cnt = 0;

		try {
			// Three header values besides version are read and discarded.
			dis.readUTF();
			dis.readInt();
			this.version = dis.readInt();
			dis.readInt();
			cnt = dis.readInt();
			// The arrays only grow; a smaller count reuses the old arrays, and slots past count
			// keep older entries.
			if(cnt > this.count) {
				this.keys = new int[cnt];
				this.names = new String[cnt];
				this.values = new int[cnt];
				this.labels = new String[cnt];
			}

			this.count = cnt;
			for(int idx = 0; idx < this.count; ++idx) {
				this.keys[idx] = dis.readInt();
				this.names[idx] = dis.readUTF();
				this.values[idx] = dis.readInt();
				this.labels[idx] = null;
				this.labels[idx] = dis.readUTF();
			}
		} catch(IOException ex) { cnt = -1; }
		finally {
			try {
				// The stream is closed in every case, including after a read error.
				dis.close();
			} catch(IOException ex) {
			}
		}

		return cnt;
	}
}
