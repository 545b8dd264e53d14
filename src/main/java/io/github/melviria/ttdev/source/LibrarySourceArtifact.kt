package io.github.melviria.ttdev.source

import io.github.melviria.ttdev.hash.FileHash
import java.io.InputStream

public interface LibrarySourceArtifact {

    /**
     * The expected hash of the artifact, null when unknown
     */
    public val hash: FileHash?

    public fun stream(): InputStream

}
