/*
 * Plays voice messages one at a time and publishes what is playing through the repository's
 * PlayingState. Incoming broadcasts wait in a queue and play in arrival order, each framed by the
 * alert and end tones and repeated as many times as the repeat setting says; a message picked
 * from the list plays once. The audio file is downloaded to the cache, played by a MediaPlayer
 * with a LoudnessEnhancer raised by the volume boost setting. All state is touched on the main
 * thread only; calls from other threads are posted there.
 */
package work.qqqq.duijiangji.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.PowerManager
import java.io.File
import kotlin.coroutines.resume
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import work.qqqq.duijiangji.data.ApiClient
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.PlayingState
import work.qqqq.duijiangji.data.PttRepository
import work.qqqq.duijiangji.data.UiEvent
import work.qqqq.duijiangji.data.VoiceMessage
import work.qqqq.duijiangji.service.PttForegroundService

/**
 * The service decides whether an incoming message auto-plays (auto-play on, group not muted, no
 * call) before it calls enqueueIncoming, so the queue plays whatever it is given.
 */
class VoicePlaybackQueue(
    private val context: Context,
    private val prefs: AppPrefs,
    private val api: ApiClient,
    private val repo: PttRepository,
    private val tonePlayer: RadioTonePlayer,
) {
    /**
     * Main.immediate runs a call made on the main thread at once, so stopCurrent has finished
     * when it returns to a caller that is about to record or join a call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val incoming = ArrayDeque<VoiceMessage>()
    /** The job of the message now playing; null when idle. */
    private var current: Job? = null
    private var player: MediaPlayer? = null
    private var enhancer: LoudnessEnhancer? = null

    /** Queues a message that arrived live; it starts at once when nothing is playing. */
    fun enqueueIncoming(msg: VoiceMessage) {
        scope.launch {
            incoming.addLast(msg)
            if (current == null) playNext()
        }
    }

    /** Plays a message from the list once, or stops it when it is the one playing. */
    fun togglePlayManual(msg: VoiceMessage) {
        scope.launch {
            val wasPlaying = repo.playingState.value.messageId == msg.id
            stopNow()
            if (!wasPlaying) start(msg, broadcast = false)
        }
    }

    /**
     * Stops the message now playing, with its remaining repeats, and drops the queued ones, so a
     * recording or call that follows is not talked over.
     */
    fun stopCurrent() {
        scope.launch { stopNow() }
    }

    private fun stopNow() {
        incoming.clear()
        val job = current ?: return
        current = null
        job.cancel()
        releasePlayer()
        becomeIdle()
    }

    private fun playNext() {
        val next = incoming.removeFirstOrNull()
        if (next != null) start(next, broadcast = true) else becomeIdle()
    }

    private fun becomeIdle() {
        repo.setPlayingState(PlayingState())
        PttForegroundService.instance?.resumeSilentLoopTrack()
    }

    private fun start(msg: VoiceMessage, broadcast: Boolean) {
        val url = msg.audioUrl
        if (url.isNullOrBlank()) {
            if (broadcast) playNext()
            return
        }
        val total = if (broadcast) prefs.autoPlayRepeatCount else 1
        val state = PlayingState(msg.id, msg.groupId, msg.senderNickname, msg.durationMs, broadcast, 1, total)
        repo.setPlayingState(state)
        PttForegroundService.instance?.pauseSilentLoopTrack()
        current = scope.launch {
            try {
                val file = api.downloadAudioToCache(url)
                if (broadcast) tonePlayer.playIncomingAlertBlocking()
                for (i in 1..total) {
                    repo.setPlayingState(state.copy(repeatIndex = i))
                    playFile(file)
                }
                if (broadcast) tonePlayer.playReceiveEndBlocking()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (!broadcast) repo.emitUiEvent(UiEvent.Toast("语音播放失败"))
            }
            // Reached only when the play ran to its end or failed; stopNow has already cleaned
            // up a cancelled one.
            releasePlayer()
            current = null
            playNext()
        }
    }

    /** Suspends until the file has played to its end; a player error ends it early. */
    private suspend fun playFile(file: File) {
        releasePlayer()
        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
        mp.setDataSource(file.absolutePath)
        mp.prepare()
        // The multiplier becomes a gain in millibels: 3 gives about 954 (9.5 dB), 1 gives none.
        val gainMb = (2000 * log10(prefs.volumeBoostMultiplier.toDouble())).roundToInt()
        enhancer = runCatching {
            LoudnessEnhancer(mp.audioSessionId).apply {
                setTargetGain(gainMb)
                setEnabled(gainMb > 0)
            }
        }.getOrNull()
        suspendCancellableCoroutine { cont ->
            mp.setOnCompletionListener { if (cont.isActive) cont.resume(Unit) }
            mp.setOnErrorListener { _, _, _ ->
                if (cont.isActive) cont.resume(Unit)
                true
            }
            mp.start()
        }
        releasePlayer()
    }

    private fun releasePlayer() {
        runCatching { enhancer?.release() }
        enhancer = null
        val mp = player ?: return
        player = null
        runCatching { mp.stop() }
        runCatching { mp.release() }
    }
}
