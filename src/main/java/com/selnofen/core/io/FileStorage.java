/*
 * Keeps a file's contents encrypted with a ByteCipher built from the construction key: writeBytes
 * encrypts a slice of the caller's array and replaces the file, and readBytes loads the whole file
 * and decrypts it. Reading, writing, deleting and the existence check each build a new File from
 * the stored path, so no stream stays open between calls. Some exception messages are built at
 * runtime by stringTable from the static byte table.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.ExceptionReporter;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ByteCipher;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Represents an implementation of {@link StorageFile} that keeps its contents encrypted.
 */
public class FileStorage implements StorageFile {
  private final String path;
  private ByteCipher cipher;

  /**
   * Retrieves a storage file.
   * @param path           File path.
   * @param encryptionKey  Key for the file cipher.
   */
  public FileStorage(String path, String encryptionKey) {
    if (path == null) {
      throw new NullPointerException(stringTable(table[14], table[89], (short) -table[142]));
    }
    this.path = path;
    this.cipher = new ByteCipher(encryptionKey);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public byte[] readBytes() throws FileNotFoundException {
    byte[] result;
    File file = new File(this.path);
    // Both buffers are sized to the whole file; for a missing file the FileInputStream below
    // throws FileNotFoundException, which propagates because it is created outside the try.
    int fileSize = (int)file.length();
    byte[] encodedContents = new byte[fileSize];
    byte[] contents = new byte[fileSize];
    FileInputStream in = new FileInputStream(file);
    try {
      int pos = in.read(encodedContents, 0, fileSize);
      int fileRemains = fileSize - pos;
      // Repeats reads until the buffer is full, copying each chunk into place; for 10 bytes with a
      // first read of 6, fileRemains is 4 and the next chunk lands at offset 10 - 4 = 6. A first
      // read of 0 or less skips the loop.
      while (pos > 0 && fileRemains > 0) {
        pos = in.read(contents, 0, fileRemains);
        if (pos < 0) throw new java.io.EOFException();
        System.arraycopy(contents, 0, encodedContents, fileSize - fileRemains, pos);
        fileRemains -= pos;
      }
      in.close();
      result = this.cipher.decrypt(encodedContents);
    } catch (IOException e) {
      ExceptionReporter.report(e);
      result = null;
    }
    return result;
  }

  @Override
  public void writeBytes(byte[] content, int offset, int len) throws IOException {
    File file = new File(this.path);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      // Only content[offset, offset + len) is encrypted, and the stream opened without append
      // truncates any existing file, so each call replaces the whole file.
      byte[] encrypted = cipher.encrypt(java.util.Arrays.copyOfRange(content, offset, offset + len));
      out.write(encrypted, 0, encrypted.length);
    } catch (FileNotFoundException e) {
      ExceptionReporter.report(e);
      throw e;
    } finally {
      if (out != null) out.close();
    }
  }

  @Override
  public void delete() {
    File file = new File(this.path);
    if (file.exists()) {
      file.delete();
    } else {
      // Throws a checked IOException from a method that declares none, via sneakyThrow.
      throw sneakyThrow(new IOException(stringTable((byte) (table[55] - 1), (byte) (table[25] - 1), 372)));
    }
  }

  @Override
  public boolean exists2() {
    File file = new File(this.path);
    return file.exists();
  }

  /**
   * Decodes a string from the encoded table.
   */
  private static String stringTable(byte lengthKey, int startKey, int offset) {
    byte[] table = FileStorage.table;
    // Produces 52 - lengthKey bytes: the first is 115 - startKey, and each next one adds
    // table[index] - 9 to the previous, with index starting at offset + 4.
    int length = 52 - lengthKey;
    byte[] out = new byte[length];
    int last = length - 1;
    int index = offset + 4;
    int v3 = 115 - startKey;
    int position = 0;
    while (true) {
      out[position] = (byte) v3;
      if (position == last) {
        return new String(out, 0).intern();
      }
      v3 = v3 + table[index] - 9;
      index++;
      position++;
    }
  }

  /**
   * Throws a checked exception from a method that does not declare it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original Throwable is thrown unchanged with no
    // throws clause needed; the RuntimeException return type lets callers write throw
    // sneakyThrow(...).
    throw (T) thrown;
  }

  private static byte[] table;

  static {
      table = new byte[] {119, 122, 57, -73, -9, 30, -8, -52, 10, 0, 22, -4, 78, 22, 9, 6, 12, -73, 75, 32, -80, 92,
        -9, 30, -4, 14, 2, -62, 77, 6, 28, -10, -56, 93, 4, -70, 79, 12, 12, 2, -60, 35, -12, 87, -74, 23, -5, 78,
        22, 9, 6, 12, -47, -12, 87, 39, 22, -62, 86, -75, 82, 14, 4, 20, -2, 1, 20, 6, 26, -12, -60, 60, 27, 7, 27,
        6, -4, 8, -21, 44, 12, 2, -60, 96, -5, 20, -3, -63, 55, 48, 0, 9, -67, 89, -6, 28, -3, -9, 30, -8, -52, 67,
        -45, 70, -52, 70, -55, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -25, 64, 4, -6, 23, -66, 10, 0,
        22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -51, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -9,
        30, -8, -52, 84, -65, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -51, 10, 0, 22, -4, 46, 54, 9, 6,
        12, -73, 91, -4, 5, 12, 14, 14, 2, -62, 79, 21, 6, 7, -68, 79, 12, 12, 2, -60, 23, -5, 14, 87, 10, 16, 2, 24,
        -6, -22, 44, 12, 2, -52, 10, 14, -5, 79, 12, 12, 2, -60, 55, 42, 14, -75, 79, 18, 15, 2, -1, -47, -3, 76, 7,
        22, -62, 86, -75, 77, 10, 16, 2, 24, -6, -46, -5, 89, -6, 28, -3, -37, -17, 14, 87, 10, 16, 2, 24, -6, -22,
        44, 12, 2, -52, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, 10, 16, 2, 24, -6, -22, 44, 12, 2, -52, 10,
        14, -5, 79, 12, 12, 2, -60, 79, 18, 15, 2, -1, -47, -3, 77, 10, 16, 2, 24, -2, 14, 2, -62, 28, -6, 19, 10, 8,
        -66, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -25, 64, 4, -6, 23, -66, 10, 0, 22, -4, 46,
        54, 9, 6, 12, -73, 91, -4, 5, 12, 14, 14, 2, -62, 79, 21, 6, 7, -68, 79, 12, 12, 2, -60, 14, 87, -60, -27, 36,
        87, 12, 12, 2, -60, 87, 10, 14, -75, 78, 28, -6, 19, 10, -9, 30, -8, -52, 10, 0, 22, -4, 92, -9, 30, -8, -60,
        77, 6, 28, -10, -56, 93, 4, -70, 79, 12, 12, 2, -60, 89, -6, 28, -3, -63, 35, -12, 87, -4, 5, 12, -51, 10, 0,
        22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -96, 66, 53, 8, 15, -6, 18, 15, -49, -17, 14, 87
      };
      new Logger();
  }
}
