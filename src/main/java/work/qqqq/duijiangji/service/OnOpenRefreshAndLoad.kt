/*
 * Both steps share one runCatching, so if refreshGroups throws, the message load is skipped as
 * well.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

/**
 * WebSocket 连接打开后刷新分组列表，并加载当前分组的消息；失败时忽略。
 */
internal class OnOpenRefreshAndLoad(
    private val app: WavePttApp,
) {
    suspend fun run() {
        runCatching {
            app.repo.refreshGroups()
            // The active group id is read after the refresh; when it is null, no messages are
            // loaded.
            app.repo.activeGroupId.value?.let { gid ->
                app.repo.loadMessages(gid)
            }
        }
    }
}
