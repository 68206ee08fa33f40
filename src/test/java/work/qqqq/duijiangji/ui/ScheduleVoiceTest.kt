/*
 * Robolectric tests of the scheduled-voice sheet, covering delivery of a picked clip, an owner
 * cancelling a member's clip, and the sheet's refusals. Each test makes the device user own a new
 * group through a Peer, launches MainActivity with Host, opens the sheet with the schedule button,
 * then drives it with touches, the date and time pickers and clicks. Host.pump advances time until
 * a condition holds, so the asserts wait on replies, list refreshes and the moment a clip comes
 * due. The helpers share gid, main and sheet, so owner must run before openSheet, and openSheet
 * before hold, pick or text.
 */
package work.qqqq.duijiangji.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.Peer
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp

@RunWith(RobolectricTestRunner::class)
class ScheduleVoiceTest {
    /**
     * Id of the group made by owner; reading it before owner() has run throws, because it is
     * lateinit.
     */
    private lateinit var gid: String
    private lateinit var main: MainActivity
    /**
     * The dialog that was newest when openSheet ran; pickers and prompts shown later become
     * ShadowDialog's latest dialog, so this reference keeps hold, pick and text on the sheet
     * itself.
     */
    private lateinit var sheet: Dialog

    /** The device's user, owner of a fresh group. */
    private fun owner(deviceId: String): Peer {
        // The device id is set before the Peer is made: the Peer uses the same id with an "and-"
        // prefix, and the first test checks that it is the sender of the app's clip.
        Host.device(deviceId)
        return Peer("and-$deviceId", "我").also {
            // Creates the group with approval off over the stub server's API, and keeps the id
            // from the reply's group object.
            gid = it.call("POST", "groups", """{"name":"定时频道","description":"","require_approval":false}""")
                .getAsJsonObject("group")["id"].asString
        }
    }

    /** Starts the app and opens the sheet from the main screen. */
    private fun openSheet() {
        main = Host.launch().get()
        main.binding.btnScheduleVoice.performClick()
        // The click has just shown the sheet, so it is the latest dialog at this point.
        sheet = ShadowDialog.getLatestDialog()
    }

