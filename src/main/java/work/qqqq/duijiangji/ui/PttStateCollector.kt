/*
 * Renders each PttState onto the PTT button and the timer line. Every state goes to the button
 * first. Idle hands the hint text to the activity. Recording formats the elapsed time against a
 * fixed three-minute cap and picks the text and color by the first matching flag. Uploading shows
 * a fixed blue message. Other states leave the timer line unchanged.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.PttState
import java.util.Locale

/** Updates the PTT button and timer line for every emitted [PttState]. */
internal class PttStateCollector(
    private val activity: MainActivity,
) : FlowCollector<PttState> {

    override suspend fun emit(value: PttState) {
        activity.binding.pttButton.updateState(value)
        when (value) {
            is PttState.Idle -> {
                activity.updateIdleHintLine()
            }
            is PttState.Recording -> {
                // Integer division truncates, so 125400 ms gives sec 125, shown as 02:05.
                val sec = (value.elapsedMs / 1000).toInt()
                val mm = sec / 60
                val ss = sec % 60
                val timeStr = String.format(Locale.US, "%02d:%02d / 03:00", mm, ss)
                // Branch order sets priority: the cancel zone outranks the near-limit warning,
                // which outranks the hardware-key hint.
                when {
                    value.cancelZone -> {
                        activity.binding.tvPttTimer.text = "$timeStr · 松开手指取消发送"
                        activity.binding.tvPttTimer.setTextColor(Color.parseColor("#EF4444"))
                    }
                    value.warningNearLimit -> {
                        // Seconds left before the 180-second cap, clamped so it never goes
                        // negative, e.g. sec 175 gives 5.
                        val left = (180 - sec).coerceAtLeast(0)
                        activity.binding.tvPttTimer.text = "$timeStr · 还剩 $left 秒自动发送"
                        activity.binding.tvPttTimer.setTextColor(Color.parseColor("#F59E0B"))
                    }
                    value.fromHardwareKey -> {
                        val lbl = AppPrefs.keyCodeLabel(activity.app.prefs.hardwareKeyCode)
                        activity.binding.tvPttTimer.text =
                            "$timeStr · 说完单击[$lbl]或点击按钮发送"
                        activity.binding.tvPttTimer.setTextColor(ThemeHelper.accentColor(activity))
                    }
                    else -> {
                        activity.binding.tvPttTimer.text = "$timeStr · 松开发送 · 上滑取消"
                        activity.binding.tvPttTimer.setTextColor(ThemeHelper.accentColor(activity))
                    }
                }
            }
            is PttState.Uploading -> {
                activity.binding.tvPttTimer.text = "已发出提示音 · 正在同步语音与转写文字…"
                activity.binding.tvPttTimer.setTextColor(Color.parseColor("#38BDF8"))
            }
            else -> {}
        }
    }
}

internal fun pttStateCollector(activity: MainActivity) = PttStateCollector(activity)
