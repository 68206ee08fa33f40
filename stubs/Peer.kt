/*
 * Stand-in for another phone: a second user of the talk server, driven over its HTTP API as that
 * user's app would, so the start and the tests can act for someone other than the device's user.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import work.qqqq.duijiangji.BuildConfig

class Peer(deviceId: String, nickname: String) {
    private val http = OkHttpClient()
    val id: String
    var token: String? = null
        private set

    init {
        val res = call("POST", "auth/auto-register", """{"device_id":"$deviceId","nickname":"$nickname"}""")
        id = res.getAsJsonObject("user").get("id").asString
        token = res.get("token").asString
    }

    /** One REST call of the server protocol; returns the JSON object the server answered. */
    fun call(method: String, path: String, json: String? = null): JsonObject =
        send(Request.Builder().url("${TalkServer.ensureStarted()}/api/$path")
            .method(method, json?.toRequestBody("application/json".toMediaType())))

    /** Uploads a voice message of [durationMs] to the group, as the app's upload does. */
    fun sendVoice(groupId: String, durationMs: Int): JsonObject = send(
        Request.Builder().url("${TalkServer.ensureStarted()}/api/groups/$groupId/messages").post(
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("duration_ms", durationMs.toString())
                .addFormDataPart("audio", "voice.m4a", ByteArray(2048).toRequestBody("audio/mp4".toMediaType()))
                .build()
        )
    ).getAsJsonObject("message")

    /** Schedules a voice of [durationMs] to be sent at [sendAtMs], as the app's scheduled upload does. */
    fun scheduleVoice(groupId: String, durationMs: Int, sendAtMs: Long): JsonObject = send(
        Request.Builder().url("${TalkServer.ensureStarted()}/api/groups/$groupId/scheduled-voice").post(
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("duration_ms", durationMs.toString())
                .addFormDataPart("send_at", sendAtMs.toString())
                .addFormDataPart("audio", "voice.m4a", ByteArray(2048).toRequestBody("audio/mp4".toMediaType()))
                .build()
        )
    ).getAsJsonObject("scheduled")

    /** Opens this user's main WebSocket, as their app does when it runs; events sent to it are dropped. */
    fun online(): WebSocket = http.newWebSocket(
        Request.Builder().url("${BuildConfig.WS_URL}?token=$token").build(), object : WebSocketListener() {}
    )

    private fun send(builder: Request.Builder): JsonObject {
        token?.let { builder.header("Authorization", "Bearer $it") }
        http.newCall(builder.build()).execute().use { res ->
            val text = res.body!!.string()
            check(res.isSuccessful) { "${res.code}: $text" }
            return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        }
    }
}
