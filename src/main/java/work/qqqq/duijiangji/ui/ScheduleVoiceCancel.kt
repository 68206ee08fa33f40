/*
 * Cancels one pending scheduled voice item on the server by its id, confirms with a toast, and
 * redraws the pending list through the loader the caller supplies. Any exception becomes a short
 * error toast.
 */
package work.qqqq.duijiangji.ui

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.ScheduledVoiceItem

/**
 * 取消定时语音并刷新列表。
 */
internal suspend fun cancelScheduledVoiceAndReload(
    app: WavePttApp,
    groupId: String,
    item: ScheduledVoiceItem,
    activity: AppCompatActivity,
    pendingContainer: LinearLayout,
    tvPendingTitle: TextView,
    groupOwnerId: String,
    dp: Float,
    timeFmt: SimpleDateFormat,
    loadPendingList: (AppCompatActivity, WavePttApp, String, LinearLayout, TextView, String, Float, SimpleDateFormat) -> Unit,
) {
    try {
        app.api.cancelScheduledVoice(groupId, item.id)
        // Reached only when the cancel call returns without throwing, so a failed cancel leaves
        // the list on screen as it was.
        Toast.makeText(activity, "已取消该定时发送", Toast.LENGTH_SHORT).show()
        // Refresh list
        loadPendingList(activity, app, groupId, pendingContainer, tvPendingTitle, groupOwnerId, dp, timeFmt)
    } catch (e: Throwable) {
        Toast.makeText(activity, "取消失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
