/*
 * Saves a group's join-approval setting to the server and confirms the new state with a toast.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope

import work.qqqq.duijiangji.WavePttApp

private class SetJoinApprovalAction(
    private val app: WavePttApp,
    private val groupId: String,
    private val checked: Boolean,
    private val activity: AppCompatActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // The toast shows only after updateGroup returns normally; checked picks the enabled
            // or disabled message. A failure shows its message instead.
            app.api.updateGroup(groupId, requireApproval = checked)
            Toast.makeText(
                activity,
                if (checked) "已开启进群审批" else "已关闭进群审批（搜群号可直接加入）",
                Toast.LENGTH_SHORT,
            ).show()
        }.onFailure {
            Toast.makeText(activity, "设置失败：${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
