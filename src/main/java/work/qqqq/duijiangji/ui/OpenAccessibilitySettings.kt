/*
 * Callable that opens the accessibility settings through Dialogs and then dismisses the bottom
 * sheet that offered the action.
 */
package work.qqqq.duijiangji.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class OpenAccessibilitySettings(
    private val activity: AppCompatActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        Dialogs.openAccessibilitySettings(activity); dialog.dismiss()
    }
}
