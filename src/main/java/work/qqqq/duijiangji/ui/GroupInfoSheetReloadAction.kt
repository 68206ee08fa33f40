/*
 * Holds the app, activity, group id and every widget of a group info bottom sheet, and passes them
 * all to Dialogs.showGroupInfoSheetLoadData each time the object is called as a no-argument
 * function. Construction does no work, so one instance can be invoked repeatedly.
 */
package work.qqqq.duijiangji.ui

import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import work.qqqq.duijiangji.WavePttApp

/**
 * Private to this file; each argument is stored once and never reassigned, so every call passes
 * the same views and dialog.
 */
private class GroupInfoSheetReloadAction(
    private val activity: AppCompatActivity,
    private val app: WavePttApp,
    private val groupId: String,
    private val tvName: TextView,
    private val tvCode: TextView,
    private val tvDesc: TextView,
    private val btnCopy: MaterialButton,
    private val btnSetPrimary: MaterialButton,
    private val tvMyGroupNickHint: TextView,
    private val btnEditMyGroupNick: MaterialButton,
    private val btnModeIntercom: MaterialButton,
    private val btnModeNormal: MaterialButton,
    private val btnEditGroupName: TextView,
    private val swRequireApproval: MaterialSwitch,
    private val requestsContainer: LinearLayout,
    private val sectionRequests: LinearLayout,
    private val tvRequestsTitle: TextView,
    private val tvMembersTitle: TextView,
    private val membersContainer: LinearLayout,
    private val btnDanger: MaterialButton,
    private val tvPrimaryHint: TextView,
    private val tvModeDesc: TextView,
    private val dp: Float,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed positionally in constructor order, and many neighbours share a
        // type, so a reordered parameter would still compile but wire the wrong view.
        Dialogs.showGroupInfoSheetLoadData(activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom, btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog)
    }
}
