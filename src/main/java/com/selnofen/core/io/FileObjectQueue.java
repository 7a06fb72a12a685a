/*
 * Stores entries as one file each in a directory, named by the entry's creation time, and keeps a
 * running byte total capped between 100 bytes and 1 GiB. Writes go through keyOf or resolveKey
 * into writeEntry, which serialises the entry and then deletes the files with the smallest numeric
 * names until the total fits. Reads through newEntry or defaultEntry take the file with the
 * smallest name and delete invalid entries along the way. The shared currentSize is changed under
 * lock, but newEntry, defaultEntry, hasEntry and getOldestFileName take no lock of their own.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.ExceptionReporter;
import com.selnofen.core.log.Log2;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.EntryStorage;
import com.selnofen.core.storage.FileEntryStorage;
import com.selnofen.core.util.SerializationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An {@link EntryStore} implementation that records each entry to its own file in a directory.
 */
public class FileObjectQueue<T extends Expirable> implements EntryStore<T> {

    /**
     * Upper bound in bytes for currentSize, fixed by the constructor's clamp.
     */
    private final long maxSize;

    private final File directory;
    /**
     * Running total of file lengths, scanned once at construction and then adjusted by hand, so
     * every path that rewrites or deletes a file must subtract the old length before the file
     * changes.
     */
    private long currentSize;
    private final Object lock = new Object();

    protected static final Log2 logger = new Logger();

    /**
     * Creates a file-backed queue in {@code directory}; the size limit is clamped to 100 bytes .. 1 GiB.
     */
    public FileObjectQueue(File directory, long maxSize) {
        // For example, 50 becomes 100, and 5 GiB becomes 1073741824.
        this.maxSize = Math.min(Math.max(maxSize, 100L), 1024L * 1024L * 1024L);
        this.directory = directory;
        ensureDirectoryExists();
        // Sizing happens after the directory check, so files already present count toward the
        // limit.
        this.currentSize = calculateSize(directory);
    }

