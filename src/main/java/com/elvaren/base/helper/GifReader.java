/*
 * All decoding happens in the constructor: decode reads the header, screen size and optional
 * global palette, then walks the blocks until the trailer. A graphic control extension stores
 * disposal, delay and transparency for the next image. Each image descriptor is LZW-decoded and
 * painted onto one full-size int canvas shared across frames. After that frame's bitmap and delay
 * are stored, the canvas is cleared or restored for the next image according to its disposal.
 * Other extensions are skipped, and an unknown block ends decoding with an IOException.
 */
package com.elvaren.base.helper;

import android.graphics.Bitmap;

import com.elvaren.base.helper.log.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a whole GIF (87a/89a) from a stream into full-size ARGB frames with their delays,
 * following each frame's disposal and transparency. A broken stream keeps the frames read so far.
 */
public class GifReader {
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    private InputStream in;
    private int width, height;
    private int[] globalColors;
    private int background;
    /**
     * Set by a graphic control extension and reset by readImage after each frame; -1 means no
     * index is transparent.
     */
    private int delay, disposal, transparentIndex = -1;

    public GifReader(InputStream stream) {
        in = new BufferedInputStream(stream);
        try {
            decode();
        } catch (IOException e) {
            Logger.e("GifReader", "Decoding stopped: " + e);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void decode() throws IOException {
        byte[] header = readBytes(6);
        if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        width = readShort();
        height = readShort();
        int flags = read();
        int bgIndex = read();
        read(); // pixel aspect ratio
        if ((flags & 0x80) != 0) {
            // A color table holds 2 << n entries for the low three flag bits n, so n = 7 gives 256
            // colors and n = 0 gives 2.
            globalColors = readColors(2 << (flags & 7));
            background = globalColors[bgIndex];
        }
        int[] canvas = new int[width * height];
        for (int block = read(); block != 0x3b; block = read()) {
            if (block == 0x21) {
                int label = read();
                if (label == 0xf9) {
                    read(); // block size, always 4
                    int packed = read();
                    disposal = (packed >> 2) & 7;
                    // GIF delays are stored in hundredths of a second, so a stored 10 becomes 100
                    // ms.
                    delay = readShort() * 10;
                    int index = read();
                    transparentIndex = (packed & 1) != 0 ? index : -1;
                    read(); // terminator
                } else {
                    skipSubBlocks();
                }
            } else if (block == 0x2c) {
                canvas = readImage(canvas);
            } else {
                throw new IOException("Unknown block " + block);
            }
        }
    }

    private int[] readImage(int[] canvas) throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int flags = read();
        int[] colors = (flags & 0x80) != 0 ? readColors(2 << (flags & 7)) : globalColors;
        if (colors == null) {
            throw new IOException("No color table");
        }
        boolean interlaced = (flags & 0x40) != 0;
        byte[] indices = decodeLzw(iw * ih);

        // For disposal 3 the canvas is cloned before this image is drawn, so the next frame starts
        // from the state before it.
        int[] previous = disposal == 3 ? canvas.clone() : null;
        int row = 0, pass = 0, step = interlaced ? 8 : 1;
        for (int i = 0; i < ih; i++) {
            int y = iy + row;
            if (y < height) {
                for (int x = 0; x < iw && ix + x < width; x++) {
                    int index = indices[i * iw + x] & 0xff;
                    // Transparent pixels and indices past the table leave whatever the canvas
                    // already holds there.
                    if (index != transparentIndex && index < colors.length) {
                        canvas[y * width + ix + x] = colors[index];
                    }
                }
            }
            row += step;
            // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every
            // 4th from 2, then every 2nd from 1. Once a pass runs past the image height, the loop
            // moves on, skipping any pass whose first row is already past it.
            while (interlaced && row >= ih && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        // What the next frame is drawn over.
        if (disposal == 2) {
            // Disposal 2 clears only this image's rectangle: to fully transparent when the image
            // had a transparent index, otherwise to the screen background color.
            for (int y = iy; y < Math.min(iy + ih, height); y++) {
                Arrays.fill(canvas, y * width + ix, y * width + Math.min(ix + iw, width),
                        transparentIndex >= 0 ? 0 : background);
            }
        } else if (previous != null) {
            canvas = previous;
        }
        // The control values apply to one image only, so an image without its own extension is
        // drawn with no delay, no disposal and no transparency.
        disposal = 0;
        transparentIndex = -1;
        delay = 0;
        return canvas;
    }

    private byte[] decodeLzw(int pixelCount) throws IOException {
        int minCodeSize = read();
        byte[] data = readSubBlocks();
        byte[] out = new byte[pixelCount];
        // Codes below clear are single color indices, clear resets the table, clear + 1 ends the
        // data, and new entries start at clear + 2; with a minimum code size of 2 these are 4, 5
        // and 6, read as 3-bit codes.
        int clear = 1 << minCodeSize;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, pos = 0, count = 0;
        while (count < pixelCount) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // still pending.
            while (bits < codeSize && pos < data.length) {
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            if (bits < codeSize) {
                break;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1 || code > next) {
                break;
            }
            if (old == -1) {
                out[count++] = suffix[code];
                old = first = code;
                continue;
            }
            int current = code, top = 0;
            // A code equal to next is not in the table yet: it stands for the previous string plus
            // that string's own first index, so that index is pushed and the previous code is
            // expanded.
            if (code == next) {
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a root, pushing suffixes; the stack holds the string
            // reversed and is popped into out below.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // The code width grows by one bit once the next free code needs it, up to 12 bits;
                // at width 3, adding entry 7 makes next 8 and the width 4.
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            while (top > 0 && count < pixelCount) {
                out[count++] = stack[--top];
            }
        }
        return out;
    }

    private int[] readColors(int count) throws IOException {
        byte[] rgb = readBytes(count * 3);
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        }
        return colors;
    }

    private byte[] readSubBlocks() throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int size = read(); size > 0; size = read()) {
            out.write(readBytes(size));
        }
        return out.toByteArray();
    }

    private void skipSubBlocks() throws IOException {
        for (int size = read(); size > 0; size = read()) {
            readBytes(size);
        }
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] bytes = new byte[n];
        for (int done = 0; done < n; ) {
            int r = in.read(bytes, done, n - done);
            if (r < 0) {
                throw new IOException("Unexpected end of GIF");
            }
            done += r;
        }
        return bytes;
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Unexpected end of GIF");
        }
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian: the bytes 0x40 then 0x01 give 320.
        return read() | read() << 8;
    }
}
