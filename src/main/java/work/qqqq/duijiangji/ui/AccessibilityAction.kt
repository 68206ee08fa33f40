/*
 * Opens the system accessibility settings screen and then closes the bottom sheet; a failed launch
 * is ignored, so the sheet still closes.
 */
package work.qqqq.duijiangji.ui

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class AccessibilityAction(
    private val dialog: BottomSheetDialog,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        runCatching { activity.startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        dialog.dismiss()
    }
}
