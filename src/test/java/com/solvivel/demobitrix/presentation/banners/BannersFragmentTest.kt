/*
 * Walks the after-load and event banners screen through a full start: with preload banners removed
 * it checks count, counter, colours and skipping, then a revisit's single page and its link; with
 * only events it checks back steps and leaving the app.
 */
package com.solvivel.demobitrix.presentation.banners

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import com.solvivel.demobitrix.presentation.MainActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannersFragmentTest {

    /**
     * Set through startWith only after assumeRealm passes, so it stays null when the test is
     * skipped.
     */
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        server?.shutdown()
        // Realm is closed only when the test got as far as starting the app.
        if (server != null) TestSupport.closeRealm()
    }

    private fun pageCount(activity: MainActivity) = activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount

    /** Opens the banners screen again, as the next start would. */
    private fun revisit(activity: MainActivity) {
        // Navigates to the banners destination again and waits until its first page is bound.
        Navigation.findNavController(activity, R.id.fragmentContainer).navigate(R.id.preWtventFragment)
        page(activity, 0)
    }

    private fun skip(activity: MainActivity, position: Int) =
        page(activity, position).findViewById<View>(R.id.tvSkip).performClick()

    @Test
    fun loadBannersThenEnterBannersAndTheButtonOpensItsLink() {
        val activity = startWith(TestSupport.configJson("preload_banners" to null)) { server = it }
        assertEquals(R.id.preWtventFragment, TestSupport.destination(activity))
        assertEquals(2, pageCount(activity))
        val first = page(activity, 0)
        assertEquals("Подробнее", first.text(R.id.tvAllow))
        // With no preload pages the counter shows offset 0 + position 0 + 1 over 0 + 2 pages.
        assertEquals("1 из 2", first.text(R.id.tvCounter))
        val button = first.findViewById<Button>(R.id.tvAllow)
        assertEquals(Color.parseColor("#FFFFFF"), button.currentTextColor)
        // setBackgroundColor leaves a ColorDrawable as the background, whose colour is read back
        // here.
        assertEquals(Color.parseColor("#E91E63"), (button.background as ColorDrawable).color)
        // Binding the first page is enough to mark the load banners as seen.
        assertTrue(TestSupport.settings.hasSeenLoadBanners())

        // Skip moves one page on; on the last page it opens the main screen.
        skip(activity, 0)
        skip(activity, 1)
        TestSupport.idleUntil { TestSupport.destination(activity) == R.id.mainFragment }
        assertEquals(R.id.mainFragment, TestSupport.destination(activity))

        revisit(activity)
        // With load banners seen, the revisit has one page with its own button text.
        assertEquals(1, pageCount(activity))
        val enter = page(activity, 0)
        assertEquals("В каталог", enter.text(R.id.tvAllow))
        enter.findViewById<View>(R.id.tvAllow).performClick()
        var webView: WebView? = null
        TestSupport.idleUntil {
            webView = activity.findViewById(R.id.mainWebView)
            webView?.let { shadowOf(it).lastLoadedUrl } != null
        }
        assertEquals(R.id.mainFragment, TestSupport.destination(activity))
        // This link is loaded exactly as given, with nothing appended.
        assertEquals("http://localhost:8080/catalog/", shadowOf(webView!!).lastLoadedUrl)
    }

    @Test
    fun eventBannersWithoutLoadAppOnceSeenAndBackStepsThenLeaves() {
        // Without preload and after-load blocks only the event banners remain.
        val activity = startWith(TestSupport.configJson("preload_banners" to null, "afterload_banners" to null)) { server = it }
        assertEquals(R.id.preWtventFragment, TestSupport.destination(activity))
        // Both events (enter_app, load_app), with no banner button of their own.
        assertEquals(2, pageCount(activity))
        assertEquals(View.INVISIBLE, page(activity, 0).findViewById<View>(R.id.tvAllow).visibility)
        skip(activity, 0)
        page(activity, 1)
        // Back from page 1 returns to page 0 within the pager instead of leaving the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        page(activity, 0)
        assertFalse(activity.isFinishing)

        // With load banners marked seen the revisit has one page, and back from it finishes the
        // activity.
        TestSupport.settings.setLoadBannersSeen(true)
        revisit(activity)
        assertEquals(1, pageCount(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
