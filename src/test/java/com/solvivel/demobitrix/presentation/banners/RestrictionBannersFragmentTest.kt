/*
 * Walks the preload banners screen that the full stub config routes to: each page's button
 * requests its runtime permission, and after the last page the app goes on to the after-load
 * banners, or to the main screen when there are neither after-load nor event banners.
 */
package com.solvivel.demobitrix.presentation.banners

import android.Manifest
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestrictionBannersFragmentTest {

    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        server?.shutdown()
        // Realm is closed only when startWith got past assumeRealm and set the server.
        if (server != null) TestSupport.closeRealm()
    }

    @Test
    fun preloadPagesAskTheirPermissionAndLeadToAfterloadBanners() {
        val activity = startWith(TestSupport.configJson) { server = it }
        assertEquals(R.id.bannerFragment, TestSupport.destination(activity))
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)

        // Push and geo pages, then the two load_app banners still to come.
        val push = page(activity, 0)
        // The total counts preload and after-load pages together: 2 + 2 = 4, so the first page
        // shows 1 over 4.
        assertEquals("1 из 4", push.text(R.id.tvCounter))
        assertEquals("Разрешить уведомления", push.text(R.id.tvAllow))
        push.findViewById<View>(R.id.tvAllow).performClick()
        // Robolectric shows no dialog; it records the last permission request, which is read
        // directly.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val geo = page(activity, 1)
        assertEquals("2 из 4", geo.text(R.id.tvCounter))
        // No answer is given to the request, yet allow on the last preload page still moves on.
        geo.findViewById<View>(R.id.tvAllow).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        TestSupport.idleUntil { TestSupport.destination(activity) == R.id.preWtventFragment }
        assertEquals(R.id.preWtventFragment, TestSupport.destination(activity))
        // The after-load counter goes on after the two preload pages.
        assertEquals("3 из 4", page(activity, 0).text(R.id.tvCounter))
    }

    @Test
    fun lastPageLeadsToTheMainScreenWithoutAfterloadOrEventBanners() {
        // Event banners as an empty list rather than absent, so no page at all follows the preload
        // ones.
        val activity = startWith(TestSupport.configJson("afterload_banners" to null, "event_banners" to emptyList<Any>())) { server = it }
        assertEquals(R.id.bannerFragment, TestSupport.destination(activity))
        page(activity, 0).findViewById<View>(R.id.tvSkip).performClick()
        page(activity, 1).findViewById<View>(R.id.tvSkip).performClick()
        TestSupport.idleUntil { TestSupport.destination(activity) == R.id.mainFragment }
        assertEquals(R.id.mainFragment, TestSupport.destination(activity))
    }
}
