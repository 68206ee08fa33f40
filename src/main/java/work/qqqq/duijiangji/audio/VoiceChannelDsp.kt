/*
 * Levels one frame of 16-bit PCM per call before sending. It runs a high-pass filter, then a noise
 * floor that drives a voice gate with hangover, then a gain toward the target speech level that
 * shrinks near the floor. Filter and gain state carry across calls, so frames must arrive in
 * stream order, with reset between streams.
 */
package work.qqqq.duijiangji.audio

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * 本地化的发送端电平预处理：
 * 高通过滤、粗略噪声门、低增益慢动态、静音硬门限。
 */
class VoiceChannelDsp(
    private val targetRms: Double = TARGET_SPEECH_RMS,
    private val minGain: Double = 0.25,
    private val maxGain: Double = 7.5,
) {
    data class FrameResult(
        val voiceActive: Boolean,
        val rawRms: Double,
        val noiseFloor: Double,
    )

    private var hpfPrevIn = 0.0
    private var hpfPrevOut = 0.0
    private var noiseFloor = 160.0
    private var speechEnv = targetRms
    private var currentGain = 1.0
    private var hangoverFrames = 0

    fun reset() {
        hpfPrevIn = 0.0
        hpfPrevOut = 0.0
        noiseFloor = 160.0
        speechEnv = targetRms
        currentGain = 1.0
        hangoverFrames = 0
    }

    fun processInPlace(pcm: ShortArray): FrameResult {
        val n = pcm.size
        if (n == 0) return FrameResult(false, 0.0, noiseFloor)

        val filtered = DoubleArray(n)
        var pIn = hpfPrevIn
        var pOut = hpfPrevOut
        var sumSq = 0.0
        for (i in 0 until n) {
            val x = pcm[i].toDouble()
            // y = alpha*(prevOut + x - prevIn), so a constant input decays toward zero, removing
            // DC and low rumble.
            val y = HPF_ALPHA * (pOut + x - pIn)
            filtered[i] = y
            sumSq += y * y
            pIn = x
            pOut = y
        }
        hpfPrevIn = pIn
        hpfPrevOut = pOut
        val rawRms = sqrt(sumSq / n)

        // The floor falls quickly toward quieter frames but climbs slowly, and only for frames
        // under 2.15 times it, capped at 1600.
        if (rawRms < noiseFloor) {
            noiseFloor = noiseFloor * 0.84 + rawRms * 0.16
        } else if (rawRms < noiseFloor * 2.15) {
            noiseFloor = (noiseFloor * 0.985 + rawRms * 0.015).coerceAtMost(1600.0)
        }

        val floor = noiseFloor.coerceAtLeast(85.0)
        val snr = rawRms / floor
        val gateTh = (floor * 2.05).coerceAtLeast(210.0)
        val rawActive = rawRms > gateTh
        // A loud frame arms eight hangover frames so short gaps between words still count as
        // voice.
        if (rawActive) hangoverFrames = 8 else if (hangoverFrames > 0) hangoverFrames--
        val keepVoice = rawActive || hangoverFrames > 0

        if (rawActive) {
            speechEnv = if (rawRms > speechEnv) speechEnv * 0.62 + rawRms * 0.38 else speechEnv * 0.88 + rawRms * 0.12
        }
        // For example, a speechEnv of 760 gives 3800/760 = 5.0, and envelopes below 240 are
        // treated as 240.
        val targetGain = (targetRms / speechEnv.coerceAtLeast(240.0)).coerceIn(minGain, maxGain)
        // Fades the gain by SNR: for example, snr 1.9 gives 0.08 + 0.92*0.5 = 0.54.
        val softFactor = when {
            snr >= 2.6 -> 1.0
            snr <= 1.2 -> 0.08
            else -> 0.08 + 0.92 * ((snr - 1.2) / 1.4)
        }
        val finalGain = targetGain * softFactor
        
        // Gain moves linearly from the previous frame's gain over up to 160 samples, reaching
        // finalGain on the last ramp sample.
        val rampLen = min(160, n)
        val step = (finalGain - currentGain) / rampLen
        var g = currentGain
        for (i in 0 until n) {
            g = if (i < rampLen) g + step else finalGain
            pcm[i] = softLimitSample(filtered[i] * g).toInt().toShort()
        }
        currentGain = finalGain

        return FrameResult(keepVoice, rawRms, floor)
    }

    companion object {
        const val TARGET_SPEECH_RMS = 3800.0
        private const val HPF_ALPHA = 0.955

        fun softLimitSample(v: Double): Double {
            val a = abs(v)
            if (a <= 24000.0) return v
            val sign = if (v >= 0) 1.0 else -1.0
            // Above a magnitude of 24000, tanh compresses the sample so the output approaches but
            // never exceeds 32000, within Short range.
            val soft = 24000.0 + 8000.0 * tanh((a - 24000.0) / 8000.0)
            return sign * soft
        }
    }
}
