/*
 * run never reads any message content; runCatching discards every Throwable that refreshGroups
 * throws.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

/**
 * 处理 WebSocket 消息时刷新分组列表；失败时忽略。
 */
internal class HandleWsMessage1(
    private val app: WavePttApp,
) {
    suspend fun run() {
        runCatching { app.repo.refreshGroups() }
    }
}
