/*
 * run suspends while collecting wsConnected, passing each state to a WsConnectedCollector created
 * for this call.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

/**
 * 观察 WebSocket 连接状态变化并刷新常驻通知。
 */
internal class WsConnectedWatcher(
    private val app: WavePttApp,
    private val service: PttForegroundService,
) {
    suspend fun run() {
        app.repo.wsConnected.collect(WsConnectedCollector(service))
    }
}
