package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

/** Combines group, active group, primary group, connection and unread state. */
internal fun combineGroupState(
    groups: List<GroupSummary>,
    activeGroupId: String?,
    primaryGroupId: String?,
    connected: Boolean,
    unreadByGroup: Map<String, Int>
) = MainActivity.Quint(groups, activeGroupId, primaryGroupId, connected, unreadByGroup)
