/*
 * Forwards a confirm click to Dialogs.onConfirmClick, passing along the stored group id, sheet, app
 * and onRenamed callback with the clicked view.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import work.qqqq.duijiangji.WavePttApp

class ConfirmClickListener(val activity: AppCompatActivity, val app: WavePttApp, val groupId: String, val dialog: BottomSheetDialog, val onRenamed: () -> Unit) : View.OnClickListener {
  override fun onClick(view: View) {
      Dialogs.onConfirmClick(activity, app, groupId, dialog, onRenamed, view)
  }
}
