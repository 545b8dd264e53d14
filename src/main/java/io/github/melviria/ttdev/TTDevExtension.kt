package io.github.melviria.ttdev

import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySource

/**
 * The `ttdev` extension: the targets to resolve, and whether their sources and javadoc are fetched
 */
public open class TTDevExtension {

    public var sources: Boolean = false

    public var javadoc: Boolean = false

    public val targets: MutableList<TTDevTarget> = ArrayList()

    public fun target(notation: String, vararg sources: LibrarySource) {
        this.targets.add(TTDevTarget(Identifier.of(notation), sources.toList()))
    }

}
