/*
 * Tests the resolver's file formats and helpers: the per-library cache JSON, the report JSON and
 * its has() lookup, the POM writer's call order, and the stack of identifiers being resolved. Each
 * test also checks the IllegalStateException that guards a missing field or a wrong call order.
 */
package io.github.melviria.ttdev.resolver

import com.google.gson.stream.JsonReader
import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySourcePackaging
import java.io.StringReader
import java.io.StringWriter
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResolveFilesTest {

    private val foo = Identifier.Versioned("com.example", "foo", "1.0")
    private val bar = Identifier.Unversioned("com.example", "bar", "natives")

    @Test
    fun cacheRoundTripsAndNeedsPluginVersion(@TempDir dir: Path) {
        val cache = ResolveCache("1.0.0", LibrarySourcePackaging.JAR, true, false, setOf(this.foo, this.bar))
        val file = dir.resolve("foo-ttcache.json")
        ResolveCache.writeToFile(file, cache)
        assertEquals(cache, ResolveCache.readFromFile(file))

        // A cache object without a plugin version is refused while reading.
        assertThrows(IllegalStateException::class.java) {
            ResolveCache.read(JsonReader(StringReader("""{"packaging": "jar"}""")))
        }
    }

    @Test
    fun reportRoundTripsAndAnswersHas(@TempDir dir: Path) {
        val built = ResolveReport.builder()
            .entry(this.foo) {
                this.depends.add(this@ResolveFilesTest.bar)
                this.setComponents(pom = true, artifact = true)
            }
            .entry(this.bar) { this.version = "2.0" }
            .build()
        val file = dir.resolve("report.json")
        ResolveReport.writeToFile(file, built)
        val report = ResolveReport.readFromFile(file)

        assertEquals(built.toString(), report.toString())
        assertTrue(report.has(this.foo))
        // Per these expectations, an unversioned query finds foo recorded at 1.0, a versioned
        // query needs the recorded version, and bar without its classifier does not match.
        assertTrue(report.has(this.foo.withoutVersion()))
        assertFalse(report.has(this.foo.withoutVersion().withVersion("2.0")))
        assertTrue(report.has(this.bar.withVersion("2.0")))
        assertFalse(report.has(this.bar.withClassifier(null)))
        // entry on an unversioned identifier throws when its block sets no version, which is why
        // bar's block above sets 2.0.
        assertThrows(IllegalStateException::class.java) { ResolveReport.builder().entry(this.bar) {} }
    }

    @Test
    fun pomWriterWritesProjectAndDependenciesInOrder() {
        val out = StringWriter()
        val w = ResolvePomWriter(out)
        // Ending a project that was never started is refused.
        assertThrows(IllegalStateException::class.java) { w.endProject() }
        w.startProject(this.foo, LibrarySourcePackaging.POM)
        // A dependency outside a dependencies block is refused.
        assertThrows(IllegalStateException::class.java) { w.writeDependency(this.bar) }
        w.startDependencies()
        w.writeDependency(this.bar)
        w.endDependencies()
        w.endProject()

        // Drops the text through the second '>' that ends a line, leaving the body from
        // modelVersion onward.
        val body = out.toString().substringAfter(">\n").substringAfter(">\n")
        // bar has no version, so no version element is written; the writer adds compile scope and
        // indents with tabs.
        assertEquals(
            """
            |	<modelVersion>4.0.0</modelVersion>
            |	<groupId>com.example</groupId>
            |	<artifactId>foo</artifactId>
            |	<version>1.0</version>
            |	<packaging>pom</packaging>
            |	<dependencies>
            |		<dependency>
            |			<groupId>com.example</groupId>
            |			<artifactId>bar</artifactId>
            |			<classifier>natives</classifier>
            |			<scope>compile</scope>
            |		</dependency>
            |	</dependencies>
            |</project>
            |""".trimMargin(),
            body
        )
    }

    @Test
    fun stackRefusesDuplicatesAndEmptyPop() {
        val stack = ResolveStack()
        stack.push(this.foo)
        assertTrue(this.foo in stack)
        // Membership compares the whole identifier, so foo at 2.0 is not found, yet pushing it
        // still throws: per this test, push refuses a second entry for the same library whatever
        // its version.
        assertFalse(this.foo.withoutVersion().withVersion("2.0") in stack)
        assertThrows(IllegalStateException::class.java) { stack.push(this.foo.withoutVersion().withVersion("2.0")) }
        assertEquals(this.foo, stack.pop())
        assertThrows(IllegalStateException::class.java) { stack.pop() }
    }

}
