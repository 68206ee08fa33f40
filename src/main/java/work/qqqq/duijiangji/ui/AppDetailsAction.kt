/*
 * Opens the system app-details settings page for this app's own package, ignores any launch
 * failure, and then dismisses the bottom sheet that offered the choice.
 */
package work.qqqq.duijiangji.ui

import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class AppDetailsAction(
    private val dialog: BottomSheetDialog,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            activity.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package: URI names this app as the one whose details page opens.
                data = Uri.parse("package:${activity.packageName}")
            })
        }
        dialog.dismiss()
    }
}
