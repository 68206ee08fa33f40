/*
 * Approves a pending join request on the server, refreshes the cached group list, confirms with a
 * toast, and then repopulates the group-info sheet through showGroupInfoSheetLoadData. Every step
 * runs inside one runCatching block, so an exception at any point skips all the steps after it
 * and shows its message.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.ui.Dialogs.showGroupInfoSheetLoadData
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.JoinRequestItem

/**
 * Most parameters are the sheet's existing views, forwarded unchanged so the reload can refill
 * them in place. dp and dialog are forwarded the same way.
 */
internal suspend fun approveJoinRequest(
    app: WavePttApp,
    groupId: String,
    item: JoinRequestItem,
    activity: AppCompatActivity,
    tvName: TextView,
    tvCode: TextView,
    tvDesc: TextView,
    btnCopy: MaterialButton,
    btnSetPrimary: MaterialButton,
    tvMyGroupNickHint: TextView,
    btnEditMyGroupNick: MaterialButton,
    btnModeIntercom: MaterialButton,
    btnModeNormal: MaterialButton,
    btnEditGroupName: TextView,
    swRequireApproval: MaterialSwitch,
    requestsContainer: LinearLayout,
    sectionRequests: LinearLayout,
    tvRequestsTitle: TextView,
    tvMembersTitle: TextView,
    membersContainer: LinearLayout,
    btnDanger: MaterialButton,
    tvPrimaryHint: TextView,
    tvModeDesc: TextView,
    dp: Float,
    dialog: BottomSheetDialog
) {
    runCatching {
        app.api.approveJoinRequest(groupId, item.id)
        // This runs only after the approval call returns, so a server rejection also skips the
        // refresh, the toast and the reload.
        app.repo.refreshGroups()
        // The toast shows the nickname of the person whose request was approved.
        Toast.makeText(activity, "已同意 ${item.nickname} 加入", Toast.LENGTH_SHORT).show()
        // Reload the sheet's contents
        showGroupInfoSheetLoadData(
            activity,
            app,
            groupId,
            tvName,
            tvCode,
            tvDesc,
            btnCopy,
            btnSetPrimary,
            tvMyGroupNickHint,
            btnEditMyGroupNick,
            btnModeIntercom,
            btnModeNormal,
            btnEditGroupName,
            swRequireApproval,
            requestsContainer,
            sectionRequests,
            tvRequestsTitle,
            tvMembersTitle,
            membersContainer,
            btnDanger,
            tvPrimaryHint,
            tvModeDesc,
            dp,
            dialog
        )
    }.onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
