package com.mellador.tarixtest

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.mellador.tarixtest.activity.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command (README), not a test: opens the app in its host as a user does, on the sample
 * data, prints the screen reached after the splash and saves it as target/start.png.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        System.setProperty("tarixtest.database", "stubs/sample-data.json")
        launch(SplashActivity::class.java)
        idle(3000)
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        println("Landed on ${screen.javaClass.name}")
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
