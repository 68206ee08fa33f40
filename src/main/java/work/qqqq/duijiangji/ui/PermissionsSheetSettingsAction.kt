/*
 * Opens notification settings, then dismisses the permissions sheet.
 */
package work.qqqq.duijiangji.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Implementing the function type lets an instance be passed wherever a () -> Unit is expected.
 */
internal class PermissionsSheetSettingsAction(
    private val activity: AppCompatActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        Dialogs.openNotificationSettings(activity)
        dialog.dismiss()
    }
}
