/*
 * Writes a minimal Maven POM through a small state machine. The call order is startProject, then
 * optionally startDependencies, any writeDependency calls and endDependencies, then endProject.
 * Each public method checks the current state and throws IllegalStateException when called out of
 * order. Nesting depth is kept in indentLevel and written as tabs.
 */
package io.github.melviria.ttdev.resolver

import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySourcePackaging
import java.io.FilterWriter
import java.io.Writer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public class ResolvePomWriter (
    out: Writer
) : FilterWriter(out) {

    /**
     * Number of tabs written before the next indented line.
     */
    private var indentLevel = 0
    private var state = State.INITIAL

    public fun startProject(identifier: Identifier, packaging: LibrarySourcePackaging) {
        this.checkState(State.INITIAL)
        this.state = State.IN_PROJECT

        // These writes go straight to the wrapped writer and bypass FilterWriter's own write
        // methods.
        this.out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        this.out.write("<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n")

        // The project tag is written by hand rather than through openTag, so the level is set here
        // to indent its children by one tab.
        this.indentLevel = 1
        this.keyValueTag("modelVersion", "4.0.0")
        this.keyValueTag("groupId", identifier.group)
        this.keyValueTag("artifactId", identifier.name)
        // Version and classifier tags are left out when null.
        identifier.version?.also { this.keyValueTag("version", it) }
        identifier.classifier?.also { this.keyValueTag("classifier", it) }
        this.keyValueTag("packaging", packaging.identifier)
    }

    public fun endProject() {
        this.checkState(State.IN_PROJECT)
        this.state = State.INITIAL
        // closeTag lowers the level from 1 to 0, so the closing project tag starts at column 0.
        // The INITIAL state lets another project begin.
        this.closeTag("project")
    }

    public fun startDependencies() {
        this.checkState(State.IN_PROJECT)
        this.state = State.IN_DEPENDENCIES
        this.openTag("dependencies")
    }

    public fun endDependencies() {
        this.checkState(State.IN_DEPENDENCIES)
        this.state = State.IN_PROJECT
        this.closeTag("dependencies")
    }

    public fun writeDependency(identifier: Identifier) {
        this.checkState(State.IN_DEPENDENCIES)

        this.openTag("dependency")
        this.keyValueTag("groupId", identifier.group)
        this.keyValueTag("artifactId", identifier.name)
        identifier.version?.also { this.keyValueTag("version", it) }
        identifier.classifier?.also { this.keyValueTag("classifier", it) }
        // Every dependency is given compile scope.
        this.keyValueTag("scope", "compile")
        this.closeTag("dependency")
    }

    /**
     * An inline tag gets no newline or indent change, so content stays on its line. For example,
     * keyValueTag("groupId", "a") at level 1 writes a tab, then "<groupId>a</groupId>", then a
     * newline.
     */
    private fun openTag(name: String, inline: Boolean = false) {
        this.writeIndent()
        this.out.write('<'.code)
        this.out.write(name)
        this.out.write('>'.code)
        if (!inline) {
            ++this.indentLevel
            this.writeNewline()
        }
    }

    private fun closeTag(name: String, inline: Boolean = false) {
        // The level drops before indenting so a closing tag lines up with its opening tag.
        if (!inline) {
            --this.indentLevel
            this.writeIndent()
        }
        this.out.write('<'.code)
        this.out.write('/'.code)
        this.out.write(name)
        this.out.write('>'.code)
        this.writeNewline()
    }

    private fun keyValueTag(name: String, content: String) {
        this.openTag(name, true)
        this.out.write(content)
        this.closeTag(name, true)
    }

    private fun writeIndent() {
        repeat(this.indentLevel) {
            this.out.write('\t'.code)
        }
    }

    private fun writeNewline() {
        this.out.write('\n'.code)
    }

    private fun checkState(expected: State) {
        if (this.state != expected)
            // For example, calling writeDependency before startDependencies reports "should be
            // IN_DEPENDENCIES ..., is IN_PROJECT".
            error("state should be $expected for this operation, is ${this.state}")
    }

    private enum class State {
        INITIAL, IN_PROJECT, IN_DEPENDENCIES
    }

}
