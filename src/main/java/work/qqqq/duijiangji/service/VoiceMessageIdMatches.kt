/*
 * A predicate that is true only for a VoiceMessage whose id equals mid.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.data.VoiceMessage

private class VoiceMessageIdMatches(private val mid: Long) : (VoiceMessage) -> Boolean {
    override fun invoke(it: work.qqqq.duijiangji.data.VoiceMessage): Boolean = it.id == mid
}
