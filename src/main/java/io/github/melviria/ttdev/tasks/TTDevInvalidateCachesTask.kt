/*
 * Deletes, as a Gradle task, every path under the configured repository directory that
 * ResolveLayout.isCacheFile matches. The walk is breadth-first over a queue of Open and Delete
 * operations. Opening a directory queues a Delete for each matching child and an Open for each
 * real subdirectory. Each deletion runs when its operation is polled.
 */
package io.github.melviria.ttdev.tasks

import io.github.melviria.ttdev.resolver.ResolveLayout

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.LinkedList
import java.util.Queue

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import org.jetbrains.annotations.ApiStatus

@DisableCachingByDefault(because = "this task should always be executed when requested")
@ApiStatus.Experimental
internal abstract class TTDevInvalidateCachesTask : DefaultTask() {

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    abstract val repositoryDir: DirectoryProperty

    @TaskAction
    fun execute() {
        val dir = this.repositoryDir.get().asFile.toPath()
        // A missing directory ends the task before Files.list would throw.
        if (!Files.exists(dir)) return

        // Breadth-first walk of the repository, deleting cache files as they are found
        val ops: Queue<Operation> = LinkedList()
        ops.add(Operation.Open(dir))

        while (true) {
            val op = ops.poll() ?: break
            when (op) {
                is Operation.Open -> {
                    Files.list(op.directory).use {
                        for (child in it) {
                            // The cache test comes before the directory test, so a matching
                            // directory is queued for deletion and never walked into.
                            if (ResolveLayout.isCacheFile(child)) {
                                ops.add(Operation.Delete(child))
                                continue
                            }

                            // NOFOLLOW_LINKS keeps symlinked directories out of the walk, so links
                            // cannot cause loops.
                            if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) continue
                            ops.add(Operation.Open(child))
                        }
                    }
                }

                is Operation.Delete -> {
                    this.logger.info("deleting cache file ${op.file.toAbsolutePath()}")
                    // Files.delete throws if the path is already gone, which stops the whole task.
                    Files.delete(op.file)
                }
            }
        }
    }

    private sealed interface Operation {
        data class Open(val directory: Path) : Operation
        data class Delete(val file: Path) : Operation
    }

}
