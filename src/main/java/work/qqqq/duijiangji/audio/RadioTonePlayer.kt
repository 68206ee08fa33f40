/*
 * Produces the app's walkie-talkie cue sounds and haptic pulses: each cue builds one mono 16-bit
 * PCM array at 24 kHz from sine tones, filtered noise bursts and silence joined by concat, then
 * hands it to playPcmBlocking. Every cue except playReceiveEndBlocking vibrates first, gated by
 * prefs.vibrateEnabled, and only then checks prefs.tonesEnabled, so turning tones off keeps the
 * haptics. Non-suspend cues return at once and play on the class's own IO scope; the suspend
 * variants hold the caller until playback finishes.
 */
package work.qqqq.duijiangji.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.qqqq.duijiangji.data.AppPrefs

/**
 * 程序内置的电台提示音和短震动反馈。
 *
 * 音效通过代码合成，不随应用打包音频资源；若设备播放程序音频失败，不影响录音和发送功能。
 */
class RadioTonePlayer(
    private val context: Context,
    private val prefs: AppPrefs
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later cues; IO suits
     * playPcmBlocking, which sleeps its thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sampleRate = 24_000

    /**
     * Resolved once on first use: from API 31 it comes from VibratorManager, otherwise from the
     * older service. A null result turns every vibrate call into a no-op.
     */
    private val vibrator: Vibrator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    fun vibrateShort(ms: Long = 28L) {
        if (!prefs.vibrateEnabled) return
        runCatching {
            // This return leaves vibrateShort itself because runCatching is inline; any exception
            // from the vibrator is swallowed.
            val vib = vibrator ?: return
            vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    fun vibrateDouble() {
        if (!prefs.vibrateEnabled) return
        runCatching {
            val vib = vibrator ?: return
            // Waveform timings in ms are: no initial delay, buzz 30, pause 55, buzz 45. Repeat
            // index -1 plays the pattern once.
            val pattern = longArrayOf(0L, 30L, 55L, 45L)
            vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }

    fun playStartTalk() {
        vibrateShort(30L)
        if (!prefs.tonesEnabled) return
        scope.launch {
            playPcmBlocking(concat(tone(784.0, 42, 0.35), silence(8), tone(1046.5, 52, 0.38)))
        }
    }

    fun playSendConfirm() {
        vibrateDouble()
        if (!prefs.tonesEnabled) return
        scope.launch {
            playPcmBlocking(concat(tone(1318.5, 68, 0.45), silence(22), tone(987.8, 95, 0.45), squelch(25, 0.08)))
        }
    }

    suspend fun playIncomingAlertBlocking() {
        vibrateShort(35L)
        if (!prefs.tonesEnabled) return
        // Playback runs on IO, so the thread sleep inside playPcmBlocking blocks an IO worker
        // rather than the caller's dispatcher, while the caller still waits for it.
        withContext(Dispatchers.IO) {
            playPcmBlocking(
                concat(
                    squelch(38, 0.12),
                    silence(12),
                    tone(880.0, 52, 0.44),
                    silence(14),
                    tone(1174.7, 52, 0.44),
                    silence(14),
                    tone(1396.9, 75, 0.46)
                )
            )
            // Keeps the caller suspended 85 ms longer after the track has been released.
            delay(85L)
        }
    }

    suspend fun playReceiveEndBlocking() {
        if (!prefs.tonesEnabled) return
        withContext(Dispatchers.IO) {
            playPcmBlocking(concat(tone(523.25, 36, 0.18), squelch(32, 0.07)))
        }
    }

    fun playError() {
        vibrateShort(65L)
        if (!prefs.tonesEnabled) return
        scope.launch {
            playPcmBlocking(concat(tone(330.0, 75, 0.36), silence(40), tone(261.6, 95, 0.36)))
        }
    }

    fun playNotice() {
        vibrateShort(30L)
        if (!prefs.tonesEnabled) return
        scope.launch {
            playPcmBlocking(concat(tone(659.25, 65, 0.32), silence(25), tone(987.77, 110, 0.35)))
        }
    }

    private fun tone(freqHz: Double, durationMs: Int, volume: Double): ShortArray {
        // Sample count comes from the duration: 42 ms gives 24000 * 42 / 1000 = 1008 samples.
        val n = sampleRate * durationMs / 1000
        val out = ShortArray(n)
        // The fade is 6 ms (144 samples) but at most a third of the tone, so rise and fall never
        // overlap; for 1008 samples the cap is 336, so 144 holds.
        val fade = (sampleRate * 6 / 1000).coerceAtMost(n / 3)
        for (i in 0 until n) {
            val env = when {
                // A raised-cosine ramp from 0 to 1 over the fade, mirrored at the end, avoids
                // clicks at the tone edges.
                i < fade -> 0.5 * (1.0 - cos(PI * i / fade))
                i > n - fade -> 0.5 * (1.0 - cos(PI * (n - i) / fade))
                else -> 1.0
            }
            // Phase is computed from the sample index, so every tone starts at zero phase.
            val raw = sin(2.0 * PI * freqHz * i / sampleRate)
            // Scales to the full 16-bit range times volume and envelope; the clamp bounds the
            // value before the Short conversion.
            out[i] = (raw * volume * env * Short.MAX_VALUE)
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        return out
    }

    private fun squelch(durationMs: Int, volume: Double): ShortArray {
        val n = durationMs * sampleRate / 1000
        val out = ShortArray(n)
        // Uses the same fade rule as tone, but 5 ms (120 samples) with a linear ramp; 25 ms gives
        // 600 samples and a cap of 200.
        val fade = (sampleRate * 5 / 1000).coerceAtMost(n / 3)
        var smoothNoise = 0.0
        for (i in 0 until n) {
            val env = when {
                i < fade -> i.toDouble() / fade
                i > n - fade -> (n - i).toDouble() / fade
                else -> 1.0
            }
            val raw = Random.nextDouble(-1.0, 1.0)
            // A one-pole low-pass mixes 55% of the previous value with 45% of new white noise,
            // damping the sharpest parts of the hiss.
            smoothNoise = smoothNoise * 0.55 + raw * 0.45
            out[i] = (smoothNoise * volume * env * Short.MAX_VALUE)
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        return out
    }

    /**
     * Produces all-zero samples; 8 ms is 192 samples.
     */
    private fun silence(durationMs: Int): ShortArray = ShortArray(sampleRate * durationMs / 1000)

    /**
     * Joins the parts in argument order into one new array, so each cue is written to the track as
     * a single buffer.
     */
    private fun concat(vararg arrays: ShortArray): ShortArray {
        val total = arrays.sumOf { it.size }
        val out = ShortArray(total)
        var offset = 0
        arrays.forEach { part ->
            part.copyInto(out, offset)
            offset += part.size
        }
        return out
    }

    private fun playPcmBlocking(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            // The static buffer is sized to hold the whole clip at 2 bytes per sample, but never
            // under 4096 bytes.
            val size = (pcm.size * Short.SIZE_BYTES).coerceAtLeast(4096)
            val track = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(size)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            try {
                // In static mode the data is loaded before play(), and the whole clip fits the
                // buffer.
                track.write(pcm, 0, pcm.size)
                track.play()
                // play() does not wait for the sound, so the thread sleeps for the clip length
                // plus 25 ms; 1008 samples sleep 42 + 25 = 67 ms.
                Thread.sleep((pcm.size * 1000L / sampleRate) + 25L)
            } finally {
                // Stop and release are wrapped separately, so a failing stop still releases the
                // track.
                runCatching { track.stop() }
                runCatching { track.release() }
            }
        }
    }
}
