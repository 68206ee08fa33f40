/*
 * Stand-ins for the phone's recorder and player under Robolectric, whose MediaRecorder writes no
 * file and whose MediaPlayer knows no media. The recorder leaves a real file whose size follows
 * the time recorded, at 4 bytes a millisecond (the app's 32 kbit/s AAC); the player reads a file's
 * duration back at that rate, so it prepares, plays for that long and completes as on a device.
 */
package stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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

object Devices {
    /** The player learns each local file's duration from its size. */
    fun install() {
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            val file = File(ReflectionHelpers.getField<String>(source, "dataSource"))
            ShadowMediaPlayer.MediaInfo((file.length() / BYTES_PER_MS).toInt().coerceAtLeast(1), 0)
        }
    }
}
