/*
 * Inflates the button layout and keeps direct references to its icon and label views.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solvivel.demobitrix.R

/**
 * Hand-written stand-in for the generated view binding of layout/button.xml.
 */
class ButtonBinding private constructor(val root: LinearLayout) {

    val btnIcon: ImageView = root.findViewById(R.id.btnIcon)
    val btnText: TextView = root.findViewById(R.id.btnText)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ButtonBinding {
            // Inflating with attach set to true would return the parent instead of the button. So
            // the layout is inflated unattached, using the parent only for layout params, and then
            // added by hand; a null parent adds nothing.
            val root = inflater.inflate(R.layout.button, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return ButtonBinding(root)
        }
    }
}
