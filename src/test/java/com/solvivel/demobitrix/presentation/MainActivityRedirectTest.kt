/*
 * Starts MainActivity with a redirectUrl extra over a stored stub config and checks where it
 * lands: a localhost subdomain URL opens in the main screen's web view, while another host goes to
 * an ACTION_VIEW intent and the extra is removed.
 */
package com.solvivel.demobitrix.presentation

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityRedirectTest {

    @After
    fun tearDown() = TestSupport.closeRealm()

    private fun start(url: String): MainActivity {
        TestSupport.assumeRealm()
        // No config server runs, so the stored config is the only one the app has and its own
        // fetch fails.
        TestSupport.storeConfig()
        val intent = Intent(TestSupport.app, MainActivity::class.java).putExtra("redirectUrl", url)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun ownHostRedirectShowsTheMainScreenAtThatUrl() {
        // A navigation that fails in a coroutine on the main thread lands here (a crash on a device).
        val crashes = mutableListOf<Throwable>()
        // The test thread is Robolectric's main thread, so failures in main-thread work are
        // collected here instead of ending the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val activity = start("http://sub.localhost/news/5")
        val webView = { TestSupport.currentFragment(activity)?.view?.findViewById<WebView>(R.id.mainWebView) }
        assertTrue(TestSupport.idleUntil { webView()?.let { shadowOf(it).lastLoadedUrl } != null })

        assertEquals(R.id.mainFragment, TestSupport.destination(activity))
        // Only the prefix is checked; the app appends a query after the question mark, which this
        // test leaves open.
        assertTrue(shadowOf(webView()).lastLoadedUrl.startsWith("http://sub.localhost/news/5?"))
        // The start screen's config fetch (no server: it fails at once) must not navigate away or crash.
        TestSupport.idleUntil(1_500) { crashes.isNotEmpty() }
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(R.id.mainFragment, TestSupport.destination(activity))
    }

    @Test
    fun otherHostRedirectOpensABrowserAndDropsTheExtra() {
        val activity = start("https://example.com/x")

        // Drains the started-activity queue until it yields null, keeping ACTION_VIEW intents;
        // single fails unless exactly one was started.
        val started = generateSequence { shadowOf(TestSupport.app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
        assertEquals(Uri.parse("https://example.com/x"), started.single().data)
        assertNull(activity.intent.getStringExtra("redirectUrl"))
    }
}
