/*
 * Chooses the activity's accent style and the app-wide day/night mode from stored preferences. The
 * accent key read from prefs is matched against a fixed palette table, and the matching palette
 * supplies both a style resource for setTheme and a hex color. The day/night setting maps the
 * app's three mode constants onto AppCompatDelegate modes and computes the auto case from the
 * current hour. label gives the display text for each mode.
 */
package work.qqqq.duijiangji.ui

import android.content.Context
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import java.util.Calendar
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.AppPrefs

/**
 * 主题辅助：根据当前色板返回对应的 theme resource id，
 * 以及切换日夜模式。
 */
object ThemeHelper {

    data class AccentPalette(
        val key: String,
        val label: String,
        val hex: String,          // 主色
        val themeResId: Int,      // 对应的 style
    )

    val palettes: List<AccentPalette> = listOf(
        AccentPalette("orange", "活力橙", "#FF6B2B", R.style.Theme_WavePTT),
        AccentPalette("blue",   "极光蓝", "#2563EB", R.style.Theme_WavePTT_Blue),
        AccentPalette("green",  "翡翠绿", "#059669", R.style.Theme_WavePTT_Green),
        AccentPalette("purple", "星耀紫", "#7C3AED", R.style.Theme_WavePTT_Purple),
        AccentPalette("teal",   "海洋青", "#0891B2", R.style.Theme_WavePTT_Teal),
        AccentPalette("red",    "绯红焰", "#DC2626", R.style.Theme_WavePTT_Red),
    )

    fun currentPalette(prefs: AppPrefs = WavePttApp.instance.prefs): AccentPalette {
        val key = prefs.accentTheme
        /**
         * An unknown or unset key falls back to the first entry, orange.
         */
        return palettes.firstOrNull { it.key == key } ?: palettes.first()
    }

    /** 当前色板的主色 int */
    fun accentColor(context: Context): Int = Color.parseColor(currentPalette().hex)

    /** 将当前色板对应的 style 应用到 context。 */
    fun applyActivityTheme(context: Context, prefs: AppPrefs = WavePttApp.instance.prefs) {
        // Must run before the activity inflates its views for the style to take effect.
        context.setTheme(currentPalette(prefs).themeResId)
    }

    const val MODE_AUTO_TIME = 0
    const val MODE_DAY = 1
    const val MODE_NIGHT = 2

    fun applyTheme(prefs: AppPrefs) {
        val mode = when (prefs.themeMode) {
            MODE_DAY -> AppCompatDelegate.MODE_NIGHT_NO
            MODE_NIGHT -> AppCompatDelegate.MODE_NIGHT_YES
            else -> {
                // The auto mode reads the clock only here, so the theme changes only when
                // applyTheme is called again. For example, hour 18 gives day, while 19 and 6 give
                // night.
                val cal = Calendar.getInstance()
                val hour = cal.get(Calendar.HOUR_OF_DAY)
                // 默认：7:00 之前或 19:00 之后算夜间，否则白天
                if (hour < 7 || hour >= 19) {
                    AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            }
        }
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    fun label(mode: Int): String {
        return when (mode) {
            MODE_DAY -> "始终白天主题"
            MODE_NIGHT -> "始终夜间主题"
            else -> "随时间自动切换（07:00 白天 / 19:00 夜间）"
        }
    }
}
