/*
 * Every emission, including a null group id, is ignored as data and only triggers the service's
 * notification refresh.
 */
package work.qqqq.duijiangji.service

import kotlinx.coroutines.flow.FlowCollector

/**
 * 当前分组每次变化时刷新常驻通知。
 */
internal class ActiveGroupCollector(
    private val service: PttForegroundService,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        service.updateForegroundNotification()
    }
}
