/*
 * Inflates start and looks up its progress bar and content layout in the constructor, so a missing
 * id or wrong view type throws as the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.solvivel.demobitrix.R

/**
 * Hand-written stand-in for the generated view binding of layout/start.xml.
 */
class StartBinding private constructor(val root: FrameLayout) {

    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val contentLayout: LinearLayout = root.findViewById(R.id.contentLayout)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): StartBinding {
            val root = inflater.inflate(R.layout.start, parent, false) as FrameLayout
            // With a null parent the root stays detached even when attaching is asked for.
            if (attachToParent) parent?.addView(root)
            return StartBinding(root)
        }
    }
}
