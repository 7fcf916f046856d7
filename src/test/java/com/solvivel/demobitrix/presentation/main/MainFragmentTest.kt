/*
 * Runs the main screen end to end under Robolectric. Each test starts MainActivity against a local
 * MockWebServer that answers the settings request, waits for MainFragment's view, then drives its
 * WebView client, chrome client, download listener, bottom menu and network callbacks, and checks
 * what was loaded, started or stored. serve fills a path table that the server's dispatcher reads
 * on every request, so a test can change an answer partway through. Network events reach the
 * fragment through network(), which calls each callback the way Android would: on the handler
 * recorded by ConnectivityWithHandlers, or on a fresh thread. setUp clears the Realm store and
 * tearDown closes it, stops the server and turns real view animations off, so no test sees another
 * test's state.
 */
package com.solvivel.demobitrix.presentation.main

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import com.solvivel.demobitrix.presentation.MainActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowView
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Draws a view's frame at a given time: Robolectric's windows keep no drawing clock, so a view animation never ends by itself. */
private class Frame(context: Context) : FrameLayout(context) {
    /**
     * drawChild is protected in ViewGroup, so this subclass exposes it. The time argument is what
     * the child's animation reads as the current frame time.
     */
    fun draw(child: View, time: Long) = drawChild(Canvas(), child, time)
}

/** Keeps the handler each network callback is registered with: Android calls it there, else on a thread of its own. */
@Implements(ConnectivityManager::class)
class ConnectivityWithHandlers : ShadowConnectivityManager() {
    /**
     * Only callbacks registered with a non-null handler get an entry here, and network() starts a
     * new thread for the rest.
     */
    val handlers = mutableMapOf<ConnectivityManager.NetworkCallback, Handler>()

    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        // The superclass still records the callback, and networkCallbacks is read from that
        // record.
        super.registerNetworkCallback(request, callback, handler)
        handler?.let { handlers[callback] = it }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConnectivityWithHandlers::class])
class MainFragmentTest {

