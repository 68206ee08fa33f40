/*
 * Unmutes one group through the API, reloads the group list, then shows a short confirmation
 * toast.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope

import work.qqqq.duijiangji.WavePttApp

private class EnableAutoPlayAction(
    private val app: WavePttApp,
    private val groupId: String,
    private val activity: AppCompatActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An exception from either call skips the confirmation and shows its message instead.
        runCatching {
            app.api.setGroupMuted(groupId, false)
            app.repo.refreshGroups()
            Toast.makeText(activity, "已切换为「自动播报」", Toast.LENGTH_SHORT).show()
        }.onFailure { Toast.makeText(activity, "切换失败：${it.message}", Toast.LENGTH_SHORT).show() }
    }
}
