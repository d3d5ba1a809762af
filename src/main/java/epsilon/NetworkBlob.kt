/*
 * Downloads a URL into memory as a Blob and hands back a pending promise at once. The request runs
 * in a coroutine on the given scope. The body is streamed in 100 KiB chunks into a growing buffer
 * while progress is reported on the promise's single download stage. The promise resolves with all
 * bytes, or fails with whatever cause ends the coroutine.
 */
package epsilon

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor

import koncurrent.Later
import koncurrent.PendingLater
import koncurrent.later

import kotlinx.coroutines.CoroutineScope

class NetworkBlob(val url: String,
                  val http: HttpClient,
                  val scope: CoroutineScope,
                  val builder: (suspend HttpRequestBuilder.() -> Unit)? = null): Blob {
    override fun readBytes(executor: Executor): Later<ByteArray> {
        val promise = PendingLater<ByteArray>(executor = executor)
        val downloading = promise.setStages("Downloading $url")[0]

        scope.later {
            val resp = HttpStatement(HttpRequestBuilder().apply {
                url(this@NetworkBlob.url)
                this@NetworkBlob.builder?.invoke(this)
                // Set after the builder lambda, so the request is always GET.
                method = HttpMethod.Get
            }, http).execute()
            val channel = resp.bodyAsChannel()
            var totalRead = 0
            val byteBufferSize = 1024 * 100
            // A missing Content-Length header reports a total of 0.
            val contentLength = resp.contentLength() ?: 0L
            val chunk = ByteArray(byteBufferSize)
            val output = ByteArrayOutputStream()

            // A negative read count marks the end of the channel
            do {
                val currentRead = channel.readAvailable(chunk, 0, chunk.size)
                // Reported before adding this read, so the first update shows 0 bytes.
                promise.updateProgress(downloading(totalRead, contentLength))

                if (currentRead > 0) {
                    output.write(chunk, 0, currentRead)
                    totalRead += currentRead
                }
            } while (currentRead >= 0)

            promise.resolveWith(output.toByteArray())
        }.invokeOnCompletion { it?.let(promise::completeExceptionally) }

        return promise
    }
}
