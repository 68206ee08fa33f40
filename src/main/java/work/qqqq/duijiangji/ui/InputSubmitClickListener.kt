/*
 * Adapts a click on the search sheet's search button into a call to Dialogs.onInputSubmitClick,
 * carrying the query field, hint, result rows, sheet and callback captured at construction.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import work.qqqq.duijiangji.WavePttApp

class InputSubmitClickListener(val etQuery: TextInputEditText, val activity: AppCompatActivity, val tvHint: TextView, val container: LinearLayout, val app: WavePttApp, val dialog: BottomSheetDialog, val onJoined: (String) -> Unit) : View.OnClickListener {
  override fun onClick(view: View) {
      // No logic lives here, so the clicked view is handed over unchanged alongside every stored
      // value.
      Dialogs.onInputSubmitClick(etQuery, activity, tvHint, container, app, dialog, onJoined, view)
  }
}
