package work.qqqq.duijiangji.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import work.qqqq.duijiangji.WavePttApp

/**
 * Renames a group through the API, reloads the repository's groups, confirms with a toast, closes
 * the sheet and then calls onRenamed. If any step throws, btnSave gets back its enabled state and
 * label, and the error message is shown instead.
 */
internal suspend fun renameGroupAction(
  app: WavePttApp,
  groupId: String,
  newName: String,
  activity: AppCompatActivity,
  dialog: BottomSheetDialog,
  onRenamed: () -> Unit,
  btnSave : MaterialButton

) {
  runCatching {
    app.api.updateGroup(groupId, newName)
    app.repo.refreshGroups()
    Toast.makeText(
      activity,
      "群名已修改为「$newName」",
      Toast.LENGTH_SHORT
    ).show()
    // Dismissal and the callback happen only after the refresh has returned.
    dialog.dismiss()
    onRenamed()
  }.onFailure { e ->
    btnSave.isEnabled = true
    btnSave.text = "保存新群名"
    Toast.makeText(
      activity,
      "修改失败：${e.message}",
      Toast.LENGTH_SHORT
    ).show()
  }
}
