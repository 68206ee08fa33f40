/*
 * Refreshes groups, then loads the active group's messages if one is set; any failure is
 * swallowed.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

private suspend fun refreshAndLoadActiveGroup(app: WavePttApp) {
    runCatching {
        app.repo.refreshGroups()
        app.repo.activeGroupId.value?.let { app.repo.loadMessages(it) }
    }
}
