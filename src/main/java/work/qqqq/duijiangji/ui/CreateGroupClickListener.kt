/*
 * Wires the create-channel sheet's button to Dialogs.onCreateClick by holding the name and
 * description inputs, the sheet layout, the app, the dialog and the completion callback until the
 * button is pressed.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText

import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.GroupSummary

/**
 * 创建频道抽屉中按钮的点击监听：把所捕获的输入框、界面、视图、应用、抽屉与创建完成回调
 * 连同被点击的视图一并交给 Dialogs 处理。
 */
class CreateGroupClickListener(
    private val etName: TextInputEditText,
    private val activity: AppCompatActivity,
    private val etDesc: TextView,
    private val sheet: LinearLayout,
    private val app: WavePttApp,
    private val dialog: BottomSheetDialog,
    private val onCreated: (GroupSummary) -> Unit,
) : View.OnClickListener {

    /**
     * No logic lives here; the captured references and the clicked view pass through unchanged.
     */
    override fun onClick(v: View) {
        Dialogs.onCreateClick(etName, activity, etDesc, sheet, app, dialog, onCreated, v)
    }

}
