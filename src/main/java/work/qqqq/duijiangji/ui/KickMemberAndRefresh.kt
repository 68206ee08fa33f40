/*
 * Removes one member from a group, then rebuilds the group-detail bottom sheet by passing every
 * view it was given to Dialogs.loadData. The two calls run in order inside the caller's coroutine,
 * so the reload only starts after the removal call returns normally.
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
import work.qqqq.duijiangji.data.GroupMember

/** 踢出群成员并刷新群详情。 */
internal suspend fun kickMemberAndRefresh(
    app: WavePttApp,
    groupId: String,
    member: GroupMember,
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
    // If the removal throws, the dialog is not reloaded and the failure's message is shown.
    runCatching {
        // The member's id is sent together with the group id; no local list is edited here.
        app.api.removeOrLeaveMember(groupId, member.id)
        // The same views are reused in the same order that loadData expects, so it refills the
        // open dialog rather than opening a new one.
        Dialogs.loadData(
            activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, swMuted,
            swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle,
            tvMembersTitle, membersContainer, btnDanger, dp, dialog,
        )
    }.onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
