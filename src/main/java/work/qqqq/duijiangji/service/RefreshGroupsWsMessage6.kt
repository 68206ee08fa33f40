/*
 * Triggers a group refresh, ignoring both its result and any error.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

private suspend fun refreshGroupsWsMessage6(app: WavePttApp) {
    runCatching { app.repo.refreshGroups() }
}
