/*
 * Inflates banners_fragment, whose root is exposed twice, as root and as viewPager, both the same
 * ViewPager2.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.solvivel.demobitrix.R

/**
 * Hand-written binding of banners_fragment, whose root is the pager itself.
 */
class BannersFragmentBinding private constructor(val root: ViewPager2, val viewPager: ViewPager2) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BannersFragmentBinding {
            // Passing parent with attach false still gives the root the parent's layout params;
            // attaching is done by hand, and only when asked.
            val root = inflater.inflate(R.layout.banners_fragment, parent, false) as ViewPager2
            if (attachToParent) parent?.addView(root)
            return BannersFragmentBinding(root, root)
        }
    }
}
