/*
 * A click listener for group summary actions in the group info panel. It captures the summary, the
 * action button and the info text, then forwards them to GroupInfoLoadData.handleSummaryClick.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.GroupSummary

/**
 * 群信息面板：与群概要相关的按钮点击
 */
class GroupInfoSummaryClickListener(
    private val app: WavePttApp,
    private val groupId: String,
    private val activity: AppCompatActivity,
    private val summary: GroupSummary,
    private val actionButton: MaterialButton,
    private val infoText: TextView,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Passes the clicked view v along with the captured arguments. The handler therefore
        // receives the view that was tapped, not only actionButton.
        GroupInfoLoadData.handleSummaryClick(
            app, groupId, activity, summary, actionButton, infoText, v,
        )
    }
}
