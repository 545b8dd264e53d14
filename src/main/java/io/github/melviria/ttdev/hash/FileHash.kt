package io.github.melviria.ttdev.hash

/**
 * A hash for arbitrary byte data originating from a [FileHashAlgorithm]
 */
public sealed interface FileHash {

    /**
     * The [FileHashAlgorithm] that computed this hash
     */
    public val algorithm: FileHashAlgorithm

    /**
     * Contained raw bytes
     */
    public val bytes: ByteArray

    /**
     * Get byte of this hash at specified [index]
     */
    public operator fun get(index: Int): Byte

    /**
     * Length of [bytes], always corresponds to [algorithm]
     */
    public val byteLength: Int
        get() = this.algorithm.hashLength

    /**
     * Hex string representation of this hash
     */
    public val hex: String

    /**
     * Same as [hex]
     */
    override fun toString(): String

    public companion object {

        /**
         * Creates a `FileHash` with the given [algorithm] from the provided [hex] string
         * @throws IllegalArgumentException if [hex] is invalid or does not correspond to [algorithm]
         */
        public fun of(algorithm: FileHashAlgorithm, hex: String): FileHash {
            // Throws IllegalArgumentException for odd length or non-hex characters; an empty
            // string gives zero bytes and fails the length check.
            val bytes: ByteArray = hex.hexToByteArray()
            // Length is the only tie to the algorithm: any 64 hex characters (32 bytes) pass for
            // SHA256.
            if (bytes.size != algorithm.hashLength) {
                throw IllegalArgumentException(
                    "Invalid length for ${algorithm.name} hash (expected ${algorithm.hashLength}, got ${bytes.size})"
                )
            }

            // The given hex is kept as is, so hex and toString keep its letter case.
            return CompleteFileHash(algorithm, bytes, hex)
        }

    }

}
