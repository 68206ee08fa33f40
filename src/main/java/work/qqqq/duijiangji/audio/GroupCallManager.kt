/*
 * Runs a live group voice call over a WebSocket. joinCall resets the shared state, takes audio
 * focus, a wake lock and communication mode, then opens the socket. onOpen starts a capture
 * thread, a playback thread and a 15-second ping job. Capture sends ADPCM frames only while
 * unmuted and voice is detected; incoming packets are decoded per sender slot into jitter queues
 * that the playback thread mixes every 40 ms. Volatile fields, the running flag and concurrent
 * maps carry state between the socket callbacks and audio threads; leaveCall, called by the user
 * or on socket close or failure, undoes everything.
 */
package work.qqqq.duijiangji.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.PowerManager
import android.os.Process
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import work.qqqq.duijiangji.BuildConfig
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.ApiClient
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.GroupCallState
import work.qqqq.duijiangji.data.MyCallState
import work.qqqq.duijiangji.data.PttRepository
import work.qqqq.duijiangji.data.UiEvent

/**
 * Owns at most one active call at a time; every public entry point can be called from any thread
 * because the fields it touches are volatile, atomic, concurrent or guarded by callLock.
 */
class GroupCallManager(
    private val context: Context,
    private val prefs: AppPrefs,
    private val api: ApiClient,
    private val repo: PttRepository,
) {
    /**
     * 640 samples at 16000 Hz is exactly 40 ms, which is why READ_FRAME and FRAME_PERIOD_MS must
     * change together. Jitter queues start playing at 2 frames (80 ms) and are trimmed to 5 frames
     * (200 ms) before each new frame is added.
     */
    companion object {
        private const val SAMPLE_RATE = 16000
        private const val READ_FRAME = 640
        private const val FRAME_PERIOD_MS = 40L
        private const val PACKET_BYTES = 328
        private const val JITTER_PREFETCH = 2
        private const val JITTER_LIMIT = 5
        private const val MAX_CALL_VOLUME_DB = 24
        private const val BASE_EXTERNAL_GAIN_DB = 12
    }

    /**
     * SupervisorJob keeps one failed coroutine, such as the heartbeat, from cancelling the scope
     * for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    private var wakeLock: PowerManager.WakeLock? = null
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Serialises the state reset in joinCall, the teardown in leaveCall, the socket's creation with
     * its assignment to callWs, and the socket callbacks' reading of callWs.
     */
    private val callLock = Any()
    private var callWs: WebSocket? = null
    /**
     * A non-null value means a call is active; socket callbacks compare it with their own group id
     * to ignore sockets from an earlier call.
     */
    @Volatile private var activeGroupId: String? = null
    @Volatile private var activeGroupName: String = ""
    @Volatile private var muted: Boolean = false
    @Volatile private var speakerOn: Boolean = true
    @Volatile private var connected: Boolean = false
    /**
     * Volume in dB from -12 to 24: up to 12 dB is applied as a software gain in the mixer, and
     * anything above goes to the LoudnessEnhancer.
     */
    @Volatile private var callVolumeDb: Int = prefs.callVolumeDb
    /**
     * Published by the playback thread so setCallVolumeDb can change the gain live; it is null
     * whenever no playback thread holds an enhancer.
     */
    @Volatile private var activeLoudnessEnhancer: LoudnessEnhancer? = null

    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null
    private var heartbeatJob: Job? = null
    /**
     * Main liveness flag read by both audio loops, the heartbeat and every socket callback;
     * clearing it makes all of them stop on their next check.
     */
    private val running = AtomicBoolean(false)
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL

    /**
     * Per-sender jitter state: the socket thread fills frames, and the playback thread drains one
     * frame per 40 ms tick once primed is set. The queue capacity of 8 is never reached, because
     * onMessage trims it to fewer than JITTER_LIMIT entries before each offer.
     */
    private class SpeakerBuffer {
        val frames = LinkedBlockingQueue<ShortArray>(8)
        @Volatile var primed = false
        val dsp = VoiceChannelDsp(VoiceChannelDsp.TARGET_SPEECH_RMS, 0.25, 8.0)
        /**
         * Used by the playback loop to drop a buffer after 6 seconds with no new frames and an
         * empty queue.
         */
        @Volatile var lastEnqueuedMs = System.currentTimeMillis()
    }

    private val locallyMutedUsers = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by the sender slot id read from packet bytes 1-2; entries are created on the first
     * packet from a slot.
     */
    private val speakerBuffers = ConcurrentHashMap<Int, SpeakerBuffer>()
    /**
     * Slot-to-user mapping rebuilt from each call_welcome or call_state message, so that per-user
     * local muting can reach audio frames that carry only a slot.
     */
    private val slotToUserId = ConcurrentHashMap<Int, String>()

    fun isInCall(): Boolean = activeGroupId != null

    fun currentCallGroupId(): String? = activeGroupId

    /**
     * Needs a saved token, or it shows a toast and does nothing. Joining another group first
     * leaves the current call without a toast; joining the same group while it is running does
     * nothing.
     */
    fun joinCall(groupId: String, groupName: String) {
        val token = prefs.token
        if (token.isNullOrBlank()) {
            repo.emitUiEvent(UiEvent.Toast("尚未连接服务器，请稍后再试"))
            return
        }
        if (activeGroupId != null && activeGroupId != groupId) {
            leaveCall(notifyUser = false)
        } else if (activeGroupId == groupId && running.get()) {
            return
        }
        // Stops any app audio currently playing so it does not overlap the call; any failure is
        // ignored.
        try {
            WavePttApp.instance.playbackQueue.stopCurrent()
        } catch (_: Throwable) {
        }

        // All flags and maps are reset before the socket opens, so packets or callbacks arriving
        // early never see the previous call's slots or mute list.
        synchronized(callLock) {
            activeGroupId = groupId
            activeGroupName = groupName
            muted = false
            speakerOn = true
            connected = false
            callVolumeDb = prefs.callVolumeDb
            running.set(true)
            speakerBuffers.clear()
            locallyMutedUsers.clear()
            slotToUserId.clear()
        }

        // Publishes a fresh state for the new group right away, before the socket has opened.
        repo.setMyCallState(
            MyCallState(
                groupId,
                groupName,
                false,
                false,
                true,
                callVolumeDb,
                emptySet(),
                System.currentTimeMillis(),
            ),
        )

        // Audio mode and routing are set before the socket opens, so the audio threads started in
        // onOpen record and play on the communication path. The lock is held until callWs is
        // stored, so a close that arrives at once still finds its socket there.
        acquireAudioAndWakeLock()
        synchronized(callLock) { openCallWebSocket(groupId, token) }
    }

    /**
     * Idempotent: returns early only if running was already false and no group is set. callWs is
     * cleared before the socket is closed, so the onClosed and onFailure callbacks for this socket
     * see a mismatch and do not call leaveCall again or show a second toast.
     */
    fun leaveCall(notifyUser: Boolean = false) {
        val gid = activeGroupId
        if (!running.getAndSet(false) && gid == null) return

        synchronized(callLock) {
            activeGroupId = null
            activeGroupName = ""
            connected = false
            heartbeatJob?.cancel()
            heartbeatJob = null
            val ws = callWs
            callWs = null
            try {
                if (ws != null) {
                    // A leave message is sent before the normal close code 1000, so the server can
                    // tell a deliberate hang-up from a dropped connection.
                    ws.send(JsonObject().apply { addProperty("type", "leave") }.toString())
                }
                ws?.close(1000, "user_leave")
            } catch (_: Throwable) {
            }
        }

        // Only interrupts the threads; each loop also exits because running is now false, and
        // releases its own AudioRecord or AudioTrack in its finally block.
        stopAudioThreads()
        speakerBuffers.clear()
        locallyMutedUsers.clear()
        slotToUserId.clear()
        releaseAudioAndWakeLock()

        // Resets the published state to defaults while keeping the saved volume, so the control
        // shows the same level for the next call.
        repo.setMyCallState(MyCallState(volumeDb = prefs.callVolumeDb))
        if (notifyUser) repo.emitUiEvent(UiEvent.Toast("已挂断群电话"))
    }

    /**
     * Returns false without sending anything if no call is running; otherwise flips the flag,
     * which the capture loop reads on its next frame, and tells the server.
     */
    fun toggleMute(): Boolean {
        if (!running.get()) return false
        muted = !muted
        updateMyCallStateFlow()
        sendControlJson(JsonObject().apply {
            addProperty("type", "mute")
            addProperty("muted", muted)
        })
        return muted
    }

    /**
     * Returns true (speaker on) without changing anything when no call is running.
     */
    fun toggleSpeaker(): Boolean {
        if (!running.get()) return true
        speakerOn = !speakerOn
        applyAudioRouting()
        updateMyCallStateFlow()
        return speakerOn
    }

    /**
     * The value is clamped to -12..24 before it is stored and applied; for example 30 becomes 24,
     * of which 12 dB goes to the mixer and 12 dB to the enhancer.
     */
    fun setCallVolumeDb(db: Int) {
        val clamped = db.coerceIn(-12, MAX_CALL_VOLUME_DB)
        callVolumeDb = clamped
        prefs.callVolumeDb = clamped
        applyEnhancerGain(clamped)
        updateMyCallStateFlow()
    }

    /**
     * Refuses blank ids and the user's own id. Muting also empties the queues of every slot mapped
     * to that user, so frames already buffered are not played; the user is then filtered both in
     * onMessage and in the playback loop.
     */
    fun toggleLocalMuteUser(userId: String): Boolean {
        if (userId.isBlank() || userId == prefs.userId) return false
        val nowMuted = if (locallyMutedUsers.contains(userId)) {
            locallyMutedUsers.remove(userId)
            false
        } else {
            locallyMutedUsers.add(userId)
            for ((slot, uid) in slotToUserId) {
                if (uid == userId) {
                    speakerBuffers[slot]?.frames?.clear()
                }
            }
            true
        }
        updateMyCallStateFlow()
        return nowMuted
    }

    fun isUserLocallyMuted(userId: String): Boolean = locallyMutedUsers.contains(userId)

    /**
     * Only the part above BASE_EXTERNAL_GAIN_DB reaches the enhancer, in millibels: 20 dB gives 8
     * dB, so setTargetGain(800) with the effect on; 12 dB or less gives 0 and disables it.
     */
    private fun applyEnhancerGain(db: Int) {
        val external = (db - BASE_EXTERNAL_GAIN_DB).coerceAtLeast(0)
        try {
            activeLoudnessEnhancer?.let {
                it.setTargetGain(external * 100)
                it.setEnabled(external > 0)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Replaces the whole mapping with the server's list, skipping entries whose slot is 0 or below
     * or whose user id is blank; if two entries share a slot, the later one wins.
     */
    private fun syncSlotMapping(callState: GroupCallState) {
        val next = LinkedHashMap<Int, String>()
        for (p in callState.safeParticipants) {
            if (p.slotId > 0 && p.userId.isNotBlank()) {
                next[p.slotId] = p.userId
            }
        }
        slotToUserId.clear()
        slotToUserId.putAll(next)
    }

    /**
     * Does nothing once the call has ended, so late toggles cannot bring back a cleared state;
     * otherwise it copies the current flags and a snapshot of the mute set into the published
     * state.
     */
    private fun updateMyCallStateFlow() {
        val gid = activeGroupId ?: return
        val current = repo.myCallState.value
        repo.setMyCallState(
            current.copy(
                groupId = gid,
                groupName = activeGroupName,
                connected = connected,
                muted = muted,
                speakerOn = speakerOn,
                volumeDb = callVolumeDb,
                locallyMutedUserIds = locallyMutedUsers.toSet(),
            ),
        )
    }

    /**
     * Silently does nothing while callWs is null, which is the case before the socket is stored
     * and after leaveCall.
     */
    private fun sendControlJson(obj: JsonObject) {
        try {
            callWs?.send(obj.toString())
        } catch (_: Throwable) {
        }
    }

    /**
     * The token goes in the query string and the group id in the path. The socket is stored in
     * callWs only after newWebSocket returns, so the capture loop skips frames until then.
     */
    private fun openCallWebSocket(groupId: String, token: String) {
        val base = BuildConfig.WS_URL.trimEnd('/')
        val fullUrl = "$base/call/$groupId?token=$token"
        val request = Request.Builder().url(fullUrl).build()
        val socket = api.httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Drops a socket whose call was left or replaced while the connection was
                    // opening, so two calls never stream audio at once.
                    if (!running.get() || activeGroupId != groupId) {
                        webSocket.close(1000, "stale")
                        return
                    }
                    connected = true
                    updateMyCallStateFlow()
                    startAudioThreads()
                    startHeartbeat()
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (!running.get()) return
                    val b = bytes.toByteArray()
                    // Accepts only packets of at least 10 bytes whose first byte is 2; everything
                    // else is ignored.
                    if (b.size < 10 || b[0].toInt() != 2) return
                    // Bytes 1-2 hold the big-endian slot id; the ADPCM payload starts at byte 5.
                    val slotId = ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF)
                    val fromUserId = slotToUserId[slotId]
                    // Frames from locally muted users are dropped before decoding, so they never
                    // fill a jitter queue. Packets from slots not yet mapped are still played.
                    if (fromUserId != null && locallyMutedUsers.contains(fromUserId)) return

                    val pcm = ShortArray(READ_FRAME)
                    // Decodes into a fresh array each time, because the array is queued and read
                    // later by the playback thread.
                    val n = ImaAdpcmCodec.decodeFrame(b, 5, b.size - 5, pcm)
                    if (n <= 0) return
                    val buf = speakerBuffers.getOrPut(slotId) { SpeakerBuffer() }
                    // Each sender has its own DSP instance, because its state must follow one
                    // continuous voice stream.
                    buf.dsp.processInPlace(pcm)
                    buf.lastEnqueuedMs = System.currentTimeMillis()
                    // Drops the oldest frames until fewer than JITTER_LIMIT remain, so the queue
                    // holds at most 5 frames (200 ms); a slow consumer loses old audio instead of
                    // building up delay.
                    while (buf.frames.size >= JITTER_LIMIT) buf.frames.poll()
                    buf.frames.offer(pcm)
                    // Playback of a slot waits until 2 frames (80 ms) are queued, which absorbs
                    // small gaps in packet arrival.
                    if (!buf.primed && buf.frames.size >= JITTER_PREFETCH) buf.primed = true
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!running.get()) return
                    val json = try {
                        api.gson.fromJson(text, JsonObject::class.java)
                    } catch (_: Throwable) {
                        return
                    } ?: return
                    // call_welcome and call_state both carry the full call under "call", so the
                    // slot mapping is refreshed before the state is published; a malformed payload
                    // is ignored, and pong needs no action.
                    when (json.get("type")?.asString) {
                        "call_welcome", "call_state" -> {
                            val obj = json.getAsJsonObject("call") ?: return
                            val callState = try {
                                api.gson.fromJson(obj, GroupCallState::class.java)
                            } catch (_: Throwable) {
                                return
                            } ?: return
                            syncSlotMapping(callState)
                            repo.updateGroupCallState(callState)
                        }
                        "pong" -> {
                        }
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with a normal close, so the handshake finishes
                    // and onClosed runs.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Runs only for the current socket of a running call, so a close started by
                    // leaveCall, or on an earlier socket, produces no toast.
                    if (synchronized(callLock) { callWs } != webSocket || !running.get()) return
                    // Close codes 4003, 4004 and 4009 each choose their own message; any other
                    // code gets a generic disconnect toast.
                    val msg = when (code) {
                        4003 -> "你已不在该群中，通话已断开"
                        4004 -> "群已解散，通话已结束"
                        4009 -> "已在其他设备加入通话"
                        else -> "群电话连接已断开"
                    }
                    // Tears down silently, so the only toast is the close-specific message.
                    leaveCall(notifyUser = false)
                    repo.emitUiEvent(UiEvent.Toast(msg))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (synchronized(callLock) { callWs } != webSocket || !running.get()) return
                    leaveCall(notifyUser = false)
                    repo.emitUiEvent(UiEvent.Toast("群电话连接中断：${t.message ?: "网络异常"}"))
                }
            },
        )
        synchronized(callLock) { callWs = socket }
    }

    /**
     * Cancels any earlier job first, so a reconnect never runs two pingers; the loop ends once
     * running is false or the scope job is cancelled.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive && running.get()) {
                delay(15_000)
                sendControlJson(JsonObject().apply { addProperty("type", "ping") })
            }
        }
    }

    /**
     * The wake lock times out after 3 hours (3*60*60*1000 = 10,800,000 ms), even if leaveCall
     * never runs. Every step is wrapped on its own, so a failed focus request does not stop mode
     * or routing changes.
     */
    private fun acquireAudioAndWakeLock() {
        try {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WavePTT::GroupCallWakeLock").apply {
                acquire(3 * 60 * 60 * 1000L)
            }
        } catch (_: Throwable) {
        }

        previousAudioMode = try {
            audioManager.mode
        } catch (_: Throwable) {
            AudioManager.MODE_NORMAL
        }

        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // Exclusive transient focus asks other apps to stay silent; the empty listener means
            // focus changes during the call are ignored.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener { _ -> }
                .build()
            audioManager.requestAudioFocus(focusRequest!!)
        } catch (_: Throwable) {
        }

        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (_: Throwable) {
        }
        applyAudioRouting()
    }

    /**
     * On Android 12 and later, with the speaker off, a Bluetooth SCO, BLE, wired or USB headset is
     * chosen first, then the earpiece. With the speaker on, the built-in speaker is used, or the
     * speakerphone flag if none is listed. Older versions only set the speakerphone flag.
     */
    private fun applyAudioRouting() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                val headset = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                }
                if (!speakerOn && headset != null) {
                    audioManager.setCommunicationDevice(headset)
                } else if (speakerOn) {
                    val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    if (speaker != null) audioManager.setCommunicationDevice(speaker)
                    else audioManager.isSpeakerphoneOn = true
                } else {
                    val receiver = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    if (receiver != null) audioManager.setCommunicationDevice(receiver)
                    else audioManager.isSpeakerphoneOn = false
                }
            } else {
                audioManager.isSpeakerphoneOn = speakerOn
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Undoes acquireAudioAndWakeLock: it clears routing, returns the mode to normal, gives up
     * focus and releases the wake lock only if it is still held, each step failing on its own.
     */
    private fun releaseAudioAndWakeLock() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                audioManager.isSpeakerphoneOn = false
            }
        } catch (_: Throwable) {
        }
        try {
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (_: Throwable) {
        }
        try {
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } catch (_: Throwable) {
        }
        focusRequest = null
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Throwable) {
        }
        wakeLock = null
    }

    /**
     * Stops any existing threads first, so an onOpen that runs again does not leave duplicate
     * capture or playback loops.
     */
    private fun startAudioThreads() {
        stopAudioThreads()
        captureThread = Thread({ runCaptureLoop() }, "WavePTT-CallCapture").apply { start() }
        playbackThread = Thread({ runPlaybackLoop() }, "WavePTT-CallPlayback").apply { start() }
    }

    private fun stopAudioThreads() {
        val c = captureThread
        val p = playbackThread
        captureThread = null
        playbackThread = null
        try {
            c?.interrupt()
        } catch (_: Throwable) {
        }
        try {
            p?.interrupt()
        } catch (_: Throwable) {
        }
    }

    private fun runCaptureLoop() {
        var audioRecord: AudioRecord? = null
        var aec: AcousticEchoCanceler? = null
        var ns: NoiseSuppressor? = null
        var agc: AutomaticGainControl? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // The buffer is at least 4 frames (2560 bytes) and then doubled, so short scheduling
            // stalls do not overflow the recorder.
            val bufferBytes = maxOf(minBuf, READ_FRAME * 4)
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes * 2,
            )
            // On failure it shows a permission hint and returns; the finally block still releases
            // the recorder.
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                repo.emitUiEvent(UiEvent.Toast("麦克风初始化失败，请检查录音权限"))
                return
            }
            // Echo cancellation, noise suppression and gain control are attached to the recorder's
            // session if the device supports them; if one of them fails, capture goes on without
            // it.
            val sessionId = audioRecord.audioSessionId
            if (AcousticEchoCanceler.isAvailable()) {
                aec = try {
                    AcousticEchoCanceler.create(sessionId)?.apply { setEnabled(true) }
                } catch (_: Throwable) {
                    null
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = try {
                    NoiseSuppressor.create(sessionId)?.apply { setEnabled(true) }
                } catch (_: Throwable) {
                    null
                }
            }
            if (AutomaticGainControl.isAvailable()) {
                agc = try {
                    AutomaticGainControl.create(sessionId)?.apply { setEnabled(true) }
                } catch (_: Throwable) {
                    null
                }
            }

            audioRecord.startRecording()
            val pcm = ShortArray(READ_FRAME)
            var sequence = 0
            val dsp = VoiceChannelDsp(VoiceChannelDsp.TARGET_SPEECH_RMS, 0.3, 6.5)
            val encoder = ImaAdpcmCodec.Encoder()
            val packet = ByteArray(PACKET_BYTES)
            var wasSpeaking = false

            // Each pass reads one full 640-sample frame; a failed or short read ends the loop
            // instead of sending a partial frame.
            while (running.get() && !Thread.currentThread().isInterrupted) {
                var off = 0
                while (off < READ_FRAME && running.get()) {
                    val r = audioRecord.read(pcm, off, READ_FRAME - off)
                    if (r <= 0) break
                    off += r
                }
                if (off < READ_FRAME || !running.get()) break
                // While muted, frames are still read and then dropped, so the microphone stays
                // open; a single speaking=false is sent so others stop showing this user as
                // talking.
                if (muted) {
                    if (wasSpeaking) {
                        sendControlJson(JsonObject().apply {
                            addProperty("type", "speaking")
                            addProperty("speaking", false)
                        })
                        wasSpeaking = false
                    }
                    continue
                }
                // The DSP both filters the frame in place and decides voice activity; only changes
                // in that result are reported to the server.
                val speaking = dsp.processInPlace(pcm).voiceActive
                if (speaking != wasSpeaking) {
                    sendControlJson(JsonObject().apply {
                        addProperty("type", "speaking")
                        addProperty("speaking", speaking)
                    })
                    wasSpeaking = speaking
                }
                if (!speaking) continue
                val ws = callWs ?: continue
                // Skips the frame while the socket's outgoing queue holds 32,768 bytes or more,
                // about 99 packets of 328 bytes, which keeps a slow link from building up delay.
                if (ws.queueSize() >= 32_768L) continue
                // Header: two marker bytes, then a big-endian 16-bit sequence number.
                packet[0] = 1
                packet[1] = 1
                packet[2] = ((sequence ushr 8) and 0xFF).toByte()
                packet[3] = (sequence and 0xFF).toByte()
                // The sequence wraps from 65535 back to 0, matching its 16-bit field.
                sequence = (sequence + 1) and 0xFFFF
                encoder.encodeFrame(pcm, packet, 4)
                ws.send(ByteString.of(*packet))
            }
        } catch (_: Exception) {
        } finally {
            // Effects are released before the recorder, and stop is called only if it is still
            // recording; this runs whether the loop ended normally, failed or was interrupted.
            try { aec?.release() } catch (_: Throwable) {}
            try { ns?.release() } catch (_: Throwable) {}
            try { agc?.release() } catch (_: Throwable) {}
            try {
                if (audioRecord != null) {
                    if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop()
                    audioRecord.release()
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Mixes all primed sender queues into one stream on a fixed 40 ms clock. It writes silence
     * when no one is talking, so the track keeps playing smoothly, and it exits on an interrupt
     * when Thread.sleep throws.
     */
    private fun runPlaybackLoop() {
        var audioTrack: AudioTrack? = null
        var enhancer: LoudnessEnhancer? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val minBuf = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val bufferBytes = maxOf(minBuf, READ_FRAME * 4)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(bufferBytes * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()

            // The enhancer is optional; without it volumes above 12 dB have no extra effect,
            // because applyEnhancerGain only acts on a non-null enhancer.
            try {
                enhancer = LoudnessEnhancer(audioTrack.audioSessionId)
            } catch (_: Throwable) {
            }
            activeLoudnessEnhancer = enhancer
            applyEnhancerGain(callVolumeDb)

            audioTrack.play()
            val mixed = DoubleArray(READ_FRAME)
            val outPcm = ShortArray(READ_FRAME)
            var nextFrameDeadline = System.currentTimeMillis()

            while (running.get() && !Thread.currentThread().isInterrupted) {
                val now = System.currentTimeMillis()
                java.util.Arrays.fill(mixed, 0.0)
                var activeCount = 0
                val iter = speakerBuffers.entries.iterator()
                while (iter.hasNext()) {
                    val (slotId, buf) = iter.next()
                    // Drop speakers that have been silent for a while.
                    if (now - buf.lastEnqueuedMs > 6_000 && buf.frames.isEmpty()) {
                        iter.remove()
                        continue
                    }
                    val mappedUser = slotToUserId[slotId]
                    if (mappedUser != null && locallyMutedUsers.contains(mappedUser)) {
                        buf.frames.clear()
                        buf.primed = false
                        continue
                    }
                    if (!buf.primed) continue
                    val frame = buf.frames.poll()
                    if (frame == null) {
                        // An empty queue un-primes the slot, so after a gap it waits for 2 frames
                        // again instead of playing single frames.
                        buf.primed = false
                        continue
                    }
                    activeCount++
                    val n = minOf(frame.size, READ_FRAME)
                    for (i in 0 until n) {
                        mixed[i] += frame[i].toDouble()
                    }
                }

                if (activeCount > 0) {
                    // Sums are scaled by 1/sqrt(n) rather than 1/n, keeping voices louder while
                    // limiting clipping; 4 speakers give 0.5. The mixer applies at most 12 dB: 6
                    // dB gives about 1.995, and 24 dB is capped at 12 dB, about 3.98.
                    val normalize = if (activeCount <= 1) 1.0 else 1.0 / sqrt(activeCount.toDouble())
                    val mixerGainDb = callVolumeDb.coerceIn(-12, BASE_EXTERNAL_GAIN_DB)
                    val volumeFactor = 10.0.pow(mixerGainDb / 20.0)
                    val scale = normalize * volumeFactor
                    for (i in 0 until READ_FRAME) {
                        // The soft limiter is applied before rounding, and the result is then
                        // clamped to the 16-bit range, so loud mixes cannot wrap around.
                        outPcm[i] = VoiceChannelDsp.softLimitSample(mixed[i] * scale)
                            .roundToInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            .toShort()
                    }
                    audioTrack.write(outPcm, 0, READ_FRAME)
                } else {
                    outPcm.fill(0)
                    audioTrack.write(outPcm, 0, READ_FRAME)
                }

                // Deadlines move forward by a fixed 40 ms instead of from the current time, so
                // small delays do not add up. Sleeps of 2 ms or less are skipped, and if the loop
                // falls more than 120 ms (3 frames) behind, the clock is reset instead of writing
                // frames in a burst.
                nextFrameDeadline += FRAME_PERIOD_MS
                val sleep = nextFrameDeadline - System.currentTimeMillis()
                if (sleep > 2) {
                    Thread.sleep(sleep)
                } else if (sleep < -120) {
                    nextFrameDeadline = System.currentTimeMillis()
                }
            }
        } catch (_: Exception) {
        } finally {
            // Cleared before release, so setCallVolumeDb never uses an enhancer that has been
            // released.
            activeLoudnessEnhancer = null
            try { enhancer?.release() } catch (_: Throwable) {}
            try {
                if (audioTrack != null) {
                    if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) audioTrack.stop()
                    audioTrack.release()
                }
            } catch (_: Throwable) {
            }
        }
    }
}
