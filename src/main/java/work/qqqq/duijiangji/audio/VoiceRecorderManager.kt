/*
 * Records a push-to-talk clip from the microphone into a fresh cache file and publishes progress
 * through the repository's PTT state. start prepares a MediaRecorder under the lock and launches a
 * meter coroutine that posts elapsed time and amplitude every 65 ms, and that stops the recording
 * itself at the cap. stop, called by the user or by the meter, tears the recorder down and either
 * returns the clip or deletes it.
 */
package work.qqqq.duijiangji.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import work.qqqq.duijiangji.data.PttRepository
import work.qqqq.duijiangji.data.PttState

/**
 * 负责录制本地 PTT 音频，输出 16kHz 低码率 AAC-LC M4A，最大时长 180 秒。
 */
class VoiceRecorderManager(
    private val context: Context,
    private val repo: PttRepository,
    private val tonePlayer: RadioTonePlayer,
) {
    companion object {
        /**
         * The warning comes 10 seconds before the 180-second cap, and stop discards clips shorter
         * than 350 ms.
         */
        const val MAX_DURATION_MS = 180_000
        const val WARNING_DURATION_MS = 170_000
        const val MIN_DURATION_MS = 350
    }

    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    private var currentGroupId: String? = null
    private var startedAtMs = 0L
    private var cancelZone = false
    private var warnedNearLimit = false
    private var isFromHardwareKey = false

    private var meterJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()

    /**
     * A non-null recorder is the single sign that a recording is in progress.
     */
    val isRecording: Boolean get() = synchronized(lock) { recorder != null }

    /** UI 拖动进入或离开取消区时调用，更新录制状态中的取消区标记。 */
    fun setCancelZone(cancel: Boolean) {
        cancelZone = cancel
        val s = repo.pttState.value
        if (s is PttState.Recording && s.cancelZone != cancel) {
            repo.setPttState(s.copy(cancelZone = cancel))
        }
    }

    fun start(groupId: String, fromHardwareKey: Boolean = false, onMaxLimitReached: (RecordedAudio, String) -> Unit): Boolean {
        synchronized(lock) {
            // Only one recording runs at a time, so a second start returns false without touching
            // the current one.
            if (recorder != null) return false
            val dir = File(context.cacheDir, "ptt_recordings").apply { mkdirs() }
            val file = File(dir, "rec_${UUID.randomUUID().toString().take(12)}.m4a")
            // The Context constructor exists from Android 12, and older versions use the
            // deprecated no-argument one.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioSamplingRate(16_000)
                recorder.setAudioEncodingBitRate(32_000)
                recorder.setAudioChannels(1)
                recorder.setMaxDuration(MAX_DURATION_MS)
                recorder.setOutputFile(file.absolutePath)
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                // On any setup failure the half-built recorder and file are dropped and the fields
                // stay unset, so isRecording remains false.
                runCatching { recorder.release() }
                runCatching { file.delete() }
                return false
            }
            this.recorder = recorder
            this.currentFile = file
            this.currentGroupId = groupId
            this.startedAtMs = System.currentTimeMillis()
            this.cancelZone = false
            this.warnedNearLimit = false
            this.isFromHardwareKey = fromHardwareKey
            repo.setPttState(PttState.Recording(groupId, startedAtMs,
                elapsedMs = 0L, amplitude = 0f, warningNearLimit = false, cancelZone = false, fromHardwareKey = fromHardwareKey))
            // Cancels any earlier meter job so only one loop updates the state.
            meterJob?.cancel()
            meterJob = scope.launch {
                while (isActive) {
                    delay(65)
                    val elapsed = System.currentTimeMillis() - startedAtMs
                    val amp = synchronized(lock) {
                        // maxAmplitude returns the peak since the previous call, so for example
                        // 9000 becomes 0.5. A null here means stop has already run, so the loop
                        // ends.
                        this@VoiceRecorderManager.recorder?.let { runCatching { it.maxAmplitude }.getOrDefault(0) }?.let {
                            // 振幅归一化到 0..1
                            (it / 18000f).coerceIn(0f, 1f)
                        }
                    } ?: return@launch // 录制已结束
                    val nearLimit = elapsed >= WARNING_DURATION_MS
                    if (nearLimit && !warnedNearLimit) {
                        warnedNearLimit = true
                        tonePlayer.vibrateShort(50)
                    }
                    repo.setPttState(PttState.Recording(groupId, startedAtMs,
                        elapsedMs = elapsed.coerceAtMost(MAX_DURATION_MS.toLong()),
                        amplitude = amp, warningNearLimit = nearLimit, cancelZone = cancelZone, fromHardwareKey = isFromHardwareKey))
                    // At the cap the meter stops the recording itself and hands the clip to the
                    // callback. stop cancels this job, and the return ends the loop.
                    if (elapsed >= MAX_DURATION_MS) {
                        val gid = currentGroupId ?: groupId
                        stop(cancel = false)?.let { audio ->
                            onMaxLimitReached(audio, gid)
                        }
                        return@launch
                    }
                }
            }
            return true
        }
    }

    /** 结束录制。返回录制结果（成功且未取消/太短），否则返回 null 并删除临时文件。 */
    fun stop(cancel: Boolean = false): RecordedAudio? {
        synchronized(lock) {
            // Cancels the meter first so it posts no further Recording state.
            meterJob?.cancel(); meterJob = null
            val rec = recorder ?: return null
            val file = currentFile
            // Duration comes from the wall clock since start, clamped to 0..180000 ms.
            val durationMs = (System.currentTimeMillis() - startedAtMs).toInt().coerceIn(0, MAX_DURATION_MS)
            recorder = null
            currentFile = null
            currentGroupId = null
            // MediaRecorder.stop throws when no valid audio was captured. That failure is
            // recorded, and the recorder is still reset and released.
            val stopped = runCatching { rec.stop() }.isSuccess
            runCatching { rec.reset() }
            runCatching { rec.release() }
            // A cancelled, failed, missing, under-350 ms or under-256-byte clip deletes the file,
            // sets the state to Idle and returns null.
            if (cancel || !stopped || file == null || !file.exists() || durationMs < MIN_DURATION_MS || file.length() < 256L) {
                runCatching { file?.delete() }
                repo.setPttState(PttState.Idle)
                return null
            }
            return RecordedAudio(file, durationMs)
        }
    }
}
