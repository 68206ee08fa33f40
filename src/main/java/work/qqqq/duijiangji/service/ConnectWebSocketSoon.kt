/*
 * Because delay is cancellable, cancelling the coroutine during the wait stops it before
 * connectWebSocket is reached.
 */
package work.qqqq.duijiangji.service

import kotlinx.coroutines.delay

/**
 * 延迟 delayMs 毫秒后连接 WebSocket。
 */
internal class ConnectWebSocketSoon(
    private val delayMs: Long,
    private val service: PttForegroundService,
) {
    suspend fun run() {
        delay(delayMs)
        service.connectWebSocket()
    }
}
