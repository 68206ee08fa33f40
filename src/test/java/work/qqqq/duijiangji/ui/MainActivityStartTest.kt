/*
 * A Robolectric test of a fresh install. The server already holds the device user's group with one
 * voice message in it. After launch, the app registers as that user, makes the group active, lists
 * the message and connects its socket.
 */
package work.qqqq.duijiangji.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.Peer
import work.qqqq.duijiangji.WavePttApp

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun freshInstallRegistersAndShowsItsGroupWithItsMessage() {
        Host.device("5a7f0000000057a7")
        val me = Peer("and-5a7f0000000057a7", "我")
        // The group and its voice exist on the server before the app first starts.
        val gid = me.call("POST", "groups", """{"name":"一号频道","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString
        me.sendVoice(gid, 2000)

        val activity = Host.launch().get()
        // Waits up to 10 s for the single message to appear in the list.
        assertTrue(Host.pump(10_000) { activity.messageAdapter.itemCount == 1 })
        // The stored user id matches the server user that belongs to this device id.
        assertEquals(me.id, WavePttApp.instance.prefs.userId)
        assertEquals("★ 一号频道", activity.binding.tvChannelName.text.toString())
        assertTrue(WavePttApp.instance.repo.wsConnected.value)
    }
}
