/*
 * Keeps the hash bytes from FileHashes.Builder and derives the hex text from them only on first
 * use, then reuses it.
 */
package io.github.melviria.ttdev.hash

internal class LazyFileHash(
    algorithm: FileHashAlgorithm,
    private val value: ByteArray
) : AbstractFileHash(algorithm) {

    override fun get(index: Int): Byte = this.value[index]

    override val hex: String by lazy {
        value.toHexString()
    }

    override val bytes: ByteArray
        get() = this.value.copyOf()

}
