/*
 * Checks where the start screen routes after fetching the config. Each start stops the previous
 * server, serves one canned answer to every request and launches the app, then reads the
 * navigation destination. Banner routing depends on two settings kept across starts, the stage and
 * the last shown time, which the tests set directly to place a start before or after a delay.
 * Error answers are told apart by status: no server, 500, 503 and an unparsable body each lead
 * somewhere different.
 */
package com.solvivel.demobitrix.presentation.start

import android.view.View
import androidx.navigation.Navigation
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import com.solvivel.demobitrix.data.local.entity.ButtonEntity
import com.solvivel.demobitrix.data.local.entity.ConfigEntity
import com.solvivel.demobitrix.presentation.MainActivity
import io.appmetrica.analytics.ModulesFacade
import io.realm.kotlin.ext.query
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class StartFragmentTest {

    private var server: MockWebServer? = null
    /**
     * Read through a getter, so each use sees the current settings object.
     */
    private val settings get() = TestSupport.settings
    /**
     * One hour in milliseconds, 3,600,000, used to set times relative to now.
     */
    private val hour = TimeUnit.HOURS.toMillis(1)
    /** OkHttp's logger, held here: java.util.logging keeps its loggers only while they are referenced. */
    private val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)

    /** Banners only in the preload block: the route without them is the main screen. */
    private val preloadOnly = TestSupport.configJson("afterload_banners" to null, "event_banners" to emptyList<Any>())

    @Before
    fun setUp() {
        TestSupport.assumeRealm()
        TestSupport.clearRealm()
    }

    @After
    fun tearDown() {
        server?.shutdown()
        TestSupport.closeRealm()
    }

    /** Serves the config (every request gets the same answer), or nothing at all when body is null. */
    private fun serve(body: String?, code: Int = 200) {
        // The old server is stopped first. A null body therefore leaves nothing listening, and the
        // fetch fails to connect.
        server?.shutdown()
        server = body?.let { TestSupport.configServer(TestSupport.json(it, code)) }
    }

    /**
     * Returns the destination id reached after one full start with that answer.
     */
    private fun routeOf(body: String?, code: Int = 200): Int? {
        serve(body, code)
        return TestSupport.destination(TestSupport.startApp())
    }

    @Test
    fun servedConfigIsStoredOnceAndRoutesByItsBanners() {
        val logged = mutableListOf<String>()
        // Collects every message OkHttp logs during the test, so the config body can be searched
        // for in them.
        okHttpLog.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        // First start: the preload banners are due; the config's key activates AppMetrica.
        assertEquals(R.id.bannerFragment, routeOf(TestSupport.configJson))
        assertTrue(ModulesFacade.isActivatedForApp())
        // A build that is not debuggable logs no call, so the config's body stays out of the log.
        assertTrue(logged.none { it.contains("app_metrika_key") })

        // Second start, within first_delay: on to the after-load banners. The config replaces the
        // stored one with its nested objects.
        assertEquals(R.id.preWtventFragment, routeOf(TestSupport.configJson))
        val realm = TestSupport.component.realm
        // After two starts there is one config row and four button rows. Storing replaces the old
        // config and its nested buttons instead of adding to them.
        assertEquals(1L, realm.query<ConfigEntity>().count().find())
        assertEquals(4L, realm.query<ButtonEntity>().count().find())

        // No preload, after-load or event banners: the main screen.
        val plain = TestSupport.configJson(
            "preload_banners" to null, "afterload_banners" to null, "event_banners" to emptyList<Any>()
        )
        assertEquals(R.id.mainFragment, routeOf(plain))
    }

    @Test
    fun preloadBannerFollowsItsStageAndDelay() {
        // First start shows it and sets stage 1.
        assertEquals(R.id.bannerFragment, routeOf(preloadOnly))
        // The first showing records stage 1.
        assertEquals(1, settings.getBannerStage())

        // Within first_delay (24 h): not shown, stage kept.
        settings.setLastShownTime(System.currentTimeMillis() - 23 * hour)
        // 23 h is under the 24 h first_delay, so the banner is skipped and the stage stays at 1.
        assertEquals(R.id.mainFragment, routeOf(preloadOnly))
        assertEquals(1, settings.getBannerStage())

        // After it: shown again, the stage advances and the time is renewed.
        settings.setLastShownTime(System.currentTimeMillis() - 25 * hour)
        // 25 h is past first_delay, so the banner shows, the stage becomes 2 and the shown time is
        // reset to now, hence less than an hour ago.
        assertEquals(R.id.bannerFragment, routeOf(preloadOnly))
        assertEquals(2, settings.getBannerStage())
        assertTrue(System.currentTimeMillis() - settings.getLastShownTime() < hour)

        // Stage 2 waits second_delay (72 h), not first_delay.
        settings.setLastShownTime(System.currentTimeMillis() - 25 * hour)
        // 25 h is under the 72 h second_delay, so the banner stays hidden.
        assertEquals(R.id.mainFragment, routeOf(preloadOnly))

        // After stage 3 it never shows again.
        settings.setBannerStage(4)
        settings.setLastShownTime(System.currentTimeMillis() - 1000 * hour)
        // Stage 4 is past the last stage, so even 1000 h does not bring the banner back.
        assertEquals(R.id.mainFragment, routeOf(preloadOnly))
    }

    @Test
    fun eachErrorTypeHasItsRoute() {
        // No server: the request cannot be made, so the main screen opens with noInternet.
        serve(null)
        val offline = TestSupport.startApp()
        val nav = Navigation.findNavController(offline, R.id.fragmentContainer)
        assertEquals(R.id.mainFragment, nav.currentDestination?.id)
        // The route carries noInternet = true as an argument.
        assertTrue(nav.currentBackStackEntry!!.arguments!!.getBoolean("noInternet"))

        // A server error: the main screen, without noInternet.
        serve("error", 500)
        val failed = Navigation.findNavController(TestSupport.startApp(), R.id.fragmentContainer)
        assertEquals(R.id.mainFragment, failed.currentDestination?.id)
        // The == true comparison passes both when there are no arguments and when the key is
        // absent.
        assertFalse(failed.currentBackStackEntry?.arguments?.containsKey("noInternet") == true)

        // Engineering works: the start screen stays, progress shown, content hidden.
        serve("works", 503)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<View>(R.id.contentLayout)
        // The 503 answer shows itself by hiding the content, so the test waits for that.
        assertTrue(TestSupport.idleUntil { content?.visibility == View.GONE })
        assertEquals(R.id.startFragment, TestSupport.destination(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar)?.visibility)

        // Anything else (a body that is not a config): a toast with the message, no route.
        serve("[1]")
        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() != null })
        // The toast shows the parser's message, which names the object it expected.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("BEGIN_OBJECT"))
        assertEquals(R.id.startFragment, TestSupport.destination(other))
    }
}
