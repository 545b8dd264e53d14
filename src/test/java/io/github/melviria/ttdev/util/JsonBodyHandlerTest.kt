/*
 * Serves a large JSON array from a local HTTP server and parses it with JsonBodyHandler on a
 * client that has one executor thread.
 */
package io.github.melviria.ttdev.util

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JsonBodyHandlerTest {

    @Test
    fun parsesALargeBodyOnAOneThreadClient() {
        // One hundred thousand "1," plus a final 1 make 100,001 elements.
        val body = "[${"1,".repeat(100_000)}1]".toByteArray()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val executor = Executors.newSingleThreadExecutor()
        try {
            val client = HttpClient.newBuilder().executor(executor).build()
            val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:${server.address.port}/")).build()
            // The ten-second limit turns a body handler stalled on the single thread into a
            // failure instead of a hang.
            val json = client.sendAsync(request, JsonBodyHandler).get(10, TimeUnit.SECONDS).body()
            assertEquals(100_001, json.asJsonArray.size())
        } finally {
            executor.shutdownNow()
            server.stop(0)
        }
    }

}
