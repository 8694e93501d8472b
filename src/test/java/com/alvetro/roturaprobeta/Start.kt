/*
 * Launches whichever activity the manifest marks as the launcher, as Android would, then draws its
 * window into a bitmap and writes that bitmap as a PNG. NATIVE graphics mode lets the drawing
 * produce real pixels.
 */
package com.alvetro.roturaprobeta

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Starts the app under Robolectric as Android would (the manifest's launcher activity) and saves
 * its screen to target/screen.png. Run by name: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the package has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(activityClass, launch).setup().get().window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the w400dp-h860dp
        // qualifiers.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so it ignores the
        // quality value of 100.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
