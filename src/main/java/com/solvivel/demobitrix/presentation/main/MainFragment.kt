/*
 * Runs the app's main screen: a WebView showing the configured web host, with a configurable
 * bottom menu, offline fallbacks and a chain of permission prompts. Config reaches the fragment
 * from MainViewModel, through configState after the first load and through configLiveData after a
 * pull-to-refresh. Each config picks a start URL, loads it, styles the bottom menu and then runs
 * the notification prompt, which leads on to the location prompt. The WebView clients keep their
 * own URL history and per-URL scroll positions in the view model, send off-host links to other
 * apps, and rebuild a cached personal offline page when a configured cookie changes. Location
 * fixes are written into a cookie for the web host, and the network status LiveData switches
 * between the live page and offline content.
 */
package com.solvivel.demobitrix.presentation.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.data.local.entity.ButtonEntity
import com.solvivel.demobitrix.data.local.entity.URLParamEntity
import com.solvivel.demobitrix.presentation.SharedViewModel
import app.ui.BottomMenuAdapter
import app.ui.NetworkStatusLiveData
import app.ui.Resource
import app.ui.UrlMatcher
import dagger.hilt.android.AndroidEntryPoint
import databinding.FragmentMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import app.data.SharedPrefManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Hilt fills sharedPref and connectionLiveData, so neither may be read before the fragment is
 * attached.
 */
@AndroidEntryPoint
class MainFragment : HiltMainFragmentBase() {

    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it and fileChooserLauncher
     * answers it once, then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Persists the prompt switch-off flag, the rationale-shown flags and the last seen
     * personal-page cookie value across launches.
     */
    @Inject
    lateinit var sharedPref: SharedPrefManager

    private var _binding: FragmentMainBinding? = null
    /**
     * Registered as a field initializer because the Activity Result API only accepts registration
     * before the fragment is started. The picked file's data string becomes a one-element array
     * only on RESULT_OK. On a cancel, uris stays null, which tells the WebView that no file was
     * chosen.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris = result.data?.dataString?.let { arrayOf(Uri.parse(it)) }.takeIf {
                result.resultCode == Activity.RESULT_OK
            }
            // The callback is cleared after its single answer, so the next chooser starts from a
            // fresh one.
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }

    /**
     * mainViewModel is scoped to this fragment. sharedViewModel is scoped to the activity, so a
     * scannedBarcode written by the scanner screen is still there when this fragment is shown
     * again.
     */
    private val mainViewModel:MainViewModel by viewModels()
    private val sharedViewModel: SharedViewModel by activityViewModels()

    @Inject
    lateinit var connectionLiveData: NetworkStatusLiveData

