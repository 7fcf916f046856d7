package com.solvivel.demobitrix.presentation.start

import databinding.StartBinding
import app.data.SharedPrefManager
import analytics.AppMetricaInitializer
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.ui.Resource
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.data.local.entity.PreloadBannerEntity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@AndroidEntryPoint
class StartFragment : HiltStartFragmentBase() {
    private var _binding: StartBinding? = null
    /**
     * The getter throws a NullPointerException if used before onCreateView or after onDestroyView,
     * so binding access is only valid while the view exists.
     */
    private val binding get() = _binding!!

    private val viewModel by viewModels<StartViewModel>()

    @Inject
    lateinit var sharedPref: SharedPrefManager
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The collector is tied to the view lifecycle scope, so it stops when the view is
        // destroyed and its binding access at the engineering-works branch cannot outlive the
        // binding.
        with(viewLifecycleOwner.lifecycleScope) {
            launch {
                viewModel.configState.collect { resource ->
                    when (resource) {
                        // Успешная загрузка конфигурации
                        is Resource.Success -> {
                            // Analytics is initialised only when the config carries a non-null,
                            // non-empty key; a missing or blank key skips it silently.
                            resource.data?.let { config ->
                                config.appMetrikaKey?.takeIf { it.isNotEmpty() }?.let { apiKey ->
                                    AppMetricaInitializer.init(requireActivity().application, apiKey)
                                }
                                }
                            // после успешной загрузки конфигурации проверяем условия показа баннеров
                            val shouldShowBanner = resource.data?.preloadBanners?.let { banners ->
                                (banners.pushBanner?.let { shouldShowBanner(it) } == true) ||
                                        (banners.geoBanner?.let { shouldShowBanner(it) } == true)
                            } ?: false
                            // Because of the short-circuit `||`, the geo banner check runs only
                            // when the push banner check returns false. Each check can advance the
                            // stored stage and timestamp, so at most one of them advances them per
                            // emission.
                            if (shouldShowBanner) {
                               findNavController().navigate(R.id.action_startFragment_to_bannerFragment)
                                // Leaves only the handling of this emission; the flow keeps being
                                // collected, so a later emission runs the whole decision again.
                                return@collect
                            }

                            // проверяем, есть ли баннеры после загрузки
                            val afterloadBanners = resource.data?.afterloadBanners

                            // Preload banners are checked first, then afterload banners, then
                            // event banners; non-empty loadApp or enterApp lists win over any
                            // event banners.
                            if (afterloadBanners != null && (afterloadBanners.loadApp.isNotEmpty() || afterloadBanners.enterApp.isNotEmpty())) {
                                findNavController().navigate(R.id.action_startFragment_to_preWtventFragment)
                            } else {
                                // если массив eventBanners не пустой то нужно перейти на preEventFragment
                                val eventBanners = resource.data?.eventBanners
                                if (eventBanners != null && eventBanners.isNotEmpty()) {
                                    // An "enter_app" event always routes to the pre-event screen,
                                    // whatever the shown-flag in preferences says.
                                    val hasEnterApp = eventBanners.any { it.event == "enter_app" }
                                    if (hasEnterApp) {
                                        findNavController().navigate(R.id.action_startFragment_to_preWtventFragment)
                                        return@collect
                                    } else {
                                        // Event banners with no "enter_app" entry open the
                                        // pre-event screen only until the preference says one was
                                        // shown; after that, control falls through to the
                                        // main-screen navigation below.
                                        if (!sharedPref.hasShownEventBanner()) {
                                            findNavController().navigate(R.id.action_startFragment_to_preWtventFragment)
                                            return@collect
                                        }
                                    }
                                } else {
                                    // если массив eventBanners пустой, переходим на основной экран
                                    findNavController().navigate(R.id.action_startFragment_to_mainAppFragment)
                                    return@collect
                                }
                                findNavController().navigate(R.id.action_startFragment_to_mainAppFragment)
                            }
                        }

                        is Resource.Failure -> {
                            // Failures never go back to the loading logic. They either navigate to
                            // the main screen, stay put with the progress bar shown, or show a
                            // toast with the error message.
                            when (resource.errorType) {
                                // Ошибка: нет интернета
                                StartViewModel.ErrorType.NO_INTERNET -> {
                                    // Only the no-internet failure passes this flag; a server
                                    // error opens the same destination without arguments.
                                    val args = Bundle().apply { putBoolean("noInternet", true) }
                                    findNavController().navigate(R.id.action_startFragment_to_mainAppFragment, args)
                                }
                                // Серверная ошибка
                                StartViewModel.ErrorType.SERVER_ERROR -> {
                                    findNavController().navigate(R.id.action_startFragment_to_mainAppFragment)

                                }
                                // Технические работы на сервере
                                StartViewModel.ErrorType.ENGINEERING_WORKS -> {
                                    binding.progressBar.visibility = View.VISIBLE
                                    binding.contentLayout.visibility = View.GONE
                                }
                                else -> {
                                    // Неизвестная ошибка: показываем сообщение
                                    Toast.makeText(requireContext(), resource.errorMessage, Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                        else -> {}
                    }
                }
            }
        }

        // The URLs come from string resources and are handed to the view model after the collector
        // has been launched above.
        viewModel.setUrls(
            webHost = resources.getString(R.string.web_host),
            settingsUrl = resources.getString(R.string.settings_url)
        )
    }
    /**
     * The stored stage picks the delay in hours since the last display. Stage 0 needs no delay,
     * stages 1–3 use the banner's first, second and third delay, and any other stage, or a missing
     * delay, means no banner.
     */
    private fun shouldShowBanner(banner: PreloadBannerEntity?): Boolean {
        banner ?: return false
        // задержка в часах зависит от текущего этапа показа баннера
        val stage = sharedPref.getBannerStage()
        val delay = when (stage) {
            0 -> 0
            1 -> banner.firstDelay ?: return false
            2 -> banner.secondDelay ?: return false
            3 -> banner.thirdDelay ?: return false
            else -> {

                return false
            }
        }
        val lastShown = sharedPref.getLastShownTime()
        // если баннер ещё не показывался, то показываем его
        if (lastShown == -1L) {
            // The first display records the current time and jumps straight to stage 1, whatever
            // the stage was before.
            sharedPref.setLastShownTime(System.currentTimeMillis())
            sharedPref.setBannerStage(1)
            return true
        }
        val now = System.currentTimeMillis()
        // toHours truncates, so with firstDelay 24 a gap of 23h59m gives 23 and no banner. A gap
        // of 30 hours gives 30, the banner shows and the stage moves from 1 to 2.
        val elapsedHours = TimeUnit.MILLISECONDS.toHours(now - lastShown)
        return if (elapsedHours >= delay) {
            sharedPref.setLastShownTime(now)
            // After the third delay the stage becomes 4, which the else branch above rejects, so
            // no further preload banner is shown.
            sharedPref.setBannerStage(stage + 1)
            true
        } else {
            false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated without attaching it to the container; the fragment framework
        // attaches the returned root view.
        _binding = StartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed view hierarchy is not held while the fragment itself stays
        // alive, for example on the back stack.
        _binding = null
    }
}
