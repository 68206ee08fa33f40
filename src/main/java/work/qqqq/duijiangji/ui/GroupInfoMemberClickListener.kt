/*
 * A click listener for the display name area of the group info panel. It holds the label, the edit
 * button and the save button, and every click goes to GroupInfoLoadData.handleMemberClick.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import work.qqqq.duijiangji.WavePttApp

/**
 * 群信息面板：昵称区域的按钮点击
 */
class GroupInfoMemberClickListener(
    private val activity: AppCompatActivity,
    private val tvDisplayNameLabel: TextView,
    private val btnEditDisplayName: MaterialButton,
    private val btnSaveDisplayName: MaterialButton,
    private val app: WavePttApp,
    private val groupId: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Arguments keep the constructor's order, with the clicked view v appended last. One
        // listener can then serve both the edit and the save buttons.
        GroupInfoLoadData.handleMemberClick(
            activity, tvDisplayNameLabel, btnEditDisplayName, btnSaveDisplayName,
            app, groupId, v,
        )
    }
}
