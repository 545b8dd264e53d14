/*
 * Keeps a last-in-first-out chain of identifiers in an insertion-ordered map from the unversioned
 * part to its version. Push appends an entry, pop removes the newest one, and iteration runs from
 * the oldest entry to the newest. Each unversioned key can appear only once, whatever its version.
 */
package io.github.melviria.ttdev.resolver

import io.github.melviria.ttdev.id.Identifier
import org.jetbrains.annotations.ApiStatus
import java.util.SequencedMap

/**
 * Specialized identifier stack for internal use in [Resolver].
 * Identifiers are keyed by the unversioned part, but store the version individually for equality comparison.
 */
@ApiStatus.Internal
internal class ResolveStack : AbstractCollection<Identifier>() {

    private val map: SequencedMap<Identifier.Unversioned, String?> = LinkedHashMap()

    override val size: Int
        get() = map.size

    override fun iterator(): Iterator<Identifier> {
        return Iter(map.iterator())
    }

    /**
     * A versioned element is present only if the version stored under its key equals its own; an
     * unversioned element matches on the key alone, whatever version is stored.
     */
    override fun contains(element: Identifier): Boolean {
        if (element is Identifier.Versioned) {
            return element.version == map[element.withoutVersion()]
        }
        return map.containsKey(element.withoutVersion())
    }

    fun clear() = map.clear()

    fun push(identifier: Identifier) {
        val unversioned = identifier.withoutVersion()

        // Duplicates are judged by the unversioned key, so pushing a:2 while a:1 is on the stack
        // also throws.
        if (map.containsKey(unversioned))
            throw IllegalStateException("cannot push duplicate identifier ($unversioned)")
        map[unversioned] = identifier.version
    }

    fun pop(): Identifier {
        // Reversing the ordered entry set puts the most recently pushed entry first, and removing
        // it through this iterator also removes it from the map.
        val iter = map.sequencedEntrySet()
            .reversed()
            .iterator()

        val entry = try {
            iter.next()
        } catch (e: NoSuchElementException) {
            throw IllegalStateException("cannot pop (stack is empty)", e)
        }
        iter.remove()

        // A null stored version gives back the bare unversioned key; otherwise the stored version
        // is put back on the key.
        return entry.value
            ?.let(entry.key::withVersion)
            ?: entry.key
    }

    private data class Iter(
        val backing: Iterator<Map.Entry<Identifier.Unversioned, String?>>
    ) : Iterator<Identifier> {

        override fun hasNext(): Boolean {
            return this.backing.hasNext()
        }

        override fun next(): Identifier {
            val entry = this.backing.next()
            return entry.value
                ?.let(entry.key::withVersion)
                ?: entry.key
        }

    }

}
