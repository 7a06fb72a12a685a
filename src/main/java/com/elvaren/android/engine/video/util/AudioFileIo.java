/*
 * Reads and writes whole files through a FileChannel, wrapping each IOException in a
 * RuntimeException that names the path.
 */
package com.elvaren.android.engine.video.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Raw 16-bit PCM files in and out of little-endian buffers.
 */
public class AudioFileIo {
    public static ByteBuffer readFile(String path) {
        try (FileChannel channel = new FileInputStream(path).getChannel()) {
            // The buffer is sized to the whole file and is little-endian, so its getShort calls
            // read the 16-bit PCM samples in stored order.
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size()).order(ByteOrder.LITTLE_ENDIAN);
            // Reads until the buffer is full or a read returns 0 or -1.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
            // flip sets the limit at the bytes read and the position at 0.
            buffer.flip();
            return buffer;
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + path, e);
        }
    }

    /** Writes the whole buffer, from 0 to its limit. */
    public static void writeFile(ByteBuffer buffer, String path) {
        try (FileChannel channel = new FileOutputStream(path).getChannel()) {
            // The duplicate keeps the caller's position unchanged while writing from 0 to the
            // limit.
            ByteBuffer all = buffer.duplicate();
            all.position(0);
            // A single write may take only part of the bytes, so it repeats.
            while (all.hasRemaining()) {
                channel.write(all);
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot write " + path, e);
        }
    }

    public static boolean exists(String path) {
        // A null path or a directory gives false.
        return path != null && new File(path).isFile();
    }
}
