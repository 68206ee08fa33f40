/*
 * Routes every groupCallsByGroup update to GroupCallsCollector, suspending until the flow
 * completes.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

private suspend fun collectGroupCallsByGroup(app: WavePttApp, service: PttForegroundService) {
    app.repo.groupCallsByGroup.collect(GroupCallsCollector(service))
}
