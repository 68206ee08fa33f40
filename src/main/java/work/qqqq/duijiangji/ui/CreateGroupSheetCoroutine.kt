/*
 * Runs as a suspend function, so it must be launched from a coroutine. It touches btnCreate only
 * on the failure path, restoring its enabled state and label; on success the sheet closes instead.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.GroupSummary

/** 创建频道 → 刷新分组 → 选中新频道 → 关闭抽屉 → 提示并回调 onCreated（失败：恢复按钮 + Toast）。 */
internal suspend fun createGroupFromSheet(
    app: WavePttApp, name: String, desc: String,
    swApproval: MaterialSwitch,
    dialog: BottomSheetDialog, activity: AppCompatActivity,
    onCreated: (GroupSummary) -> Unit, btnCreate: MaterialButton,
) {
    // Throwable is caught, so a failure at any step lands in the same recovery path, including a
    // failed refresh or select after the server has created the group.
    try {
        val summary = app.api.createGroup(
            name, desc, swApproval.isChecked,
        )
        // Refreshing first loads the new group into the repository before it is selected by id.
        app.repo.refreshGroups()
        app.repo.selectGroup(summary.id)
        dialog.dismiss()
        Toast.makeText(activity, "频道已创建，群组号：${summary.groupCode}", Toast.LENGTH_LONG).show()
        onCreated(summary)
    } catch (t: Throwable) {
        // Re-enable the button so the user can try again.
        btnCreate.isEnabled = true
        btnCreate.text = "立即创建频道"
        Toast.makeText(activity, "创建失败：${t.message}", Toast.LENGTH_SHORT).show()
    }
}
