package work.qqqq.duijiangji.audio

import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ImaAdpcmCodecTest {
    @Test
    fun frameComesBackCloseToTheSignal() {
        val encoder = ImaAdpcmCodec.Encoder()
        val packet = ByteArray(4 + 324)
        val decoded = ShortArray(640)
        var snrDb = 0.0
        // Three consecutive frames of a 440 Hz tone; the third is decoded on its own from its header.
        for (f in 0 until 3) {
            val pcm = ShortArray(640) { i -> (9000 * sin(2 * PI * 440 * (f * 640 + i) / 16000.0)).toInt().toShort() }
            encoder.encodeFrame(pcm, packet, 4)
            assertEquals(640, ImaAdpcmCodec.decodeFrame(packet, 4, 324, decoded))
            var signal = 0.0
            var noise = 0.0
            for (i in pcm.indices) {
                signal += pcm[i].toDouble() * pcm[i]
                noise += (pcm[i] - decoded[i]).toDouble().let { it * it }
            }
            snrDb = 10 * log10(signal / noise)
        }
        assertTrue("SNR $snrDb dB", snrDb > 25.0)
    }

    @Test
    fun shortOrGarbageInputIsRefused() {
        val pcm = ShortArray(640)
        assertTrue(ImaAdpcmCodec.decodeFrame(ByteArray(4), 0, 4, pcm) <= 0)
        assertTrue(ImaAdpcmCodec.decodeFrame(ByteArray(324) { 0xFF.toByte() }, 0, 324, pcm) <= 0)
    }
}
