/*
 * After every call-state emission, pauses the silent loop track during a call, resumes it
 * otherwise, and refreshes the foreground notification.
 */
package work.qqqq.duijiangji.service

internal class CallStateCollector(private val service: PttForegroundService) : kotlinx.coroutines.flow.FlowCollector<work.qqqq.duijiangji.data.MyCallState> {
    override suspend fun emit(state: work.qqqq.duijiangji.data.MyCallState) {
        if (state.isInCall) service.pauseSilentLoopTrack() else service.resumeSilentLoopTrack()
        service.updateForegroundNotification()
    }
}
