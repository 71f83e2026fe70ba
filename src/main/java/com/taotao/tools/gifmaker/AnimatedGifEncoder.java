package com.taotao.tools.gifmaker;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * GIF 编码：逐帧写出循环播放的 GIF89a。
 *
 * Each frame gets its own palette of at most 256 colours by median cut over every quality-th
 * pixel; pixels with alpha below 128 go to a transparent index. The first frame's palette is the
 * global colour table, later frames carry a local one. Image data is LZW-compressed. Every frame
 * is disposed to the background, so a frame's transparent pixels never show the one before it.
 */
public class AnimatedGifEncoder {

    private OutputStream out;
    private int width;
    private int height;
    private int delayCs;
    private int sample = 10;
    private int frames;

    /** Delay of every frame from now on, in milliseconds (GIF keeps centiseconds). */
    public void setDelay(int ms) {
        delayCs = Math.max(0, Math.round(ms / 10f));
    }

    /** Palette sampling step: 1 reads every pixel, larger is faster and coarser. */
    public void setQuality(int quality) {
        sample = Math.max(1, quality);
    }

    /** Size of the logical screen; the first frame's size when never set. Fixed once a frame is written. */
    public void setSize(int w, int h) {
        if (frames > 0) {
            return;
        }
        width = Math.max(1, w);
        height = Math.max(1, h);
    }

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        frames = 0;
        return write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
    }

    /** Writes one frame, drawn at the top left of the screen; pixels it does not cover are transparent. */
    public boolean addFrame(Bitmap frame) {
        if (out == null || frame == null) {
            return false;
        }
        if (width == 0) {
            setSize(frame.getWidth(), frame.getHeight());
        }
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0,
                Math.min(width, frame.getWidth()), Math.min(height, frame.getHeight()));

        boolean transparent = false;
        for (int c : argb) {
            if (c >>> 24 < 128) {
                transparent = true;
                break;
            }
        }
        int[] palette = buildPalette(argb, sample, transparent ? 255 : 256);
        int count = palette.length + (transparent ? 1 : 0);
        int bits = 1;
        while ((1 << bits) < count) {
            bits++;
        }
        byte[] indices = mapPixels(argb, palette, palette.length);

        try {
            if (frames == 0) {
                // Logical screen descriptor with the global colour table, then NETSCAPE2.0 looping
                // forever.
                writeShort(width);
                writeShort(height);
                out.write(0x80 | 0x70 | (bits - 1));
                out.write(0);
                out.write(0);
                writeTable(palette, bits);
                out.write(new byte[]{0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E',
                        '2', '.', '0', 3, 1, 0, 0, 0});
            }
            // Graphic control extension: dispose to background, delay, transparent index.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) ((2 << 2) | (transparent ? 1 : 0))});
            writeShort(delayCs);
            out.write(transparent ? palette.length : 0);
            out.write(0);
            // Image descriptor covering the whole screen, with a local table after the first.
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            if (frames == 0) {
                out.write(0);
            } else {
                out.write(0x80 | (bits - 1));
                writeTable(palette, bits);
            }
            new Lzw(out, Math.max(2, bits)).encode(indices);
            frames++;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer. False when no frame was written, since such a file is no image. */
    public boolean finish() {
        if (out == null) {
            return false;
        }
        boolean ok = write(new byte[]{0x3B}) && frames > 0;
        try {
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        out = null;
        return ok;
    }

    private boolean write(byte[] b) {
        try {
            out.write(b);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private void writeTable(int[] palette, int bits) throws IOException {
        byte[] t = new byte[3 << bits];
        for (int i = 0; i < palette.length; i++) {
            t[i * 3] = (byte) (palette[i] >> 16);
            t[i * 3 + 1] = (byte) (palette[i] >> 8);
            t[i * 3 + 2] = (byte) palette[i];
        }
        out.write(t);
    }

    /** Median cut: split the box with the widest channel range at its median until max boxes. */
    static int[] buildPalette(int[] argb, int step, int max) {
        int[] samples = new int[argb.length];
        int n = 0;
        for (int pass = 0; pass < 2 && n == 0; pass++) {
            // A sparse sample that misses every opaque pixel falls back to all of them.
            for (int i = 0; i < argb.length; i += pass == 0 ? step : 1) {
                if (argb[i] >>> 24 >= 128) {
                    samples[n++] = argb[i] & 0xFFFFFF;
                }
            }
        }
        if (n == 0) {
            return new int[]{0};
        }
        int[] lo = new int[max];
        int[] hi = new int[max];
        int[] range = new int[max];
        int[] shiftOf = new int[max];
        int boxes = 1;
        hi[0] = n;
        measure(samples, 0, n, 0, range, shiftOf);
        while (boxes < max) {
            int best = -1;
            for (int b = 0; b < boxes; b++) {
                if (range[b] > 0 && (best < 0 || range[b] > range[best])) {
                    best = b;
                }
            }
            if (best < 0) {
                break;
            }
            int bestShift = shiftOf[best];
            // Sort the box by the chosen channel: key in the top byte, sign flipped for unsigned order.
            int boxStart = lo[best];
            int boxEnd = hi[best];
            for (int i = boxStart; i < boxEnd; i++) {
                samples[i] = ((((samples[i] >> bestShift) & 0xFF) << 24) | samples[i]) ^ 0x80000000;
            }
            Arrays.sort(samples, boxStart, boxEnd);
            for (int i = boxStart; i < boxEnd; i++) {
                samples[i] &= 0xFFFFFF;
            }
            // Split at the median, moved to where the channel value changes so both halves differ.
            int m = (boxStart + boxEnd) / 2;
            int at = m;
            while (at < boxEnd && ((samples[at] ^ samples[at - 1]) >> bestShift & 0xFF) == 0) {
                at++;
            }
            if (at == boxEnd) {
                at = m;
                while (((samples[at] ^ samples[at - 1]) >> bestShift & 0xFF) == 0) {
                    at--;
                }
            }
            lo[boxes] = at;
            hi[boxes] = boxEnd;
            hi[best] = at;
            measure(samples, boxStart, at, best, range, shiftOf);
            measure(samples, at, boxEnd, boxes, range, shiftOf);
            boxes++;
        }
        int[] palette = new int[boxes];
        for (int b = 0; b < boxes; b++) {
            long r = 0;
            long g = 0;
            long bl = 0;
            for (int i = lo[b]; i < hi[b]; i++) {
                r += (samples[i] >> 16) & 0xFF;
                g += (samples[i] >> 8) & 0xFF;
                bl += samples[i] & 0xFF;
            }
            int k = hi[b] - lo[b];
            palette[b] = (int) ((r + k / 2) / k) << 16 | (int) ((g + k / 2) / k) << 8 | (int) ((bl + k / 2) / k);
        }
        return palette;
    }

    /** Stores box b's widest channel range and that channel's bit shift. */
    private static void measure(int[] samples, int from, int to, int b, int[] range, int[] shiftOf) {
        range[b] = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int min = 255;
            int max = 0;
            for (int i = from; i < to; i++) {
                int c = (samples[i] >> shift) & 0xFF;
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
            if (max - min > range[b]) {
                range[b] = max - min;
                shiftOf[b] = shift;
            }
        }
    }

    /** Nearest palette index per pixel, cached per 6-bit-a-channel cell; transparent ones get transIndex. */
    static byte[] mapPixels(int[] argb, int[] palette, int transIndex) {
        byte[] idx = new byte[argb.length];
        int[] cache = new int[1 << 18];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            if (c >>> 24 < 128) {
                idx[i] = (byte) transIndex;
                continue;
            }
            int cell = (c >> 6 & 0x3F000) | (c >> 4 & 0xFC0) | (c >> 2 & 0x3F);
            int hit = cache[cell];
            if (hit == 0) {
                int best = 0;
                int bestD = Integer.MAX_VALUE;
                for (int p = 0; p < palette.length; p++) {
                    int dr = ((c >> 16) & 0xFF) - ((palette[p] >> 16) & 0xFF);
                    int dg = ((c >> 8) & 0xFF) - ((palette[p] >> 8) & 0xFF);
                    int db = (c & 0xFF) - (palette[p] & 0xFF);
                    int d = dr * dr + dg * dg + db * db;
                    if (d < bestD) {
                        bestD = d;
                        best = p;
                    }
                }
                hit = best + 1;
                cache[cell] = hit;
            }
            idx[i] = (byte) (hit - 1);
        }
        return idx;
    }

    /** GIF's variable-width LZW (codes of 3..12 bits, packed low bit first into sub-blocks). */
    private static final class Lzw {
        private static final int MAX_CODES = 4096;
        private static final int HASH = 8192;

        private final OutputStream out;
        private final int minSize;
        private final int clear;
        private final int[] keys = new int[HASH];
        private final int[] codes = new int[HASH];
        private final byte[] block = new byte[255];
        private int blockLen;
        private int bitBuf;
        private int bitCount;
        private int size;
        private int next;

        Lzw(OutputStream out, int minSize) {
            this.out = out;
            this.minSize = minSize;
            this.clear = 1 << minSize;
        }

        void encode(byte[] pixels) throws IOException {
            out.write(minSize);
            reset();
            emit(clear);
            int w = pixels[0] & 0xFF;
            for (int i = 1; i < pixels.length; i++) {
                int k = pixels[i] & 0xFF;
                int key = (w << 8 | k) + 1;
                int slot = find(key);
                if (keys[slot] == key) {
                    w = codes[slot];
                    continue;
                }
                emit(w);
                if (next < MAX_CODES) {
                    keys[slot] = key;
                    codes[slot] = next;
                    // A code of 2^size needs one bit more from the next code written on.
                    if (next++ == 1 << size && size < 12) {
                        size++;
                    }
                } else {
                    emit(clear);
                    reset();
                }
                w = k;
            }
            emit(w);
            emit(clear + 1);
            if (bitCount > 0) {
                put(bitBuf & 0xFF);
            }
            flushBlock();
            out.write(0);
        }

        private void reset() {
            Arrays.fill(keys, 0);
            size = minSize + 1;
            next = clear + 2;
        }

        private int find(int key) {
            int slot = (key * 0x9E3779B1 >>> 19) & (HASH - 1);
            while (keys[slot] != 0 && keys[slot] != key) {
                slot = (slot + 1) & (HASH - 1);
            }
            return slot;
        }

        private void emit(int code) throws IOException {
            bitBuf |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                put(bitBuf & 0xFF);
                bitBuf >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[blockLen++] = (byte) b;
            if (blockLen == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockLen > 0) {
                out.write(blockLen);
                out.write(block, 0, blockLen);
                blockLen = 0;
            }
        }
    }
}
