/*
 * Checks FileStorage, which writes byte slices to a file under a key string. A slice reads back
 * whole, its text does not appear plainly in the file, and another key reads null. A path inside a
 * missing folder fails to open.
 */
package com.selnofen.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStorageTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesEncryptedSliceAndReadsItBack() throws Exception {
    File file = tmp.newFile();
    FileStorage storage = new FileStorage(file.getPath(), "secret");
    byte[] data = "--plain text--".getBytes(StandardCharsets.UTF_8);
    // Offset 2 and length 10 skip the dashes, leaving "plain text".
    storage.writeBytes(data, 2, 10);

    assertArrayEquals("plain text".getBytes(StandardCharsets.UTF_8), storage.readBytes());
    // ISO-8859-1 maps each byte to one char, so any plain "plain" bytes in the file would be
    // found.
    assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("plain"));
    // Another key cannot read it: the failure is reported and gives null.
    assertNull(new FileStorage(file.getPath(), "other").readBytes());
  }

  @Test(expected = FileNotFoundException.class)
  public void aWriteWhoseFileCannotBeOpenedFails() throws Exception {
    new FileStorage(new File(tmp.getRoot(), "missing/notes.bin").getPath(), "secret").writeBytes(new byte[1], 0, 1);
  }
}
