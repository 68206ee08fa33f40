package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import work.qqqq.duijiangji.WavePttApp

internal suspend fun setRequireApproval(app: WavePttApp, groupId: String, checked: Boolean, activity: AppCompatActivity) {
    // Any exception from the update is caught silently, and the toast appears only after the
    // server call returns.
    runCatching {
        app.api.updateGroup(groupId, requireApproval = checked)
        Toast.makeText(activity, if (checked) "已开启进群审批" else "已关闭进群审批（搜群号可直接加入）", Toast.LENGTH_SHORT).show()
    }
}
