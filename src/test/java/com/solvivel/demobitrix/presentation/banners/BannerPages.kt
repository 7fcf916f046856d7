/*
 * Shared banner-test steps: start the app from an empty Realm against a served config, then wait
 * for a pager page to be current and bound.
 */
package com.solvivel.demobitrix.presentation.banners

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import com.solvivel.demobitrix.presentation.MainActivity
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Banner screens as the app reaches them: the served config routes the start screen there. */
internal fun startWith(json: String, onServer: (MockWebServer) -> Unit): MainActivity {
    TestSupport.assumeRealm()
    TestSupport.clearRealm()
    // The caller gets the server before startup, so teardown can shut it down even if startup
    // fails.
    onServer(TestSupport.configServer(TestSupport.json(json)))
    return TestSupport.startApp()
}

/** The pager's page at a position once it is laid out (frames run as the clock moves on). */
internal fun page(activity: MainActivity, position: Int): View {
    var view: View? = null
    TestSupport.idleUntil {
        // Advancing the clock 100 ms per turn lets the pager's frames and scroll animations run;
        // idle alone runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        view = pager?.takeIf { it.currentItem == position }
            ?.let { (it.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView }
        view != null
    }
    // If the page never shows within the default 10 s, view is still null and this throws.
    return view!!
}

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
