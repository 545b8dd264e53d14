/*
 * Models a library coordinate as one of two shapes, Versioned or Unversioned, so a version is
 * present exactly when the type says so. of() parses the colon text and toString() writes the same
 * form back, which makes the two a round trip. Conversions between the shapes keep group, name and
 * classifier.
 */
package io.github.melviria.ttdev.id

/**
 * A library coordinate in the text form `group:name[:version[:classifier]]`; an unversioned
 * identifier with a classifier keeps an empty version field (`group:name::classifier`).
 */
public sealed class Identifier {

    public abstract val group: String
    public abstract val name: String
    public abstract val version: String?
    public abstract val classifier: String?

    public abstract fun withoutVersion(): Unversioned

    public abstract fun withClassifier(classifier: String?): Identifier

    final override fun toString(): String = buildString {
        append(this@Identifier.group).append(':').append(this@Identifier.name)
        // The version field is written whenever a classifier follows, so Unversioned("a.b", "c",
        // "natives") prints "a.b:c::natives", and of() turns that empty field back into a null
        // version.
        if (this@Identifier.version != null || this@Identifier.classifier != null)
            append(':').append(this@Identifier.version ?: "")
        this@Identifier.classifier?.let { append(':').append(it) }
    }

    public data class Versioned(
        override val group: String,
        override val name: String,
        override val version: String,
        override val classifier: String? = null
    ) : Identifier() {

        override fun withoutVersion(): Unversioned = Unversioned(this.group, this.name, this.classifier)

        override fun withClassifier(classifier: String?): Versioned = this.copy(classifier = classifier)

        /**
         * Path parts of the Maven layout: the group split at '.', the name, the version
         */
        public fun toPath(): List<String> = this.group.split('.') + this.name + this.version

    }

    public data class Unversioned(
        override val group: String,
        override val name: String,
        override val classifier: String? = null
    ) : Identifier() {

        override val version: String?
            get() = null

        override fun withoutVersion(): Unversioned = this

        override fun withClassifier(classifier: String?): Unversioned = this.copy(classifier = classifier)

        public fun withVersion(version: String): Versioned = Versioned(this.group, this.name, version, this.classifier)

    }

    public companion object {

        /**
         * @throws IllegalArgumentException for a blank group or name, or too many parts
         */
        public fun of(notation: String): Identifier {
            val parts = notation.split(':')
            // Fewer than two or more than four colon-separated parts are refused, e.g. "a" or
            // "a:b:1:c:d".
            require(parts.size in 2..4) { "invalid identifier $notation (expected group:name[:version[:classifier]])" }
            val (group, name) = parts
            // Only of() checks for blanks; the data class constructors accept any strings.
            require(group.isNotBlank() && name.isNotBlank()) { "invalid identifier $notation (blank group or name)" }

            // An empty field counts as absent, so "a:b:" parses as Unversioned a:b.
            val version = parts.getOrNull(2)?.ifEmpty { null }
            val classifier = parts.getOrNull(3)?.ifEmpty { null }
            return if (version == null) Unversioned(group, name, classifier) else Versioned(group, name, version, classifier)
        }

    }

}
