package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

/** Combines group, active group, connection and pending state. */
internal fun combineGroupState(
    groups: List<GroupSummary>,
    pendingGroupId: String?,
    activeGroupId: String?,
    connected: Boolean,
    groupPendingCount: Map<String, Int>
) = MainActivity.Quint(groups, pendingGroupId, activeGroupId, connected, groupPendingCount)
