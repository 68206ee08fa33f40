/*
 * Ignores the emitted values and calls MainActivity.renderCallUi on every emission, so the
 * activity reads the current call state itself.
 */
package work.qqqq.duijiangji.ui

import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.GroupCallState
import work.qqqq.duijiangji.data.MyCallState

/** Re-renders the call UI whenever the call state changes. */
internal class CallStateCollector(private val activity: MainActivity) : FlowCollector<Triple<String?, Map<String, GroupCallState>, MyCallState>> {
    override suspend fun emit(value: Triple<String?, Map<String, GroupCallState>, MyCallState>) {
        activity.renderCallUi()
    }
}
