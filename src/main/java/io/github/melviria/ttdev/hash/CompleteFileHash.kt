/*
 * Stores a hash whose bytes and hex text are both given at creation, and hands out only copies of
 * the bytes.
 */
package io.github.melviria.ttdev.hash

internal class CompleteFileHash(
    algorithm: FileHashAlgorithm,
    private val value: ByteArray,
    override val hex: String
) : AbstractFileHash(algorithm) {

    override fun get(index: Int): Byte = this.value[index]

    override val bytes: ByteArray
        get() = this.value.copyOf()

}
