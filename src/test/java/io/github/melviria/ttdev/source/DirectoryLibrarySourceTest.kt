/*
 * Runs DirectoryLibrarySource against a temporary root holding jars in the Maven layout under
 * group org, checking which POM dependencies survive and how a missing version is inferred.
 */
package io.github.melviria.ttdev.source

import io.github.melviria.ttdev.id.Identifier
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DirectoryLibrarySourceTest {

    @TempDir
    lateinit var root: Path

    /**
     * Lazy because JUnit injects the temporary directory after construction; an eager initializer
     * would read the lateinit root too early.
     */
    private val source by lazy { DirectoryLibrarySource(this.root) }

    private fun jar(name: String, version: String) {
        Files.createDirectories(this.root.resolve("org/$name/$version")).resolve("$name-$version.jar").writeText(name)
    }

    @Test
    fun pomDependenciesLeaveOutTestAndProvidedScopes() {
        this.jar("lib", "1.0")
        fun dependency(name: String, extra: String) = "<dependency><groupId>org</groupId><artifactId>$name</artifactId>$extra</dependency>"
        this.root.resolve("org/lib/1.0/lib-1.0.pom").writeText(
            "<project><dependencies>" +
                dependency("a", "<version>1</version><classifier>natives</classifier><scope>runtime</scope>") +
                dependency("b", "") +
                dependency("c", "<version>1</version><scope>test</scope>") +
                dependency("d", "<version>1</version><scope>provided</scope>") +
                "</dependencies></project>"
        )

        val entry = this.source.resolve(Identifier.of("org:lib:1.0"))!!
        // a keeps its version and classifier under runtime scope, b becomes unversioned, and c and
        // d, with test and provided scope, are dropped.
        assertEquals(setOf(Identifier.of("org:a:1:natives"), Identifier.of("org:b")), entry.depends)
        // The POM has no packaging element, so the JAR default stays.
        assertEquals(LibrarySourcePackaging.JAR, entry.packaging)
    }

    @Test
    fun unversionedTakesTheOnlyVersionDirectory() {
        this.jar("one", "1.0")
        assertEquals(Identifier.of("org:one:1.0"), this.source.resolve(Identifier.of("org:one"))?.identifier)

        assertNull(this.source.resolve(Identifier.of("org:none")))
        // A versioned identifier with neither POM nor jar also gives null.
        assertNull(this.source.resolve(Identifier.of("org:none:1.0")))

        this.jar("several", "1.0")
        this.jar("several", "2.0")
        assertNull(this.source.resolve(Identifier.of("org:several")))
    }

}
