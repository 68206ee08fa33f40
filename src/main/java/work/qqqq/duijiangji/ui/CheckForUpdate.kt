/*
 * Suspending check that asks the app API for the latest version. On both success and failure it
 * re-enables the button and restores its label with the current version. It then either swaps this
 * sheet for the update sheet or shows a toast.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import work.qqqq.duijiangji.WavePttApp

internal suspend fun checkForUpdate(
    app: WavePttApp, button: MaterialButton, curVerName: String, curVerCode: Int,
    dialog: BottomSheetDialog, activity: AppCompatActivity,
) {
    // runCatching routes any exception from the API call into the failure branch.
    runCatching { app.api.checkAppVersion() }
        .onSuccess { info ->
            button.isEnabled = true
            button.text = "检查更新（当前 v$curVerName）"
            // Only a strictly higher versionCode counts as an update; for example, server 12
            // against current 12 gives the up-to-date toast.
            if (info.versionCode > curVerCode) {
                dialog.dismiss()
                Dialogs.showUpdateAvailableSheet(activity, curVerName, info)
            } else {
                // A blank updatedAt adds nothing to the message.
                val updatedSuffix = if (info.updatedAt.isNotBlank()) " · 更新于 ${info.updatedAt}" else ""
                Toast.makeText(activity, "当前已是最新版本（v$curVerName$updatedSuffix）", Toast.LENGTH_LONG).show()
            }
        }
        .onFailure { e ->
            button.isEnabled = true
            button.text = "检查更新（当前 v$curVerName）"
            Toast.makeText(activity, "检查更新失败：${e.message ?: "请检查网络"}", Toast.LENGTH_SHORT).show()
        }
}
