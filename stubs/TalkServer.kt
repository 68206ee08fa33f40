/*
 * Stand-in for the talk server (the real one can't be had): a small working replacement written
 * from the server protocol, serving /api/..., /ws and /ws/call/{gid} on MockWebServer at 127.0.0.1
 * and the port of BuildConfig.SERVER_BASE_URL. This file starts it and serves the REST side; the
 * state and the WebSockets are in TalkHub.kt.
 *
 * Speech recognition can't be had either: voice messages carry transcript "" with
 * transcript_status "unavailable" (the app shows "（文字识别暂不可用）"), and /api/parse-time
 * answers ok:false with an error text, so the user picks the time by hand.
 */
package stubs

import com.google.gson.JsonObject
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import stubs.TalkHub.event
import stubs.TalkHub.groups
import stubs.TalkHub.messages
import stubs.TalkHub.msgJson
import stubs.TalkHub.nick
import stubs.TalkHub.requests
import stubs.TalkHub.scheduled
import stubs.TalkHub.send
import stubs.TalkHub.summary
import stubs.TalkHub.toGroup
import stubs.TalkHub.users
import work.qqqq.duijiangji.BuildConfig

private class HttpError(val code: Int, val detail: String) : Exception(detail)

private fun fail(code: Int, detail: String): Nothing = throw HttpError(code, detail)

private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString

object TalkServer : Dispatcher() {
    val baseUrl = BuildConfig.SERVER_BASE_URL.trimEnd('/')
    private var server: MockWebServer? = null
    private var started = false

