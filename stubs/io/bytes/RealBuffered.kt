// Stand-ins for okio's RealBufferedSource and RealBufferedSink, made by BufferedSource(source) and
// BufferedSink(sink) as app.net.ParcelUtils calls them. They hand the buffering on to okio.
package io.bytes

import okio.ByteString.Companion.toByteString
import okio.buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset

fun BufferedSource(source: Source): BufferedSource = RealBufferedSource(source)

fun BufferedSink(sink: Sink): BufferedSink = RealBufferedSink(sink)

/** An io.bytes source as an okio one. */
private class OkioSource(private val source: Source) : okio.Source {
    override fun read(sink: okio.Buffer, byteCount: Long) = source.read(Buffer(sink), byteCount)

    override fun timeout() = okio.Timeout.NONE

    override fun close() = source.close()
}

/** An io.bytes sink as an okio one. */
private class OkioSink(private val sink: Sink) : okio.Sink {
    override fun write(source: okio.Buffer, byteCount: Long) = sink.write(Buffer(source), byteCount)

    override fun flush() = sink.flush()

    override fun timeout() = okio.Timeout.NONE

    override fun close() = sink.close()
}

class RealBufferedSource(private val source: Source) : BufferedSource {
    private val b = OkioSource(source).buffer()

    override fun read(sink: Buffer, byteCount: Long) = b.read(sink.bytes, byteCount)
    override fun read(dst: ByteBuffer) = b.read(dst)
    override fun timeout() = source.timeout()
    override fun isOpen() = b.isOpen
    override fun close() = b.close()
    override fun buffer() = Buffer(b.buffer)
    override fun exhausted() = b.exhausted()
    override fun require(byteCount: Long) = b.require(byteCount)
    override fun request(byteCount: Long) = b.request(byteCount)
    override fun skip(byteCount: Long) = b.skip(byteCount)
    override fun readByte() = b.readByte()
    override fun readShort() = b.readShort()

    /** The bytes read ahead so far, left unread. */
    override fun peek() = Segment(b.buffer.snapshot().toByteArray())
    override fun readUtf8(byteCount: Long) = b.readUtf8(byteCount)
    override fun readString(charset: Charset) = b.readString(charset)
    override fun readInt() = b.readInt()
    override fun readLong() = b.readLong()
    override fun readDecimalLong() = b.readDecimalLong()
    override fun readHexadecimalUnsignedLong() = b.readHexadecimalUnsignedLong()
    override fun readByteString() = ByteString(b.readByteArray())
    override fun readByteStringOf(byteCount: Long) = ByteString(b.readByteArray(byteCount))
    override fun readUtf8Line() = b.readUtf8Line()
    override fun rangeEquals(range: Long, bytes: ByteString) = b.rangeEquals(range, bytes.data.toByteString())
    override fun readFullyTo(sink: Buffer, byteCount: Long) = b.readFully(sink.bytes, byteCount)
    override fun inputStream() = b.inputStream()
    override fun readByteArray() = b.readByteArray()
    override fun readFully(sink: ByteArray) = b.readFully(sink)
    override fun select(options: Options) = b.select(options.options)
}

class RealBufferedSink(private val sink: Sink) : BufferedSink {
    private val b = OkioSink(sink).buffer()

    override fun write(buffer: Buffer, byteCount: Long) = b.write(buffer.bytes, byteCount)
    override fun write(src: ByteBuffer) = b.write(src)
    override fun timeout() = sink.timeout()
    override fun isOpen() = b.isOpen
    override fun close() = b.close()
    override fun flush() = b.flush()
    override fun buffer() = Buffer(b.buffer)
    override fun emit() = apply { b.emit() }
    override fun emitCompleteSegments() = apply { b.emitCompleteSegments() }
    override fun write(byteString: ByteString) = apply { b.write(byteString.data) }
    override fun writeAll(source: Source) = b.writeAll(OkioSource(source))
    override fun write(source: ByteArray) = apply { b.write(source) }
    override fun write(source: ByteArray, offset: Int, byteCount: Int) = apply { b.write(source, offset, byteCount) }
    override fun writeByte(b: Int) = apply { this.b.writeByte(b) }
    override fun writeShort(s: Int) = apply { b.writeShort(s) }
    override fun writeInt(i: Int) = apply { b.writeInt(i) }
    override fun writeDecimalLong(v: Long) = apply { b.writeDecimalLong(v) }
    override fun writeHexadecimalUnsignedLong(v: Long) = apply { b.writeHexadecimalUnsignedLong(v) }
    override fun writeUtf8(string: String) = apply { b.writeUtf8(string) }
}
