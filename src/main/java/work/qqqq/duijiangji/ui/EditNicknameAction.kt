package work.qqqq.duijiangji.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import work.qqqq.duijiangji.WavePttApp

/**
 * Sends a new nickname to the API and stores the returned profile in the repository.
 */
internal suspend fun editNicknameAction(
  app: WavePttApp,
  newNickname: String,
  activity: AppCompatActivity
) {
  runCatching {
    val profile = app.api.updateNickname(newNickname)
    // The stored profile and the toast both use the nickname the server returned, not the value
    // typed in.
    app.repo.updateUserLocally(profile)
    Toast.makeText(
      activity,
      "网名已更新为「${profile.nickname}」",
      Toast.LENGTH_SHORT
    ).show()
  }.onFailure { e ->
    Toast.makeText(
      activity,
      "修改失败：${e.message}",
      Toast.LENGTH_SHORT
    ).show()
  }
}
