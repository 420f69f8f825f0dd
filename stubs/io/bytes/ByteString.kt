// Stand-ins for okio's value types under the names io.bytes uses: Buffer, ByteString, Segment,
// Options and Timeout. A Buffer hands its bytes on to an okio Buffer.
package io.bytes

import okio.ByteString.Companion.toByteString

/** Bytes in memory, held by an okio buffer. */
class Buffer(@JvmField val bytes: okio.Buffer = okio.Buffer())

/** Immutable bytes. */
class ByteString(@JvmField val data: ByteArray) {
    /**
     * No equals is defined, so two ByteStrings with equal bytes are unequal, unlike okio's
     * ByteString.
     */
    companion object {
        @JvmField
        val EMPTY = ByteString(ByteArray(0))

        /** The UTF-8 bytes of s. */
        fun fromString(s: String) = ByteString(s.encodeToByteArray())
    }
}

/** Bytes a source holds ahead of its reader. */
class Segment(@JvmField val data: ByteArray)

/** The byte strings a source may select among. */
class Options(vararg byteStrings: ByteString) {
    internal val options = okio.Options.of(*byteStrings.map { it.data.toByteString() }.toTypedArray())
}

/** When an operation gives up. Nothing sets a time limit here, so none ever expires. */
open class Timeout
