/*
 * Each command runs in its own coroutine: a Result is picked by the Type string, then folded by
 * answer into a map and sent back under the same commandId. Reader commands go through onReader,
 * which needs a bound store and opens the reader for that one command only. The socket commands
 * call webSocketManager directly.
 */
package com.dalsalia.network

import com.dalsalia.hardware.octopus.OctopusReader
import com.dalsalia.hardware.octopus.SettleResult
import com.dalsalia.services.SelectedGroupReader
import com.dalsalia.services.settlePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs the server's websocket commands: a command's Type names the function it runs, on the
 * selected vending group's Octopus reader or on the socket itself. Each command is answered with
 * sendResponse: Success and a Result, or Success false and a Message.
 */
class RemoteCommandHandler(
    private val webSocketManager: WebSocketManager,
    private val scope: CoroutineScope,
    private val storeId: () -> String?,
    private val groupReader: SelectedGroupReader
) : CommandListener {

    override fun onCommand(type: String, content: String, commandId: String) {
        // Launching here lets onCommand return at once; the answer is sent later, from the
        // coroutine.
        scope.launch {
            // Every branch yields a Result<Any>, so a single answer call below can handle success
            // and failure alike.
            val result: Result<Any> = when (type) {
                "getConfig" -> onReader { it.getConfig().map { config -> JSONObject(config) } }
                "setConfig" -> onReader { reader ->
                    val fields = JSONObject(content.ifBlank { "{}" })
                    // Blank content is read as "{}", so it becomes an empty map. Each top-level
                    // key keeps its raw JSON value, e.g. {"a":1} gives a -> 1. The reply is "ok"
                    // when setConfig succeeds.
                    reader.setConfig(fields.keys().asSequence().associateWith { fields.get(it) }).map { "ok" }
                }
                "systemUpgrade" -> onReader { it.systemUpgrade() }
                "settle" -> onReader { reader ->
                    val settled = reader.settle()
                    // A successful settle sends its payload as a JSONObject. Any other outcome
                    // becomes a failure whose message is the payload's "Message", e.g. "Cancelled"
                    // for SettleResult.Cancelled.
                    if (settled is SettleResult.Success) Result.success(JSONObject(settlePayload(settled)))
                    else Result.failure(Exception(settlePayload(settled)["Message"].toString()))
                }
                "refreshDeviceInfo" -> Result.success("ok").also { webSocketManager.refreshDeviceInfo() }
                "reconnectNow" -> Result.success("ok").also { webSocketManager.reconnectNow() }
                else -> Result.failure(Exception("Unknown command: $type"))
            }
            // The reply is sent for unknown types too, so every command id gets an answer.
            webSocketManager.sendResponse(commandId, answer(type, result))
        }
    }

    private suspend fun onReader(block: suspend (OctopusReader) -> Result<Any>): Result<Any> {
        // A null store id fails before any group is looked up or any reader is touched.
        val store = storeId() ?: return Result.failure(Exception("No store bound"))
        // use gives Result<Result<Any>>. getOrElse flattens it, so an outer failure (no group,
        // unknown group, no connection) and the block's own result come back as one Result.
        return groupReader.use(store, block).getOrElse { Result.failure(it) }
    }

    /**
     * Example: "settle" with no store gives {Type: settle, Success: false, Message: No store
     * bound}. A failure without a message falls back to the exception's toString.
     */
    private fun answer(type: String, result: Result<Any>): Map<String, Any> = result.fold(
        onSuccess = { mapOf("Type" to type, "Success" to true, "Result" to it) },
        onFailure = { mapOf("Type" to type, "Success" to false, "Message" to (it.message ?: it.toString())) }
    )
}