    /** The stub config without banners, so the start screen routes straight to the main screen. */
    private val noBanners = arrayOf<Pair<String, Any?>>("preload_banners" to null, "afterload_banners" to null, "event_banners" to null)
    /**
     * Maps a request path, such as "/settings.json", to its canned answer. Any path missing from
     * this map gets a 404.
     */
    private val routes = mutableMapOf<String, MockResponse>()
    private var server: MockWebServer? = null
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.assumeRealm()
        TestSupport.clearRealm()
    }

    @After
    fun tearDown() {
        ShadowView.setUseRealViewAnimations(false)
        server?.shutdown()
        TestSupport.closeRealm()
    }

    /** Serves these paths where settings_url points (the menu's icons get 404). */
    private fun serve(vararg paths: Pair<String, MockResponse>) {
        routes.putAll(paths)
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // routes is looked up on each request rather than copied. When the swipe test
                // assigns routes["/settings.json"] later, the next fetch gets the new answer
                // without a server restart.
                override fun dispatch(request: RecordedRequest) = routes[request.path] ?: MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName("127.0.0.1"), 8080)
        }
    }

    /**
     * as? yields null while another destination, such as the start or scanner screen, is shown,
     * and the wait conditions rely on that null.
     */
    private fun main() = TestSupport.currentFragment(activity) as? MainFragment

    /**
     * These getters look up the current fragment on every use, so they follow the new view after
     * navigating back.
     */
    private val webView get() = main()!!.requireView().requireViewById<WebView>(R.id.mainWebView)
    private val menu get() = main()!!.requireView().requireViewById<RecyclerView>(R.id.bottomMenuRecyclerView)
    private fun button(i: Int) = menu.getChildAt(i)
    private fun label(i: Int) = button(i).requireViewById<TextView>(R.id.btnText)
    /**
     * The colour of the highlighted menu label. The other labels are expected in #757575.
     */
    private val active = Color.parseColor("#E91E63")

    /** Runs the main looper with its clock moving, so layout passes happen. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /** Starts the app as a user does, until the main screen is up and `ready`. */
    private fun startMain(ready: () -> Boolean = { menu.childCount == 4 }) {
        // setup() takes the activity through create, start and resume. The config fetch and
        // navigation to the main screen happen afterwards, which is why the next line waits.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ready is evaluated only once the fragment's view exists, because the getters dereference
        // main()!!. The default condition waits for four menu buttons, the size of the stub
        // config's bottom menu.
        assertTrue(TestSupport.idleUntil { main()?.view != null && ready() })
        idle()
    }

    @Test
    fun opensStartUrlWithParamsAndMenuButtonsDoTheirJobs() {
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners)))
        startMain()
        // web_host with the first URL parameter, its value split on "&".
        assertEquals("http://localhost:8080/?from=app&from=android", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("Главная", "Почта", "Звонок", "Сканер"), (0..3).map { label(it).text.toString() })

        // Clicking the first button reloads the bare host without the start parameters, and
        // recolours the labels so only the clicked one is active.
        button(0).performClick()
        idle()
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
        assertEquals(active, label(0).currentTextColor)
        assertEquals(Color.parseColor("#757575"), label(1).currentTextColor)

        val app = TestSupport.app
        val mailApp = ComponentName("mail.app", "Mail")
        // The mail button can start its intent only if some activity answers SENDTO for mailto, so
        // one is registered in the shadow package manager.
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        button(1).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(listOf("shop@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        button(2).performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+70000000000"), dial.data)

        button(3).performClick()
        idle()
        // The scanner is a destination inside the app, not another activity, so the test reads it
        // from the navigation state.
        assertEquals(R.id.barCodeScannerFragment, TestSupport.destination(activity))
    }

    @Test
    fun swipeDownFollowsChangedConfigAndPromptWaitsForItsInterval() {
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners)))
        startMain()
        // The start asked for location (geo check_rights on, interval 48 h).
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())

        // A one-button bottom menu, so the refreshed screen can be told apart by its button count
        // and label.
        val changedMenu = mapOf("bottom" to listOf(mapOf("name" to "Каталог", "url" to "http://localhost:8080/catalog/", "type" to "link")))
        routes["/settings.json"] = TestSupport.json(TestSupport.configJson(*noBanners, "menu" to changedMenu))
        // The user drags the page down from its top; the spinner settles, then calls the refresh listener.
        val layout = main()!!.requireView().requireViewById<ViewGroup>(R.id.swipeRefreshLayout)
        // With real view animations, the spinner's animation runs on the clock that Frame supplies
        // below instead of ending at once. tearDown switches this back off.
        ShadowView.setUseRealViewAnimations(true)
        val t = SystemClock.uptimeMillis()
        // All four events share one down time and event time. The first move starts the drag, and
        // the second pulls far down, so the up ends with a refresh.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 600f,
            MotionEvent.ACTION_UP to 600f).forEach { (action, y) -> layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0)) }
        // The spinner is the layout's one child that is not the WebView.
        val spinner = (0 until layout.childCount).map(layout::getChildAt).first { it !is WebView }
        // Drawing at 0 starts the animation's clock, and drawing at 1000 runs it past its end,
        // which is when the refresh is reported.
        Frame(activity).run { draw(spinner, 0); draw(spinner, 1000); draw(spinner, 1000) }

        // Calling idle() inside the condition keeps the clock moving while the new config is
        // fetched and the menu rebuilt. The wait succeeds when there is one button with the
        // changed menu's name.
        assertTrue(TestSupport.idleUntil { idle(); menu.childCount == 1 && label(0).text == "Каталог" })
        // The prompt runs again after the refresh, within its interval: no new request.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun backWalksHistoryThenAsksToExit() {
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners)))
        startMain()
        // doUpdateVisitedHistory feeds the fragment's own history: first the root page, then
        // /sale/.
        val client = shadowOf(webView).webViewClient
        client.doUpdateVisitedHistory(webView, "http://localhost:8080/", false)
        client.doUpdateVisitedHistory(webView, "http://localhost:8080/sale/", false)

        // On the first back the history still holds an earlier page, so the web view loads that
        // page instead of leaving.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
        // The button of the page gone back to is highlighted.
        assertEquals(active, label(0).currentTextColor)

        // On the second back nothing earlier remains, so the exit dialog opens. Its positive
        // button finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Вы уверены, что хотите выйти?", dialog.requireViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutConnectionShowsTheOfflinePage() {
        // Nothing serves settings_url: the start finds no internet. Without a personal page, html_plug stands in.
        TestSupport.storeConfig(TestSupport.configJson(*noBanners, "offline_individual_page" to null))
        // Here, ready means the offline content was loaded as data. The menu count is not waited
        // for.
        startMain { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Нет соединения"))
    }

    @Test
    fun personalPageIsCachedWhenItsCookieChangesAndShownOffline() {
        serve(
            "/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners)),
            "/personal.html" to TestSupport.json("<html><body><p>Иван</p><img src=\"photo.png\"></body></html>"),
            "/photo.png" to MockResponse().setBody(Buffer().write(byteArrayOf(1, 2, 3, 4))),
        )
        startMain()
        // The auth cookie exists before the navigation, so the background fetch of the personal
        // page can send it.
        CookieManager.getInstance().setCookie("https://localhost/", "BITRIX_SM_LOGIN=ivan")
        // The own host stays in the web view; the personal page is fetched, with the user's cookie, for later.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("http://localhost:8080/personal/")))
        assertTrue(TestSupport.idleUntil { shadowOf(webView).lastLoadedUrl == "http://localhost:8080/personal/" })
        // takeRequest with a zero timeout returns null once the queue is empty, and that null ends
        // the sequence. first() then throws if the personal page was never requested.
        val fetched = generateSequence { server!!.takeRequest(0, TimeUnit.SECONDS) }.first { it.path == "/personal.html" }
        assertTrue(fetched.getHeader("Cookie")!!.contains("BITRIX_SM_LOGIN=ivan"))
        val cached = File(TestSupport.app.cacheDir, "cached_page.html")
        // The cached copy points its image at the local image.jpg, and that file holds the four
        // served bytes, so the page can show without a network.
        assertTrue(cached.readText().contains("src=\"image.jpg\""))
        assertEquals(4, File(TestSupport.app.cacheDir, "image.jpg").length())

        // The connection drops.
        network { onLost(ShadowNetwork.newInstance(1)) }
        // Losing the network switches the web view to the cached file rather than to the plug
        // html.
        assertEquals("file://${cached.absolutePath}", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun otherAppsTakeForeignLinksFilesAndDownloadsAndTheLocationGoesToTheCookie() {
        // Granting location up front means the start requests no permission and location updates
        // begin straight away.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners)))
        startMain()
        val client = shadowOf(webView).webViewClient
        // A host other than the app's own is handed to another app with ACTION_VIEW, and returning
        // true keeps the web view from loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/page")))
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to "https://example.com/page", it.action to it.dataString) }
        // tel: links are handed to the dialler in the same way.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+70000000000")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)

        var picked: Array<Uri>? = null
        // A minimal FileChooserParams for opening a single file of any type.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Returning true tells the web view that the fragment took the request and will answer
        // through the callback.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The result is delivered to the activity for the started chooser intent, and its data URI
        // must reach the callback as the only entry.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals("content://files/1", picked!!.single().toString())

        // The attachment must become exactly one request enqueued with the system DownloadManager.
        shadowOf(webView).downloadListener.onDownloadStart("http://localhost:8080/price.pdf", "agent", "attachment; filename=price.pdf", "application/pdf", 10)
        assertEquals(1, shadowOf(TestSupport.app.getSystemService(DownloadManager::class.java)).requestCount)

        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 55.75; longitude = 37.61 }
        // simulateLocation reaches the listeners registered with the location manager. The fix
        // then appears in the site cookie as JSON, with both coordinates written as strings.
        shadowOf(TestSupport.app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
        assertTrue(CookieManager.getInstance().getCookie("https://localhost")!!.contains("MN_COORDINATES={\"latitude\":\"55.75\",\"longitude\":\"37.61\"}"))
    }

    @Test
    fun menuWithoutFontColoursTakesTheDefaults() {
        // The menu colours give only a background and no font colours.
        val colors = mapOf("bottom_menu" to mapOf("background" to "#FFFFFF"))
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners, "colors" to colors)))
        startMain()
        button(0).performClick()
        idle()
        // With no font colours given, the active label falls back to white and the others to
        // black.
        assertEquals(Color.WHITE, label(0).currentTextColor)
        assertEquals(Color.BLACK, label(1).currentTextColor)
    }

    @Test
    fun personalPageThatCantBeFetchedLeavesTheRequestedPageOpen() {
        // Port 1 on localhost refuses the connection, so the fetch of the personal page fails.
        val unreachable = mapOf("enabled" to true, "content_url" to "http://localhost:1/personal.html", "auth_cookie" to "BITRIX_SM_LOGIN")
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners, "offline_individual_page" to unreachable)))
        startMain()
        CookieManager.getInstance().setCookie("https://localhost/", "BITRIX_SM_LOGIN=ivan")
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("http://localhost:8080/personal/")))
        assertTrue(TestSupport.idleUntil { shadowOf(webView).lastLoadedUrl == "http://localhost:8080/personal/" })
        // The failed fetch leaves the requested page loaded and visible, and no cached copy is
        // written.
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(File(TestSupport.app.cacheDir, "cached_page.html").exists())
    }

    /** Hands each registered network callback an event as Android does: on its handler, else on a thread of its own. */
    private fun network(event: ConnectivityManager.NetworkCallback.() -> Unit) {
        // Shadow.extract returns ConnectivityWithHandlers because @Config installs it as the
        // ConnectivityManager shadow.
        val connectivity = Shadow.extract<ConnectivityWithHandlers>(TestSupport.app.getSystemService(ConnectivityManager::class.java))
        // Posting to a handler only queues the event, and the idle() after the loop runs it. The
        // thread path is joined, so that event has already run by the time idle() is called.
        connectivity.networkCallbacks.forEach { callback ->
            connectivity.handlers[callback]?.post { callback.event() } ?: thread { callback.event() }.join()
        }
        idle()
    }

    /**
     * Builds a network whose capabilities include INTERNET and registers them with the shadow, so
     * looking up this network's capabilities returns them.
     */
    private fun internet(id: Int) = ShadowNetwork.newInstance(id).also { network ->
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(TestSupport.app.getSystemService(ConnectivityManager::class.java)).setNetworkCapabilities(network, capabilities)
    }

    @Test
    fun leavingTheMainScreenReleasesWhatItsViewHeldAndComingBackStartsAfresh() {
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        serve("/settings.json" to TestSupport.json(TestSupport.configJson(*noBanners, "offline_individual_page" to null)))
        startMain()
        // The view model outlives the fragment's view, so subscriptionCount shows how many
        // collectors the current view holds on the config flow.
        val configState = ViewModelProvider(main()!!)[MainViewModel::class.java].configState
        val locations = shadowOf(TestSupport.app.getSystemService(LocationManager::class.java))
        val wifi = internet(1)
        network { onAvailable(wifi) }
        // While the view lives there is exactly one collector, and location updates have been
        // requested.
        assertEquals(1, configState.subscriptionCount.value)
        assertFalse(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())

        // The scanner covers the main screen: its view is gone, and so are its location updates and config collector.
        button(3).performClick()
        idle()
        assertEquals(R.id.barCodeScannerFragment, TestSupport.destination(activity))
        // With the view gone, its location updates are removed and its collector cancelled.
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
        assertEquals(0, configState.subscriptionCount.value)

        // Wi-Fi goes unseen meanwhile. Back on the main screen, mobile data comes and goes: offline.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(TestSupport.idleUntil { main()?.view != null && menu.childCount == 4 })
        // Coming back, the new view subscribes once more and restarts location updates.
        assertEquals(1, configState.subscriptionCount.value)
        assertFalse(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
        // The Wi-Fi seen by the old view must not count for the new one. If it did, losing mobile
        // would still leave a network, and the offline page would not show.
        val mobile = internet(2)
        network { onAvailable(mobile) }
        network { onLost(mobile) }
        // The safe call and orEmpty turn a missing data load into a failed check rather than an
        // exception.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL?.data.orEmpty().contains("Нет соединения"))
    }

    /**
     * A main-frame GET with a user gesture and no headers, which is all shouldOverrideUrlLoading
     * needs here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
