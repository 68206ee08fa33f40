package work.qqqq.duijiangji.data

import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Peer
import stubs.TalkServer

/** The repository's rules against the stand-in server, as the user [me]. */
@RunWith(RobolectricTestRunner::class)
class PttRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val me = TalkServer.ensureStarted().let { Peer("repo-${UUID.randomUUID()}", "我") }
    private val prefs = AppPrefs(app).apply { token = me.token; userId = me.id }
    private val repo = PttRepository(prefs, ApiClient(app, prefs))

    private fun group(name: String) =
        me.call("POST", "groups", """{"name":"$name","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString

    @Test
    fun refreshGroupsKeepsAValidPrimaryOnTopElseFallsBackToTheFirst() = runBlocking {
        val (a, b, c) = listOf("a", "b", "c").map(::group)
        me.sendVoice(a, 1000)
        prefs.primaryGroupId = b
        val repo = PttRepository(prefs, ApiClient(app, prefs))
        // Primary first, then the newest activity: a's message is newer than c's creation.
        assertEquals(listOf(b, a, c), repo.refreshGroups().map { it.id })
        assertEquals(b, repo.activeGroupId.value)

        // The saved primary is gone: the server's first group becomes primary, saved and selected.
        me.call("DELETE", "groups/$b")
        assertEquals(listOf(a, c), repo.refreshGroups().map { it.id })
        assertEquals(a, prefs.primaryGroupId)
        assertEquals(a, repo.activeGroupId.value)
    }

    @Test
    fun messagesMergeByIdAndOnlyTheLatestPageReplacesCachedCopies() = runBlocking {
        val g = group("g")
        val mate = Peer("repo-${UUID.randomUUID()}", "队友")
        mate.call("POST", "groups/$g/join", """{"note":""}""")
        val ids = (1..3).map { me.sendVoice(g, 1000)["id"].asLong }
        repo.loadMessages(g)
        mate.call("POST", "groups/$g/messages/read", """{"message_ids":[${ids[0]}],"status":"heard"}""")

        assertEquals(ids[0], repo.loadMessages(g, beforeId = ids[1]).last().id)
        assertEquals(0, repo.messagesByGroup.value[g]!!.first { it.id == ids[0] }.heardCount)
        repo.loadMessages(g)
        assertEquals(1, repo.messagesByGroup.value[g]!!.first { it.id == ids[0] }.heardCount)

        val last = repo.messagesByGroup.value[g]!!.last()
        repo.upsertMessage(last.copy(heardCount = 5))
        val list = repo.messagesByGroup.value[g]!!
        assertEquals(list.map { it.id }.sorted(), list.map { it.id })
        assertEquals(5, list.last().heardCount)
    }

    @Test
    fun anAudioDownloadCutShortIsFetchedAgainNotReusedFromTheCache() = runBlocking {
        val audio = ByteArray(64_000) { it.toByte() }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(audio)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            server.enqueue(MockResponse().setBody(Buffer().write(audio)))
            val url = server.url("/media/clip.m4a").toString()
            val api = ApiClient(app, prefs)
            assertTrue(runCatching { api.downloadAudioToCache(url) }.isFailure)
            assertArrayEquals(audio, api.downloadAudioToCache(url).readBytes())
        }
    }
}
