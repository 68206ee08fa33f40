/*
 * These Robolectric tests cover the message list. They play and stop a voice from its bubble, copy
 * a transcript that the server pushes, and load older pages by pulling down. The bubble views are
 * found through the RecyclerView's view holder for an adapter position, and the waveform's private
 * animator shows whether it is animating. pull performs a full swipe gesture on the refresh
 * layout, then ends the spinner's settling by hand so that the refresh runs.
 */
package work.qqqq.duijiangji.ui

import android.content.ClipboardManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.TalkHub
import work.qqqq.duijiangji.R

/** The message list: play/stop and copy, older pages. */
@RunWith(RobolectricTestRunner::class)
class MessageListTest {
    /**
     * Null when no view holder is bound at that position yet, so callers can retry while pumping.
     */
    private fun <T : View> Scene.inBubble(position: Int, id: Int): T? =
        b.rvMessages.findViewHolderForAdapterPosition(position)?.itemView?.findViewById(id)

    /**
     * A non-null private animator means the waveform of the bubble at position 1 is animating.
     */
    private fun Scene.waveAnimating() = VoiceWaveformView::class.java.getDeclaredField("animator")
        .apply { isAccessible = true }.get(inBubble<View>(1, R.id.voiceWave)) != null

    @Test
    fun playAndStopAMessageFromTheListAndCopyItsText() {
        var mid = 0L
        // The mate's voice is sent before the app launches, and its server id is kept for the
        // checks.
        val s = Scene("11e7000000000001") { mid = mate.sendVoice(gid, 1500)["id"].asLong }
        val badge = { s.inBubble<View>(1, R.id.tvPlayingBadge)?.visibility }
        // Keeps pumping until the bubble is bound and its click listener has run.
        assertTrue(Host.pump(3000) { s.inBubble<View>(1, R.id.voiceBar)?.performClick() == true })
        assertTrue(Host.pump(3000) { badge() == View.VISIBLE })
        assertEquals(mid, s.app.repo.playingState.value.messageId)
        assertTrue(s.waveAnimating())
        assertEquals(R.drawable.ic_stop, shadowOf(s.inBubble<ImageView>(1, R.id.ivPlayIcon)!!.drawable).createdFromResId)
        assertEquals("正在播放历史语音 · 队友", s.b.tvLiveBannerText.text.toString())

        // A second click on the same bubble stops playback, hides the badge and stops the
        // waveform.
        s.inBubble<View>(1, R.id.voiceBar)!!.performClick()
        assertTrue(Host.pump(3000) { badge() == View.GONE })
        assertEquals(null, s.app.repo.playingState.value.messageId)
        assertFalse(s.waveAnimating())

        // A transcript arrives, as a server with speech recognition would push it.
        synchronized(TalkHub) {
            TalkHub.send(s.me.id, TalkHub.event("transcript_updated", "group_id" to s.gid, "message_id" to mid,
                "transcript" to "收到请回答", "transcript_status" to "done"))
        }
        val text = { s.inBubble<TextView>(1, R.id.tvTranscript) }
        assertTrue(Host.pump(3000) { text()?.text?.toString() == "收到请回答" })
        // Long-pressing the transcript copies it to the clipboard and shows a toast.
        text()!!.performLongClick()
        assertEquals("收到请回答", s.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制识别文字", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullingDownLoadsTheOlderPageUntilThereIsNone() {
        val s = Scene("11e7000000000002") { repeat(55) { mate.sendVoice(gid, 1000) } }
        // Of the 55 voices sent, the first page shows 50 items.
        assertEquals(50, s.activity.messageAdapter.itemCount)
        pull(s)
        // After one pull, the list holds 56 items and the spinner has stopped.
        assertTrue(Host.pump(5000) { s.activity.messageAdapter.itemCount == 56 && !s.b.swipeRefresh.isRefreshing })
        pull(s)
        // A second pull finds nothing older, says so in a toast and stops the spinner.
        assertTrue(Host.pump(5000) { ShadowToast.getTextOfLatestToast() == "没有更早的对讲记录了" })
        assertFalse(s.b.swipeRefresh.isRefreshing)
    }

    private fun pull(s: Scene) {
        // Pulling to refresh only starts when the list cannot scroll further up.
        s.b.rvMessages.scrollToPosition(0)
        assertTrue(Host.pump(2000) { !s.b.rvMessages.canScrollVertically(-1) })
        val v = s.b.swipeRefresh
        s.touch(v, MotionEvent.ACTION_DOWN, 100f, 100f)
        // Drags straight down from y 100 to 1500 in 50-pixel steps, then lifts.
        for (y in 150..1500 step 50) s.touch(v, MotionEvent.ACTION_MOVE, 100f, y.toFloat())
        s.touch(v, MotionEvent.ACTION_UP, 100f, 1500f)
        // Robolectric runs no view animation: the spinner's settling ends, which calls the refresh listener.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(v.getChildAt(1))
    }
}
