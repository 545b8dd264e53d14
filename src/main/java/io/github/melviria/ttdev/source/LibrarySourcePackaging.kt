package io.github.melviria.ttdev.source

public enum class LibrarySourcePackaging(
    /**
     * The artifact's file extension and the POM's `<packaging>`
     */
    public val identifier: String
) {

    POM("pom"),

    JAR("jar");

    public companion object {

        public fun of(identifier: String): LibrarySourcePackaging? = entries.firstOrNull { it.identifier == identifier }

    }

}
