package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.PlayingState
import work.qqqq.duijiangji.data.VoiceMessage

/**
 * A null or unknown group id yields an empty list, never null.
 */
internal fun combineMessages(
    activeGroupId: String?,
    messagesByGroup: Map<String, List<VoiceMessage>>,
    playingState: PlayingState
) = Triple(activeGroupId, activeGroupId?.let { messagesByGroup[it] }.orEmpty(), playingState)
