/*
 * Checks that of() reads back what toString() writes for all four shapes, and that it refuses
 * malformed text.
 */
package io.github.melviria.ttdev.id

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class IdentifierTest {

    @Test
    fun textRoundTripsForAllShapes() {
        val shapes = listOf(
            Identifier.Unversioned("a.b", "c"),
            Identifier.Unversioned("a.b", "c", "natives"),
            Identifier.Versioned("a.b", "c", "1.0"),
            Identifier.Versioned("a.b", "c", "1.0", "natives")
        )
        for (id in shapes) assertEquals(id, Identifier.of(id.toString()))
        assertEquals("a.b:c::natives", shapes[1].toString())
    }

    @Test
    fun rejectsBlankPartsAndTooManyParts() {
        // In order: too few parts, a blank group, a blank name, and five parts.
        for (bad in listOf("a", ":c:1.0", "a: :1.0", "a:b:1:c:d")) {
            assertThrows(IllegalArgumentException::class.java) { Identifier.of(bad) }
        }
    }

}
