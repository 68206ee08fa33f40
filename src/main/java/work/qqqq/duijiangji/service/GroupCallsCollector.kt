/*
 * Refreshes the foreground notification on every emission of the per-group call map; the map's
 * contents are never read.
 */
package work.qqqq.duijiangji.service

internal class GroupCallsCollector(private val service: PttForegroundService) :
    kotlinx.coroutines.flow.FlowCollector<Map<String, work.qqqq.duijiangji.data.GroupCallState>> {
    override suspend fun emit(map: Map<String, work.qqqq.duijiangji.data.GroupCallState>) {
        service.updateForegroundNotification()
    }
}
