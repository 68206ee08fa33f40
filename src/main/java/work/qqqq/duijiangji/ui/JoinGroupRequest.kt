/*
 * Suspending join request that sends the group id and note, then toasts the server's message. It
 * reports through onDone whether the join took effect immediately or is waiting for approval.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import work.qqqq.duijiangji.WavePttApp

internal suspend fun joinGroupRequest(
    app: WavePttApp, groupId: String, note: String,
    activity: AppCompatActivity, onDone: (joined: Boolean) -> Unit,
    button: MaterialButton,
) {
    runCatching {
        val (status, message) = app.api.joinGroup(groupId, note)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // Any status other than "joined" is treated as pending: the button is relabelled and given
        // a fixed background color, and onDone receives false.
        if (status != "joined") {
            button.text = "待审批"
            button.setBackgroundColor(Color.parseColor("#334155"))
            onDone(false)
        } else {
            // The refresh completes before selection, so the group is selected against the updated
            // group list.
            app.repo.refreshGroups()
            app.repo.selectGroup(groupId)
            onDone(true)
        }
    }.onFailure { e ->
        button.isEnabled = true
        Toast.makeText(activity, "申请失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
