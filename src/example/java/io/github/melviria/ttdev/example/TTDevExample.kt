package io.github.melviria.ttdev.example

import io.github.melviria.ttdev.TTDevExtension
import io.github.melviria.ttdev.source.DirectoryLibrarySource
import io.github.melviria.ttdev.source.LibrarySource
import java.io.File
import java.nio.file.Path
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part, since Gradle itself is not on these machines: builds a project in the given
 * directory, applies the plugin by its id, configures `ttdev` as a build script would and runs the
 * actions of the given task.
 *
 * Arguments: PROJECT_DIR TASK [--sources] [--javadoc] [--library=DIR]... [NOTATION]...
 */
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File(args[0])).build()
    project.pluginManager.apply("io.github.melviria.ttdev")

    val ttdev = project.extensions.getByType(TTDevExtension::class.java)
    val libraries = ArrayList<LibrarySource>()
    val notations = ArrayList<String>()
    for (arg in args.drop(2)) when {
        arg == "--sources" -> ttdev.sources = true
        arg == "--javadoc" -> ttdev.javadoc = true
        arg.startsWith("--library=") -> libraries.add(DirectoryLibrarySource(Path.of(arg.substringAfter('='))))
        else -> notations.add(arg)
    }
    for (notation in notations) {
        ttdev.target(notation, *libraries.toTypedArray())
    }

    val task = project.tasks.getByName(args[1])
    for (action in task.actions) {
        action.execute(task)
    }
}
