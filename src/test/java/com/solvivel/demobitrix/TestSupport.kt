/*
 * Tests use it in order: assumeRealm, then storeConfig or configServer, then start MainActivity
 * and pump the main looper with idleUntil, and closeRealm in teardown. App, component and settings
 * are getters that read Robolectric's current application each time.
 */
package com.solvivel.demobitrix

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.data.SharedPrefManager
import app.di.AppComponent
import app.mapping.replaceConfig
import com.google.gson.Gson
import com.solvivel.demobitrix.data.local.entity.ConfigEntity
import com.solvivel.demobitrix.data.remote.dto.ConfigDto
import com.solvivel.demobitrix.presentation.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assume.assumeTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress

/** Shared by the Robolectric tests: the app, its component and Realm, the looper, the config server. */
object TestSupport {

    /** Realm's JVM library loads on x86-64 only (DEVELOPERS.md): a test that opens a Realm assumes it. */
    private val realmLoads = System.getProperty("os.arch") in setOf("amd64", "x86_64")

    /**
     * Fails as a JUnit assumption, so the test is reported as skipped, not failed.
     */
    fun assumeRealm() = assumeTrue(realmLoads)

    val app get() = RuntimeEnvironment.getApplication() as MiniApplication

    val component get() = app.generatedComponent() as AppComponent

    val settings get() = SharedPrefManager(app)

    /** The stub config as the site serves it. */
    val configJson: String by lazy { File(System.getProperty("user.dir"), "../stubs/config/settings.json").readText() }

    /** A config JSON with some top-level blocks replaced, e.g. `"afterload_banners" to null`. */
    fun configJson(vararg blocks: Pair<String, Any?>): String {
        // Gson reads numbers as doubles, so an integer 5 is written back as 5.0, and by default it
        // drops map entries whose value is null, so a block set to null is left out entirely.
        val map = Gson().fromJson(configJson, MutableMap::class.java) as MutableMap<String, Any?>
        // A listed key replaces its whole block, with no merging; a key the stub lacks is added.
        blocks.forEach { (key, value) -> map[key] = value }
        return Gson().toJson(map)
    }

    /** Stores a config as the start screen would, replacing whatever was stored. */
    fun storeConfig(json: String = configJson): ConfigEntity =
        runBlocking { component.realm.replaceConfig(Gson().fromJson(json, ConfigDto::class.java)) }

    fun clearRealm() = component.realm.writeBlocking { deleteAll() }

    /** Closes the test's Realm; where Realm can't load, no test opened one. */
    fun closeRealm() {
        if (realmLoads) component.realm.close()
    }

    /** Runs the main looper until the condition holds (other threads, such as HTTP calls, go on meanwhile). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        // Each turn runs the main-looper tasks that are due, checks the condition, then sleeps 20
        // ms so other threads can post work; a timeout of 0 returns false without checking once.
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        // Callers that ignore the result, as startApp does, carry on even when the condition never
        // held.
        return false
    }

    /** The config server that settings_url names (this machine, port 8080), giving every request this response. */
    fun configServer(response: MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response
        }
        // A fixed port allows one server at a time: each must be shut down, or the next start
        // fails with the port in use.
        start(InetAddress.getByName("127.0.0.1"), 8080)
    }

    /** Starts the app as a user does and runs it until the start screen has routed on. */
    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        idleUntil { destination(activity) != R.id.startFragment }
    }

    fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.fragmentContainer).currentDestination?.id

    /**
     * The container holds the nav host; the screen shown is its child manager's primary navigation
     * fragment, and the result is null if either is missing.
     */
    fun currentFragment(activity: MainActivity): Fragment? = activity.supportFragmentManager
        .findFragmentById(R.id.fragmentContainer)?.childFragmentManager?.primaryNavigationFragment

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
}
