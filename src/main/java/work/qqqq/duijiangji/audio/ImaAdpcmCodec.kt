/*
 * IMA ADPCM for the group call's 40 ms frames: 640 samples of 16-bit PCM at 16 kHz become 324
 * bytes, a 4-byte state header (predictor as little-endian int16, step index, one reserved zero
 * byte) and 320 bytes of 4-bit codes, low nibble first. Each frame carries the state it starts
 * from, so a frame decodes on its own and a lost packet never corrupts the next one.
 */
package work.qqqq.duijiangji.audio

object ImaAdpcmCodec {
    const val HEADER_BYTES = 4

    private val STEP_TABLE = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
        1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
        24623, 27086, 29794, 32767,
    )
    private val INDEX_TABLE = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)

    /**
     * Keeps predictor and step index from frame to frame, so a continuous stream is coded as one
     * signal; the header of each frame records the state before its first sample.
     */
    class Encoder {
        private var predictor = 0
        private var index = 0

        /** Writes pcm.size / 2 code bytes after the header, so 640 samples fill 324 bytes. */
        fun encodeFrame(pcm: ShortArray, out: ByteArray, offset: Int) {
            out[offset] = (predictor and 0xFF).toByte()
            out[offset + 1] = ((predictor shr 8) and 0xFF).toByte()
            out[offset + 2] = index.toByte()
            out[offset + 3] = 0
            var pos = offset + HEADER_BYTES
            var i = 0
            while (i + 1 < pcm.size) {
                val lo = encodeSample(pcm[i].toInt())
                val hi = encodeSample(pcm[i + 1].toInt())
                out[pos++] = (lo or (hi shl 4)).toByte()
                i += 2
            }
        }

        private fun encodeSample(sample: Int): Int {
            val step = STEP_TABLE[index]
            var diff = sample - predictor
            var code = 0
            if (diff < 0) {
                code = 8
                diff = -diff
            }
            var delta = step shr 3
            if (diff >= step) { code = code or 4; diff -= step; delta += step }
            if (diff >= step shr 1) { code = code or 2; diff -= step shr 1; delta += step shr 1 }
            if (diff >= step shr 2) { code = code or 1; delta += step shr 2 }
            predictor = (if (code and 8 != 0) predictor - delta else predictor + delta).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            index = (index + INDEX_TABLE[code]).coerceIn(0, 88)
            return code
        }
    }

    /**
     * Decodes one frame from bytes[offset until offset + length] into pcm and returns the number
     * of samples written: two per code byte, at most pcm.size. Returns 0 when there is no code
     * byte after the header and -1 when the header's step index is out of range.
     */
    fun decodeFrame(bytes: ByteArray, offset: Int, length: Int, pcm: ShortArray): Int {
        val end = minOf(offset + length, bytes.size)
        if (offset < 0 || end - offset <= HEADER_BYTES) return 0
        var predictor = ((bytes[offset].toInt() and 0xFF) or (bytes[offset + 1].toInt() shl 8)).toShort().toInt()
        var index = bytes[offset + 2].toInt() and 0xFF
        if (index > 88) return -1
        var n = 0
        var pos = offset + HEADER_BYTES
        while (pos < end && n < pcm.size) {
            val b = bytes[pos++].toInt()
            var shift = 0
            while (shift <= 4 && n < pcm.size) {
                val code = (b shr shift) and 0x0F
                shift += 4
                val step = STEP_TABLE[index]
                var delta = step shr 3
                if (code and 4 != 0) delta += step
                if (code and 2 != 0) delta += step shr 1
                if (code and 1 != 0) delta += step shr 2
                predictor = (if (code and 8 != 0) predictor - delta else predictor + delta).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                index = (index + INDEX_TABLE[code]).coerceIn(0, 88)
                pcm[n++] = predictor.toShort()
            }
        }
        return n
    }
}
