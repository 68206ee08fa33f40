/*
 * Collects nullable profile emissions and writes the nickname, a fixed subtitle, an avatar
 * character and an oval avatar background onto MainActivity's binding views.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.UserProfile

/** Applies the user profile to the nickname and avatar views. */
internal class ProfileCollector(private val activity: MainActivity) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        // A null profile leaves every view as it was.
        value?.let { profile ->
            activity.binding.tvMyNickname.text = profile.nickname
            activity.binding.tvMyShortId.text = "\u70b9\u51fb\u4fee\u6539\u7f51\u540d"
            activity.binding.tvMyAvatar.text = Dialogs.avatarChar(profile.nickname, "\u6211")
            activity.binding.tvMyAvatar.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // If avatarColor cannot be parsed, a fixed default color is used instead of
                // throwing.
                setColor(runCatching { Color.parseColor(profile.avatarColor) }.getOrDefault(Color.parseColor("#FF6B2B")))
            }
        }
    }
}

internal fun userCollector(activity: MainActivity) = ProfileCollector(activity)
