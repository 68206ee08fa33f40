/*
 * Works as a callback that rebuilds a group info sheet's contents. It keeps the app, activity,
 * group id, dialog and all sheet widgets, and sends them unchanged to
 * Dialogs.showGroupInfoSheetLoadData on every invocation. Nothing happens until invoke is called.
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
 * The fields are read-only, so repeated invocations always target the widgets captured when this
 * object was built.
 */
private class GroupInfoSheetRefreshAction(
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
        // The argument order must match the callee position by position, since several adjacent
        // TextView and MaterialButton parameters could be swapped without a type error.
        Dialogs.showGroupInfoSheetLoadData(activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom, btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog)
    }
}
