/*
 * Kicks a member from a group through the API, then rebuilds the open group sheet through
 * Dialogs.loadData using the same widgets.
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

// Removes the member and reloads the group sheet; a failure shows its message.
internal suspend fun kickMember(
    app: WavePttApp,
    groupId: String,
    member: GroupMember,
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
    // Any exception ends the steps and shows its message in a toast.
    runCatching {
        // If this throws, loadData is skipped and the sheet's views stay as they were.
        app.api.removeOrLeaveMember(groupId, member.id)
        // All widgets, dp and the dialog pass straight through, so loadData refills the sheet
        // already on screen.
        Dialogs.loadData(activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom, btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog)
    }.onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
