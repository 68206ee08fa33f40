/*
 * The emitted list is never read, so an empty list and a changed one both lead to the same
 * notification refresh.
 */
package work.qqqq.duijiangji.service

import kotlinx.coroutines.flow.FlowCollector

import work.qqqq.duijiangji.data.GroupSummary

/**
 * 分组列表每次变化时刷新常驻通知。
 */
internal class GroupsCollector(
    private val service: PttForegroundService,
) : FlowCollector<List<GroupSummary>> {
    override suspend fun emit(value: List<GroupSummary>) {
        service.updateForegroundNotification()
    }
}
