/*
 * An accessibility service that filters key events before the system handles them. While
 * KeyCaptureBus is capturing, it consumes keys and reports each new press to the bus. Otherwise it
 * acts only on the enabled hardware key from prefs. The first down of that key calls
 * PttForegroundService.requestHardwareKeyTap, and the result decides whether the whole press is
 * consumed. The companion exposes connection state and the last key time for other code.
 */
package work.qqqq.duijiangji.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

import work.qqqq.duijiangji.WavePttApp

/**
 * 辅助功能：在按下设置中的物理键时收到 KeyEvent，并按设置触发 PTT；
 * 按键捕获期间则把按键转交给 KeyCaptureBus。
 */
class PttAccessibilityService : AccessibilityService() {

    /**
     * Holds the tap result from the first ACTION_DOWN until its ACTION_UP, so a press is consumed
     * or passed on as one unit.
     */
    private var consumeNextUp = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        isConnected = true
    }

    override fun onInterrupt() {
        // Cleared so that an interrupted press cannot swallow a later, unrelated key up.
        consumeNextUp = false
    }

    override fun onDestroy() {
        super.onDestroy()
        isConnected = false
        consumeNextUp = false
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        // Home and Back always pass through, even during capture, so navigation keeps working.
        if (event.keyCode == KeyEvent.KEYCODE_HOME ||
            event.keyCode == KeyEvent.KEYCODE_BACK
        ) {
            return false
        }
        if (KeyCaptureBus.isCapturing) {
            // Power passes through during capture. Every other key is consumed, and only
            // repeatCount 0 is delivered, so a held key is reported once.
            if (event.keyCode == KeyEvent.KEYCODE_POWER) return false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                KeyCaptureBus.deliverKey(event.keyCode)
            }
            return true
        }

        val prefs = WavePttApp.instance.prefs
        if (!prefs.hardwareKeyEnabled) return false
        if (event.keyCode != prefs.hardwareKeyCode) return false

        // Records when the configured key last arrived through this service. It is set before the
        // action is checked.
        lastAccessibilityKeyEventMs = System.currentTimeMillis()

        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount == 0) {
                    // Only the first down asks for a tap. Auto-repeat downs reuse the stored
                    // answer.
                    consumeNextUp = PttForegroundService.requestHardwareKeyTap(this)
                }
                consumeNextUp
            }
            KeyEvent.ACTION_UP -> {
                val consume = consumeNextUp
                consumeNextUp = false
                consume
            }
            else -> consumeNextUp
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    companion object {
        @Volatile
        var isConnected: Boolean = false
            private set

        @Volatile
        var lastAccessibilityKeyEventMs: Long = 0L

        fun isEnabledInSettings(context: Context): Boolean {
            // When the service is not bound, this parses the colon-separated setting and compares
            // each entry with both component name forms, ignoring case.
            if (isConnected) return true
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val fullName = ComponentName(context, PttAccessibilityService::class.java).flattenToString()
            val shortName = ComponentName(context, PttAccessibilityService::class.java).flattenToShortString()
            val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabled) }
            while (splitter.hasNext()) {
                val entry = splitter.next()
                if (entry.equals(fullName, ignoreCase = true) ||
                    entry.equals(shortName, ignoreCase = true)
                ) {
                    return true
                }
            }
            return false
        }
    }
}
