/*
 * Runs NetworkBlob against a mocked Ktor engine, which records the request and returns a fixed
 * body. The test checks four things: the bytes read back, the HTTP method and header that are
 * sent, the last progress report, and that an engine failure reaches the future.
 */
package epsilon

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.header
import io.ktor.http.HttpMethod
import io.ktor.http.headersOf

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class NetworkBlobTest {
    @Test
    fun downloadsTheBodyWithGetReportsProgressAndRejectsOnError() {
        // 250,000 bytes are made, and the mock gives the same Content-Length, so the last report
        // should read 250000 of 250000.
        val body = ByteArray(250_000) { it.toByte() }
        var seen = ""
        val http = HttpClient(MockEngine { request ->
            seen = "${request.method.value} ${request.headers["X-Token"]}"
            respond(body, headers = headersOf("Content-Length", "250000"))
        })
        val url = "http://files.test/blob"
        val reports = mutableListOf<String>()

        val later = runBlocking {
            NetworkBlob(url, http, this) {
                method = HttpMethod.Post
                header("X-Token", "abc")
            }.readBytes { it.run() }.apply { progressListeners += { reports += "${it.stage}: ${it.done} of ${it.total}" } }
        }

        assertContentEquals(body, later.get(10, TimeUnit.SECONDS))
        // The builder sets POST, yet GET is expected, so only the header from the builder has to
        // reach the request.
        assertEquals("GET abc", seen)
        assertEquals("Downloading $url: 250000 of 250000", reports.last())

        val failing = HttpClient(MockEngine { error(url) })
        // error(url) throws IllegalStateException with url as its message, and get wraps that in
        // ExecutionException, which is why the message is read from cause. The failing client is
        // also passed as the scope, since HttpClient is a CoroutineScope.
        assertEquals(url, runCatching { NetworkBlob(url, failing, failing).readBytes { it.run() }.get(10, TimeUnit.SECONDS) }.exceptionOrNull()?.cause?.message)
    }
}