    /**
     * Every fix from either provider overwrites the coordinates cookie. The three status callbacks
     * are deliberately empty.
     */
    val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location) {
            saveLocationCookie(location)
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Throws if used before onCreateView has set _binding, so every view access must come after
     * it.
     */
    private val binding get() = _binding!!

    private fun setFileCallback(value: ValueCallback<Array<Uri>>?) {
        filePathCallback = value
    }

    /**
     * The grant result is not checked here. A notification answer, granted or not, moves on to the
     * location prompt. A location answer calls requestLocation, which checks the grant itself.
     * Every entry in the map is looked at, so a request for both permissions would run both
     * branches.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { map ->
        for(v in map){
            if(v.key == Manifest.permission.POST_NOTIFICATIONS){
                runLocationPrompt(requireContext())
            }
            if(v.key == Manifest.permission.ACCESS_FINE_LOCATION || v.key == Manifest.permission.ACCESS_COARSE_LOCATION){
                requestLocation()
            }
        }

    }

    /**
     * Wraps OkHttp's asynchronous enqueue in a suspend function. The web host's cookies are sent
     * with the request so the server returns the user's own page. The coroutine resumes with the
     * body text, or with an IOException when the body is missing or the call fails.
     */
    private suspend fun fetchPageHtml(url: String): String = suspendCoroutine { cont ->
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(url)
        val cookie = CookieManager.getInstance().getCookie("https://"+resources.getString(R.string.web_host)+"/")
        request.addHeader("Cookie", cookie)
        okHttpClient.newCall(request.build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val html = response.body?.string()
                if (html != null) {
                    cont.resume(html)
                } else {
                    cont.resumeWithException(IOException("Failed to download page."))
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured once at creation, so later changes to arguments, such as the clear() below, do
        // not affect it.
        val deepLinkUrl = arguments?.getString("bannerButtonLink")
        setupSwipeRefresh()

        // The adapter keeps the deep link as pending, and the back handler uses the same adapter
        // to select the button for the page it returns to.
        val buttonAdapter = createButtonAdapter()
        buttonAdapter.setPendingUrl(deepLinkUrl)
        setupBackPress(buttonAdapter)

        binding.bottomMenuRecyclerView.layoutManager = createLayoutManager()
        binding.bottomMenuRecyclerView.adapter = buttonAdapter

        setupWebView()

        // A scannedBarcode of "0" means no scan is waiting. Only then is the local config loaded.
        // After a scan, the config already in configState is reused to build the result URL.
        if (sharedViewModel.scannedBarcode == "0") {
            mainViewModel.loadLocalConfig()
        }

        requestLocation()

        // A null status is ignored. Going online calls showWebView, which reloads the current
        // page. Going offline falls back to loadOfflinePage.
        connectionLiveData.observe(viewLifecycleOwner) { isConnected ->
            if (isConnected != null) {
                if (isConnected) {
                    showWebView()
                }
                else {
                    loadOfflinePage(false)
                }
            }
        }
        // The collector runs on Main and is tied to the view lifecycle, so it stops when the view
        // is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            mainViewModel.configState.collect{ state ->
                when (state) {
                    is Resource.Success -> {
                        val config = state.data!!
                        val urlParams = config.urlParams
                        val baseUrl: String
                        if (sharedViewModel.scannedBarcode != "0" && config.barcode?.resultUrl != null) {
                            baseUrl = config.barcode!!.resultUrl + sharedViewModel.scannedBarcode
                            sharedViewModel.scannedBarcode = "0"
                        } else {
                            // webHostUrlOrNull drops any link that is not http(s) on the web host,
                            // so outside links from an intent fall through to the config host.
                            baseUrl = webHostUrlOrNull(activity?.intent?.extras?.getString("redirectUrl"))
                                ?: webHostUrlOrNull(activity?.intent?.data?.toString())
                                ?: config.webHost
                                ?: "https://${resources.getString(R.string.web_host)}/"
                        }
                        val startUrl = appendUrlParams(baseUrl, urlParams)
                        // The noInternet argument forces offline content once. Clearing it stops
                        // later config emissions from showing offline content again.
                        if (arguments?.containsKey("noInternet") == true) {
                            loadOfflinePage(false)
                            arguments?.clear()
                        } else if (deepLinkUrl != null) {
                            binding.mainWebView.loadUrl(deepLinkUrl)
                        } else {
                            binding.mainWebView.loadUrl(startUrl ?: "")
                        }
                        // The bottom menu is only colored and filled when the config enables it
                        // for Android. Its buttons get startUrl to match against.
                        if (config.bottomMenuAndroid?.enabled == true) {
                            applyBottomMenuColor(config.colors?.bottomMenu?.background)
                            buttonAdapter.applyConfig(config, startUrl)
                        }
                        hideLoading()
                        // The prompt chain starts only after a config has arrived, because the
                        // prompts read their texts and intervals from it.
                        runNotificationPrompt(requireContext())
                    }
                    is Resource.Failure -> {
                        // An empty config response still opens the default host root. Any other
                        // failure shows offline content.
                        if (state.errorType == MainViewModel.ErrorType.EMPTY_RESPONSE) {
                            binding.mainWebView.loadUrl("https://${resources.getString(R.string.web_host)}/")
                            hideLoading()
                        } else {
                            loadOfflinePage(false)
                        }
                    }
                    else -> showLoading()
                }
            }
        }

        // Second config source, fed after setConfigUrl. The adapter gets the URL now shown rather
        // than the start URL, and the page is reloaded under the new config.
        mainViewModel.configLiveData.observe(viewLifecycleOwner){ config ->
            if(config != null){

                showWebView()
                if(config.bottomMenuAndroid?.enabled == true){
                    applyBottomMenuColor(config.colors?.bottomMenu?.background)

                    buttonAdapter.applyConfig(config, binding.mainWebView.url)
                }
                binding.mainWebView.reload()
                hideLoading()
                runNotificationPrompt(requireContext())
            }
            else{
                showLoading()
            }
        }

        mainViewModel.errorLiveData.observe(viewLifecycleOwner) { isError ->

            if(isError){
                loadOfflinePage(false)
            }
            else{
                showWebView()
            }

        }

        // Reloads the page and refetches the config from settings_url. The spinner is stopped at
        // once rather than waiting for either.
        binding.swipeRefreshLayout.setOnRefreshListener {
            binding.mainWebView.reload()
            mainViewModel.setConfigUrl(resources.getString(R.string.settings_url))
            binding.swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * WebView back/forward state goes into the fragment's bundle. onViewStateRestored brings it
     * back after the view exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.mainWebView.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            binding.mainWebView.restoreState(savedInstanceState)
        }
    }

    /**
     * Sets up the progress bar, cookies and WebView settings, then installs the chrome, scroll,
     * navigation and download handlers.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(){
        resetProgressBar()
        setWebCookies()


        binding.mainWebView.apply {


            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            CookieManager.getInstance().acceptThirdPartyCookies(this)

            with(settings){
                allowFileAccess = true
                loadWithOverviewMode = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                domStorageEnabled = true
                builtInZoomControls = true
                displayZoomControls = false
                // minimumFontSize and textZoom fix page text at its authored size.
                minimumFontSize = 1
                textZoom = 100

                setSupportZoom(true)
            }

            // The WebView reports when pull-to-refresh should be allowed, and the refresh layout's
            // isEnabled follows that value.
            setEnableSwipeRefreshCallback { isEnabled -> binding.swipeRefreshLayout.isEnabled = isEnabled }

            webChromeClient = object : WebChromeClient(){

                // Undoes onShowCustomView. The fullscreen view is removed from the decor view and
                // the player is told via the callback. The final line leaves the orientation as
                // SCREEN_ORIENTATION_USER.
                override fun onHideCustomView() {
                    (requireActivity().window.decorView as FrameLayout).removeView(customView)
                    customView = null
                    requireActivity().requestedOrientation = originalOrientation
                    customViewCallback!!.onCustomViewHidden()
                    customViewCallback = null
                    requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

                }

                // customView is non-null only while fullscreen video is showing.
                // originalOrientation holds the orientation from before it started.
                private var customView: View? = null
                private var customViewCallback: CustomViewCallback? = null
                private var originalOrientation = 0

                // The cast holds because the view was added to the decor FrameLayout with
                // FrameLayout.LayoutParams. All four margins are set to zero and both sizes to
                // MATCH_PARENT.
                private fun getFullscreenLayoutParams(view: View): FrameLayout.LayoutParams {
                    val layoutParams = view.getLayoutParams() as FrameLayout.LayoutParams
                    layoutParams.bottomMargin = 0
                    layoutParams.topMargin = layoutParams.bottomMargin
                    layoutParams.leftMargin = layoutParams.topMargin
                    layoutParams.rightMargin = layoutParams.leftMargin
                    layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                    layoutParams.width = layoutParams.height
                    return layoutParams
                }

                private fun setFullscreenView(view: View?) {
                    if (view != null) {
                        val params = getFullscreenLayoutParams(view)
                        view.setLayoutParams(params)
                        setupWindowInsets(view)
                    }
                }

                // A blank 10×10 bitmap is shown in place of the WebView's default video poster.
                override fun getDefaultVideoPoster(): Bitmap? {
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
                }

                override fun onShowCustomView(
                    paramView: View?,
                    paramCustomViewCallback: CustomViewCallback?
                ) {
                    // A second request while a fullscreen view is active only hides the current
                    // one. The new view and its callback are not kept.
                    if (customView != null) {
                        onHideCustomView()

                        return
                    }
                    customView = paramView
                    originalOrientation = requireActivity().requestedOrientation
                    customViewCallback = paramCustomViewCallback
                    (requireActivity().window.decorView as FrameLayout).addView(
                        customView,
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    )
                    customView?.let { setupWindowInsets(it) }
                    requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    setFullscreenView(customView)
                }

                // Cookies are flushed on every progress step. Above 85 percent, the scroll
                // position saved for the current URL is restored and the bar is hidden. For
                // example, 90 restores the saved scroll and 40 only moves the bar. A newly visited
                // URL has a saved position of 0, so it opens at the top.
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    CookieManager.getInstance().flush()
                    if (newProgress > 85) {

                        if(mainViewModel.scrollPositions.get(binding.mainWebView.url) != null) {
                            binding.mainWebView.scrollY = mainViewModel.scrollPositions[binding.mainWebView.url]!!
                        }
                        binding.progressBar.visibility = View.GONE
                    } else {
                        binding.progressBar.progress = newProgress
                    }
                }

                // The callback is stored before the picker starts, and returning true promises it
                // will be answered. If no app can pick files, it is dropped and false is returned,
                // so the WebView cancels the request itself.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    setFileCallback(filePathCallback)
                    val intent = fileChooserParams.createIntent()
                    return try {
                        fileChooserLauncher.launch(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        setFileCallback(null)
                        false
                    }
                }
            }
            // Only non-zero offsets are stored, so a jump to the top keeps the last saved
            // position. The key is url.toString(), so a null URL is stored under "null".
            setOnScrollChangeListener { _, _, _, _, _ ->
                if(binding.mainWebView.scrollY!=0){
                    mainViewModel.scrollPositions[binding.mainWebView.url.toString()] = binding.mainWebView.scrollY
                }
            }

            webViewClient = object : WebViewClient() {

                // Shows the progress bar on every navigation and keeps mainViewModel.urlHistory
                // for the back handler. contains runs first, so last() is only reached on a
                // non-empty list. For example, [A, B] plus B stays the same, while [A, B] plus A
                // becomes [A, B, A].
                override fun doUpdateVisitedHistory(
                    view: WebView?,
                    url: String?,
                    isReload: Boolean
                ) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    binding.progressBar.visibility = View.VISIBLE
                    if(url != null) {
                        if((!mainViewModel.urlHistory.contains(url) || mainViewModel.urlHistory.last() != url)) {
                            mainViewModel.urlHistory.add(url)
                            Log.d("MainFragment", url)
                        }


                        if (mainViewModel.scrollPositions.get(url) == null) {
                            mainViewModel.scrollPositions[url] = 0
                        }
                    }

                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    CookieManager.getInstance().flush()

                }

                // Any URL containing "barcode" opens the scanner. Other hosts go to an outside
                // app. On-host URLs return false, so the WebView loads them, possibly after the
                // personal page is refreshed.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    try {
                        // This is a substring test on the whole URL, so a path or query that
                        // contains "barcode" also matches.
                        if(request?.url?.toString()?.contains("barcode") == true){
                            findNavController().navigate(R.id.action_home_to_barCodeScannerFragment)
                            return true
                        }
                        val config =  mainViewModel.getConfig()

                        // A request without a URL has a null host and takes the outside-app
                        // branch.
                        if (!UrlMatcher.matchesHost(request?.url?.host, resources.getString(R.string.web_host))){
                            val url = request?.url?.toString();
                            if(url?.startsWith("mailto:") == true){
                                val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                                    data = Uri.parse(url)
                                }
                                if (emailIntent.resolveActivity(requireActivity().packageManager) != null) {
                                    startActivity(emailIntent)
                                }
                                return true
                            } else if (url?.startsWith("tel:") == true) {
                                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                                    data = Uri.parse(url)
                                }
                                // There is no resolve check here. If no dialer exists,
                                // startActivity throws ActivityNotFoundException, and the catch
                                // below returns true.
                                startActivity(callIntent)
                                return true
                            }
                            else{
                                val activityIntent = Intent(Intent.ACTION_VIEW)
                                // NEW_TASK with CLEAR_TASK opens the link in a task of its own.
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activityIntent.data = Uri.parse(
                                    url
                                )
                                startActivity(activityIntent)
                                return true
                            }

                        }
                        else {
                            // The personal page is only rebuilt when the named cookie's value
                            // differs from the one saved last time. The WebView is hidden and
                            // loading is shown until cacheOfflinePersonalPage reloads the URL. The
                            // method still returns false, so the WebView starts this load at once.
                            if(config?.offlineIndividualPage?.enabled == true){
                                if(config.offlineIndividualPage?.cookieName != null && config.offlineIndividualPage?.contentUrl != null){

                                    val cookieManager = CookieManager.getInstance()
                                    val cookies = cookieManager.getCookie("https://"+resources.getString(R.string.web_host)+"/")
                                    // Pairs are split on "; " and then "=". For example, "a=1;
                                    // t=xy" gives {a=1, t=xy}. A value that itself contains "="
                                    // splits into more than two parts and is left out of the map.
                                    val cookieMap = cookies.split("; ").mapNotNull {
                                        val parts = it.split("=")
                                        if (parts.size == 2) parts[0] to parts[1] else null
                                    }.toMap()
                                    val cookieValue = cookieMap[config.offlineIndividualPage?.cookieName]
                                    if(cookieValue != null && cookieValue!=sharedPref.getCookieIndividualPage()) {
                                        sharedPref.setCookieIndividualPage(cookieValue)
                                        binding.mainWebView.visibility = View.INVISIBLE
                                        showLoading()
                                        cacheOfflinePersonalPage(request?.url.toString())
                                    }
                                }
                            }

                            return false
                        }
                    }catch (e: ActivityNotFoundException){
                        // No app opens this outside link: the web view must not load it either.
                        return true
                    }catch (e:Exception){
                        // Any other failure, such as a missing cookie string, lets the WebView
                        // load the URL itself.
                        return false
                    }

                }
            }


        }

        binding.mainWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            val cookies = CookieManager.getInstance().getCookie(url)
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)

            request.addRequestHeader("cookie", cookies)
                .addRequestHeader("User-Agent", userAgent)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            val downloadManager = activity?.application?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            downloadManager!!.enqueue(request)

            activity?.let {
                Toast.makeText(it, "Скачивание файлов", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Offline content comes in three tiers: the cached personal page, the config's HTML plug, then
     * the category list with the WebView hidden. forcePlug skips the first tier.
     */
    fun loadOfflinePage(forcePlug:Boolean = false) {
        val config = mainViewModel.getConfig()
        var isEnabled: Boolean?


        if (!forcePlug && config != null && config.offlineIndividualPage?.enabled == true && config.offlineIndividualPage?.contentUrl != null) {
            val cacheDir =
                requireContext().cacheDir
            // This is the same name cacheOfflinePersonalPage writes to, and its image.jpg sits
            // beside it in the cache dir.
            val htmlFile = File(cacheDir, "cached_page.html")
            if (htmlFile.exists()) {
                binding.bottomMenuContainer.visibility = View.GONE
                binding.mainWebView.loadUrl("file://${htmlFile.absolutePath}")
                return
            }
            else{
                // The recursive call passes true, and the first branch needs !forcePlug, so it
                // cannot recurse again.
                loadOfflinePage(true)
                return
            }
        }

        if (config != null && config.htmlPlug != null) {
            isEnabled = config.htmlPlug!!.enabled
        }
        else{
            isEnabled = false
        }

        if (isEnabled == true && config?.htmlPlug?.content != null) {

            binding.bottomMenuContainer.visibility = View.GONE
            binding.mainWebView.settings.useWideViewPort = true


            val htmlContent = config?.htmlPlug?.content

            // With a null base URL the plug loads as about:blank, so it should use absolute links.
            binding.mainWebView.loadDataWithBaseURL(null, htmlContent!!, "text/html", "UTF-8", null)

        } else{
            // With no offline content, recyclerViewCategories takes the WebView's place.
            binding.recyclerViewCategories.visibility = View.VISIBLE
            binding.mainWebView.visibility = View.GONE

        }

    }

    /**
     * The leading dot in the domain sends the cookie to subdomains too. flush writes it to storage
     * before the first page is requested.
     */
    private fun setWebCookies() {
        val domain = requireContext().resources.getString(R.string.web_host)
        val cookie = "MN_ANDROID_APP_VERSION=1.46; domain=.$domain"
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setCookie("https://$domain", cookie)
            flush()
        }
    }

    private fun webHostUrlOrNull(url: String?): String? {
        if (url == null) return null
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return null
        return url.takeIf { UrlMatcher.matchesHost(uri.host, resources.getString(R.string.web_host)) }
    }

    // Appends the values of the first configured URL parameter (split by "&") as query parameters
    private fun appendUrlParams(baseUrl: String?, urlParams: URLParamEntity?): String? {
        if (baseUrl == null) {
            return null
        }
        val builder = Uri.parse(baseUrl).buildUpon()
        val param = urlParams?.urlParam?.firstOrNull()
        val key = param?.key
        if (!key.isNullOrEmpty() && param != null) {
            val value = param.value
            if (value != null) {
                for (part in value.split("&")) {
                    builder.appendQueryParameter(param.key, part)
                }
            }
        }
        return builder.build().toString()
    }

    /**
     * Button types outside the four listed are ignored. A link or email button without a url
     * throws on url!!. The email type sends url as the recipient with an empty subject, and the
     * phone type prefixes it with "tel:".
     */
    private fun createButtonAdapter(): BottomMenuAdapter = BottomMenuAdapter().apply {
        setListener(object : BottomMenuAdapter.OnButtonClickListener {
            override fun onButtonClick(button: ButtonEntity) {
                when (button.type) {
                    "link" -> binding.mainWebView.loadUrl(button.url!!)
                    "email" -> {
                        sendEmailTo("", button.url!!);
                    }
                    "phone" -> {
                        val callIntent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse("tel:" + button.url)
                        }
                        startActivity(callIntent)
                    }

                    "barcode" -> {
                        findNavController().navigate(R.id.action_home_to_barCodeScannerFragment)
                    }

                }
            }
        })
    }

    /**
     * Menu buttons sit in one row with equal space around each.
     */
    private fun createLayoutManager(): FlexboxLayoutManager = FlexboxLayoutManager(requireContext()).apply {
        flexDirection = FlexDirection.ROW
        justifyContent = JustifyContent.SPACE_AROUND
    }

    /**
     * Back uses mainViewModel.urlHistory rather than the WebView's own back stack. The current URL
     * and its scroll entry are dropped, and the previous URL is loaded and selected in the menu.
     * For example, [A, B, C] becomes [A, B] and loads B. B is then last, so doUpdateVisitedHistory
     * does not add it again. With one entry, an exit dialog is shown.
     */
    private fun setupBackPress(adapter: BottomMenuAdapter) {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {

                    if (mainViewModel.urlHistory.size > 1) {
                        mainViewModel.scrollPositions.remove(mainViewModel.urlHistory.last())
                        mainViewModel.urlHistory.removeAt(mainViewModel.urlHistory.lastIndex)

                        if(mainViewModel.urlHistory.size > 0) {
                            binding.mainWebView.loadUrl(mainViewModel.urlHistory.last());
                            adapter.selectByUrl(mainViewModel.urlHistory.last())
                            return
                        }
                    }

                    val builder = AlertDialog.Builder(requireContext())
                        .setMessage("Вы уверены, что хотите выйти?")
                        .setCancelable(false)

                    builder.setPositiveButton(
                        "Да"
                    ) { dialog, id ->
                        dialog.cancel()
                        // The callback is removed first so the activity can finish without this
                        // handler catching the back press again.
                        remove()
                        requireActivity().finish()
                    }

                    builder.setNegativeButton(
                        "Нет"
                    ) { dialog, id -> dialog.cancel() }

                    val alert = builder.create()
                    alert.show()
                }
            })
    }

    /**
     * Lets content draw behind the system bars and hides them. A swipe shows them for a moment.
     */
    private fun setupWindowInsets(view: View) {
        WindowCompat.setDecorFitsSystemWindows(requireActivity().window, false)
        val insetsController = WindowInsetsControllerCompat(requireActivity().window, view)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * The pull needed to refresh is 96 dp in pixels; at density 2.75 that is 264 px. Refresh only
     * starts when the WebView is already at its top. The spinner starts 15 px higher than the
     * layout's default.
     */
    private fun setupSwipeRefresh() {


        val touchTargetDistance = (96 * resources.displayMetrics.density).toInt()
        binding.swipeRefreshLayout.setDistanceToTriggerSync(touchTargetDistance)
        binding.swipeRefreshLayout.setCanChildScrollUpCallback {
            binding.mainWebView.canScrollVertically(-1)
        }
        binding.swipeRefreshLayout.setProgressViewStartOffset(binding.swipeRefreshLayout.progressViewStartOffset - 15)
    }

    /**
     * onAction gets true or false from the two buttons. Dismissing the dialog by back or outside
     * touch calls neither, so nothing is chained from that path.
     */
    private fun showConfirmDialog(text:String, onAction: (Boolean) -> Unit) {
        val positiveButtonClick = { dialog: DialogInterface?, which: Int ->
            dialog?.dismiss()
            onAction(true)
        }

        val negativeButtonClick = { dialog: DialogInterface?, which: Int ->
            dialog?.dismiss()
            onAction(false)
        }

        AlertDialog.Builder(requireContext())
            .setMessage(text)
            .setPositiveButton("Хорошо!", positiveButtonClick)
            .setNegativeButton("Не хочу", negativeButtonClick)
            .show()
    }

    /**
     * The mailto: URI carries no address. Recipients go in EXTRA_EMAIL as the vararg array.
     */
    private fun sendEmailTo(subject: String, vararg email: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, email)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        // Check if there's an app to handle the Email intent
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Shows nothing if prompts are switched off. Otherwise it asks for notifications only while
     * they are off, and if they are on it moves straight to the location prompt. Every path that
     * gets a user's answer leads on to runLocationPrompt, through permissionLauncher or the
     * settings dialog.
     */
    private fun runNotificationPrompt(context: Context){


        val config =  mainViewModel.getConfig()
        if(sharedPref.isPermissionPromptDisabled()){
            return;
        }
        if(!NotificationManagerCompat.from(context).areNotificationsEnabled()){

            var isEnabled = false;
            var isLiveEnabled = false;
            var promptText:CharSequence = "Мы бы хотели держать Вас в курсе наших лучших предложений!";

            // The config from loadLocalConfig counts only while no refreshed config exists. The
            // refreshed config takes priority for the text below.
            if (config != null && config.notifAsk && mainViewModel.configLiveData.value == null) {
                isEnabled = true
            }
            if(mainViewModel.configLiveData.value != null && mainViewModel.configLiveData.value!!.notifAsk){
                isLiveEnabled = true
            }

            // -1 means never asked, so the interval is not checked. Hours are truncated, so with
            // an interval of 24, an ask 23 h 59 min ago still returns.
            if(mainViewModel.lastNotificationAskTime != -1L)
                if(isEnabled && config?.notifInterval != null){
                    val timeElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - mainViewModel.lastNotificationAskTime)
                    if(timeElapsed < config!!.notifInterval!!.toInt())
                        return
                }
                else if(isLiveEnabled && mainViewModel.configLiveData.value!!.notifInterval != null){
                    val timeElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - mainViewModel.lastNotificationAskTime)
                    if(timeElapsed < mainViewModel.configLiveData.value!!.notifInterval!!.toInt())
                        return;
                }

            if(isLiveEnabled){
                promptText = HtmlCompat.fromHtml(mainViewModel.configLiveData.value?.notifText!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            else if(isEnabled){
                promptText = HtmlCompat.fromHtml(config?.notifText!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }

            // The ask time is recorded before any dialog, so an ask that gets no answer still
            // starts the interval.
            mainViewModel.lastNotificationAskTime = System.currentTimeMillis()



            try {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    // Below Android 13 notifications have no runtime permission, so the user is
                    // sent to the settings dialog.
                    throw Exception("0")
                }

                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Показываем диалоговое окно объяснения пользователю
                    sharedPref.setNotificationRationaleShown(true)
                    showConfirmDialog(promptText.toString()) { result ->
                        if (result) {
                            permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                        }
                    }
                } else if (!sharedPref.isNotificationRationaleShown()) {
                    // Запрашиваем разрешение впервые
                    permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                } else {
                    // Разрешение уже было запрошено, но отклонено. Можно перенаправить пользователя в настройки
                    if(sharedPref.isNotificationRationaleShown()){
                        throw Exception("0")
                    }
                }
            } catch (e:Exception) {
                // "0" means the user has to be sent to the system settings
                if (e.message == "0"){
                    showConfirmDialog(promptText.toString()) { result ->
                        if (result) {
                            val intent = Intent().apply {
                                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            }
                            startActivity(intent)
                        }
                        // The location prompt follows whether the user went to settings or
                        // declined.
                        runLocationPrompt(context)
                    }
                }
                else throw e
            }
        }
        else{
            runLocationPrompt(context)
        }
    }

    /**
     * Runs only while neither location permission is granted. It follows the notification prompt's
     * pattern, with the gps fields, and asks for fine location only. The settings path opens the
     * app's details screen and does not chain further.
     */
    private fun runLocationPrompt(context: Context){


        val config =  mainViewModel.getConfig()
        if(sharedPref.isPermissionPromptDisabled()){
            return;
        }

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){


            var isEnabled = false;
            var isLiveEnabled = false;
            var promptText:CharSequence = "Мы бы хотели держать Вас в курсе наших лучших предложений!";

            if (config != null && config.gpsAsk && mainViewModel.configLiveData.value == null) {
                isEnabled = true
            }
            if(mainViewModel.configLiveData.value != null && mainViewModel.configLiveData.value!!.gpsAsk){
                isLiveEnabled = true
            }


            if(mainViewModel.lastLocationAskTime != -1L)
                if(isEnabled && config?.gpsInterval != null){
                    val timeElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - mainViewModel.lastLocationAskTime)
                    if(timeElapsed < config!!.gpsInterval!!.toInt())
                        return
                }
                else if(isLiveEnabled && mainViewModel.configLiveData.value!!.gpsInterval != null){
                    val timeElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - mainViewModel.lastLocationAskTime)
                    if(timeElapsed < mainViewModel.configLiveData.value!!.gpsInterval!!.toInt())
                        return;
                }

            if(isLiveEnabled){
                promptText = HtmlCompat.fromHtml(mainViewModel.configLiveData.value?.gpsText!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            else if(isEnabled){
                promptText = HtmlCompat.fromHtml(config?.gpsText!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }

            // As with notifications, the time is stamped before the user answers.
            mainViewModel.lastLocationAskTime = System.currentTimeMillis()
            try {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Показываем диалоговое окно объяснения пользователю
                    sharedPref.setLocationRationaleShown(true)
                    showConfirmDialog(promptText.toString()) { result ->
                        if (result) {
                            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                        }
                    }
                } else if (!sharedPref.isLocationRationaleShown()) {
                    // Запрашиваем разрешение впервые
                    permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                } else {
                    // Разрешение уже было запрошено, но отклонено. Можно перенаправить пользователя в настройки
                    if(sharedPref.isLocationRationaleShown()){
                        throw Exception("0")
                    }
                }
            } catch (e:Exception) {
                // "0" means the user has to be sent to the system settings
                if (e.message == "0"){
                    showConfirmDialog(promptText.toString()) { result ->
                        if (result) {
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.fromParts("package", context.packageName, null)
                            }
                            startActivity(intent)
                        }
                    }
                }
                else throw e
            }
        }
    }

    /**
     * With fine location, network updates start at once and GPS updates 5 s later, each at most
     * every 5000 ms with no minimum distance. The delay runs in the view's scope, so a view
     * destroyed within 5 s never requests GPS. With coarse location only, the last known fixes are
     * read once.
     */
    private fun requestLocation() {

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationManager = ContextCompat.getSystemService(requireContext(),LocationManager::class.java) as LocationManager
            try {
                viewLifecycleOwner.lifecycleScope.launch{
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, locationListener) // обновление не чаще чем раз в 5 секунд
                    delay(5000)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, locationListener) // обновление не чаще чем раз в 5 секунд
            }

            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Если есть только разрешение на грубое местоположение, берём последнее известное местоположение
            val locationManager = ContextCompat.getSystemService(requireContext(),LocationManager::class.java) as LocationManager
            try {
                val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                // Returns when neither provider has a last known fix.
                val longitude = gpsLocation?.longitude ?: networkLocation?.longitude ?: return

                // The network fix is preferred over the GPS fix when both exist.
                val location = networkLocation ?: gpsLocation
                if (location != null) {
                    saveLocationCookie(location)
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For example, 55.75 and 37.62 give MN_COORDINATES={"latitude":"55.75","longitude":"37.62"}.
     * The cookie is not flushed here; the next onProgressChanged or onPageFinished flushes it.
     */
    private fun saveLocationCookie(location:Location) {
        val latitude = location.latitude
        val longitude = location.longitude
        val domain = requireContext().resources.getString(R.string.web_host)
        val cookieValue = "MN_COORDINATES={\"latitude\":\"$latitude\",\"longitude\":\"$longitude\"}; domain=.$domain; path=/"
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setCookie("https://$domain", cookieValue)

    }

    /**
     * Takes values Color.parseColor accepts, such as "#1E88E5" or "#801E88E5". A null or
     * unparseable value falls back to white.
     */
    private fun applyBottomMenuColor(backgroundColor: String?) {
        val color = backgroundColor?.let {
            try {
                Color.parseColor(it)
            } catch (e: IllegalArgumentException) {
                Color.WHITE
            }
        } ?: Color.WHITE
        binding.bottomMenuContainer.setCardBackgroundColor(color)

    }


    /**
     * Progress runs from 0 to 100, the range WebChromeClient reports.
     */
    private fun resetProgressBar() {
        binding.progressBar.max = 100
        binding.progressBar.min = 0
        binding.progressBar.progress = 0
    }

    /**
     * Hides the category list, shows the WebView and menu, and reloads. Every reconnect therefore
     * refreshes the current page.
     */
    private fun showWebViewContent() {
        binding.mainWebView.apply {
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            binding.recyclerViewCategories.visibility = View.GONE
            visibility = View.VISIBLE
            reload()
        }
        binding.bottomMenuContainer.visibility = View.VISIBLE
    }

    private fun showWebView() {
        showWebViewContent()
    }

    private fun showLoading() {
        binding.loadingContainer.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loadingContainer.visibility = View.GONE
    }

    /**
     * Runs on IO in the fragment's lifecycle scope. It fetches contentUrl with the session
     * cookies, saves the first image beside the HTML and writes cached_page.html for
     * loadOfflinePage. It then reloads requestUrl on Main.
     */
    fun cacheOfflinePersonalPage(requestUrl:String) {

                lifecycleScope.launch(Dispatchers.IO) {

                    val config =  mainViewModel.getConfig()

                    // A page or image that can't be fetched leaves the cache as it was; the
                    // requested page opens all the same.
                    try {
                        val contentUrl = config?.offlineIndividualPage?.contentUrl!!
                        val htmlContent = fetchPageHtml(contentUrl);

                        // The page's own address resolves a relative image source.
                        val doc = Jsoup.parse(htmlContent, contentUrl)


                        val firstImg = doc.select("img").first()

                        if(firstImg != null){
                            // absUrl gives an empty string, not null, when src cannot be resolved.
                            // URL then throws MalformedURLException, an IOException, and the cache
                            // is left as it was.
                            val urlImg = firstImg.absUrl("src")
                            if(urlImg != null){
                                val url = URL(urlImg)
                                val connection = url.openConnection()
                                connection.connect()
                                val inputStream = connection.getInputStream()
                                val cacheDir = requireContext().cacheDir
                                val file = File(cacheDir, "image.jpg")
                                val outputStream = FileOutputStream(file)
                                // use closes both streams even if the copy fails.
                                inputStream.use { input ->
                                    outputStream.use { output ->
                                        input.copyTo(output)
                                    }
                                }
                                firstImg.attr("src", "image.jpg")

                            }
                        }

                        // This is reached only after any image was saved, so a failed image keeps
                        // the previous cached page.
                        writeHtmlToCache(doc.toString(), "cached_page.html")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // View changes must happen on Main. The requested page is shown even when
                    // caching failed.
                    withContext(Dispatchers.Main) {

                        binding.mainWebView.loadUrl(requestUrl)
                        binding.mainWebView.visibility = View.VISIBLE

                        hideLoading()
                    }
                }
    }

    /**
     * Overwrites any earlier file of the same name in the app cache dir.
     */
    private fun writeHtmlToCache(htmlContent: String, fileName: String): File {
        val cacheDir = requireContext().cacheDir
        val file = File(cacheDir, fileName)
        file.writeText(htmlContent)
        return file
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before onViewCreated, which reaches every view through it.
        _binding = FragmentMainBinding.inflate( inflater,container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // requestLocation asks for the updates again when the view is created anew.
        ContextCompat.getSystemService(requireContext(), LocationManager::class.java)?.removeUpdates(locationListener)
    }
}
