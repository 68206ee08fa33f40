/*
 * Sends a new nickname to the server, then stores and shows the profile the server returns.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import work.qqqq.duijiangji.WavePttApp

/** 修改呼号：调用 API 更新昵称并同步到本地。 */
internal suspend fun editNickname(app: WavePttApp, nick: String, activity: AppCompatActivity) {
    try {
        // Local state changes only after this call returns, so a failed request leaves the stored
        // profile as it was.
        val profile = app.api.updateNickname(nick)
        app.repo.updateUserLocally(profile)
        Toast.makeText(activity, "呼号已更新为「${profile.nickname}」", Toast.LENGTH_SHORT).show()
    } catch (t: Throwable) { Toast.makeText(activity, "修改失败：${t.message}", Toast.LENGTH_SHORT).show() }
}