    /**
     * Starts the server once. A port already served by a copy of this class from another class
     * loader (Robolectric sandboxes) is used as it is, once it answers GET /api/app/version.
     * Returns the base URL.
     */
    @Synchronized
    fun ensureStarted(): String {
        if (started) return baseUrl
        val s = MockWebServer().also { it.dispatcher = this }
        try {
            s.start(InetAddress.getByName("127.0.0.1"), baseUrl.toHttpUrl().port)
            server = s
        } catch (e: IOException) {
            val answers = runCatching {
                OkHttpClient().newCall(Request.Builder().url("$baseUrl/api/app/version").build()).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (!answers) throw e
        }
        started = true
        return baseUrl
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request (uploads too) until taken: take one per request served.
        server?.takeRequest(0, TimeUnit.MILLISECONDS)
        return try {
            synchronized(TalkHub) { route(request) }
        } catch (e: HttpError) {
            json(e.code, mapOf("detail" to e.detail))
        } catch (e: RuntimeException) {
            json(400, mapOf("detail" to "请求格式错误"))
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(TalkHub.gson.toJson(body))

    private fun release() = mapOf(
        "version_code" to 42, "version_name" to "1.0.41", "updated_at" to "2025-06-01",
        "release_notes" to "1. 对讲连接更稳定\n2. 定时语音支持取消\n3. 修复若干问题",
        "download_url" to "$baseUrl/download/duijiangji-1.0.41.apk",
    )

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val s = url.pathSegments
        fun at(method: String, vararg p: String) = r.method == method && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        val body by lazy { TalkHub.gson.fromJson(r.body.readUtf8(), JsonObject::class.java) ?: JsonObject() }

        if (at("GET", "files", "*")) {
            val bytes = TalkHub.stored(s[1]) ?: fail(404, "文件不存在")
            return MockResponse().setHeader("Content-Type", "audio/mp4").setBody(Buffer().write(bytes))
        }
        if (at("GET", "api", "app", "version")) return json(200, release())
        if (at("POST", "api", "auth", "auto-register")) return json(200, autoRegister(body))
        if (s.firstOrNull() == "ws") {
            val me = TalkHub.userByToken(url.queryParameter("token")) ?: fail(401, "登录已失效")
            return when {
                s.size == 1 -> MockResponse().withWebSocketUpgrade(TalkHub.MainSocket(me.id))
                s.size == 3 && s[1] == "call" -> MockResponse().withWebSocketUpgrade(TalkHub.CallSocket(me.id, s[2]))
                else -> fail(404, "接口不存在")
            }
        }
        val me = TalkHub.userByToken(r.getHeader("Authorization")?.removePrefix("Bearer ")) ?: fail(401, "登录已失效，请重新登录")
        val g by lazy { groups[s[2]] ?: fail(404, "群组不存在") }
        fun member() = g.members[me.id] ?: fail(403, "你不是该群成员")
        fun owner() { if (g.ownerId != me.id) fail(403, "只有群主可以操作") }

        return json(200, when {
            at("GET", "api", "me") -> mapOf(
                "user" to TalkHub.userJson(me),
                "pending_approval_count" to requests.values.count { it.status == "pending" && groups[it.groupId]?.ownerId == me.id },
            )
            at("POST", "api", "auth", "bind-hardware-id") -> {
                val hw = body.str("hardware_device_id")?.trim().orEmpty().ifEmpty { fail(400, "缺少硬件设备ID") }
                val holder = users.values.find { it.deviceId == hw || it.hardwareId == hw }
                if (holder == null || holder === me) me.hardwareId = hw
                mapOf("bound" to (holder == null || holder === me))
            }
            at("PATCH", "api", "me") -> {
                me.nickname = body.str("nickname")?.trim().orEmpty().ifEmpty { fail(400, "昵称不能为空") }
                body.str("avatar_color")?.let { me.color = it }
                mapOf("user" to TalkHub.userJson(me))
            }
            at("GET", "api", "groups") -> mapOf("groups" to TalkHub.groupsOf(me.id).map { summary(it, me.id) })
            at("POST", "api", "groups") -> {
                val name = body.str("name")?.trim().orEmpty().ifEmpty { fail(400, "群名称不能为空") }
                val code = TalkHub.sixDigits { c -> groups.values.any { it.code == c } }
                val group = Group("g" + TalkHub.rid(), code, name, body.str("description")?.trim().orEmpty(), me.id, body.get("require_approval")?.asBoolean ?: false)
                group.members[me.id] = Member(me.id, "owner")
                groups[group.id] = group
                mapOf("group" to summary(group, me.id))
            }
            at("GET", "api", "groups", "search") -> {
                val q = url.queryParameter("q")?.trim().orEmpty()
                val found = if (q.isEmpty()) emptyList() else groups.values.filter { it.code == q || it.name.contains(q, ignoreCase = true) }
                mapOf("groups" to found.map { searchJson(it, me) })
            }
            at("GET", "api", "groups", "*") -> {
                member()
                mapOf("group" to summary(g, me.id), "members" to g.members.values.map { TalkHub.memberJson(g, it) })
            }
            at("PATCH", "api", "groups", "*") -> {
                owner()
                val renamed = body.str("name")?.trim()?.let { name ->
                    if (name.isEmpty()) fail(400, "群名称不能为空")
                    (name != g.name).also { g.name = name }
                } ?: false
                body.str("description")?.let { g.description = it.trim() }
                body.get("require_approval")?.let { g.requireApproval = it.asBoolean }
                toGroup(g, event("group_updated", "group_id" to g.id))
                if (renamed) TalkHub.systemMessage(g, "群主将群名修改为「${g.name}」")
                mapOf("group" to summary(g, me.id))
            }
            at("PATCH", "api", "groups", "*", "my-nickname") -> {
                member().nickname = body.str("nickname")?.trim()?.ifEmpty { null }
                mapOf("effective_nickname" to nick(g, me.id))
            }
            at("POST", "api", "groups", "*", "join") -> join(g, me, body.str("note")?.trim().orEmpty())
            at("GET", "api", "groups", "*", "requests") -> {
                owner()
                mapOf("requests" to requests.values.filter { it.groupId == g.id && it.status == "pending" }.map(TalkHub::requestJson))
            }
            at("POST", "api", "groups", "*", "requests", "*", "approve") || at("POST", "api", "groups", "*", "requests", "*", "reject") -> {
                owner()
                val req = requests[s[4].toLong()]?.takeIf { it.groupId == g.id && it.status == "pending" } ?: fail(404, "申请不存在或已处理")
                req.status = if (s[5] == "approve") "approved" else "rejected"
                if (req.status == "approved") g.members.getOrPut(req.userId) { Member(req.userId, "member") }
                send(req.userId, event("join_request_resolved", "group_id" to g.id, "group_name" to g.name, "status" to req.status))
                if (req.status == "approved") TalkHub.membersChanged(g, "${users.getValue(req.userId).nickname} 加入了群组")
                mapOf("request" to TalkHub.requestJson(req))
            }
            at("POST", "api", "groups", "*", "mute") -> {
                member().muted = body.get("muted")?.asBoolean ?: false
                mapOf("muted" to member().muted)
            }
            at("DELETE", "api", "groups", "*", "members", "*") -> removeMember(g, me, s[4])
            at("DELETE", "api", "groups", "*") -> {
                owner()
                toGroup(g, event("group_dissolved", "group_id" to g.id, "group_name" to g.name))
                g.call?.parts?.values?.forEach { it.ws.close(4004, "group dissolved") }
                groups.remove(g.id)
                messages.removeAll { it.groupId == g.id }
                requests.values.removeAll { it.groupId == g.id }
                scheduled.values.removeAll { it.groupId == g.id }
                mapOf("ok" to true)
            }
            at("GET", "api", "groups", "*", "messages") -> {
                member()
                val before = url.queryParameter("before_id")?.toLong()
                val page = messages.filter { it.groupId == g.id && (before == null || it.id < before) }
                    .takeLast(url.queryParameter("limit")?.toInt() ?: 50)
                mapOf("messages" to page.map(::msgJson))
            }
            at("POST", "api", "groups", "*", "messages", "read") -> {
                member()
                val level = if (body.str("status") == "heard") 1 else 2
                val ids = body.getAsJsonArray("message_ids")?.map { it.asLong }.orEmpty()
                // ApiClient.markMessagesRead sends the batch bound under a key of its own: any other numeric field is it.
                val upTo = body.entrySet().firstOrNull { (k, v) ->
                    k != "message_ids" && k != "status" && v.isJsonPrimitive && v.asJsonPrimitive.isNumber
                }?.value?.asLong
                val changed = messages.filter {
                    it.groupId == g.id && it.type == "voice" && it.senderId != null && it.senderId != me.id &&
                        (it.id in ids || (upTo != null && it.id <= upTo))
                }.count { TalkHub.readMark(it, me.id, level) }
                mapOf("updated" to changed)
            }
            at("POST", "api", "groups", "*", "messages") -> {
                member()
                val f = parts(r)
                val audioUrl = TalkHub.store(f["audio"] ?: fail(400, "缺少音频"), baseUrl)
                val m = Msg(TalkHub.nextId(), g.id, me.id, nick(g, me.id), me.color, "voice", audioUrl, f["duration_ms"]?.utf8()?.toInt() ?: 0, "", false)
                messages += m
                TalkHub.setSpeaking(g, me.id, false)
                toGroup(g, event("voice_message", "message" to msgJson(m)))
                mapOf("message" to msgJson(m))
            }
            at("GET", "api", "groups", "*", "scheduled-voice") -> {
                member()
                mapOf("scheduled" to scheduled.values.filter { it.groupId == g.id && it.status == "pending" }.sortedBy { it.sendAt }.map(TalkHub::schedJson))
            }
            at("POST", "api", "groups", "*", "scheduled-voice") -> {
                member()
                val f = parts(r)
                val sendAt = f["send_at"]?.utf8()?.toLong() ?: fail(400, "缺少发送时间")
                if (sendAt <= now()) fail(400, "发送时间必须晚于当前时间")
                val audioUrl = TalkHub.store(f["audio"] ?: fail(400, "缺少音频"), baseUrl)
                val sc = Sched(TalkHub.nextId(), g.id, me.id, nick(g, me.id), me.color, audioUrl, f["duration_ms"]?.utf8()?.toInt() ?: 0, sendAt)
                scheduled[sc.id] = sc
                TalkHub.schedule(sc)
                mapOf("scheduled" to TalkHub.schedJson(sc))
            }
            at("DELETE", "api", "groups", "*", "scheduled-voice", "*") -> {
                val sc = scheduled[s[4].toLong()]?.takeIf { it.groupId == g.id && it.status == "pending" } ?: fail(404, "定时语音不存在或已发送")
                if (sc.senderId != me.id && g.ownerId != me.id) fail(403, "只能取消自己的定时语音")
                scheduled.remove(sc.id)
                mapOf("ok" to true)
            }
            at("POST", "api", "parse-time") -> mapOf(
                "ok" to false, "transcript" to "", "send_at_ms" to null, "formatted" to "", "error" to "语音识别暂不可用，请手动选择时间",
            )
            else -> fail(404, "接口不存在")
        })
    }

    private fun autoRegister(body: JsonObject): Map<String, Any?> {
        val device = body.str("device_id")?.trim().orEmpty().ifEmpty { fail(400, "缺少设备ID") }
        val user = users.values.find { it.deviceId == device || it.hardwareId == device } ?: run {
            val shortId = TalkHub.sixDigits { c -> users.values.any { it.shortId == c } }
            val nickname = body.str("nickname")?.trim()?.ifEmpty { null } ?: "用户$shortId"
            User("u" + TalkHub.rid(), shortId, nickname, TalkHub.color(), device, TalkHub.rid() + TalkHub.rid()).also { users[it.id] = it }
        }
        return mapOf("user" to TalkHub.userJson(user), "token" to user.token)
    }

    private fun searchJson(g: Group, me: User) = mapOf(
        "id" to g.id, "group_code" to g.code, "name" to g.name, "description" to g.description, "owner_id" to g.ownerId,
        "owner_nickname" to users.getValue(g.ownerId).nickname, "require_approval" to g.requireApproval, "member_count" to g.members.size,
        "membership_status" to when {
            me.id in g.members -> "member"
            requests.values.any { it.groupId == g.id && it.userId == me.id && it.status == "pending" } -> "pending"
            else -> "none"
        },
    )

    private fun join(g: Group, me: User, note: String): Map<String, Any?> = when {
        me.id in g.members -> mapOf("status" to "joined", "message" to "你已在群组「${g.name}」中")
        !g.requireApproval -> {
            g.members[me.id] = Member(me.id, "member")
            TalkHub.membersChanged(g, "${me.nickname} 加入了群组")
            mapOf("status" to "joined", "message" to "已加入群组「${g.name}」")
        }
        else -> {
            val req = requests.values.find { it.groupId == g.id && it.userId == me.id && it.status == "pending" }?.also { it.note = note }
                ?: JoinReq(TalkHub.nextId(), g.id, me.id, note).also { requests[it.id] = it }
            send(g.ownerId, event("join_request_created", "group_id" to g.id, "group_name" to g.name, "request" to TalkHub.requestJson(req)))
            mapOf("status" to "pending", "message" to "已提交入群申请，请等待群主审批")
        }
    }

    /** The owner removes another member, or a member leaves with their own id. */
    private fun removeMember(g: Group, me: User, uid: String): Map<String, Any?> {
        g.members[me.id] ?: fail(403, "你不是该群成员")
        if (uid == me.id && g.ownerId == me.id) fail(400, "群主不能退出群组，请解散群组")
        if (uid != me.id && g.ownerId != me.id) fail(403, "只有群主可以移除成员")
        if (uid !in g.members) fail(404, "该用户不在群组中")
        val name = nick(g, uid)
        TalkHub.dropFromGroup(g, uid)
        g.members.remove(uid)
        if (uid != me.id) send(uid, event("member_removed", "group_id" to g.id, "group_name" to g.name))
        TalkHub.membersChanged(g, if (uid == me.id) "$name 退出了群组" else "$name 被群主移出群组")
        return mapOf("ok" to true)
    }

    /** The fields of a multipart form by name. */
    private fun parts(r: RecordedRequest): Map<String, ByteString> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "需要 multipart 表单")
        val out = HashMap<String, ByteString>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name != null) out[name] = part.body.readByteString()
            }
        }
        return out
    }
}

/** Runs the stand-in alone until stopped (Ctrl-C). */
fun main() {
    println("Talk server stand-in at ${TalkServer.ensureStarted()} (Ctrl-C stops it)")
    Thread.currentThread().join()
}
