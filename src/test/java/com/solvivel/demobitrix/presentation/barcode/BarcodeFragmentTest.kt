/*
 * Scans a code end to end: with no banners the app lands on the main screen, the menu's scanner
 * item opens the scanner, its callback gets a real decoded QR result, and the main web view loads
 * the search URL with the scanned text.
 */
package com.solvivel.demobitrix.presentation.barcode

import android.Manifest
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeResult
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.TestSupport
import com.solvivel.demobitrix.presentation.MainActivity
import com.solvivel.demobitrix.presentation.SharedViewModel
import com.solvivel.demobitrix.presentation.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodeFragmentTest {

    @After
    fun tearDown() = TestSupport.closeRealm()

    /** A QR code drawn by zxing and read back from its pixels, as the camera's decoder would. */
    private fun decodedCode(text: String): Result {
        // A 200 by 200 module matrix; the pixel array below is filled from it row by row.
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Index i is x = i % width, y = i / width; set modules become opaque black and the rest
        // -1, which is opaque white in ARGB.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) 0xFF000000.toInt() else -1
        }
        val source = RGBLuminanceSource(matrix.width, matrix.height, pixels)
        // Decoding the drawn pixels gives a Result with the format and points zxing sets itself;
        // decode throws if no code is found.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
    }

    @Test
    fun scannedCodeOpensResultUrlOnTheMainScreen() {
        TestSupport.assumeRealm()
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA)
        // Without banners the start screen leads straight to the main screen.
        val config = TestSupport.configJson("preload_banners" to null, "afterload_banners" to null, "event_banners" to null)
        val server = TestSupport.configServer(TestSupport.json(config))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = Navigation.findNavController(activity, R.id.fragmentContainer)
        val menu = { TestSupport.currentFragment(activity)?.view?.findViewById<RecyclerView>(R.id.bottomMenuRecyclerView) }
        // Waits for menu items to be laid out, since one of them is clicked next.
        assertTrue(TestSupport.idleUntil { TestSupport.currentFragment(activity) is MainFragment && (menu()?.childCount ?: 0) > 0 })
        // The config is loaded by now, so the port is freed; the rest of the test needs no server.
        server.shutdown()

        // The bottom menu's barcode button opens the scanner.
        val menuView = menu()!!
        (0 until menuView.childCount).map { menuView.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.btnText).text == "Сканер" }.performClick()
        // The single call above throws unless exactly one menu item has that label.
        assertTrue(TestSupport.idleUntil { TestSupport.currentFragment(activity) is BarcodeFragment })

        (TestSupport.currentFragment(activity) as BarcodeFragment).callback.barcodeResult(BarcodeResult(decodedCode("4006381333931"), null))

        val webView = { TestSupport.currentFragment(activity)?.view?.findViewById<WebView>(R.id.mainWebView) }
        // The scan result leads back to the main screen asynchronously, so the test pumps until a
        // URL is loaded.
        assertTrue(TestSupport.idleUntil { webView()?.let { shadowOf(it).lastLoadedUrl } != null })
        assertEquals(R.id.mainFragment, nav.currentDestination?.id)
        val loaded = Uri.parse(shadowOf(webView()).lastLoadedUrl)
        // Compared without the query, so parameters other than code are left unchecked.
        assertEquals("http://localhost:8080/search", "${loaded.scheme}://${loaded.authority}${loaded.path}")
        assertEquals("4006381333931", loaded.getQueryParameter("code"))
        // The shared code reads "0" after the scan is handled, the same value WiringTest sees with
        // no scan.
        assertEquals("0", ViewModelProvider(activity)[SharedViewModel::class.java].scannedBarcode)
    }
}
