/*
 * Reads build metadata from a classpath properties file on first use, then builds a version string
 * that appends a short commit hash when the branch isn't master.
 */
package io.github.melviria.ttdev.util

import java.util.Properties

/**
 * Utility to expose runtime build information
 */
object PluginMetadata {

    /**
     * Lazy, so a missing resource throws IllegalStateException at the first lookup.
     */
    private val properties: Properties by lazy {
        val classLoader = PluginMetadata::class.java.classLoader
        val metaStream = classLoader.getResourceAsStream("META-INF/ttdev/meta.properties") ?: throw IllegalStateException(
            "could not find runtime metadata"
        )

        val res = Properties()
        metaStream.use {
            res.load(it.reader())
        }

        res
    }

    fun get(key: String): String {
        return this.properties.getProperty(key) ?: throw IllegalArgumentException(
            "key $key not found in runtime metadata"
        )
    }

    fun getGitCommit(): String {
        return this.get("Git-Commit")
    }

    fun getGitBranch(): String {
        return this.get("Git-Branch")
    }

    fun getImplementationVersion(): String {
        return this.get("Implementation-Version")
    }

    fun getVersion(): String {
        val branch = this.getGitBranch()
        val base = this.getImplementationVersion()

        if ("master" == branch) {
            return base
        }

        // The commit must have at least seven characters; version 1.2.0 with commit abcdef123
        // gives 1.2.0+abcdef1-git.
        val commit = this.getGitCommit().substring(0, 7)
        return "$base+$commit-git"
    }

}
