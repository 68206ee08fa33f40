/*
 * These Robolectric tests drive push-to-talk from a hardware key in three ways: as a key event
 * dispatched to the activity, as a call to the accessibility service's onKeyEvent made through
 * reflection, and as remote volume adjustments on the foreground service's media session. Each
 * test builds a Scene under its own device id and presses keys. It then pumps the host until the
 * repository shows recording, the server counts the user as talking, or the server holds a voice
 * message. The accessibility service one test creates is kept in a field so that the shared @After
 * hook can destroy it and stop key capture.
 */
package work.qqqq.duijiangji.service

import android.accessibilityservice.AccessibilityService
import android.media.AudioManager.ADJUST_LOWER
import android.media.AudioManager.ADJUST_RAISE
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Host
import work.qqqq.duijiangji.data.PttState
import work.qqqq.duijiangji.ui.Scene

/** Talking with a hardware key: in the app, through the accessibility service, through the media session. */
@RunWith(RobolectricTestRunner::class)
class HardwareKeyTest {
    /**
     * Only the accessibility test sets this, and it does so right after building the service. In
     * the other tests it stays null and disconnect skips onDestroy.
     */
    private var accessibility: PttAccessibilityService? = null

    /**
     * Runs after every test, even a failed one. Otherwise a connected service or a key capture
     * left on by the accessibility test could reach the next test's keys.
     */
    @After
    fun disconnect() {
        accessibility?.onDestroy()
        KeyCaptureBus.stopCapture()
    }

    /**
     * Reads the app repository's own push-to-talk state. By contrast, Scene.talking asks the
     * server's hub, so the tests can check both sides.
     */
    private fun Scene.recording() = app.repo.pttState.value is PttState.Recording
    /**
     * Builds a KeyEvent from only an action and a code. The default is volume down, which the
     * timer hint names as the bound key.
     */
    private fun key(action: Int, code: Int = KeyEvent.KEYCODE_VOLUME_DOWN) = KeyEvent(action, code)

    @Test
    fun theBoundKeyHeldInTheAppTalksUntilReleased() {
        val s = Scene("4b3e000000000001")
        // A true result means the activity consumed the bound key instead of passing it to the
        // system.
        assertTrue(s.activity.dispatchKeyEvent(key(ACTION_DOWN)))
        // Waits up to 3 s for the timer to show one second elapsed out of 03:00, followed by the
        // hint for sending.
        assertTrue(Host.pump(3000) { s.b.tvPttTimer.text.toString() == "00:01 / 03:00 · 说完单击[音量减键]或点击按钮发送" })
        assertTrue(s.talking())
        // Releasing the held key ends the talk. The upload is confirmed once the server holds
        // exactly one voice message.
        assertTrue(s.activity.dispatchKeyEvent(key(ACTION_UP)))
        assertTrue(Host.pump(5000) { s.voices().size == 1 })
    }

    @Test
    fun theAccessibilityServiceStartsOnADoubleTapSendsOnTheNextTapAndFeedsKeyCapture() {
        val s = Scene("4b3e000000000002")
        // The field is assigned here, so the @After hook destroys this service even if a later
        // assertion fails.
        val svc = Robolectric.buildService(PttAccessibilityService::class.java).create().get().also { accessibility = it }
        // onServiceConnected and onKeyEvent are protected members of AccessibilityService, so the
        // test reaches them through the reflective call helper.
        call(svc, "onServiceConnected")
        // True means the service consumed the key. A consumed key is one the app does not also
        // receive.
        val tap = { e: KeyEvent -> call(svc, "onKeyEvent", e) as Boolean }
        // While the service listens, the app leaves the key to it.
        assertTrue(s.activity.dispatchKeyEvent(key(ACTION_DOWN)))
        assertFalse(s.recording())

        // The first tap must leave both events unconsumed. Because || short-circuits, the up event
        // is sent only when the down event returned false.
        assertFalse(tap(key(ACTION_DOWN)) || tap(key(ACTION_UP)))
        // The test relies on this 150 ms gap for the next tap to count together with the first one
        // as a double tap.
        Thread.sleep(150)
        assertTrue(tap(key(ACTION_DOWN)) && tap(key(ACTION_UP)))
        assertTrue(Host.pump(3000) { s.recording() && s.talking() })
        Host.pump(800)
        // After 800 ms of recording, a single tap sends. The wait then expects one voice on the
        // server and the talking mark cleared.
        assertTrue(tap(key(ACTION_DOWN)) && tap(key(ACTION_UP)))
        assertTrue(Host.pump(5000) { s.voices().size == 1 && !s.talking() })

        var captured = 0
        // While capture is on, the next key's code goes to this callback. The service consumes
        // that key, and it does not count as a tap.
        KeyCaptureBus.startCapture { captured = it }
        assertTrue(tap(key(ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)))
        assertEquals(KeyEvent.KEYCODE_CAMERA, captured)
        // Capture is started again before the activity test. The final assertion shows that
        // capture is off after the key it took.
        KeyCaptureBus.startCapture { captured = it }
        // The activity also feeds a started capture, here with the headset hook key.
        assertTrue(s.activity.dispatchKeyEvent(key(ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)))
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, captured)
        // Neither path leaves capture on, and neither captured key started a recording.
        assertFalse(KeyCaptureBus.isCapturing || s.recording())
    }

    @Test
    fun theMediaSessionTurnsVolumePressesOfTheBoundDirectionIntoTaps() {
        val s = Scene("4b3e000000000003")
        // Reads the private mediaSession of the running PttForegroundService instance through
        // reflection.
        val session = PttForegroundService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
            .get(PttForegroundService.instance) as MediaSessionCompat
        // The system hands a volume key to the playing session's remote volume provider.
        val provider = MediaSession::class.java.getDeclaredField("mVolumeProvider").apply { isAccessible = true }
            .get(session.mediaSession) as VolumeProvider
        // Two adjustments in the same direction, 150 ms apart, as in the accessibility test's
        // double tap.
        val doubleTap = { dir: Int -> provider.onAdjustVolume(dir); Thread.sleep(150); provider.onAdjustVolume(dir) }
        doubleTap(ADJUST_RAISE)
        // A double tap upward starts nothing, because only the bound direction (lower) is turned
        // into taps.
        assertFalse(s.recording())
        doubleTap(ADJUST_LOWER)
        // Checked without pumping, so the double tap starts recording before onAdjustVolume
        // returns.
        assertTrue(s.recording())
        Host.pump(800)
        // One more lowering adjustment after 800 ms sends the recording, which the wait then finds
        // on the server.
        provider.onAdjustVolume(ADJUST_LOWER)
        assertTrue(Host.pump(5000) { s.voices().size == 1 })
    }

    /**
     * Looks up a method that AccessibilityService itself declares, matching parameter types to the
     * runtime classes of the arguments. A KeyEvent argument therefore matches onKeyEvent, and
     * invoke dispatches to the service's override.
     */
    private fun call(target: Any, name: String, vararg args: Any): Any? =
        AccessibilityService::class.java.getDeclaredMethod(name, *args.map { it.javaClass }.toTypedArray())
            .apply { isAccessible = true }.invoke(target, *args)
}
