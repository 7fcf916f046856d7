/*
 * Checks the dependency wiring as the screens see it: the start screen comes first with its
 * preferences injected, the main screen's fields and view model come from the component and find
 * the stored config, and SuppressedExceptionAdder attaches one throwable to another.
 */
package com.solvivel.demobitrix.presentation

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import app.util.SuppressedExceptionAdder
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import com.solvivel.demobitrix.presentation.main.MainFragment
import com.solvivel.demobitrix.presentation.main.MainViewModel
import com.solvivel.demobitrix.presentation.start.StartFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WiringTest {

    @After
    fun tearDown() = TestSupport.closeRealm()

    @Test
    fun mainActivityStartsOnTheStartScreen() {
        TestSupport.assumeRealm()
        // The config never answers, so the start screen is still up when it is looked at.
        val server = TestSupport.configServer(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Shut down once setup returns, since the state checked is already there and port 8080
        // must be free for the next test.
        server.shutdown()

        assertEquals(R.id.startFragment, TestSupport.destination(activity))
        val start = TestSupport.currentFragment(activity) as StartFragment
        // A non-null field shows injection has run by the time setup returns.
        assertNotNull(start.sharedPref)
    }

    @Test
    fun fragmentGetsItsFieldsAndViewModelFromTheComponent() {
        TestSupport.assumeRealm()
        TestSupport.storeConfig()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Navigates straight to the main screen; with no server running, the stored config is the
        // only one available.
        Navigation.findNavController(activity, R.id.fragmentContainer).navigate(R.id.mainFragment)
        TestSupport.idleUntil { TestSupport.currentFragment(activity) is MainFragment }
        val main = TestSupport.currentFragment(activity) as MainFragment

        assertNotNull(main.connectionLiveData)
        assertNotNull(main.sharedPref)
        // Returns the fragment's existing instance, keyed by class, so this is the view model the
        // fragment itself uses.
        val viewModel = ViewModelProvider(main)[MainViewModel::class.java]
        assertTrue(TestSupport.idleUntil { viewModel.getConfig() != null })
        // The activity's shared ViewModel comes through the same component.
        assertEquals("0", ViewModelProvider(activity)[SharedViewModel::class.java].scannedBarcode)
    }

    @Test
    fun suppressedExceptionIsAttached() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("closing")
        // Attaches the second argument to the first: cause ends with exception as its only
        // suppressed throwable, the same instance.
        SuppressedExceptionAdder().addSuppressed(cause, exception)
        assertSame(exception, cause.suppressed.single())
    }
}
