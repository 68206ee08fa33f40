/*
 * Refreshes the group list; any thrown exception is caught and dropped.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

private suspend fun refreshGroupsWsMessage5(app: WavePttApp) {
    runCatching { app.repo.refreshGroups() }
}
