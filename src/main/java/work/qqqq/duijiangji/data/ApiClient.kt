/*
 * Exposes the server's JSON HTTP API as suspend functions that run blocking OkHttp calls on the IO
 * dispatcher. Each endpoint method builds its URL through requestBuilder, which joins the trimmed
 * base URL and adds a bearer token from prefs unless auth is false. executeJson then runs the call
 * and turns any non-2xx status into ApiException, and Gson maps either the whole reply or one
 * named field of it into the result type. Audio uploads go as multipart forms, while
 * downloadAudioToCache fetches audio without the auth header into a cache directory keyed by the
 * URL's hash. One OkHttpClient and one Gson instance serve every call.
 */
package work.qqqq.duijiangji.data

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import work.qqqq.duijiangji.BuildConfig

class ApiClient(context: Context, private val prefs: AppPrefs) {
    val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Created when the client is constructed, so downloads can write into it without checking for
     * it first.
     */
    internal val audioCacheDir = File(context.cacheDir, "voice_audio").also { it.mkdirs() }
    /**
     * The write timeout, 60 s, is the longest of the three and bounds each stall while sending a
     * request body such as an uploaded audio file. The ping interval keeps HTTP/2 connections
     * checked while they sit idle.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    internal fun baseUrl(): String = BuildConfig.SERVER_BASE_URL.trimEnd('/')

    /**
     * With auth on and no stored token, this throws with code 401 before any network call, so
     * callers handle a missing login the same way as a server rejection.
     */
    private fun requestBuilder(path: String, auth: Boolean = true): Request.Builder {
        val url = "${baseUrl()}/${path.trimStart(*charArrayOf())}"
        val builder = Request.Builder().url(url)
        if (auth) {
            val token = prefs.token ?: throw ApiException("", 401)
            builder.header("Authorization", "Bearer $token")
        }
        return builder
    }

