/*
 * Refreshes the group list, discarding any failure through runCatching.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

private suspend fun refreshGroupsWsMessage3(app: WavePttApp) {
    runCatching { app.repo.refreshGroups() }
}
