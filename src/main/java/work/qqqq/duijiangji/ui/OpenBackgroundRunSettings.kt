/*
 * Callable that, when invoked, opens the background-run settings through Dialogs and then
 * dismisses the bottom sheet that offered it.
 */
package work.qqqq.duijiangji.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class OpenBackgroundRunSettings(
    private val activity: AppCompatActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        Dialogs.openBackgroundRunSettings(activity); dialog.dismiss()
    }
}
