/*
 * Turns each (group id, playback state, id-to-name map) triple into the visibility and text of the
 * activity's banner. Active playback wins; otherwise a known group name shows a push-to-talk
 * speaking hint; otherwise the banner is hidden.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.PlayingState

/** Binds the (key, playing state, name map) triple into the live / PTT hint banner. */
internal class BannerStateCollector(
    private val activity: MainActivity,
) : FlowCollector<Triple<String?, PlayingState, Map<String, String>>> {

    override suspend fun emit(value: Triple<String?, PlayingState, Map<String, String>>) {
        val (agId, play, gnView) = value
        // A null key or an id missing from the map gives null, which hides the banner unless
        // playback is active.
        val groupName = agId?.let { gnView[it] }
        if (play.messageId != null) {
            activity.binding.liveBanner.visibility = View.VISIBLE
            val head =
                if (play.isIncomingBroadcast) {
                    "对讲实时播报中"
                } else {
                    "正在播放历史语音"
                }
            // Added only for incoming broadcasts repeated more than once, e.g. repeatIndex 2 of
            // repeatTotal 3 shows 第 2/3 遍; otherwise it is empty.
            val repeatSuffix =
                if (play.isIncomingBroadcast && play.repeatTotal > 1) {
                    "（第 ${play.repeatIndex}/${play.repeatTotal} 遍）"
                } else {
                    ""
                }
            activity.binding.tvLiveBannerText.text = "$head · ${play.senderNickname ?: ""}$repeatSuffix"
            activity.binding.btnStopPlayback.visibility = View.VISIBLE
        } else if (!groupName.isNullOrBlank()) {
            activity.binding.liveBanner.visibility = View.VISIBLE
            activity.binding.tvLiveBannerText.text = "$groupName 正在按住对讲发言…"
            activity.binding.btnStopPlayback.visibility = View.GONE
        } else {
            activity.binding.liveBanner.visibility = View.GONE
        }
    }
}

internal fun speakerCollector(activity: MainActivity) = BannerStateCollector(activity)
