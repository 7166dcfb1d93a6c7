/*
 * Runs the dsh runtime as a child process and exchanges one JSON object per line with it. start
 * launches the process plus two IO coroutines: one for stderr, and one that feeds stdout lines to
 * DshLineCollector until the stream ends. request registers a deferred under a fresh id in
 * pending, writes the line and waits. dispatch completes that deferred when a frame with the same
 * id arrives, and closed fails everything still waiting once the process goes away. The typed
 * calls build parameters and turn the reply into a value, an error text or null.
 */
package com.torsalio.academy.rpc

import android.content.Context
import android.util.Log
import com.torsalio.academy.data.model.PersonaEntry
import com.torsalio.academy.data.model.PresetEntry
import com.torsalio.academy.data.model.ProviderProfile
import com.torsalio.academy.runtime.RuntimeExtractor
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * dsh 运行时客户端：以子进程启动解压出的运行时，经 stdin/stdout 按 JSON Lines 收发。
 * 带 "id" 的帧完成对应请求的 [CompletableDeferred]，其余帧作为 [events] 发出。
 */
class DshRpcClient(private val context: Context) {
    /**
     * ignoreUnknownKeys tolerates extra fields in results, explicitNulls = false omits null
     * properties when encoding and lets missing ones decode as null, and encodeDefaults writes
     * default values.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    private val _state = MutableStateFlow(ConnState.DISCONNECTED)
    val state: StateFlow<ConnState> = _state

    /**
     * With no replay, events emitted while nobody collects are lost; while collectors exist, emit
     * suspends once 256 events wait unread.
     */
    private val _events = MutableSharedFlow<DshEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<DshEvent> = _events

    /**
     * SupervisorJob keeps a failure in one reader from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<DshResponse>>()
    /**
     * Ids start at 1 and are never reused while this client lives.
     */
    private val nextId = AtomicLong(1)

    /**
     * Volatile because request reads it without taking the lock.
     */
    @Volatile
    private var process: Process? = null

    /** 解压并启动运行时；已在运行则不重复启动。 */
    @Synchronized
    fun start() {
        // A dead process is replaced, so start also works as a restart after the runtime exits.
        if (process?.isAlive == true) return
        _state.value = ConnState.CONNECTING
        val p = try {
            // An IOException from extraction or launch leaves the state DISCONNECTED; other
            // exceptions propagate.
            val exe = RuntimeExtractor.extract(context)
            // The runtime runs with its own folder as working directory and gets the appconfig
            // folder path through DSH_APPCONFIG.
            ProcessBuilder(exe.absolutePath).directory(exe.parentFile)
                .apply { environment()["DSH_APPCONFIG"] = RuntimeExtractor.appConfigDir(context).absolutePath }
                .start()
        } catch (e: IOException) {
            Log.w("DshRpcClient", "runtime start failed", e)
            _state.value = ConnState.DISCONNECTED
            return
        }
        process = p
        // stderr gets its own coroutine, so reading it never waits on stdout.
        scope.launch { try { readStderr(p.errorStream) } catch (_: IOException) {} }
        scope.launch {
            // An IOException from a closed pipe ends the loop quietly; either way, closed runs
            // next.
            try { JsonlFrameReader(p.inputStream).lines().collect(DshLineCollector(this@DshRpcClient)) } catch (_: IOException) {}
            // End of stdout: the runtime exited or was stopped.
            closed(p)
        }
        // Set as soon as the process starts, without waiting for a first frame. Because closed is
        // synchronized too, a process that exits at once still ends as DISCONNECTED after this
        // line.
        _state.value = ConnState.CONNECTED
    }

    @Synchronized
    fun stop() {
        // closed runs here at once; the reader's own later call sees that the process has changed
        // and returns.
        process?.let { it.destroy(); closed(it) }
    }

    @Synchronized
    private fun closed(p: Process) {
        // Ignores reports for a process that has already been replaced or stopped.
        if (process !== p) return
        process = null
        _state.value = ConnState.DISCONNECTED
        // Requests still waiting get no answer: awaitResponse rethrows, request() gives null.
        pending.keys.forEach { pending.remove(it)?.completeExceptionally(IOException("runtime exited")) }
    }

    suspend fun dispatch(obj: JsonObject) {
        // longOrNull parses the primitive's content, so both 5 and "5" count as id 5, while a
        // missing or null id turns the frame into an event.
        val id = (obj["id"] as? JsonPrimitive)?.longOrNull
        if (id == null) {
            // Frames with neither an id nor a string type are dropped.
            obj.str("type")?.let { _events.emit(DshEvent(it, obj.str("sessionId"), obj)) }
            return
        }
        // A missing code reads as 0, and a missing message as empty text.
        val error = (obj["error"] as? JsonObject)?.let { DshError((it["code"] as? JsonPrimitive)?.intOrNull ?: 0, it.str("message") ?: "") }
        // Replies for unknown ids, for example after a timeout, are dropped.
        pending.remove(id)?.complete(DshResponse(id, obj["result"], error))
    }