    /** Checks if the directory exists and creates it otherwise. */
    private void ensureDirectoryExists() {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                // rethrow lets the checked IOException leave the constructor without a throws
                // clause.
                throw rethrow(new IOException(decodeString(encodedBytes[824], (byte) -encodedBytes[286], 692)));
            }
        } else {
            if (directory.isDirectory()) {
                return;
            } else {
                // mask is set to 124 in the static initializer, so this yields 124 & 0xaa = 40.
                byte length = (byte) (mask & 0xaa);
                throw new IllegalArgumentException(decodeString(length, (byte) (length - 1), 455));
            }
        }
    }

    /** Returns the total size in bytes of the FileObjectQueue's files. */
    private static long calculateSize(File directory) {
        long result = 0;
        final File[] files = directory.listFiles();

        // listFiles returns null when the path cannot be listed, giving a size of 0.
        if (files == null) {
            return result;
        }

        for (File file : files) {
            // Subdirectories and their contents are not counted.
            if (file.isFile()) {
                result += file.length();
            }
        }

        return result;
    }

    @Override
    public String keyOf(T entry) {
        synchronized (lock) {
            if (!entry.isValid()) {
                return null;
            }

            String key = String.valueOf(entry.getCreatedAt());
            File file = new File(directory, key);
            if (file.exists()) {
                currentSize -= file.length();
            }
            boolean success = writeEntry(entry, file);
            if (!success) {
                // A failed write leaves the old file (or none), so its length counts again.
                currentSize += file.length();
                return null;
            }
            return key;
        }
    }

    /** Write the entry into the file. */
    private boolean writeEntry(T value, File file) {
        // Checked again here because resolveKey reaches this method without its own validity
        // check.
        if (!value.isValid()) {
            return false;
        }

        EntryStorage<T> storage = createStorage(file.getAbsolutePath());
        try {
            storage.newEntry(value);
        } catch (IOException io) {
            ExceptionReporter.report(io);
            return false;
        } catch (SerializationException serE) {
            ExceptionReporter.report(serE);
            return false;
        }

        // Example: maxSize 100, currentSize 80, new file 30 gives 110, so the oldest file is
        // evicted.
        currentSize += file.length(); // Length after successful writes.
        File oldestFile = oldestFile();
        // Evict the oldest files until the queue fits, unless the new file itself is evicted.
        while (currentSize > maxSize && file.exists()) {
            // The length is read before delete, since a deleted file reports length 0.
            currentSize -= oldestFile.length();
            oldestFile.delete();
            oldestFile = oldestFile();
        }
        // False when the loop deleted the new file itself, which happens when its name is the
        // smallest in the directory.
        return file.exists();
    }

    @Override
    public String resolveKey(T entry, String key) throws FileNotFoundException {
        synchronized (lock) {
            File file = new File(directory, key);
            if (!file.exists()) {
                throw new FileNotFoundException();
            }

            long oldLength = file.length();
            currentSize -= oldLength;

            boolean success = writeEntry(entry, file);
            if (success) {
                return key;
            } else {
                // Re-reading drops the file if it can no longer be read.
                currentSize += file.length();
                openEntry(key);
                return null;
            }
        }
    }

    @Override
    public T openEntry(String key) {
        synchronized (lock) {
            File file = new File(directory, key);
            try {
                T entry = null;
                entry = readEntry(file, true);
                return entry;
            } catch (SerializationException serE) {
                removeFile(key);
                return null;
            }
        }
    }

    private void removeFile(String key) {
        // Java monitors are reentrant, so calling this from openEntry while it already holds the
        // lock does not block.
        synchronized (lock) {
            try {
                File file = new File(directory, key);
                // Failures are swallowed; the length is taken before deletion.
                currentSize -= file.length();
                file.delete();
            } catch (Throwable thrown) {
                // A file that cannot be deleted is left in place.
            }
        }
    }

    @Override
    public T newEntry() {
        String oldKey = getOldestFileName();
        if (oldKey == null) {
            return null;
        }

        T entry = openEntry(oldKey);
        while (entry != null && !entry.isValid()) {
            removeFile(oldKey);
            oldKey = getOldestFileName();
            if (oldKey == null) {
                return null;
            }
            entry = openEntry(oldKey);
        }
        return entry;
    }

    @Override
    public boolean hasEntry(String key) {
        // Existence check only, taken without the lock.
        return new File(directory, key).exists();
    }

    public String getOldestFileName() {
        File file = oldestFile();
        if (file != null) {
            return file.getName();
        } else {
            return null;
        }
    }

    /**
     * Passing false leaves a file that reads as null in place on disk.
     */
    public T loadEntry(String key) {
        synchronized (lock) {
            T entry = readEntry(new File(directory, key), false);
            return entry;
        }
    }

    @Override
    public T defaultEntry() {
        String oldKey = getOldestFileName();
        if (oldKey == null) {
            return null;
        }

        T entry = loadEntry(oldKey);
        while (entry != null && !entry.isValid()) {
            removeFile(oldKey);
            oldKey = getOldestFileName();
            if (oldKey == null) {
                return null;
            }
            entry = loadEntry(oldKey);
        }
        return entry;
    }


    /** Reads the entry stored in {@code entryFile}; an unreadable file is deleted if {@code forNewEntry} is set. */
    private T readEntry(File entryFile, boolean forNewEntry) {
        if (entryFile == null) {
            return null;
        }

        T entry = readFile(entryFile);
        if (entry != null) {
            return entry;
        }

        if (!forNewEntry) {
            return entry;
        }

        // Length is taken before delete for the same reason as in writeEntry.
        currentSize -= entryFile.length();
        entryFile.delete();
        return entry;
    }

    protected EntryStorage<T> createStorage(String fileName) {
        // Every file gets its own storage object, built with the path and a second string from
        // decodeString.
        return new FileEntryStorage<T>(fileName, decodeString((byte) -encodedBytes[280], (byte) (encodedBytes[689] + 1), 402));
    }

    /** Returns the file with the smallest numeric name, or null if there is none. */
    private File oldestFile() {
        File[] contents = directory.listFiles();
        if (contents == null || contents.length == 0) {
            return null;
        }
        List<File> listFiles = new ArrayList<File>(Arrays.asList(contents));
        // Names are compared as numbers, so "9" sorts before "10", whereas string order would put
        // "10" first.
        Collections.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return (Long.valueOf(lhs.getName())).compareTo(Long.valueOf(rhs.getName()));
            }
        });
        // After sorting, index 0 holds the smallest numeric name.
        return listFiles.get(0);
    }

    /** Returns an entry constructed from the data in {@code file} . */
    private T readFile(File file) {
        EntryStorage<T> storage = createStorage(file.getAbsolutePath());

        T response = null;

        try {
            // Returns whatever the storage yields, possibly null, which readEntry treats as
            // unreadable.
            response = storage.openEntry();
        } catch (FileNotFoundException e) {
            // A missing file is reported and turned into null.
            ExceptionReporter.report(e);
            return null;
        }
        return response;
    }

    /**
     * The unchecked cast to T is erased at run time, so the original exception is thrown
     * unchanged. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds a string of 77 - length bytes. The first byte is 119 - firstChar, and each later byte
     * is the previous one minus encodedBytes[in], with in starting at 830 - seed. The arguments
     * must keep in within the table for the whole run.
     */
    private static String decodeString(byte length, byte firstChar, int seed) {
        int key = seed;
        int charIndex = 0;
        byte[] out = new byte[77 - length];
        int length1 = out.length - 1;
        int out1 = 119 - firstChar;
        int in = 830 - key;
        while(true) {
            out[charIndex] = (byte) out1;
            if(charIndex == length1) {
                // Interning returns the canonical String instance for these bytes.
                return new String(out, 0).intern();
            }
            out1 -= encodedBytes[in];
            ++in; ++charIndex;
        }
    }

    static {
        // Runs when the class initialises, before any constructor, so decodeString in
        // ensureDirectoryExists sees a filled table. The fields declared below have no
        // initializers, so they keep the values set here.
        initTable();
    }

    private static byte[] encodedBytes;
    private static int mask;

    private static void initTable() {

        encodedBytes = new byte[]{116, -69, 47, -128, 11, 0, -6, 67, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 11, 0, -6, 67,
                -1, -9, -3, 15, -2, 19, -19, -8, -2, -7, 17, 61, -1, 9, -13, 13, -67, 2, -13, 71, -77, 84, -82, 13, -8,
                -2, -7, 17, 69, -70, -3, -3, 7, 69, -5, -78, -5, 1, 76, -1, 9, -13, 13, -70, -3, -3, 7, 69, -69, -19,
                15, -10, -1, 1, 83, -65, -11, -6, 13, 4, -3, -21, 89, -13, 13, -79, -7, 17, -13, 0, 9, 5, -5, -5, 7,
                -12, 1, -6, 19, -8, -5, -5, 75, -1, -5, 1, 76, -1, 9, -13, 13, -87, 14, -3, 7, 69, -87, 22, -18, 83,
                -78, -1, -5, 84, -87, 5, 9, -11, 0, 15, -9, 2, -15, 76, -1, -20, 3, 69, -68, -5, -9, 13, 2, -17, 5, -3,
                -7, 89, -78, 9, -4, -11, 12, 3, -13, 82, -68, -11, 10, -14, 83, -78, -1, -5, 84, -69, -19, 15, -10, -1,
                1, 83, -78, -1, -3, 82, -73, -11, 84, -67, -12, -6, 9, 8, 68, -66, -3, 69, -67, -15, 13, 4, -19, 15, 1,
                -23, -14, -1, 15, 1, 68, -68, -5, -9, 13, 2, -17, 5, -3, 9, 4, -14, 83, -65, -17, 13, 69, -78, -1, -5,
                84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 68, -89, 20, -15, 70, -56, -9, 3, 8, -1, -13, 36, -19, -12, 8, 43,
                21, -78, -5, 1, 76, -1, 9, -13, 13, -82, 13, -14, -2, 9, -8, 11, -5, 7, 71, -75, 6, -20, 63, 26, -5,
                -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19,
                -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9, -13, 13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84,
                -86, 21, -11, 3, 5, 2, -15, 37, -29, 8, -1, -14, -1, 41, -26, -20, 81, -1, 9, -13, 13, -78, -1, 79, -70,
                -3, -3, 7, -3, 14, -3, 27, -43, 15, -8, 69, -1, 2, -15, 37, -29, 8, -1, -14, -1, 41, -26, -20, 81, -1,
                -34, 3, -7, 13, 5, -1, 1, 68, -68, -5, -9, 13, 2, -17, 5, -3, -7, 89, -73, -10, 83, -78, -1, -5, 84,
                -65, 65, -68, -5, -9, 13, 2, -17, 5, -3, -7, 13, -8, -2, -7, 17, 61, -1, 9, -13, 13, -75, 6, -20, 63,
                26, -5, -78, -31, -18, 14, 69, -50, -19, -14, -1, 2, 9, 6, -17, 15, 1, 68, -38, -41, 3, 8, -1, -13, 82,
                -70, -3, -3, 7, -14, 83, -69, -9, 11, -15, -7, 9, -4, 11, -6, 1, 78, -75, 6, -20, -12, 1, -6, 19, -8,
                -5, -5, 75, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2,
                -17, 5, -3, -7, 38, -22, -17, 21, 61, -1, 2, -15, 46, -35, -3, 7, 31, -44, 3, 2, 41, -37, -10, 8, 67,
                -1, -31, -18, 14, 19, -19, -14, -1, 2, 9, 6, -17, 15, 1, 30, -41, 3, 8, -1, -13, 74, -1, 9, -13, 13,
                -87, 8, -3, 7, 2, -5, 7, 71, -68, -5, -9, 13, 2, -17, 5, -3, -7, 63, 26, -5, -78, 13, -15, 2, 9, 4, -17,
                17, 33, -37, -9, 13, 2, -17, 5, -3, -7, 38, -22, -17, 21, 61, -1, 9, -13, 13, -5, -78, 5, 9, -11, 15,
                36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17,
                11, -6, 1, -5, 75, -1, 9, -77, 12, -23, 88, -67, 2, -15, 15, -2, -6, -11, -5, 89, -69, -19, 21, -2, 0,
                1, -1, 1, 68, -13, 13, -82, 13, -8, -2, -7, 13, -5, 7, 71, -79, 3, 8, -1, -14, -1, -9, -5, -2, 3, 13,
                33, -37, -9, 13, 2, -17, 5, -3, -7, 52, -51, 15, -10, -1, 15, -9, 11, -2, 61, -1, 13, -8, -2, -7, 17,
                61, -1, -5, 1, 76, -1, 9, -13, 13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84, -86, 21, -11, 3, 5, 13,
                -11, 4, 11, -2, -2, 61, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 13, -8, -2, -7, 17, 61, -1, 9,
                -13, 13, -67, 2, -13, 71, -77, 84, -82, 13, 4, -3, 68, -70, -12, 3, 2, 77, -70, -3, -3, 7, 69, -66, -3,
                -1, -9, -3, 13, 69, -82, 13, -8, -2, -7, 17, 69, -5, -78, 13, -11, 4, 11, -2, -2, 61, -1, -5, 1, 76, -1,
                -5, 5, -11, 11, 8, -11, 3, -17, 25, -19, 11, -6, 1, 27, -18, -12, -4, 16, -9, 11, -2, 61, -1, 5, 9, -11,
                15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6,
                -17, 11, -6, 1, -5, 75, -1};

        // This fixed value makes the mask & 0xaa result in ensureDirectoryExists the same on every
        // run.
        mask = 124;
    }
}
