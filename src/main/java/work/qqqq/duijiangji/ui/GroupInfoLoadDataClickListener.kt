/*
 * Adapts a dialog button press to the top-level onDialogClick function. It stores only references,
 * so the views, switches and rows it forwards are the ones captured when it was built for one
 * group id and one member. Together with the density and the bottom sheet, they reach
 * onDialogClick alongside the dialog interface and the pressed button.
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
 * 群组详情底部抽屉中对话框按钮的点击监听：把所捕获的成员、视图、开关与抽屉
 * 连同对话框和所点按钮一并交给 onDialogClick 处理。
 */
class GroupInfoLoadDataClickListener(
    private val activity: AppCompatActivity, private val app: WavePttApp, private val groupId: String,
    private val member: GroupMember, private val nameView: TextView,
    private val codeView: TextView, private val descView: TextView,
    private val muteButton: MaterialButton, private val approvalSwitch: MaterialSwitch, private val muteSwitch: MaterialSwitch,
    private val adminRow: LinearLayout, private val muteRow: LinearLayout,
    private val kickView: TextView, private val leaveView: TextView,
    private val actionRow: LinearLayout, private val actionButton: MaterialButton,
    private val density: Float, private val dialog: BottomSheetDialog,
) : DialogInterface.OnClickListener {

    /**
     * w is the DialogInterface "which" value, either a button constant such as BUTTON_POSITIVE
     * (-1) or a list item index. It is passed through untouched for onDialogClick to interpret.
     */
    override fun onClick(di: DialogInterface, w: Int) {
        onDialogClick(activity, app, groupId, member, nameView, codeView, descView, muteButton, approvalSwitch, muteSwitch, adminRow, muteRow, kickView, leaveView, actionRow, actionButton, density, dialog, di, w)
    }

}
