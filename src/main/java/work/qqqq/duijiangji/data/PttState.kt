/*
 * Push-to-talk states as a sealed class, so a when over them can be exhaustive; Idle and Uploading
 * carry no data, while Recording carries session details.
 */
package work.qqqq.duijiangji.data

sealed class PttState {
    object Idle : PttState()
    data class Recording(
        val groupId: String,
        val startedAtMs: Long,
        val elapsedMs: Long = 0,
        val amplitude: Float = 0f,
        val warningNearLimit: Boolean = false,
        val cancelZone: Boolean = false,
        /** 由硬键触发时设为 true */
        val fromHardwareKey: Boolean = false
    ) : PttState()
    object Uploading : PttState()
}
