/*
 * Keeps the signed-in user, a stable device id and the playback, key and theme settings in one
 * private SharedPreferences file. Every property reads or writes that file directly on each
 * access, with no in-memory copy. getOrCreateDeviceId fixes the device id on its first call: a
 * stored value wins, then the prefixed ANDROID_ID, then a random UUID, and the result is saved.
 * saveUser writes the profile keys that getCachedUser later reads back, but only while a non-blank
 * token is stored. Bounded numeric settings are clamped on both write and read, so an out-of-range
 * stored value never reaches callers.
 */
package work.qqqq.duijiangji.data

import android.content.Context
import android.provider.Settings
import android.view.KeyEvent

import java.util.Locale
import java.util.UUID

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("waveptt_prefs", Context.MODE_PRIVATE)
    /**
     * The application context is held rather than the one passed in, so this object does not keep
     * an Activity alive.
     */
    private val appContext = context.applicationContext

    /** 读取系统 ANDROID_ID；读取失败、过短或为已知无效值时返回 null。 */
    fun getHardwareDeviceId(): String? {
        // runCatching turns any exception from the settings provider into null. Trimming and
        // lowercasing with Locale.ROOT make the same id give the same string under any device
        // locale.
        val id = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()?.lowercase(Locale.ROOT)
        // For example, "ABCDEF0123456789" becomes "and-abcdef0123456789". The "and-" prefix tells
        // hardware ids apart from the "dev-" random ids made in getOrCreateDeviceId.
        return if (!id.isNullOrBlank() && id.length >= 8 && id != "9774d56d682e549c") {
            "and-$id"
        } else {
            null
        }
    }

    /** 保存设备 ID；空白值会被忽略。 */
    @Suppress("unused")
    fun setDeviceId(id: String) {
        if (id.isNotBlank()) {
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
    }

    fun getOrCreateDeviceId(): String {
        // 优先用已缓存的 ID
        val cached = prefs.getString(KEY_DEVICE_ID, null)
        // Once any id is stored it is returned unchanged, even if ANDROID_ID later differs, so the
        // id stays stable across calls. Only setDeviceId replaces it.
        if (!cached.isNullOrBlank()) return cached

        // 否则使用硬件 ID，不可用时生成随机 ID
        val hwId = getHardwareDeviceId()
        val id = hwId ?: "dev-${UUID.randomUUID()}"
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a second call in this process reads back the same id.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /**
     * Assigning null removes the key, because SharedPreferences treats a null string as a removal.
     * getCachedUser then returns null.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    /**
     * Both the default and a null result become "", so callers never see null here.
     */
    var shortId: String
        get() = prefs.getString(KEY_SHORT_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SHORT_ID, value).apply()

    var nickname: String
        get() = prefs.getString(KEY_NICKNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_NICKNAME, value).apply()

    /**
     * The setter does not check the colour string. Any text written here is returned as is.
     */
    var avatarColor: String
        get() = prefs.getString(KEY_AVATAR_COLOR, "#FF6B2B") ?: "#FF6B2B"
        set(value) = prefs.edit().putString(KEY_AVATAR_COLOR, value).apply()

    var activeGroupId: String?
        get() = prefs.getString(KEY_ACTIVE_GROUP_ID, null)
        set(value) = prefs.edit().putString(KEY_ACTIVE_GROUP_ID, value).apply()

    var primaryGroupId: String?
        get() = prefs.getString(KEY_PRIMARY_GROUP_ID, null)
        set(value) = prefs.edit().putString(KEY_PRIMARY_GROUP_ID, value).apply()

    /**
     * With no stored value, hardware-key handling is on and bound to volume down.
     */
    var hardwareKeyEnabled: Boolean
        get() = prefs.getBoolean(KEY_HW_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_HW_ENABLED, value).apply()

    var hardwareKeyCode: Int
        get() = prefs.getInt(KEY_HW_KEYCODE, KeyEvent.KEYCODE_VOLUME_DOWN)
        set(value) = prefs.edit().putInt(KEY_HW_KEYCODE, value).apply()

    var lockscreenKeepAlive: Boolean
        get() = prefs.getBoolean(KEY_LOCKSCREEN_KEEPALIVE, true)
        set(value) = prefs.edit().putBoolean(KEY_LOCKSCREEN_KEEPALIVE, value).apply()

    var autoPlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_PLAY, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_PLAY, value).apply()

    var tonesEnabled: Boolean
        get() = prefs.getBoolean(KEY_TONES_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_TONES_ENABLED, value).apply()

    var vibrateEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATE_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_VIBRATE_ENABLED, value).apply()

    var themeMode: Int
        get() = prefs.getInt(KEY_THEME_MODE, 0)
        set(value) = prefs.edit().putInt(KEY_THEME_MODE, value).apply()

    /** 播放音量放大倍数，1~10，默认 3 */
    var volumeBoostMultiplier: Int
        get() = prefs.getInt(KEY_VOLUME_BOOST, 3).coerceIn(1, 10)
        set(value) = prefs.edit().putInt(KEY_VOLUME_BOOST, value.coerceIn(1, 10)).apply()

    /** 强调色主题，默认 orange */
    var accentTheme: String
        get() = prefs.getString(KEY_ACCENT_THEME, "orange") ?: "orange"
        set(value) = prefs.edit().putString(KEY_ACCENT_THEME, value).apply()

    /** 自动重播次数，1~3，默认 1 */
    var autoPlayRepeatCount: Int
        get() = prefs.getInt(KEY_REPEAT_COUNT, 1).coerceIn(1, 3)
        set(value) = prefs.edit().putInt(KEY_REPEAT_COUNT, value.coerceIn(1, 3)).apply()

    /** 通话播放音量偏移量，-12 到 +24，默认 0（对应 dB） */
    var callVolumeDb: Int
        get() = prefs.getInt(KEY_CALL_VOLUME_DB, 0).coerceIn(-12, 24)
        set(value) = prefs.edit().putInt(KEY_CALL_VOLUME_DB, value.coerceIn(-12, 24)).apply()

    /**
     * All fields go into one editor and are applied together. A null authToken leaves any stored
     * token in place, whereas assigning null to token removes it.
     */
    fun saveUser(user: UserProfile, authToken: String? = null) {
        prefs.edit().apply {
            putString(KEY_USER_ID, user.id)
            putString(KEY_SHORT_ID, user.shortId)
            putString(KEY_NICKNAME, user.nickname)
            putString(KEY_AVATAR_COLOR, user.avatarColor)
            if (authToken != null) putString(KEY_TOKEN, authToken)
        }.apply()
    }

    /** Returns a minimal user when a non-blank token and an id are present. */
    fun getCachedUser(): UserProfile? {
        // The result is null when the user id or token is missing, or when the token is blank.
        // shortId may be "", and a blank nickname is shown as "对讲员".
        val uid = userId ?: return null
        val t = token ?: return null
        if (t.isBlank()) return null
        return UserProfile(
            id = uid,
            shortId = shortId,
            nickname = nickname.ifBlank { "对讲员" },
            avatarColor = avatarColor
        )
    }

    /**
     * These strings are the names stored on disk. Renaming one loses the value already saved under
     * the old name.
     */
    companion object {
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SHORT_ID = "short_id"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR_COLOR = "avatar_color"
        private const val KEY_ACTIVE_GROUP_ID = "active_group_id"
        private const val KEY_PRIMARY_GROUP_ID = "primary_group_id"
        private const val KEY_HW_ENABLED = "hw_key_enabled"
        private const val KEY_HW_KEYCODE = "hw_key_code"
        private const val KEY_LOCKSCREEN_KEEPALIVE = "lockscreen_keepalive"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_TONES_ENABLED = "tones_enabled"
        private const val KEY_VIBRATE_ENABLED = "vibrate_enabled"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_VOLUME_BOOST = "volume_boost_mult"
        private const val KEY_ACCENT_THEME = "accent_theme"
        private const val KEY_REPEAT_COUNT = "auto_play_repeat_count"
        private const val KEY_CALL_VOLUME_DB = "call_volume_db"

        /**
         * Known keys get fixed labels. Any other key falls back to its KeyEvent name without the
         * prefix plus its number, so KEYCODE_F1 gives "F1 (131)".
         */
        fun keyCodeLabel(keyCode: Int): String = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> "音量加键"
            KeyEvent.KEYCODE_VOLUME_DOWN -> "音量减键"
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "媒体播放/暂停键"
            KeyEvent.KEYCODE_HEADSETHOOK -> "耳机线控/蓝牙键"
            KeyEvent.KEYCODE_FOCUS -> "对焦键"
            KeyEvent.KEYCODE_POWER -> "电源键"
            KeyEvent.KEYCODE_CAMERA -> "相机快门键"
            KeyEvent.KEYCODE_ASSIST -> "语音助手键"
            else -> KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_") + " ($keyCode)"
        }
    }
}
