/*
 * Drives the live banner for the active group, and local playback takes priority over a remote
 * speaker.
 */
package work.qqqq.duijiangji.ui

import androidx.core.view.isVisible
import work.qqqq.duijiangji.data.PlayingState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackBannerCollector(private val activity: MainActivity) :
    FlowCollector<Triple<String?, PlayingState, Map<String, String>>> {
    override suspend fun emit(value: Triple<String?, PlayingState, Map<String, String>>) {
        val (activeGroupId, playingState, talking) = value
        // Looks up the talking map only under the active group's id, so speakers in other groups
        // are ignored and a null id gives null.
        val remoteSpeaker = activeGroupId?.let { talking[it] }
        when {
            playingState.messageId != null -> {
                activity.binding.liveBanner.isVisible = true
                val prefix = if (playingState.isIncomingBroadcast) "对讲实时播报中" else "正在播放历史语音"
                // A null nickname prints as empty after the separator.
                activity.binding.tvLiveBannerText.text = "$prefix · ${playingState.senderNickname.orEmpty()}"
                activity.binding.btnStopPlayback.isVisible = true
            }
            !remoteSpeaker.isNullOrBlank() -> {
                activity.binding.liveBanner.isVisible = true
                activity.binding.tvLiveBannerText.text = "$remoteSpeaker 正在按住对讲发言…"
                activity.binding.btnStopPlayback.isVisible = false
            }
            else -> {
                activity.binding.liveBanner.isVisible = false
            }
        }
    }
}
