/*
 * Gives every FileHash value-based equality, a hash code and a string form. It reads only the
 * algorithm, byteLength, the indexed get and hex, all supplied by the subclasses.
 */
package io.github.melviria.ttdev.hash

public abstract class AbstractFileHash(
    override val algorithm: FileHashAlgorithm
) : FileHash {

    override fun hashCode(): Int {
        var h = 7
        val len: Int = this.byteLength
        for (i in 0 until len) {
            // Bytes are taken unsigned, so a one-byte hash of 0xFF gives 7*31+255 = 472.
            h = h * 31 + this[i].toUByte().toInt()
        }
        return h
    }

    override fun equals(other: Any?): Boolean {
        if (other !is FileHash) return false
        if (this.algorithm != other.algorithm) return false

        val len: Int = this.byteLength
        if (len != other.byteLength) return false

        for (i in 0 until len) {
            if (this[i] != other[i]) return false
        }
        return true
    }

    override fun toString(): String = this.hex

}
