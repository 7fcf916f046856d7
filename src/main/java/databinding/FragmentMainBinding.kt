/*
 * Inflates fragment_main and looks up all its named views once, in the constructor and in
 * declaration order, so every property is ready when inflate returns. A missing id or a view of
 * another type throws right there rather than at first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.presentation.utils.ScrollAwareRefreshLayout
import com.solvivel.demobitrix.presentation.utils.ScrollAwareWebView

/**
 * Hand-written stand-in for the generated view binding of layout/fragment_main.xml.
 */
class FragmentMainBinding private constructor(val root: LinearLayout) {

    val mainWebView: ScrollAwareWebView = root.findViewById(R.id.mainWebView)
    val swipeRefreshLayout: ScrollAwareRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
    val bottomMenuRecyclerView: RecyclerView = root.findViewById(R.id.bottomMenuRecyclerView)
    val bottomMenuContainer: CardView = root.findViewById(R.id.bottomMenuContainer)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val loadingContainer: FrameLayout = root.findViewById(R.id.loadingContainer)
    val recyclerViewCategories: RecyclerView = root.findViewById(R.id.recyclerViewCategories)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMainBinding {
            // Inflated with attachToRoot false so the layout params come from parent; addView then
            // attaches it only on request, and a null parent attaches nothing even when true.
            val root = inflater.inflate(R.layout.fragment_main, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentMainBinding(root)
        }
    }
}
