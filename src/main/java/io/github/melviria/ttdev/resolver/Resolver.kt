/*
 * Resolves each target by trying its sources in order until one succeeds. Each attempt recursively
 * resolves the library and its dependencies, uses a ResolveStack to detect cycles, and skips
 * identifiers already resolved. It reuses a matching on-disk cache record when there is one and
 * otherwise asks the source for an entry. Each resolution is recorded in the report builder, while
 * writing the POM, hash files, artifacts and cache record goes to the Populator's thread pool.
 * Closing the pool at the end of resolve waits for every write and surfaces any failure.
 */
package io.github.melviria.ttdev.resolver

import io.github.melviria.ttdev.TTDevTarget
import io.github.melviria.ttdev.hash.HashingOutputStream
import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySource
import io.github.melviria.ttdev.source.LibrarySourceArtifact
import io.github.melviria.ttdev.source.LibrarySourceEntry
import io.github.melviria.ttdev.source.LibrarySourcePackaging
import io.github.melviria.ttdev.util.PluginMetadata
import org.gradle.api.logging.Logger
import org.jetbrains.annotations.ApiStatus
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.outputStream

/**
 * Resolves Identifiers through LibrarySources and writes the resolved data into a local Maven-like repository
 * structure.
 */
@ApiStatus.Internal
internal class Resolver(
    val logger: Logger,
    val targets: Collection<TTDevTarget>,
    val sources: Boolean,
    val javadoc: Boolean,
    val repositoryDir: Path,
    val reportBuilder: ResolveReport.Builder = ResolveReport.builder(),
    val pluginVersion: String = PluginMetadata.getVersion()
) {

    /**
     * Filled only when an entry comes from a source; a cache hit returns without adding to it. The
     * set is shared across all targets, so a dependency reached from several targets is resolved
     * from a source once.
     */
    private val resolved: MutableSet<Identifier.Versioned> = LinkedHashSet()

    fun getReport(): ResolveReport {
        return this.reportBuilder.build()
    }

    fun resolve() {
        // A single stack is reused for every target and emptied between targets.
        val stack = ResolveStack()
        // The populator is closed when this block ends, so resolve returns only after all
        // submitted writes finish, and a failed write is thrown from here.
        Populator(this).use { populator ->
            for (target in this.targets) {
                val identifier = target.identifier
                val sources = target.sources.iterator()

                this.logger.lifecycle("resolving $identifier")

                if (!sources.hasNext()) {
                    this.logger.warn("no sources defined for library $identifier")
                    continue
                }

                var ok = false
                // The first source that returns true ends the loop; with three sources where the
                // second succeeds, the third is never asked.
                while (!ok && sources.hasNext()) {
                    ok = this.resolveLibraryWithSource(stack, populator, identifier, sources.next())
                }

                // Every push in resolveLibraryWithSource is paired with a pop in its finally
                // block. Anything left over is cleared so it cannot be reported as a cycle for the
                // next target.
                if (!stack.isEmpty()) {
                    this.logger.warn("identifier stack contains residual elements, clearing")
                    stack.clear()
                }

                if (!ok) {
                    this.logger.error("failed to resolve library $identifier (tried ${target.sources.size} sources)")
                }
            }
        }
    }

    /**
     * Returns true when the library was already resolved, served from cache or resolved from the
     * source. Returns false on a cycle, when no version can be found, or when there is no entry
     * and stubs are not allowed. Results of dependency and base-library calls are not checked.
     */
    private fun resolveLibraryWithSource(
        stack: ResolveStack,
        populator: Populator,
        identifier: Identifier,
        source: LibrarySource,
        allowStub: Boolean = false
    ): Boolean {
        if (identifier in this.resolved) return true

        if (identifier in stack) {
            // The chain lists the stack oldest first, for example "a:1 > b:1" when b:1 leads back
            // to a:1.
            val chain = stack.joinToString(separator = " > ")

            this.logger.error("failed to resolve library $identifier (cyclic relationship: $chain)")
            return false
        }
        // The push comes before the try, so the finally pop runs on every exit after it, including
        // early returns.
        stack.push(identifier)

        try {
            var versioned: Identifier.Versioned
            // For a versioned identifier the source lookup is deferred until after the cache
            // check, so a cache hit never calls the source. An unversioned identifier has to be
            // looked up now to learn the version the cache path needs.
            val deferredEntry: () -> LibrarySourceEntry? = if (identifier is Identifier.Versioned) {
                versioned = identifier
                ({ source.resolve(identifier) })
            } else {
                val immediateEntry = source.resolve(identifier)
                if (immediateEntry == null) {
                    this.logger.error("failed to resolve library $identifier (no version was provided and a version could not be inferred)")
                    return false
                }
                versioned = immediateEntry.identifier
                // Checked again now that the version is known.
                if (versioned in this.resolved) return true
                ({ immediateEntry })
            }

            // A classified identifier also resolves its base library on a fresh stack holding the
            // identifier, allowing a POM-only stub if the source has no entry for it.
            if (identifier.classifier != null) {
                val subStack = ResolveStack()
                subStack.push(identifier)
                // The result is ignored, so a failure on the base library does not stop the
                // classified one.
                this.resolveLibraryWithSource(subStack, populator, identifier.withClassifier(null), source, true)
            }

            //Is the entire library cached?
            val layout = ResolveLayout(this.repositoryDir, versioned)
            // The directory is created before the cache check because the cache record and every
            // later write go inside it.
            if (!layout.dir.exists()) {
                layout.dir.createDirectories()
            }

            val cacheFile = layout.cache()
            if (cacheFile.exists()) {
                val cache = ResolveCache.readFromFile(cacheFile)
                // The cache is used only if the same plugin version wrote it and it already covers
                // what is requested now. A record written with sources true serves a request
                // without sources, but one written with sources false is rejected when sources are
                // requested.
                if (
                    this.pluginVersion == cache.pluginVersion &&
                    (this.sources imply cache.requestedSources) &&
                    (this.javadoc imply cache.requestedJavadoc)
                ) {
                    this.logger.debug("cache hit")

                    // On a cache hit, the recorded dependencies are still resolved on the same
                    // stack, so their caches are checked and cycles are still caught.
                    for (sub in cache.depends) {
                        this.logger.debug("resolving cached dependent {}", sub)
                        this.resolveLibraryWithSource(stack, populator, sub, source)
                    }

                    // Reported components follow the files actually on disk, and POM packaging
                    // means no artifacts are counted.
                    val hasArtifacts = (cache.packaging != LibrarySourcePackaging.POM)
                    this.reportBuilder.entry(versioned) {
                        this.depends.addAll(cache.depends)
                        this.setComponents(
                            pom = true,
                            artifact = (hasArtifacts && layout.artifact().exists()),
                            sources = (hasArtifacts && cache.requestedSources && layout.artifact("sources").exists()),
                            javadoc = (hasArtifacts && cache.requestedJavadoc && layout.artifact("javadoc").exists())
                        )
                    }

                    return true
                }

                this.logger.debug("cache miss")
            }

            //Resolve from source
            val entry = deferredEntry() ?: (
                    if (allowStub) LibrarySourceEntry.builder(versioned)
                        .packaging(LibrarySourcePackaging.POM)
                        .build()
                    else return false
                    )

            // The entry here is the source's entry or, for a stub call, a POM-only placeholder.
            // The layout takes its packaging and, when the artifact carries a hash, that hash's
            // algorithm, which the populator then uses for every hash file.
            layout.packaging = entry.packaging
            entry.artifact?.hash?.let {
                layout.hashAlgorithm = it.algorithm
            }

            // Files are written on the pool, so dependency resolution below goes on without
            // waiting for them.
            populator.submit(layout, entry)

            //Report
            this.resolved.add(entry.identifier)
            // Sources and javadoc are reported only when they were both requested and provided by
            // the entry.
            this.reportBuilder.entry(entry.identifier) {
                this.depends.addAll(entry.depends)
                this.setComponents(
                    pom = true,
                    artifact = (entry.artifact != null),
                    sources = (this@Resolver.sources && entry.sources != null),
                    javadoc = (this@Resolver.javadoc && entry.javadoc != null)
                )
            }

            //Resolve subdependencies
            for (sub in entry.depends) {
                this.logger.debug("resolving discovered dependent {}", sub)
                this.resolveLibraryWithSource(stack, populator, sub, source)
            }

            return true
        } finally {
            stack.pop()
        }
    }

    /**
     * Copies the three settings it needs from the Resolver.
     */
    private class Populator(
        private val pluginVersion: String,
        private val sources: Boolean,
        private val javadoc: Boolean
    ) : AutoCloseable {

        constructor(parent: Resolver) : this(
            parent.pluginVersion,
            parent.sources,
            parent.javadoc
        )

        /**
         * The pool is closed when resolve finishes, and close waits for all submitted populate
         * tasks, then rethrows the first failure among them.
         */
        private val executor: ExecutorService = Executors.newWorkStealingPool()
        /**
         * Futures are kept so close can wait on each task and rethrow its failure.
         */
        private val futures: MutableList<Future<*>> = ArrayList()

        fun submit(layout: ResolveLayout, entry: LibrarySourceEntry) {
            this.futures.add(this.executor.submit(Runnable {
                this.populate(layout, entry)
            }))
        }

        /**
         * The cache record is written last, so a failure in the POM or artifact steps leaves no
         * new record, and the next run misses the cache and tries again.
         */
        private fun populate(layout: ResolveLayout, entry: LibrarySourceEntry) {
            //Pom
            val pomHash = HashingOutputStream(layout.pom().outputStream()).use { out ->
                val w = ResolvePomWriter(BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8)))
                w.startProject(entry.identifier, entry.packaging)
                w.startDependencies()
                for (dep in entry.depends) {
                    w.writeDependency(dep)
                }
                w.endDependencies()
                w.endProject()
                w.flush()
                // This is the digest of the POM bytes under the layout's algorithm, and its hex
                // form goes into the POM hash file.
                out.hashes[layout.hashAlgorithm]
            }
            Files.newBufferedWriter(layout.pomHash()).use { out ->
                out.write(pomHash.hex)
                out.flush()
            }

            //Artifacts
            if (entry.packaging != LibrarySourcePackaging.POM) {
                entry.artifact?.dump(layout)
                if (this.sources) entry.sources?.dump(layout, "sources")
                if (this.javadoc) entry.javadoc?.dump(layout, "javadoc")
            }

            //Cache
            ResolveCache.writeToFile(
                file = layout.cache(),
                value = ResolveCache(
                    pluginVersion = this.pluginVersion,
                    packaging = entry.packaging,
                    requestedJavadoc = this.javadoc,
                    requestedSources = this.sources,
                    depends = entry.depends
                )
            )
        }

        override fun close() {
            this.executor.close()
            // get throws the first failed task's error, in submission order, wrapped in an
            // ExecutionException.
            this.futures.forEach { it.get() }
        }

    }

    companion object {

        /**
         * False only when this is true and the other is false: true imply false gives false, and
         * false imply anything gives true.
         */
        private infix fun Boolean.imply(other: Boolean): Boolean {
            return !this || other
        }

        /**
         * Writes one artifact file and its hash file, where a null classifier means the main
         * artifact.
         */
        private fun LibrarySourceArtifact.dump(layout: ResolveLayout, classifier: String? = null) {
            val file = layout.artifact(classifier)
            val hash = this.hash
            val hashFile = layout.artifactHash(classifier)

            // When the expected hash matches the hash file already on disk, the download and
            // rewrite are skipped.
            if (hash != null && file.exists() && hashFile.exists()) {
                val existing = layout.hashAlgorithm.hashFromHexFile(hashFile)
                if (existing == hash) return
            }

            // The stream is copied into the file while every supported digest is computed.
            val hashes = this.stream().use { input ->
                HashingOutputStream(file.outputStream()).use { out ->
                    input.copyTo(out)
                    out.hashes
                }
            }

            if (hash != null) {
                // The expected hash may match any computed digest. On a mismatch the artifact file
                // has already been written but no hash file is, and the populate task fails.
                if (hash !in hashes.values) {
                    throw IOException("hash mismatch (expected $hash, got $hashes)")
                }
            }

            Files.newBufferedWriter(hashFile, Charsets.UTF_8).use { w ->
                w.write(hashes[layout.hashAlgorithm].hex)
                w.flush()
            }
        }

    }

}
