package io.bytes;

import java.io.Closeable;

/**
 * A source supplies data into a {@link Buffer} when asked and can be closed.
 * Each source has a {@link Timeout}.
 *
 * @see Sink
 * @see BufferedSource
 * @see Closeable
 */
public interface Source extends Closeable {

    /**
     * Reads up to {@code byteCount} bytes from this source into {@code sink}.
     *
     * @param sink the destination buffer
     * @param byteCount the maximum amount of bytes to read
     * @return the number of bytes read
     */
    long read(Buffer sink, long byteCount);

    /**
     * Returns the timeout of this source.
     *
     * @return the {@link Timeout timeout} of this source
     */
    Timeout timeout();
}
