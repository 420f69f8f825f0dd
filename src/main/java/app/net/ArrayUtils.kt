package app.net

import java.util.Arrays
import org.apache.cordova.a0_2

open class ArrayUtils : Clock,
    a0_2 {
    override fun now(): Long {
        // Wall-clock time, so it can jump when the system clock is changed.
        return System.currentTimeMillis()
    }

    companion object {
        var instance: ArrayUtils? = null

        fun <T> asList2(vararg elements: T): List<T> {
            return elements.asList()
        }
        fun concatBytes(bytes: ByteArray, elements: ByteArray): ByteArray {
            // A new array of the combined size is returned and both inputs are left unchanged. For
            // example, [1,2] + [3] gives [1,2,3].
            val res: ByteArray = Arrays.copyOf(bytes, bytes.size + elements.size)
            System.arraycopy(elements, 0, res, bytes.size, elements.size)
            return res
        }
        fun hashCodeSum(set: Set<*>): Int {
            var result = 0
            // Null elements count as 0. Overflow wraps, and addition does not depend on iteration
            // order.
            for (element in set) { result += element?.hashCode() ?: 0}
            return result
        }
        /**
         * Copies the range [startIndex, endIndex) to the start of [dest];
         * bit 4 of [mask] makes the copy start at index 0.
         */
        fun copyObjectsFromStart(startIndex: Int, endIndex: Int, mask: Int, source: Array<Any?>, dest: Array<Any?>) {
            // With the 4 bit set in mask, the copy becomes [0, endIndex) and startIndex is
            // ignored.
            copyObjects(0, if (mask and 4 != 0) 0 else startIndex, endIndex, source, dest)
        }
        fun copyOfRangeBytes(bytes: ByteArray, fromIndex: Int, toIndex: Int): ByteArray {
            // Arrays.copyOfRange would silently pad with zeros past the end, so this check is
            // needed to reject that case.
            checkToIndex(toIndex, bytes.size);
            return Arrays.copyOfRange(bytes, fromIndex, toIndex);
        }

        /**
         * Copies a range of this array into the [destination] array starting at [destinationOffset] position.
         * @param startOriginal the inclusive start index of the range of elements in this array to copy.
         * @param endOriginal the exclusive end index of the range of elements in this array to copy.
         */
        fun copyObjects(
            destinationOffset: Int,
            startOriginal: Int,
            endOriginal: Int,
            source: Array<Any?>,
            destination: Array<Any?>,
        ) {
            System.arraycopy(source, startOriginal, destination, destinationOffset, endOriginal - startOriginal)
        }
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).");
            }
        }

        /**
         * Fills the array with nulls.
         * @param fromIndex the start of the range (inclusive) to be filled with nulls.
         * @param toIndex the end of the range (exclusive) to be filled with nulls.
         */
        fun fillNulls(destination: Array<Any?>, fromIndex: Int, toIndex: Int) {
            Arrays.fill(destination, fromIndex, toIndex, null);
        }
        fun String.interleave(other: String): String = buildString {
            // The receiver must be the same length as other or one longer; for example, "abc"
            // interleaved with "12" gives "a1b2c".
            require(this@interleave.length - other.length in 0..1) { "Invalid input received" }

            for (i in this@interleave.indices) {
                append(this@interleave[i])
                if(other.length > i) {
                    append(other[i])
                }
            }
        }

        fun copyInts(destinationOffset: Int, startIndex: Int, endIndex: Int, source: IntArray, destination: IntArray) {
            // Copies endIndex - startIndex ints. System.arraycopy handles overlapping ranges in
            // the same array correctly.
            System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
        }

        /**
         * Copies a range of this array into the [destination] array starting at [destinationOffset] position.
         * @param startIndex the inclusive start index of the range of elements in this array to copy.
         * @param endIndex the exclusive end index of the range of elements in this array to copy.
         */
        fun copyBytes(destinationOffset: Int, startIndex: Int, endIndex: Int, source: ByteArray, destination: ByteArray) {
            System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
        }
    }
}
