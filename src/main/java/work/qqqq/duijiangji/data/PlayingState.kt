/*
 * Immutable playback snapshot whose defaults give null ids, zero duration and a repeat count of 1
 * of 1.
 */
package work.qqqq.duijiangji.data

data class PlayingState(
    val messageId: Long? = null,
    val groupId: String? = null,
    val senderNickname: String? = null,
    val durationMs: Int = 0,
    val isIncomingBroadcast: Boolean = false,
    /** 当前是第几次播放 / 共几次 */
    val repeatIndex: Int = 1,
    val repeatTotal: Int = 1
)
