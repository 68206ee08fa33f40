/*
 * Runs a long-lived foreground service for push-to-talk. It keeps the WebSocket link to the talk
 * server, turns hardware-key taps and talk requests into recordings that are uploaded to a group,
 * and turns server events into repository updates, playback and notifications. Callers reach it
 * through the companion helpers, which call the live instance directly or start the service with
 * an action that onStartCommand handles after promoting to foreground. A talk goes from
 * startTalking to stopTalking or the recorder callback, then to finishAndUpload, which releases
 * the wake lock and resumes the silent keep-alive track that startTalking paused. Connection state
 * lives in webSocket, reconnectJob and reconnectAttempt, and per-group notification state lives in
 * two maps guarded by notifLock.
 */
package work.qqqq.duijiangji.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.VolumeProviderCompat
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import work.qqqq.duijiangji.BuildConfig
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.audio.RecordedAudio
import work.qqqq.duijiangji.audio.VoiceRecorderManager
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.GroupCallState
import work.qqqq.duijiangji.data.PttState
import work.qqqq.duijiangji.data.UiEvent
import work.qqqq.duijiangji.data.VoiceMessage
import work.qqqq.duijiangji.ui.MainActivity

class PttForegroundService : Service() {

    /**
     * Each request helper calls the running instance when there is one, so the action happens at
     * once. Otherwise it starts the service with an action intent that onStartCommand handles
     * after startup. Failures to start the service are swallowed by runCatching.
     */
    companion object {
        const val ACTION_START_TALK = "work.qqqq.duijiangji.START_TALK"
        const val EXTRA_FROM_HW = "from_hw"

        const val ACTION_STOP_TALK = "work.qqqq.duijiangji.STOP_TALK"
        const val EXTRA_CANCEL = "cancel"

        const val ACTION_RECONNECT = "work.qqqq.duijiangji.RECONNECT"
        const val ACTION_HW_KEY_TAP = "work.qqqq.duijiangji.HW_KEY_TAP"
        const val ACTION_REFRESH_KEEPALIVE = "work.qqqq.duijiangji.REFRESH_KEEPALIVE"
        const val EXTRA_FROM_BOOT = "from_boot"

        const val NOTIF_SERVICE_ID = 1001

        /**
         * Set in onCreate and cleared in onDestroy. It is volatile so helpers called from other
         * threads see the current value. Null means the service is not running, and callers fall
         * back to an intent.
         */
        @Volatile
        var instance: PttForegroundService? = null
            private set

        /**
         * A plain start with no action, so onStartCommand ends in ensureConnected. fromBoot is
         * forwarded so promoteToForeground can leave out the microphone type.
         */
        fun startService(context: Context, fromBoot: Boolean = false) {
            val intent = Intent(context, PttForegroundService::class.java).apply {
                putExtra(EXTRA_FROM_BOOT, fromBoot)
            }
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        /**
         * Returns whether the tap was consumed, as handleHardwareKeyTap decides. When the service
         * is not running, the tap is sent as an intent and false is returned, because its outcome
         * is not yet known.
         */
        fun requestHardwareKeyTap(context: Context): Boolean {
            val current = instance
            if (current != null) {
                return current.handleHardwareKeyTap()
            }
            val intent = Intent(context, PttForegroundService::class.java).apply {
                action = ACTION_HW_KEY_TAP
            }
            runCatching { ContextCompat.startForegroundService(context, intent) }
            return false
        }

        fun requestStartTalking(context: Context, fromHardwareKey: Boolean) {
            val current = instance
            if (current != null) {
                current.startTalking(fromHardwareKey)
                return
            }
            val intent = Intent(context, PttForegroundService::class.java).apply {
                action = ACTION_START_TALK
                putExtra(EXTRA_FROM_HW, fromHardwareKey)
            }
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        fun requestStopTalking(context: Context, cancel: Boolean) {
            val current = instance
            if (current != null) {
                current.stopTalking(cancel)
                return
            }
            val intent = Intent(context, PttForegroundService::class.java).apply {
                action = ACTION_STOP_TALK
                putExtra(EXTRA_CANCEL, cancel)
            }
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        fun refreshKeepAlive(context: Context) {
            val current = instance
            if (current != null) {
                current.setupLockscreenKeepAlive()
            } else {
                val intent = Intent(context, PttForegroundService::class.java).apply {
                    action = ACTION_REFRESH_KEEPALIVE
                }
                runCatching { ContextCompat.startForegroundService(context, intent) }
            }
        }

        /**
         * Maps a group to a stable notification id in 10000..42767 by keeping the low 15 bits of
         * the hash, above the alert ids (5000..5999, 6001, 7000..8023). For example, "g1" hashes
         * to 3242, which gives 13242. The same id is used to post, update and cancel that group's
         * voice notification.
         */
        fun notifIdForGroup(groupId: String): Int =
            (groupId.hashCode() and 0x7FFF) + 10000

        /**
         * Clears the in-memory pending messages through the instance when one exists. It then
         * cancels the notification by id through the given context, so it is removed even when the
         * service is not running.
         */
        fun clearGroupNotification(context: Context, groupId: String) {
            instance?.clearGroupNotifications(groupId)
            runCatching {
                val manager = context.getSystemService(NotificationManager::class.java) ?: return
                manager.cancel(notifIdForGroup(groupId))
            }
        }
    }

    /**
     * SupervisorJob stops one failing coroutine from cancelling the collectors, heartbeat and
     * reconnect jobs that share this scope. All of them run on the IO dispatcher and are cancelled
     * together in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The current socket. The listener callbacks compare against it by identity, so events from a
     * replaced socket are ignored.
     */
    private var webSocket: WebSocket? = null
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Backoff step in 0..5. It is reset to 0 on open, when a network becomes available and on an
     * explicit reconnect.
     */
    private var reconnectAttempt = 0
    /**
     * Set first in onDestroy so the connect and reconnect paths stop scheduling new attempts.
     */
    private var isDestroyed = false

    private lateinit var powerManager: PowerManager
    /**
     * Created lazily. It is held from startTalking until the upload or the failed-stop path
     * releases it.
     */
    private var recordWakeLock: PowerManager.WakeLock? = null

    private lateinit var recorder: VoiceRecorderManager
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var audioManager: AudioManager

    /**
     * Guards the three tap timestamps below, because taps arrive from the companion helper, from
     * intents and from the media session callback.
     */
    private val hwKeyLock = Any()
    /**
     * Wall-clock ms of three events: the last accepted tap of any kind, used for debounce; the
     * first tap of a possible idle double tap, 0 when there is none; and the last recording start,
     * which guards against an immediate stop.
     */
    private var lastAnyHwTapMs = 0L
    private var lastIdleHwTapMs = 0L
    private var lastRecordStartMs = 0L
    /**
     * Both exist only while lockscreen keep-alive is on. teardownLockscreenKeepAlive releases and
     * clears them.
     */
    private var mediaSession: MediaSessionCompat? = null
    private var silentTrack: AudioTrack? = null

    /**
     * The group the current recording targets. It is set in startTalking and read by stopTalking,
     * so ptt_stop and the upload go to the group that was active when talking began, even if the
     * active group has changed since.
     */
    private var activeTalkGroupId: String? = null

    private val notifLock = Any()
    /**
     * Per group, these hold the latest incoming voice messages shown in the grouped notification
     * (at most 6) and whether the newest one was auto-played. Both maps are guarded by notifLock.
     */
    private val pendingNotifMessages = LinkedHashMap<String, MutableList<VoiceMessage>>()
    private val pendingNotifAutoPlayed = LinkedHashMap<String, Boolean>()

    /**
     * When a default network becomes available and the socket is down, backoff is reset and a
     * connect is scheduled 200 ms later. This replaces any slower retry that was pending.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!WavePttApp.instance.repo.wsConnected.value) {
                reconnectAttempt = 0
                connectWebSocketSoon(200)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        val app = WavePttApp.instance
        recorder = VoiceRecorderManager(this, app.repo, app.tonePlayer)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A failed registration is ignored. In that case reconnects rely only on the backoff in
        // scheduleReconnect.
        runCatching { connectivityManager.registerDefaultNetworkCallback(networkCallback) }
        // Applies the keep-alive preferences right away, so the media session and silent track
        // exist from service start when enabled.
        setupLockscreenKeepAlive()

        // Each collector rebuilds the ongoing notification whenever one of the states it shows
        // changes. They run until serviceScope is cancelled.
        serviceScope.launch {
            app.repo.wsConnected.collect {
                updateForegroundNotification()
            }
        }
        serviceScope.launch {
            app.repo.activeGroupId.collect {
                updateForegroundNotification()
            }
        }
        serviceScope.launch {
            app.repo.groupCallsByGroup.collect {
                updateForegroundNotification()
            }
        }
        serviceScope.launch {
            app.repo.myCallState.collect {
                updateForegroundNotification()
            }
        }
        serviceScope.launch {
            app.repo.groups.collect {
                updateForegroundNotification()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start reaches startForeground first, whatever the action, because a service
        // started with startForegroundService must call it promptly.
        promoteToForeground(intent?.getBooleanExtra(EXTRA_FROM_BOOT, false) == true)

        // Every branch returns START_STICKY. After the system kills the service, it is recreated
        // with a null intent, which skips these branches and reconnects through ensureConnected.
        when (intent?.action) {
            ACTION_START_TALK -> {
                startTalking(intent.getBooleanExtra(EXTRA_FROM_HW, false))
                return START_STICKY
            }
            ACTION_STOP_TALK -> {
                stopTalking(intent.getBooleanExtra(EXTRA_CANCEL, false))
                return START_STICKY
            }
            ACTION_RECONNECT -> {
                // An explicit reconnect restarts the backoff from its first step.
                reconnectAttempt = 0
                connectWebSocketSoon(100)
                return START_STICKY
            }
            ACTION_HW_KEY_TAP -> {
                handleHardwareKeyTap()
                return START_STICKY
            }
            ACTION_REFRESH_KEEPALIVE -> {
                setupLockscreenKeepAlive()
                return START_STICKY
            }
        }

        ensureConnected()
        return START_STICKY
    }

    private fun promoteToForeground(fromBoot: Boolean) {
        val notification = buildForegroundNotification()
        val hasMic = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        // On Android 10+ a type must be passed. The microphone type is added only on Android 11+,
        // with RECORD_AUDIO granted, and not on a boot start. If the system still rejects it with
        // SecurityException, the service falls back to the media playback type alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val type = if (hasMic && !fromBoot && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            }
            try {
                startForeground(NOTIF_SERVICE_ID, notification, type)
            } catch (e: SecurityException) {
                startForeground(NOTIF_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
        } else {
            startForeground(NOTIF_SERVICE_ID, notification)
        }
    }

    private fun buildForegroundNotification(): Notification {
        val app = WavePttApp.instance
        // Reads the current repository values rather than what a collector received, so each
        // rebuild shows all five states together.
        val wsConnected = app.repo.wsConnected.value
        val active = app.repo.getActiveGroup()
        val keyLabel = AppPrefs.keyCodeLabel(app.prefs.hardwareKeyCode)
        val myCall = app.repo.myCallState.value
        val callState = myCall.groupId?.let { app.repo.groupCallsByGroup.value[it] }

        // Title priority: an ongoing call first, then the active group with its connection state,
        // then the connection state alone.
        val line1 = when {
            myCall.isInCall -> {
                // The participant count falls back to 1 and never shows less than 1.
                val count = (callState?.participantCount ?: 1).coerceAtLeast(1)
                "\uD83D\uDCDE \u7FA4\u7535\u8BDD\u901A\u8BDD\u4E2D \u00B7 ${myCall.groupName}\uFF08${count}\u4EBA\uFF09"
            }
            active != null -> (if (wsConnected) "\u25CF \u5728\u7EBF" else "\u25CB \u91CD\u8FDE\u4E2D") + " \u00B7 " + active.name
            wsConnected -> "\u25CF \u7F51\u7EDC\u5BF9\u8BB2\u673A\u5DF2\u8FDE\u63A5"
            else -> "\u25CB \u6B63\u5728\u8FDE\u63A5\u5BF9\u8BB2\u670D\u52A1\u5668..."
        }
        // For the playback mode, the global setting wins over the active group's mute.
        val autoPlayMode = when {
            !app.prefs.autoPlayEnabled -> "\u5168\u5C40\u9759\u97F3"
            active?.muted == true -> "\u4E0D\u64AD\u62A5"
            else -> "\u81EA\u52A8\u64AD\u62A5"
        }
        // Text priority: mute and speaker state during a call, then the hardware-key hint, then a
        // standby line. The last two append the playback mode.
        val line2 = when {
            myCall.isInCall -> (if (myCall.muted) "\u9EA6\u514B\u98CE\u5DF2\u9759\u97F3" else "\u9EA6\u514B\u98CE\u5DF2\u5F00\u542F") + " \u00B7 " + (if (myCall.speakerOn) "\u626C\u58F0\u5668" else "\u542C\u7B52") + " \u00B7 \u70B9\u51FB\u8FD4\u56DE\u901A\u8BDD\u754C\u9762"
            app.prefs.hardwareKeyEnabled -> "\u53CC\u51FB[$keyLabel]\u8BF4\u8BDD \u00B7 \u5355\u51FB\u53D1\u9001 \u00B7 $autoPlayMode"
            else -> "\u5BF9\u8BB2\u7FA4\u5B9E\u65F6\u5F85\u547D\u4E2D \u00B7 $autoPlayMode"
        }

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuild.
        val openPending = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing, low priority and alert-once, so the frequent updates from the collectors do not
        // alert each time.
        return NotificationCompat.Builder(this, WavePttApp.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_radio_notif)
            .setContentTitle(line1)
            .setContentText(line2)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Posting again with the same id replaces the foreground notification in place. Failures,
     * including a missing NotificationManager, are ignored.
     */
    internal fun updateForegroundNotification() {
        runCatching {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            manager.notify(NOTIF_SERVICE_ID, buildForegroundNotification())
        }
    }

    /**
     * Keep-alive needs both the hardware-key and the lockscreen preference; otherwise everything
     * is torn down. The media session is made once and reused. startSilentLoopTrack is called
     * every time because it may have been skipped or failed before.
     */
    fun setupLockscreenKeepAlive() {
        val app = WavePttApp.instance
        val needKeepAlive = app.prefs.hardwareKeyEnabled && app.prefs.lockscreenKeepAlive
        if (!needKeepAlive) {
            teardownLockscreenKeepAlive()
            updateForegroundNotification()
            return
        }
        if (mediaSession == null) {
            mediaSession = MediaSessionCompat(this, "WavePttLockscreenSession").apply {
                // With remote playback and relative volume control, volume-key presses routed to
                // this session arrive in onAdjustVolume as a direction instead of changing the
                // stream volume.
                setPlaybackToRemote(object : VolumeProviderCompat(
                    VolumeProviderCompat.VOLUME_CONTROL_RELATIVE,
                    100,
                    50,
                ) {
                    override fun onAdjustVolume(direction: Int) {
                        handleVolumeProviderFallback(direction)
                    }
                })
                // Sets a playing state with play/pause as its only action. isActive must be true
                // for the session to receive media events.
                setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1f)
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .build(),
                )
                isActive = true
            }
        }
        startSilentLoopTrack()
        updateForegroundNotification()
    }

    /**
     * Turns a volume press seen by the media session into a tap. This happens only when the
     * configured key is volume up or down and the press direction matches it; any other key code
     * ends here.
     */
    private fun handleVolumeProviderFallback(direction: Int) {
        val prefs = WavePttApp.instance.prefs
        if (!prefs.hardwareKeyEnabled) return
        // Key already delivered by the accessibility service; avoid counting it twice
        val sinceAccessibility = System.currentTimeMillis() - PttAccessibilityService.lastAccessibilityKeyEventMs
        // Example: an accessibility event at t=1000 and this press at t=1180 gives 180, which is
        // under 250, so the press is dropped.
        if (sinceAccessibility < 250L) return
        val expectedDirection = when (prefs.hardwareKeyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            else -> return
        }
        if (direction != expectedDirection) return
        handleHardwareKeyTap()
    }

    // Double tap while idle starts talking, a single tap while recording sends
    fun handleHardwareKeyTap(): Boolean {
        // Returns true when the tap was consumed, either while recording or when it starts
        // talking. A tap less than 75 ms after the previous accepted tap counts as bounce and only
        // reports the recording state.
        val tapAt = System.currentTimeMillis()
        return synchronized(hwKeyLock) {
            if (tapAt - lastAnyHwTapMs < 75) return recorder.isRecording
            lastAnyHwTapMs = tapAt

            if (recorder.isRecording) {
                // A tap within 260 ms of the recording start is swallowed rather than stopping, so
                // a tap arriving right after recording begins does not end it.
                if (tapAt - lastRecordStartMs >= 260) {
                    stopTalking(false)
                }
                return true
            }

            val lastIdle = lastIdleHwTapMs
            // Example: idle taps at 1000 and 1300 differ by 300, inside 80..480, so talking
            // starts. Taps at 1000 and 1600 differ by 600, so 1600 becomes the new first tap.
            // Resetting to 0 stops a third tap from pairing with the second.
            if (lastIdle > 0L && tapAt - lastIdle in 80L..480L) {
                lastIdleHwTapMs = 0L
                startTalking(true)
                return true
            }

            lastIdleHwTapMs = tapAt
            false
        }
    }

    /**
     * Does nothing if a track exists or the audio mode is ringtone or in-call. The buffer is one
     * second of zeros at 8 kHz (8000 shorts, 16000 bytes), written once in static mode, looped
     * forever with -1 and played at volume 0.
     */
    private fun startSilentLoopTrack() {
        if (silentTrack != null) return
        val mode = audioManager.mode
        if (mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL) return
        runCatching {
            val sampleRate = 8_000
            val buffer = ShortArray(sampleRate)
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(buffer.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(buffer, 0, buffer.size)
            track.setLoopPoints(0, buffer.size, -1)
            track.setVolume(0f)
            track.play()
            silentTrack = track
        }
    }

    /**
     * The track is paused rather than released, so resumeSilentLoopTrack can restart the same
     * track.
     */
    internal fun pauseSilentLoopTrack() {
        runCatching { silentTrack?.pause() }
    }

    /**
     * Does nothing unless both keep-alive preferences are on. It creates the track if none exists,
     * for example when startSilentLoopTrack skipped it during ringtone or call mode.
     */
    internal fun resumeSilentLoopTrack() {
        if (!WavePttApp.instance.prefs.hardwareKeyEnabled || !WavePttApp.instance.prefs.lockscreenKeepAlive) return
        if (silentTrack == null) {
            startSilentLoopTrack()
        } else {
            runCatching { silentTrack?.play() }
        }
    }

    /**
     * The two releases are wrapped separately, so a failure in one does not stop the other. Both
     * fields are cleared either way.
     */
    private fun teardownLockscreenKeepAlive() {
        runCatching {
            silentTrack?.stop()
            silentTrack?.release()
        }
        silentTrack = null
        runCatching {
            mediaSession?.isActive = false
            mediaSession?.release()
        }
        mediaSession = null
    }

    /**
     * The checks run in order, and each failure returns before any state changes: already
     * recording, in a group call, no microphone permission, no active group. After them, playback
     * stops, the keep-alive track pauses and the wake lock is taken, all before the start tone and
     * the ptt_start message.
     */
    fun startTalking(fromHardwareKey: Boolean) {
        val app = WavePttApp.instance
        if (recorder.isRecording) return

        if (app.callManager.isInCall()) {
            app.repo.emitUiEvent(UiEvent.Toast("\u6B63\u5728\u7FA4\u7535\u8BDD\u4E2D\uFF0C\u6302\u65AD\u540E\u53EF\u4F7F\u7528\u5BF9\u8BB2"))
            return
        }

        val hasMic = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasMic) {
            app.tonePlayer.playError()
            app.repo.emitUiEvent(UiEvent.NeedMicPermission(fromHardwareKey))
            return
        }

        val active = app.repo.getActiveGroup()
        if (active == null) {
            app.tonePlayer.playError()
            app.repo.emitUiEvent(UiEvent.Toast("\u8BF7\u5148\u521B\u5EFA\u6216\u52A0\u5165\u4E00\u4E2A\u5BF9\u8BB2\u7FA4\u7EC4"))
            return
        }

        app.playbackQueue.stopCurrent()
        pauseSilentLoopTrack()
        acquireRecordWakeLock()
        activeTalkGroupId = active.id

        app.tonePlayer.playStartTalk()

        sendWsJson(JsonObject().apply {
            addProperty("type", "ptt_start")
            addProperty("group_id", active.id)
        })

        // The recorder reports a recording it ended itself through this callback, together with its
        // group id: the talk ends as in stopTalking, and the recording is uploaded on serviceScope.
        val started = recorder.start(active.id, fromHardwareKey) { recorded, groupId ->
            activeTalkGroupId = null
            sendWsJson(JsonObject().apply {
                addProperty("type", "ptt_stop")
                addProperty("group_id", groupId)
            })
            serviceScope.launch {
                finishAndUpload(recorded, groupId)
            }
        }

        // lastRecordStartMs feeds the 260 ms guard in handleHardwareKeyTap.
        if (started) {
            lastRecordStartMs = System.currentTimeMillis()
        } else {
            // Undoes the earlier setup, so a failed start leaves no wake lock held, keep-alive
            // playing again and the others told that the talk ended.
            activeTalkGroupId = null
            sendWsJson(JsonObject().apply {
                addProperty("type", "ptt_stop")
                addProperty("group_id", active.id)
            })
            releaseRecordWakeLock()
            resumeSilentLoopTrack()
            app.tonePlayer.playError()
            app.repo.emitUiEvent(UiEvent.Toast("\u9EA6\u514B\u98CE\u542F\u52A8\u5931\u8D25\uff0c\u8BF7\u68C0\u67E5\u5F55\u97F3\u6743\u9650"))
        }
    }

    fun setCancelZone(cancel: Boolean) {
        recorder.setCancelZone(cancel)
    }

    /**
     * If nothing is recording, it only releases the wake lock and resumes keep-alive, so a stray
     * stop still restores the idle state.
     */
    fun stopTalking(cancel: Boolean) {
        val app = WavePttApp.instance
        val talkGroupId = activeTalkGroupId

        if (!recorder.isRecording) {
            releaseRecordWakeLock()
            resumeSilentLoopTrack()
            return
        }

        // A null result means there is nothing to send. With cancel this is silent; otherwise an
        // error tone and a message follow.
        val recorded = recorder.stop(cancel)
        activeTalkGroupId = null

        // ptt_stop is sent whenever a talk group was recorded, even when no audio ends up being
        // uploaded.
        if (talkGroupId != null) {
            sendWsJson(JsonObject().apply {
                addProperty("type", "ptt_stop")
                addProperty("group_id", talkGroupId)
            })
        }

        // On the upload path, finishAndUpload releases the wake lock and resumes keep-alive in its
        // finally block. The else branch does the same at once.
        if (recorded != null && talkGroupId != null) {
            serviceScope.launch {
                finishAndUpload(recorded, talkGroupId)
            }
        } else {
            releaseRecordWakeLock()
            resumeSilentLoopTrack()
            if (!cancel) {
                app.tonePlayer.playError()
                app.repo.emitUiEvent(UiEvent.Toast("\u8BF4\u8BDD\u65F6\u95F4\u592A\u77ED\uFF0C\u672A\u53D1\u9001"))
            }
        }
    }

    /**
     * Runs on the IO scope. Any exception from the upload becomes an error tone and a message that
     * includes the exception text when there is one. The finally block always deletes the file,
     * sets the state back to Idle and undoes the talk setup.
     */
    internal suspend fun finishAndUpload(recorded: RecordedAudio, groupId: String) {
        val app = WavePttApp.instance
        app.tonePlayer.playSendConfirm()
        app.repo.setPttState(PttState.Uploading)
        try {
            app.repo.uploadVoice(groupId, recorded.file, recorded.durationMs)
        } catch (e: Exception) {
            app.tonePlayer.playError()
            app.repo.emitUiEvent(UiEvent.Toast("\u53D1\u9001\u5931\u8D25\uff1a" + (e.message ?: "\u7F51\u7EDC\u5F02\u5E38")))
        } finally {
            runCatching { recorded.file.delete() }
            app.repo.setPttState(PttState.Idle)
            releaseRecordWakeLock()
            resumeSilentLoopTrack()
        }
    }

    /**
     * The lock is created once and acquired only when not already held, so repeated starts do not
     * stack acquisitions. The 4 * 60 * 1000 = 240000 ms timeout releases it after four minutes
     * even if no release path runs.
     */
    private fun acquireRecordWakeLock() {
        runCatching {
            if (recordWakeLock == null) {
                recordWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "WavePTT::RecordWakeLock",
                )
            }
            if (recordWakeLock?.isHeld != true) {
                recordWakeLock?.acquire(4 * 60 * 1000L)
            }
        }
    }

