/*
 * Rejects one pending join request, then refreshes the repository's group list, shows a
 * confirmation toast and rebuilds the open group-detail sheet through Dialogs.loadData. The steps
 * run one after another in the caller's coroutine.
 */
package work.qqqq.duijiangji.ui

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.JoinRequestItem

/** 拒绝加入申请并刷新群详情。 */
internal suspend fun rejectJoinRequestAndRefresh(
    app: WavePttApp,
    groupId: String,
    item: JoinRequestItem,
    activity: AppCompatActivity,
    tvName: TextView,
    tvCode: TextView,
    tvDesc: TextView,
    btnCopy: MaterialButton,
    swMuted: MaterialSwitch,
    swRequireApproval: MaterialSwitch,
    requestsContainer: LinearLayout,
    sectionRequests: LinearLayout,
    tvRequestsTitle: TextView,
    tvMembersTitle: TextView,
    membersContainer: LinearLayout,
    btnDanger: MaterialButton,
    dp: Float,
    dialog: BottomSheetDialog,
) {
    // An error from any step ends the steps; a failed rejection shows its message and leaves the
    // dialog as it was.
    runCatching {
        // The request is identified by the group id plus the request item's id.
        app.api.rejectJoinRequest(groupId, item.id)
        // If this refresh throws, the rejection has already been sent, but the failure toast is
        // shown instead of the confirmation.
        app.repo.refreshGroups()
        Toast.makeText(activity, "已拒绝申请", Toast.LENGTH_SHORT).show()
        // Reloading last means the views are refilled only after the repository refresh has
        // finished.
        Dialogs.loadData(
            activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, swMuted,
            swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle,
            tvMembersTitle, membersContainer, btnDanger, dp, dialog,
        )
    }.onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
