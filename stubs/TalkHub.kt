/*
 * Stand-in for the talk server (the real one can't be had): its in-memory state and live side,
 * written from the server protocol. Users, groups, members, join requests, messages and scheduled
 * voices live here; the main WebSocket carries events and presence, the call WebSocket relays
 * call audio, and a scheduler thread sends scheduled voices. Every access holds this object's
 * lock. TalkServer.kt serves the REST side. Speech recognition can't be had: voice messages carry
 * transcript "" with transcript_status "unavailable".
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timerTask
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString

internal fun now() = System.currentTimeMillis()

internal class User(val id: String, val shortId: String, var nickname: String, var color: String, val deviceId: String, val token: String) {
    var hardwareId: String? = null
    val createdAt = now()
}

internal class Member(val userId: String, val role: String) {
    var muted = false
    var nickname: String? = null
    val joinedAt = now()
}

internal class Group(val id: String, val code: String, var name: String, var description: String, val ownerId: String, var requireApproval: Boolean) {
    val createdAt = now()
    val members = LinkedHashMap<String, Member>()
    val speaking = HashSet<String>()
    var call: Call? = null
}

internal class JoinReq(val id: Long, val groupId: String, val userId: String, var note: String) {
    var status = "pending"
    val createdAt = now()
}

internal class Msg(
    val id: Long, val groupId: String, val senderId: String?, val senderNickname: String, val senderColor: String,
    val type: String, val audioUrl: String?, val durationMs: Int, val text: String, val scheduled: Boolean,
) {
    val createdAt = now()
    /** User id to mark: 1 heard, 2 read. */
    val marks = LinkedHashMap<String, Int>()
}

internal class Sched(
    val id: Long, val groupId: String, val senderId: String, val senderNickname: String, val senderColor: String,
    val audioUrl: String, val durationMs: Int, val sendAt: Long,
) {
    var status = "pending"
    val createdAt = now()
}

internal class Call {
    val startedAt = now()
    val parts = LinkedHashMap<String, Part>()
}

internal class Part(val userId: String, val slot: Int, val ws: WebSocket) {
    var muted = false
    var speaking = false
    val joinedAt = now()
}

internal object TalkHub {
    val gson = GsonBuilder().serializeNulls().create()
    private val rnd = SecureRandom()
    private val palette = listOf("#38BDF8", "#F472B6", "#34D399", "#FBBF24", "#A78BFA", "#F87171", "#FB923C")
    private val audioDir: File = Files.createTempDirectory("talk-stub-audio").toFile()
    private val scheduler = Timer("talk-stub-scheduler", true)
    private var seq = 0L

    val users = LinkedHashMap<String, User>()
    val groups = LinkedHashMap<String, Group>()
    val requests = LinkedHashMap<Long, JoinReq>()
    val messages = ArrayList<Msg>()
    val scheduled = LinkedHashMap<Long, Sched>()
    /** Open main sockets by user id; a user with one is online. */
    private val sockets = HashMap<String, MutableList<WebSocket>>()

