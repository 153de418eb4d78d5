package app.pim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.LicenseStandIn
import stubs.RatesStandIn

/**
 * The host's part, and no more: Robolectric starts MainActivity as Android would, the app settles,
 * its texts are printed and a screenshot is saved to target/pim-start.png. The stand-ins in stubs/
 * answer the app's rates and licence calls on this machine.
 * Run: mvn -B test -Dtest=PimStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PimStart : AppTest() {
    companion object {
        init {
            // Port 0 lets the system pick a free port, and address.port reads the one bound. The
            // companion's init runs when the class loads, before the activity starts and reads
            // these properties.
            System.setProperty("pim.rates.url", "http://127.0.0.1:${RatesStandIn.start(0).address.port}")
            System.setProperty("pim.license.url", "http://127.0.0.1:${LicenseStandIn.start(0).address.port}")
        }
    }

    @Test
    fun start() {
        // The clock does not advance on its own, so 40 rounds give about 0.8 s of real time and 2
        // s of frame clock.
        repeat(40) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
        }
        // The unmerged tree lists every Text node on its own instead of texts merged into parents.
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        texts(root).forEach { println("screen: $it") }
        val file = File("target/pim-start.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread; native graphics mode makes the bitmap hold real
        // pixels.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * The walk is depth-first, with a node's own texts before those of its children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
