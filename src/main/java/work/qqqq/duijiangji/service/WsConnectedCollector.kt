/*
 * True and false emissions are handled alike; the connection value itself is ignored and only the
 * notification refreshes.
 */
package work.qqqq.duijiangji.service

import kotlinx.coroutines.flow.FlowCollector

/**
 * 连接状态每次变化时刷新常驻通知。
 */
internal class WsConnectedCollector(
    private val service: PttForegroundService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.updateForegroundNotification()
    }
}
