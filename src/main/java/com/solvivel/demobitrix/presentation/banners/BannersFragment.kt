/*
 * Shows banners from BannersViewModel in a pager and sends the user to the main destination when
 * they tap a banner button or page past the end. The view binding exists only between onCreateView
 * and onDestroyView, and requireBinding throws outside that window. The banner list arrives
 * through LiveData after loadBanners runs, so the callbacks that depend on the list size are wired
 * inside the banners observer. Back presses step the pager back one page, or finish the activity
 * from the first page.
 */
package com.solvivel.demobitrix.presentation.banners

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.solvivel.demobitrix.R
import core.BannersAdapter
import databinding.BannersFragmentBinding

class BannersFragment : HiltBannersFragmentBase() {

    private var binding: BannersFragmentBinding? = null
    private val viewModel: BannersViewModel by viewModels()

    private val requireBinding get() = binding!!

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments the offset falls back to 0.
        val countOffset = arguments?.getInt("bannersCountOffset") ?: 0

        val bannersAdapter = BannersAdapter(countOffset)
        requireBinding.viewPager.adapter = bannersAdapter

        bannersAdapter.setOnButtonClickListener { link ->
            val args = Bundle().apply { putString("bannerButtonLink", link) }
            // The tapped button's link reaches the main destination under the "bannerButtonLink"
            // argument.
            findNavController().navigate(R.id.mainFragment, args)
        }

        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (requireBinding.viewPager.currentItem > 0)
                    --requireBinding.viewPager.currentItem
                else {
                    // The callback is removed before finishing, so it no longer intercepts back
                    // presses.
                    remove()
                    requireActivity().finish()
                }
            }
        })

        viewModel.loadBanners()

        viewModel.colors.observe(viewLifecycleOwner, { colors ->
            if (colors != null)
                bannersAdapter.applyColors(colors.bannerButton?.activeFont, colors.bannerButton?.background)
        })

        // This listener advances the pager on every selected position except the last, which
        // navigates to the main destination instead. With 3 banners, positions 0 and 1 advance and
        // position 2 navigates.
        viewModel.banners.observe(viewLifecycleOwner, { banners ->
            bannersAdapter.setOnPageSelectedListener { position: Int ->
                if (banners.lastIndex != position)
                    ++requireBinding.viewPager.currentItem
                else findNavController().
                navigate(R.id.mainFragment)
            }
            // The LiveData starts as null, so the first emission can carry no list.
            if (banners != null)
            {
                bannersAdapter.setOnNextClickListener {
                    val currentItem = requireBinding.viewPager.currentItem
                    val itemCount = banners.size

                    // The guard stops at the last page. With 3 items on page 2, 2 + 1 < 3 is false
                    // and nothing happens.
                    if ((currentItem + 1) < itemCount) {
                        requireBinding.viewPager.currentItem = currentItem + 1
                    }
                }

                bannersAdapter.submitList(banners)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BannersFragmentBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding keeps the destroyed view from being held.
        binding = null
    }
}
