package jp.ralrerel.mgolf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's records ("0" and "config"), one file each in the app's files. Closed output streams write into
 * the record in memory; commit() writes the changed records to their files.
 */
final class SaveStore {
    /**
     * Records written but not yet committed, by name; read() looks here before the files.
     */
    private static final Map<String, byte[]> pending = new HashMap<String, byte[]>();

    private SaveStore() {
    }

    /** Makes the record at least size bytes long, zeros where new. */
    static synchronized void allocate(String name, int size) {
        byte[] record = read(name);
        if (record == null || record.length < size) {
            // Commits at once, which also writes every other pending record.
            pending.put(name, grow(record == null ? new byte[0] : record, size));
            commit();
        }
    }

    /** A stream that writes into the record from offset on and keeps the rest, growing it where needed. */
    static DataOutputStream openOutput(final String name, final int offset) {
        return new DataOutputStream(new ByteArrayOutputStream() {
            @Override
            public void close() {
                // Only close() stores anything; a stream that is dropped without close() leaves
                // the record unchanged.
                store(name, offset, toByteArray());
            }
        });
    }

    /** The record from its start; a record never written throws. */
    static synchronized DataInputStream openInput(String name) throws IOException {
        byte[] record = read(name);
        if (record == null) {
            throw new IOException("no record " + name);
        }
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** Writes what the closed streams wrote to the records' files. */
    static synchronized void commit() {
        // Write errors are ignored, and every entry leaves pending either way.
        for (Map.Entry<String, byte[]> entry : pending.entrySet()) {
            try {
                FileOutputStream file = new FileOutputStream(recordFile(entry.getKey()));
                file.write(entry.getValue());
                file.close();
            } catch (IOException ignored) {
            }
        }
        pending.clear();
    }

    /** The raw bytes of one of the game's resources. */
    static InputStream openResource(String fileName) throws IOException {
        InputStream stream = TrampView.appContext.getResources().openRawResource(
                ResourceLookup.getResourceId(fileName));
        // Read fully into memory so the resource closes here; the returned stream needs no
        // closing.
        byte[] data = readAll(stream);
        stream.close();
        return new ByteArrayInputStream(data);
    }

    /**
     * Stays in memory until commit().
     */
    private static synchronized void store(String name, int offset, byte[] data) {
        byte[] record = read(name);
        // For example, a 10-byte record given 4 bytes at offset 8 grows to 12, with bytes 8 to 11
        // replaced.
        record = grow(record == null ? new byte[0] : record, offset + data.length);
        System.arraycopy(data, 0, record, offset, data.length);
        pending.put(name, record);
    }

    private static byte[] grow(byte[] record, int size) {
        if (record.length >= size) {
            return record;
        }
        byte[] grown = new byte[size];
        System.arraycopy(record, 0, grown, 0, record.length);
        return grown;
    }

    private static byte[] read(String name) {
        byte[] record = pending.get(name);
        if (record != null) {
            // A copy, so changing the returned array leaves the pending record as it was.
            return record.clone();
        }
        File file = recordFile(name);
        // With no file and nothing pending the result is null: openInput throws and allocate
        // starts from an empty record.
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream stream = new FileInputStream(file);
            byte[] data = readAll(stream);
            stream.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // With a non-empty buffer, read() returns at least one byte or -1 at the end.
        while ((read = stream.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static File recordFile(String name) {
        return new File(TrampView.appContext.getFilesDir(), name);
    }
}
