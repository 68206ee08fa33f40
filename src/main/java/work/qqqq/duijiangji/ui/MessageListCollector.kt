/*
 * Pushes each message snapshot into the adapter along with the playing message id, and toggles the
 * empty hint. It marks the group read on the server while the app is in the foreground, and
 * scrolls to the end when the list grows.
 */
package work.qqqq.duijiangji.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import work.qqqq.duijiangji.data.PlayingState
import work.qqqq.duijiangji.data.VoiceMessage

/** Applies the current message snapshot to UI and read markers. */
internal class MessageListCollector(private val activity: MainActivity) : FlowCollector<Triple<String?, List<VoiceMessage>, PlayingState>> {
    override suspend fun emit(value: Triple<String?, List<VoiceMessage>, PlayingState>) {
        val (groupId, messages, playing) = value
        // A null group id skips everything, including the lastMessageCount update.
        groupId ?: return
        val previousCount = activity.lastMessageCount
        activity.lastMessageCount = messages.size
        activity.messageAdapter.submitList(messages, playing.messageId)
        activity.binding.emptyMessagesHint.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        if (activity.app.repo.isAppInForeground && messages.isNotEmpty()) activity.app.repo.markGroupReadOnServer(groupId)
        // Growth is measured against the previous emission's size, so going from 4 to 5 messages
        // scrolls to index 4. Posting defers the scroll until after the adapter update.
        if (messages.isNotEmpty() && messages.size > previousCount) activity.binding.rvMessages.post { activity.binding.rvMessages.scrollToPosition(messages.lastIndex) }
    }
}

internal fun messagesCollector(activity: MainActivity) = MessageListCollector(activity)
