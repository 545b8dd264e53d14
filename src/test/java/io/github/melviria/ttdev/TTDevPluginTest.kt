/*
 * Applies the plugin to a ProjectBuilder project in a temporary directory and runs its task
 * actions directly, against libraries written under libs in the Maven layout. One test resolves a
 * target whose POM names an unversioned dependency, then checks the repository, the report and the
 * registered Maven repository. Another checks that a bad hash fails the resolve and leaves no
 * report, and a third that invalidating caches removes only the cache files.
 */
package io.github.melviria.ttdev

import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.resolver.ResolveReport
import io.github.melviria.ttdev.source.DirectoryLibrarySource
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TTDevPluginTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Must match the path the plugin derives from the build directory, build/ttdev/repository.
     */
    private val repository: Path
        get() = this.dir.resolve("project/build/ttdev/repository")

    private fun run(project: Project, name: String) {
        val task = project.tasks.getByName(name)
        // Runs each action of the task in order on the calling thread.
        task.actions.forEach { it.execute(task) }
    }

    private fun resolvedProject(): Project {
        val libs = this.dir.resolve("libs")
        // foo 1.0 has a POM naming bar with no version; bar has only 2.0, so the source infers
        // bar:2.0 from its single version directory.
        Files.createDirectories(libs.resolve("com/example/foo/1.0")).apply {
            resolve("foo-1.0.pom").writeText(
                "<project><dependencies><dependency><groupId>com.example</groupId><artifactId>bar</artifactId></dependency></dependencies></project>"
            )
            resolve("foo-1.0.jar").writeText("foo")
        }
        Files.createDirectories(libs.resolve("com/example/bar/2.0")).resolve("bar-2.0.jar").writeText("bar")

        val project = this.project("com.example:foo:1.0")
        this.run(project, "ttdevResolve")
        return project
    }

    private fun project(notation: String): Project {
        val project = ProjectBuilder.builder().withProjectDir(this.dir.resolve("project").toFile()).build()
        project.pluginManager.apply("io.github.melviria.ttdev")
        project.extensions.getByType(TTDevExtension::class.java).target(notation, DirectoryLibrarySource(this.dir.resolve("libs")))
        return project
    }

    @Test
    fun resolveFillsRepositoryAndReportFollowingPomDependencies() {
        val project = this.resolvedProject()

        val foo = this.repository.resolve("com/example/foo/1.0")
        for (name in listOf("foo-1.0.pom", "foo-1.0.pom.sha1", "foo-1.0.jar", "foo-1.0-ttcache.json")) {
            assertTrue(foo.resolve(name).exists(), name)
        }
        // The written .sha1 file must hold the lowercase hex SHA-1 of the jar's bytes, here the
        // three bytes of "foo".
        val sha1 = MessageDigest.getInstance("SHA-1").digest("foo".toByteArray()).toHexString()
        assertEquals(sha1, foo.resolve("foo-1.0.jar.sha1").readText())
        assertTrue(this.repository.resolve("com/example/bar/2.0/bar-2.0.jar").exists())

        val report = ResolveReport.readFromFile(this.dir.resolve("project/build/ttdev/report.json"))
        assertTrue(report.has(Identifier.of("com.example:foo:1.0")))
        assertTrue(report.has(Identifier.of("com.example:bar:2.0")))
        // The plugin adds exactly one repository, pointing at the resolve output.
        assertEquals(this.repository.toUri(), (project.repositories.single() as MavenArtifactRepository).url)
    }

    @Test
    fun resolveFailsWhenAnArtifactDoesNotMatchItsHash() {
        Files.createDirectories(this.dir.resolve("libs/com/example/bad/1.0")).apply {
            resolve("bad-1.0.jar").writeText("bad")
            resolve("bad-1.0.jar.sha1").writeText("0".repeat(40))
        }

        // The failure reaches the test as an ExecutionException whose cause carries the hash
        // error.
        val failure = assertThrows(ExecutionException::class.java) { this.run(this.project("com.example:bad:1.0"), "ttdevResolve") }
        assertTrue(failure.cause!!.message!!.contains("hash mismatch"), failure.cause!!.message)
        // The report is written only after resolving succeeds.
        assertFalse(this.dir.resolve("project/build/ttdev/report.json").exists())
    }

    @Test
    fun invalidateCachesDeletesOnlyCacheFiles() {
        val project = this.resolvedProject()
        // Both walks list regular files, and comparing the lists assumes the walk visits the
        // remaining files in the same order.
        val before = Files.walk(this.repository).use { files -> files.filter { it.isRegularFile() }.toList() }

        this.run(project, "ttdevInvalidateCaches")

        val after = Files.walk(this.repository).use { files -> files.filter { it.isRegularFile() }.toList() }
        assertEquals(before.filterNot { it.toString().endsWith("-ttcache.json") }, after)
        // foo and bar each leave one -ttcache.json file, so exactly two files disappear.
        assertEquals(2, before.size - after.size)
    }

}
