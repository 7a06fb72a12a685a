/*
 * Tests FileObjectQueue over temporary folders. keyOf stores an entry and openEntry reads it back.
 * Once the byte limit would be passed, the oldest entry is evicted, and expired or unreadable
 * entries are dropped. entryLength measures one stored entry so that limits can be set at two and
 * a half entries.
 */
package com.selnofen.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileObjectQueueTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static CachedEntry entry(long createdAt, long expiresAt) {
    // The key is built from createdAt, so each test entry has its own key.
    return new CachedEntry("key" + createdAt, "value", createdAt, expiresAt);
  }

  /** The length of one stored entry; all entries here have the same length. */
  private long entryLength() throws Exception {
    File dir = tmp.newFolder();
    new FileObjectQueue<CachedEntry>(dir, 1 << 20).keyOf(entry(1, Long.MAX_VALUE));
    // The entry created at 1 is read back from the file named "1".
    return new File(dir, "1").length();
  }

  @Test
  public void entryRoundTripsThroughItsKey() throws Exception {
    FileObjectQueue<CachedEntry> queue = new FileObjectQueue<>(tmp.newFolder(), 1 << 20);
    String key = queue.keyOf(entry(7, Long.MAX_VALUE));

    CachedEntry read = queue.openEntry(key);
    assertEquals("key7", read.getKey());
    assertEquals("value", read.getValue());
  }

  @Test
  public void sizeBoundEvictsOldest() throws Exception {
    long length = entryLength();
    // A limit of 2.5 entries holds two, so storing the third is expected to evict entry 1 and
    // leave 2 as the oldest.
    FileObjectQueue<CachedEntry> queue = new FileObjectQueue<>(tmp.newFolder(), 2 * length + length / 2);
    queue.keyOf(entry(1, Long.MAX_VALUE));
    queue.keyOf(entry(2, Long.MAX_VALUE));
    queue.keyOf(entry(3, Long.MAX_VALUE));

    assertFalse(queue.hasEntry("1"));
    assertTrue(queue.hasEntry("3"));
    assertEquals(2, queue.newEntry().getCreatedAt());
  }

  @Test
  public void droppingAnExpiredEntryFreesItsSize() throws Exception {
    long length = entryLength();
    File dir = tmp.newFolder();
    // Stored directly, because keyOf refuses an entry that has already expired.
    new FileObjectQueue<CachedEntry>(dir, 1 << 20)
        .createStorage(new File(dir, "1").getPath()).newEntry(entry(1, 0));
    // This second queue opens the same folder and finds the already expired entry 1 there.
    FileObjectQueue<CachedEntry> queue = new FileObjectQueue<>(dir, 2 * length + length / 2);
    queue.keyOf(entry(2, Long.MAX_VALUE));

    // Entry 1 expired at time 0, so it is dropped and 2 is the oldest. With its size freed, adding
    // 3 still keeps 2.
    assertEquals(2, queue.newEntry().getCreatedAt());
    assertFalse(queue.hasEntry("1"));
    queue.keyOf(entry(3, Long.MAX_VALUE));
    assertTrue(queue.hasEntry("2"));
  }

  @Test
  public void corruptEntryIsKeptByDefaultEntryAndDroppedByOpenEntry() throws Exception {
    File dir = tmp.newFolder();
    FileObjectQueue<CachedEntry> queue = new FileObjectQueue<>(dir, 1 << 20);
    queue.keyOf(entry(2, Long.MAX_VALUE));
    // Forty zero bytes written as file "1" give the folder an unreadable entry beside the good
    // entry 2.
    Files.write(new File(dir, "1").toPath(), new byte[40]);

    // defaultEntry returns null but leaves the file; openEntry removes it, and entry 2 is then the
    // oldest.
    assertNull(queue.defaultEntry());
    assertTrue(queue.hasEntry("1"));
    assertNull(queue.openEntry("1"));
    assertFalse(queue.hasEntry("1"));
    assertEquals(2, queue.newEntry().getCreatedAt());
  }
}