    /**
     * Blocking, so it must run off the main thread; every caller here wraps it in
     * withContext(Dispatchers.IO). The body is read in full before the status check so an error
     * reply can still be searched for its "detail" text. use closes the response on every path.
     */
    internal fun executeJson(request: Request): JsonObject {
        httpClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A body that is not JSON, or has no string "detail", makes runCatching yield
                // null, and the status code becomes the message instead.
                val detail = runCatching {
                    gson.fromJson(text, JsonObject::class.java)?.get("detail")?.asString
                }.getOrNull()
                throw ApiException(detail ?: "${resp.code})", resp.code)
            }
            // A successful empty body gives an empty object, so callers that read fields get null
            // and fall back to their defaults.
            return if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
        }
    }

    /**
     * Sent without a token, since this call is how a device gets credentials in the first place.
     */
    suspend fun autoRegister(deviceId: String, nickname: String? = null): AuthResponse = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("device_id", deviceId)
            // A null or blank nickname is left out of the body entirely.
            nickname?.takeIf { it.isNotBlank() }?.let { addProperty("nickname", it) }
        }
        val req = requestBuilder("api/auth/auto-register", auth = false)
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        gson.fromJson(executeJson(req), AuthResponse::class.java)
    }

    suspend fun getMe(): MeResponse = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/me").get().build()
        gson.fromJson(executeJson(req), MeResponse::class.java)
    }

    suspend fun checkAppVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
        // Needs no login, so it works before registration.
        val req = requestBuilder("api/app/version", auth = false).get().build()
        gson.fromJson(executeJson(req), AppVersionInfo::class.java)
    }

    suspend fun bindHardwareDeviceId(hardwareDeviceId: String): Boolean = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("hardware_device_id", hardwareDeviceId)
        }
        val req = requestBuilder("api/auth/bind-hardware-id")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        // A reply without "bound" counts as false.
        executeJson(req).get("bound")?.asBoolean ?: false
    }

    suspend fun updateNickname(nickname: String, avatarColor: String? = null): UserProfile = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("nickname", nickname)
            // The colour is sent only when given, so a null leaves the stored colour untouched on
            // the server.
            if (avatarColor != null) addProperty("avatar_color", avatarColor)
        }
        val req = requestBuilder("api/me")
            .patch(body.toString().toRequestBody(jsonMediaType))
            .build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonObject("user"), UserProfile::class.java)
    }

    suspend fun listGroups(): List<GroupSummary> = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups").get().build()
        val resp = executeJson(req)
        // If the reply has no "groups" array, Gson yields null and an empty list is returned
        // instead.
        gson.fromJson(resp.getAsJsonArray("groups"), object : TypeToken<List<GroupSummary>>() {}.type) ?: emptyList()
    }

    suspend fun createGroup(name: String, description: String, requireApproval: Boolean): GroupSummary = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("description", description)
            addProperty("require_approval", requireApproval)
        }
        val req = requestBuilder("api/groups")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonObject("group"), GroupSummary::class.java)
    }

    suspend fun searchGroups(query: String): List<GroupSearchResult> = withContext(Dispatchers.IO) {
        // Form-style encoding, so "a b" becomes "a+b" and non-ASCII text is percent-encoded as
        // UTF-8.
        val q = URLEncoder.encode(query, "UTF-8")
        val req = requestBuilder("api/groups/search?q=$q").get().build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonArray("groups"), object : TypeToken<List<GroupSearchResult>>() {}.type) ?: emptyList()
    }

    suspend fun getGroupDetail(groupId: String): GroupDetailResponse = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId").get().build()
        gson.fromJson(executeJson(req), GroupDetailResponse::class.java)
    }

    suspend fun updateGroup(
        groupId: String,
        name: String? = null,
        description: String? = null,
        requireApproval: Boolean? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Only non-null arguments become fields, so the PATCH changes just those; with all three
        // null the body is "{}".
        val body = JsonObject().apply {
            name?.let { addProperty("name", it) }
            description?.let { addProperty("description", it) }
            requireApproval?.let { addProperty("require_approval", it) }
        }
        val req = requestBuilder("api/groups/$groupId")
            .patch(body.toString().toRequestBody(jsonMediaType))
            .build()
        executeJson(req)
    }

    suspend fun updateMyGroupNickname(groupId: String, nickname: String): String = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            // The nickname is trimmed before sending, e.g. "  Tom " goes as "Tom".
            addProperty("nickname", nickname.trim())
        }
        val req = requestBuilder("api/groups/$groupId/my-nickname")
            .patch(body.toString().toRequestBody(jsonMediaType))
            .build()
        // If the server omits "effective_nickname", the trimmed input is returned as the result.
        val resp = executeJson(req)
        (resp.get("effective_nickname")?.asString ?: nickname.trim())
    }

    suspend fun joinGroup(groupId: String, note: String): Pair<String, String> = withContext(Dispatchers.IO) {
        val body = JsonObject().apply { addProperty("note", note) }
        val req = requestBuilder("api/groups/$groupId/join")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        // A missing status is read as "pending" and a missing message as an empty string.
        val resp = executeJson(req)
        (resp.get("status")?.asString ?: "pending") to (resp.get("message")?.asString ?: "")
    }

    suspend fun listJoinRequests(groupId: String): List<JoinRequestItem> = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId/requests").get().build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonArray("requests"), object : TypeToken<List<JoinRequestItem>>() {}.type) ?: emptyList()
    }

    suspend fun approveJoinRequest(groupId: String, reqId: Long): JsonObject = withContext(Dispatchers.IO) {
        // OkHttp's post needs a body, so an empty JSON object is sent.
        val req = requestBuilder("api/groups/$groupId/requests/$reqId/approve")
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        executeJson(req)
    }

    suspend fun rejectJoinRequest(groupId: String, reqId: Long): JsonObject = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId/requests/$reqId/reject")
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        executeJson(req)
    }

    suspend fun setGroupMuted(groupId: String, muted: Boolean): JsonObject = withContext(Dispatchers.IO) {
        val body = JsonObject().apply { addProperty("muted", muted) }
        val req = requestBuilder("api/groups/$groupId/mute")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        executeJson(req)
    }

    suspend fun removeOrLeaveMember(groupId: String, targetUserId: String): JsonObject = withContext(Dispatchers.IO) {
        // The same DELETE path serves removing another member and leaving the group yourself; only
        // targetUserId differs.
        val req = requestBuilder("api/groups/$groupId/members/$targetUserId").delete().build()
        executeJson(req)
    }

    suspend fun dissolveGroup(groupId: String): JsonObject = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId").delete().build()
        executeJson(req)
    }

    suspend fun listMessages(groupId: String, beforeId: Long? = null, limit: Int = 50): List<VoiceMessage> = withContext(Dispatchers.IO) {
        // Yields "limit=50" by default, or e.g. "limit=20&before_id=900" when a message id is
        // passed to page from.
        val query = buildString {
            append("limit=").append(limit)
            if (beforeId != null) append("&before_id=").append(beforeId)
        }
        val req = requestBuilder("api/groups/$groupId/messages?$query").get().build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonArray("messages"), object : TypeToken<List<VoiceMessage>>() {}.type) ?: emptyList()
    }

    suspend fun recallMessage(groupId: String, messageId: Long): VoiceMessage = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId/messages/$messageId/recall")
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonObject("message"), VoiceMessage::class.java)
    }

    suspend fun markMessagesRead(
        groupId: String,
        messageIds: List<Long>? = null,
        upToId: Long? = null,
        status: String = "read",
    ): JsonObject = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            // The id list is sent only when it has entries; null and empty both leave the field
            // out.
            if (!messageIds.isNullOrEmpty()) {
                add("message_ids", JsonArray().also { arr ->
                    messageIds.forEach { arr.add(it) }
                })
            }
            upToId?.let { addProperty("", it) }
            // Always present; defaults to "read" unless the caller passes another status.
            addProperty("status", status)
        }
        val req = requestBuilder("api/groups/$groupId/messages/read")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        executeJson(req)
    }

    suspend fun uploadVoice(groupId: String, audioFile: File, durationMs: Int): VoiceMessage = withContext(Dispatchers.IO) {
        // The file goes as the "audio" part under its own file name and is labelled audio/mp4
        // whatever its contents; the duration travels as a text field in milliseconds.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("audio", audioFile.name, audioFile.asRequestBody("audio/mp4".toMediaType()))
            .build()
        val req = requestBuilder("api/groups/$groupId/messages")
            .post(body)
            .build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonObject("message"), VoiceMessage::class.java)
    }

    // ── 定时语音 ──

    suspend fun listScheduledVoices(groupId: String): List<ScheduledVoiceItem> = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId/scheduled-voice").get().build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonArray("scheduled"), object : TypeToken<List<ScheduledVoiceItem>>() {}.type) ?: emptyList()
    }

    suspend fun uploadScheduledVoice(groupId: String, audioFile: File, durationMs: Int, sendAtMs: Long): ScheduledVoiceItem = withContext(Dispatchers.IO) {
        // Same form as a normal voice upload plus "send_at", the send time in milliseconds as
        // text.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("send_at", sendAtMs.toString())
            .addFormDataPart("audio", audioFile.name, audioFile.asRequestBody("audio/mp4".toMediaType()))
            .build()
        val req = requestBuilder("api/groups/$groupId/scheduled-voice")
            .post(body)
            .build()
        val resp = executeJson(req)
        gson.fromJson(resp.getAsJsonObject("scheduled"), ScheduledVoiceItem::class.java)
    }

    suspend fun cancelScheduledVoice(groupId: String, schedId: Long): JsonObject = withContext(Dispatchers.IO) {
        val req = requestBuilder("api/groups/$groupId/scheduled-voice/$schedId").delete().build()
        executeJson(req)
    }

    suspend fun parseTimeFromVoice(audioFile: File, tzOffsetMin: Int, clientNowMs: Long): ParsedTimeResponse = withContext(Dispatchers.IO) {
        // The clip goes with the client's time-zone offset in minutes and its current time in
        // milliseconds, and the whole reply object is mapped into the result.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("tz_offset_min", tzOffsetMin.toString())
            .addFormDataPart("client_now_ms", clientNowMs.toString())
            .addFormDataPart("audio", audioFile.name, audioFile.asRequestBody("audio/mp4".toMediaType()))
            .build()
        val req = requestBuilder("api/parse-time")
            .post(body)
            .build()
        val resp = executeJson(req)
        gson.fromJson(resp, ParsedTimeResponse::class.java)
    }

    suspend fun downloadAudioToCache(audioUrl: String): File = withContext(Dispatchers.IO) {
        // Anything starting with "http" (which includes "https") is used as given; otherwise the
        // path is joined to the base URL, e.g. "/media/a.m4a" becomes base plus "/media/a.m4a".
        val url = if (audioUrl.startsWith("http")) audioUrl else "${baseUrl()}/${audioUrl.trimStart('/')}"
        // The same URL always maps to the same file name; hashCode can be negative, giving names
        // like "-42.m4a". A zero-length file here is not reused and is downloaded again.
        val target = File(audioCacheDir, "${url.hashCode()}.m4a")
        // Reuse an already downloaded copy
        if (target.exists() && target.length() > 0) {
            target
        } else {
            // Built directly rather than through requestBuilder, so no Authorization header is
            // sent.
            val req = Request.Builder().url(url).get().build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException("${resp.code})", resp.code)
                val body = resp.body ?: throw ApiException("${resp.code})", resp.code)
                // Written under another name first, so a download cut short never becomes the
                // cached copy that later calls reuse.
                val part = File(audioCacheDir, "${target.name}.part")
                // Bytes are streamed straight to disk, so a large clip is never held whole in
                // memory.
                part.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                part.renameTo(target)
            }
            // The same File object comes back from both branches, cached or freshly downloaded.
            target
        }
    }
}
