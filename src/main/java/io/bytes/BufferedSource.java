package io.bytes;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

/**
 * A source with an internal {@link Buffer buffer} and helpers to read typed
 * values from it.
 */
public interface BufferedSource extends Source, ReadableByteChannel {

    /**
     * Returns this source's internal buffer.
     */
    Buffer buffer();

    /**
     * Returns true if there are no more bytes in this source.
     */
    boolean exhausted();

    /**
     * Requires that at least {@code byteCount} bytes can be read.
     */
    void require(long byteCount);

    /**
     * Returns true when at least {@code byteCount} bytes can be read.
     */
    boolean request(long byteCount);

    /**
     * Discards {@code byteCount} bytes from this source.
     */
    void skip(long byteCount);

    /**
     * Removes a byte from this source and returns it.
     */
    byte readByte();

    /**
     * Removes a short from this source and returns it.
     */
    short readShort() throws EOFException;

    /**
     * Returns a {@link Segment} for this source.
     */
    Segment peek();

    /**
     * Reads {@code byteCount} bytes and returns them decoded as UTF-8.
     */
    String readUtf8(long byteCount) throws EOFException;

    /**
     * Reads a string decoded with {@code charset}.
     */
    String readString(Charset charset);

    /**
     * Removes an integer from this source and returns it.
     */
    int readInt();

    /**
     * Removes a long from this source and returns it.
     */
    long readLong() throws EOFException;

    /**
     * Reads a long written in decimal form.
     */
    long readDecimalLong() throws EOFException;

    /**
     * Reads a long written in hexadecimal form.
     */
    long readHexadecimalUnsignedLong() throws EOFException;

    /**
     * Reads bytes from this source and returns them as a byte string.
     */
    ByteString readByteString();

    /**
     * Reads {@code byteCount} bytes from this source and returns them as a byte string.
     */
    ByteString readByteStringOf(long byteCount);

    /**
     * Reads a line of UTF-8 text.
     */
    String readUtf8Line() throws EOFException;

    /**
     * Returns true if the bytes at {@code range} equal {@code bytes}.
     */
    boolean rangeEquals(long range, ByteString bytes);

    /**
     * Reads {@code byteCount} bytes from this source into {@code sink}.
     */
    void readFullyTo(Buffer sink, long byteCount) throws EOFException;

    /**
     * Returns an {@linkplain InputStream input stream} that reads from this source.
     */
    InputStream inputStream();

    /**
     * Reads bytes from this source and returns them as an array.
     */
    byte[] readByteArray();

    /**
     * Reads bytes from this source until {@code sink} is filled.
     */
    void readFully(byte[] sink) throws EOFException;

    /**
     * Selects one of the given options from this source.
     *
     * @param options the options to select from
     * @return the index of the selected option
     */
    int select(Options options);
}
