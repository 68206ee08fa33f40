/*
 * Stand-in for the device and its system (Robolectric is the app's host here): the part a phone
 * plays that Robolectric leaves out. It gives the device its identity (ANDROID_ID) and the runtime
 * permissions a user grants, launches MainActivity as the launcher would, starts the services the
 * app asks for, and runs the main thread while network and audio threads work in real time.
 */
package stubs

import android.Manifest
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import work.qqqq.duijiangji.service.PttForegroundService
import work.qqqq.duijiangji.ui.MainActivity

object Host {
    /** Sets the device's ANDROID_ID (the app's device id is made from it) and starts the talk server. */
    fun device(androidId: String) {
        // A new device is a new process: the service an earlier test left running in this JVM ends.
        PttForegroundService.instance?.onDestroy()
        TalkServer.ensureStarted()
        CallAudio.install()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Devices.install()
    }

    /** Launches the app's start activity and lets its first load run. */
    fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(1500)
        return controller
    }

    /**
     * Runs the main looper for up to [ms] of real time, starting the services the app requested;
     * returns as soon as [until] holds, and whether it does.
     */
    fun pump(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            startRequestedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return true
            Thread.sleep(20)
        }
        return until()
    }

    private fun startRequestedServices() {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadow.nextStartedService ?: return
            if (intent.component?.className != PttForegroundService::class.java.name) continue
            PttForegroundService.instance?.onStartCommand(intent, 0, 1)
                ?: Robolectric.buildService(PttForegroundService::class.java, intent).create().startCommand(0, 1)
        }
    }
}
