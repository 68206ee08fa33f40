/*
 * Streams the repository's group updates into a GroupsCollector bound to this service, suspending
 * for as long as collection runs.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

internal suspend fun PttForegroundService.collectGroups(app: WavePttApp) {
    app.repo.groups.collect(GroupsCollector(this))
}
