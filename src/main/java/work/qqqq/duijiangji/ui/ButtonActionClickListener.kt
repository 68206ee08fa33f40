/*
 * Holds the button, group text, group id and sheet for one action button, and on click passes them
 * to Dialogs.onButtonActionClick.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import work.qqqq.duijiangji.WavePttApp

class ButtonActionClickListener(val button: MaterialButton, val activity: AppCompatActivity, val app: WavePttApp, val text: String, val groupId: Int, val dialog: BottomSheetDialog) : View.OnClickListener {
  override fun onClick(view: View) {
      // The listener keeps no state of its own, so one instance behaves the same for every click.
      Dialogs.onButtonActionClick(button, activity, app, text, groupId, dialog, view)
  }
}
