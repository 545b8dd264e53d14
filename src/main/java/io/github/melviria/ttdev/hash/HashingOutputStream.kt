/*
 * Forwards writes to dest and hashes the same bytes with one FileHashes.Builder. Reading hashes
 * builds and caches the result once, and any later non-empty write then throws
 * IllegalStateException.
 */
package io.github.melviria.ttdev.hash

import java.io.OutputStream

public class HashingOutputStream(
    private val dest: OutputStream
) : OutputStream() {

    private val builder: FileHashes.Builder = FileHashes.builder()
    @Volatile private var finalized = false
    private lateinit var result: FileHashes

    public val hashes: FileHashes
        get() {
            if (this.finalized) return this.result

            val hashes: FileHashes = this.builder.build()
            this.result = hashes
            this.finalized = true
            return hashes
        }

    //region OutputStream

    override fun write(b: Int) {
        // The check comes before forwarding, so nothing reaches dest once the hashes have been
        // taken.
        this.checkNotFinalized()

        this.dest.write(b)
        // toByte keeps the low eight bits, matching the byte that OutputStream.write(Int) writes.
        this.builder.update(b.toByte())
    }

    override fun write(b: ByteArray) = this.write(b, 0, b.size)

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (len == 0) return
        this.checkNotFinalized()

        this.dest.write(b, off, len)
        this.builder.update(b, off, len)
    }

    override fun flush() = this.dest.flush()

    override fun close() = this.dest.close()

    //endregion

    private fun checkNotFinalized() {
        if (this.finalized) error("cannot continue to use stream after hash(es) have been consumed")
    }

}
