/*
 * Bundles the group list, active group id and connection flag into one Triple.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

internal fun combineGroupState(
    groups: List<GroupSummary>,
    activeGroupId: String?,
    connected: Boolean
) = Triple(groups, activeGroupId, connected)
