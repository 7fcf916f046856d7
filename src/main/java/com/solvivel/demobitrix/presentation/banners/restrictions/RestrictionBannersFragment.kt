/*
 * Pages through the preload banners that the ViewModel publishes, asking for the notification or
 * location permission when a page's allow button is pressed. Skip and allow both advance the
 * pager. Past the last page, or when there are no pages, it navigates on, choosing the after-load
 * banners or the main screen from the stored config. Button colours come from the config and are
 * applied to each page as it attaches.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.data.SharedPrefManager
import app.mapping.BannerItem
import com.solvivel.demobitrix.R
import databinding.BannersFragmentBinding
import javax.inject.Inject

/**
 * Shows the due preload banners, one page each; the same pager layout as the after-load banners.
 */
class RestrictionBannersFragment : HiltRestrictionsFragmentBase() {

    @Inject
    lateinit var sharedPref: SharedPrefManager

    private var _binding: BannersFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    private val viewModel: RestrictionsBannersViewModel by viewModels()
    /**
     * Owned by the fragment, not the view, so it outlives a view rebuild and is reattached in
     * onViewCreated.
     */
    private val bannerAdapter = BannerAdapter()

    // The page moves on without waiting for the answer.
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BannersFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewPager.adapter = bannerAdapter

        // The adapter draws no colours: each page's allow button takes the config's banner button
        // colours as it is attached.
        (binding.viewPager.getChildAt(0) as RecyclerView).addOnChildAttachStateChangeListener(
            object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(page: View) {
                    // Pages attached before the colours arrive keep their layout defaults.
                    // Color.parseColor needs a form such as "#RRGGBB" and throws on anything it
                    // cannot parse.
                    val colors = viewModel.colorsLiveData.value?.bannerButton ?: return
                    val tvAllow = page.findViewById<Button>(R.id.tvAllow)
                    colors.activeFont?.let { tvAllow.setTextColor(Color.parseColor(it)) }
                    colors.background?.let { tvAllow.setBackgroundColor(Color.parseColor(it)) }
                }

                override fun onChildViewDetachedFromWindow(page: View) {}
            })

        bannerAdapter.setOnSkipClick { position -> moveOn(position) }
        // The when is exhaustive over the sealed BannerItem, so a new variant must be given its
        // permission here before this compiles.
        bannerAdapter.setOnAllowClick { banner, position ->
            permissionLauncher.launch(
                when (banner) {
                    is BannerItem.PushPreloadItem -> Manifest.permission.POST_NOTIFICATIONS
                    is BannerItem.GeoPreloadItem -> Manifest.permission.ACCESS_FINE_LOCATION
                }
            )
            moveOn(position)
        }

        // A due banner hidden on Android leaves no page: the screen is passed at once.
        viewModel.pages.observe(viewLifecycleOwner) { pages ->
            if (pages != null) {
                // A null list means nothing has loaded yet and is ignored.
                if (pages.isEmpty()) openNextScreen() else bannerAdapter.setBanners(pages)
            }
        }
        viewModel.bannerCount.observe(viewLifecycleOwner) { count -> bannerAdapter.setTotalCount(count) }

        // The config is requested before the banners because openNextScreen and the button colours
        // read what it loads.
        viewModel.getLocalConfig()
        viewModel.getBanners()
    }

    private fun moveOn(position: Int) {
        // With 3 pages, position 0 or 1 moves to the next page and position 2 leaves the screen.
        if (position < bannerAdapter.itemCount - 1) binding.viewPager.currentItem = position + 1
        else openNextScreen()
    }

    /**
     * After the last page: the after-load banners when the stored config has after-load or event
     * banners, their counter continuing after these pages; else the main screen.
     */
    private fun openNextScreen() {
        // No config at all counts as having no after-load banners, so navigation goes to the main
        // screen.
        val config = viewModel.configState.value.data
        val afterload = config?.afterloadBanners
        if ((afterload != null && (afterload.loadApp.isNotEmpty() || afterload.enterApp.isNotEmpty())) ||
            config?.eventBanners?.isNotEmpty() == true) {
            // With 2 pages here, the after-load screen receives 2 under bannersCountOffset.
            val args = Bundle().apply { putInt("bannersCountOffset", bannerAdapter.itemCount) }
            findNavController().navigate(R.id.action_bannerFragment_to_preWtventFragment, args)
        } else findNavController().navigate(R.id.action_bannerFragment_to_mainFragment)
    }
}
