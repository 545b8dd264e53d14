/*
 * Pairs a parsed identifier with the library sources given for it.
 */
package io.github.melviria.ttdev

import io.github.melviria.ttdev.id.Identifier
import io.github.melviria.ttdev.source.LibrarySource

public data class TTDevTarget(
    val identifier: Identifier,
    val sources: List<LibrarySource>
)
