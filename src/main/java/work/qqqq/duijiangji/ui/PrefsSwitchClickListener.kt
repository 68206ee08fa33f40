package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.materialswitch.MaterialSwitch

import work.qqqq.duijiangji.data.AppPrefs

/**
 * 设置开关的点击监听：把所捕获的 prefs、开关、界面、回调与文本视图连同被点击的视图
 * 一并交给 Dialogs 处理。
 */
class PrefsSwitchClickListener(
    private val prefs: AppPrefs,
    private val toggle: MaterialSwitch,
    private val activity: AppCompatActivity,
    private val onChanged: () -> Unit,
    private val textView: TextView,
) : View.OnClickListener {

    /**
     * The clicked view is forwarded with the captured state, so Dialogs.onPrefsToggleClick holds
     * all the toggle logic.
     */
    override fun onClick(v: View) {
        Dialogs.onPrefsToggleClick(prefs, toggle, activity, onChanged, textView, v)
    }

}
