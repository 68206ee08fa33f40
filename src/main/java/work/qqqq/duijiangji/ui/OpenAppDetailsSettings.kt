/*
 * Callable that opens the app-details settings through Dialogs, passing false as the second
 * argument, then dismisses its bottom sheet.
 */
package work.qqqq.duijiangji.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class OpenAppDetailsSettings(
    private val activity: AppCompatActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        Dialogs.openAppDetailsSettings(activity, false); dialog.dismiss()
    }
}
