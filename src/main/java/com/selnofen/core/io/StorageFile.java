package com.selnofen.core.io;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Represents a storage file.
 */
public interface StorageFile {

  /**
   * Get file path.
   */
  String getPath();

  /**
   * Write given bytes to the file specified at construction.
   * If specified file does not exist, it is created.
   * @param bytes   Content to write to the file.
   * @param offset  Bytes offset to start writing.
   * @param len     Number of bytes to write.
   * @throws IOException If the operation fails.
   */
  void writeBytes(byte[] bytes, int offset, int len) throws IOException;

  /**
   * Read file contents as byte array.
   * @throws FileNotFoundException If no file exists.
   */
  byte[] readBytes() throws FileNotFoundException;

  /**
   * Delete the specified file. An IOException is thrown if the file does not exist.
   */
  void delete();

  /**
   * @return true if specified file exists.
   */
  boolean exists2();
}
