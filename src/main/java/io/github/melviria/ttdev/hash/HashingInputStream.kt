/*
 * Passes reads through to source and feeds every byte actually returned into one
 * FileHashes.Builder. The first access to hashes builds and caches the result and sets finalized.
 * Any later read that returns data then throws IllegalStateException.
 */
package io.github.melviria.ttdev.hash

import java.io.InputStream

public class HashingInputStream(
    private val source: InputStream
) : InputStream() {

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

    //region InputStream

    override fun available(): Int = this.source.available()

    override fun read(): Int {
        val r = this.source.read()
        // End of stream returns before the check, so reading to the end after taking hashes still
        // works.
        if (r == -1) return -1
        this.checkNotFinalized()

        this.builder.update(r.toByte())
        return r
    }

    override fun read(b: ByteArray): Int = this.read(b, 0, b.size)

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        val r = this.source.read(b, off, len)
        if (r == -1) return -1
        this.checkNotFinalized()

        // Only the r bytes really read are hashed: asking for 8 and getting 5 hashes 5.
        this.builder.update(b, off, r)
        return r
    }

    override fun close() = this.source.close()

    //endregion

    private fun checkNotFinalized() {
        if (this.finalized) error("cannot continue to use stream after hash(es) have been consumed")
    }

}
