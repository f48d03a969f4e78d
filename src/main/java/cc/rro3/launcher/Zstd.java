/*
 * Streams zstd frames through a native decoder handle that is opened per instance and freed by
 * close(). frame() resets the handle first, so one instance can decode several frames in turn. It
 * feeds input to step() in chunks and writes each chunk of output straight to the destination.
 * step() packs three values into one long: consumed bytes in bits 0 to 30, produced bytes in bits
 * 31 to 61, and the finished flag in bit 62.
 */
package cc.rro3.launcher;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Streaming zstd decompression through JNI. */
final class Zstd implements Closeable {
    static native long open();
    static native void close(long handle);
    static native void reset(long handle);
    /** Returns consumed | produced << 31 | finished << 62, or negative on error. */
    static native long step(long handle, byte[] in, int off, int len, byte[] out);

    static { System.loadLibrary("rro3zstd"); }

    /**
     * Runs after the static block has loaded the native library.
     */
    private final long handle = open();
    private final byte[] inBuf = new byte[128 * 1024];
    private final byte[] out = new byte[128 * 1024 + 4096];

    /** Inflate one zstd frame of `cmp` compressed bytes read from `in`; returns the bytes written. */
    long frame(InputStream in, long cmp, OutputStream dst) throws IOException {
        reset(handle);
        long written = 0, remaining = cmp;
        boolean finished = cmp == 0;             // empty input counts as finished
        while (remaining > 0) {
            // It never reads past cmp, so the input stream is left just after the frame.
            int r = in.read(inBuf, 0, (int) Math.min(remaining, inBuf.length));
            if (r < 0) throw new EOFException("short range");
            remaining -= r;
            int op = 0;
            while (op < r || (!finished && r == 0)) {       // 0-byte reads still drive the library
                long res = step(handle, inBuf, op, r - op, out);
                if (res < 0) throw new IOException("bad zstd data");
                // For example, res = 100 | 5000L << 31 gives 100 consumed and 5000 produced.
                int consumed = (int) (res & 0x7fffffff), produced = (int) ((res >>> 31) & 0x7fffffff);
                finished = ((res >>> 62) & 1) != 0;
                op += consumed;
                if (produced > 0) { dst.write(out, 0, produced); written += produced; }
                // A step with no progress needs more input, so the loop goes back to reading.
                if (consumed == 0 && produced == 0) break;
            }
        }
        // This drains output still held after all input has been read; a step that produces
        // nothing before finishing means the frame was cut short.
        while (!finished) {
            long res = step(handle, inBuf, 0, 0, out);
            if (res < 0) throw new IOException("bad zstd data");
            int produced = (int) ((res >>> 31) & 0x7fffffff);
            finished = ((res >>> 62) & 1) != 0;
            if (produced > 0) { dst.write(out, 0, produced); written += produced; }
            else if (!finished) throw new EOFException("truncated frame");
        }
        return written;
    }

    @Override public void close() { close(handle); }
}
