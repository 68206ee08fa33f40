/*
 * Robolectric tests of push-to-talk with the main screen's button, driven by touches through a
 * Scene made for one device id, with Host.pump advancing time until a condition holds. The first
 * test cancels a talk by sliding up, then sends one by releasing. The second refuses a press too
 * short to send, then reaches the length cap by moving the recorder's start time back with
 * reflection instead of waiting three minutes, and checks that the talk sends itself.
 */
package work.qqqq.duijiangji.ui

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.Devices
import stubs.Host
import work.qqqq.duijiangji.audio.VoiceRecorderManager
import work.qqqq.duijiangji.service.PttForegroundService

/** Talking with the on-screen button and the recorder's length limits. */
@RunWith(RobolectricTestRunner::class)
class TalkTest {
    @Test
    fun holdToTalkSlideUpToCancelReleaseToSend() {
        val s = Scene("7a1c000000000001")
        val btn = s.b.pttButton
        s.touch(btn, ACTION_DOWN, 10f, 10f)
        // The timer line counts elapsed time against the three-minute cap.
        assertTrue(Host.pump(3000) { s.b.tvPttTimer.text.toString() == "00:01 / 03:00 · 松开发送 · 上滑取消" })
        assertTrue(s.talking())
        assertEquals(42 + 8 + 52, Devices.speaker.first()) // the start tone (RadioTonePlayer)

        // Moving 310 px above the press point arms cancel, which the end of the timer line shows.
        s.touch(btn, ACTION_MOVE, 10f, -300f)
        assertTrue(Host.pump(1000) { s.b.tvPttTimer.text.endsWith("松开手指取消发送") })
        s.touch(btn, ACTION_UP, 10f, -300f)
        // Releasing while cancel is armed ends the talk, and the timer returns to its idle text.
        assertTrue(Host.pump(3000) { !s.talking() && s.b.tvPttTimer.text.startsWith("单条最长") })

        s.touch(btn, ACTION_DOWN, 10f, 10f)
        Host.pump(1200)
        s.touch(btn, ACTION_UP, 10f, 10f)
        // voices().single() below confirms that one voice message went out.
        assertTrue(Host.pump(5000) { s.activity.messageAdapter.itemCount == 2 })
        val sent = s.voices().single()
        assertEquals(s.me.id, sent["sender_id"].asString)
        // The range brackets the 1.2 s hold with slack on either side.
        assertTrue(sent["duration_ms"].asInt in 1000..2500)
    }

    @Test
    fun aPressUnderTheMinimumIsRefusedAndATalkSendsItselfAtTheCap() {
        val s = Scene("7a1c000000000002")
        val btn = s.b.pttButton
        // Down and up with no pump between them make a talk of no pumped time, under the minimum.
        s.touch(btn, ACTION_DOWN, 10f, 10f)
        s.touch(btn, ACTION_UP, 10f, 10f)
        assertTrue(Host.pump(2000) { ShadowToast.getTextOfLatestToast() == "说话时间太短，未发送" && !s.talking() })

        s.touch(btn, ACTION_DOWN, 10f, 10f)
        // The talk has run for 179.4 s.
        val recorder = PttForegroundService::class.java.getDeclaredField("recorder").apply { isAccessible = true }
            .get(PttForegroundService.instance)
        // The recorder now counts 179.4 s as elapsed, which leaves 0.6 s of the 3:00 cap; the
        // timer shows 02:59 with one second left.
        VoiceRecorderManager::class.java.getDeclaredField("startedAtMs").apply { isAccessible = true }
            .setLong(recorder, System.currentTimeMillis() - 179_400)
        assertTrue(Host.pump(2000) { s.b.tvPttTimer.text.toString() == "02:59 / 03:00 · 还剩 1 秒自动发送" })
        // The message arrives before any release, so the cap sent it.
        assertTrue(Host.pump(5000) { s.activity.messageAdapter.itemCount == 2 })
        s.touch(btn, ACTION_UP, 10f, 10f)
        Host.pump(500)
        // The release after the send adds nothing: the only voice is exactly MAX_DURATION_MS long.
        assertEquals(listOf(VoiceRecorderManager.MAX_DURATION_MS), s.voices().map { it["duration_ms"].asInt })
    }
}
