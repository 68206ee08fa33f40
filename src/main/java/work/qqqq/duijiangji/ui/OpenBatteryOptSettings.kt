/*
 * Callable that opens the battery-optimization settings through Dialogs, then closes the bottom
 * sheet it was launched from.
 */
package work.qqqq.duijiangji.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class OpenBatteryOptSettings(
    private val activity: AppCompatActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        Dialogs.openBatteryOptSettings(activity); dialog.dismiss()
    }
}
