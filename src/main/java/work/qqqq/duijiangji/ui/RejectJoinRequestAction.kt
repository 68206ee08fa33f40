/*
 * Rejects a pending join request for a group, then updates cached group data, tells the user with
 * a short toast and redraws the open group sheet.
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

// Rejects the request, refreshes groups and reloads the group sheet; a failure shows its message.
internal suspend fun rejectJoinRequest(
    app: WavePttApp,
    groupId: String,
    joinRequest: JoinRequestItem,
    activity: AppCompatActivity,
    tvName: TextView, tvCode: TextView, tvDesc: TextView,
    btnCopy: MaterialButton, btnSetPrimary: MaterialButton,
    tvMyGroupNickHint: TextView, btnEditMyGroupNick: MaterialButton,
    btnModeIntercom: MaterialButton, btnModeNormal: MaterialButton,
    btnEditGroupName: TextView, swRequireApproval: MaterialSwitch,
    requestsContainer: LinearLayout, sectionRequests: LinearLayout, tvRequestsTitle: TextView,
    tvMembersTitle: TextView, membersContainer: LinearLayout,
    btnDanger: MaterialButton, tvPrimaryHint: TextView, tvModeDesc: TextView,
    dp: Float, dialog: BottomSheetDialog,
) {
    // Steps run in order and stop at the first exception, so a failed API call or refresh shows
    // its message instead of the confirmation and leaves the sheet unchanged.
    runCatching {
        app.api.rejectJoinRequest(groupId, joinRequest.id)
        // Refreshed only after the server call returns, so the repository is never updated for a
        // rejection that failed.
        app.repo.refreshGroups()
        // Shown before the reload, so the user still sees it if reloading the sheet throws.
        Toast.makeText(activity, "已拒绝申请", Toast.LENGTH_SHORT).show()
        Dialogs.loadData(activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom, btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog)
    }.onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
