package work.qqqq.duijiangji.ui

import android.graphics.Color
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.PttState

/**
 * Renders each push-to-talk state into the PTT button and the timer label. Idle shows a fixed
 * hint. Recording shows elapsed time against the 03:00 cap, with a hint and colour chosen from the
 * cancel-zone and near-limit flags. Uploading shows a sync message.
 */
private class MainActivityPttStateCollector(private val activity: MainActivity) : FlowCollector<PttState> {
    override suspend fun emit(state: PttState) {
        // The button is updated for every state before the label's text and colour are set.
        activity.binding.pttButton.updateState(state)
        when (state) {
            is PttState.Idle -> {
                activity.binding.tvPttTimer.text = "单条最长 03:00 · 按住虚拟键或实体键说话"
                activity.binding.tvPttTimer.setTextColor(Color.parseColor("#64748B"))
            }
            is PttState.Recording -> {
                // Integer division truncates, so 125400 ms gives 125 s, shown as 02:05 / 03:00.
                val sec = (state.elapsedMs / 1000).toInt()
                val m = sec / 60
                val s = sec % 60
                // Locale.US keeps the digits ASCII whatever the device locale is.
                val base = String.format(Locale.US, "%02d:%02d / 03:00", m, s)
                when {
                    // Checked first, so the cancel hint wins when the near-limit flag is also set.
                    state.cancelZone -> {
                        activity.binding.tvPttTimer.text = base + " · 松开手指取消发送"
                        activity.binding.tvPttTimer.setTextColor(Color.parseColor("#EF4444"))
                    }
                    state.warningNearLimit -> {
                        // 180 seconds matches the 03:00 cap, so at 172 s this shows 8;
                        // coerceAtLeast keeps it from going negative once the cap is passed.
                        val rem = (180 - sec).coerceAtLeast(0)
                        activity.binding.tvPttTimer.text = base + " · 还剩 ${rem} 秒自动发送"
                        activity.binding.tvPttTimer.setTextColor(Color.parseColor("#F59E0B"))
                    }
                    else -> {
                        activity.binding.tvPttTimer.text = base + " · 松开发送 · 上滑取消"
                        activity.binding.tvPttTimer.setTextColor(Color.parseColor("#FF6B2B"))
                    }
                }
            }
            is PttState.Uploading -> {
                activity.binding.tvPttTimer.text = "已发出提示音 · 正在同步语音与转写文字…"
                activity.binding.tvPttTimer.setTextColor(Color.parseColor("#38BDF8"))
            }
        }
    }
}
