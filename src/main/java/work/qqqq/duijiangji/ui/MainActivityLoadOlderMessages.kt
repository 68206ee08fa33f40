/*
 * Pages back through a group's messages, using the earliest held message id as the cursor, reports
 * empty or failed loads with toasts, and always stops the swipe-refresh spinner afterwards.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast
import kotlinx.coroutines.CancellationException

private class MainActivityLoadOlderMessages(
    private val activity: MainActivity,
    private val gid: String,
) {
    // Loads messages older than the first one currently held for the group.
    suspend fun run() {
        // If no list is held for the group, orEmpty leaves before null, so the repository is asked
        // without a cursor.
        val current = activity.app.repo.messagesByGroup.value[gid].orEmpty()
        val before = current.firstOrNull()?.id
        try {
            val loaded = activity.app.repo.loadMessages(gid, before)
            // An empty result with no cursor is a first load with nothing to show, so the toast
            // appears only when paging back from an existing message.
            if (loaded.isEmpty() && before != null) {
                Toast.makeText(
                    activity,
                    "没有更早的对讲记录了",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a load
            // failure.
            throw e
        } catch (e: Throwable) {
            Toast.makeText(activity, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success, failure and cancellation alike, so the refresh indicator is always
            // cleared.
            activity.binding.swipeRefresh.isRefreshing = false
        }
    }
}

internal suspend fun refreshMessages(activity: MainActivity, gid: String) = MainActivityLoadOlderMessages(activity, gid).run()
