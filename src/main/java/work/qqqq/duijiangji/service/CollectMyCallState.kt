/*
 * Feeds every call-state update to CallStateCollector, suspending until the flow completes.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.WavePttApp

private suspend fun collectMyCallState(app: WavePttApp, service: PttForegroundService) {
    app.repo.myCallState.collect(CallStateCollector(service))
}