    fun nextId() = ++seq
    fun rid() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(12).also(rnd::nextBytes))
    fun color() = palette[rnd.nextInt(palette.size)]
    fun sixDigits(taken: (String) -> Boolean) = generateSequence { (100000 + rnd.nextInt(900000)).toString() }.first { !taken(it) }
    fun userByToken(token: String?) = users.values.find { it.token == token }
    fun groupsOf(uid: String) = groups.values.filter { uid in it.members }
    fun nick(g: Group, uid: String) = g.members[uid]?.nickname ?: users.getValue(uid).nickname
    private fun online(uid: String) = sockets[uid]?.isNotEmpty() == true
    fun onlineCount(g: Group) = g.members.keys.count(::online)

    /** Keeps the bytes in the temp folder and returns their absolute URL on [base]. */
    fun store(audio: ByteString, base: String): String {
        val name = rid() + ".m4a"
        File(audioDir, name).writeBytes(audio.toByteArray())
        return "$base/files/$name"
    }

    fun stored(name: String) = File(audioDir, name).takeIf { it.isFile }?.readBytes()

    // ── JSON views ──

    fun userJson(u: User) = mapOf("id" to u.id, "short_id" to u.shortId, "nickname" to u.nickname, "avatar_color" to u.color, "created_at" to u.createdAt)

    fun summary(g: Group, uid: String): Map<String, Any?> {
        val me = g.members.getValue(uid)
        return mapOf(
            "id" to g.id, "group_code" to g.code, "name" to g.name, "description" to g.description, "owner_id" to g.ownerId,
            "require_approval" to g.requireApproval, "role" to me.role, "muted" to me.muted, "my_group_nickname" to me.nickname,
            "member_count" to g.members.size, "online_count" to onlineCount(g),
            "pending_count" to if (g.ownerId == uid) requests.values.count { it.groupId == g.id && it.status == "pending" } else 0,
            "last_message" to messages.lastOrNull { it.groupId == g.id }?.let(::msgJson),
            "active_call" to g.call?.let { callJson(g) }, "created_at" to g.createdAt,
        )
    }

    fun memberJson(g: Group, m: Member): Map<String, Any?> {
        val u = users.getValue(m.userId)
        return mapOf(
            "id" to u.id, "short_id" to u.shortId, "nickname" to nick(g, u.id), "avatar_color" to u.color,
            "role" to m.role, "online" to online(u.id), "joined_at" to m.joinedAt,
        )
    }

    fun requestJson(r: JoinReq): Map<String, Any?> {
        val u = users.getValue(r.userId)
        return mapOf(
            "id" to r.id, "user_id" to u.id, "short_id" to u.shortId, "nickname" to u.nickname, "avatar_color" to u.color,
            "note" to r.note, "status" to r.status, "created_at" to r.createdAt,
        )
    }

    private fun marksJson(m: Msg): Map<String, Any?> {
        val heard = m.marks.keys.toList()
        val read = m.marks.filterValues { it >= 2 }.keys.toList()
        return mapOf("heard_count" to heard.size, "heard_by" to heard, "read_count" to read.size, "read_by" to read)
    }

    fun msgJson(m: Msg) = mapOf(
        "id" to m.id, "group_id" to m.groupId, "sender_id" to m.senderId, "sender_nickname" to m.senderNickname,
        "sender_color" to m.senderColor, "msg_type" to m.type, "audio_url" to m.audioUrl, "duration_ms" to m.durationMs,
        "transcript" to m.text, "transcript_status" to if (m.type == "system") "done" else "unavailable",
        "is_scheduled" to m.scheduled, "created_at" to m.createdAt,
    ) + marksJson(m)

    fun schedJson(s: Sched) = mapOf(
        "id" to s.id, "group_id" to s.groupId, "sender_id" to s.senderId, "sender_nickname" to s.senderNickname,
        "sender_color" to s.senderColor, "audio_url" to s.audioUrl, "duration_ms" to s.durationMs, "transcript" to "",
        "transcript_status" to "unavailable", "send_at" to s.sendAt, "status" to s.status, "created_at" to s.createdAt,
    )

    private fun callJson(g: Group): Map<String, Any?> {
        val parts = g.call?.parts?.values.orEmpty().map {
            mapOf(
                "user_id" to it.userId, "slot_id" to it.slot, "nickname" to nick(g, it.userId), "avatar_color" to users.getValue(it.userId).color,
                "muted" to it.muted, "speaking" to it.speaking, "joined_at" to it.joinedAt,
            )
        }
        return mapOf("group_id" to g.id, "active" to (g.call != null), "started_at" to (g.call?.startedAt ?: 0L), "participant_count" to parts.size, "participants" to parts)
    }

    // ── events on the main WebSocket ──

    fun event(type: String, vararg fields: Pair<String, Any?>) = mapOf("type" to type, *fields)

    fun send(uid: String, ev: Map<String, Any?>) {
        val text = gson.toJson(ev)
        sockets[uid]?.forEach { it.send(text) }
    }

    fun toGroup(g: Group, ev: Map<String, Any?>, except: String? = null) = g.members.keys.filter { it != except }.forEach { send(it, ev) }

    fun systemMessage(g: Group, text: String) {
        val m = Msg(nextId(), g.id, null, "系统", "#64748B", "system", null, 0, text, false)
        messages += m
        toGroup(g, event("system_message", "message" to msgJson(m)))
    }

    /** After a member joined or left: group_updated, the system line, presence_update. */
    fun membersChanged(g: Group, text: String) {
        toGroup(g, event("group_updated", "group_id" to g.id))
        systemMessage(g, text)
        toGroup(g, event("presence_update", "group_id" to g.id, "online_count" to onlineCount(g)))
    }

    fun readMark(m: Msg, uid: String, level: Int): Boolean {
        if ((m.marks[uid] ?: 0) >= level) return false
        m.marks[uid] = level
        toGroup(groups.getValue(m.groupId), event("message_read_updated", "group_id" to m.groupId, "message_id" to m.id) + marksJson(m))
        return true
    }

    fun setSpeaking(g: Group, uid: String, on: Boolean) {
        if (if (on) g.speaking.add(uid) else g.speaking.remove(uid)) {
            toGroup(g, event("ptt_speaking", "group_id" to g.id, "user_id" to uid, "nickname" to nick(g, uid), "speaking" to on), except = uid)
        }
    }

    /** Before a member leaves or is removed: stops their talk and closes their call socket (4003). */
    fun dropFromGroup(g: Group, uid: String) {
        setSpeaking(g, uid, false)
        g.call?.parts?.get(uid)?.ws?.let {
            it.close(4003, "not a member")
            callGone(g.id, it)
        }
    }

    fun schedule(s: Sched) = scheduler.schedule(timerTask { fire(s.id) }, Date(s.sendAt))

    private fun fire(id: Long) {
        synchronized(this) {
            val s = scheduled[id]?.takeIf { it.status == "pending" } ?: return
            val g = groups[s.groupId] ?: return
            s.status = "sent"
            val m = Msg(nextId(), g.id, s.senderId, s.senderNickname, s.senderColor, "voice", s.audioUrl, s.durationMs, "", true)
            messages += m
            toGroup(g, event("voice_message", "message" to msgJson(m)))
        }
    }

    // ── main WebSocket ──

    class MainSocket(private val uid: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(TalkHub) {
                val list = sockets.getOrPut(uid) { mutableListOf() }
                list += webSocket
                if (list.size == 1) presenceChanged(uid)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(TalkHub) {
                val o = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
                when (val type = o.get("type")?.asString) {
                    "ping" -> webSocket.send(gson.toJson(event("pong")))
                    "ptt_start", "ptt_stop" -> {
                        val g = groups[o.get("group_id")?.asString] ?: return
                        if (uid in g.members) setSpeaking(g, uid, type == "ptt_start")
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(TalkHub) {
                val list = sockets[uid] ?: return
                if (!list.remove(webSocket) || list.isNotEmpty()) return
                sockets.remove(uid)
                groupsOf(uid).forEach { setSpeaking(it, uid, false) }
                presenceChanged(uid)
            }
        }

        private fun presenceChanged(uid: String) = groupsOf(uid).forEach {
            toGroup(it, event("presence_update", "group_id" to it.id, "online_count" to onlineCount(it)))
        }
    }

    // ── call WebSocket ──

    private fun callChanged(g: Group, event: String, actor: String) {
        callStateToSockets(g)
        toGroup(g, event("call_state", "call" to callJson(g), "event" to event, "actor_id" to actor, "actor_nickname" to nick(g, actor)))
    }

    private fun callStateToSockets(g: Group) {
        val text = gson.toJson(event("call_state", "call" to callJson(g)))
        g.call?.parts?.values?.forEach { it.ws.send(text) }
    }

    /** Removes the participant on [ws], if any; the last one out ends the call. */
    private fun callGone(gid: String, ws: WebSocket) {
        val g = groups[gid] ?: return
        val call = g.call ?: return
        val p = call.parts.values.find { it.ws === ws } ?: return
        call.parts.remove(p.userId)
        if (call.parts.isEmpty()) g.call = null
        callChanged(g, if (g.call == null) "ended" else "left", p.userId)
    }

    class CallSocket(private val uid: String, private val gid: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(TalkHub) {
                val g = groups[gid]
                if (g == null || uid !in g.members) {
                    webSocket.close(if (g == null) 4004 else 4003, null)
                    return
                }
                val call = g.call ?: Call().also { g.call = it }
                val started = call.parts.isEmpty()
                call.parts.remove(uid)?.ws?.close(4009, "joined elsewhere")
                val slot = (1..65535).first { s -> call.parts.values.none { it.slot == s } }
                call.parts[uid] = Part(uid, slot, webSocket)
                webSocket.send(gson.toJson(event("call_welcome", "call" to callJson(g))))
                callChanged(g, if (started) "started" else "joined", uid)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(TalkHub) {
                val g = groups[gid] ?: return
                val p = g.call?.parts?.values?.find { it.ws === webSocket } ?: return
                val o = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
                when (o.get("type")?.asString) {
                    "ping" -> webSocket.send(gson.toJson(event("pong")))
                    "mute" -> p.muted = o.get("muted")?.asBoolean ?: false
                    "speaking" -> p.speaking = o.get("speaking")?.asBoolean ?: false
                    "leave" -> return callGone(gid, webSocket)
                    else -> return
                }
                callStateToSockets(g)
            }
        }

        /** [1, 1, seq hi, seq lo, ADPCM...] in, [2, slot hi, slot lo, seq hi, seq lo, ADPCM...] out to the others. */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(TalkHub) {
                val call = groups[gid]?.call ?: return
                val p = call.parts.values.find { it.ws === webSocket } ?: return
                if (p.muted || bytes.size < 4 || bytes[0] != 1.toByte() || bytes[1] != 1.toByte()) return
                val out = Buffer().writeByte(2).writeShort(p.slot).write(bytes, 2, bytes.size - 2).readByteString()
                call.parts.values.filter { it !== p }.forEach { it.ws.send(out) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(TalkHub) { callGone(gid, webSocket) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(TalkHub) { callGone(gid, webSocket) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(TalkHub) { callGone(gid, webSocket) }
    }
}
