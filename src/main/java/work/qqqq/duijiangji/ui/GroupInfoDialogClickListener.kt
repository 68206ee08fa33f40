/*
 * A dialog button listener for a single group member's dialog in the group info panel. It holds no
 * logic of its own. At construction it captures the panel's views, the member and the enclosing
 * bottom sheet, and each click hands all of them, plus the dialog and the button id, to
 * GroupInfoLoadData.handleDialogClick. These references are kept as long as the listener lives, so
 * it should be built only once the panel views exist. Build one per member, since the member is
 * fixed.
 */
package work.qqqq.duijiangji.ui

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.GroupMember

/**
 * 群信息面板：针对某个成员的对话框按钮点击
 */
class GroupInfoDialogClickListener(
    private val activity: AppCompatActivity,
    private val app: WavePttApp,
    private val groupId: String,
    private val member: GroupMember,
    private val tvGroupName: TextView,
    private val tvInviteCode: TextView,
    private val tvMemberCount: TextView,
    private val btnInvite: MaterialButton,
    private val btnCopyInvite: MaterialButton,
    private val tvNotifyLabel: TextView,
    private val btnNotifyText: MaterialButton,
    private val btnNotifyVoice: MaterialButton,
    private val btnNotifyNone: MaterialButton,
    private val tvVerifyLabel: TextView,
    private val switchRequireApproval: MaterialSwitch,
    private val inviteLinksContainer: LinearLayout,
    private val membersContainer: LinearLayout,
    private val tvDisplayNameLabel: TextView,
    private val etDisplayName: TextView,
    private val displayNameContainer: LinearLayout,
    private val btnSaveDisplayName: MaterialButton,
    private val tvBikeNavLabel: TextView,
    private val tvBikeNavHint: TextView,
    private val dp: Float,
    private val sheetDialog: BottomSheetDialog,
) : DialogInterface.OnClickListener {
    /**
     * Under the DialogInterface contract, which is either a negative BUTTON_* constant for the
     * positive, negative or neutral button, or a list item position.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Forwards every captured field in constructor order, then appends the clicked dialog and
        // which last. That lets the handler tell which button was pressed and close or update the
        // dialog and the sheet.
        GroupInfoLoadData.handleDialogClick(
            activity, app, groupId, member, tvGroupName, tvInviteCode, tvMemberCount,
            btnInvite, btnCopyInvite, tvNotifyLabel, btnNotifyText, btnNotifyVoice, btnNotifyNone,
            tvVerifyLabel, switchRequireApproval, inviteLinksContainer, membersContainer,
            tvDisplayNameLabel, etDisplayName, displayNameContainer, btnSaveDisplayName, tvBikeNavLabel, tvBikeNavHint,
            dp, sheetDialog, dialog, which,
        )
    }
}
