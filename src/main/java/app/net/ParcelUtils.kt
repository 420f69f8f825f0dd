/*
 * Pairs an elapsed-realtime Clock with parcel and stream helpers; accept wraps the
 * TaskCompletionSource in a TaskResultCallback binder and sends it to the client's RemoteService
 * with transaction code 1. The Parcel writers share one field layout: a header int with the field
 * id, plus either a length in the header's top 16 bits or, for object fields, a separate length
 * int patched after the payload. So each writeObjectHeader call needs a matching
 * finishObjectHeader with the position it returned. The remaining functions wrap sockets as Source
 * and Sink, settle a task from a Status and find a progression's last element.
 */
package app.net

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import app.gravity.GravityUtils.Companion.toApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.n_2
import com.google.android.gms.tasks.TaskCompletionSource
import io.bytes.AsyncTimeout
import io.bytes.BufferedSink
import io.bytes.BufferedSource
import io.bytes.InputStreamSource
import io.bytes.JvmStreams
import io.bytes.OutputStreamSink
import io.bytes.Sink
import io.bytes.SocketTimeout
import io.bytes.Source
import java.net.Socket
import remote.ParcelSupport
import remote.RemoteClient
import remote.RemoteService
import remote.TaskResultCallback

class ParcelUtils : Clock,
    n_2 {
    override fun now(): Long {
        // elapsedRealtime counts from boot, including deep sleep, and is unaffected by wall-clock
        // changes.
        return SystemClock.elapsedRealtime()
    }

    override fun accept(client: Any, completion: Any) {
        val gmsClient = client as RemoteClient
        val task = completion as TaskCompletionSource<Any>
        val service = gmsClient.service as RemoteService
        val callback = TaskResultCallback(task)
        val parcel = service.obtainParcel()
        // loads the parcel helper before the binder is written
        val marker = ParcelSupport.marker
        parcel.writeStrongBinder(callback)
        service.transact(1, parcel)
    }
    companion object {
        @JvmStatic
        fun Source.bufferedSource(): BufferedSource = BufferedSource(this)

        @JvmStatic
        fun Sink.bufferedSink(): BufferedSink = BufferedSink(this)

        /**
         * True only when the error has a cause and its message contains "getsockname failed"; a
         * null message gives false.
         */
        fun isGetsockNameFailure(e: AssertionError): Boolean {
            // loads the stream helpers
            val logger = JvmStreams.logger
            return (if ((e.cause != null)) (e.message?.contains("getsockname failed") ?: false) else false)
        }

        /**
         * One new SocketTimeout per call is handed to the InputStreamSource and also wraps it;
         * openSink below does the same for output.
         */
        fun Socket.openSource(): Source {
            val logger = JvmStreams.logger
            val timeout: AsyncTimeout = SocketTimeout(this)
            return timeout.source(InputStreamSource(getInputStream(), timeout))
        }

        fun Socket.openSink(): Sink {
            val logger = JvmStreams.logger
            val timeout: AsyncTimeout = SocketTimeout(this)
            return timeout.sink(OutputStreamSink(getOutputStream(), timeout))
        }
        fun setResultOrException(status: Status, r: Any?, listener: TaskCompletionSource<Any>) {
            // When status.isSuccess is true, r is delivered even if it is null. Otherwise the task
            // fails with the exception built from status.
            if (status.isSuccess) {
                listener.setResult(r)
            } else {
                listener.setException(status.toApiException())
            }
        }

        /**
         * Returns the last value a progression from start toward end by step reaches, never past
         * end; an empty progression returns end. E.g. 1 to 9 step 3: differenceModulo(9, 1, 3) is
         * 2, giving 7; 10 down to 1 step -4: differenceModulo(10, 1, 4) is 1, giving 2.
         */
        fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
            step > 0 -> when {
                start >= end -> end
                else -> end - differenceModulo(end, start, step)
            }
            step < 0 -> when {
                start <= end -> end
                else -> end + differenceModulo(start, end, -step)
            }
            else -> throw IllegalArgumentException("Step is zero.")
        }

        // Remainder that is never negative for a positive divisor.
        private fun mod(a: Int, b: Int): Int {
            // E.g. mod(-1, 3): -1 % 3 is -1, so 3 is added to give 2.
            val mod = a % b
            return if (mod < 0) mod + b else mod
        }

        /**
         * Gives (a - b) mod c without computing a - b, which could overflow Int; each term is
         * reduced first, so the difference stays within (-c, c).
         */
        private fun differenceModulo(a: Int, b: Int, c: Int): Int {
            return mod(mod(a, c) - mod(b, c), c)
        }

        /**
         * A null bundle writes nothing, or a length-0 small header when writeNull is set;
         * otherwise the bundle sits inside an object header whose length is patched afterwards.
         */
        fun Parcel.writeBundle(fieldId: Int, bundle: Bundle?, writeNull: Boolean) {
            if (bundle == null) {
                if (writeNull) writeSmallHeader(fieldId, 0)
            } else {
                val rewindable: Int = writeObjectHeader(fieldId)
                writeBundle(bundle)
                finishObjectHeader(rewindable)
            }
        }

        fun Parcel.writeByteArray(fieldId: Int, b: ByteArray?, writeNull: Boolean) {
            if (b == null) {
                if (writeNull) writeSmallHeader(fieldId, 0)
            } else {
                val rewindable: Int = writeObjectHeader(fieldId)
                writeByteArray(b)
                finishObjectHeader(rewindable)
            }
        }

        fun Parcel.writeIntArray(fieldId: Int, ints: IntArray?, writeNull: Boolean) {
            if (ints == null) {
                if (writeNull) writeSmallHeader(fieldId, 0)
            } else {
                val rewindable: Int = writeObjectHeader(fieldId)
                writeIntArray(ints)
                finishObjectHeader(rewindable)
            }
        }

        /**
         * p writes itself with parcelableFlags between header and patch, so all its bytes count
         * toward the field length.
         */
        @JvmStatic
        fun Parcel.writeParcelable(fieldId: Int, p: Parcelable?, parcelableFlags: Int, writeNull: Boolean) {
            if (p == null) {
                if (writeNull) writeSmallHeader(fieldId, 0)
            } else {
                val rewindable: Int = writeObjectHeader(fieldId)
                p.writeToParcel(this, parcelableFlags)
                finishObjectHeader(rewindable)
            }
        }

        @JvmStatic
        fun Parcel.writeString(fieldId: Int, content: String?, writeNull: Boolean) {
            if (content == null) {
                if (writeNull) writeSmallHeader(fieldId, 0)
            } else {
                val rewindable: Int = writeObjectHeader(fieldId)
                writeString(content)
                finishObjectHeader(rewindable)
            }
        }

        /**
         * With no writeNull option, a null list writes nothing, not even a header.
         */
        fun Parcel.writeStringList(fieldId: Int, list: List<String>?) {
            if (list == null) {
                return
            }
            val rewindable: Int = writeObjectHeader(fieldId)
            writeStringList(list)
            finishObjectHeader(rewindable)
        }
        /**
         * After the element count, each slot is 0 for a null element or a length int followed by
         * the element's bytes.
         */
        fun Parcel.writeParcelableArray(fieldId: Int, array: Array<Parcelable?>?, parcelableFlags: Int) {
            if (array == null) {
                return
            }
            val rewindable: Int = writeObjectHeader(fieldId)
            val length = array.size
            writeInt(length)
            for (i in 0 until length) {
                val parcelable = array[i]
                if (parcelable == null) {
                    writeInt(0)
                } else {
                    // The slot is rewritten with the element's byte count, then the position
                    // returns to end so later writes append.
                    val lengthSlot = dataPosition()
                    writeInt(1) // placeholder, replaced by the length
                    val start = dataPosition()
                    parcelable.writeToParcel(this, parcelableFlags)
                    val end = dataPosition()
                    setDataPosition(lengthSlot)
                    writeInt(end - start) // actual length
                    setDataPosition(end)
                }
            }
            finishObjectHeader(rewindable)
        }
        /**
         * Same element layout as writeParcelableArray, with flags 0 and an optional length-0
         * header for a null list.
         */
        fun Parcel.writeParcelableList(fieldId: Int, list: List<Parcelable?>?, writeNull: Boolean) {
            if (list == null) {
                if (writeNull) writeSmallHeader(fieldId, 0)
            } else {
                val rewindable: Int = writeObjectHeader(fieldId)
                val length: Int = list.size
                writeInt(length)
                for (i in 0 until length) {
                    val parcelable = list[i]
                    if (parcelable == null) {
                        writeInt(0)
                    } else {
                        val lengthSlot = dataPosition()
                        writeInt(1) // placeholder, replaced by the length
                        val start = dataPosition()
                        parcelable.writeToParcel(this, 0)
                        val end = dataPosition()
                        setDataPosition(lengthSlot)
                        writeInt(end - start) // actual length
                        setDataPosition(end)
                    }
                }
                finishObjectHeader(rewindable)
            }
        }

        @JvmStatic
        fun Parcel.writeObjectHeader(fieldId: Int): Int {
            // -0x10000 sets the header's top 16 bits, so the length lives in the next int instead;
            // that 0 is patched by finishObjectHeader, and the returned position is where the
            // payload starts.
            writeInt(fieldId or -0x10000)
            writeInt(0)
            return dataPosition()
        }

        @JvmStatic
        fun Parcel.finishObjectHeader(rewindable: Int) {
            // E.g. a header written at 100 returns 108; if the payload ends at 120, 12 is written
            // at 104 and the position returns to 120.
            val end = dataPosition()
            setDataPosition(rewindable - 4)
            writeInt(end - rewindable)
            setDataPosition(end)
        }

        @JvmStatic
        fun Parcel.writeSmallHeader(
            fieldId: Int,
            len: Int,
        ) {
            // The length goes in the top 16 bits and the field id in the bottom 16, e.g. field 3
            // with length 0, as the null writers use, gives 3.
            writeInt(fieldId or (len shl 16))
        }
    }
}
