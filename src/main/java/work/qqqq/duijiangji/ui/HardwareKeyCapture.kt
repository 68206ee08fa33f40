/*
 * Callback that receives a captured key code. On the UI thread it closes the pending capture
 * dialog. It then hands the code, the binding widgets and the three colors to
 * Dialogs.selectHardwareKey, along with a confirmation message.
 */
package work.qqqq.duijiangji.ui

import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import java.util.concurrent.atomic.AtomicReference

import work.qqqq.duijiangji.data.AppPrefs

internal class HardwareKeyCapture(
    private val activity: AppCompatActivity,
    private val captureDialog: AtomicReference<AlertDialog?>,
    private val prefs: AppPrefs,
    private val swHwEnabled: MaterialSwitch,
    private val onSettingsChanged: () -> Unit,
    private val tvBoundKey: TextView,
    private val btnVolDown: MaterialButton,
    private val btnVolUp: MaterialButton,
    private val btnPower: MaterialButton,
    private val btnCustom: MaterialButton,
    private val accent: Int,
    private val inactiveText: Int,
    private val strokeColor: Int,
) : (Int) -> Unit {
    override fun invoke(keyCode: Int) {
        // The dialog and views are touched only on the main thread, so the whole step is posted
        // there whatever thread delivers the key.
        activity.runOnUiThread {
            captureDialog.get()?.dismiss()
            Dialogs.selectHardwareKey(
                prefs, swHwEnabled, activity, onSettingsChanged, tvBoundKey,
                btnVolDown, btnVolUp, btnPower, btnCustom,
                accent, inactiveText, strokeColor, keyCode,
                "已捕获并绑定：${AppPrefs.keyCodeLabel(keyCode)}",
            )
        }
    }
}
