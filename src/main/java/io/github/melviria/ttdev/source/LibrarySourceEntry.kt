/*
 * Holds what a source found for one versioned library: its packaging, optional main, sources and
 * javadoc artifacts, and its dependencies. The constructor is private, so entries come from
 * builder(), whose setters return the same builder for chaining and may be called in any order or
 * skipped.
 */
package io.github.melviria.ttdev.source

import io.github.melviria.ttdev.id.Identifier

public class LibrarySourceEntry private constructor(
    public val identifier: Identifier.Versioned,
    public val packaging: LibrarySourcePackaging,
    public val artifact: LibrarySourceArtifact?,
    public val sources: LibrarySourceArtifact?,
    public val javadoc: LibrarySourceArtifact?,
    public val depends: Set<Identifier>
) {

    public companion object {

        public fun builder(identifier: Identifier.Versioned): Builder = Builder(identifier)

    }

    public class Builder(
        private val identifier: Identifier.Versioned
    ) {

        /**
         * Unset values default to JAR packaging, no artifacts and no dependencies;
         * DirectoryLibrarySource keeps the JAR default when a POM has no packaging element.
         */
        private var packaging: LibrarySourcePackaging = LibrarySourcePackaging.JAR
        private var artifact: LibrarySourceArtifact? = null
        private var sources: LibrarySourceArtifact? = null
        private var javadoc: LibrarySourceArtifact? = null
        private var depends: Set<Identifier> = emptySet()

        public fun packaging(value: LibrarySourcePackaging): Builder = this.apply { this.packaging = value }

        public fun artifact(value: LibrarySourceArtifact?): Builder = this.apply { this.artifact = value }

        public fun sources(value: LibrarySourceArtifact?): Builder = this.apply { this.sources = value }

        public fun javadoc(value: LibrarySourceArtifact?): Builder = this.apply { this.javadoc = value }

        public fun depends(value: Set<Identifier>): Builder = this.apply { this.depends = value }

        public fun build(): LibrarySourceEntry = LibrarySourceEntry(
            this.identifier,
            this.packaging,
            this.artifact,
            this.sources,
            this.javadoc,
            this.depends
        )

    }

}
