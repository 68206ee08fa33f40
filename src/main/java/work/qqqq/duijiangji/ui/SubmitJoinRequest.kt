/*
 * Sends a group join request and shows the reply message. A "joined" status refreshes the groups,
 * selects the new one and reports success, while any other status marks the button as pending
 * approval and reports false.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import work.qqqq.duijiangji.WavePttApp

internal suspend fun submitJoinRequest(
    app: WavePttApp,
    groupId: String,
    note: String,
    activity: AppCompatActivity,
    onDone: (success: Boolean) -> Unit,
    btn: MaterialButton,
) {
    try {
        val (status, msg) = app.api.joinGroup(groupId, note)
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        if (status == "joined") {
            app.repo.refreshGroups()
            app.repo.selectGroup(groupId)
            onDone(true)
        } else {
            btn.text = "待审批"
            btn.setBackgroundColor(Color.parseColor("#334155"))
            onDone(false)
        }
    } catch (e: Throwable) {
        btn.isEnabled = true
        Toast.makeText(activity, "申请失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
