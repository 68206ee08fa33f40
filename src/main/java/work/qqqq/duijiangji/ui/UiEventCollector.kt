/*
 * Turns each UiEvent into feedback on the activity. Plain messages and join-request outcomes
 * become toasts. A missing mic permission gives a toast followed by the activity's permission
 * request. Join-request toasts use the long duration, and any other event type is ignored.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.UiEvent

/** Routes [UiEvent]s to toasts and permission requests on the hosting activity. */
internal class UiEventCollector(
    private val activity: MainActivity,
) : FlowCollector<UiEvent> {

    override suspend fun emit(value: UiEvent) {
        when (value) {
            is UiEvent.Toast ->
                Toast.makeText(activity, value.message, Toast.LENGTH_SHORT).show()
            is UiEvent.NeedMicPermission -> {
                Toast.makeText(activity, "请先授予麦克风录音权限", Toast.LENGTH_SHORT).show()
                // Called after the toast is queued, so the user sees why the permission prompt
                // appears.
                activity.requestCorePermissionsIfNeeded()
            }
            is UiEvent.JoinRequestReceived ->
                Toast.makeText(
                    activity,
                    "新入群申请：${value.applicantName} 申请加入「${value.groupName}」",
                    Toast.LENGTH_LONG,
                ).show()
            is UiEvent.JoinRequestApproved ->
                Toast.makeText(activity, "已通过审批加入「${value.groupName}」", Toast.LENGTH_LONG).show()
            is UiEvent.JoinRequestRejected ->
                Toast.makeText(activity, "入群申请「${value.groupName}」未通过", Toast.LENGTH_LONG).show()
            else -> {}
        }
    }
}

internal fun uiEventCollector(activity: MainActivity) = UiEventCollector(activity)