    /**
     * The return inside runCatching leaves the whole function, since runCatching is inline. A
     * missing lock means there is nothing to release.
     */
    private fun releaseRecordWakeLock() {
        runCatching {
            val lock = recordWakeLock ?: return
            if (lock.isHeld) lock.release()
        }
    }

    /**
     * Authentication and group-refresh errors are ignored so the connect step still runs. A socket
     * is opened only when none exists.
     */
    private fun ensureConnected() {
        serviceScope.launch {
            val app = WavePttApp.instance
            runCatching {
                app.repo.ensureAuthenticated()
                app.repo.refreshGroups()
            }
            synchronized(this@PttForegroundService) { if (webSocket == null) connectWebSocket() }
        }
    }

    /**
     * Cancelling the previous job means only the latest scheduled attempt runs. For example, a 15
     * s backoff wait is replaced by the 200 ms attempt from the network callback.
     */
    private fun connectWebSocketSoon(delayMs: Long) {
        if (isDestroyed) return
        reconnectJob?.cancel()
        reconnectJob = serviceScope.launch {
            delay(delayMs)
            synchronized(this@PttForegroundService) { connectWebSocket() }
        }
    }

    internal fun connectWebSocket() {
        if (isDestroyed) return
        val app = WavePttApp.instance
        val token = app.prefs.token
        // Without a token, it authenticates first. On success it retries the connect after 300 ms;
        // on failure it falls back to backoff.
        if (token.isNullOrBlank()) {
            serviceScope.launch {
                val ready = runCatching { app.repo.ensureAuthenticated() }.isSuccess
                if (ready) connectWebSocketSoon(300) else scheduleReconnect()
            }
            return
        }

        // The old socket is removed from webSocket before its close callback runs. The identity
        // check there then skips the reconnect it would otherwise schedule.
        runCatching { webSocket?.close(1000, "reconnect") }
        webSocket = null

        // The token is sent as a query parameter of the WebSocket URL.
        val request = Request.Builder()
            .url("${BuildConfig.WS_URL.trimEnd('/')}?token=$token")
            .build()

        webSocket = app.api.httpClient.newWebSocket(request, object : WebSocketListener() {
            // A successful open resets backoff, marks the link up, restarts the heartbeat and
            // refreshes the group list.
            override fun onOpen(ws: WebSocket, response: Response) {
                reconnectAttempt = 0
                app.repo.setWsConnected(true)
                startHeartbeat()
                serviceScope.launch {
                    runCatching {
                        app.repo.ensureAuthenticated()
                        app.repo.refreshGroups()
                    }
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handleWsMessage(text)
            }

            // Answers the server's close with a normal close, so the close handshake completes and
            // onClosed follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(1000, null)
            }

            // Close and failure are handled the same way. Only the current socket clears the
            // field, stops the heartbeat, marks the link down and schedules backoff.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (webSocket === ws) {
                    webSocket = null
                    heartbeatJob?.cancel()
                    app.repo.setWsConnected(false)
                    scheduleReconnect()
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (webSocket === ws) {
                    webSocket = null
                    heartbeatJob?.cancel()
                    app.repo.setWsConnected(false)
                    scheduleReconnect()
                }
            }
        })
    }

    /**
     * Sends a ping every 20 s, the first one 20 s after open. The job is cancelled on close or
     * failure and replaced on the next open.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            while (isActive) {
                delay(20_000)
                sendWsJson(JsonObject().apply { addProperty("type", "ping") })
            }
        }
    }

    // Exponential backoff: 1.5s, 3s, 6s, 12s, then capped at 15s
    private fun scheduleReconnect() {
        // The step counter stops at 5. Its raw delay of 1500 * 2^4 = 24000 ms is what the 15000 ms
        // cap cuts, and the counter stays at 5 until something resets it.
        if (isDestroyed) return
        reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(5)
        val delayMs = (1500L * (1L shl (reconnectAttempt - 1))).coerceAtMost(15_000L)
        connectWebSocketSoon(delayMs)
    }

    /**
     * With no socket this does nothing, so ping, ptt_start and ptt_stop are dropped while
     * disconnected. Send errors are ignored.
     */
    private fun sendWsJson(obj: JsonObject) {
        runCatching { webSocket?.send(obj.toString()) }
    }

    /**
     * Handles one server text frame. Frames that are not a JSON object or that lack a string type
     * are dropped, and unknown types fall through the when with no effect.
     */
    private fun handleWsMessage(raw: String) {
        val app = WavePttApp.instance
        val gson = app.api.gson
        val obj = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull() ?: return
        val type = obj["type"]?.asString ?: return

        when (type) {
            "pong" -> Unit

            "group_updated" -> {
                serviceScope.launch {
                    runCatching { app.repo.refreshGroups() }
                }
            }

            "join_request_created" -> {
                // A missing group id drops the event. Missing names fall back to default text.
                val groupId = obj["group_id"]?.asString ?: return
                val groupName = obj["group_name"]?.asString ?: "\u5BF9\u8BB2\u7FA4\u7EC4"
                val requester = obj["request"]?.asJsonObject?.get("nickname")?.asString ?: "\u65B0\u7528\u6237"
                app.repo.incrementPendingCount(groupId)
                app.tonePlayer.playNotice()
                app.repo.emitUiEvent(UiEvent.JoinRequestReceived(groupId, groupName, requester))
                // The id is 5000 plus the current millisecond remainder, giving 5000..5999. A
                // request at a time ending in 437 ms gets 5437, and two requests with the same
                // remainder share one notification.
                postAlertNotification(
                    id = 5000 + (System.currentTimeMillis() % 1000).toInt(),
                    title = "\u5165\u7FA4\u5BA1\u6279\u63D0\u9192 \u00B7 $groupName",
                    body = "$requester \u7533\u8BF7\u52A0\u5165\u7FA4\u7EC4\uFF0C\u70B9\u51FB\u524D\u5F80\u5BA1\u6279",
                )
            }

            "join_request_resolved" -> {
                val groupId = obj["group_id"]?.asString ?: return
                val groupName = obj["group_name"]?.asString ?: "\u7FA4\u7EC4"
                val status = obj["status"]?.asString ?: ""
                // The group list is refreshed whatever the status. Only an approved status plays a
                // tone and posts a notification.
                serviceScope.launch {
                    runCatching { app.repo.refreshGroups() }
                }
                if (status == "approved") {
                    app.tonePlayer.playNotice()
                    app.repo.emitUiEvent(UiEvent.JoinRequestApproved(groupId, groupName))
                    postAlertNotification(
                        id = 6001,
                        title = "\u5DF2\u901A\u8FC7\u5165\u7FA4\u5BA1\u6279",
                        body = "\u4F60\u5DF2\u6210\u529F\u52A0\u5165\u300C$groupName\u300D\uFF0C\u73B0\u5728\u53EF\u4EE5\u5F00\u59CB\u5BF9\u8BB2",
                    )
                } else {
                    app.repo.emitUiEvent(UiEvent.JoinRequestRejected(groupName))
                }
            }

            "message_read_updated" -> {
                val groupId = obj["group_id"]?.asString ?: return
                val messageId = obj["message_id"]?.asLong ?: return
                // Counts default to 0, and JSON nulls inside the heard_by and read_by arrays are
                // skipped.
                app.repo.updateMessageReads(
                    groupId,
                    messageId,
                    obj["heard_count"]?.asInt ?: 0,
                    obj.getAsJsonArray("heard_by")?.mapNotNull { if (it.isJsonNull) null else it.asString } ?: emptyList(),
                    obj["read_count"]?.asInt ?: 0,
                    obj.getAsJsonArray("read_by")?.mapNotNull { if (it.isJsonNull) null else it.asString } ?: emptyList(),
                )
            }

            "transcript_updated" -> {
                val groupId = obj["group_id"]?.asString ?: return
                val messageId = obj["message_id"]?.asLong ?: return
                val transcript = obj["transcript"]?.asString.orEmpty()
                // A missing status is treated as done.
                val transcriptStatus = obj["transcript_status"]?.asString ?: "done"
                app.repo.updateTranscript(groupId, messageId, transcript, transcriptStatus)

                // With these defaults, nothing is reposted unless a pending message matches. A
                // group with no recorded auto-play flag gets a silent refresh.
                var updatedAnyPending = false
                var autoPlayedForNotif = true
                synchronized(notifLock) {
                    val list = pendingNotifMessages[groupId]
                    val index = list?.indexOfFirst { it.id == messageId } ?: -1
                    if (list != null && index >= 0) {
                        list[index] = list[index].copy(
                            transcript = transcript,
                            transcriptStatus = transcriptStatus,
                        )
                        autoPlayedForNotif = pendingNotifAutoPlayed[groupId] ?: true
                        updatedAnyPending = true
                    }
                }
                // The notification is reposted only when a pending message matched and the
                // transcript has text. isTranscriptRefresh keeps it silent.
                if (updatedAnyPending && transcript.isNotBlank()) {
                    val groupName = app.repo.groups.value.firstOrNull { it.id == groupId }?.name ?: "\u5BF9\u8BB2\u7FA4"
                    postOrUpdateVoiceNotification(groupId, groupName, autoPlayedForNotif, isTranscriptRefresh = true)
                }
            }

            "member_removed", "group_dissolved" -> {
                val groupId = obj["group_id"]?.asString ?: return
                val groupName = obj["group_name"]?.asString ?: "\u7FA4\u7EC4"
                // A call in that group is left before the group is removed locally.
                if (app.callManager.currentCallGroupId() == groupId) {
                    app.callManager.leaveCall(false)
                }
                app.repo.removeGroupLocally(groupId)
                val toast = if (type == "group_dissolved") {
                    "\u7FA4\u7EC4\u300C$groupName\u300D\u5DF2\u88AB\u7FA4\u4E3B\u89E3\u6563"
                } else {
                    "\u4F60\u5DF2\u79FB\u51FA\u7FA4\u7EC4\u300C$groupName\u300D"
                }
                app.repo.emitUiEvent(UiEvent.Toast(toast))
            }

            "presence_update" -> {
                val groupId = obj["group_id"]?.asString ?: return
                app.repo.updateGroupPresence(groupId, obj["online_count"]?.asInt ?: 0)
            }

            "system_message" -> {
                val message = obj["message"]?.asJsonObject ?: return
                // System messages are stored like voice messages and also trigger a group refresh.
                val parsed = gson.fromJson(message, VoiceMessage::class.java)
                app.repo.upsertMessage(parsed)
                serviceScope.launch {
                    runCatching { app.repo.refreshGroups() }
                }
            }

            "call_state" -> {
                val callObj = obj["call"]?.asJsonObject ?: return
                // A call payload that cannot be parsed drops the event.
                val call = runCatching { gson.fromJson(callObj, GroupCallState::class.java) }.getOrNull() ?: return
                app.repo.updateGroupCallState(call)
                val event = obj["event"]?.asString.orEmpty()
                val actorId = obj["actor_id"]?.asString.orEmpty()
                val actorNickname = obj["actor_nickname"]?.asString ?: "\u7FA4\u6210\u5458"
                // Only calls started by someone else raise an alert, and only when the user is not
                // looking: the app is in the background, another group is active, or the screen is
                // off.
                if (event == "started" && actorId != app.prefs.userId) {
                    val foreground = app.repo.isAppInForeground
                    val sameGroup = app.repo.activeGroupId.value == call.groupId
                    if (!foreground || !sameGroup || !powerManager.isInteractive) {
                        val groupName = app.repo.groups.value.firstOrNull { it.id == call.groupId }?.name ?: "\u5BF9\u8BB2\u7FA4"
                        // The id 7000 + (hash & 0x3FF) falls in 7000..8023 and depends only on the
                        // group, so a second start in the same group replaces the first alert.
                        postAlertNotification(
                            id = 7000 + (call.groupId.hashCode() and 0x3FF),
                            title = "\u7FA4\u7535\u8BDD\u63D0\u9192 \u00B7 $groupName",
                            body = "\uD83D\uDCDE $actorNickname \u53D1\u8D77\u4E86\u7FA4\u7535\u8BDD\uFF0C\u70B9\u51FB\u52A0\u5165\uFF08\u672A\u52A0\u5165\u542C\u4E0D\u5230\u901A\u8BDD\uFF09",
                        )
                    }
                }
            }

            "ptt_speaking" -> {
                val groupId = obj["group_id"]?.asString ?: return
                val nickname = obj["nickname"]?.asString.orEmpty()
                val speaking = obj["speaking"]?.asBoolean ?: false
                // A false or missing speaking flag clears the live speaker by passing null.
                app.repo.setLiveSpeaker(groupId, if (speaking) nickname else null)
            }

            "message_recalled" -> {
                val groupId = obj["group_id"]?.asString ?: return
                val messageId = obj["message_id"]?.asLong ?: return
                val replacement = obj["message"]?.asJsonObject?.let { gson.fromJson(it, VoiceMessage::class.java) } ?: return
                // Playback of the recalled message stops before the repository swaps in the
                // replacement.
                if (app.repo.playingState.value.messageId == messageId) app.playbackQueue.stopCurrent()
                app.repo.applyMessageRecalled(groupId, messageId, replacement)
                // The recalled message is removed from the pending list. The notification already
                // posted is not rebuilt here.
                synchronized(notifLock) {
                    pendingNotifMessages[groupId]?.removeAll { it.id == messageId }
                }
            }

            "voice_message" -> {
                val rawMessage = obj["message"]?.asJsonObject ?: return
                val msg = gson.fromJson(rawMessage, VoiceMessage::class.java)
                app.repo.upsertMessage(msg)

                // Own messages stop here unless they are scheduled, so this user's scheduled
                // messages still play and notify.
                val myId = app.prefs.userId
                val isMine = msg.senderId != null && msg.senderId == myId
                if (isMine && !msg.isScheduled) return

                val group = app.repo.groups.value.firstOrNull { it.id == msg.groupId }
                // Auto-play needs the global setting, a group that is not muted and no active
                // group call.
                val shouldAutoPlay = app.prefs.autoPlayEnabled &&
                    (group?.muted != true) &&
                    !app.callManager.isInCall()
                if (shouldAutoPlay) {
                    app.playbackQueue.enqueueIncoming(msg)
                }

                val foreground = app.repo.isAppInForeground
                val sameGroup = app.repo.activeGroupId.value == msg.groupId
                val screenOn = powerManager.isInteractive
                // The user counts as viewing only when the app is in front, this group is active
                // and the screen is on.
                val viewingNow = foreground && sameGroup && screenOn

                // Read receipts: viewing marks the message read, and auto-play while not viewing
                // marks it heard. Otherwise no receipt is sent.
                if (!isMine) {
                    if (viewingNow) {
                        app.repo.markSingleMessageReadOnServer(msg.groupId, msg.id, "read")
                    } else if (shouldAutoPlay) {
                        app.repo.markSingleMessageReadOnServer(msg.groupId, msg.id, "heard")
                    }
                }

                // A viewed, unscheduled message gets no notification. The unread count rises only
                // when the user is not viewing.
                if (viewingNow && !msg.isScheduled) return
                if (!viewingNow) app.repo.incrementUnread(msg.groupId)

                // The list keeps the newest 6, so a seventh message drops the oldest. The
                // auto-play flag always reflects the group's latest message.
                synchronized(notifLock) {
                    val list = pendingNotifMessages.getOrPut(msg.groupId) { mutableListOf() }
                    list.add(msg)
                    if (list.size > 6) list.removeAt(0)
                    pendingNotifAutoPlayed[msg.groupId] = shouldAutoPlay
                }

                val groupName = group?.name ?: "\u5BF9\u8BB2\u7FA4"
                postOrUpdateVoiceNotification(msg.groupId, groupName, shouldAutoPlay, isTranscriptRefresh = false)
            }
        }
    }

    /**
     * Rebuilds the whole per-group notification from a copy of the pending list taken under
     * notifLock, so later changes do not alter what is posted. On Android 13+ it does nothing
     * without POST_NOTIFICATIONS. It also does nothing when the group has no pending list or the
     * list is empty.
     */
    private fun postOrUpdateVoiceNotification(
        groupId: String,
        groupName: String,
        wasAutoPlayed: Boolean,
        isTranscriptRefresh: Boolean,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        val list = synchronized(notifLock) {
            pendingNotifMessages[groupId]?.toList()
        } ?: return

        val latest = list.lastOrNull() ?: return
        val notifId = notifIdForGroup(groupId)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_group_id", groupId)
        }
        // Using notifId as the request code gives each group its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another group's extra_group_id.
        val openPending = PendingIntent.getActivity(
            this,
            notifId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The count is the size of the pending list, so it never exceeds 6 however many messages
        // arrived.
        val unreadCount = list.size
        val scheduledPrefix = if (latest.isScheduled) "\u23F0 \u5B9A\u65F6\u63D0\u9192 \u00B7 " else ""
        val title = if (unreadCount == 1) {
            "$scheduledPrefix$groupName \u00B7 ${latest.senderNickname}"
        } else {
            "$scheduledPrefix$groupName\uFF08${unreadCount}\u6761\u672A\u67E5\u770B\u8BED\u97F3\uFF09"
        }
        val singleContent = if (unreadCount == 1) {
            if (latest.transcript.isNotBlank()) {
                foldForLockscreen(latest.transcript, 52)
            } else {
                // The duration shows at least 1 s: 800 ms gives 0, which is raised to 1, and 2500
                // ms gives 2.
                val secs = (latest.durationMs / 1000).coerceAtLeast(1)
                val stateText = if (wasAutoPlayed) "\u5DF2\u81EA\u52A8\u64AD\u62A5" else "\u65B0\u8BED\u97F3\u6D88\u606F"
                "[$stateText \u00B7 ${secs}\u79D2] \u70B9\u51FB\u67E5\u770B\u6587\u5B57\u4E0E\u56DE\u653E"
            }
        } else {
            // With several messages, the collapsed text is the latest line cut at 44 characters.
            // The expanded inbox lists up to the last 5 lines, cut at 42.
            lineFor(latest, maxChars = 44)
        }

        val style = if (unreadCount == 1) {
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(singleContent)
                .setSummaryText(
                    if (wasAutoPlayed) "\u5DF2\u81EA\u52A8\u64AD\u62A5 \u00B7 \u6700\u591A\u663E\u793A3\u884C\uFF0C\u70B9\u51FB\u67E5\u770B\u5B8C\u6574\u5185\u5BB9"
                    else "\u70B9\u51FB\u6536\u542C\u4E0E\u67E5\u770B\u5168\u6587",
                )
        } else {
            NotificationCompat.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(
                    if (wasAutoPlayed) "\u5DF2\u81EA\u52A8\u64AD\u62A5 \u00B7 \u70B9\u51FB\u67E5\u770B\u5B8C\u6574\u8BB0\u5F55"
                    else "\u70B9\u51FB\u6536\u542C\u4E0E\u67E5\u770B\u6587\u5B57",
                )
                .also { inbox ->
                    list.takeLast(5).forEach { inbox.addLine(lineFor(it, maxChars = 42)) }
                }
        }

        val notification = NotificationCompat.Builder(this, WavePttApp.CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_radio_notif)
            .setContentTitle(title)
            .setContentText(singleContent)
            .setStyle(style)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setNumber(unreadCount)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSilent(wasAutoPlayed || isTranscriptRefresh)
            .setOnlyAlertOnce(wasAutoPlayed || isTranscriptRefresh)
            .build()

        runCatching {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            manager.notify(notifId, notification)
        }
    }

    /**
     * Trims the text, cuts it to maxChars, drops trailing spaces and appends a suffix, so the
     * result can be longer than maxChars. For example, a 60-character transcript keeps its first
     * 52 characters plus the suffix.
     */
    private fun foldForLockscreen(text: String, maxChars: Int): String {
        val clean = text.trim()
        return if (clean.length <= maxChars) clean else clean.take(maxChars).trimEnd() + "\u2026\uFF08\u70B9\u51FB\u67E5\u770B\u5168\u6587\uFF09"
    }

    /**
     * Formats one inbox line as the sender followed by the text. Unlike foldForLockscreen, the
     * transcript is not trimmed first and only an ellipsis is appended. Without a transcript it
     * shows the duration, at least 1 s.
     */
    private fun lineFor(message: VoiceMessage, maxChars: Int): String {
        val secs = (message.durationMs / 1000).coerceAtLeast(1)
        return if (message.transcript.isNotBlank()) {
            val clean = message.transcript
            val visible = if (clean.length <= maxChars) clean else clean.take(maxChars).trimEnd() + "\u2026"
            "${message.senderNickname}\uFF1A$visible"
        } else {
            "${message.senderNickname}\uFF1A[\u8BED\u97F3 ${secs}\u79D2]"
        }
    }

    /**
     * Forgets the group's pending messages and auto-play flag, then cancels its notification, so
     * the next message starts a fresh count.
     */
    fun clearGroupNotifications(groupId: String) {
        synchronized(notifLock) {
            pendingNotifMessages.remove(groupId)
            pendingNotifAutoPlayed.remove(groupId)
        }
        runCatching {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            manager.cancel(notifIdForGroup(groupId))
        }
    }

    /**
     * Posts a one-off alert with the given id. The id is also the PendingIntent request code, so
     * each alert keeps its own intent. It is skipped without POST_NOTIFICATIONS on Android 13+.
     */
    private fun postAlertNotification(id: Int, title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this,
            id,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, WavePttApp.CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_radio_notif)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        runCatching {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            manager.notify(id, notification)
        }
    }

    /**
     * isDestroyed is set before the socket closes, so the close callback's scheduleReconnect
     * returns at once. Cancelling serviceScope last stops the collectors, the heartbeat and any
     * pending reconnect.
     */
    override fun onDestroy() {
        isDestroyed = true
        instance = null
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        teardownLockscreenKeepAlive()
        releaseRecordWakeLock()
        runCatching { webSocket?.close(1000, "destroy") }
        serviceScope.cancel()
        super.onDestroy()
    }
}
