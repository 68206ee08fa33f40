/*
 * The app's start (README): the stand-in talk server, then WavePttApp and MainActivity under
 * Robolectric as the device would launch them. The server first holds what a user would find on
 * it: the device's user owns a channel in which a teammate spoke. Prints what the main screen
 * shows and writes a screenshot to target/main-screen.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Host.device(ANDROID_ID)
        val me = Peer("and-$ANDROID_ID", "我")
        val group = me.call("POST", "groups", """{"name":"演示频道","description":"","require_approval":false}""")
            .getAsJsonObject("group")["id"].asString
        val mate = Peer("start-teammate", "队友")
        mate.call("POST", "groups/$group/join", """{"note":""}""")
        mate.sendVoice(group, 3200)

        val activity = Host.launch().get()
        Host.pump(10_000) { activity.messageAdapter.itemCount > 0 }
        val root = activity.window.decorView
        val b = activity.binding
        println("频道：${b.tvChannelName.text}\n      ${b.tvChannelSub.text}")
        println("抽屉中的群组：" + texts(b.rvDrawerGroups).joinToString(" | "))
        println("消息：" + texts(b.rvMessages).joinToString(" | "))
        println("对讲提示：${b.tvPttTimer.text}")
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：target/main-screen.png")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        const val ANDROID_ID = "5a7f00c0ffee0001"
    }
}
