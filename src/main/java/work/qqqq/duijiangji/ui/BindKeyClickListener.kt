package work.qqqq.duijiangji.ui

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.materialswitch.MaterialSwitch

import work.qqqq.duijiangji.data.AppPrefs

/**
 * 按键绑定按钮（音量减、音量加、电源）的点击监听：把所捕获的 prefs、开关、界面、回调与文本视图连同被点击的视图
 * 一并交给 Dialogs 处理。
 */
class BindKeyClickListener(
    private val prefs: AppPrefs,
    private val swHwEnabled: MaterialSwitch,
    private val activity: AppCompatActivity,
    private val onChanged: () -> Unit,
    private val tvBoundKey: TextView,
) : View.OnClickListener {

    /**
     * The clicked view is forwarded with the captured state, so Dialogs.onBindKeyClick holds
     * all the binding logic.
     */
    override fun onClick(v: View) {
        Dialogs.onBindKeyClick(prefs, swHwEnabled, activity, onChanged, tvBoundKey, v)
    }

}
