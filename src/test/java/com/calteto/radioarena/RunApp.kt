/*
 * A launcher rather than a check: it starts the app on a stub panel, lets it settle for a second,
 * prints every text on screen and writes the window as a PNG to target/home.png.
 */
package com.calteto.radioarena

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start command: `mvn -B test -Dtest=RunApp [-Dpanel.data=FILE]` shows the home screen of the stub panel's data. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    /**
     * Native graphics mode, set on the class, is what makes draw put real pixels into the bitmap.
     */
    @Test
    fun run() {
        val screen = Screen(File(System.getProperty("panel.data") ?: "stubs/panel.json"))
        screen.idle(1000)
        screen.texts().forEach { println(it) }
        val root = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
