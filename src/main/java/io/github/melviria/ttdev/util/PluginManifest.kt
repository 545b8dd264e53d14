/*
 * Reads the main attributes of the jar manifest that holds PluginManifest, loading it once on
 * first use, and serves them by key plus a derived version string; a missing manifest or key
 * throws.
 */
package io.github.melviria.ttdev.util

import java.util.jar.Attributes
import java.util.jar.Manifest

object PluginManifest {

    private val mainAttributes: Attributes by lazy {
        Manifest().apply {
            // The manifest beside this class, not the first one on the class loader's classpath.
            val own = PluginManifest::class.java.getResource("PluginManifest.class").toString()
                .removeSuffix(PluginManifest::class.java.name.replace('.', '/') + ".class") + "META-INF/MANIFEST.MF"
            // Of all manifests the class loader sees, only the one whose URL equals the computed
            // path is read.
            val data = PluginManifest::class.java
                .classLoader
                .getResources("META-INF/MANIFEST.MF")
                .asSequence()
                .firstOrNull { it.toString() == own }
                ?.openStream()
                ?: error("could not find manifest")
            data.use { this.read(it) }
        }.mainAttributes
    }

    /**
     * Attributes.getValue returns null for an absent key, which becomes IllegalArgumentException.
     */
    operator fun get(key: String): String {
        return this.mainAttributes.getValue(key)
            ?: throw IllegalArgumentException("key $key not found in manifest")
    }

    fun getGitCommit(): String {
        return get("Git-Commit")
    }

    fun getGitBranch(): String {
        return get("Git-Branch")
    }

    fun getImplementationVersion(): String {
        return get("Implementation-Version")
    }

    // Builds off master carry the short commit hash
    val version: String get() {
        val branch = this.getGitBranch()
        val base = this.getImplementationVersion()

        // For example, base 1.2 on branch dev with commit abcdef123 gives 1.2+abcdef1-git.
        if ("master" == branch) {
            return base
        } else {
            // A commit shorter than seven characters makes substring throw.
            val commit = this.getGitCommit().substring(0, 7)
            return "$base+$commit-git"
        }
    }

}
