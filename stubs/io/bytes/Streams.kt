// Stand-ins for okio's JVM streams under the names app.net.ParcelUtils uses: AsyncTimeout,
// SocketTimeout, InputStreamSource, OutputStreamSink and JvmStreams. They hand on to okio.
package io.bytes

import okio.sink
import okio.source
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.logging.Logger

/** A timeout that watches the sources and sinks it wraps. Nothing sets a time limit here, so a
 *  wrapped source or sink is the one given. */
open class AsyncTimeout : Timeout() {
    /**
     * Returns the source unwrapped, so no timeout applies; okio's AsyncTimeout wraps it to enter
     * and exit the timeout around each read.
     */
    fun source(source: Source): Source = source

    fun sink(sink: Sink): Sink = sink
}

/** The timeout of a socket's streams. */
class SocketTimeout(@JvmField val socket: Socket) : AsyncTimeout()

/** A source that reads an input stream. */
class InputStreamSource(input: InputStream, private val timeout: Timeout) : Source {
    private val source = input.source()

    override fun read(sink: Buffer, byteCount: Long) = source.read(sink.bytes, byteCount)

    override fun timeout() = timeout

    override fun close() = source.close()
}

/** A sink that writes an output stream. */
class OutputStreamSink(output: OutputStream, private val timeout: Timeout) : Sink {
    private val sink = output.sink()

    override fun write(buffer: Buffer, byteCount: Long) = sink.write(buffer.bytes, byteCount)

    override fun flush() = sink.flush()

    override fun timeout() = timeout

    override fun close() = sink.close()
}

object JvmStreams {
    @JvmField
    val logger: Logger = Logger.getLogger("io.bytes.JvmStreams")
}
