/*
 * Drives one start of MainActivity and reports where it settles: the destination's name, each
 * shown web view's URL and page, and each shown non-blank text, then a picture of the window. The
 * outcome depends on the config server answering within the time limit.
 */
package com.solvivel.demobitrix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.Navigation
import com.solvivel.demobitrix.presentation.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): MainActivity in Robolectric, against the stub config server that start.sh
 * runs. Prints what the first screen shows and saves its picture to target/screen.png.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navController = Navigation.findNavController(activity, R.id.fragmentContainer)
        // The start-up fetches the config on other threads: let the main looper run until the
        // start screen is left, and then a little longer for the next screen to settle.
        val until = System.currentTimeMillis() + 20_000
        // Counts turns after the start screen is left; twenty turns of about 100 ms give the next
        // screen some two seconds. If the twenty-second limit comes first, whatever screen is up,
        // possibly still the start screen, is reported.
        var settled = 0
        while (settled < 20 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (navController.currentDestination?.id != R.id.startFragment) settled++
            Thread.sleep(100)
        }

        val root = activity.window.decorView
        println("Screen: ${activity.resources.getResourceEntryName(navController.currentDestination!!.id)}")
        shown(root).forEach { view ->
            when (view) {
                is WebView -> {
                    println("Web view: ${shadowOf(view).lastLoadedUrl}")
                    // Set only for pages loaded with loadDataWithBaseURL, so a page loaded by URL
                    // prints just its URL.
                    shadowOf(view).lastLoadDataWithBaseURL?.let { println("Web view page: ${it.data}") }
                }
                is TextView -> if (view.text.isNotBlank()) println("Text: ${view.text}")
            }
        }

        // NATIVE graphics mode lets draw produce real pixels; createBitmap throws if the window
        // has no laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val picture = File("screen.png").absoluteFile
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $picture")
    }

    private fun shown(view: View): List<View> = when {
        // isShown also checks every ancestor, so a visible view under a hidden parent is skipped.
        view.visibility != View.VISIBLE || !view.isShown -> emptyList()
        // Walks children depth-first in order; a WebView, though a ViewGroup, is kept as one entry
        // instead.
        view is ViewGroup && view !is WebView -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> listOf(view)
    }
}
