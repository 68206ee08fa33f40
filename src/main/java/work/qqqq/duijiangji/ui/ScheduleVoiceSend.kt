/*
 * Uploads a recorded voice clip to be sent to a group at a chosen time, then plays a confirmation
 * tone and shows a toast on success, or shows the error message on failure.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import work.qqqq.duijiangji.WavePttApp

/**
 * 发送定时语音消息。
 */
internal suspend fun sendScheduledVoice(
    app: WavePttApp,
    groupId: String,
    unsentFile: File,
    unsentDur: Int,
    selectedSendAtMs: Long,
    activity: AppCompatActivity,
    targetStr: String,
) {
    try {
        app.api.uploadScheduledVoice(
            groupId,
            unsentFile,
            unsentDur,
            selectedSendAtMs,
        )
        app.tonePlayer.playSendConfirm()
        Toast.makeText(activity, "已提交！将于 $targetStr 提醒全群", Toast.LENGTH_LONG).show()
        // Only an uploaded clip is deleted, and any error from deleting the file is swallowed.
        runCatching { unsentFile.delete() }
    } catch (e: Throwable) {
        Toast.makeText(activity, "提交失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
