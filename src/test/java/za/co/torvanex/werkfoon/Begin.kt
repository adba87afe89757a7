package za.co.torvanex.werkfoon

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Die begin van die app (README): soos die foon se lanseerder, met die MAIN/LAUNCHER-intent van
 * die manifes; druk die skerm se tekste en skryf 'n PNG daarvan na target/tuis.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Begin {
    @Test fun begin() {
        // Die log-bediener is nie hier nie: sy adres gaan na 'n toe loopback-poort.
        Hulp.vars()
        val app = Hulp.app
        val lanseer = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(lanseer, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val klas = Class.forName(info.name) as Class<out Activity>
        val skerm = Robolectric.buildActivity(klas, lanseer.setClassName(app, info.name)).setup().get()
        ShadowLooper.idleMainLooper()
        val wortel = skerm.window.decorView
        println("== ${info.name}")
        Hulp.wortel(wortel)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false)?.forEach { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        val beeld = Bitmap.createBitmap(wortel.width, wortel.height, Bitmap.Config.ARGB_8888)
        wortel.draw(Canvas(beeld))
        val png = File("target/tuis.png")
        png.outputStream().use { beeld.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${png.absolutePath}")
    }
}
