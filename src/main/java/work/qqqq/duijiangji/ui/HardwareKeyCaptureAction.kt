/*
 * Handles a captured hardware push-to-talk key code. It saves the code, turns the hardware key on
 * in prefs and in the switch, updates the bound-key label, refreshes the service keep-alive,
 * notifies the settings listener, closes the capture dialog and confirms with a toast.
 */
package work.qqqq.duijiangji.ui

import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.materialswitch.MaterialSwitch

import java.util.concurrent.atomic.AtomicReference

import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.service.PttForegroundService

internal class HardwareKeyCaptureAction(
    private val activity: AppCompatActivity,
    private val prefs: AppPrefs,
    private val swHwEnabled: MaterialSwitch,
    private val onSettingsChanged: () -> Unit,
    private val captureDialog: AtomicReference<AlertDialog?>,
    private val tvBoundKey: TextView,
) : (Int) -> Unit {
    override fun invoke(keyCode: Int) {
        // Every step touches views or shows a toast, so the work is posted to the UI thread
        // whatever thread the code arrives on.
        activity.runOnUiThread {
            prefs.hardwareKeyCode = keyCode
            prefs.hardwareKeyEnabled = true
            swHwEnabled.isChecked = true
            Dialogs.updateKeyLabel(tvBoundKey, prefs)
            PttForegroundService.refreshKeepAlive(activity)
            onSettingsChanged()
            captureDialog.get()?.dismiss()
            Toast.makeText(activity, "已捕获并绑定：${AppPrefs.keyCodeLabel(keyCode)}", Toast.LENGTH_SHORT).show()
        }
    }
}
