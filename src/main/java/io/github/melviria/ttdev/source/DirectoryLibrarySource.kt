/*
 * Looks up a library in a directory laid out as a Maven repository and turns what it finds into a
 * LibrarySourceEntry. An unversioned identifier first takes the name of the only directory under
 * the library's folder as its version. If a POM is present, it supplies packaging and
 * dependencies; without a POM, the main artifact file must exist. Unless the packaging is POM, the
 * main, sources and javadoc files are attached, each with the hash from its sibling hash file when
 * one exists.
 */
package io.github.melviria.ttdev.source

import io.github.melviria.ttdev.hash.FileHash
import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.resolver.ResolveLayout
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.w3c.dom.Element

/**
 * Serves libraries from a local directory in the Maven layout that [ResolveLayout] writes
 */
public class DirectoryLibrarySource(
    private val rootDir: Path
) : LibrarySource {

    override fun resolve(identifier: Identifier): LibrarySourceEntry? {
        val versioned = when (identifier) {
            is Identifier.Versioned -> identifier
            is Identifier.Unversioned -> identifier.withVersion(this.inferVersion(identifier) ?: return null)
        }

        val layout = ResolveLayout(this.rootDir, versioned)
        val builder = LibrarySourceEntry.builder(versioned)
        val pom = layout.pom()
        if (pom.exists()) {
            val project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile()).documentElement
            // Packaging text that is neither pom nor jar maps to null and leaves the layout's
            // packaging as it was; a match is stored in the layout before the artifact lookups
            // below, which go through the same layout.
            project.child("packaging")?.let(LibrarySourcePackaging::of)?.let {
                layout.packaging = it
                builder.packaging(it)
            }
            builder.depends(this.readDepends(project))
        } else if (!layout.artifact().exists()) {
            return null
        }

        if (layout.packaging != LibrarySourcePackaging.POM) {
            builder.artifact(this.artifact(layout, null))
                .sources(this.artifact(layout, "sources"))
                .javadoc(this.artifact(layout, "javadoc"))
        }
        return builder.build()
    }

    /**
     * The one version directory under the library's folder; none or several give null
     */
    private fun inferVersion(identifier: Identifier.Unversioned): String? {
        // Group "com.example" and name "foo" give rootDir/com/example/foo.
        val libraryDir = identifier.group.split('.').fold(this.rootDir, Path::resolve).resolve(identifier.name)
        if (!libraryDir.isDirectory()) return null
        // Zero or several version subdirectories both give null; plain files beside them are
        // ignored.
        return libraryDir.listDirectoryEntries().filter { it.isDirectory() }.singleOrNull()?.name
    }

    /**
     * Dependencies with scope test or provided are left out
     */
    private fun readDepends(project: Element): Set<Identifier> {
        // Insertion order follows the POM, and a repeated dependency is kept once.
        val depends = LinkedHashSet<Identifier>()
        // Only a direct child of project is read, so dependency lists nested in other elements
        // such as dependencyManagement are skipped.
        val dependencies = project.childElements("dependencies").firstOrNull() ?: return depends
        for (dependency in dependencies.childElements("dependency")) {
            // A missing scope gives null, which is not in the set, so the dependency is kept.
            if (dependency.child("scope") in setOf("test", "provided")) continue

            val group = dependency.child("groupId") ?: ""
            val name = dependency.child("artifactId") ?: ""
            val version = dependency.child("version")
            val classifier = dependency.child("classifier")
            depends.add(
                if (version == null) Identifier.Unversioned(group, name, classifier)
                else Identifier.Versioned(group, name, version, classifier)
            )
        }
        return depends
    }

    private fun artifact(layout: ResolveLayout, classifier: String?): LibrarySourceArtifact? {
        val file = layout.artifact(classifier)
        if (!file.exists()) return null

        val hashFile = layout.artifactHash(classifier)
        // A missing hash file leaves the hash null rather than failing.
        val hash = if (hashFile.exists()) layout.hashAlgorithm.hashFromHexFile(hashFile) else null
        return FileArtifact(file, hash)
    }

    private class FileArtifact(
        private val file: Path,
        override val hash: FileHash?
    ) : LibrarySourceArtifact {

        override fun stream(): InputStream = Files.newInputStream(this.file)

    }

    private companion object {

        private fun Element.childElements(name: String): List<Element> {
            val nodes = this.childNodes
            return (0 until nodes.length).map(nodes::item).filterIsInstance<Element>().filter { it.tagName == name }
        }

        /**
         * Text of the first direct child with that tag, trimmed; null when there is none.
         */
        private fun Element.child(name: String): String? = this.childElements(name).firstOrNull()?.textContent?.trim()

    }

}
