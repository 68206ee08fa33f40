/*
 * Bundles one group summary together with the list of that group's members.
 */
package work.qqqq.duijiangji.data

data class GroupDetailResponse(
    val group: GroupSummary,
    val members: List<GroupMember>,
)
