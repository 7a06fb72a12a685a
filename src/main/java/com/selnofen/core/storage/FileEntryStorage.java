/*
 * Turns an entry into bytes with Java serialization and hands them to a FileStorage opened on the
 * given path and key. Reading runs the other way, and a read that yields no bytes returns null
 * rather than throwing.
 */
package com.selnofen.core.storage;

import com.selnofen.core.io.FileStorage;
import com.selnofen.core.util.SerializationException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An {@link EntryStorage} that keeps its entry Java-serialized in an encrypted {@link FileStorage}.
 */
public class FileEntryStorage<T> implements EntryStorage<T> {
  private final FileStorage file;

  public FileEntryStorage(String path, String key) {
    this.file = new FileStorage(path, key);
  }

  @Override
  public void newEntry(T entry) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(entry);
    // Closing before taking the array flushes the stream's buffered block data into it, so the
    // bytes written form a complete stream.
    out.close();
    file.writeBytes(bytes.toByteArray(), 0, bytes.size());
  }

  @Override
  @SuppressWarnings("unchecked")
  public T openEntry() throws FileNotFoundException {
    byte[] bytes = file.readBytes();
    if (bytes == null) {
      return null;
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return (T) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new SerializationException(e);
    }
  }
}
