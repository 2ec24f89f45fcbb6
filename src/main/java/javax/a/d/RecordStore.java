package javax.a.d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.telbelia.j2em.Engine;

/**
 * A record store: numbered records (from 1) kept across runs, one file per store at
 * Engine.resolvePath(name).
 */
public final class RecordStore {

	private final File file;
	/**
	 * Record id is index + 1; ids run 1 to size with no gaps.
	 */
	private final List<byte[]> records = new ArrayList<>();

	private RecordStore(File file) throws IOException {
		this.file = file;
		// The file holds an int count, then per record an int length and its bytes, as write makes
		// it; a shorter file throws EOFException.
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			for (int count = in.readInt(); count > 0; count--) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				records.add(record);
			}
		}
	}

	/**
	 * Opens the named store; a store that does not exist is created when create is set, and
	 * otherwise throws.
	 */
	public static RecordStore open(String name, boolean create) throws IOException {
		File file = Engine.getInstance().resolvePath(name);
		if (!file.exists()) {
			if (!create) {
				throw new FileNotFoundException(name);
			}
			// Made absolute first, because a bare file name has no parent.
			file.getAbsoluteFile().getParentFile().mkdirs();
			// An empty store is written as count 0, so the constructor can read it.
			write(file, List.of());
		}
		return new RecordStore(file);
	}

	/** The number of records. */
	public int getNumRecords() {
		return records.size();
	}

	/** A copy of record id. */
	public byte[] getRecord(int id) {
		// Id 0 or past the count throws IndexOutOfBoundsException; the copy keeps callers from
		// changing the stored record.
		return records.get(id - 1).clone();
	}

	/** Adds a record and returns its id. */
	public int addRecord(byte[] data, int offset, int length) throws IOException {
		// Copied, so later changes to data do not reach the store.
		records.add(Arrays.copyOfRange(data, offset, offset + length));
		// The whole file is rewritten on every change.
		write(file, records);
		return records.size();
	}

	/** Replaces record id. */
	public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
		records.set(id - 1, Arrays.copyOfRange(data, offset, offset + length));
		write(file, records);
	}

	private static void write(File file, List<byte[]> records) throws IOException {
		// Opening truncates the file before it is written in full.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		}
	}
}
