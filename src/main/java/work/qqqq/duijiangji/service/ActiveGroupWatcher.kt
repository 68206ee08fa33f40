/*
 * run suspends while collecting activeGroupId, handing each value to a fresh ActiveGroupCollector
 * bound to the service.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

/**
 * 观察 activeGroupId 变化并刷新常驻通知。
 */
internal class ActiveGroupWatcher(
    private val app: WavePttApp,
    private val service: PttForegroundService,
) {
    suspend fun run() {
        app.repo.activeGroupId.collect(ActiveGroupCollector(service))
    }
}
