/*
 * Emits an input stream's UTF-8 text lines as a flow until the stream ends; a read error ends the
 * flow with that exception, and the reader closes afterwards.
 */
package com.torsalio.academy.rpc

import java.io.InputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

class JsonlFrameReader(private val input: InputStream) {
    fun lines(): Flow<String> = callbackFlow {
        val reader = input.bufferedReader(StandardCharsets.UTF_8)
        try {
            while (true) {
                // A null result marks end of stream and ends the loop.
                var line = reader.readLine() ?: break
                // CRLF tolerance: drop a stray trailing '\r' before the line is handed on.
                if (line.endsWith("\r")) line = line.dropLast(1)
                send(line)
            }
        } catch (cause: Exception) {
            close(cause)
        } finally {
            close()
        }
        awaitClose { runCatching { reader.close() } }
    }
}
