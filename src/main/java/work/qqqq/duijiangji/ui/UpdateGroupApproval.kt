package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import work.qqqq.duijiangji.WavePttApp

internal suspend fun setRequireApproval(app: WavePttApp, groupId: String, checked: Boolean, activity: AppCompatActivity) {
    // The toast appears only after the server call returns; a failed update shows its message
    // instead.
    runCatching {
        app.api.updateGroup(groupId, requireApproval = checked)
        Toast.makeText(activity, if (checked) "已开启进群审批" else "已关闭进群审批（搜群号可直接加入）", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(activity, "设置失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
