/*
 * Turns each (active group id, playback state, group-to-speaker map) triple into the visibility and
 * text of the activity's banner. Active playback wins; otherwise a known speaker in the active group
 * shows a push-to-talk speaking hint; otherwise the banner is hidden.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.PlayingState

/** Binds the (active group id, playing state, speaker map) triple into the live / PTT hint banner. */
internal class BannerStateCollector(
    private val activity: MainActivity,
) : FlowCollector<Triple<String?, PlayingState, Map<String, String>>> {

    override suspend fun emit(value: Triple<String?, PlayingState, Map<String, String>>) {
        val (activeGroupId, playing, speakers) = value
        // A null group id or a group missing from the map gives null, which hides the banner
        // unless playback is active.
        val speakerName = activeGroupId?.let { speakers[it] }
        if (playing.messageId != null) {
            activity.binding.liveBanner.visibility = View.VISIBLE
            val head =
                if (playing.isIncomingBroadcast) {
                    "对讲实时播报中"
                } else {
                    "正在播放历史语音"
                }
            // Added only for incoming broadcasts repeated more than once, e.g. repeatIndex 2 of
            // repeatTotal 3 shows 第 2/3 遍; otherwise it is empty.
            val repeatSuffix =
                if (playing.isIncomingBroadcast && playing.repeatTotal > 1) {
                    "（第 ${playing.repeatIndex}/${playing.repeatTotal} 遍）"
                } else {
                    ""
                }
            activity.binding.tvLiveBannerText.text = "$head · ${playing.senderNickname ?: ""}$repeatSuffix"
            activity.binding.btnStopPlayback.visibility = View.VISIBLE
        } else if (!speakerName.isNullOrBlank()) {
            activity.binding.liveBanner.visibility = View.VISIBLE
            activity.binding.tvLiveBannerText.text = "$speakerName 正在按住对讲发言…"
            activity.binding.btnStopPlayback.visibility = View.GONE
        } else {
            activity.binding.liveBanner.visibility = View.GONE
        }
    }
}

internal fun speakerCollector(activity: MainActivity) = BannerStateCollector(activity)
