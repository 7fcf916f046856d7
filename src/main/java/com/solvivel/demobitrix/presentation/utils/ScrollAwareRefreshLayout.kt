package com.solvivel.demobitrix.presentation.utils

import android.content.Context
import android.util.AttributeSet

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Кастомный SwipeRefreshLayout, который принимает внешний callback для проверки возможности
 * скролла дочернего элемента
 */
class ScrollAwareRefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    private var canChildScrollUpCallback: (() -> Boolean)? = null

    override fun canChildScrollUp(): Boolean {
        // A set callback fully replaces the default check. Until one is set, SwipeRefreshLayout's
        // own check applies.
        return canChildScrollUpCallback?.invoke() ?: super.canChildScrollUp()
    }

    /**
     * Each call replaces the previous callback, and it cannot be cleared back to the default.
     */
    fun setCanChildScrollUpCallback(callback: () -> Boolean) {
        canChildScrollUpCallback = callback
    }

    // Задаёт начальное смещение индикатора обновления
    fun setProgressViewStartOffset(start: Int){
        setProgressViewOffset(false, start, progressViewEndOffset)
    }
}
