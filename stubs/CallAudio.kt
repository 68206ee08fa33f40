/*
 * Stand-in for the phone's microphone and call speaker in a group call (Robolectric has neither).
 * install() makes every AudioRecord read a voice-like signal in real time: a 150 Hz voiced tone
 * with two harmonics, in syllables three times a second. Speaker is a shadow of AudioTrack that
 * hands the call's 16-bit writes to Robolectric's ShadowAudioTrack listeners as little-endian
 * bytes (Robolectric itself only reports byte writes); a test applies it with
 * @Config(shadows = [CallAudio.Speaker::class]).
 */
package stubs

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

object CallAudio {
    private const val RATE = 16000

    /** Gives each new AudioRecord its own voice, starting when it is made. */
    fun install() = ShadowAudioRecord.setSourceProvider { Voice() }

    private class Voice : ShadowAudioRecord.AudioRecordSource {
        private val start = System.nanoTime()
        private var pos = 0L

        /** Waits until the asked samples would have been spoken, as a real microphone does. */
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val aheadNs = (pos + sizeInShorts) * 1_000_000_000L / RATE - (System.nanoTime() - start)
            if (aheadNs > 0) Thread.sleep(aheadNs / 1_000_000)
            for (i in 0 until sizeInShorts) {
                val t = (pos + i).toDouble() / RATE
                val syllable = max(0.0, sin(2 * PI * 3 * t))
                val voiced = sin(2 * PI * 150 * t) + 0.5 * sin(2 * PI * 300 * t) + 0.25 * sin(2 * PI * 450 * t)
                audioData[offsetInShorts + i] = (4000 * syllable * voiced).toInt().toShort()
            }
            pos += sizeInShorts
            return sizeInShorts
        }
    }

    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
            val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
            return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2
        }
    }
}
