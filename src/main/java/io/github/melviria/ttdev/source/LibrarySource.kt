package io.github.melviria.ttdev.source

import io.github.melviria.ttdev.id.Identifier

public interface LibrarySource {

    /**
     * @return the entry for [identifier], or null when this source has no such library; for an
     * unversioned identifier the entry carries the version that this source inferred
     */
    public fun resolve(identifier: Identifier): LibrarySourceEntry?

}