    private fun hold(id: Int, ms: Long) {
        val v = sheet.findViewById<View>(id)
        // Down and up are sent as separate events with a pump between them, so the button sees a
        // press held for ms of app time; both events use the same point, so no slide is reported.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        Host.pump(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /** Picks [at] with the date and the time picker (whole minutes). */
    private fun pick(at: Calendar) {
        // Confirming the date picker leads to the time picker, and the pump between the two
        // lookups lets that second dialog appear before it is cast.
        sheet.findViewById<View>(R.id.btnPickCustomTime).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // Calendar.MONTH is zero-based, as is updateDate's month, so it passes through
            // unchanged.
            updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Host.pump(50)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            // Only the hour and the minute reach the picker, so the chosen moment always falls on
            // a whole minute and any seconds in at are dropped.
            updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Host.pump(50)
    }

    private fun text(id: Int) = sheet.findViewById<TextView>(id).text.toString()

    /**
     * Records a clip, falls back from voice input to the pickers, submits, then pumps up to the
     * chosen minute and checks that the clip arrives, plays and posts a notification.
     */
    @Test
    fun recordedVoiceIsPendingThenArrivesAtItsTimeAsAScheduledMessage() {
        val me = owner("5c4ed00000000a01")
        openSheet()
        // A 1.2 s hold records the reminder clip, and the status line then reports it as recorded.
        hold(R.id.btnSchedRecord, 1200)
        assertTrue(text(R.id.tvSchedRecStatus).startsWith("✓ 已录制提醒语音"))
        hold(R.id.btnVoiceSetTime, 600)
        // Speech recognition is not available under the test, so the sheet shows its manual-pick
        // message instead of a time.
        assertTrue(Host.pump(5000) { text(R.id.tvVoiceTimeResult) == "语音识别暂不可用，请手动选择时间" })
        // The pickers take whole minutes later than now + 15 s: the first such minute 17 s ahead or more.
        val at = Calendar.getInstance().apply { add(Calendar.SECOND, 77); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // For example, at 10:00:42.9 the moment is 10:01:00, 17.1 s ahead, and at 10:00:43 it is
        // 10:02:00, 77 s ahead.
        pick(at)
        sheet.findViewById<View>(R.id.btnSubmitSchedule).performClick()
        // Until the clip is due it shows as a single pending row, and the title counts one.
        assertTrue(Host.pump(5000) { sheet.findViewById<LinearLayout>(R.id.pendingSchedContainer).childCount == 1 })
        assertEquals("本群待发送的定时提醒 (1)", text(R.id.tvPendingSchedTitle))

        val app = WavePttApp.instance
        // This waits until the picked minute plus 10 s of slack; for example, with at 30 s away
        // the wait is 40 000 ms.
        val wait = at.timeInMillis - System.currentTimeMillis() + 10_000
        assertTrue(Host.pump(wait) { app.repo.messagesByGroup.value[gid].orEmpty().any { it.isScheduled } })
        // single() fails if the group holds anything other than the delivered clip, so nothing was
        // posted at submit time.
        val m = app.repo.messagesByGroup.value.getValue(gid).single()
        assertEquals(me.id, m.senderId)
        // The clip's creation time is not earlier than the picked minute, so it was not sent ahead
        // of time.
        assertTrue(m.createdAt >= at.timeInMillis)
        assertEquals(1, main.messageAdapter.itemCount)
        // Auto-play starts the delivered clip, which the test sees as the repo's playing state
        // taking its id.
        assertTrue(Host.pump(5000) { app.repo.playingState.value.messageId == m.id })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}".startsWith("⏰ 定时提醒 · 定时频道") })
    }

    /**
     * A member schedules a 1.5 s clip ten minutes ahead through the API; the owner sees it in the
     * sheet and cancels it, and the server's list is then empty.
     */
    @Test
    fun ownerCancelsAMembersPendingVoice() {
        val me = owner("5c4ed00000000b01")
        val mate = Peer("5c4ed00000000b02", "小李")
        mate.call("POST", "groups/$gid/join", """{"note":""}""")
        mate.scheduleVoice(gid, 1500, System.currentTimeMillis() + 600_000)
        openSheet()
        val rows = sheet.findViewById<LinearLayout>(R.id.pendingSchedContainer)
        assertTrue(Host.pump(5000) { rows.childCount == 1 })
        // A row holds a text column first, whose first TextView carries the sender's nickname, and
        // the cancel control second; these casts fail if that layout changes.
        val row = rows.getChildAt(0) as LinearLayout
        assertTrue(((row.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.contains("小李"))
        (row.getChildAt(1) as TextView).performClick()
        assertTrue(Host.pump(5000) { text(R.id.tvPendingSchedTitle) == "本群暂无待发送的定时提醒" })
        assertEquals("已取消该定时发送", ShadowToast.getTextOfLatestToast())
        assertEquals(0, me.call("GET", "groups/$gid/scheduled-voice").getAsJsonArray("scheduled").size())
    }

    /**
     * Submitting without a clip and picking a past time are both refused by toasts. Dismissing
     * with a clip opens a prompt, and submitting from it after the group is deleted fails without
     * deleting the clip file.
     */
    @Test
    fun sheetRefusesNoClipAndTooCloseTimeAndAsksBeforeDroppingAClip() {
        val me = owner("5c4ed00000000c01")
        openSheet()
        sheet.findViewById<View>(R.id.btnSubmitSchedule).performClick()
        assertEquals("请先完成第 1 步录制提醒语音", ShadowToast.getTextOfLatestToast())
        val before = text(R.id.tvSelectedSendTime)
        // Now cut to its whole minute is earlier than now, so the pick is refused.
        pick(Calendar.getInstance())
        assertEquals("请选择晚于当前时间的时刻", ShadowToast.getTextOfLatestToast())
        assertEquals(before, text(R.id.tvSelectedSendTime))

        hold(R.id.btnSchedRecord, 800)
        // Dismissing the sheet with a recorded clip opens a prompt instead of dropping the clip,
        // and that prompt becomes the latest dialog.
        sheet.dismiss()
        Host.pump(100)
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask.findViewById<TextView>(android.R.id.message).text.startsWith("您已录好 1 秒提醒语音"))

        // The group is gone by the time the clip is submitted: the upload fails and the clip stays.
        val clip = File(main.cacheDir, "sched_recordings").listFiles()!!.single()
        // The test waits for the app's dissolved-group toast, so the app knows the group is gone
        // before the clip is submitted.
        me.call("DELETE", "groups/$gid")
        assertTrue(Host.pump(6000) { "${ShadowToast.getTextOfLatestToast()}".endsWith("已被群主解散") })
        // button1 is the prompt's positive button, which submits the kept clip here.
        ask.findViewById<View>(android.R.id.button1).performClick()
        assertTrue(Host.pump(5000) { "${ShadowToast.getTextOfLatestToast()}".startsWith("提交失败：") })
        assertTrue(clip.length() > 0)
    }
}
