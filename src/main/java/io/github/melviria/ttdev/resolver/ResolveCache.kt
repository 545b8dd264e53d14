/*
 * Records the settings a library was resolved with: plugin version, packaging, whether javadoc and
 * sources were requested, and its dependencies. It converts them to and from a JSON object using
 * Gson's streaming reader and writer. read and write share the same five key constants, so read
 * accepts every key that write emits. The file helpers wrap both in UTF-8 buffered streams built
 * from one pretty-printing Gson instance.
 */
package io.github.melviria.ttdev.resolver

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySourcePackaging
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public data class ResolveCache (
    val pluginVersion: String,
    val packaging: LibrarySourcePackaging,
    val requestedJavadoc: Boolean,
    val requestedSources: Boolean,
    val depends: Set<Identifier>,
) {

    public companion object {

        /**
         * Used only to create readers and writers, so files written through writeToFile come out
         * indented.
         */
        private val GSON = GsonBuilder().setPrettyPrinting().create()

        private const val NAME_PLUGIN_VERSION: String = "pluginVersion"
        private const val NAME_PACKAGING: String = "packaging"
        /**
         * The JSON key is "javadoc", not the property name, so files keep this shorter key.
         */
        private const val NAME_REQUESTED_JAVADOC: String = "javadoc"
        private const val NAME_REQUESTED_SOURCES: String = "sources"
        private const val NAME_DEPENDS: String = "depends"

        /**
         * The values of unknown keys are skipped.
         */
        public fun read(reader: JsonReader): ResolveCache {
            // Absent keys fall back to these values: both request flags default to false, and a
            // missing packaging is resolved after parsing.
            var pluginVersion: String? = null
            var packaging: String? = null
            var requestedJavadoc = false
            var requestedSources = false
            // A LinkedHashSet keeps dependencies in file order and drops duplicate entries.
            val depends: MutableSet<Identifier> = LinkedHashSet()

            reader.beginObject()
            // Keys may come in any order. A repeated scalar key overwrites the earlier value,
            // while repeated depends arrays add to the same set.
            while (reader.hasNext()) when (reader.nextName()) {
                NAME_PLUGIN_VERSION -> pluginVersion = reader.nextString()
                NAME_PACKAGING -> packaging = reader.nextString()
                NAME_REQUESTED_JAVADOC -> requestedJavadoc = reader.nextBoolean()
                NAME_REQUESTED_SOURCES -> requestedSources = reader.nextBoolean()
                NAME_DEPENDS -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        depends.add(Identifier.of(reader.nextString()))
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
            reader.endObject()

            // A missing plugin version throws IllegalStateException, while a missing packaging
            // becomes POM. The dependencies are copied so the result does not share the mutable
            // set.
            return ResolveCache(
                pluginVersion = pluginVersion ?: error("missing plugin version"),
                packaging = packaging?.let { LibrarySourcePackaging.of(it) } ?: LibrarySourcePackaging.POM,
                requestedJavadoc = requestedJavadoc,
                requestedSources = requestedSources,
                depends = depends.toSet()
            )
        }

        public fun readFromFile(file: Path): ResolveCache {
            // use closes the file even when parsing throws.
            return Files.newBufferedReader(file, Charsets.UTF_8).use { r ->
                this.read(GSON.newJsonReader(r))
            }
        }

        public fun write(writer: JsonWriter, value: ResolveCache) {
            writer.beginObject()
            writer.name(NAME_PLUGIN_VERSION)
            writer.value(value.pluginVersion)
            writer.name(NAME_PACKAGING)
            writer.value(value.packaging.identifier)
            writer.name(NAME_REQUESTED_JAVADOC)
            writer.value(value.requestedJavadoc)
            writer.name(NAME_REQUESTED_SOURCES)
            writer.value(value.requestedSources)
            writer.name(NAME_DEPENDS)
            writer.beginArray()
            for (depend in value.depends) {
                writer.value(depend.toString())
            }
            writer.endArray()
            writer.endObject()
            // Flushing pushes buffered output into the underlying writer before writeToFile's use
            // block closes it.
            writer.flush()
        }

        public fun writeToFile(file: Path, value: ResolveCache) {
            Files.newBufferedWriter(file, Charsets.UTF_8).use { w ->
                this.write(GSON.newJsonWriter(w), value)
            }
        }

    }

}
