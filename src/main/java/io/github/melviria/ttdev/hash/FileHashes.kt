/*
 * Collects each FileHashAlgorithm's hash of one byte sequence into a read-only map whose slots are
 * indexed by enum ordinal. A Builder opens one MessageDigest per algorithm in entries order and
 * feeds every update to all of them. build() then wraps each digest in a LazyFileHash at the same
 * index. Map access, containsKey, size and the Entries/Iter view all read that array, so its order
 * must match FileHashAlgorithm.entries.
 */
package io.github.melviria.ttdev.hash

import java.security.MessageDigest
import kotlin.enums.EnumEntries

/**
 * Container for hashes for a sequence of bytes.
 * For description of individual hashes, see [FileHash].
 *
 * The order of this [Map]'s entry set corresponds to [FileHashAlgorithm.entries]
 */
public class FileHashes private constructor(

    private val hashes: Array<FileHash>

) : AbstractMap<FileHashAlgorithm, FileHash>() {

    /**
     * A new view is made on each access; it reads the parent's array, so nothing is copied.
     */
    override val entries: Set<Map.Entry<FileHashAlgorithm, FileHash>>
        get() = Entries(this)

    override val size: Int
        get() = FileHashes.algorithms.size

    override fun get(key: FileHashAlgorithm): FileHash = this.hashes[key.ordinal]

    /**
     * build() fills a slot for every algorithm, so any key is present.
     */
    override fun containsKey(key: FileHashAlgorithm): Boolean = true

    /**
     * Only the slot for the value's own algorithm can match, so one comparison through
     * AbstractFileHash.equals is enough.
     */
    override fun containsValue(value: FileHash): Boolean =
        this.hashes[value.algorithm.ordinal] == value

    override fun hashCode(): Int = this.hashes.contentHashCode()

    /**
     * Equality is checked slot by slot, pairing hashes that have the same algorithm and bytes.
     */
    override fun equals(other: Any?): Boolean =
        (other is FileHashes) && this.hashes.contentEquals(other.hashes)

    override fun toString(): String = buildString {
        this.append("FileHashes{")

        // Yields text such as FileHashes{sha512=…, sha256=…, sha1=…, md5=…}, in enum order.
        for ((i, a) in FileHashes.algorithms.withIndex()) {
            if (i != 0) this.append(", ")
            this.append(a.extension)
            this.append('=')
            this.append(this@FileHashes.hashes[i].hex)
        }

        this.append('}')
    }

    public companion object {

        private val algorithms: EnumEntries<FileHashAlgorithm>
            get() = FileHashAlgorithm.entries

        /**
         * Creates a [Builder] that can create hashes for content
         */
        public fun builder(): Builder = Builder()

    }

    /**
     * Builder for [FileHashes]
     */
    public class Builder {

        /**
         * The digests are created eagerly, and MessageDigest.getInstance throws if the runtime
         * lacks an algorithm, so even creating a builder can fail.
         */
        private val digests: Array<MessageDigest> = Array(FileHashes.algorithms.size) { i ->
            FileHashes.algorithms[i].newMessageDigest()
        }

        /**
         * Update the hashes with provided byte
         * @return This builder
         */
        public fun update(b: Byte): Builder {
            for (d in this.digests) {
                d.update(b)
            }
            return this
        }

        /**
         * Update the hashes with provided bytes
         * @return This builder
         */
        public fun update(buffer: ByteArray, offset: Int, length: Int): Builder {
            for (d in this.digests) {
                d.update(buffer, offset, length)
            }
            return this
        }

        /**
         * Create a [FileHashes] object from this builder
         */
        public fun build(): FileHashes {
            // digest() finishes and resets each MessageDigest, so a second build() with no updates
            // in between yields hashes of empty input.
            return FileHashes(Array(FileHashes.algorithms.size) { i ->
                LazyFileHash(FileHashes.algorithms[i], this.digests[i].digest())
            })
        }

    }

    private class Entries(
        private val parent: FileHashes
    ) : AbstractSet<Map.Entry<FileHashAlgorithm, FileHash>>() {

        override val size: Int
            get() = FileHashes.algorithms.size

        override fun iterator(): Iterator<Map.Entry<FileHashAlgorithm, FileHash>> {
            return Iter(this.parent)
        }

        override fun contains(element: Map.Entry<FileHashAlgorithm, FileHash>): Boolean {
            return (this.parent.hashes[element.key.ordinal] == element.value)
        }

    }

    private class Iter(
        private val parent: FileHashes,
        private var head: Int = 0
    ) : Iterator<Map.Entry<FileHashAlgorithm, FileHash>> {

        override fun hasNext(): Boolean = (this.head < FileHashes.algorithms.size)

        override fun next(): Map.Entry<FileHashAlgorithm, FileHash> {
            // head is advanced before the bound check, so each call past the end still throws
            // NoSuchElementException.
            val i = this.head++
            if (i >= FileHashes.algorithms.size) throw NoSuchElementException()

            return Entry(
                FileHashes.algorithms[i],
                this.parent.hashes[i]
            )
        }

    }

    private data class Entry(
        override val key: FileHashAlgorithm,
        override val value: FileHash
    ) : Map.Entry<FileHashAlgorithm, FileHash>

}
