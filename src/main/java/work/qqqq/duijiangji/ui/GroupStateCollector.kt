/*
 * Renders the combined group state onto MainActivity. It feeds the drawer adapter, toggles the
 * menu unread dot, colors the connection dot and fills the channel header. The current group is
 * the one whose id matches activeGroupId, otherwise the first group. With no groups it shows the
 * empty state and hides the message list and the PTT console.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.GroupSummary

/** Renders the drawer group list, unread badge, connection dot and current group header. */
internal class GroupStateCollector(private val activity: MainActivity) : FlowCollector<MainActivity.Quint<List<GroupSummary>, String?, String?, Boolean, Map<String, Int>>> {
    override suspend fun emit(value: MainActivity.Quint<List<GroupSummary>, String?, String?, Boolean, Map<String, Int>>) {
        val (groups, activeGroupId, primaryGroupId, connected, unreadByGroup) = value
        activity.drawerGroupAdapter.submit(groups, activeGroupId, primaryGroupId, unreadByGroup)
        val pendingCount = groups.sumOf { it.pendingCount }
        // The per-group map is summed without the active group's entry, and every summary's
        // pendingCount is added to that. For example, map {a:2, b:3} with active a and summaries
        // totalling 1 gives 3 + 1 = 4, so the dot shows.
        val unread = unreadByGroup.filterKeys { it != activeGroupId }.values.sum() + pendingCount
        activity.binding.menuBadgeDot.visibility = if (unread > 0) View.VISIBLE else View.GONE
        val currentGroup = groups.firstOrNull { it.id == activeGroupId } ?: groups.firstOrNull()
        val dotColor = if (connected) "#10B981" else "#F59E0B"
        activity.binding.connectionDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(dotColor))
        }
        // This branch hides emptyMessagesHint, while the other branch leaves that view to
        // MessageListCollector.
        if (currentGroup == null) {
            activity.binding.tvChannelName.text = "\u7f51\u7edc\u5bf9\u8bb2\u673a"
            activity.binding.tvChannelSub.text = if (connected) "\u5df2\u8fde\u63a5 \u00b7 \u6682\u672a\u52a0\u5165\u7fa4" else "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668..."
            activity.binding.tvGroupPendingBadge.visibility = View.GONE
            activity.binding.emptyGroupState.visibility = View.VISIBLE
            activity.binding.swipeRefresh.visibility = View.GONE
            activity.binding.emptyMessagesHint.visibility = View.GONE
            activity.binding.pttConsole.visibility = View.GONE
        } else {
            // The star prefix appears only when the shown group is also the primary group.
            val pinned = if (currentGroup.id == primaryGroupId) "\u2605 " else ""
            activity.binding.tvChannelName.text = "$pinned${currentGroup.name}"
            // The online count appears only while connected. The last part depends on the group's
            // muted flag and the autoPlayEnabled preference.
            activity.binding.tvChannelSub.text = "群号 ${currentGroup.groupCode} · ${if (connected) "${currentGroup.onlineCount}人在线" else "重连中"} · ${if (currentGroup.muted || !activity.app.prefs.autoPlayEnabled) "不播报" else "自动播报"}"
            activity.updateSpeakerIcon()
            if (currentGroup.pendingCount > 0) {
                activity.binding.tvGroupPendingBadge.visibility = View.VISIBLE
                // Counts above 9 show as "9+", so 12 becomes "9+" and 5 stays "5".
                activity.binding.tvGroupPendingBadge.text = if (currentGroup.pendingCount > 9) "9+" else currentGroup.pendingCount.toString()
            } else {
                activity.binding.tvGroupPendingBadge.visibility = View.GONE
            }
            activity.binding.emptyGroupState.visibility = View.GONE
            activity.binding.swipeRefresh.visibility = View.VISIBLE
            activity.binding.pttConsole.visibility = View.VISIBLE
        }
    }
}

internal fun groupsStateCollector(activity: MainActivity) = GroupStateCollector(activity)
