/*
 * Builds the app-wide singletons once per process and registers the notification channels.
 * onCreate publishes the Application through the companion's instance, loads preferences, applies
 * the saved theme, then builds the API client, repository, tone player, playback queue and call
 * manager in order. Each of these takes earlier ones as constructor arguments. Reading any of
 * these lateinit properties before onCreate assigns it throws.
 */
package work.qqqq.duijiangji

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import work.qqqq.duijiangji.audio.GroupCallManager
import work.qqqq.duijiangji.audio.RadioTonePlayer
import work.qqqq.duijiangji.audio.VoicePlaybackQueue
import work.qqqq.duijiangji.data.ApiClient
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.PttRepository
import work.qqqq.duijiangji.ui.ThemeHelper

class WavePttApp : Application() {
    lateinit var prefs: AppPrefs
        private set
    lateinit var api: ApiClient
        private set
    lateinit var repo: PttRepository
        private set
    lateinit var tonePlayer: RadioTonePlayer
        private set
    lateinit var playbackQueue: VoicePlaybackQueue
        private set
    lateinit var callManager: GroupCallManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first so WavePttApp.instance is already usable while the objects below are
        // being built.
        instance = this
        prefs = AppPrefs(this)
        ThemeHelper.applyTheme(prefs) // load saved theme
        api = ApiClient(this, prefs)
        repo = PttRepository(prefs, api)
        tonePlayer = RadioTonePlayer(this, prefs)
        // Every argument must already be assigned above; passing a lateinit property that is still
        // unset throws UninitializedPropertyAccessException.
        playbackQueue = VoicePlaybackQueue(this, prefs, api, repo, tonePlayer)
        callManager = GroupCallManager(this, prefs, api, repo)
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val mgr = getSystemService(NotificationManager::class.java)

        // 服务常驻通知（低优先级）
        val servChan = NotificationChannel(
            CHANNEL_SERVICE,
            "对讲机后台连接服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持对讲群实时在线及锁屏实体按键监听"
            setShowBadge(false)
        }

        // 删除旧通道，失败时忽略
        runCatching { mgr.deleteNotificationChannel("waveptt_voice_log") }
        runCatching { mgr.deleteNotificationChannel("waveptt_alerts") }

        // 消息提醒通道 (高优先级，响铃 + 震动)
        val alertChan = NotificationChannel(
            CHANNEL_ALERTS,
            "对讲消息与入群提醒（响铃+震动）",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "收到语音消息、定时提醒与入群审批时在锁屏与通知栏响铃震动提醒"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // Alternating off/on times in milliseconds: no delay, buzz 180, pause 100, buzz 180,
            // giving two short pulses.
            vibrationPattern = longArrayOf(0, 180, 100, 180)
            enableLights(true)
            setShowBadge(true)
            setSound(
                android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION
                ),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }

        // If a channel with this id already exists, Android keeps its importance, sound and
        // vibration, so changed settings only take effect under a new id.
        mgr.createNotificationChannel(servChan)
        mgr.createNotificationChannel(alertChan)
    }

    companion object {
        /**
         * Set only in onCreate, so reading it before the Application is created throws.
         */
        lateinit var instance: WavePttApp
            private set

        const val CHANNEL_SERVICE = "waveptt_service"
        const val CHANNEL_ALERTS = "duijiangji_messages_v2"
    }
}
