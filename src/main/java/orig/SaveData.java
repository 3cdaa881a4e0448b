/*
 * Saves and loads two blobs, progress and options. Each is serialized by subclass hooks into a
 * byte array and kept as record 1 of its own RecordStore, "a" or "b". Loading either one sets the
 * shared loaded flag, even when no record exists or parsing fails. Until that happens, both save
 * methods write nothing and return false.
 */
package orig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class SaveData extends TextResource {
	private boolean loaded;
	
	public final boolean saveProgress(int idx) {
		boolean saved = false;
		
		// Any idx up to 4 is accepted, including the -1 passed by stop; larger values skip saving
		// and return false.
		if(idx <= 4) {
			if(!this.loaded) return false;
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			
			try {
				try {
					this.writeProgress(dos);
					dos.flush();
					byte[] data = bo.toByteArray();
					// saved becomes true only when writeRecord succeeds; an exception while
					// serializing leaves it false.
					saved = writeRecord(data, "a");
				} finally {
					dos.close();
				}
			} catch(Exception ex) {
				;
			}
		}
		
		return saved;
	}
	
	public final boolean saveOptions(int idx) {
		boolean saved = false;
		
		if(idx <= 4) {
			if(!this.loaded) return false;
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			
			try {
				try {
					this.writeOptions(dos);
					dos.flush();
					byte[] data = bo.toByteArray();
					saved = writeRecord(data, "b");
				} finally {
					dos.close();
				}
			} catch(Exception ex) {
				;
			}
		}
		
		return saved;
	}
	
	public final void loadProgress() {
		byte[] data;
		
		if((data = readRecord("a")) != null) {
			ByteArrayInputStream bi = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bi);
			
			try {
				try {
					this.readProgress(dis);
				} finally {
					dis.close();
				}
			} catch(Exception ex) {
				// A truncated or malformed record is ignored, leaving whatever readProgress had
				// set before the exception.
				;
			}
		}
		
		this.loaded = true;
	}
	
	public final void loadOptions() {
		byte[] data;
		
		if((data = readRecord("b")) != null) {
			ByteArrayInputStream bi = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bi);
			
			try {
				try {
					this.readOptions(dis);
				} finally {
					dis.close();
				}
			} catch(Exception ex) {
				;
			}
		}
		
		this.loaded = true;
	}
	
	public abstract void readProgress(DataInputStream dis) throws IOException;
	public abstract void writeProgress(DataOutputStream dos) throws IOException;
	public abstract void readOptions(DataInputStream dis) throws IOException;
	public abstract void writeOptions(DataOutputStream dos) throws IOException;
	
	public static boolean writeRecord(byte[] data, String name) throws RecordStoreException {
        boolean written = true;
		
		try {
			RecordStore store = null;
			
			try {
				// Deleting first means openRecordStore creates an empty store, where addRecord
				// places the data at record 1; a missing store throws here and the error is
				// ignored.
				RecordStore.deleteRecordStore(name);
			} catch(Exception ex) {
				;
			}
			
			store = RecordStore.openRecordStore(name, true);
			
			try {
				if(store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception ex) {
			written = false;
		}
		
		return written;
	}
	
	/**
	 * Returns record 1 of the named store, or null when the store does not exist or reading fails;
	 * opening with false does not create the store.
	 */
	public static byte[] readRecord(String name) {
		byte[] data = null;
		
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore(name, false);
			
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception ex) {
			data = null;
		}
		
		return data;
	}
}
