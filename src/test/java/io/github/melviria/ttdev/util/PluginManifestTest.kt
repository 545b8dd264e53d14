/*
 * Builds a jar holding PluginManifest's class file and a manifest with git and version attributes.
 * It then loads the class in a fresh loader whose first entry is the Kotlin standard library jar,
 * which has a manifest of its own. The test expects the version to come from the class's own jar.
 */
package io.github.melviria.ttdev.util

import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.outputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginManifestTest {

    @Test
    fun readsTheManifestOfItsOwnJarWhenAnotherComesFirst(@TempDir dir: Path) {
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes.putValue("Git-Branch", "dev")
            mainAttributes.putValue("Git-Commit", "abcdef1234")
            mainAttributes.putValue("Implementation-Version", "1.2.0")
        }
        val jar = dir.resolve("ttdev.jar")
        // Resource path of the class file, e.g. a/b/C.class for a.b.C.
        val name = PluginManifest::class.java.name.replace('.', '/') + ".class"
        JarOutputStream(jar.outputStream(), manifest).use { out ->
            out.putNextEntry(JarEntry(name))
            PluginManifest::class.java.classLoader.getResourceAsStream(name)!!.use { it.copyTo(out) }
        }
        // The Kotlin standard library's jar has a manifest of its own, without the git keys.
        val stdlib = Path.of(Lazy::class.java.protectionDomain.codeSource.location.toURI())

        // With the platform loader as parent, the test's own copy of the class is not visible, so
        // the class is defined from the new jar.
        URLClassLoader(arrayOf(stdlib.toUri().toURL(), jar.toUri().toURL()), ClassLoader.getPlatformClassLoader()).use { loader ->
            val type = loader.loadClass(PluginManifest::class.java.name)
            // The expected value joins Implementation-Version, the first seven characters of
            // Git-Commit and a -git suffix; INSTANCE is the Kotlin object's field.
            assertEquals("1.2.0+abcdef1-git", type.getMethod("getVersion").invoke(type.getField("INSTANCE").get(null)))
        }
    }

}
