/*
 * Records which versions of each artifact were resolved, keyed first by an identifier without its
 * version and then by version string, with each version holding an Entry of extension, fetched
 * components and dependencies. Reports are assembled through Builder, whose entry calls fill an
 * EntryContext inside a lambda before freezing it into an Entry, and build copies everything into
 * unmodifiable maps. The companion reads and writes the same two-level shape as JSON with Gson's
 * streaming API, handing each per-version object to Entry.read and Entry.write.
 */
package io.github.melviria.ttdev.resolver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import io.github.melviria.ttdev.id.Identifier
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.EnumSet
import java.util.HashMap
import org.jetbrains.annotations.ApiStatus

/**
 * Lookups use identifier.withoutVersion(), so identifiers that differ only in version share one
 * version map.
 */
@ApiStatus.Internal
class ResolveReport(
    private val map: Map<Identifier.Unversioned, Map<String, Entry>>
) {

    /**
     * An identifier that is not Identifier.Versioned matches once any version of it is recorded,
     * while a versioned one also needs its exact version key. For example, a report holding only
     * 1.0.0 answers true for the unversioned id and false for version 2.0.0.
     */
    fun has(identifier: Identifier): Boolean {
        val versions = this.map[identifier.withoutVersion()] ?: return false
        return (identifier !is Identifier.Versioned) || versions.containsKey(identifier.version)
    }

    override fun toString(): String {
        return this.map.toString()
    }

    enum class Component {
        POM,
        ARTIFACT,
        SOURCES,
        JAVADOC
    }

    class Builder {

        private val map = LinkedHashMap<Identifier.Unversioned, MutableMap<String, Entry>>()

        /**
         * The context starts with the identifier's own version, and a null version after the
         * action throws IllegalStateException. The first entry for an identifier and version wins:
         * a later call with the same pair still runs its action, but its result is dropped. The
         * sets are copied with toSet, so later changes to the context do not reach the Entry.
         */
        fun entry(identifier: Identifier, action: EntryContext.() -> Unit): Builder {
            val ctx = EntryContextImpl(identifier.version)
            ctx.action()

            val version = ctx.version ?: error("version is not set")
            val sub = this.map.computeIfAbsent(identifier.withoutVersion()) { LinkedHashMap() }
            if (sub.containsKey(version)) return this

            sub[version] = Entry(
                ctx.extension,
                ctx.components.toSet(),
                ctx.depends.toSet()
            )

            return this
        }

        fun build(): ResolveReport {
            // The copies are plain HashMaps, so the builder's insertion order is not kept. Entry
            // objects are shared, and further builder use does not affect this report.
            val out = HashMap.newHashMap<Identifier.Unversioned, Map<String, Entry>>(this.map.size)
            for ((id, sub) in this.map) {
                val subOut = HashMap.newHashMap<String, Entry>(sub.size)
                subOut.putAll(sub)
                out[id] = Collections.unmodifiableMap(subOut)
            }
            return ResolveReport(Collections.unmodifiableMap(out))
        }

        interface EntryContext {
            var version: String?
            var extension: String?
            val components: MutableSet<Component>
            val depends: MutableSet<Identifier>

            fun setComponent(component: Component, value: Boolean) {
                if (value) this.components.add(component)
                else this.components.remove(component)
            }

            /**
             * Every flag defaults to false and is always applied. For example, setComponents(pom =
             * true) leaves exactly POM and removes any other component set before.
             */
            fun setComponents(
                pom: Boolean = false,
                artifact: Boolean = false,
                sources: Boolean = false,
                javadoc: Boolean = false
            ) {
                setComponent(Component.POM, pom)
                setComponent(Component.ARTIFACT, artifact)
                setComponent(Component.SOURCES, sources)
                setComponent(Component.JAVADOC, javadoc)
            }
        }

        private data class EntryContextImpl(
            override var version: String?,
            override var extension: String? = null,
            override val components: MutableSet<Component> = LinkedHashSet(),
            override val depends: MutableSet<Identifier> = LinkedHashSet()
        ) : EntryContext
    }

    data class Entry(
        val extension: String?,
        val components: Set<Component>,
        val depends: Set<Identifier>
    ) {

        companion object {
            private const val NAME_EXTENSION = "extension"
            private const val NAME_COMPONENTS = "components"
            private const val NAME_DEPENDS = "depends"


            /**
             * Keys may come in any order. A missing components or depends key gives an empty set,
             * and a missing extension stays null. Component names go through Component.valueOf,
             * which throws IllegalArgumentException for an unknown name.
             */
            fun read(src: JsonReader): Entry {
                expectToken(src, JsonToken.BEGIN_OBJECT)
                src.beginObject()

                // EnumSet keeps components in declaration order, whatever order the array lists
                // them in.
                val components = EnumSet.noneOf(Component::class.java)
                val depends = LinkedHashSet<Identifier>()
                var extension: String? = null

                while (src.hasNext()) {
                    val name = src.nextName()

                    when (name) {
                        NAME_COMPONENTS -> {
                            expectToken(src, JsonToken.BEGIN_ARRAY)
                            src.beginArray()

                            while (src.hasNext()) {
                                expectToken(src, JsonToken.STRING)
                                val s = src.nextString()
                                components.add(Component.valueOf(s))
                            }

                            src.endArray()
                        }

                        NAME_DEPENDS -> {
                            expectToken(src, JsonToken.BEGIN_ARRAY)
                            src.beginArray()

                            while (src.hasNext()) {
                                expectToken(src, JsonToken.STRING)
                                val s = src.nextString()
                                depends.add(Identifier.of(s))
                            }

                            src.endArray()
                        }

                        // The matched token's index in the argument list selects the branch: 0 is
                        // JSON null and 1 is a string.
                        NAME_EXTENSION -> when (expectToken(src, JsonToken.NULL, JsonToken.STRING)) {
                            0 -> src.nextNull()
                            1 -> extension = src.nextString()
                        }
                    }
                }

                expectToken(src, JsonToken.END_OBJECT)
                src.endObject()

                return Entry(
                    extension,
                    Collections.unmodifiableSet(components),
                    Collections.unmodifiableSet(depends)
                )
            }

            /**
             * Dependencies are written through toString, and read parses them back with
             * Identifier.of.
             */
            fun write(dest: JsonWriter, entry: Entry) {
                dest.beginObject()

                dest.name(NAME_COMPONENTS)
                dest.beginArray()
                for (component in entry.components) {
                    dest.value(component.name)
                }
                dest.endArray()

                dest.name(NAME_DEPENDS)
                dest.beginArray()
                for (depend in entry.depends) {
                    dest.value(depend.toString())
                }
                dest.endArray()

                // This field is skipped if null
                val extension = entry.extension
                if (extension != null) {
                    dest.name(NAME_EXTENSION)
                    dest.value(extension)
                }

                dest.endObject()
            }
        }

    }

    companion object {

        const val FILE_EXTENSION = "json"

        fun builder(): Builder {
            return Builder()
        }

        /**
         * Top-level names are reduced with withoutVersion, so names that differ only in version
         * collide, and the later one replaces the earlier version map. A repeated version key
         * likewise replaces its earlier entry, unlike Builder.entry, which keeps the first.
         */
        fun read(reader: JsonReader): ResolveReport {
            val map = LinkedHashMap<Identifier.Unversioned, Map<String, Entry>>()

            expectToken(reader, JsonToken.BEGIN_OBJECT)
            reader.beginObject()

            while (reader.hasNext()) {
                val sub = LinkedHashMap<String, Entry>()

                // java.util:logging
                val identifier = Identifier.of(reader.nextName())

                // { ... }
                expectToken(reader, JsonToken.BEGIN_OBJECT)
                reader.beginObject()
                while (reader.hasNext()) {
                    // "1.0.0"
                    val version = reader.nextName()

                    // { ... }
                    val entry = Entry.read(reader)
                    sub[version] = entry
                }

                expectToken(reader, JsonToken.END_OBJECT)
                reader.endObject()

                map[identifier.withoutVersion()] = Collections.unmodifiableMap(sub)
            }

            expectToken(reader, JsonToken.END_OBJECT)
            reader.endObject()

            return ResolveReport(map)
        }

        /**
         * The text is decoded as UTF-8, and use closes the reader even if parsing throws.
         */
        fun readFromFile(file: Path): ResolveReport {
            return Files.newBufferedReader(file, StandardCharsets.UTF_8).use { r ->
                read(GSON.newJsonReader(r))
            }
        }

        /**
         * The writer is flushed but not closed, so closing it stays with the caller.
         */
        fun write(writer: JsonWriter, report: ResolveReport) {
            writer.beginObject()

            for ((identifier, sub) in report.map) {
                writer.name(identifier.toString())
                writer.beginObject()

                for ((version, entry) in sub) {
                    writer.name(version)
                    Entry.write(writer, entry)
                }

                writer.endObject()
            }

            writer.endObject()
            writer.flush()
        }

        /**
         * Indentation comes from the pretty-printing Gson below. newBufferedWriter creates the
         * file or truncates it, and use closes the writer.
         */
        fun writeToFile(file: Path, report: ResolveReport) {
            Files.newBufferedWriter(file, StandardCharsets.UTF_8).use { w ->
                write(GSON.newJsonWriter(w), report)
            }
        }


        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()


        /**
         * The token is peeked without being consumed, so callers still advance with the matching
         * begin, end or next call. The result is the position of the found token among tokens, and
         * any other token throws IllegalStateException.
         */
        private fun expectToken(src: JsonReader, vararg tokens: JsonToken): Int {
            val got = src.peek()
            val idx = tokens.indexOf(got)
            if (idx != -1) return idx

            throw IllegalStateException("expected one of ${tokens.joinToString(", ")} but got $got")
        }

    }

}
