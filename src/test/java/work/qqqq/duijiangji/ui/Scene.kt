package work.qqqq.duijiangji.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertTrue
import stubs.Host
import stubs.Peer
import stubs.TalkHub
import work.qqqq.duijiangji.WavePttApp

/** The device's user [me] owns channel [gid], which [mate] joined; the app has started and is online. */
class Scene(androidId: String, prepare: Scene.() -> Unit = {}) {
    val me: Peer
    val gid: String
    val mate: Peer
    val app: WavePttApp get() = WavePttApp.instance

    init {
        Host.device(androidId)
        // Screen frames come at the clock's pace: the waveform animation then does not carry the
        // clock ahead while the main thread idles.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        me = Peer("and-$androidId", "我")
        gid = me.call("POST", "groups", """{"name":"频道$androidId","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString
        mate = Peer("mate-$androidId", "队友")
        mate.call("POST", "groups/$gid/join", """{"note":""}""")
        prepare()
    }

    val controller = Host.launch()
    val activity: MainActivity get() = controller.get()
    val b get() = activity.binding

    init {
        assertTrue(Host.pump(10_000) { app.repo.wsConnected.value && app.repo.messagesByGroup.value[gid] != null })
    }

    /** Whether the server counts [me] as talking in [gid] (ptt_start until ptt_stop or upload). */
    fun talking() = synchronized(TalkHub) { me.id in TalkHub.groups.getValue(gid).speaking }

    /** The messages of [group] (default [gid]) as the server holds them. */
    fun serverMessages(group: String = gid) = mate.call("GET", "groups/$group/messages").getAsJsonArray("messages").map { it.asJsonObject }

    fun voices() = serverMessages().filter { it["msg_type"].asString == "voice" }

    fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }
}
