/*
 * Exercises the hash classes: parsing hex text into a FileHash, reading one from a file whose name
 * must fit the algorithm, and the input and output stream wrappers. The wrappers hash the bytes
 * passing through and refuse further use once their hashes are read.
 */
package io.github.melviria.ttdev.hash

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HashTest {

    private val data = "hello hashes".toByteArray()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    @Test
    fun parsingRefusesWrongLengthOrFileName(@TempDir dir: Path) {
        // Four hex digits are too short for SHA-1.
        assertThrows(IllegalArgumentException::class.java) { FileHash.of(FileHashAlgorithm.SHA1, "abcd") }

        val hex = sha256(this.data).toHexString()
        assertEquals(FileHash.of(FileHashAlgorithm.SHA256, hex), FileHashAlgorithm.SHA256.hashFromHexFile(
            Files.writeString(dir.resolve("x.jar.sha256"), hex)
        ))
        val misnamed = Files.writeString(dir.resolve("x.jar.sha1"), hex)
        // The test expects this .sha1 file to be refused by SHA256 for its name and by SHA1 for
        // holding 64 hex digits.
        assertThrows(IllegalArgumentException::class.java) { FileHashAlgorithm.SHA256.hashFromHexFile(misnamed) }
        assertThrows(IllegalArgumentException::class.java) { FileHashAlgorithm.SHA1.hashFromHexFile(misnamed) }
    }

    @Test
    fun inputStreamHashesReadBytesAndRefusesReadsAfterwards() {
        val input = HashingInputStream(ByteArrayInputStream(this.data + this.data))
        // Only the first copy of data is read, and the expected hash covers just those bytes, not
        // the unread rest.
        input.read(ByteArray(this.data.size))

        assertArrayEquals(this.sha256(this.data), input.hashes[FileHashAlgorithm.SHA256].bytes)
        // Once hashes has been read, another read throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { input.read() }
    }

    @Test
    fun outputStreamHashesWrittenBytesAndRefusesWritesAfterwards() {
        val sink = ByteArrayOutputStream()
        val output = HashingOutputStream(sink)
        output.write(this.data)

        assertArrayEquals(this.sha256(this.data), output.hashes[FileHashAlgorithm.SHA256].bytes)
        assertThrows(IllegalStateException::class.java) { output.write(1) }
        // The bytes still reach the wrapped stream unchanged.
        assertArrayEquals(this.data, sink.toByteArray())
    }

}
