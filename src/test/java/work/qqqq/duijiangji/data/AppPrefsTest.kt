package work.qqqq.duijiangji.data

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppPrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceIdComesFromAndroidIdAndStaysOnceStored() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "ABCDEF0123456789")
        val prefs = AppPrefs(app)
        assertEquals("and-abcdef0123456789", prefs.getOrCreateDeviceId())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "1111222233334444")
        assertEquals("and-abcdef0123456789", AppPrefs(app).getOrCreateDeviceId())
    }

    @Test
    fun knownBadAndroidIdGivesRandomDeviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertTrue(AppPrefs(app).getOrCreateDeviceId().startsWith("dev-"))
    }
}
