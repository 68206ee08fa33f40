package work.qqqq.duijiangji.ui

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.UiEvent

/**
 * Turns each UiEvent from the flow into user feedback. Plain toast events show their own message.
 * The three join-request outcomes get long toasts naming the group, and new requests also name the
 * applicant. A missing microphone permission shows a short toast and then asks the activity to
 * request permissions.
 */
private class MainActivityUiEventCollector(private val activity: MainActivity) : FlowCollector<UiEvent> {
    override suspend fun emit(e: UiEvent) {
        when (e) {
            is UiEvent.Toast -> Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            is UiEvent.JoinRequestReceived -> Toast.makeText(
                activity,
                "新入群申请：${e.applicantName} 申请加入「${e.groupName}」",
                Toast.LENGTH_LONG,
            ).show()
            is UiEvent.JoinRequestApproved -> Toast.makeText(
                activity,
                "已通过审批加入「${e.groupName}」",
                Toast.LENGTH_LONG,
            ).show()
            is UiEvent.JoinRequestRejected -> Toast.makeText(
                activity,
                "入群申请「${e.groupName}」未通过",
                Toast.LENGTH_LONG,
            ).show()
            is UiEvent.NeedMicPermission -> {
                Toast.makeText(activity, "请先授予麦克风录音权限", Toast.LENGTH_SHORT).show()
                // The toast is shown first, then the activity's permission request runs.
                activity.requestCorePermissionsIfNeeded()
            }
        }
    }
}