    /** 发送一个请求；[timeoutMs] 内无应答（或运行时未启动、已断开）时返回 null。 */
    suspend fun request(method: String, params: JsonObject, timeoutMs: Long = 15000L): DshResponse? {
        val id = nextId.getAndIncrement()
        val deferred = CompletableDeferred<DshResponse>()
        // Registered before the write, so a reply that arrives at once still finds its deferred.
        pending[id] = deferred
        // With id 7 and method abort, the line reads {"id":7,"method":"abort","params":{...}}
        // followed by a newline.
        val line = buildJsonObject { put("id", id); put("method", method); put("params", params) }.toString() + "\n"
        return try {
            withContext(Dispatchers.IO) {
                val out = process?.outputStream ?: throw IOException("runtime not started")
                // Locking on the stream keeps lines from concurrent requests from interleaving.
                synchronized(out) { out.write(line.toByteArray()); out.flush() }
            }
            // Null on timeout; a late reply from the runtime is then dropped by dispatch.
            withTimeoutOrNull(timeoutMs) { awaitResponse(deferred) }
        } catch (e: IOException) {
            null
        } finally {
            // Always removed here, so timed-out or failed requests do not pile up in pending.
            pending.remove(id)
        }
    }

    /**
     * Null when there is no reply, when the reply is an error, or when the result has no string
     * sessionId.
     */
    suspend fun newSession(workspacePath: String?): String? =
        (request("new_session", buildJsonObject { put("workspacePath", workspacePath) })?.result as? JsonObject)?.str("sessionId")

    suspend fun prompt(
        dshSessionId: String, contentBlocks: JsonArray? = null, message: String? = null,
        presetId: String?, workspacePath: String?, personaId: String?, personaEnabled: Boolean?, memoryEnabled: Boolean?,
        timeoutMs: Long = 15000L,
    ): DshResponse? = request("prompt", buildJsonObject {
        put("sessionId", dshSessionId)
        // Null optionals go out as explicit JSON null rather than being left out; content is set
        // to null in the same way.
        put("content", contentBlocks ?: JsonNull)
        put("message", message)
        put("presetId", presetId)
        put("workspacePath", workspacePath)
        put("personaId", personaId)
        put("personaEnabled", personaEnabled)
        put("memoryEnabled", memoryEnabled)
    }, timeoutMs)

    suspend fun abort(dshSessionId: String) {
        // The reply, even an error, is ignored.
        request("abort", buildJsonObject { put("sessionId", dshSessionId) })
    }

    /**
     * True only when a reply arrives without an error.
     */
    suspend fun answerQuestion(dshSessionId: String, toolCallId: String, answers: List<DshParams.QuestionAnswer>): Boolean =
        errorText(request("answer_question", buildJsonObject {
            put("sessionId", dshSessionId); put("toolCallId", toolCallId); put("answers", json.encodeToJsonElement(answers))
        })) == null

    suspend fun cancelQuestion(dshSessionId: String, toolCallId: String): Boolean =
        errorText(request("cancel_question", buildJsonObject { put("sessionId", dshSessionId); put("toolCallId", toolCallId) })) == null

    /**
     * No reply, an error and an unreadable result all give an empty list, so they look the same as
     * an empty catalogue.
     */
    suspend fun listPresets(): List<PresetEntry> = decode<List<PresetEntry>>(request("list_presets", JsonObject(emptyMap()))).orEmpty()

    suspend fun listPersonas(): List<PersonaEntry> = decode<List<PersonaEntry>>(request("list_personas", JsonObject(emptyMap()))).orEmpty()

    suspend fun listProviders(): Map<String, ProviderProfile> =
        decode<Map<String, ProviderProfile>>(request("list_providers", JsonObject(emptyMap()))).orEmpty()

    /** The provider calls give the error text, or null on success. */
    suspend fun saveProvider(
        key: String, displayName: String, baseURL: String, api: String, models: List<LlmModelInput>, apiKey: String, thinkingFormat: String,
    ): String? = errorText(request("save_provider", buildJsonObject {
        put("key", key); put("displayName", displayName); put("baseURL", baseURL); put("api", api)
        put("models", json.encodeToJsonElement(models)); put("apiKey", apiKey); put("thinkingFormat", thinkingFormat)
    }))

    suspend fun saveModels(key: String, models: List<LlmModelInput>): String? =
        errorText(request("save_models", buildJsonObject { put("key", key); put("models", json.encodeToJsonElement(models)) }))

    suspend fun deleteProvider(key: String): String? = errorText(request("delete_provider", buildJsonObject { put("key", key) }))

    suspend fun fetchModels(baseURL: String, apiKey: String): Result<List<LlmModelInfo>> {
        // Waits up to 45 seconds instead of the default 15.
        val resp = request("fetch_models", buildJsonObject { put("baseURL", baseURL); put("apiKey", apiKey) }, 45000L)
        errorText(resp)?.let { return Result.failure(IOException(it)) }
        // A result that is not a list of model inputs becomes a failure, not an empty list.
        val models = decode<List<LlmModelInput>>(resp) ?: return Result.failure(IOException("模型列表格式错误"))
        return Result.success(models.map { LlmModelInfo(it.id, it.name, it.input) })
    }

    suspend fun testModel(provider: String, modelId: String): String? =
        errorText(request("test_model", buildJsonObject { put("provider", provider); put("model", modelId) }, 45000L))

    /**
     * A reply with no error maps to null, which callers treat as success.
     */
    private fun errorText(resp: DshResponse?): String? = if (resp == null) "运行时无响应" else resp.error?.message

    /**
     * Null when there is no reply, no result, or a result that does not match T.
     */
    private inline fun <reified T> decode(resp: DshResponse?): T? =
        resp?.result?.let { runCatching { json.decodeFromJsonElement<T>(it) }.getOrNull() }

    /**
     * Null for a missing key, a non-primitive value or JSON null.
     */
    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
}
