/*
 * Inflates activity_main with no parent and exposes its root; the cast throws if that layout's
 * root is not a FrameLayout.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.solvivel.demobitrix.R

/**
 * Hand-written stand-in for the generated view binding of layout/activity_main.xml.
 */
class ActivityMainBinding private constructor(val root: FrameLayout) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
