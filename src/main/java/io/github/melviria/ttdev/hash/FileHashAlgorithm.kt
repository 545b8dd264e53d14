package io.github.melviria.ttdev.hash

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Enumeration of supported file hashing algorithms
 *
 * Note that the hashing functionality depends on the installed JVM's security
 * providers - it may or may not be possible to create [FileHash] instances for
 * all algorithms, depending on the runtime.
 */
public enum class FileHashAlgorithm(
    /**
     * The length of the hash in bytes when using this algorithm
     */
    public val hashLength: Int,
    private val algoName: String
) {

    /**
     * hashLength must equal the digest output size, since byteLength and the length checks rely on
     * it.
     */
    SHA512(64, "SHA-512"),

    SHA256(32, "SHA-256"),

    SHA1(20, "SHA-1"),

    MD5(16, "MD5");

    /**
     * The file extension for connected hash string files, such as `.sha1`
     */
    public val extension: String
        get() = this.name.lowercase()

    /*
     * Visible for FileHashes
     */
    public fun newMessageDigest(): MessageDigest {
        // Returns a new, independent digest per call; throws NoSuchAlgorithmException if no
        // provider offers algoName.
        return MessageDigest.getInstance(this.algoName)
    }

    public fun hashFromHexFile(file: Path): FileHash {
        val fileName: String = file.name

        // The extension is the text after the last dot, matched case-insensitively to the constant
        // name: "x.tar.SHA256" passes, "x.sha-256" does not.
        val dotIndex = fileName.lastIndexOf('.')
        if (dotIndex == -1 || !this.name.equals(fileName.substring(dotIndex + 1), ignoreCase = true)) {
            throw IllegalArgumentException("file with name $fileName should not contain $name hash")
        }

        // Only the first line is read; an empty file gives null and the !! throws
        // NullPointerException.
        val hex: String = Files.newBufferedReader(file, StandardCharsets.UTF_8).use { br ->
            br.readLine()
        }!!
        val bytes: ByteArray = hex.hexToByteArray()
        // Surrounding spaces on that line fail parsing rather than being trimmed.
        if (bytes.size != this.hashLength) throw IllegalArgumentException("file $fileName does not contain a valid $name hash")

        return CompleteFileHash(this, bytes, hex)
    }

}
