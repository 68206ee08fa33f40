/*
 * Creates a group through the API, reloads the repository's groups, selects the new group, closes
 * the sheet, shows its group code and passes the created group to onCreated. runCatching wraps
 * every step, so an exception from the API or the repository calls skips the rest and runs the
 * failure branch instead.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.GroupSummary

internal suspend fun createGroupSheetAction(app: WavePttApp,
    name: String,
    desc: String,
    swApproval: MaterialSwitch,
    dialog: BottomSheetDialog,
    activity: AppCompatActivity,
    onCreated: (GroupSummary) -> Unit,
    btnCreate:MaterialButton

) {
        runCatching {
          val g = app.api.createGroup(name, desc, swApproval.isChecked)
          // The list is reloaded before the new id is selected.
          app.repo.refreshGroups()
          app.repo.selectGroup(g.id)
          // The sheet is dismissed only on success, so it stays open after a failure and the user
          // can try again.
          dialog.dismiss()
          Toast.makeText(
            activity,
            "群已创建，群号：${g.groupCode}",
            Toast.LENGTH_LONG
          ).show()
          onCreated(g)
        }.onFailure { e ->
          btnCreate.isEnabled = true
          btnCreate.text = "立即创建群"
          Toast.makeText(
            activity,
            "创建失败：${e.message}",
            Toast.LENGTH_SHORT
          )
            .show()
        }
}
