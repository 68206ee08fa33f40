/*
 * Submits a join note for one group and reacts to the outcome. The note, group id and button go to
 * Dialogs.submitJoin, and its completion callback decides whether to close the sheet.
 */
package work.qqqq.duijiangji.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import work.qqqq.duijiangji.data.GroupSearchResult

// 提交申请信后处理结果：加入成功则关闭弹窗并回调
internal class JoinWithNoteAction(
    private val activity: AppCompatActivity,
    private val item: GroupSearchResult,
    private val button: MaterialButton,
    private val dialog: BottomSheetDialog,
    private val onJoined: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(note: String) {
        // A false result leaves the sheet open and skips onJoined.
        Dialogs.submitJoin(activity, item.id, note, button) { joined ->
            if (joined) {
                dialog.dismiss()
                onJoined(item.id)
            }
        }
    }
}
