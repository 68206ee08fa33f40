/*
 * Asks the system to exempt this app from battery optimization. If that request cannot be
 * launched, it falls back to the general battery-optimization list, and it closes the bottom sheet
 * either way.
 */
package work.qqqq.duijiangji.ui

import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class BatteryOptimizationAction(
    private val dialog: BottomSheetDialog,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            activity.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${activity.packageName}")
            })
        }.onFailure {
            // The fallback's own failure is also swallowed, so the dismiss below always runs.
            runCatching { activity.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
        dialog.dismiss()
    }
}
