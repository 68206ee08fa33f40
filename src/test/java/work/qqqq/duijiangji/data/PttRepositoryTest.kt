package work.qqqq.duijiangji.data

import android.app.Application
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Talks to a MockWebServer on the -Pstub BuildConfig address (127.0.0.1:18765). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PttRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    /** Path (without query) -> JSON body the endpoint answers. */
    private val routes = mutableMapOf<String, String>()
    private lateinit var prefs: AppPrefs
    private lateinit var repo: PttRepository

    @Before
    fun setUp() {
        // The port is fixed by BuildConfig; wait while another local test run holds it.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setBody(routes[request.requestUrl!!.encodedPath] ?: "{}")
            }
            try {
                server.start(InetAddress.getByName("127.0.0.1"), 18765)
                break
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
        prefs = AppPrefs(app).apply { token = "tok"; userId = "me" }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun group(id: String, createdAt: Long, lastAt: Long? = null) =
        """{"id":"$id","group_code":"C$id","name":"$id","created_at":$createdAt,
           "last_message":${lastAt?.let { msg(1, createdAt = it) } ?: "null"}}"""

    private fun msg(id: Long, transcript: String = "", createdAt: Long = id) =
        """{"id":$id,"group_id":"g","sender_id":"u2","sender_nickname":"n","msg_type":"voice",
           "transcript":"$transcript","created_at":$createdAt}"""

    @Test
    fun refreshGroupsKeepsAValidPrimaryOnTopElseFallsBackToTheFirst() = runBlocking {
        prefs.primaryGroupId = "b"
        repo = PttRepository(prefs, ApiClient(app, prefs))
        routes["/api/groups"] = """{"groups":[${group("a", 100)},${group("b", 300)},${group("c", 50, lastAt = 500)}]}"""
        assertEquals(listOf("b", "c", "a"), repo.refreshGroups().map { it.id })
        assertEquals("b", repo.activeGroupId.value)

        // The saved primary left: the server's first group becomes primary, is saved and selected.
        routes["/api/groups"] = """{"groups":[${group("a", 100)},${group("c", 50, lastAt = 500)}]}"""
        assertEquals(listOf("a", "c"), repo.refreshGroups().map { it.id })
        assertEquals("a", prefs.primaryGroupId)
        assertEquals("a", repo.activeGroupId.value)
    }

    @Test
    fun messagesMergeByIdAndStaySorted() = runBlocking {
        repo = PttRepository(prefs, ApiClient(app, prefs))
        routes["/api/groups/g/messages"] = """{"messages":[${msg(2)},${msg(3)}]}"""
        repo.loadMessages("g")
        // A latest-page load replaces cached copies ...
        routes["/api/groups/g/messages"] = """{"messages":[${msg(3, transcript = "new")},${msg(4)}]}"""
        repo.loadMessages("g")
        // ... an older page does not.
        routes["/api/groups/g/messages"] = """{"messages":[${msg(1)},${msg(2, transcript = "stale")}]}"""
        assertEquals(2, repo.loadMessages("g", beforeId = 2).size)
        repo.upsertMessage(VoiceMessage(4, "g", "u2", "n", transcript = "up"))
        val list = repo.messagesByGroup.value["g"]!!
        assertEquals(listOf(1L, 2L, 3L, 4L), list.map { it.id })
        assertEquals(listOf("", "", "new", "up"), list.map { it.transcript })
    }

    @Test
    fun readMarksAreSentOncePerLevel() {
        repo = PttRepository(prefs, ApiClient(app, prefs))
        repo.markSingleMessageReadOnServer("g", 5, "heard")
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"heard\""))
        repo.markSingleMessageReadOnServer("g", 5, "heard")
        repo.markSingleMessageReadOnServer("g", 5, "read")
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"read\""))
        repo.markSingleMessageReadOnServer("g", 5, "heard")

        // Batch mark: without a newer message from someone else, no second request.
        repo.upsertMessage(VoiceMessage(8, "g", "u2", "n"))
        repo.markGroupReadOnServer("g")
        assertEquals("/api/groups/g/messages/read", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        repo.markGroupReadOnServer("g")
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
