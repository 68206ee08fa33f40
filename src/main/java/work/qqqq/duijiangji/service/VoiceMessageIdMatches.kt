/*
 * A predicate that is true only for a VoiceMessage whose id equals messageId.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.data.VoiceMessage

private class VoiceMessageIdMatches(private val messageId: Long) : (VoiceMessage) -> Boolean {
    override fun invoke(message: VoiceMessage): Boolean = message.id == messageId
}
