/*
 * Maps one versioned identifier to file paths under rootDir. The directory comes from the
 * identifier's path parts, and file names join name, version and optional classifiers. packaging
 * and hashAlgorithm are mutable and read on every call, so changing them changes later artifact
 * and hash paths. dir is computed once and then reused.
 */
package io.github.melviria.ttdev.resolver

import io.github.melviria.ttdev.hash.FileHashAlgorithm
import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySourcePackaging
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public class ResolveLayout(
    public val rootDir: Path,
    public val identifier: Identifier.Versioned,
    public var packaging: LibrarySourcePackaging = LibrarySourcePackaging.JAR,
    public var hashAlgorithm: FileHashAlgorithm = FileHashAlgorithm.SHA1
) {

    public companion object {

        public const val CACHE_FILE_EXTENSION: String = "json"
        public const val CACHE_FILE_CLASSIFIER: String = "ttcache"

        /**
         * Matches only existing regular files whose names end in "-ttcache.json", the suffix
         * cache() produces.
         */
        public fun isCacheFile(file: Path): Boolean {
            if (!Files.isRegularFile(file)) return false
            val name = file.name
            return name.endsWith("-$CACHE_FILE_CLASSIFIER.$CACHE_FILE_EXTENSION")
        }

    }

    /**
     * Computed on first access. rootDir and identifier are vals, so the cached path cannot go
     * stale.
     */
    public val dir: Path by lazy {
        var ret = this.rootDir
        for (part in this.identifier.toPath()) {
            ret = ret.resolve(part)
        }
        ret
    }

    /**
     * Both classifiers are appended when present. For example, name "lib", version "1.0", no
     * identifier classifier, classifier "sources" and extension "jar" give "lib-1.0-sources.jar".
     */
    public fun fileName(extension: String, classifier: String? = null): String = buildString {
        append(this@ResolveLayout.identifier.name)
        append('-').append(this@ResolveLayout.identifier.version)
        this@ResolveLayout.identifier.classifier?.let {
            append('-').append(it)
        }
        if (classifier != null)
            append('-').append(classifier)
        append('.').append(extension)
    }

    public fun file(extension: String, classifier: String? = null): Path {
        return this.dir.resolve(this.fileName(extension, classifier))
    }

    public fun pom(classifier: String? = null): Path = this.file("pom", classifier)

    /**
     * The hash extension follows "pom", so with a hash extension of "sha1" the name ends
     * "-1.0.pom.sha1".
     */
    public fun pomHash(classifier: String? = null): Path {
        return this.file("pom.${this.hashAlgorithm.extension}", classifier)
    }

    /**
     * Uses the current packaging, whose default here is JAR.
     */
    public fun artifact(classifier: String? = null): Path = this.file(this.packaging.identifier, classifier)

    public fun artifactHash(classifier: String? = null): Path {
        return this.file("${this.packaging.identifier}.${this.hashAlgorithm.extension}", classifier)
    }

    /**
     * Passing the classifier makes the name end in "-ttcache.json", which isCacheFile recognises.
     */
    public fun cache(): Path = this.file(CACHE_FILE_EXTENSION, CACHE_FILE_CLASSIFIER)

}
