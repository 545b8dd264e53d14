/*
 * Wires the `ttdev` extension into a project: a `ttdevResolve` task resolves the configured
 * targets into build/ttdev/repository and writes build/ttdev/report.json, `ttdevInvalidateCaches`
 * gets the same repository directory, and a Maven repository points at it. Both paths are lazy
 * providers over the build directory, and the extension is read only when the resolve action runs,
 * so targets added after apply still count.
 */
package io.github.melviria.ttdev

import io.github.melviria.ttdev.resolver.ResolveReport
import io.github.melviria.ttdev.resolver.Resolver
import io.github.melviria.ttdev.tasks.TTDevInvalidateCachesTask
import java.nio.file.Files
import org.gradle.api.Plugin
import org.gradle.api.Project

public class TTDevPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("ttdev", TTDevExtension::class.java)
        val ttdevDir = project.layout.buildDirectory.dir("ttdev")
        val repositoryDir = ttdevDir.map { it.dir("repository") }

        project.tasks.register("ttdevResolve") { task ->
            task.doLast {
                val resolver = Resolver(
                    task.logger,
                    extension.targets,
                    extension.sources,
                    extension.javadoc,
                    repositoryDir.get().asFile.toPath()
                )
                // Resolving comes first; if it throws, the report below is never written.
                resolver.resolve()

                val report = ttdevDir.get().file("report.${ResolveReport.FILE_EXTENSION}").asFile.toPath()
                Files.createDirectories(report.parent)
                ResolveReport.writeToFile(report, resolver.getReport())
            }
        }

        project.tasks.register("ttdevInvalidateCaches", TTDevInvalidateCachesTask::class.java) { task ->
            task.repositoryDir.set(repositoryDir)
        }

        project.repositories.maven { it.setUrl(repositoryDir) }
    }

}
