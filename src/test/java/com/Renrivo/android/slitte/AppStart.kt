package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (not part of `mvn test`: run it with `-Dtest=AppStart`):
 * the Application from the manifest, the process lifecycle, the launcher activity resumed,
 * then its fragments printed and a screenshot written to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.Renrivo.android.slitte.androidx-startup")
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("application: " + activity.application.javaClass.name)
        println("resumed activity: " + activity.javaClass.name + " " + activity.lifecycle.currentState)
        activity.supportFragmentManager.fragments.forEach { println("fragment: " + it.javaClass.name + " " + it.lifecycle.currentState) }
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/main.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + out.absolutePath)
    }
}
