/*
 * These Robolectric tests run group calls against the stub server, with a speaker shadow
 * installed. start creates a group that the device's user owns and another user joins, launches
 * the app and waits until it is online. A CallPeer then acts as the other user's phone on the call
 * socket. It records the call state pushed as text, collects binary audio frames, and sends its
 * own encoded tone frames. The tests drive the call sheet and the banner through the UI, check
 * state in the repository and on the server side, and count non-silent writes to the voice
 * AudioTrack. hangUp ends each call so that the next test starts with none.
 */
package work.qqqq.duijiangji.ui

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.CallAudio
import stubs.Host
import stubs.Peer
import work.qqqq.duijiangji.BuildConfig
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.audio.ImaAdpcmCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallAudio.Speaker::class])
class GroupCallTest {
    /**
     * These are getters, so each use reads the current app instance and call state instead of a
     * value captured earlier.
     */
    private val app get() = WavePttApp.instance
    private val my get() = app.repo.myCallState.value
    /**
     * Zero when the repository knows no call for the group.
     */
    private fun count(gid: String) = app.repo.groupCallsByGroup.value[gid]?.participantCount ?: 0
    /**
     * Finds a view in the most recently shown dialog, which is the call sheet once it has been
     * opened.
     */
    private fun <T : View> sheet(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)
    private fun text(id: Int) = sheet<TextView>(id).text.toString()

    private class Setup(val launched: ActivityController<MainActivity>, val gid: String, val me: Peer, val other: Peer) {
        val activity: MainActivity get() = launched.get()
    }

