package io.bytes;

import java.io.Closeable;
import java.io.Flushable;

/**
 * A sink receives data from a {@link Buffer}. It can be flushed and closed,
 * and has a {@link Timeout}.
 *
 * @see Source
 * @see BufferedSink
 * @see Closeable
 * @see Flushable
 */
public interface Sink extends Closeable, Flushable {

    /**
     * Writes {@code byteCount} bytes from {@code buffer} to this sink.
     */
    void write(Buffer buffer, long byteCount);

    /**
     * Closes this sink.
     */
    @Override
    void close();

    /**
     * Flushes this sink.
     */
    @Override
    void flush();

    /**
     * Returns the timeout for this sink.
     */
    Timeout timeout();
}
