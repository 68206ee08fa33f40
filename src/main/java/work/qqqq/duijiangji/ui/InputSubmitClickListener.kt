/*
 * Adapts a click on the input sheet's submit view into a call to Dialogs.onInputSubmitClick,
 * carrying the text field, sheet, layout and callback captured at construction.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import work.qqqq.duijiangji.WavePttApp

class InputSubmitClickListener(val text: TextInputEditText, val activity: AppCompatActivity, val textView: TextView, val layout: LinearLayout, val app: WavePttApp, val dialog: BottomSheetDialog, val function: (String) -> Unit) : View.OnClickListener {
  override fun onClick(view: View) {
      // No logic lives here, so the clicked view is handed over unchanged alongside every stored
      // value.
      Dialogs.onInputSubmitClick(text, activity, textView, layout, app, dialog, function, view)
  }
}
