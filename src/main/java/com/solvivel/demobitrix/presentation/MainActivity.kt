/*
 * Sets up the main screen inside a navigation host and reacts to an optional "redirectUrl" intent
 * extra. The status bar is coloured and the layout inflated first. The extra is then logged, and
 * the URL either sends the fragment container to the main destination, when its host matches the
 * configured web host, or is handed to an external viewer in a fresh task.
 */
package com.solvivel.demobitrix.presentation

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.navigation.Navigation
import com.solvivel.demobitrix.R
import databinding.ActivityMainBinding
import logging.AnalyticsLogger
import app.ui.UrlMatcher

class MainActivity : BaseHiltActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyStatusBarColor(window, Color.parseColor("#212121"))

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        val extras = intent.extras
        val redirectUrl = extras?.getString("redirectUrl")

        // The value is logged before the null check, so a missing extra is logged as null.
        AnalyticsLogger.instance.log(redirectUrl)

        if (redirectUrl != null) {
            val uri = Uri.parse(redirectUrl)
            // A URL without a host passes a null host to UrlMatcher.
            if (UrlMatcher.matchesHost(uri.host, this.resources.getString(R.string.web_host))) {
                Navigation.findNavController(this, R.id.fragmentContainer).navigate(R.id.mainFragment)
            } else {
                // Dropping the extra means later reads of this activity's intent no longer see the
                // URL.
                intent.removeExtra("redirectUrl")
                val browserIntent: Intent = Intent(Intent.ACTION_VIEW).apply {
                    // NEW_TASK with CLEAR_TASK starts the viewer as the root of a cleared task
                    // instead of on top of this activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    data = uri
                }
                startActivity(browserIntent)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun applyStatusBarColor(window: Window, color: Int) {
        // On API 35 and above the colour is painted on the decor view behind a top padding as tall
        // as the status bar; older versions set the window's status bar colour directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val rootView = window.decorView

            rootView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())

                view.setBackgroundColor(color)
                view.setPadding(0, statusBarInsets.top, 0, 0)

                // The insets are returned unchanged, so child views still receive them.
                insets
            }

        } else {
            window.statusBarColor = color
        }
    }

}
