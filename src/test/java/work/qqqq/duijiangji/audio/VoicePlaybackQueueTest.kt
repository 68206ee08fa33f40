package work.qqqq.duijiangji.audio

import android.app.Application
import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import work.qqqq.duijiangji.data.ApiClient
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.PlayingState
import work.qqqq.duijiangji.data.PttRepository
import work.qqqq.duijiangji.data.VoiceMessage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoicePlaybackQueueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val prefs = AppPrefs(app)
    private val api = ApiClient(app, prefs)
    private val repo = PttRepository(prefs, api)
    private val queue = VoicePlaybackQueue(app, prefs, api, repo, RadioTonePlayer(app, prefs))
    private var lastPlayer: ShadowMediaPlayer? = null

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("m4a-bytes")
        }
        server.start()
        // Every downloaded file "plays" for 300 ms of main-looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> lastPlayer = shadow }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun msg(id: Long) =
        VoiceMessage(id, "g1", "u2", "小王", audioUrl = server.url("/a/$id.m4a").toString(), durationMs = 300)

    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out at ${repo.playingState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun playing() = lastPlayer?.state == ShadowMediaPlayer.State.STARTED

    @Test
    fun incomingMessagePlaysTheSetNumberOfTimes() {
        prefs.autoPlayRepeatCount = 2
        val seen = mutableListOf<PlayingState>()
        queue.enqueueIncoming(msg(7))
        runUntil {
            val s = repo.playingState.value
            if (seen.lastOrNull() != s) seen += s
            s == PlayingState()
        }
        val first = PlayingState(7, "g1", "小王", 300, isIncomingBroadcast = true, repeatIndex = 1, repeatTotal = 2)
        assertEquals(listOf(first, first.copy(repeatIndex = 2), PlayingState()), seen)
    }

    @Test
    fun stopCurrentDropsTheRepeatsAndTheQueue() {
        prefs.autoPlayRepeatCount = 3
        queue.enqueueIncoming(msg(1))
        queue.enqueueIncoming(msg(2))
        runUntil { repo.playingState.value.repeatIndex == 2 && playing() }
        queue.stopCurrent()
        assertEquals(PlayingState(), repo.playingState.value)
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer?.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlayingState(), repo.playingState.value)
    }

    @Test
    fun manualToggleOnThePlayingMessageStopsIt() {
        val m = msg(3)
        queue.togglePlayManual(m)
        assertEquals(PlayingState(3, "g1", "小王", 300, false, 1, 1), repo.playingState.value)
        runUntil { playing() }
        queue.togglePlayManual(m)
        assertEquals(PlayingState(), repo.playingState.value)
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer?.state)
    }
}
