package work.qqqq.duijiangji

import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import work.qqqq.duijiangji.databinding.*
import work.qqqq.duijiangji.ui.PttButtonView

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutsTest {
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_WavePTT)
    private val inf = LayoutInflater.from(ctx)

    /** Every binding finds each of its ids with the class it casts to; bind throws otherwise. */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        ActivityMainBinding.inflate(inf)
        ItemDrawerGroupBinding.inflate(inf)
        ItemMessageOtherBinding.inflate(inf)
        ItemMessageSelfBinding.inflate(inf)
        ItemMessageSystemBinding.inflate(inf)
        SheetCreateGroupBinding.inflate(inf)
        SheetGroupCallBinding.inflate(inf)
        SheetSearchGroupBinding.inflate(inf)
        SheetPermissionsBinding.inflate(inf)
        SheetScheduleVoiceBinding.inflate(inf)
        SheetSetupGuideBinding.inflate(inf)
        SheetGroupInfoBinding.inflate(inf)
        // Dialogs.kt also looks up an id no binding has
        assertTrue(SheetSettingsBinding.inflate(inf).root.findViewById<View>(R.id.checklistContainer) is LinearLayout)
    }

    @Test
    fun slidingUpPastThresholdCancelsTheTalk() {
        val events = mutableListOf<String>()
        val ptt = PttButtonView(ctx).apply {
            setOnPressStart { events += "start" }
            setOnCancelZoneChanged { events += "zone=$it" }
            setOnPressEnd { events += "end cancelled=$it" }
            layout(0, 0, 200, 200)
        }
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = ptt.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 20f)
        touch(MotionEvent.ACTION_MOVE, -400f)
        touch(MotionEvent.ACTION_UP, -400f)
        assertEquals(listOf("start", "zone=true", "end cancelled=true"), events)
    }
}
