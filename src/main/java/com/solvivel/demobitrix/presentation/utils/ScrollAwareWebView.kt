/*
 * Keeps one callback, replaced by each set call, and feeds it a top-of-page flag after every
 * scroll change.
 */
package com.solvivel.demobitrix.presentation.utils

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView that reports, as it scrolls, whether the page is at its top (where swipe-to-refresh may
 * start).
 */
class ScrollAwareWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    private var enableSwipeRefreshCallback: ((Boolean) -> Unit)? = null

    fun setEnableSwipeRefreshCallback(callback: (Boolean) -> Unit) {
        enableSwipeRefreshCallback = callback
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Reads scrollY after super has run, so a one-pixel offset already gives false, and with
        // no callback set nothing is reported.
        enableSwipeRefreshCallback?.invoke(scrollY == 0)
    }
}
