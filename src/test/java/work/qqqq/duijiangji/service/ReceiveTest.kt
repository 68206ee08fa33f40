/*
 * These Robolectric tests cover voice messages that arrive while the app is running. Each test
 * sends from the mate through the server and pumps the host. It then checks playback state, the
 * live banner, the voice notification, and the heard and read counts the server stores for the
 * message. Whether the activity is resumed or paused decides whether a voice is read or only heard
 * and notified. Muting the group, being in a call and turning off the speaker toggle each stop
 * auto-play. The last test checks socket events and server-side group changes as they reach the
 * screen and the toasts.
 */
package work.qqqq.duijiangji.service

import android.app.Notification
import android.app.NotificationManager
import android.media.audiofx.LoudnessEnhancer
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.Devices
import stubs.Host
import stubs.Peer
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.audio.VoicePlaybackQueue
import work.qqqq.duijiangji.ui.Scene

/** Receiving live: auto-play and its conditions, banner, notification, read and heard marks, events; the speaker toggle. */
@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    /** (heard_count, read_count) of a message on the server. */
    private fun Scene.marks(mid: Long, group: String = gid) = serverMessages(group).first { it["id"].asLong == mid }
        .let { it["heard_count"].asInt to it["read_count"].asInt }

    /**
     * Picks the first notification posted on the voice-message channel, or null when there is
     * none.
     */
    private fun Scene.voiceNotification() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.firstOrNull { it.channelId == "duijiangji_messages_v2" }

    /**
     * Joins the title and text with a space. Null means no voice notification is showing.
     */
    private fun Scene.notificationText() = voiceNotification()
        ?.extras?.let { "${it.getString(Notification.EXTRA_TITLE)} ${it.getCharSequence(Notification.EXTRA_TEXT)}" }

    /**
     * The mate uploads a voice to the scene's group. This waits up to 3 s until the repository
     * lists it, then returns the server id.
     */
    private fun Scene.arrives(): Long {
        val mid = mate.sendVoice(gid, 1500)["id"].asLong
        assertTrue(Host.pump(3000) { app.repo.messagesByGroup.value[gid].orEmpty().any { it.id == mid } })
        return mid
    }

    @Test
    fun aVoiceFromAnotherMemberPlaysWithTonesRepeatsAndBoostWhileTheUserReadsIt() {
        val s = Scene("5ec0000000000001")
        // Two repeats, so the banner reads "1/2" and two media players are created.
        s.app.prefs.autoPlayRepeatCount = 2
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects the shadow of every MediaPlayer the app creates, one per playback pass.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        val mid = s.arrives()
        assertTrue(Host.pump(3000) { players.any { it.state == ShadowMediaPlayer.State.STARTED } })
        assertEquals("对讲实时播报中 · 队友（第 1/2 遍）", s.b.tvLiveBannerText.text.toString())
        assertEquals(View.VISIBLE, s.b.btnStopPlayback.visibility)
        // Reads the playback queue's private LoudnessEnhancer to check the gain it was given.
        val enhancer = VoicePlaybackQueue::class.java.getDeclaredField("enhancer").apply { isAccessible = true }
        assertEquals(954f, (enhancer.get(s.app.playbackQueue) as LoudnessEnhancer).targetGain) // boost 3: 2000 * log10(3) mB
        // Playing state clears only after both repeats have finished.
        assertTrue(Host.pump(5000) { s.app.repo.playingState.value.messageId == null })
        assertEquals(2, players.size)
        assertEquals(listOf(38 + 12 + 52 + 14 + 52 + 14 + 75, 36 + 32), Devices.speaker) // alert and end tones
        // With the activity resumed on this group, the voice is both heard and read.
        assertTrue(Host.pump(3000) { s.marks(mid) == (1 to 1) })
        // A voice heard in the foreground leaves no notification.
        assertEquals(null, s.notificationText())

        s.arrives()
        assertTrue(Host.pump(3000) { s.b.btnStopPlayback.visibility == View.VISIBLE })
        // Stopping from the banner clears the playing id at once, and the banner hides within a
        // second.
        s.b.btnStopPlayback.performClick()
        assertEquals(null, s.app.repo.playingState.value.messageId)
        assertTrue(Host.pump(1000) { s.b.liveBanner.visibility == View.GONE })
    }

    @Test
    fun awayFromTheGroupAVoicePlaysIsMarkedHeardAndNotifiedThenReadOnReturn() {
        val s = Scene("5ec0000000000002")
        // Pausing puts the activity in the background before the voice arrives.
        s.controller.pause()
        val mid = s.arrives()
        assertTrue(Host.pump(3000) { s.app.repo.playingState.value.messageId == mid })
        // While away, the voice counts as heard but not read.
        assertTrue(Host.pump(3000) { s.marks(mid) == (1 to 0) })
        assertEquals("频道5ec0000000000002 · 队友 [已自动播报 · 1秒] 点击查看文字与回放", s.notificationText())
        s.app.playbackQueue.stopCurrent()
        s.controller.resume() // back to the front on the same group: notification cleared, voice read
        assertEquals(null, s.notificationText())
        assertTrue(Host.pump(3000) { s.marks(mid) == (1 to 1) })
    }

    @Test
    fun tappingAVoiceNotificationOpensItsGroupClearsItAndMarksItRead() {
        // The prepare block runs before the app launches. The user creates a second group that the
        // mate joins, so the app starts on the other group.
        val s = Scene("5ec0000000000005") {
            val second = me.call("POST", "groups", """{"name":"二群","description":"","require_approval":false}""")
            mate.call("POST", "groups/${second.getAsJsonObject("group")["id"].asString}/join", """{"note":""}""")
        }
        // The group that is not active, where the notified voice will land.
        val away = s.app.repo.groups.value.first { it.id != s.app.repo.activeGroupId.value }
        s.controller.pause()
        val mid = s.mate.sendVoice(away.id, 1500)["id"].asLong
        assertTrue(Host.pump(3000) { s.voiceNotification() != null })
        // Stops the auto-play so that it does not run across the group switch.
        s.app.playbackQueue.stopCurrent()
        // Delivers the notification's saved content intent as a new intent, then resumes the
        // activity, which is what tapping the notification would do.
        s.controller.newIntent(shadowOf(s.voiceNotification()!!.contentIntent).savedIntent).resume()
        assertEquals(away.id, s.app.repo.activeGroupId.value)
        assertTrue(Host.pump(3000) { s.b.tvChannelName.text.endsWith(away.name) })
        assertEquals(null, s.voiceNotification())
        // The voice in the away group becomes read once its group opens.
        assertTrue(Host.pump(3000) { s.marks(mid, away.id).second == 1 })
    }

    @Test
    fun noAutoPlayInAMutedGroupDuringACallOrWithTheSpeakerToggleOff() {
        val s = Scene("5ec0000000000003")
        s.controller.pause()
        // Each check sends a voice and waits 500 ms. Nothing must play, and the message must stay
        // neither heard nor read, because the activity is paused.
        val nothingPlays = {
            val mid = s.arrives()
            Host.pump(500)
            assertEquals(null, s.app.repo.playingState.value.messageId)
            assertEquals(0 to 0, s.marks(mid))
        }
        // Mutes the group on the server, then refreshes groups blocking, so the app knows the
        // setting before the next voice arrives.
        val mute = { on: Boolean -> s.me.call("POST", "groups/${s.gid}/mute", """{"muted":$on}"""); runBlocking { s.app.repo.refreshGroups() } }
        mute(true)
        nothingPlays()
        // A muted group still posts a notification, with the new-voice text instead of the
        // auto-played text.
        assertTrue(s.notificationText()!!.contains("[新语音消息"))
        mute(false)
        // Being in a group call blocks auto-play. The call is left before the next case.
        s.app.callManager.joinCall(s.gid, "频道")
        nothingPlays()
        s.app.callManager.leaveCall()

        val toggle = s.b.btnSpeakerToggle
        // The first click turns auto-play off: the toast and the volume-off icon confirm it.
        toggle.performClick()
        assertEquals("已静音自动播报（仅留存文字与消息记录）", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_volume_off, shadowOf(toggle.drawable).createdFromResId)
        nothingPlays()
        toggle.performClick()
        assertEquals("已开启对讲机即时自动播报", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_volume_on, shadowOf(toggle.drawable).createdFromResId)
        // After the toggle is turned back on, a new voice plays again. It is stopped so that
        // playback does not outlive the test.
        val mid = s.arrives()
        assertTrue(Host.pump(3000) { s.app.repo.playingState.value.messageId == mid })
        s.app.playbackQueue.stopCurrent()
    }

    @Test
    fun liveEventsUpdateTheScreen() {
        val s = Scene("5ec0000000000004")
        // Puts the mate online with a live socket, so the subtitle counts two online.
        val mateApp = s.mate.online()
        assertTrue(Host.pump(3000) { s.b.tvChannelSub.text.contains("2人在线") })
        // A ptt_start event for this group shows the mate as speaking in the banner. The matching
        // ptt_stop hides the banner.
        mateApp.send("""{"type":"ptt_start","group_id":"${s.gid}"}""")
        assertTrue(Host.pump(3000) { s.b.tvLiveBannerText.text.toString() == "队友 正在按住对讲发言…" })
        mateApp.send("""{"type":"ptt_stop","group_id":"${s.gid}"}""")
        assertTrue(Host.pump(3000) { s.b.liveBanner.visibility == View.GONE })
        mateApp.close(1000, null)

        // A rename on the server shows up in the channel title. It also appears as a system
        // transcript on the last message.
        s.me.call("PATCH", "groups/${s.gid}", """{"name":"新名字"}""")
        assertTrue(Host.pump(3000) { s.b.tvChannelName.text.toString() == "★ 新名字" })
        assertTrue(Host.pump(3000) { s.app.repo.messagesByGroup.value[s.gid]!!.last().transcript == "群主将群名修改为「新名字」" })

        // member_removed, then group_dissolved, in a group another user owns
        val owner = Peer("owner-5ec0000000000004", "群主")
        val other = owner.call("POST", "groups", """{"name":"别的群","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString
        // Two rounds, one per event. The user joins the owner's group and waits until the app
        // lists two groups. The owner then removes the user (members/<id>) or, with an empty end,
        // dissolves the group. trimEnd('/') turns "groups/<id>/" into "groups/<id>", so the second
        // round deletes the group itself.
        for ((end, toast) in listOf("members/${s.me.id}" to "你已移出群组「别的群」", "" to "群组「别的群」已被群主解散")) {
            s.me.call("POST", "groups/$other/join", """{"note":""}""")
            assertTrue(Host.pump(3000) { s.app.repo.groups.value.size == 2 })
            Host.pump(500) // the refreshes the join caused
            owner.call("DELETE", "groups/$other/$end".trimEnd('/'))
            // The app drops back to one group and shows the toast that matches the event.
            assertTrue(Host.pump(3000) { s.app.repo.groups.value.size == 1 && ShadowToast.getTextOfLatestToast() == toast })
        }
    }
}
