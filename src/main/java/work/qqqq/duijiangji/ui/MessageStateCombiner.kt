/*
 * Picks the given group's messages, giving an empty list for a null id or a missing entry, and
 * passes playback through unchanged.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.PlayingState
import work.qqqq.duijiangji.data.VoiceMessage

/** Combines the active group id with messages and playback state. */
internal fun combineMessages(
    groupId: String?,
    messagesByGroup: Map<String, List<VoiceMessage>>,
    playing: PlayingState
): Triple<String?, List<VoiceMessage>, PlayingState> {
    val list = if (groupId == null) emptyList() else messagesByGroup[groupId] ?: emptyList()
    return Triple(groupId, list, playing)
}
