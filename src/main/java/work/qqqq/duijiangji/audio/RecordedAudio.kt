/*
 * Pairs a recorded audio file with its length in milliseconds.
 */
package work.qqqq.duijiangji.audio

import java.io.File

data class RecordedAudio(
    val file: File,
    val durationMs: Int
)
