package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The saved text lives in record store "custapp.text" and the settings in "custapp.settings",
 * each as a single record, apart from the game's own stores.
 */
public abstract class Activity extends TextTable {
	private boolean loaded;

	/** Saves the text record; nothing is written until a load has run. */
	public final boolean saveText(int idx) {
		if (idx > 4 || !this.loaded) return false;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			this.writeText(dos);
			dos.close();
			return writeRecord(bo.toByteArray(), "custapp.text");
		} catch (Exception ex) {
			return false;
		}
	}

	/** Saves the settings record; nothing is written until a load has run. */
	public final boolean saveSettings(int idx) {
		if (idx > 4 || !this.loaded) return false;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			this.writeState(dos);
			dos.close();
			return writeRecord(bo.toByteArray(), "custapp.settings");
		} catch (Exception ex) {
			return false;
		}
	}

	/** Loads the text record. A missing store or bad data leaves what readText had set. */
	public final void loadText() {
		byte[] data = readRecord("custapp.text");
		try {
			if (data != null) this.readText(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (Exception ex) {
		}
		this.loaded = true;
	}

	/** Loads the settings record. */
	public final void loadSettings() {
		byte[] data = readRecord("custapp.settings");
		try {
			if (data != null) this.readState(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (Exception ex) {
		}
		this.loaded = true;
	}

	public abstract void readText(DataInputStream dis) throws IOException;
	public abstract void readState(DataInputStream dis) throws IOException;
	public abstract void writeText(DataOutputStream dos) throws IOException;
	public abstract void writeState(DataOutputStream dos) throws IOException;

	/** Replaces record 1 of the store; false when the store cannot be written. */
	public static boolean writeRecord(byte[] data, String name) {
		try {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Returns null when the store or record 1 cannot be read. */
	public static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}
}