    /** The device's user owns the active group 通话频道, with 老王 as a member. */
    private fun start(device: String): Setup {
        Host.device(device)
        val me = Peer("and-$device", "我")
        val gid = me.call("POST", "groups", """{"name":"通话频道","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString
        // The second member's id is derived from the device id. Its join happens before launch, so
        // the app starts with two members.
        val other = Peer("$device-o", "老王").also { it.call("POST", "groups/$gid/join", """{"note":""}""") }
        val launched = Host.launch()
        // Waits up to 10 s until the new group is active and the socket is connected.
        assertTrue(Host.pump(10_000) { app.repo.activeGroupId.value == gid && app.repo.wsConnected.value })
        return Setup(launched, gid, me, other)
    }

    /** Opens the call sheet from the main screen and starts or joins the call. */
    private fun joinFromMainScreen(s: Setup, participants: Int) {
        s.activity.binding.btnGroupCall.performClick()
        // Gives the sheet dialog time to show before its button is looked up.
        Host.pump(100)
        sheet<View>(R.id.btnJoinOrStartCall).performClick()
        // Waits until this device is connected and the server counts the expected number of
        // participants. The sheet is then minimized.
        assertTrue(Host.pump(5_000) { my.connected && count(s.gid) == participants })
        sheet<View>(R.id.btnCallMinimize).performClick()
    }

    /** Another phone in the call: a client of the stub's call socket. */
    private class CallPeer(peer: Peer, gid: String) : WebSocketListener() {
        @Volatile var call: JsonObject? = null
        val frames = CopyOnWriteArrayList<ByteString>()
        /**
         * Connecting in the constructor means the peer joins the call as soon as it is created.
         * The token makes the server treat it as that user.
         */
        val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url("${BuildConfig.WS_URL}/call/$gid?token=${peer.token}").build(), this)

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Keeps the latest "call" object from any text message that has one. Messages without
            // one are ignored.
            JsonParser.parseString(text).asJsonObject.getAsJsonObject("call")?.let { call = it }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes }

        fun part(uid: String) = call?.getAsJsonArray("participants")?.map { it.asJsonObject }?.find { it["user_id"].asString == uid }

        /** Says a 440 Hz tone for [n] frames, paced like a phone. */
        fun speak(n: Int) {
            val encoder = ImaAdpcmCodec.Encoder()
            for (f in 0 until n) {
                // 640 samples of a 440 Hz sine at amplitude 9000 for a 16000 Hz rate, which is 40
                // ms of audio. The index f * 640 + i keeps the phase continuous across frames.
                val pcm = ShortArray(640) { i -> (9000 * sin(2 * PI * 440 * (f * 640 + i) / 16000.0)).toInt().toShort() }
                // A 328-byte packet. Bytes 0 and 1 are set to 1, and byte 3 holds the low 8 bits
                // of the frame index. The encoder writes from offset 4.
                val packet = ByteArray(328).also { it[0] = 1; it[1] = 1; it[3] = f.toByte() }
                encoder.encodeFrame(pcm, packet, 4)
                ws.send(packet.toByteString())
                // Sleeping 40 ms per 640-sample frame sends audio at real-time pace.
                Thread.sleep(40)
            }
        }
    }

    /** Ends the call for both and lets the main screen take the end before the test ends. */
    private fun hangUp(peer: CallPeer, gid: String) {
        // Leaves on the app side and closes the peer with the normal code 1000. It then waits
        // until the server counts no participants.
        app.callManager.leaveCall()
        peer.ws.close(1000, null)
        assertTrue(Host.pump(3_000) { count(gid) == 0 })
    }

    /** Counts the call playback's writes to the AudioTrack that are not silence. */
    private fun heard() = AtomicInteger().also { n ->
        ShadowAudioTrack.addAudioDataListener { track, data, _ ->
            if (track.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION && data.any { it != 0.toByte() }) n.incrementAndGet()
        }
    }

    @Test
    fun callSheetStartsTheCallAndDrivesItsControls() {
        val s = start("ca11000000000001")
        s.activity.binding.btnGroupCall.performClick()
        Host.pump(100)
        assertEquals("本群暂无进行中的通话", text(R.id.tvCallSheetSub))
        assertEquals("发起群通话", text(R.id.btnJoinOrStartCall))
        sheet<View>(R.id.btnJoinOrStartCall).performClick()
        // Starting from the sheet gives a call with this device as its only participant.
        assertTrue(Host.pump(5_000) { my.connected && count(s.gid) == 1 })
        val peer = CallPeer(s.other, s.gid)
        val rows = sheet<LinearLayout>(R.id.callParticipantsContainer)
        // Once the peer joins, the sheet lists two rows, and the subtitle shows 2 people with a
        // timer still under ten seconds.
        assertTrue(Host.pump(5_000) { rows.childCount == 2 && text(R.id.tvCallSheetSub).startsWith("通话中 · 2人 · 00:0") })

        sheet<View>(R.id.btnCallMuteWrap).performClick()
        sheet<View>(R.id.btnCallSpeakerWrap).performClick()
        // Sets the volume slider to 18 through its accessibility set-progress action on virtual
        // view 0, as a screen reader would.
        sheet<View>(R.id.sliderCallVolume).accessibilityNodeProvider.performAction(0, android.R.id.accessibilityActionSetProgress,
            Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 18f) })
        // Tapping the other member's row mutes that member locally only.
        rows.children.map { it as TextView }.first { it.text.contains("老王") }.performClick()
        // The self-mute reaches the server, which reports this user as muted to the peer.
        assertTrue(Host.pump(3_000) { peer.part(s.me.id)?.get("muted")?.asBoolean == true })
        assertTrue(my.muted && !my.speakerOn && my.volumeDb == 18 && my.locallyMutedUserIds == setOf(s.other.id))
        // The three labels read muted, earpiece, and +18 dB call volume.
        assertEquals("已静音 听筒 通话音量 +18 dB", listOf(R.id.tvCallMuteLabel, R.id.tvCallSpeakerLabel, R.id.tvCallVolumeValue).joinToString(" ", transform = ::text))
        assertTrue(rows.children.any { (it as TextView).text.endsWith("老王 · 已对其静音") })
        sheet<View>(R.id.btnCallVolumeReset).performClick()
        // Resetting the volume stores 0 in prefs, not only on the slider.
        assertEquals(0, app.prefs.callVolumeDb)

        sheet<View>(R.id.btnCallMinimize).performClick()
        // Minimizing hides the sheet but keeps this device in the call.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(my.isInCall)
        s.activity.binding.btnGroupCall.performClick()
        Host.pump(100)
        sheet<View>(R.id.btnCallHangupWrap).performClick()
        // Hanging up from the sheet leaves the peer alone on the server.
        assertTrue(Host.pump(3_000) { peer.call?.get("participant_count")?.asInt == 1 })
        assertFalse(my.isInCall)
        hangUp(peer, s.gid)
    }

    @Test
    fun bannerFollowsTheGroupsCallAndTheUsersOwn() {
        val s = start("ca11000000000002")
        val b = s.activity.binding
        val peer = CallPeer(s.other, s.gid)
        // Once the peer's call exists, the banner offers to join, with no hang-up button.
        assertTrue(Host.pump(5_000) { b.callBanner.isVisible })
        assertEquals("加入", b.btnCallBannerAction.text.toString())
        assertFalse(b.btnCallBannerHangup.isVisible)

        b.btnCallBannerAction.performClick()
        Host.pump(100)
        // Opening the sheet from the banner names who is already in the call.
        assertTrue(text(R.id.tvCallSheetSub).startsWith("老王 正在通话"))
        sheet<View>(R.id.btnJoinOrStartCall).performClick()
        assertTrue(Host.pump(5_000) { my.connected && count(s.gid) == 2 })
        ShadowDialog.getLatestDialog().dismiss()
        Host.pump(100)
        // In the call, the banner shows the group and count, and its action returns to the sheet.
        assertEquals("群通话中 · 通话频道（2人） 返回", "${b.tvCallBannerText.text} ${b.btnCallBannerAction.text}")

        b.btnCallBannerHangup.performClick()
        // Hanging up from the banner leaves the peer alone, and the banner offers to join again.
        assertTrue(Host.pump(3_000) { !my.isInCall && count(s.gid) == 1 && b.btnCallBannerAction.text == "加入" })
        hangUp(peer, s.gid)
        // With no participants left, the banner hides.
        assertTrue(Host.pump(3_000) { !b.callBanner.isVisible })
    }

    @Test
    fun memberIsToldACallStarted() {
        val s = start("ca11000000000003")
        // Pausing puts the app in the background, so the call that the peer starts is announced by
        // a notification titled with the group name.
        s.launched.pause()
        val peer = CallPeer(s.other, s.gid)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(Host.pump(5_000) { count(s.gid) == 1 && nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "群电话提醒 · 通话频道" } })
        hangUp(peer, s.gid)
    }

    @Test
    fun voicesGoBothWaysThroughTheServer() {
        // Registered before launch so that no call playback write is missed.
        val heard = heard()
        val s = start("ca11000000000004")
        joinFromMainScreen(s, 1)
        val peer = CallPeer(s.other, s.gid)
        // Waits for at least 5 frames that the server relays from this device to the peer.
        assertTrue(Host.pump(5_000) { count(s.gid) == 2 && peer.frames.size >= 5 })
        val mySlot = peer.part(s.me.id)!!["slot_id"].asInt
        val frame = peer.frames.last().toByteArray()
        // A relayed frame is 329 bytes with first byte 2. Bytes 1 and 2, read as a big-endian
        // unsigned 16-bit value, equal the slot the server gave this device. Masking with 0xFF
        // stops sign extension of the bytes.
        assertEquals(listOf(329, 2, mySlot), listOf(frame.size, frame[0].toInt(), ((frame[1].toInt() and 0xFF) shl 8) or (frame[2].toInt() and 0xFF)))
        // Decodes 324 bytes from offset 5 into 640 samples. A sample with magnitude over 1000
        // shows the frame is not silence.
        val pcm = ShortArray(640).also { ImaAdpcmCodec.decodeFrame(frame, 5, 324, it) }
        assertTrue(pcm.any { kotlin.math.abs(it.toInt()) > 1000 })

        // Nothing is played before the peer speaks.
        assertEquals(0, heard.get())
        peer.speak(10)
        // Ten tone frames give at least 3 non-silent playback writes.
        assertTrue(Host.pump(3_000) { heard.get() >= 3 })
        hangUp(peer, s.gid)
    }

    @Test
    fun locallyMutedParticipantIsNotPlayedByTheirSlot() {
        val heard = heard()
        val s = start("ca11000000000005")
        joinFromMainScreen(s, 1)
        val peer = CallPeer(s.other, s.gid)
        assertTrue(Host.pump(5_000) { count(s.gid) == 2 })
        // True means the other member is now locally muted. The next call to the same toggle
        // returns false and unmutes them.
        assertTrue(app.callManager.toggleLocalMuteUser(s.other.id))
        peer.speak(10)
        Host.pump(500)
        // While the member is locally muted, their frames produce no audible write.
        assertEquals(0, heard.get())
        assertFalse(app.callManager.toggleLocalMuteUser(s.other.id))
        peer.speak(10)
        assertTrue(Host.pump(3_000) { heard.get() >= 3 })
        hangUp(peer, s.gid)
    }

    @Test
    fun serverClosingTheCallEndsItWithTheReason() {
        val s = start("ca11000000000006")
        // Passes when the app has left the call and the latest toast is exactly the given text.
        fun endedWith(toast: String) = assertTrue(toast, Host.pump(5_000) { !my.isInCall && ShadowToast.getTextOfLatestToast() == toast })
        // A group id the server does not know ends the call with the dissolved-group reason.
        app.callManager.joinCall("no-such-group", "?")
        endedWith("群已解散，通话已结束")
        val foreign = s.other.call("POST", "groups", """{"name":"别人的群","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString
        // A group the user is not a member of ends the call with the not-a-member reason.
        app.callManager.joinCall(foreign, "别人的群")
        endedWith("你已不在该群中，通话已断开")
        joinFromMainScreen(s, 1)
        // A second socket with this user's own token takes over the call, and the app ends its own
        // call with the other-device reason.
        val twin = CallPeer(s.me, s.gid)
        endedWith("已在其他设备加入通话")
        hangUp(twin, s.gid)
    }
}
