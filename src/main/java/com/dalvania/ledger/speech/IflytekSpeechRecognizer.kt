/*
 * Streams PCM audio to the iFlytek dictation WebSocket and returns the recognized text. recognize
 * signs the URL, opens the socket through connect, and sends one JSON frame per audio chunk
 * followed by an end frame. It then suspends on LiveSocket until a result arrives. LiveSocket is
 * the OkHttp listener: it adds each incoming piece to a shared IflytekTranscript, reports the
 * running text through onPartial, and completes a single deferred result. The first of the final
 * event, an error, a failure or a close decides that result.
 */
package com.dalvania.ledger.speech

import com.dalvania.core.voice.IflytekAuth
import com.dalvania.core.voice.IflytekTranscript
import com.dalvania.core.voice.parseIflytekEvent
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class IflytekSpeechRecognizer(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .build(),
) : SpeechRecognizer {
    override val providerId = ID

    override suspend fun recognize(
        credentials: SpeechCredentials,
        audio: ReceiveChannel<ByteArray>,
        onPartial: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val url = IflytekAuth.websocketUrl(credentials.apiKey, credentials.apiSecret)
        val request = Request.Builder().url(url).build()
        val transcript = IflytekTranscript()
        val socket = connect(request, transcript, onPartial)
        try {
            var first = true
            for (chunk in audio) {
                // Only the first chunk carries the header, with status 0; later chunks use status
                // 1. For example, chunks A and B are sent as A (header, status 0), then B (status
                // 1), then the end frame.
                socket.send(frame(credentials.appId, if (first) 0 else 1, chunk, first))
                first = false
            }
            // If the channel yielded no chunks, first is still true, so the end frame carries the
            // header itself.
            socket.send(endFrame(credentials.appId, first))
            // Throws a timeout if no final event, error or close arrives within 12 seconds.
            withTimeout(12_000) { socket.awaitText() }
        } finally {
            // Runs on success, timeout and failure alike, so every exit path closes the socket.
            socket.close()
        }
    }

    override suspend fun testConnection(credentials: SpeechCredentials) {
        val silence = Channel<ByteArray>(capacity = 1)
        silence.trySend(ByteArray(1280))
        silence.close()
        // Recognizing silence exercises the complete WebSocket and iFlytek auth path.
        recognize(credentials, silence) { }
    }

    private suspend fun connect(
        request: Request,
        transcript: IflytekTranscript,
        onPartial: (String) -> Unit,
    ): LiveSocket = suspendCancellableCoroutine { continuation ->
        val listener = LiveSocket(transcript, onPartial)
        // Resumes as soon as the socket object exists, without waiting for the handshake.
        val socket = client.newWebSocket(request, listener)
        // Attaching before resuming means send and close in recognize already have a socket to
        // use.
        listener.attach(socket)
        // Cancelling the caller while it is suspended here tears down the socket.
        continuation.invokeOnCancellation { socket.cancel() }
        if (continuation.isActive) continuation.resume(listener)
    }

    private class LiveSocket(
        private val transcript: IflytekTranscript,
        private val onPartial: (String) -> Unit,
    ) : WebSocketListener() {
        private var socket: WebSocket? = null
        /**
         * Completed at most once, because each callback checks isActive and later events are
         * ignored.
         */
        private val done = CompletableDeferred<String>()

        fun attach(webSocket: WebSocket) {
            socket = webSocket
        }

        suspend fun awaitText(): String = done.await()

        fun send(payload: String) {
            socket?.send(payload)
        }

        fun close() {
            socket?.close(1000, "done")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = try {
                parseIflytekEvent(text)
            } catch (error: Throwable) {
                if (done.isActive) done.completeExceptionally(error)
                return
            }
            if (event.code != 0) {
                if (done.isActive) done.completeExceptionally(SpeechFailure(event.code, event.message))
                return
            }
            // Pieces with empty text are skipped, and onPartial receives the whole transcript
            // after the piece is added.
            event.piece?.takeIf { it.text.isNotEmpty() }
                ?.let { onPartial(transcript.add(it)) }
            if (event.finished && done.isActive) done.complete(transcript.text())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (done.isActive) {
                // Uses -1 as the code when the failure came without an HTTP response.
                done.completeExceptionally(SpeechFailure(response?.code ?: -1, t.message.orEmpty()))
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A close before the final event still returns the text gathered so far.
            if (done.isActive) done.complete(transcript.text())
        }
    }

    companion object {
        const val ID = "iflytek"

        fun frame(appId: String, status: Int, pcm: ByteArray, header: Boolean): String {
            val audio = Base64.getEncoder().encodeToString(pcm)
            val data = """
                "data":{"status":$status,"format":"audio/L16;rate=16000","encoding":"raw","audio":"$audio"}
            """.trimIndent()
            // Frames without the header hold only the data object.
            if (!header) return "{$data}"
            return """
                {"common":{"app_id":${quote(appId)}},"business":{"language":"zh_cn","domain":"iat","accent":"mandarin","dwa":"wpgs","ptt":1,"nunum":1},$data}
            """.trimIndent()
        }

        fun endFrame(appId: String, includeHeader: Boolean): String =
            if (includeHeader) frame(appId, 2, ByteArray(0), true)
            else """{"data":{"status":2}}"""

        /**
         * Escapes backslashes and double quotes so the app id can be embedded in the JSON header.
         */
        private fun quote(value: String): String =
            "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
    }
}
