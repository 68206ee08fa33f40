/*
 * Stand-ins for the phone's recorder and player under Robolectric, whose MediaRecorder writes no
 * file and whose MediaPlayer knows no media. The recorder leaves a real file whose size follows
 * the time recorded, at 4 bytes a millisecond (the app's 32 kbit/s AAC); the player reads a file's
 * duration back at that rate, so it prepares, plays for that long and completes as on a device.
 * The speaker keeps the length of every audible clip of 16-bit samples written to an AudioTrack
 * (the app's tones), which Robolectric's track drops unheard.
 */
package stubs

import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

private const val BYTES_PER_MS = 4

/** Registered for every Robolectric run in src/test/resources/robolectric.properties. */
@Implements(MediaRecorder::class)
class ShadowFileMediaRecorder : ShadowMediaRecorder() {
    private var path: String? = null
    private var startedAt = 0L

    @Implementation
    override fun setOutputFile(path: String) {
        super.setOutputFile(path)
        this.path = path
    }

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        path?.let { File(it).writeBytes(ByteArray(((System.currentTimeMillis() - startedAt) * BYTES_PER_MS).toInt())) }
    }
}

/** Registered like the recorder; what it gets goes to [Devices.speaker]. */
@Implements(AudioTrack::class)
class ShadowSpeakerAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        if ((offset until offset + size).any { data[it] != 0.toShort() }) Devices.speaker += size * 1000 / track.sampleRate
        return size
    }
}

object Devices {
    /** The length in ms of each audible clip the speaker got, in order. */
    val speaker = CopyOnWriteArrayList<Int>()

    /** A fresh speaker; the player learns each local file's duration from its size. */
    fun install() {
        speaker.clear()
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            val file = File(ReflectionHelpers.getField<String>(source, "dataSource"))
            ShadowMediaPlayer.MediaInfo((file.length() / BYTES_PER_MS).toInt().coerceAtLeast(1), 0)
        }
    }
}
