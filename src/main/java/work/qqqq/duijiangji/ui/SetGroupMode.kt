/*
 * Suspending activity extension that sends the mode flag through app.api, reloads groups through
 * the repository, then confirms with a toast.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.GroupSummary

/**
 * Switches the group between normal mode ([targetNormalMode] = true → only notifications, no
 * speaker) and auto-broadcast mode. Refreshes the group list after a successful switch.
 */
internal suspend fun MainActivity.setGroupMode(summary: GroupSummary, targetNormalMode: Boolean) {
    // If either call throws, the later steps are skipped and the exception message is shown in a
    // failure toast.
    runCatching {
        app.api.setGroupMuted(summary.id, targetNormalMode)
        app.repo.refreshGroups()
        Toast.makeText(
            this@setGroupMode,
            when {
                targetNormalMode -> "本群已切换为「不播报」（仅消息提醒，不自动外放）"
                else -> "本群已切换为「自动播报」（收到语音直接外放）"
            },
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure {
        Toast.makeText(this, "切换失败：${it.message}", Toast.LENGTH_SHORT).show()
    }
}

/** The group sheet's form: the sheet's group is looked up in the repository's list. */
internal suspend fun setGroupMode(app: WavePttApp, groupId: String, activity: AppCompatActivity, targetNormalMode: Boolean) {
    val summary = app.repo.groups.value.firstOrNull { it.id == groupId } ?: return
    (activity as MainActivity).setGroupMode(summary, targetNormalMode)
}
