/*
 * Renders each emitted group snapshot onto MainActivity's drawer, header and main panels. It first
 * hands the list to the drawer adapter. It then derives the menu badge and connection dot from the
 * whole list. Finally it picks an active group and switches between the empty-channel layout and
 * the message list with the PTT console.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.core.view.isVisible
import work.qqqq.duijiangji.data.GroupSummary
import kotlinx.coroutines.flow.FlowCollector

internal class GroupListCollector(private val activity: MainActivity) :
    FlowCollector<Triple<List<GroupSummary>, String?, Boolean>> {
    override suspend fun emit(value: Triple<List<GroupSummary>, String?, Boolean>) {
        val (groups, activeGroupId, connected) = value
        activity.drawerGroupAdapter.submit(groups, activeGroupId)
        // The badge dot counts pending items across every group, not just the active one; an empty
        // list sums to 0 and hides the dot.
        val totalPending = groups.sumOf { it.pendingCount }
        activity.binding.menuBadgeDot.isVisible = totalPending > 0
        // Falls back to the first group when the active id is null or not in the list, so only an
        // empty list gives null.
        val activeGroup = groups.firstOrNull { it.id == activeGroupId } ?: groups.firstOrNull()
        val statusColor = if (connected) "#10B981" else "#F59E0B"
        // A new oval drawable is built on each emission, with one color when connected and another
        // when not.
        activity.binding.connectionDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(statusColor))
        }
        if (activeGroup == null) {
            activity.binding.tvChannelName.text = "网络对讲机"
            activity.binding.tvChannelSub.text = if (connected) "已连接 · 暂未加入频道" else "正在连接服务器..."
            activity.binding.tvGroupPendingBadge.isVisible = false
            activity.binding.emptyGroupState.isVisible = true
            activity.binding.swipeRefresh.isVisible = false
            activity.binding.emptyMessagesHint.isVisible = false
            activity.binding.pttConsole.isVisible = false
        } else {
            activity.binding.tvChannelName.text = activeGroup.name
            val onlinePart = if (connected) "${activeGroup.onlineCount}人在线" else "重连中"
            val mutePart = if (activeGroup.muted) " · 已静音" else ""
            activity.binding.tvChannelSub.text = "群号 ${activeGroup.groupCode} · ${activeGroup.memberCount}人 · $onlinePart$mutePart"
            if (activeGroup.pendingCount > 0) {
                activity.binding.tvGroupPendingBadge.isVisible = true
                // Keeps the badge short: 12 pending shows "9+", while 9 shows "9".
                activity.binding.tvGroupPendingBadge.text = if (activeGroup.pendingCount > 9) "9+" else activeGroup.pendingCount.toString()
            } else {
                activity.binding.tvGroupPendingBadge.isVisible = false
            }
            activity.binding.emptyGroupState.isVisible = false
            activity.binding.swipeRefresh.isVisible = true
            activity.binding.pttConsole.isVisible = true
        }
    }
}
